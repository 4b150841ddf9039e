// Stand-in for Unity Ads' UnityBannerSize.
package com.unity3d.services.banners;

/**
 * Width and height have no public getters here, unlike Unity Ads' class, which offers getWidth and
 * getHeight.
 */
public class UnityBannerSize {
    final int width;
    final int height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
