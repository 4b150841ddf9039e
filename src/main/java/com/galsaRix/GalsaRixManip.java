/*
 * Ad module that starts the Audience Network SDK and its banner, reward-video and interstitial ad
 * objects once the host app is ready, then registers itself with AdManager. applicationInit only
 * records the static instance, and it must run first because sdkInit dereferences that instance.
 * activityInit, loadServerCfgFinish, permissionsResult and reloadSdkCfg each retry sdkInit until
 * all of its gates pass: the loaded config must report open, permissions must be requestable, the
 * process must be the main one, the server config must be loaded and an activity must be known.
 * All state is static and shared by these hooks.
 */
package com.galsaRix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ad.AdInterface;
import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.galsaRix.ad_type.Banner;
import com.galsaRix.ad_type.Interstitial;
import com.galsaRix.ad_type.RewardVideo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalsaRixManip extends SDKClass implements AdInterface, AudienceNetworkAds.InitListener   {
    private static final String TAG = "GalsaRixManip";
    /**
     * Null until applicationInit runs; sdkInit and the config reloads pass it to AdManager.
     */
    public static GalsaRixManip sInstance;
    /**
     * Becomes true only once every gate in sdkInit has passed; after that the hooks skip
     * initialization, and the two config hooks only reload the ad config.
     */
    private static boolean sInit=false;
    private static Activity m_activity=null;
    private static boolean m_isOffVpnAd = false;


    /**
     * This class never writes to it; getAdDatas hands out this map itself, so any change made
     * through it is seen by every caller.
     */
    private static Map<String, AdManager.AdData> m_map_ad_data = new HashMap<>();
    private static List<AdTypeInterface> mAdTypeObjs = new ArrayList<>();
    public static GalsaRixManip getInstance(){
        return sInstance;
    }
    /**
     * Each early return leaves sInit false, so the next hook to fire tries again; loadCfg runs on
     * every attempt, including ones that stop at a later gate.
     */
    public static  void sdkInit() {
        if(sInit)
            return ;

        AdManager.loadCfg(sInstance);
        if(!sInstance.isOpen())
            return ;

        if(!SDKManager.isCanRequestPermission())
            return ;

        if(!SDKManager.getInstance().isMainProcess())
            return ;
        if(!SDKManager.getInstance().IsloadServerCfgFinish())
            return ;

        if(m_activity==null)
            return ;


        // The flag is set before any ad object is initialized, so an exception thrown below would
        // still leave it true and no hook would retry.
        sInit=true;
        mAdTypeObjs.add(Banner.getInstance());
        mAdTypeObjs.add(RewardVideo.getInstance());
        mAdTypeObjs.add(Interstitial.getInstance());
        for(AdTypeInterface ati : mAdTypeObjs) {
            ati.init(m_activity);
        }


        // Audience Network is started only when it reports itself not yet initialized; in debug
        // builds the SDK debugger is turned on and the device's advertising ID is added as a test
        // device first.
        if(!AudienceNetworkAds.isInitialized(m_activity) ) {
            if(SDKManager.debug()) {
                AdSettings.turnOnSDKDebugger  (m_activity);
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity);
                    Log.i(TAG,"testDevice:"+adInfo.getId());
                    AdSettings.addTestDevice(adInfo.getId());

                } catch (Exception e) {
                    // A failure reading the advertising ID is only logged, and initialization goes
                    // on without a test device.
                    e.printStackTrace();
                    Log.e(TAG, "Exception:" + e);
                }
            }
            // sInstance is the listener, so the init result arrives at onInitialized.
            AudienceNetworkAds.InitSettingsBuilder initSettings = AudienceNetworkAds.buildInitSettings(m_activity).withInitListener(sInstance);

            initSettings.initialize();
        }

        // Registration comes last, after all three ad objects have been initialized with the
        // activity.
        AdManager.AddAdObj(sInstance);
    }
    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException; the
     * super call keeps getContext working.
     */
    @Override
    public void activityInit(Context context){
        super.activityInit(context);
        m_activity=(Activity)context;
        if(!sInit) {
            Log.i(TAG, "activityInit sdkInit");
            sdkInit();
        }
    }
    /**
     * Only records the instance; nothing is initialized here.
     */
    @Override
    public void applicationInit(Application application,boolean isMainProcess){
        sInstance=this;
    }
    /**
     * Before init this retries sdkInit; after init it only reloads the ad config through
     * AdManager.
     */
    @Override
    public void loadServerCfgFinish(){
        if(!sInit) {
            Log.d(TAG, "loadServerCfgFinish sdkInit");
            sdkInit();
        }else{
            AdManager.loadCfg(sInstance);
        }
    }
    /**
     * The success flag is ignored; whether init can go ahead is decided inside sdkInit by
     * SDKManager.isCanRequestPermission.
     */
    @Override
    public void permissionsResult(boolean success){
        if(!sInit) {
            Log.d(TAG, "permissionsResult sdkInit");
            sdkInit();
        }
    }
    @Override
    public void reloadSdkCfg(){
        if(!sInit) {
            Log.d(TAG, "reloadSdkCfg sdkInit");
            sdkInit();
        }else{
            AdManager.loadCfg(sInstance);
        }
    }
    @Override
    public void startShowAd(){
    }

    @Override
    public Map<String, AdManager.AdData>  getAdDatas() {
        return m_map_ad_data;
    }

    @Override
    public List<AdTypeInterface> getAdTypeObjs() {
        return mAdTypeObjs;
    }

    /**
     * An empty array rather than the base class's null: this module asks for no permissions.
     */
    @Override
    public String[] getCheckPermissions(){
        String[] ss=new String[0];
        return ss;
    }

    @Override
    public String getClassName(){
        return TAG;
    }

    @Override
    public boolean isInited(){
        return sInit;
    }
    @Override
    public String getAdStateTypeEventName(){
        return "";
    }

    @Override
    public String getAdLoadResultEventName(){
        return "";
    }

    /**
     * Only logs the SDK's message; neither success nor failure changes any state here.
     */
    @Override
    public void onInitialized(final AudienceNetworkAds.InitResult result){
        Log.d(TAG,result.getMessage());
    }
    /**
     * Only stores the flag, false by default; this class never reads it itself.
     */
    @Override
    public boolean isOffVpnAd() {
        return m_isOffVpnAd;
    }
    @Override
    public void setIsOffVpnAd(boolean v) {
        m_isOffVpnAd=v;
    }
}
