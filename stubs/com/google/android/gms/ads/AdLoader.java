// Stand-in for Google Mobile Ads' AdLoader (native ads): loadAd answers through AdRequest's answer.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onLoaded;
    private final AdListener adListener;

    private AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener onLoaded, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.onLoaded = onLoaded;
        this.adListener = adListener;
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onLoaded) {
            this.onLoaded = onLoaded;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, onLoaded, adListener);
        }
    }

    /**
     * The request is not read, so the ad unit id alone decides the answer; a loader built without
     * withAdListener throws NullPointerException here, though Google Mobile Ads treats that
     * listener as optional.
     */
    public void loadAd(AdRequest request) {
        AdRequest.answer(adUnitId, () -> {
            onLoaded.onNativeAdLoaded(new NativeAd(adListener, adUnitId));
            adListener.onAdLoaded();
        }, adListener::onAdFailedToLoad);
    }
}
