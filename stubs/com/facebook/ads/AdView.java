// Stand-in for Facebook Audience Network's banner AdView: a blank view; shown, it logs its impression; tapped, a click.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * The destroy method does nothing here, while the SDK's AdView.destroy releases the banner's
 * resources.
 */
public class AdView extends View implements Ad {
    private final String placementId;
    private LoadConfig<AdListener> config;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setOnClickListener(v -> config.listener.onAdClicked(this));
    }

    public LoadConfig.Builder<AdListener> buildLoadAdConfig() {
        return new LoadConfig.Builder<>();
    }

    public void loadAd(LoadConfig<AdListener> config) {
        this.config = config;
        LoadConfig.answer(this, placementId, config, () -> {
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        config.listener.onLoggingImpression(this);
    }

    @Override
    public void destroy() {
    }

    @Override
    public String toString() {
        return "AudienceNetworkAdView{" + placementId + "}";
    }
}
