// Stand-in for Unity Ads' BannerView: a blank frame; a blank placement id fails with NO_FILL; shown, it reports
// onBannerShown; tapped, a click.
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    private final String placementId;
    private IListener listener;

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerShown(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);
    }

    /**
     * The size is ignored, while Unity sizes the banner from it.
     */
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        setOnClickListener(v -> listener.onBannerClick(this));
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        System.out.println("UnityAds.load: " + placementId);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.trim().isEmpty()) {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("no fill", BannerErrorInfo.BannerErrorCode.NO_FILL));
            } else {
                listener.onBannerLoaded(this);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listener.onBannerShown(this);
    }

    /**
     * Does nothing here, while Unity's BannerView.destroy releases the banner.
     */
    public void destroy() {
    }

    @Override
    public String toString() {
        return "UnityBannerView{" + placementId + "}";
    }
}
