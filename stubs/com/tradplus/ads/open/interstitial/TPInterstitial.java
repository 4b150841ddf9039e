// Stand-in for TradPlus' TPInterstitial: a show plays to the end and, with no user to keep it, closes.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

public class TPInterstitial {
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public TPInterstitial(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(InterstitialAdListener listener) {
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
     * Ignores sceneId and fires all four callbacks at once, even unloaded; TradPlus shows the ad
     * until the user closes it.
     */
    public void showAd(Activity activity, String sceneId) {
        ready = false;
        TPAdInfo info = new TPAdInfo(adUnitId);
        System.out.println("TradPlus.show: " + adUnitId);
        activity.runOnUiThread(() -> {
            listener.onAdImpression(info);
            listener.onAdVideoStart(info);
            listener.onAdVideoEnd(info);
            listener.onAdClosed(info);
        });
    }
}
