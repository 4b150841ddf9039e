// Stand-in for Vungle's RewardedAd: a play starts, is watched to the end, rewarded and ends.
package com.vungle.ads;

import android.app.Activity;
import android.content.Context;

public class RewardedAd extends BaseAd {
    private RewardedAdListener listener;
    private boolean canPlay;

    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(placementId);
    }

    public void setAdListener(RewardedAdListener listener) {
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
            listener.onAdRewarded(this);
            listener.onAdEnd(this);
        });
    }
}
