/*
 * A singleton that starts the ad SDK for a given app key and secret, using the base class to track
 * init state. initSDK copies the credentials and name from the server extras into fields shared by
 * every caller. It then checks whether the key is already initialized, or already handled by
 * hasInit, which is given the callback. Otherwise it applies consent, calls the SDK initializer,
 * and reports success for the key through sendResult.
 */
package com.tradplus.ads.columbus;

import android.content.Context;
import android.util.Log;

import com.tradplus.ads.base.adapter.TPInitMediation;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

import java.util.Map;

public class ColumbusInitManager extends TPInitMediation {

    private static final String TAG = "Columbus";

    /**
     * These fields are overwritten on each call that has extras. A call with null or empty extras
     * reuses the previous caller's credentials.
     */
    private String mAppKey;
    private String mAppSecret;
    private String mName;

    private static ColumbusInitManager sInstance;

    public static synchronized ColumbusInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new ColumbusInitManager();
        }

        return sInstance;
    }

    @Override
    public String getNetworkVersionCode() {
        return "3.2.9.0";
    }

    @Override
    public String getNetworkVersionName() {
        return mName;
    }

    @Override
    public void initSDK(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, InitCallback initCallback) {
        if (serverExtras != null && serverExtras.size() > 0) {
            mAppKey = serverExtras.get("AppKey");
            mAppSecret = serverExtras.get("appSecret");
            mName = serverExtras.get("name");
        }

        //设置是否初始化的key
        if (isInited(mAppKey + mAppSecret)) {
            // Already initialized for this key, so the callback succeeds right away and in the
            // same call.
            initCallback.onSuccess();
            return;
        }

        // The key is the two credentials joined together. For example, "k" and "s" give "ks", and
        // missing credentials give "nullnull".
        if (hasInit(mAppKey + mAppSecret, initCallback)) {
            return;
        }
        // Consent is set before initialize so the SDK starts with it applied.
        suportGDPR(context, localExtras);
        AdGlobalSdk.initialize(context, mAppKey, mAppSecret);
        // Success is reported unconditionally once initialize returns, because its outcome is not
        // checked here.
        sendResult(mAppKey + mAppSecret, true);
    }

    @Override
    public void suportGDPR(Context context, Map<String, Object> localExtras) {
        // A consent value from updateUserConsent is passed through as is. If there are no local
        // extras or no value, true is used.
        if (localExtras != null && localExtras.size() > 0) {
            Boolean restricted = updateUserConsent(localExtras);
            if (restricted != null) {
                AdGlobalSdk.setGDPRConsent(restricted);
            } else {
                Log.i("privacylaws", "suportGDPR set true: ");
                AdGlobalSdk.setGDPRConsent(true);
            }
        } else {
            Log.i("privacylaws", "suportGDPR set true: ");
            AdGlobalSdk.setGDPRConsent(true);
        }
    }

}
