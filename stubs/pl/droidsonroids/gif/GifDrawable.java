// Stand-in for android-gif-drawable's GifDrawable (a renderer, not rebuilt): the project only declares a field of this type.
package pl.droidsonroids.gif;

/**
 * Unlike the library's GifDrawable, which needs a source, this empty stub has a no-argument
 * constructor.
 */
public class GifDrawable {
}
