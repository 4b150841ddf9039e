// Stand-in for Vungle's BaseFullscreenAd: what an interstitial and a rewarded ad share. A play starts, is seen, gives
// what the kind of ad gives (nothing, or the reward) and, with no user to keep it, ends.
package com.vungle.ads;

import android.app.Activity;
import android.content.Context;

public abstract class BaseFullscreenAd<L extends BaseAdListener> extends BaseAd {
    L listener;
    private boolean canPlay;

    BaseFullscreenAd(String placementId) {
        super(placementId);
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public void load(String adMarkup) {
        VungleAds.answer(this, placementId, listener, () -> canPlay = true);
    }

    public boolean canPlayAd() {
        return canPlay;
    }

    void whileShown() {
    }

    public void play(Context context) {
        canPlay = false;
        System.out.println("Vungle.play: " + placementId);
        ((Activity) context).runOnUiThread(() -> {
            listener.onAdStart(this);
            listener.onAdImpression(this);
            whileShown();
            listener.onAdEnd(this);
        });
    }
}
