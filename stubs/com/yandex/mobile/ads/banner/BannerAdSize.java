// Stand-in for Yandex Mobile Ads' BannerAdSize.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    final int width;
    final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Height is maxHeight itself here and the context is ignored, while Yandex treats maxHeight as
     * an upper bound.
     */
    public static BannerAdSize inlineSize(Context context, int width, int maxHeight) {
        return new BannerAdSize(width, maxHeight);
    }
}
