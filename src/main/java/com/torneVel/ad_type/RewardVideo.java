/*
 * Loads and shows Unity rewarded videos by placement id, using the activity given to init. loadAD
 * and showAD start the SDK call and return 0 at once. Results arrive later through the listeners:
 * load outcomes under this type's code, and show, click, reward and close as state changes on
 * AdManager. The close, click, visibility and position methods have no work to do.
 */
package com.torneVel.ad_type;

import android.app.Activity;
import android.util.Log;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.torneVel.UnityAdsManip;

public class RewardVideo implements AdTypeInterface {
    final static String TAG = "UnityAdsManip-RewardVideo";
    private static int m_ad_type = 2;
    static int getAdTypeCode(){
        return m_ad_type;
    }
    public static RewardVideo sInstance;

    public static RewardVideo getInstance(){
        if(sInstance == null){
            sInstance = new RewardVideo();
        }
        return sInstance;
    }
    private RewardVideo() {
    }
    private Activity m_activity;
    @Override
    public void init(Activity activity) {
        m_activity = activity;
    }

    @Override
    public int adType() {
        return m_ad_type;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String s) {
        return false;
    }

    @Override
    public boolean checkADLoaded(AdManager.AdData adData) {
        return true;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        // The ad code id is passed directly as the Unity placement id.
        UnityAds.load(adData.ad_code_id, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                Log.i(TAG,"onUnityAdsAdLoaded placementId:"+placementId);
                AdManager.nativeNotifyAdLoadResult(UnityAdsManip.getInstance(),RewardVideo.getAdTypeCode(),adData.ad_code_id,0);
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                Log.i(TAG,"onUnityAdsFailedToLoad placementId:"+placementId+" error:"+error.toString()+" message:"+message);
                // A failed load reports 10000000 plus the error ordinal; ordinal 3 gives 10000003.
                AdManager.nativeNotifyAdLoadResult(UnityAdsManip.getInstance(),RewardVideo.getAdTypeCode(),adData.ad_code_id,10000000+error.ordinal());
            }
        });
        return 0;
    }

    @Override
    public int showAD(final AdManager.AdData adData, String s) {
        if(!checkADLoaded(adData)){
            Log.e(TAG,"ad_code_id="+adData.ad_code_id+"not load");
            return -1;
        }
        
        // m_activity comes from init, so init must run before any show.
        UnityAds.show(m_activity, adData.ad_code_id, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                Log.i(TAG,"onUnityAdsShowFailure placementId:"+placementId+" error:"+error.toString()+" message:"+message);
                // A show failure is sent through the state callback with the same offset, and this
                // listener sends no close state for it.
                AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,10000000 + error.ordinal());
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                Log.d(TAG,"onUnityAdsShowStart placementId:"+placementId);
                AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_SHOW);
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                Log.d(TAG,"onUnityAdsShowClick placementId:"+placementId);
                AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                Log.d(TAG,"onUnityAdsShowComplete placementId:"+placementId);
                // reward is reported only when the ad was watched to the end
                if(state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)){
                    AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,6);
                }
                // Close is sent after the reward state, so a receiver sees the reward first. A
                // skipped ad sends only the close.
                AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLOSE);
            }
        });
        return 0;
    }

    @Override
    public int clickAD(AdManager.AdData adData, String s) {
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String s) {
        // Returns 0 without acting; the close state comes only from the show listener.
        return 0;
    }

    @Override
    public void setVisible(AdManager.AdData adData, boolean isVisible) {

    }

    @Override
    public void setAdPos(AdManager.AdData adData, String adPos) {

    }
}
