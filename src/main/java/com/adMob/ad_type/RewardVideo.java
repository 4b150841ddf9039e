/*
 * Rewarded video ad type 2 for AdMob, a lazily created singleton that loads with RewardedAd.load
 * and forwards results to the shared onLoaded and onLoadFailed.
 */
package com.adMob.ad_type;

import com.ad.AdManager;
import com.adMob.AdMobManip;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardVideo extends FullScreenType {
    static final String TAG = "AdMobManip-RewardVideo";
    private static int m_ad_type = 2;
    public static RewardVideo sInstance = null;

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static RewardVideo getInstance() {
        if (sInstance == null) {
            sInstance = new RewardVideo();
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain it.
     */
    private RewardVideo() { }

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
        RewardedAd.load(m_activity, adData.ad_code_id, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                onLoaded(adData, ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                onLoadFailed(adData, adError);
            }
        });
    }

    /**
     * Besides the shared full-screen callback, the reward listener reports AD_STATE_REWARD when
     * the user earns the reward, alongside the show and close states.
     */
    @Override
    void show(Object ad, final AdManager.AdData adData, FullScreenContentCallback callback) {
        ((RewardedAd) ad).setFullScreenContentCallback(callback);
        ((RewardedAd) ad).show(m_activity, rewardItem ->
                AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_REWARD));
    }
}
