// Stand-in for Yandex Mobile Ads' InterstitialAdLoader: loads through AdRequest's answer.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Answers on the main thread with no network; only a blank ad unit id fails.
     */
    public void loadAd(AdRequestConfiguration configuration) {
        AdRequest.answer(configuration.adUnitId, () -> listener.onAdLoaded(new InterstitialAd()), listener::onAdFailedToLoad);
    }
}
