/*
 * Integrates the Google Mobile Ads SDK into the app's ad framework as a single SDKClass instance.
 * applicationInit records the instance. activityInit, loadServerCfgFinish, permissionsResult and
 * reloadSdkCfg then each retry sdkInit until all of its guards pass; after that,
 * loadServerCfgFinish and reloadSdkCfg only reload the ad config. A successful sdkInit initialises
 * the five ad type singletons with the activity, starts MobileAds on a background thread and
 * registers this instance with AdManager. All state is static and shared by every caller.
 */
package com.adMob;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ad.AdInterface;
import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.adMob.ad_type.Banner;
import com.adMob.ad_type.Interstitial;
import com.adMob.ad_type.Native;
import com.adMob.ad_type.RewardVideo;
import com.adMob.ad_type.Splash;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 第三方SDK包装类
 */
public class AdMobManip  extends SDKClass implements AdInterface {

    private static final String TAG = "AdMobManip";
    /**
     * Set by applicationInit; sdkInit dereferences it, so applicationInit must run before any
     * sdkInit attempt.
     */
    public static AdMobManip sInstance = null;
    /**
     * Becomes true only after every guard in sdkInit passes and is never reset, so the ad type
     * list is filled once.
     */
    private static boolean sInit = false;
    private static Activity m_activity = null;
    private static boolean m_isOffVpnAd = false;
    private static String m_adLoadResultEventName;
    private static String m_adStateTypeEventName;

    private static Map<String, AdManager.AdData> m_map_ad_data = new HashMap<String, AdManager.AdData>();
    /**
     * Returned live by getAdTypeObjs; the order is Banner, RewardVideo, Interstitial, Splash,
     * Native.
     */
    private static List<AdTypeInterface> mAdTypeObjs = new ArrayList<AdTypeInterface>();

    static String getTag(){
        return TAG;
    }
    static Activity getActivity(){
        return  m_activity;
    }

    public static AdMobManip getInstance(){
        return sInstance;
    };

    /**
     * 第三方SDK初始化
     */
    public static void sdkInit(){
        // Every guard below returns without touching sInit, so a later trigger retries the whole
        // sequence, including AdManager.loadCfg.
        if (sInit){
            return;
        }
        AdManager.loadCfg(sInstance);
        if (!sInstance.isOpen()){
            return;// 整个第三方不打开
        }
        if (!SDKManager.isCanRequestPermission()){
            return;
        }
        if (!SDKManager.getInstance().isMainProcess()){
            return;
        }
        if (!SDKManager.getInstance().IsloadServerCfgFinish()){
            return;
        }
        // m_activity is supplied by activityInit; both the ad types and MobileAds need it.
        if (AdMobManip.m_activity == null){
            return;
        }
        sInit = true;

        // 各个广告类型
        AdMobManip.mAdTypeObjs.add(Banner.getInstance());
        AdMobManip.mAdTypeObjs.add(RewardVideo.getInstance());
        AdMobManip.mAdTypeObjs.add(Interstitial.getInstance());
        AdMobManip.mAdTypeObjs.add(Splash.getInstance());
        AdMobManip.mAdTypeObjs.add(Native.getInstance());

        for (AdTypeInterface ati:AdMobManip.mAdTypeObjs) {
            ati.init(m_activity);
        }

        // MobileAds.initialize runs off the calling thread; its completion is only logged, and
        // AddAdObj below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Log.i(getTag(), "onInitializationComplete:" + initializationStatus);
                    }
                });
            }
        }).start();

        AdManager.AddAdObj(sInstance);
    }


    @Override
    public void activityInit(Context context) {
        super.activityInit(context); // 一定得要这行代码
        // The context must be an Activity or the cast throws; it is stored before sdkInit is
        // called, because sdkInit bails out while m_activity is null.
        AdMobManip.m_activity = (Activity)context;
        if (!sInit) {
            Log.i(TAG, "activityInit sdkInit");
            sdkInit();
        }
    }

    @Override
    public void applicationInit(Application app, boolean isMainProcess) {
        sInstance = this;
        // A non-main process is only logged here; sdkInit itself rejects it through
        // SDKManager.isMainProcess.
        if (!isMainProcess){
            Log.e(TAG, "不是主进程，不初始化");
        }
    }

    @Override
    public Map<String, AdManager.AdData> getAdDatas() {
        return m_map_ad_data;
    }

    @Override
    public String getAdLoadResultEventName() {
        return "";
    }

    @Override
    public String getAdStateTypeEventName() {
        return "";
    }

    @Override
    public List<AdTypeInterface> getAdTypeObjs() {
        return mAdTypeObjs;
    }

    @Override
    public String[] getCheckPermissions() {
        // No permissions are requested for this SDK.
        return new String[]{
        };
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    @Override
    public boolean isInited() {
        return sInit;
    }

    @Override
    public boolean isOffVpnAd() {
        return m_isOffVpnAd;
    }

    @Override
    public void loadServerCfgFinish() {
        if (!sInit) {
            Log.d(TAG, "loadServerCfgFinish sdkInit");
            sdkInit();
        } else {
            AdManager.loadCfg(sInstance);
        }
    }

    @Override
    public void permissionsResult(boolean isOk) {
        // isOk is not consulted; sdkInit checks SDKManager.isCanRequestPermission itself.
        if (!sInit) {
            Log.d(TAG, "permissionsResult sdkInit");
            sdkInit();
        }
    }

    @Override
    public void reloadSdkCfg() {
        if (!sInit) {
            Log.d(TAG, "reloadSdkCfg sdkInit");
            sdkInit();
        } else {
            AdManager.loadCfg(sInstance);
        }
    }

    @Override
    public void setIsOffVpnAd(boolean enable) {
        m_isOffVpnAd = enable;
    }

    @Override
    public void startShowAd() {
    }
}
