// Stand-in for Vungle's InterstitialAd: a play starts, is seen and, with no user to keep it, ends.
package com.vungle.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd extends BaseAd {
    private InterstitialAdListener listener;
    boolean canPlay;

    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
        super(placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load(String adMarkup) {
        VungleAds.answer(this, placementId, listener, () -> canPlay = true);
    }

    public boolean canPlayAd() {
        return canPlay;
    }

    public void play(Context context) {
        canPlay = false;
        System.out.println("Vungle.play: " + placementId);
        ((Activity) context).runOnUiThread(() -> {
            listener.onAdStart(this);
            listener.onAdImpression(this);
            listener.onAdEnd(this);
        });
    }
}
