/*
 * Starts the Yandex Mobile Ads integration and acts as the ad source that AdManager calls.
 * applicationInit stores the instance; activityInit, permissionsResult and loadServerCfgFinish
 * (through reloadSdkCfg) each call sdkInit. sdkInit stops until the config is open, permission can
 * be requested, the process is the main one, server config has finished loading and an activity is
 * known. The first call that passes every check registers the Banner, RewardVideo and Interstitial
 * singletons, hands each the activity, starts MobileAds and adds this object to AdManager. All
 * state is static, so every caller in the process shares it.
 */
package com.pelviVan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ad.AdInterface;
import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.manager.SDKManager;
import com.manager.service.SDKClass;
import com.pelviVan.ad_type.Banner;
import com.pelviVan.ad_type.Interstitial;
import com.pelviVan.ad_type.RewardVideo;
import com.yandex.mobile.ads.common.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Yandex Mobile Ads 平台
 */
public class PelviVanManip extends SDKClass implements AdInterface {
    private static final String TAG = "PelviVanManip";
    public static PelviVanManip sInstance;
    private static boolean sInit = false;
    private static Activity m_activity = null;
    private static boolean m_isOffVpnAd = false;

    private static Map<String, AdManager.AdData> m_map_ad_data = new HashMap<>();
    private static List<AdTypeInterface> mAdTypeObjs = new ArrayList<>();

    public static PelviVanManip getInstance() {
        return sInstance;
    }

    /**
     * applicationInit must run first, since every path through here uses sInstance. Each early
     * return leaves sInit false, so a later lifecycle callback retries the whole sequence.
     */
    public static void sdkInit() {
        if (sInit)
            return;
        // The config is reloaded on every attempt, including attempts that stop at a later check.
        AdManager.loadCfg(sInstance);
        if (!sInstance.isOpen())
            return;
        if (!SDKManager.isCanRequestPermission())
            return;
        if (!SDKManager.getInstance().isMainProcess())
            return;
        if (!SDKManager.getInstance().IsloadServerCfgFinish())
            return;
        if (m_activity == null)
            return;

        // Set before the setup steps, so any later call returns at the top and the three ad types
        // are never added to the list twice.
        sInit = true;
        mAdTypeObjs.add(Banner.getInstance());
        mAdTypeObjs.add(RewardVideo.getInstance());
        mAdTypeObjs.add(Interstitial.getInstance());
        for (AdTypeInterface ati : mAdTypeObjs) {
            ati.init(m_activity);
        }

        MobileAds.initialize(m_activity, () -> Log.d(TAG, "onInitializationCompleted"));

        AdManager.AddAdObj(sInstance);
    }

    @Override
    public void activityInit(Context context) {
        super.activityInit(context);
        // Stored before sdkInit because its last guard needs a non-null activity; the cast assumes
        // the context passed in is an Activity.
        m_activity = (Activity) context;
        if (!sInit) {
            Log.i(TAG, "activityInit sdkInit");
            sdkInit();
        }
    }

    @Override
    public void applicationInit(Application application, boolean isMainProcess) {
        sInstance = this;
    }

    @Override
    public void loadServerCfgFinish() {
        reloadSdkCfg();
    }

    @Override
    public void permissionsResult(boolean success) {
        if (!sInit) {
            Log.d(TAG, "permissionsResult sdkInit");
            sdkInit();
        }
    }

    @Override
    public void reloadSdkCfg() {
        // Before initialisation this is only another init attempt; afterwards it just reloads the
        // config for this instance.
        if (!sInit) {
            Log.d(TAG, "reloadSdkCfg sdkInit");
            sdkInit();
        } else {
            AdManager.loadCfg(sInstance);
        }
    }

    @Override
    public void startShowAd() {
    }

    @Override
    public Map<String, AdManager.AdData> getAdDatas() {
        return m_map_ad_data;
    }

    @Override
    public List<AdTypeInterface> getAdTypeObjs() {
        return mAdTypeObjs;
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
    public String getAdStateTypeEventName() {
        return "";
    }

    @Override
    public String getAdLoadResultEventName() {
        return "";
    }

    @Override
    public boolean isOffVpnAd() {
        return m_isOffVpnAd;
    }

    @Override
    public void setIsOffVpnAd(boolean isOffVpnAd) {
        m_isOffVpnAd = isOffVpnAd;
    }
}
