// Stand-in for Yandex Mobile Ads' AdRequest (banners). Loads through it answer on the main thread: a blank ad unit id
// fails with AdRequestError.Code.INVALID_REQUEST (1), any other loads.
package com.yandex.mobile.ads.common;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** The stand-in's load: what the ad server answers for an ad unit id. */
    public static void answer(String adUnitId, Runnable onLoaded, java.util.function.Consumer<AdRequestError> onFailed) {
        System.out.println("YandexAds.load: " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                onFailed.accept(new AdRequestError(AdRequestError.Code.INVALID_REQUEST, "Invalid ad unit id"));
            } else {
                onLoaded.run();
            }
        });
    }
}
