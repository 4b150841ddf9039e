// Stand-in for Vungle's RewardedAd: a full-screen ad (BaseFullscreenAd) that is watched to the end and rewarded.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseFullscreenAd<RewardedAdListener> {
    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(placementId);
    }

    @Override
    void whileShown() {
        listener.onAdRewarded(this);
    }
}
