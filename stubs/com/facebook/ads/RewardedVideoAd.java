// Stand-in for Facebook Audience Network's RewardedVideoAd: a show is watched to the end and closed.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;

public class RewardedVideoAd implements Ad {
    private final Context context;
    private final String placementId;
    private LoadConfig<RewardedVideoAdListener> config;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public LoadConfig.Builder<RewardedVideoAdListener> buildLoadAdConfig() {
        return new LoadConfig.Builder<>();
    }

    public void loadAd(LoadConfig<RewardedVideoAdListener> config) {
        this.config = config;
        LoadConfig.answer(this, placementId, config, () -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Always false here, while the SDK reports true once a loaded rewarded video has expired and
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
            config.listener.onLoggingImpression(this);
            config.listener.onRewardedVideoCompleted();
            config.listener.onRewardedVideoClosed();
        });
        return true;
    }

    @Override
    public void destroy() {
    }
}
