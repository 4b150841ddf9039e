/*
 * Shared logic for AdMob full-screen ad types. loadAD drops any stale ad and asks the subclass to
 * load. The subclass's callback then calls onLoaded, which stores the ad by ad_code_id and reports
 * result 0, or onLoadFailed, which reports an offset error code. showAD takes the stored ad out,
 * so each loaded ad is shown at most once, and maps full-screen events to AdManager states. init
 * must run first, since load and show use m_activity.
 */
package com.adMob.ad_type;

import android.app.Activity;
import android.util.Log;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.adMob.AdMobManip;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 全屏广告类型(插屏, 激励视频, 开屏)的共同部分: 加载结果, 展示状态回调
 */
abstract class FullScreenType implements AdTypeInterface {
    protected Activity m_activity = null;
    private final Map<String, Object> m_map_ad = new HashMap<String, Object>(); // ad_code_id -> 已加载的广告

    abstract String tag();

    // 开始加载, 结果交给 onLoaded / onLoadFailed
    abstract void load(AdManager.AdData adData, AdRequest adRequest);

    // 展示已加载的广告
    abstract void show(Object ad, AdManager.AdData adData, FullScreenContentCallback callback);

    void onLoaded(AdManager.AdData adData, Object ad) {
        Log.i(tag(), "onAdLoaded ad_code_id:" + adData.ad_code_id);
        m_map_ad.put(adData.ad_code_id, ad);
        AdManager.nativeNotifyAdLoadResult(AdMobManip.getInstance(), adType(), adData.ad_code_id, 0);
    }

    void onLoadFailed(AdManager.AdData adData, AdError adError) {
        Log.i(tag(), "onAdFailedToLoad:" + adError);
        // 加载失败的结果码 = 错误码 + 10000000
        AdManager.nativeNotifyAdLoadResult(AdMobManip.getInstance(), adType(), adData.ad_code_id, adError.getCode() + 10000000);
    }

    @Override
    public void init(Activity act) {
        m_activity = act;
    }

    @Override
    public boolean checkADLoaded(AdManager.AdData adData) {
        return m_map_ad.containsKey(adData.ad_code_id);
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String extJsonStr) {
        // No frequency cap is applied; this always returns false.
        return false;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        Log.i(tag(), "loadAD ad_code_id=" + adData.ad_code_id);
        // Removing first makes checkADLoaded false until the new load succeeds, so a stale ad
        // cannot be shown while a reload is in progress.
        m_map_ad.remove(adData.ad_code_id);
        // The timeout is given in seconds and converted to milliseconds, e.g. 30 becomes 30000;
        // the method returns 0 at once, and the real result arrives later through
        // nativeNotifyAdLoadResult.
        load(adData, new AdRequest.Builder().setHttpTimeoutMillis(AdManager.getLoadTimeoutSec(adData) * 1000).build());
        return 0;
    }

    @Override
    public int showAD(final AdManager.AdData adData, String extJsonStr) {
        // remove rather than get: a shown ad is consumed, so a second showAD without a new loadAD
        // returns -1.
        Object ad = m_map_ad.remove(adData.ad_code_id);
        if (ad == null) {
            Log.e(tag(), "ad_code_id=" + adData.ad_code_id + " not load");
            return -1;
        }
        show(ad, adData, new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(tag(), "onAdFailedToShowFullScreenContent:" + adError);
                // Show failures use the same +10000000 offset as load failures, e.g. error code 1
                // is reported as 10000001.
                AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, adError.getCode() + 10000000);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_SHOW);
            }
        });
        return 0;
    }

    /**
     * Click and close are not driven from here; both just return 0.
     */
    @Override
    public int clickAD(AdManager.AdData adData, String extJsonStr) {
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String extJsonStr) {
        return 0;
    }

    @Override
    public void setAdPos(AdManager.AdData adData, String jsonStr) {
    }

    @Override
    public void setVisible(AdManager.AdData adData, boolean visible) {
    }
}
