/*
 * Loads and shows full-screen Facebook Audience Network interstitial ads, keeping one
 * InterstitialAd per ad code id in a static map shared through the singleton. loadAD creates the
 * ad on first use, reuses it afterwards, and reports the load result to AdManager through a
 * listener. showAD calls show only once checkADLoaded confirms a loaded, valid ad. Displayed,
 * dismissed and clicked events are forwarded as show, close and click states, while positioning,
 * visibility and close requests do nothing here.
 */
package com.galsaRix.ad_type;

import android.app.Activity;
import android.util.Log;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.galsaRix.GalsaRixManip;

import java.util.HashMap;
import java.util.Map;

public class Interstitial implements AdTypeInterface {
    final static String TAG = "GalsaRixManip-Interstitial";
    @Override
    public int adType() {
        return m_ad_type;
    }

    static int getAdType() {
        return m_ad_type;
    }

    @Override
    public boolean checkADLoaded(AdManager.AdData adData) {
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return false;
        }
        InterstitialAd interstitialAd = m_mapAdView.get(adData.ad_code_id);
        // An entry alone is not enough here, because loadAD puts the ad in the map before loading
        // it; the SDK must also report it loaded and not invalidated.
        return (interstitialAd!=null&&interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated());
    }

    @Override
    public void init(Activity activity) {
        m_activity = activity;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String name) {
        return false;
    }

    public static Interstitial getInstance() {
        if (null == sInstance) {
            sInstance = new Interstitial();
        }

        return sInstance;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        InterstitialAd interstitialAd =null;
        // The same InterstitialAd is reused for repeated loads of one code id; each load passes a
        // new listener in its config, and the entry is never removed from the map.
        if (m_mapAdView.containsKey(adData.ad_code_id)) {
            interstitialAd = m_mapAdView.get(adData.ad_code_id);
        } else {
            interstitialAd = new InterstitialAd(m_activity, adData.ad_code_id);
            m_mapAdView.put(adData.ad_code_id, interstitialAd);
        }

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "onError ad failed to load: " + adError.getErrorMessage());
                // Errors are reported as 10000000 plus the SDK error code and success as 0; the 0
                // returned by loadAD only means the request was sent.
                AdManager.nativeNotifyAdLoadResult(GalsaRixManip.getInstance(),Interstitial.getAdType(),adData.ad_code_id,10000000 + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.i(TAG, "onAdLoaded!");
                AdManager.nativeNotifyAdLoadResult(GalsaRixManip.getInstance(),Interstitial.getAdType(),adData.ad_code_id,0);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "onAdClicked!");
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(TAG, "onInterstitialDisplayed.");
                // The show state comes from the SDK's display callback rather than from showAD,
                // and the close state comes only from dismissal, since closeAD does nothing.
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_SHOW);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(TAG, "onInterstitialDismissed");
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLOSE);
            }
        };
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
        return 0;
    }

    @Override
    public void setAdPos(AdManager.AdData adData, String name) {

    }

    @Override
    public void setVisible(AdManager.AdData adData, boolean visible) {

    }

    @Override
    public int showAD(AdManager.AdData adData, String name) {
        if (!checkADLoaded(adData)) {
            Log.e(TAG,"ad_code_id=" + adData.ad_code_id + "not load");
            // -1 tells the caller that no ready ad exists for this code id, including while a load
            // is still pending.
            return -1;
        }
        InterstitialAd interstitialAd = m_mapAdView.get(adData.ad_code_id);
        interstitialAd.show();
        return 0;
    }

    @Override
    public int clickAD(AdManager.AdData adData, String name) {
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String name) {
        return 0;
    }

    public static Interstitial sInstance = null;

    private Activity m_activity;
    /**
     * Type code returned by adType and getAdType and sent with each load result.
     */
    private static int m_ad_type = 1;
    private static Map<String ,InterstitialAd> m_mapAdView = new HashMap<>();
    private Interstitial() {

    }
}
