// Stand-in for Google Mobile Ads' NativeAdView: a blank frame; shown, it reports the impression; tapped, a click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
        setOnClickListener(v -> nativeAd.adListener.onAdClicked());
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
