/*
 * Manages Unity banner views, one per ad code id. loadAD builds a BannerView sized from the ad
 * config and stores it in a static map only when the SDK reports it loaded. showAD, setVisible,
 * setAdPos and closeAD all look the view up in that map. showAD attaches the view to the ad
 * manager's layout on first show and only unhides it later. closeAD detaches and destroys the view
 * and drops its map entry, so another load is needed before the next show. Load, click, show and
 * close outcomes are reported back through AdManager under this type's code.
 */
package com.torneVel.ad_type;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import com.torneVel.UnityAdsManip;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Banner implements AdTypeInterface {
    final static String TAG = "UnityAdsManip-Banner";
    private static int m_ad_type = 3;
    static int getAdTypeCode(){
        return m_ad_type;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String s) {
        return false;
    }

    @Override
    public int adType() {
        return m_ad_type;
    }

    public static Banner sInstance;

    public static Banner getInstance(){
        if(sInstance == null){
            sInstance = new Banner();
        }
        return sInstance;
    }

    /**
     * Holds only banners that finished loading, keyed by ad code id, and is what checkADLoaded
     * consults.
     */
    private static Map<String, BannerView> m_mapAdView = new HashMap<>();

    private Banner() {
    }
    private Activity m_activity;
    /**
     * Must run before loadAD, which passes this activity to each new BannerView.
     */
    @Override
    public void init(Activity activity) {
        m_activity = activity;
    }

    @Override
    public boolean checkADLoaded(AdManager.AdData adData) {
        if(!m_mapAdView.containsKey(adData.ad_code_id)){
            return false;
        }
        return true;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        Point size = AdManager.parseSize(adData.cfg);
        Log.d(TAG,"loadAD ad_code_id:"+adData.ad_code_id+" width:"+size.x+" height:"+size.y);
        // The listener captures this adData and adView, so the map entry and the reported code use
        // the id this call requested.
        final BannerView adView = new BannerView(m_activity, adData.ad_code_id, new UnityBannerSize(size.x, size.y));
        adView.setListener(new BannerView.IListener() {
            @Override
            public void onBannerLoaded(BannerView bannerAdView) {
                Log.i(TAG,"onBannerLoaded!");
                m_mapAdView.put(adData.ad_code_id, adView);
                // Result 0 reports success; failures use the offset range below.
                AdManager.nativeNotifyAdLoadResult(UnityAdsManip.getInstance(),Banner.getAdTypeCode(),adData.ad_code_id,0);
            }

            @Override
            public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
                Log.e(TAG,"onBannerFailedToLoad!"+errorInfo.errorMessage);
                // Failure codes are 10000000 plus the error enum's position; the third constant
                // (ordinal 2) reports 10000002.
                AdManager.nativeNotifyAdLoadResult(UnityAdsManip.getInstance(),Banner.getAdTypeCode(),adData.ad_code_id,10000000 + errorInfo.errorCode.ordinal());
            }

            @Override
            public void onBannerClick(BannerView bannerAdView) {
                Log.i(TAG,"onBannerClick!");
                AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onBannerLeftApplication(BannerView bannerAdView) {
                Log.i(TAG,"onBannerLeftApplication!");
            }

            @Override
            public void onBannerShown(BannerView bannerAdView) {
                Log.i(TAG,"onBannerShown!");
            }
        });
        adView.load();

        // Returns 0 as soon as loading starts; the real outcome arrives later through the
        // listener.
        return 0;
    }

    @Override
    public int showAD(AdManager.AdData adData, String s) {
        Log.i(TAG,"ShowAD, ad_code_id = " + adData.ad_code_id);
        if(!checkADLoaded(adData)){
            Log.e(TAG,"ad_code_id="+adData.ad_code_id+"not load");
            return -1;
        }
        BannerView adView = m_mapAdView.get(adData.ad_code_id);
        // A view that is already attached was hidden by setVisible, so only its visibility is
        // restored. Adding it again would throw, because a view can have only one parent.
        if(adView.getParent() != null){
            adView.setVisibility(View.VISIBLE);
        }else{
            // On first show, the position comes from the current cfg, including any values merged
            // in by setAdPos.
            RelativeLayout.LayoutParams layoutParams = AdManager.parsePosLayoutParams(adData.cfg);
            RelativeLayout adLayout = AdManager.getAdLayout(adData);
            adLayout.addView(adView, layoutParams);
        }
        AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_SHOW);
        return 0;
    }

    @Override
    public int clickAD(AdManager.AdData adData, String s) {
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String s) {
        if(!m_mapAdView.containsKey(adData.ad_code_id)){
            return -1;
        }
        BannerView adView = m_mapAdView.get(adData.ad_code_id);

        // The view is detached before it is destroyed, so no destroyed view is left in the layout.
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null) {
            parent.removeView(adView);
        }
        adView.destroy();
        // Removing the entry makes checkADLoaded false, so showAD returns -1 until loadAD succeeds
        // again.
        m_mapAdView.remove(adData.ad_code_id);

        AdManager.adStateCallBack(UnityAdsManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLOSE);
        return 0;
    }

    @Override
    public void setVisible(AdManager.AdData adData, boolean isVisible) {
        if(!m_mapAdView.containsKey(adData.ad_code_id)){
            Log.e(TAG,"ad_code_id="+adData.ad_code_id+"not load");
            return;
        }
        BannerView adView = m_mapAdView.get(adData.ad_code_id);
        // GONE, not INVISIBLE, so the hidden banner takes no space in the layout.
        adView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAdPos(AdManager.AdData adData, String adPos) {
        // Merges the position JSON into adData.cfg. Width and height keep their cfg value unless
        // adPos supplies one, and default to 0 when neither has it. Top, bottom, left and right
        // are always cleared and set only from adPos. For cfg {width:320,height:50,top:10} and
        // adPos {"height":90,"bottom":0}, cfg becomes width 320, height 90, bottom 0, with no top.
        try{
            JSONObject jsonObject = new JSONObject(adPos);
            int width = 0;
            if(adData.cfg.has("width")){
                width = adData.cfg.getInt("width");
                adData.cfg.remove("width");
            }

            if(jsonObject.has("width")){
                width = jsonObject.getInt("width");
            }
            adData.cfg.put("width", width);

            int height = 0;
            if(adData.cfg.has("height")){
                height = adData.cfg.getInt("height");
                adData.cfg.remove("height");
            }

            if(jsonObject.has("height")){
                height = jsonObject.getInt("height");
            }
            adData.cfg.put("height", height);

            if(adData.cfg.has("top")){
                adData.cfg.remove("top");
            }
            if(jsonObject.has("top")){
                adData.cfg.put("top", jsonObject.getInt("top"));
            }

            if(adData.cfg.has("bottom")){
                adData.cfg.remove("bottom");
            }
            if(jsonObject.has("bottom")){
                adData.cfg.put("bottom", jsonObject.getInt("bottom"));
            }

            if(adData.cfg.has("right")){
                adData.cfg.remove("right");
            }
            if(jsonObject.has("right")){
                adData.cfg.put("right", jsonObject.getInt("right"));
            }

            if(adData.cfg.has("left")){
                adData.cfg.remove("left");
            }
            if(jsonObject.has("left")){
                adData.cfg.put("left", jsonObject.getInt("left"));
            }

            // Unlike the edges, these two flags keep their existing cfg value when adPos omits
            // them.
            if(jsonObject.has("isCalcUnnecessaryHeight")){
                if(adData.cfg.has("isCalcUnnecessaryHeight")){
                    adData.cfg.remove("isCalcUnnecessaryHeight");
                }
                adData.cfg.put("isCalcUnnecessaryHeight", jsonObject.getBoolean("isCalcUnnecessaryHeight"));
            }

            if(jsonObject.has("isCalcStatusBarHeight")){
                if(adData.cfg.has("isCalcStatusBarHeight")){
                    adData.cfg.remove("isCalcStatusBarHeight");
                }
                adData.cfg.put("isCalcStatusBarHeight", jsonObject.getBoolean("isCalcStatusBarHeight"));
            }

            // When the banner is not loaded or not yet attached, only cfg changes; showAD applies
            // it when it first attaches the view.
            if(!m_mapAdView.containsKey(adData.ad_code_id)){
                return;
            }
            BannerView adView = m_mapAdView.get(adData.ad_code_id);
            if(adView.getParent() == null){
                return;
            }

            adView.setLayoutParams(AdManager.parsePosLayoutParams(adData.cfg));
        }catch (Exception e){
            Log.e(TAG,"Exception:"+e);
            return;
        }
    }
}
