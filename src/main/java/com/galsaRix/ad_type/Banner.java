/*
 * Manages Facebook Audience Network banner ads, one AdView per ad code id, held in a static map
 * shared through the singleton. loadAD builds a fresh view sized from the config and stores it in
 * the map only once the SDK reports a successful load, so checkADLoaded, showAD, setVisible,
 * setAdPos and closeAD all treat being in the map as being loaded. showAD attaches the view to the
 * layout from AdManager, placed by the config; setAdPos rewrites that config and repositions a
 * view that is already attached. closeAD detaches and destroys the view, so a new loadAD is needed
 * before the next show. Load results and click, show and close states go back through AdManager.
 */
package com.galsaRix.ad_type;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.galsaRix.GalsaRixManip;
import com.manager.SDKManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Banner implements AdTypeInterface {
    final static String TAG = "GalsaRixManip-Banner";


    /**
     * Creates the single instance on the first call and returns that same object afterwards; the
     * constructor is private, so this is the only way to get one.
     */
    public static Banner getInstance() {
        if (null == sInstance) {
            sInstance = new Banner();
        }

        return sInstance;
    }

    @Override
    public int adType() {
        return m_ad_type;
    }

    @Override
    public boolean checkADLoaded(AdManager.AdData adData) {
        // Being in the map is the whole test: views are added only from onAdLoaded and removed by
        // closeAD or a reload, so no SDK state is queried here.
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return false;
        }
        return true;
    }

    @Override
    public void init(Activity activity) {
        m_activity = activity;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String name) {
        return false;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        String ad_code_id = adData.ad_code_id;
        // The size comes from the config in dp and is converted to pixels before the AdSize is
        // built.
        Point size = AdManager.parseSize(adData.cfg);
        int width = SDKManager.dp2px(size.x);
        int height = SDKManager.dp2px(size.y);
        Log.d(TAG, "loadAD ad_code_id:" + ad_code_id +  " width:" + width + " height:" + height);
        // Any earlier view for the same code id is taken out of the map, detached from its parent
        // and destroyed first, so checkADLoaded reports false until the new load succeeds.
        AdView oldView = m_mapAdView.remove(ad_code_id);
        if (oldView != null) {
            if (oldView.getParent() != null) {
                ((ViewGroup) oldView.getParent()).removeView(oldView);
            }
            oldView.destroy();
        }
        AdView adView = new AdView(m_activity, adData.ad_code_id, new AdSize(width, height));

        AdListener adListener = new AdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.i(TAG,"onAdLoaded!");
                // The view is stored only on success, so failed loads stay out of the map and
                // showAD returns -1 for them.
                m_mapAdView.put(ad_code_id, adView);
                AdManager.nativeNotifyAdLoadResult(GalsaRixManip.getInstance(),Banner.getAdType(),adData.ad_code_id,0);
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.e(TAG,"onError!" + error.getErrorMessage());
                // Failures are reported as 10000000 plus the SDK error code, so code 1001 becomes
                // 10001001, while success is reported as 0.
                AdManager.nativeNotifyAdLoadResult(GalsaRixManip.getInstance(),Banner.getAdType(),adData.ad_code_id,10000000 + error.getErrorCode());
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.i(TAG,"onAdClicked!");
                AdManager.adStateCallBack(GalsaRixManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }
        };
        // Loading is asynchronous; the 0 returned below only means the request was issued, and the
        // real outcome arrives through the listener.
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
        return 0;
    }

    @Override
    public void setAdPos(AdManager.AdData adData, String jsonStr) {
        // Any exception, such as malformed JSON or a non-integer value, is logged and swallowed,
        // and keys already rewritten before it stay changed.
        try{
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Width and height keep their stored value unless the JSON supplies one, and become 0
            // if neither has it: with a cfg width of 320 and no width in the JSON, 320 is written
            // back; with a JSON width of 300, 300 wins.
            int width = 0;
            if (adData.cfg.has("width")) {
                width = adData.cfg.getInt("width");
                adData.cfg.remove("width");
            }
            if (jsonObject.has("width")) {
                width = jsonObject.getInt("width");
            }
            adData.cfg.put("width", width);

            int height = 0;
            if (adData.cfg.has("height")) {
                height = adData.cfg.getInt("height");
                adData.cfg.remove("height");
            }
            if (jsonObject.has("height")) {
                height = jsonObject.getInt("height");
            }
            adData.cfg.put("height", height);


            // Each edge offset is cleared and then set only if the JSON has it, so an edge left
            // out of the JSON drops out of the config instead of keeping its old value.
            if (adData.cfg.has("top")) {
                adData.cfg.remove("top");
            }
            if (jsonObject.has("top")) {
                adData.cfg.put("top", jsonObject.getInt("top"));
            }

            if (adData.cfg.has("bottom")) {
                adData.cfg.remove("bottom");
            }
            if (jsonObject.has("bottom")) {
                adData.cfg.put("bottom", jsonObject.getInt("bottom"));
            }

            if (adData.cfg.has("right")) {
                adData.cfg.remove("right");
            }
            if (jsonObject.has("right")) {
                adData.cfg.put("right", jsonObject.getInt("right"));
            }

            if (adData.cfg.has("left")) {
                adData.cfg.remove("left");
            }
            if (jsonObject.has("left")) {
                adData.cfg.put("left", jsonObject.getInt("left"));
            }

            // Unlike the edges, these two flags are replaced only when the JSON carries them and
            // otherwise keep their stored value.
            if (jsonObject.has("isCalcUnnecessaryHeight")) {
                if (adData.cfg.has("isCalcUnnecessaryHeight")) {
                    adData.cfg.remove("isCalcUnnecessaryHeight");
                }
                adData.cfg.put("isCalcUnnecessaryHeight", jsonObject.getBoolean("isCalcUnnecessaryHeight"));
            }

            if (jsonObject.has("isCalcStatusBarHeight")) {
                if (adData.cfg.has("isCalcStatusBarHeight")) {
                    adData.cfg.remove("isCalcStatusBarHeight");
                }
                adData.cfg.put("isCalcStatusBarHeight", jsonObject.getBoolean("isCalcStatusBarHeight"));
            }

            // When the view is not loaded or not yet attached, only the config changes; showAD
            // applies it later when it adds the view.
            if (!m_mapAdView.containsKey(adData.ad_code_id)) {
                return;
            }
            AdView adView = m_mapAdView.get(adData.ad_code_id);
            if (null == adView.getParent()) {
                return;
            }
            RelativeLayout.LayoutParams lp = AdManager.parsePosLayoutParams(adData.cfg);
            adView.setLayoutParams(lp);
        }
        catch (Exception e) {
            Log.e(TAG,"Exception:" + e);
        }
    }

    @Override
    public void setVisible(AdManager.AdData adData, boolean visible) {
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return;
        }
        AdView adView = m_mapAdView.get(adData.ad_code_id);
        // GONE rather than INVISIBLE, so a hidden banner also gives up its space in the layout;
        // calls for a code id that is not loaded do nothing.
        adView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int showAD(AdManager.AdData adData, String jsonStr) {
        Log.i(TAG,"ShowAD, ad_code_id = " + adData.ad_code_id);
        if (!checkADLoaded(adData)) {
            Log.e(TAG,"ad_code_id=" + adData.ad_code_id + "not load");
            return -1;
        }
        AdView adView = m_mapAdView.get(adData.ad_code_id);
        // A view that is already attached is only made visible again, which undoes
        // setVisible(false), and its position is not re-read from the config; the first show adds
        // it to the ad layout using layout params from the config.
        if (adView.getParent() != null) {
            adView.setVisibility(View.VISIBLE);
        }
        else {
            RelativeLayout.LayoutParams lp = AdManager.parsePosLayoutParams(adData.cfg);
            AdManager.getAdLayout(adData).addView(adView, lp);
        }

        // The show state is reported on every successful call, whether the view was newly added or
        // only made visible.
        AdManager.adStateCallBack(GalsaRixManip.getInstance(), adData.ad_code_id,AdManager.AD_STATE_SHOW);
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String jsonStr) {
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return -1;
        }
        AdView adView = m_mapAdView.get(adData.ad_code_id);
        ViewGroup parent = (ViewGroup)adView.getParent();
        if (parent != null) {
            parent.removeView(adView);
        }
        // Destroying the view and removing it from the map makes checkADLoaded return false, so
        // loadAD must run again before the next show.
        adView.destroy();
        m_mapAdView.remove(adData.ad_code_id);

        AdManager.adStateCallBack(GalsaRixManip.getInstance(), adData.ad_code_id,AdManager.AD_STATE_CLOSE);

        return 0;
    }

    @Override
    public int clickAD(AdManager.AdData adData, String name) {
        return 0;
    }

    public static Banner sInstance = null;

    private Activity m_activity;
    /**
     * Type code returned by adType and getAdType and passed with every load result.
     */
    private static int m_ad_type = 3;
    static int getAdType() {
        return m_ad_type;
    }
    /**
     * Static, so the loaded views outlive any one instance; keyed by ad code id and holding only
     * views whose load succeeded.
     */
    private static Map<String ,AdView> m_mapAdView = new HashMap<>();
    private Banner() {

    }
}
