// Stand-in for Facebook Audience Network's AdSize.
package com.facebook.ads;

public class AdSize {
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
