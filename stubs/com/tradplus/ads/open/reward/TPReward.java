// Stand-in for TradPlus' TPReward: a show plays to the end, rewards and closes.
package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

public class TPReward {
    private final String adUnitId;
    private RewardAdListener listener;
    private boolean ready;

    public TPReward(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(RewardAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        TradPlusSdk.answer(adUnitId, () -> {
            ready = true;
            listener.onAdLoaded(new TPAdInfo(adUnitId));
        }, listener::onAdFailed);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ignores sceneId and fires every callback, reward included, at once, even unloaded; TradPlus
     * waits for the user to close.
     */
    public void showAd(Activity activity, String sceneId) {
        ready = false;
        TPAdInfo info = new TPAdInfo(adUnitId);
        System.out.println("TradPlus.show: " + adUnitId);
        activity.runOnUiThread(() -> {
            listener.onAdImpression(info);
            listener.onAdVideoStart(info);
            listener.onAdVideoEnd(info);
            listener.onAdReward(info);
            listener.onAdClosed(info);
        });
    }
}
