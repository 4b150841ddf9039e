// Stand-in for Yandex Mobile Ads' RewardedAd: a show is watched to the end, rewarded and dismissed.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {
    private RewardedAdEventListener listener;

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        System.out.println("YandexAds.show: rewarded");
        final RewardedAdEventListener shown = listener;
        activity.runOnUiThread(() -> {
            shown.onAdShown();
            shown.onAdImpression(new ImpressionData());
            shown.onRewarded(new Reward());
            shown.onAdDismissed();
        });
    }
}
