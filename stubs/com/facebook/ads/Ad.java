// Stand-in for Facebook Audience Network (an ad service, not rebuilt): what every ad is.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
