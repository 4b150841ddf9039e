// Stand-in for Google Mobile Ads' NativeAd: reports its impression to the loader's AdListener when it is put on screen.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;

public class NativeAd {
    final AdListener adListener;

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public void destroy() {
    }
}
