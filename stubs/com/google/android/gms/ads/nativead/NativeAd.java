// Stand-in for Google Mobile Ads' NativeAd: its headline is the ad unit id it was loaded for; it reports its impression to the
// loader's AdListener when it is put on screen.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;

public class NativeAd {
    final AdListener adListener;
    private final String headline;

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public NativeAd(AdListener adListener, String headline) {
        this.adListener = adListener;
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    /**
     * Does nothing here, unlike Google Mobile Ads.
     */
    public void destroy() {
    }
}
