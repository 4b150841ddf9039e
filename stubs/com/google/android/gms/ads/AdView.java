// Stand-in for Google Mobile Ads' banner AdView: a blank view; loadAd answers through its AdListener, and an impression is
// reported when a loaded banner is put on screen; a tap reports a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> adListener.onAdClicked());
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Sends no request, unlike Google Mobile Ads; AdRequest.answer decides the outcome.
     */
    public void loadAd(AdRequest request) {
        AdRequest.answer(adUnitId, () -> {
            loaded = true;
            adListener.onAdLoaded();
        }, adListener::onAdFailedToLoad);
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            adListener.onAdImpression();
        }
    }

    @Override
    public String toString() {
        return "AdView{" + adUnitId + ", " + adSize.getWidth() + "x" + adSize.getHeight() + "dp}";
    }
}
