// Stand-in for Google Mobile Ads' FullScreenContentCallback: what an interstitial, rewarded or app open ad reports.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }

    /** The stand-in's full-screen show: the ad is shown, seen and, with no user to keep it, dismissed. */
    public static void play(android.app.Activity activity, FullScreenContentCallback callback, Runnable whileShown) {
        System.out.println("GoogleMobileAds.show: " + activity.getClass().getSimpleName());
        activity.runOnUiThread(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            whileShown.run();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
