/*
 * Interstitial ad type 1 for AdMob, kept as a lazily created singleton. load starts
 * InterstitialAd.load with the activity from init and forwards the outcome to the shared onLoaded
 * and onLoadFailed. show attaches the state callback and displays the ad.
 */
package com.adMob.ad_type;

import com.ad.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class Interstitial extends FullScreenType {
    static final String TAG = "AdMobManip-Interstitial";
    private static int m_ad_type = 1;
    public static Interstitial sInstance = null;

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static Interstitial getInstance() {
        if (sInstance == null) {
            sInstance = new Interstitial();
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain it.
     */
    private Interstitial() { }

    @Override
    String tag() {
        return TAG;
    }

    @Override
    public int adType() {
        return m_ad_type;
    }

    @Override
    void load(final AdManager.AdData adData, AdRequest adRequest) {
        InterstitialAd.load(m_activity, adData.ad_code_id, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                onLoaded(adData, ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                onLoadFailed(adData, adError);
            }
        });
    }

    /**
     * The callback is set before show so that show, click, dismiss and failure events reach
     * AdManager.
     */
    @Override
    void show(Object ad, AdManager.AdData adData, FullScreenContentCallback callback) {
        ((InterstitialAd) ad).setFullScreenContentCallback(callback);
        ((InterstitialAd) ad).show(m_activity);
    }
}
