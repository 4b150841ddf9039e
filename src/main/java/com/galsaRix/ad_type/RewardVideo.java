/*
 * Loads and shows Facebook Audience Network rewarded video ads, keeping one RewardedVideoAd per ad
 * code id in a static map shared through the singleton. loadAD creates the ad on first use and
 * reuses it for later loads. Its listener sends the load result and the click, impression,
 * completion and close events to AdManager. showAD plays an ad only after checkADLoaded confirms
 * it is loaded and still valid, while positioning, visibility, click and close requests do
 * nothing.
 */
package com.galsaRix.ad_type;

import android.app.Activity;
import android.util.Log;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.galsaRix.GalsaRixManip;

import java.util.HashMap;
import java.util.Map;

public class RewardVideo implements AdTypeInterface{
    final static String TAG = "GalsaRixManip-RewardVideo";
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
        RewardedVideoAd rewardedVideoAd = m_mapAdView.get(adData.ad_code_id);
        // loadAD adds the ad to the map before the load finishes, so an entry alone is not enough;
        // the SDK must also report it loaded and not invalidated.
        return (rewardedVideoAd!=null&&rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated());
    }

    @Override
    public void init(Activity activity) {
        m_activity = activity;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String name) {
        return false;
    }

    public static RewardVideo getInstance() {
        if (null == sInstance) {
            sInstance = new RewardVideo();
        }

        return sInstance;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        RewardedVideoAd rewardedVideoAd = null;
        // Repeated loads reuse one RewardedVideoAd per code id, each with a fresh listener in its
        // load config, and entries are never removed.
        if (m_mapAdView.containsKey(adData.ad_code_id)) {
            rewardedVideoAd = m_mapAdView.get(adData.ad_code_id);
        }
        else {
            rewardedVideoAd = new RewardedVideoAd(m_activity, adData.ad_code_id);
            m_mapAdView.put(adData.ad_code_id, rewardedVideoAd);
        }

        RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Rewarded video ad failed to load
                Log.e(TAG, "Rewarded video ad failed to load: " + adError.getErrorMessage());
                // Failures report 10000000 plus the SDK error code, so 2000 becomes 10002000;
                // success reports 0.
                AdManager.nativeNotifyAdLoadResult(GalsaRixManip.getInstance(),RewardVideo.getAdType(),adData.ad_code_id,10000000 + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Rewarded video ad is loaded and ready to be displayed
                Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");
                AdManager.nativeNotifyAdLoadResult(GalsaRixManip.getInstance(),RewardVideo.getAdType(),adData.ad_code_id,0);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Rewarded video ad clicked
                Log.d(TAG, "Rewarded video ad clicked!");
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Rewarded video ad impression logged; reported as shown
                Log.d(TAG, "Rewarded video ad impression logged!");
                // Here the show state is tied to the logged impression rather than to a display
                // callback.
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_SHOW);
            }

            @Override
            public void onRewardedVideoCompleted() {
                // Rewarded video played to the end
                Log.d(TAG, "Rewarded video completed!");
                // Completion is reported with the state value 6, separately from the close state
                // that onRewardedVideoClosed sends.
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,6);
            }

            @Override
            public void onRewardedVideoClosed() {
                // Rewarded video ad closed
                Log.d(TAG, "Rewarded video ad closed!");
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLOSE);

            }

        };
        // Loading is asynchronous; the 0 returned only means the request was made, and the outcome
        // is delivered to the listener.
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig().withAdListener(rewardedVideoAdListener).build());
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
            // Returns -1 when no ready ad exists for the code id, including while a load is still
            // in progress.
            return -1;
        }
        RewardedVideoAd rewardedVideoAd = m_mapAdView.get(adData.ad_code_id);
        rewardedVideoAd.show();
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

    public static RewardVideo sInstance = null;

    private Activity m_activity;
    /**
     * Type code returned by adType and getAdType and sent with each load result.
     */
    private static int m_ad_type = 2;
    private static Map<String ,RewardedVideoAd> m_mapAdView = new HashMap<>();
    private RewardVideo() {

    }
}
