/*
 * Connects Unity Ads to the shared ad manager as one SDK plugin. applicationInit stores the
 * instance and activityInit stores the activity. sdkInit runs from activityInit and from the
 * config, reload and permission callbacks, and keeps returning early until every precondition
 * holds. A passing run reads the game id from server config, falling back to local config, then
 * registers the banner, reward and interstitial handlers, starts the Unity SDK and adds this
 * plugin to the ad manager. After that, the config callbacks only reload the ad config.
 */
package com.torneVel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ad.AdInterface;
import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.manager.SDKManager;
import com.manager.service.SDKClass;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.torneVel.ad_type.Banner;
import com.torneVel.ad_type.Interstitial;
import com.torneVel.ad_type.RewardVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UnityAdsManip extends SDKClass implements AdInterface {
    private static final String TAG = "UnityAdsManip";
    static String getTag(){
        return TAG;
    }
    /**
     * Set only by applicationInit. sdkInit and every handler's listeners read it, so
     * applicationInit must run before any of them.
     */
    public static UnityAdsManip sInstance;
    public static UnityAdsManip getInstance(){
        return sInstance;
    }
    /**
     * Becomes true once, after the game id is read. It keeps the handler list from being filled
     * twice and turns later config hooks into plain config reloads.
     */
    private static boolean sInit = false;

    private static Activity m_activity;

    private static String m_gameId;

    /**
     * Each early return leaves sInit false, so the next lifecycle hook simply tries again.
     */
    public static void sdkInit(){
        if(sInit){
            return ;
        }
        AdManager.loadCfg(sInstance);
        if(!sInstance.isOpen()){
            return ;
        }
        if(!SDKManager.isCanRequestPermission()){
            return ;
        }
        if(!SDKManager.getInstance().isMainProcess()){
            return ;
        }
        if(!SDKManager.getInstance().IsloadServerCfgFinish()){
            return ;
        }
        if(m_activity == null){
            return ;
        }
        try {
            // Server config wins; local config is read only when the server has no entry under
            // this tag.
            JSONObject jsonObject = SDKManager.getInstance().getServerCfg(TAG);
            if(jsonObject == null){
                jsonObject = SDKManager.getInstance().getLocalCfg(TAG);
            }
            if(jsonObject == null){
                Log.e(TAG, "read" + TAG + " not exist");
                return ;
            }
            // With org.json, a missing "android" object or "gameId" string throws and lands in the
            // catch, which also returns with sInit still false.
            JSONObject pJson = jsonObject.getJSONObject("android");
            if (pJson == null) {
                Log.e(TAG, "read android not exist");
                return ;
            }
            m_gameId = pJson.getString("gameId");
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Exception:"+e );
            return ;
        }
        Log.d(TAG,"m_gameId:"+m_gameId);

        // Set before the SDK starts, so a later onInitializationFailed is only logged and does not
        // cause another attempt.
        sInit = true;

        mAdTypeObjs.add(Banner.getInstance());
        mAdTypeObjs.add(RewardVideo.getInstance());
        mAdTypeObjs.add(Interstitial.getInstance());
        // Each handler receives the activity before any load or show request can reach it.
        for (AdTypeInterface ati:mAdTypeObjs) {
            ati.init(m_activity);
        }

        UnityAds.initialize(m_activity.getApplicationContext(), m_gameId, SDKManager.debug(), new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                Log.i(UnityAdsManip.getTag(),"onInitializationComplete");
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {
                Log.e(UnityAdsManip.getTag(),"onInitializationFailed error:"+unityAdsInitializationError.toString()+" message:"+message);
            }
        });

        // Registration comes last, after the handlers and the SDK have been set up.
        AdManager.AddAdObj(sInstance);
    }

    @Override
    public String[] getCheckPermissions() {
        return new String[0];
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
    public void loadServerCfgFinish() {
        if(!sInit)
        {
            Log.d(TAG,"loadServerCfgFinish sdkInit");
            sdkInit();
        }else {
            // Already initialised: only the ad config is reread.
            AdManager.loadCfg(sInstance);
        }
    }

    @Override
    public void reloadSdkCfg() {
        if(!sInit){
            Log.d(TAG,"reloadSdkCfg sdkInit");
            sdkInit();
        }else {
            AdManager.loadCfg(sInstance);
        }
    }

    @Override
    public void permissionsResult(boolean b) {
        if(!sInit){
            Log.d(TAG,"permissionsResult sdkInit");
            sdkInit();
        }
    }

    @Override
    public void activityInit(Context context) {
        super.activityInit(context);
        // Expects an Activity; any other Context type makes this cast throw ClassCastException.
        m_activity = (Activity)context;
        if(!sInit){
            Log.i(TAG,"activityInit sdkInit");
            sdkInit();
        }
    }

    @Override
    public void applicationInit(Application application, boolean b) {
        sInstance = this;
    }
    private static boolean m_isOffVpnAd = false;
    @Override
    public boolean isOffVpnAd(){
        return m_isOffVpnAd;
    }

    @Override
    public void setIsOffVpnAd(boolean isOff){
        m_isOffVpnAd = isOff;
    }
    /**
     * Filled once by sdkInit and returned to the ad manager by reference.
     */
    private static List<AdTypeInterface> mAdTypeObjs = new ArrayList<>();

    @Override
    public List<AdTypeInterface> getAdTypeObjs() {
        return mAdTypeObjs;
    }

    private static  Map<String,AdManager.AdData> m_map_ad_data = new HashMap<>();
    @Override
    public Map<String, AdManager.AdData> getAdDatas() {
        return m_map_ad_data;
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
    public void startShowAd() {
    }
}
