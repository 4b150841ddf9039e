/*
 * Shows Yandex banner ads inside a layout supplied by AdManager, with one BannerAdView per
 * ad_code_id. loadAD creates a view sized from the config and puts it in the static map only once
 * the SDK reports a load, so presence in the map is what counts as loaded. showAD attaches the
 * view on its first show and afterwards only makes it visible. setAdPos merges new position data
 * into the config and re-applies it to an attached view, and setVisible hides or reveals the view.
 * closeAD detaches, destroys and forgets the view, after which a new loadAD is needed. Load
 * results and state changes go back to AdManager under PelviVanManip's instance.
 */
package com.pelviVan.ad_type;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.manager.SDKManager;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.pelviVan.PelviVanManip;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Banner implements  AdTypeInterface {
    static final String TAG="PelviVanManip-Banner";
    public static Banner sInstance;
    /**
     * Type code passed with every load result from this class.
     */
    private static int m_ad_type=3;
    /**
     * Shared by all callers; a later successful load for the same id overwrites the stored view.
     */
    private static Map<String, BannerAdView> m_mapAdView = new HashMap<>();
    private Activity m_activity;
    private Banner(){
    }
    static int getAdTypeCode(){
        return m_ad_type;
    }
    public static Banner getInstance(){
        if(sInstance==null){
            sInstance=new Banner();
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
        if(!m_mapAdView.containsKey(adData.ad_code_id)){
            return false;
        }

        return true;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        // The config size is read in dp and converted to pixels before it reaches the SDK's inline
        // size.
        Point s=AdManager.parseSize(adData.cfg);
        int adWidth=SDKManager.getInstance().dp2px(s.x);
        int adHeight=SDKManager.getInstance().dp2px(s.y);
        Log.d(TAG,"loadAD ad_code_id:"+adData.ad_code_id + " width:"+adWidth+" height:"+adHeight);
        // Held only by this closure until onAdLoaded, so checkADLoaded stays false while the
        // request is pending and after it fails.
        BannerAdView adView = new BannerAdView(m_activity);
        adView.setAdSize(BannerAdSize.inlineSize(m_activity, adWidth, adHeight));
        adView.setAdUnitId(adData.ad_code_id);
        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG,"onAdLoaded!");
                m_mapAdView.put(adData.ad_code_id,adView);
                AdManager.nativeNotifyAdLoadResult(PelviVanManip.getInstance(),Banner.getAdTypeCode(),adData.ad_code_id,0);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                Log.e(TAG,"onAdFailedToLoad!"+adRequestError.toString());
                // The offset keeps failures apart from the success value 0: SDK error code 2 is
                // reported as 10000002.
                AdManager.nativeNotifyAdLoadResult(PelviVanManip.getInstance(),Banner.getAdTypeCode(),adData.ad_code_id,adRequestError.getCode()+10000000);
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG,"onAdClicked!");
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onLeftApplication() {
                Log.d(TAG,"onLeftApplication!");
                // This method is called when an ad results in a user leaving your application,
                // for example, to open a browser.
            }

            @Override
            public void onReturnedToApplication() {
                Log.d(TAG,"onReturnedToApplication!");
                // This method is called when the user returns to the application after an ad
                // has left the application, for example, to visit an app store.
            }

            @Override
            public void onImpression(@Nullable ImpressionData impressionData) {
                Log.d(TAG,"onImpression!");
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        // Returns 0 as soon as the request is sent; the real outcome arrives later through the
        // listener.
        return 0;
    }
    @Override
    public void setAdPos(final AdManager.AdData adData, final String posData){
        // Width and height are always written back: the posData value wins, else the old config
        // value, else 0. With cfg width 320 and posData {"height":50}, cfg ends with width 320 and
        // height 50. The four edges are cleared first and set only from posData, so an edge
        // missing there is dropped. The two boolean flags keep their old values unless posData
        // supplies them.
        try {
            int w = 0;
            int h = 0;
            // Bad JSON or a non-int value lands in the catch below and is only logged, leaving cfg
            // with whatever keys were already changed.
            JSONObject posDataJson = new JSONObject(posData);
            if (adData.cfg.has("width")) {
                w = adData.cfg.getInt("width");
                adData.cfg.remove("width");
            }
            if (posDataJson.has("width")) {
                w = posDataJson.getInt("width");
            }
            adData.cfg.put("width", w);
            if (adData.cfg.has("height")) {
                h = adData.cfg.getInt("height");
                adData.cfg.remove("height");
            }
            if (posDataJson.has("height")){
                h = posDataJson.getInt("height");
            }
            adData.cfg.put("height", h);
            if (adData.cfg.has("top"))
                adData.cfg.remove("top");
            if (posDataJson.has("top"))
                adData.cfg.put("top", posDataJson.getInt("top"));
            if (adData.cfg.has("bottom"))
                adData.cfg.remove("bottom");
            if (posDataJson.has("bottom"))
                adData.cfg.put("bottom", posDataJson.getInt("bottom"));
            if (adData.cfg.has("right"))
                adData.cfg.remove("right");
            if (posDataJson.has("right"))
                adData.cfg.put("right", posDataJson.getInt("right"));
            if (adData.cfg.has("left"))
                adData.cfg.remove("left");
            if (posDataJson.has("left"))
                adData.cfg.put("left", posDataJson.getInt("left"));
            if (posDataJson.has("isCalcUnnecessaryHeight")) {
                if (adData.cfg.has("isCalcUnnecessaryHeight"))
                    adData.cfg.remove("isCalcUnnecessaryHeight");
                adData.cfg.put("isCalcUnnecessaryHeight", posDataJson.getBoolean("isCalcUnnecessaryHeight"));
            }
            if (posDataJson.has("isCalcStatusBarHeight")){
                if (adData.cfg.has("isCalcStatusBarHeight"))
                    adData.cfg.remove("isCalcStatusBarHeight");
                adData.cfg.put("isCalcStatusBarHeight", posDataJson.getBoolean("isCalcStatusBarHeight"));
            }

            // A banner that is not loaded or not yet attached only gets the updated config, which
            // showAD reads when it attaches the view.
            if (!m_mapAdView.containsKey(adData.ad_code_id))
                return;
            BannerAdView adView_ = m_mapAdView.get(adData.ad_code_id);
            if (adView_.getParent()==null)
                return;
            RelativeLayout.LayoutParams params = AdManager.parsePosLayoutParams(adData.cfg);
            adView_.setLayoutParams(params);
        }catch (Exception ex){
            Log.e(TAG,"Exception:"+ex);
        }
    }
    @Override
    public void setVisible(final AdManager.AdData adData,boolean show){
        // Ids with no loaded view are ignored.
        if (!m_mapAdView.containsKey(adData.ad_code_id)) return;
        BannerAdView adView_ = m_mapAdView.get(adData.ad_code_id);
        // GONE, unlike INVISIBLE, also frees the layout space the banner held.
        adView_.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    @Override
    public int showAD(final AdManager.AdData adData,String user_data){
        Log.i(TAG,"ShowAD, ad_code_id = "+adData.ad_code_id);
        if(!checkADLoaded(adData)){
            Log.e(TAG,"ad_code_id="+adData.ad_code_id+"not load");
            return -1;
        }
        BannerAdView adView_ =  m_mapAdView.get(adData.ad_code_id);
        // A view that already has a parent was shown before, perhaps then hidden by setVisible;
        // adding it again would throw, since an Android view can have only one parent.
        if (adView_.getParent() != null)
            adView_.setVisibility(View.VISIBLE);
        else{
            // On the first show, the position comes from cfg as last updated by setAdPos.
            RelativeLayout.LayoutParams params = AdManager.parsePosLayoutParams(adData.cfg);
            AdManager.getAdLayout(adData).addView(adView_, params);
        }
        // SHOW is reported as soon as the view is in place, not from the SDK impression callback.
        AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_SHOW);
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
        // Returns -1 when there is nothing to close.
        if(!m_mapAdView.containsKey(adData.ad_code_id))
            return -1;
        BannerAdView m_adView =  m_mapAdView.get(adData.ad_code_id);
        // The view is detached before destroy, then removed from the map, so checkADLoaded and
        // showAD fail until the next successful loadAD.
        if(m_adView.getParent() != null) {
            ((ViewGroup) m_adView.getParent()).removeView(m_adView);
        }
        m_adView.destroy();
        m_mapAdView.remove(adData.ad_code_id);
        AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLOSE);
        return 0;
    }
}
