// Stand-in for Vungle's InterstitialAd: a full-screen ad (BaseFullscreenAd) that gives nothing.
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseFullscreenAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
        super(placementId);
    }
}
