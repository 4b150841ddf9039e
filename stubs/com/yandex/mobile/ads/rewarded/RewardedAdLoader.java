// Stand-in for Yandex Mobile Ads' RewardedAdLoader: loads through AdRequest's answer.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class RewardedAdLoader {
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Answers on the main thread with no network; only a blank ad unit id fails.
     */
    public void loadAd(AdRequestConfiguration configuration) {
        AdRequest.answer(configuration.adUnitId, () -> listener.onAdLoaded(new RewardedAd()), listener::onAdFailedToLoad);
    }
}
