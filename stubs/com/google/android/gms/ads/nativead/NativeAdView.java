// Stand-in for Google Mobile Ads' NativeAdView: a frame for the app's asset views; shown, it reports the impression;
// it or its headline view tapped, a click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
        setOnClickListener(v -> nativeAd.adListener.onAdClicked());
    }

    public void setHeadlineView(View view) {
        view.setOnClickListener(v -> nativeAd.adListener.onAdClicked());
    }

    public void destroy() {
        nativeAd.destroy();
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        nativeAd.adListener.onAdImpression();
    }
}
