// Stand-in for TradPlus' TPSplash: shown in its container, it reports its impression and, with no user to keep it, closes.
package com.tradplus.ads.open.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.TradPlusSdk;

public class TPSplash {
    private final Context context;
    private final String adUnitId;
    private SplashAdListener listener;
    private boolean ready;

    public TPSplash(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(ViewGroup adContainer) {
        TradPlusSdk.answer(adUnitId, () -> {
            ready = true;
            listener.onAdLoaded(new TPAdInfo(adUnitId), new TPBaseAd());
        }, listener::onAdLoadFailed);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Adds a blank view and closes right after the impression; TradPlus shows the splash until
     * skipped or timed out.
     */
    public void showAd(ViewGroup adContainer) {
        ready = false;
        adContainer.addView(new View(context));
        TPAdInfo info = new TPAdInfo(adUnitId);
        adContainer.post(() -> {
            listener.onAdImpression(info);
            listener.onAdClosed(info);
        });
    }
}
