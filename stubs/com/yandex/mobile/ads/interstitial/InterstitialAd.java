// Stand-in for Yandex Mobile Ads' InterstitialAd: a show is shown, seen and, with no user to keep it, dismissed.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        System.out.println("YandexAds.show: interstitial");
        final InterstitialAdEventListener shown = listener;
        activity.runOnUiThread(() -> {
            shown.onAdShown();
            shown.onAdImpression(new ImpressionData());
            shown.onAdDismissed();
        });
    }
}
