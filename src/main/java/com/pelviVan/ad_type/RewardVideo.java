/*
 * Loads and shows full-screen Yandex rewarded ads along the same path as the interstitial type.
 * loadAD requests an ad for ad_code_id and stores it in a static map only when the SDK returns
 * one. showAD registers an event listener and shows the stored ad on the activity from init. A
 * shown ad is single use: once it is dismissed or fails to show, its listener is cleared and its
 * entry removed, so another loadAD must succeed before the next showAD. Besides show, click and
 * close, the listener forwards the reward event to AdManager as its own state.
 */
package com.pelviVan.ad_type;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;
import com.pelviVan.PelviVanManip;

import java.util.HashMap;
import java.util.Map;

public class RewardVideo implements  AdTypeInterface {
    static final String TAG="PelviVanManip-RewardVideo";
    public static RewardVideo sInstance;
    /**
     * Type code sent with this class's load results.
     */
    private static int m_ad_type=2;

    private static Map<String, RewardedAd> m_mapAdView = new HashMap<>();
    private Activity m_activity;

    private RewardVideo(){
    }
    static int getAdTypeCode(){
        return m_ad_type;
    }

    /**
     * Raw view of the same map, used by the callbacks below.
     */
    static Map getAdViews(){
        return m_mapAdView;
    }

    public static RewardVideo getInstance(){
        if(sInstance==null){
            sInstance=new RewardVideo();
        }
        return sInstance;
    }
    @Override
    public int adType() {
        return m_ad_type;
    }
    @Override
    public void init(Activity a) {
        m_activity=a;
    }
    @Override
    public boolean checkADLoaded(final AdManager.AdData adData){
        if(!m_mapAdView.containsKey(adData.ad_code_id))
            return false;
        RewardedAd rewardedAd=m_mapAdView.get(adData.ad_code_id);
        // onAdLoaded only stores non-null ads, so this is in practice a presence test.
        return rewardedAd != null;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        // One loader is made per request; the method returns 0 right away and the result reaches
        // AdManager through the listener.
        final RewardedAdLoader adLoader =new RewardedAdLoader(m_activity);

        adLoader.setAdLoadListener(new RewardedAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull final RewardedAd rewardedAd) {
                Log.d(TAG, "onAdLoaded!");
                getAdViews().put(adData.ad_code_id,rewardedAd);
                AdManager.nativeNotifyAdLoadResult(PelviVanManip.getInstance(),getAdTypeCode(),adData.ad_code_id,0);
            }
            @Override
            public void onAdFailedToLoad(@NonNull final AdRequestError error) {
                Log.e(TAG, "onAdFailedToLoad: " + error.toString());
                // Adding 10000000 keeps failures distinct from the success value 0; error code 4
                // becomes 10000004.
                AdManager.nativeNotifyAdLoadResult(PelviVanManip.getInstance(),getAdTypeCode(),adData.ad_code_id,error.getCode()+10000000);
            }
        });

        // Creating an ad request.
        final AdRequestConfiguration adRequestConfiguration =
                new AdRequestConfiguration.Builder(adData.ad_code_id).build();
        adLoader.loadAd(adRequestConfiguration);
        return 0;

    }
    @Override
    public void setAdPos(final AdManager.AdData adData,final String posData){
    }
    @Override
    public void setVisible(final AdManager.AdData adData,boolean show){
    }
    @Override
    public int showAD(final AdManager.AdData adData,String user_data){
        if(!checkADLoaded(adData)){
            Log.e(TAG,"ad_code_id="+adData.ad_code_id+"not load");
            return -1;
        }
        // The listener is set per show because its callbacks close over this adData and ad.
        final RewardedAd rewardedAd=m_mapAdView.get(adData.ad_code_id);
        // Regsitering for ad events.
        rewardedAd.setAdEventListener(new RewardedAdEventListener() {
            @Override
            public void onAdShown() {
                Log.d(TAG, "onAdShown!");
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_SHOW);
            }
            @Override
            public void onAdFailedToShow(@NonNull final AdError error) {
                Log.d(TAG, "onAdFailedToShow!");
                // The listener is cleared and the entry removed so the failed ad can't be shown
                // again; AdManager gets state 29, not a close.
                rewardedAd.setAdEventListener(null);
                RewardVideo.getAdViews().remove(adData.ad_code_id);
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,29);
            }
            @Override
            public void onAdDismissed() {
                Log.d(TAG, "onAdDismissed!");
                rewardedAd.setAdEventListener(null);
                // After dismissal the ad is dropped the same way, so showAD returns -1 until the
                // next successful load.
                RewardVideo.getAdViews().remove(adData.ad_code_id);
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLOSE);
            }
            @Override
            public void onAdClicked() {
                Log.d(TAG, "onAdClicked!");
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }
            @Override
            public void onAdImpression(@Nullable final ImpressionData impressionData) {
                Log.d(TAG, "onAdImpression!");
            }
            @Override
            public void onRewarded(@NonNull final Reward reward) {
                Log.d(TAG, "onRewarded!");
                // The reward arrives as a separate state 6 call, independent of the close report
                // from onAdDismissed.
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,6);
            }
        });
        // Shows on the activity given to init.
        rewardedAd.show(m_activity);
        return 0;
    }
    @Override
    public boolean isCapped(final AdManager.AdData adData,String user_data){
        return false;
    }
    @Override
    public int clickAD(final AdManager.AdData adData,String user_data){
        return 0;
    }
    @Override
    public int closeAD(final AdManager.AdData adData,String user_data){
        return 0;
    }
}
