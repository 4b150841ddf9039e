// Stand-in for TradPlus' TPBanner: a blank frame; shown, it reports its impression; tapped, a click.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

public class TPBanner extends FrameLayout {
    private BannerAdListener listener;
    private String adUnitId;
    private boolean ready;

    public TPBanner(Context context) {
        super(context);
        setOnClickListener(v -> listener.onAdClicked(new TPAdInfo(adUnitId)));
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId) {
        this.adUnitId = adUnitId;
        TradPlusSdk.answer(adUnitId, () -> {
            ready = true;
            listener.onAdLoaded(new TPAdInfo(adUnitId));
        }, listener::onAdLoadFailed);
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    protected void onAttachedToWindow() {
        // Reports an impression on every attach, even unloaded; TradPlus reports one only when an
        // ad is shown.
        super.onAttachedToWindow();
        listener.onAdImpression(new TPAdInfo(adUnitId));
    }

    @Override
    public String toString() {
        return "TPBanner{" + adUnitId + "}";
    }
}
