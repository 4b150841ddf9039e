/*
 * Handles native ads from Google Mobile Ads. loadAD keeps the newest loaded NativeAd per ad code
 * id. showAD takes that ad out, wraps it in a NativeAdView with only a headline TextView, and adds
 * it to the layout AdManager provides. closeAD detaches and destroys the shown view. Loaded ads
 * and shown views live in separate maps, so one id can have a fresh ad waiting while an older one
 * is on screen. Load results and click, impression and close states go to AdManager under the
 * AdMobManip instance. init must run before loading or showing, since both use the stored
 * activity.
 */
package com.adMob.ad_type;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.adMob.AdMobManip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Native implements AdTypeInterface {
    static final String TAG = "AdMobManip-Native";
    /**
     * Type number passed to AdManager with every load result of this class.
     */
    private static int m_ad_type = 4;
    public static Native sInstance = null;
    private Activity m_activity = null;
    private Map<String, NativeAd> m_map_ad = new HashMap<String, NativeAd>();
    private Map<String, NativeAdView> m_map_view = new HashMap<String, NativeAdView>(); // 正在显示的

    public static Native getInstance() {
        if (sInstance == null) {
            sInstance = new Native();
        }
        return sInstance;
    }

    private Native() { }

    @Override
    public int adType() {
        return m_ad_type;
    }

    @Override
    public void init(Activity act) {
        m_activity = act;
    }

    @Override
    public boolean checkADLoaded(AdManager.AdData adData) {
        // True only while a loaded ad waits in the map. showAD removes it, so this turns false
        // after each show.
        return m_map_ad.containsKey(adData.ad_code_id);
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String extJsonStr) {
        return false;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        Log.i(TAG, "loadAD ad_code_id=" + adData.ad_code_id);
        AdLoader adLoader = new AdLoader.Builder(m_activity, adData.ad_code_id)
                .forNativeAd(nativeAd -> {
                    // A second load for the same id replaces the waiting ad and destroys the old
                    // one.
                    NativeAd oldAd = m_map_ad.put(adData.ad_code_id, nativeAd);
                    if (oldAd != null) {
                        oldAd.destroy();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLICK);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.i(TAG, "onAdFailedToLoad:" + adError);
                        // SDK error codes are offset by 10000000, so code 3 is reported as
                        // 10000003. onAdLoaded reports 0.
                        AdManager.nativeNotifyAdLoadResult(AdMobManip.getInstance(), m_ad_type, adData.ad_code_id, adError.getCode() + 10000000);
                    }

                    @Override
                    public void onAdImpression() {
                        AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_SHOW);
                    }

                    @Override
                    public void onAdLoaded() {
                        AdManager.nativeNotifyAdLoadResult(AdMobManip.getInstance(), m_ad_type, adData.ad_code_id, 0);
                    }
                }).build();
        // AdManager's timeout is in seconds, and the request takes milliseconds.
        adLoader.loadAd(new AdRequest.Builder().setHttpTimeoutMillis(AdManager.getLoadTimeoutSec(adData) * 1000).build());
        // Returns 0 as soon as the request is sent. The real outcome arrives through the listener
        // above.
        return 0;
    }

    @Override
    public int showAD(AdManager.AdData adData, String extJsonStr) {
        // Taking the ad out means each loaded ad is shown at most once. Another loadAD is needed
        // before the next show.
        NativeAd nativeAd = m_map_ad.remove(adData.ad_code_id);
        if (nativeAd == null) {
            Log.e(TAG, "ad_code_id=" + adData.ad_code_id + " not load");
            return -1;
        }
        // Removes a view already shown for this id, so each id has at most one view on screen.
        // That view's close state is reported.
        closeAD(adData, extJsonStr);
        NativeAdView adView = new NativeAdView(m_activity);
        TextView headlineView = new TextView(m_activity);
        headlineView.setText(nativeAd.getHeadline());
        adView.addView(headlineView);
        // The headline view is registered before setNativeAd, so the view is complete when the ad
        // is bound to it.
        adView.setHeadlineView(headlineView);
        adView.setNativeAd(nativeAd);
        m_map_view.put(adData.ad_code_id, adView);
        AdManager.getAdLayout(adData).addView(adView, AdManager.parsePosLayoutParams(adData.cfg));
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String extJsonStr) {
        NativeAdView adView = m_map_view.remove(adData.ad_code_id);
        if (adView == null) {
            return -1;// 广告没有显示
        }
        ((ViewGroup) adView.getParent()).removeView(adView);
        adView.destroy();
        AdManager.adStateCallBack(AdMobManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
        return 0;
    }

    @Override
    public int clickAD(AdManager.AdData adData, String extJsonStr) {
        // Only reports whether a view is shown for the id: 0 if so, -1 if not. No click is
        // performed.
        return m_map_view.containsKey(adData.ad_code_id) ? 0 : -1;
    }

    @Override
    public void setAdPos(AdManager.AdData adData, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each key in jsonStr is merged into adData.cfg and overwrites an equal key. Then
                // the shown view, if any, is laid out again from the merged cfg.
                adData.cfg.put(key, json.get(key));
            }
            NativeAdView adView = m_map_view.get(adData.ad_code_id);
            if (adView != null) {
                adView.setLayoutParams(AdManager.parsePosLayoutParams(adData.cfg));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex);
        }
    }

    @Override
    public void setVisible(AdManager.AdData adData, boolean visible) {
        NativeAdView adView = m_map_view.get(adData.ad_code_id);
        if (adView != null) {
            // GONE rather than INVISIBLE, so a hidden ad takes no layout space.
            adView.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }
}
