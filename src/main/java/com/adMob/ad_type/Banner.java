/*
 * Implements the banner ad type for the Google Mobile Ads integration as a lazily created
 * singleton. loadAD builds an AdView per ad code id and stores it in a map, replacing and
 * destroying any earlier one; listener callbacks report load results and click and impression
 * states to AdManager. showAD attaches a loaded view that is not yet showing to AdManager's ad
 * layout, closeAD detaches it, and setAdPos and setVisible adjust a showing view. The mIsShowing
 * flag on each BannerData decides which of these calls succeed.
 */
package com.adMob.ad_type;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.adMob.AdMobManip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.manager.SDKManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Banner implements AdTypeInterface {
    static final String TAG = "AdMobManip-Banner";
    private Activity m_activity = null;
    // 你的广告类型
    private static int m_ad_type = 3;
    public static Banner sInstance = null;
    /**
     * This ad type code is reported by adType() and sent with every nativeNotifyAdLoadResult call.
     */
    static int getAdType(){
        return m_ad_type;
    }
    public static Banner getInstance(){
        if (sInstance == null){
            sInstance = new Banner();
        }
        return sInstance;
    };

    /**
     * Keyed by ad code id; loadAD puts each BannerData under its own mAdCodeID, so there is one
     * entry per id.
     */
    private Map<String, BannerData> m_map_ad = new HashMap<String, BannerData>(); // 易于查询

    public BannerData FindDataByAdCodeID(String ad_code_id){
        // Scans the values and compares mAdCodeID instead of using get; returns null when no
        // banner was loaded for the id.
        for (Map.Entry<String, BannerData> entry:m_map_ad.entrySet()) {
            if (entry.getValue().mAdCodeID.equals(ad_code_id)){
                return entry.getValue();
            }
        }
        return null;
    }



    private Banner() { }

    @Override
    public int adType() {
        return getAdType();
    }

    @Override
    public boolean checkADLoaded(AdManager.AdData adData) {
        // Here "loaded" means ready to show: a banner already on screen returns false, so showAD
        // refuses to attach it twice.
        BannerData data = FindDataByAdCodeID(adData.ad_code_id);
        if (data == null){
            return false;// 没有
        }
        if (data.mAdView == null){
            return false;
        }
        if (data.mIsShowing){
            return false;// 广告正在显示中
        }
        return true;
    }

    @Override
    public int clickAD(AdManager.AdData adData, String extJsonStr) {
        // Only validates: returns 0 when the banner exists and is showing, -1 otherwise, and
        // performs no click.
        BannerData data = FindDataByAdCodeID(adData.ad_code_id);
        if (data == null){
            return -1;// 广告没有加载
        }
        if (!data.mIsShowing){
            return -1;// 广告没有显示
        }
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String extJsonStr) {
        BannerData data = FindDataByAdCodeID(adData.ad_code_id);
        if (data == null){
            return -1;// 广告没有加载
        }
        if (!data.mIsShowing){
            return -1;// 广告没有显示
        }
        // 去关闭广告
        data.mIsShowing = false;  // 设置成没有正在显示
        // The view is only detached, not destroyed, so showAD can attach the same AdView again
        // without reloading.
        if(data.mAdView.getParent() != null){
            ((ViewGroup)data.mAdView.getParent()).removeView(data.mAdView);
        }
        // The close state is reported only through this path; the listener's onAdClosed only logs.
        AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
        return 0;
    }

    @Override
    public void init(Activity act) {
        m_activity = act;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        Log.i(TAG, "ad_code_id=" + adData.ad_code_id);

        // Each load creates a fresh AdView bound to the activity given in init, so init must
        // precede loadAD.
        AdView adView = new AdView(m_activity);
        Point screenAdSize = AdManager.parseSize(adData.cfg);
        // screenAdSize is used as dp: AdSize takes its numbers directly, while the layout params
        // below get dp2px of them. For example, a 320x50 cfg gives AdSize(320, 50) and params of
        // dp2px(320) by dp2px(50).
        AdSize adSize = new AdSize(screenAdSize.x, screenAdSize.y);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adData.ad_code_id);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                SDKManager.getInstance().dp2px(screenAdSize.x),    // 广告View的宽度
                SDKManager.getInstance().dp2px(screenAdSize.y));  // 广告View的高度
        adView.setLayoutParams(layoutParams);
        Log.i(TAG, "loadAD setLayoutParams ad_code_id:" + adData.ad_code_id+" width:"+layoutParams.width+
                " height:"+layoutParams.height);
        final BannerData bannerData = new BannerData(adData.ad_code_id, adView);
        // Reloading an id replaces its entry. The old view is removed from any parent and
        // destroyed, which ends a showing banner without an AD_STATE_CLOSE callback, and the new
        // entry starts as not showing.
        BannerData oldData = m_map_ad.put(adData.ad_code_id, bannerData);
        if (oldData != null) {
            if (oldData.mAdView.getParent() != null) {
                ((ViewGroup) oldData.mAdView.getParent()).removeView(oldData.mAdView);
            }
            oldData.mAdView.destroy();
        }
        bannerData.mIsShowing = false;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.i(TAG, "onAdClicked");
                AdManager.adStateCallBack(AdMobManip.getInstance(), bannerData.mAdCodeID, AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Failures are offset from success, which reports 0: an SDK error code of 3 is
                // sent as 10000003.
                Log.i(TAG, "onAdFailedToLoad:" + adError);
                // 加载失败的结果码 = 错误码 + 10000000
                AdManager.nativeNotifyAdLoadResult(AdMobManip.getInstance(), getAdType(), bannerData.mAdCodeID,
                      adError.getCode() + 10000000);
            }

            @Override
            public void onAdImpression() {
                Log.i(TAG, "onAdImpression:");
                // The impression, not onAdLoaded or showAD, is what reports AD_STATE_SHOW.
                AdManager.adStateCallBack(AdMobManip.getInstance(), bannerData.mAdCodeID, AdManager.AD_STATE_SHOW);
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "onAdLoaded");
                AdManager.nativeNotifyAdLoadResult(AdMobManip.getInstance(), getAdType(), bannerData.mAdCodeID,
                        0);
            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "onAdOpened");
            }
        });
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().setHttpTimeoutMillis(AdManager.getLoadTimeoutSec(adData) * 1000).build();
        // The request above converts getLoadTimeoutSec seconds to milliseconds, so 15 becomes
        // 15000. Loading is asynchronous, so the 0 returned only means the request was issued; the
        // result comes through the listener.
        bannerData.mAdView.loadAd(adRequest);
        return 0;
    }

    @Override
    public void setAdPos(AdManager.AdData adData, String jsonStr) {
        // Merges the caller's position JSON into adData.cfg, then applies it at once only if the
        // banner is showing; otherwise the next showAD reads the updated cfg. Any parse or type
        // error is logged and swallowed, and keys written before the error stay in place.
        try {
            JSONObject json = new JSONObject(jsonStr);
            // width and height are always rewritten: the JSON value wins, else the old cfg value,
            // else 0. For example, cfg width 320 with JSON {"height": 60} yields width 320 and
            // height 60.
            int width = 0;
            if (adData.cfg.has("width")) {
                width = adData.cfg.getInt("width");
                adData.cfg.remove("width");
            }
            if (json.has("width")) {
                width = json.getInt("width");
            }
            adData.cfg.put("width", width);
            int height = 0;
            if (adData.cfg.has("height")) {
                height = adData.cfg.getInt("height");
                adData.cfg.remove("height");
            }
            if (json.has("height")) {
                height = json.getInt("height");
            }
            adData.cfg.put("height", height);

            // Edges work differently: each is cleared from cfg and restored only if the JSON has
            // it, so an edge the caller omits is dropped.
            if (adData.cfg.has("top")) {
                adData.cfg.remove("top");
            }
            if (json.has("top")) {
                int top = json.getInt("top");
                adData.cfg.put("top", top);
            }
            if (adData.cfg.has("bottom")) {
                adData.cfg.remove("bottom");
            }
            if (json.has("bottom")) {
                int bottom = json.getInt("bottom");
                adData.cfg.put("bottom", bottom);
            }
            if (adData.cfg.has("right")) {
                adData.cfg.remove("right");
            }
            if (json.has("right")) {
                int right = json.getInt("right");
                adData.cfg.put("right", right);
            }
            if (adData.cfg.has("left")) {
                adData.cfg.remove("left");
            }
            if (json.has("left")) {
                int left = json.getInt("left");
                adData.cfg.put("left", left);
            }
            // The two flags are replaced only when the JSON carries them; otherwise the previous
            // cfg value stays.
            if (json.has("isCalcUnnecessaryHeight")) {
                if (adData.cfg.has("isCalcUnnecessaryHeight")) {
                    adData.cfg.remove("isCalcUnnecessaryHeight");
                }
                boolean isCalcUnnecessaryHeight = json.getBoolean("isCalcUnnecessaryHeight");
                adData.cfg.put("isCalcUnnecessaryHeight", isCalcUnnecessaryHeight);
            }
            if (json.has("isCalcStatusBarHeight")) {
                if (adData.cfg.has("isCalcStatusBarHeight")) {
                    adData.cfg.remove("isCalcStatusBarHeight");
                }
                boolean isCalcStatusBarHeight = json.getBoolean("isCalcStatusBarHeight");
                adData.cfg.put("isCalcStatusBarHeight", isCalcStatusBarHeight);
            }
            BannerData data = FindDataByAdCodeID(adData.ad_code_id);
            if (data == null) {
                // 没有加载
                return;
            }
            if (!data.mIsShowing) {
                // 没有广告显示
                return;
            }
            // The new params are built from the whole merged cfg, not just the keys this call
            // supplied.
            RelativeLayout.LayoutParams layoutParams = AdManager.parsePosLayoutParams(adData.cfg);
            data.mAdView.setLayoutParams(layoutParams);
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex);
        }
    }

    @Override
    public void setVisible(AdManager.AdData adData, boolean bVisible) {
        // GONE rather than INVISIBLE frees the layout space. mIsShowing stays true, so a hidden
        // banner still blocks showAD and can still be closed.
        BannerData data = FindDataByAdCodeID(adData.ad_code_id);
        if (data == null) {
            return;// 没有找到广告
        }
        if (!data.mIsShowing) {
            return;// 广告都没显示
        }
        data.mAdView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int showAD(AdManager.AdData adData, String extJsonStr) {
        Log.i(TAG, "ShowAD, ad_code_id = " +  adData.ad_code_id);

        BannerData data = FindDataByAdCodeID(adData.ad_code_id);
        if (data == null){
            Log.e(TAG, "find ad_code_id=" +  adData.ad_code_id + "not exist");
            return  -1;// 没有找到广告
        }
        // This fails for a banner already showing, so a repeated showAD returns -1 instead of
        // adding the view twice.
        if (!checkADLoaded(adData)){
            Log.e(TAG, "ad_code_id=" +  adData.ad_code_id + "not load");
            return -1;
        }
        // 去显示广告
        closeAD(adData, extJsonStr);
        // The banner is marked showing, then attached to the layout AdManager.getAdLayout returns
        // for this ad, positioned from cfg.
        data.mIsShowing = true;// 设置正在显示
        RelativeLayout.LayoutParams layoutParams = AdManager.parsePosLayoutParams(adData.cfg);
        AdManager.getAdLayout(adData).addView(data.mAdView, layoutParams);
        return 0;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String extJsonStr) {
        return false;
    }

}
