/*
 * Bridges the Vungle (Liftoff) ads SDK into the app's ad framework. applicationInit registers the
 * singleton, and each later lifecycle hook retries sdkInit until one call passes every gate: open
 * state, permissions, main process, finished server config and a stored activity. A passing call
 * reads the app id from the "android" section of the config and initializes the banner,
 * reward-video and interstitial handlers with the activity. It then starts the Vungle SDK and
 * registers this object with AdManager. The activity, app id, ad-type list and ad data map are
 * static, so every instance shares them.
 */
package com.solmetra;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ad.AdInterface;
import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.solmetra.ad_type.Banner;
import com.solmetra.ad_type.Interstitial;
import com.solmetra.ad_type.RewardVideo;
import com.manager.SDKManager;
import com.manager.service.SDKClass;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LiftoffManip extends SDKClass implements AdInterface {
    /**
     * Set only in applicationInit; sdkInit dereferences it, so applicationInit must run before any
     * hook that can reach sdkInit.
     */
    public static LiftoffManip sInstance = null;

    private static final String TAG = LiftoffManip.class.getSimpleName();

    //LiftOff
    private static String m_appid;
    private static Activity m_activity;

    static String getTag() {
        return TAG;
    }
    public static LiftoffManip getInstance() { return sInstance; }

    private static boolean m_isOffVpnAd = false;
    /**
     * Becomes true only after the app id is read, so ad-type objects are added and AdManager
     * registration happens once; the Vungle init result does not affect it.
     */
    private static boolean sInit;

    public static void sdkInit() {
        if(sInit){
            return;
        }
        // Config is reloaded on every attempt, including attempts that stop at a later gate.
        AdManager.loadCfg(sInstance);
        if(!sInstance.isOpen()){
            return;
        }
        // Each gate returns without setting sInit, so a later hook retries; e.g. activityInit
        // before the server config is ready stops at IsloadServerCfgFinish, and
        // loadServerCfgFinish then passes with m_activity already stored.
        if (!SDKManager.isCanRequestPermission()) {
            return;
        }
        if (!SDKManager.getInstance().isMainProcess()) {
            return;
        }
        if (!SDKManager.getInstance().IsloadServerCfgFinish()) {
            return;
        }
        if(m_activity==null){
            return;
        }
        try {
            // The server config wins, and the local config is read only when the server gives
            // null. A missing "android" object or "appId" throws and is caught below, leaving
            // sInit false.
            JSONObject cfg = SDKManager.getInstance().getServerCfg(TAG);
            if (cfg == null) {
                cfg = SDKManager.getInstance().getLocalCfg(TAG);
            }
            if(cfg==null)
            {
                Log.e(TAG, "read"+TAG+" not exist");
                return;
            }
            JSONObject JSON_android = cfg.getJSONObject("android");
            m_appid =  JSON_android.getString("appId");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:"+e);
            return;
        }

        Log.d(TAG, "m_appid:"+m_appid);
        // Set before Vungle init starts, so an onError from Vungle is only logged and later hooks
        // will not retry.
        sInit = true;
        mAdTypeObjs.add(Banner.getInstance());
        mAdTypeObjs.add(RewardVideo.getInstance());
        mAdTypeObjs.add(Interstitial.getInstance());
        for(final AdTypeInterface adTypeObj : mAdTypeObjs){
            adTypeObj.init(m_activity);
        }
        // Skips starting Vungle a second time if it is already initialized in this process.
        if(!VungleAds.isInitialized()) {
            VungleAds.init(m_activity, m_appid, new InitializationListener() {
                @Override
                public void onSuccess() {
                    Log.d(getTag(), "Vungle SDK init onSuccess()");
                }

                @Override
                public void onError(@NonNull VungleError vungleError) {
                    Log.e(getTag(), "onError():" + vungleError.getErrorMessage());
                }
            });
        }

        // Registered after the three ad types are added, so AdManager sees the full list through
        // getAdTypeObjs.
        AdManager.AddAdObj(LiftoffManip.sInstance);
    }

    @Override
    public void setIsOffVpnAd(boolean isOffVpnAd) {
        m_isOffVpnAd = isOffVpnAd;
    }

    @Override
    public boolean isOffVpnAd() {
        return m_isOffVpnAd;
    }

    @Override
    public boolean isInited() {
        return sInit;
    }

    @Override
    public String[] getCheckPermissions(){
        String permissions[] = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        return permissions;
    }

    @Override
    public void loadServerCfgFinish() {
        // Before init, this may be the event that clears the server-config gate; after init, it
        // only refreshes the ad config.
        if (!sInit) {
            Log.d(TAG, "loadServerCfgFinish sdkInit");
            sdkInit();
        }else{
            AdManager.loadCfg(sInstance);
        }
    }

    @Override
    public void permissionsResult(boolean isSuccess)
    {
        // isSuccess is ignored because sdkInit checks isCanRequestPermission itself.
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
        }else{
            AdManager.loadCfg(sInstance);
        }
    }

    @Override
    public String getClassName() { return TAG; }

    @Override
    public void activityInit(Context context) {
        super.activityInit(context);
        // The context must be an Activity or the cast throws; it is stored before sdkInit so the
        // m_activity gate can pass.
        m_activity = (Activity) context;
        if (!sInit) {
            Log.i(TAG, "activityInit sdkInit");
            sdkInit();
        }
    }

    @Override
    public void applicationInit(Application object, boolean isOffVpnAd){
        sInstance = this;
    }

    @Override
    public String getAdLoadResultEventName(){
        return "";
    }

    @Override
    public String getAdStateTypeEventName(){
        return "";
    }

    /**
     * The getters return these live static objects, so callers change the shared state directly.
     */
    private static Map<String, AdManager.AdData> m_map_ad_data= new HashMap<String, AdManager.AdData>();
    @Override
    public Map<String, AdManager.AdData> getAdDatas(){
        return m_map_ad_data;
    }

    private static List<AdTypeInterface> mAdTypeObjs = new ArrayList<AdTypeInterface>();

    @Override
    public List<AdTypeInterface> getAdTypeObjs(){
        return mAdTypeObjs;
    }

    @Override
    public void startShowAd()
    {

    }

}
