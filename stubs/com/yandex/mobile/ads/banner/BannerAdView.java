// Stand-in for Yandex Mobile Ads' BannerAdView: a blank view; shown, it reports its impression; tapped, a click.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends View {
    private BannerAdSize adSize;
    private String adUnitId;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
        setOnClickListener(v -> listener.onAdClicked());
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * The request and the size set through setAdSize go unused here, while Yandex's loadAd uses
     * them to request a sized banner.
     */
    public void loadAd(AdRequest request) {
        AdRequest.answer(adUnitId, listener::onAdLoaded, listener::onAdFailedToLoad);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listener.onImpression(new ImpressionData());
    }

    public void destroy() {
    }

    @Override
    public String toString() {
        return "YandexBannerAdView{" + adUnitId + "}";
    }
}
