// Stand-in for Facebook Audience Network's InterstitialAd: a show is displayed and, with no user to keep it, dismissed.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private LoadConfig<InterstitialAdListener> config;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public LoadConfig.Builder<InterstitialAdListener> buildLoadAdConfig() {
        return new LoadConfig.Builder<>();
    }

    public void loadAd(LoadConfig<InterstitialAdListener> config) {
        this.config = config;
        LoadConfig.answer(this, placementId, config, () -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Always false here, while the SDK reports true once a loaded interstitial has expired and
     * must be loaded again.
     */
    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        System.out.println("AudienceNetwork.show: " + placementId);
        ((Activity) context).runOnUiThread(() -> {
            config.listener.onInterstitialDisplayed(this);
            config.listener.onLoggingImpression(this);
            config.listener.onInterstitialDismissed(this);
        });
        return true;
    }

    @Override
    public void destroy() {
    }
}
