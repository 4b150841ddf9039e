// Stand-in for Vungle's VungleBannerView: a blank frame; shown, it reports its impression; tapped, a click.
package com.vungle.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class VungleBannerView extends FrameLayout {
    private final BaseAd ad;
    private BannerAdListener listener;

    public VungleBannerView(Context context, String placementId, VungleAdSize adSize) {
        super(context);
        ad = new BaseAd(placementId) {
        };
        setOnClickListener(v -> listener.onAdClicked(ad));
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load(String adMarkup) {
        VungleAds.answer(ad, ad.placementId, listener, () -> {
        });
    }

    /**
     * Reports an impression on every attach, even unloaded; Vungle reports one only when an ad is
     * shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listener.onAdImpression(ad);
    }

    @Override
    public String toString() {
        return "VungleBannerView{" + ad.placementId + "}";
    }
}
