/*
 * App-open ad type 6 for AdMob, used as the splash ad. It is a lazily created singleton that loads
 * through AppOpenAd.load, forwards results to the shared load handlers, and shows with the shared
 * state callback.
 */
package com.adMob.ad_type;

import com.ad.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class Splash extends FullScreenType {
    static final String TAG = "AdMobManip-Splash";
    private static int m_ad_type = 6;
    public static Splash sInstance = null;

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static Splash getInstance() {
        if (sInstance == null) {
            sInstance = new Splash();
        }
        return sInstance;
    }

    private Splash() { }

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
        AppOpenAd.load(m_activity, adData.ad_code_id, adRequest, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                onLoaded(adData, ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                onLoadFailed(adData, adError);
            }
        });
    }

    /**
     * The callback is attached before show so the show, dismiss and failure events are reported.
     */
    @Override
    void show(Object ad, AdManager.AdData adData, FullScreenContentCallback callback) {
        ((AppOpenAd) ad).setFullScreenContentCallback(callback);
        ((AppOpenAd) ad).show(m_activity);
    }
}
