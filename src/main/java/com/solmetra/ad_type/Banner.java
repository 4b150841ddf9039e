/*
 * Manages Vungle banner views keyed by ad code id for the ad framework. loadAD builds a
 * VungleBannerView sized from the "kSize" config and keeps it only once the SDK reports it loaded.
 * showAD attaches a kept, unattached view to AdManager's ad layout, setAdPos and setVisible change
 * an attached view, and closeAD detaches it. A view's parent is its shown state: attached means
 * showing and not available to show again. Click, impression, load and close events go to
 * AdManager under the LiftoffManip instance.
 */
package com.solmetra.ad_type;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.solmetra.LiftoffManip;
import com.manager.SDKManager;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BaseAd;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Banner implements AdTypeInterface {
    static final String TAG = "LiftoffManip-Banner";

    /**
     * Ad type code returned by adType and passed with every load result.
     */
    private static int m_ad_type = 3;
    static int getAdType() { return m_ad_type; }

    public static Banner sInstance = null;

    /**
     * Lazy singleton with no locking; LiftoffManip.sdkInit is what first creates it.
     */
    public static Banner getInstance() {
        if (sInstance == null) {
            sInstance = new Banner();
        }
        return sInstance;
    }

    private Banner() {
    }

    private Activity m_activity;

    /**
     * One view per ad code id; a later successful load for the same id replaces the earlier entry.
     */
    private Map<String, VungleBannerView> m_mapAdView = new HashMap<String, VungleBannerView>();

    @Override
    public int adType() {
        return m_ad_type;
    }

    @Override
    public void init(Activity activity) {
        m_activity = activity;
    }

    /**
     * Returns true only for a loaded view with no parent, so showAD never adds a view that is
     * already attached to a layout.
     */
    @Override
    public boolean checkADLoaded(final AdManager.AdData adData) {
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return false;
        }
        if (m_mapAdView.get(adData.ad_code_id).getParent() != null) {
            Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "\u5bb8\u832c\u7ca1\u705e\u66e0\u305a\u6769\ufffd");
            return false;
        }
        return true;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        String ad_code_id = adData.ad_code_id;
        Log.i(TAG, "ad_code_id=" + ad_code_id);
        Activity showActivity = AdManager.getShowAdActivity(adData);

        // The parsed point is only logged here; the banner's real size comes from kSize below.
        Point point = AdManager.parseSize(adData.cfg);
        Log.d(TAG, "loadAD ad_code_id:"+ad_code_id+" width:" + SDKManager.getInstance().dp2px(point.x) + " height:" + SDKManager.getInstance().dp2px(point.y));
        String kSize = "BANNER";
        // An unreadable "kSize" is logged and the default "BANNER" is kept.
        try {
            if(adData.cfg.has("kSize")) {
                kSize = adData.cfg.getString("kSize");
            }
        } catch (Exception e){
            Log.e(TAG, "Exception:"+e);
        }
        // Unknown names fall back to BANNER; e.g. "MREC" gives MREC, while "LARGE" gives BANNER.
        VungleAdSize adsize = VungleAdSize.BANNER;
        if(kSize.equals("BANNER")){
            adsize = VungleAdSize.BANNER;
        }else if(kSize.equals("BANNER_LEADERBOARD")){
            adsize = VungleAdSize.BANNER_LEADERBOARD;
        }else if(kSize.equals("BANNER_SHORT")){
            adsize = VungleAdSize.BANNER_SHORT;
        }else if(kSize.equals("MREC")){
            adsize = VungleAdSize.MREC;
        }
        // Built with the show activity because the view is later added to that activity's layout.
        VungleBannerView bannerView = new VungleBannerView(showActivity, ad_code_id, adsize);
        bannerView.setAdListener(new BannerAdListener() {
            @Override
            public void onAdClicked(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdClicked");
                AdManager.adStateCallBack(LiftoffManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onAdEnd(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdEnd");
            }

            @Override
            public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                Log.e(TAG, "onAdFailedToLoad error:" + vungleError.getErrorMessage());
                // The SDK error code is offset before reporting, e.g. code 304 reaches AdManager
                // as 10000304, while success reports 0.
                int error_code = vungleError.getCode() + 10000000;
                AdManager.nativeNotifyAdLoadResult(LiftoffManip.getInstance(), getAdType(), adData.ad_code_id, error_code);
            }

            @Override
            public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                Log.e(TAG, "onAdFailedToPlay error:" + vungleError.getErrorMessage());
            }

            @Override
            public void onAdImpression(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdImpression");
                AdManager.adStateCallBack(LiftoffManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_SHOW);
            }

            @Override
            public void onAdLeftApplication(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdLoaded");
                // keep the loaded view so show/close/position calls can find it
                m_mapAdView.put(ad_code_id, bannerView);
                // A success result is sent only after the view is stored, so a show that follows
                // the result finds the view.
                AdManager.nativeNotifyAdLoadResult(LiftoffManip.getInstance(), getAdType(), adData.ad_code_id, 0);
            }

            @Override
            public void onAdStart(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdStart");
            }
        });
        bannerView.load("");
        // Returns 0 at once; the real outcome arrives later through nativeNotifyAdLoadResult.
        return 0;
    }

    /**
     * Merges adPos into adData.cfg. Width and height take the adPos value if present, else the old
     * cfg value, else 0, so both keys always exist afterward. Edges are cleared and set only from
     * adPos, and the two flags change only if adPos has them. E.g. cfg {width:320, top:10} with
     * adPos {"bottom":0} becomes {width:320, height:0, bottom:0}.
     */
    @Override
    public void setAdPos(final AdManager.AdData adData, String adPos) {
        try {
            JSONObject jAdPos = new JSONObject(adPos);
            int width = 0, height = 0;
            if(adData.cfg.has("width")){
                width = adData.cfg.getInt("width");
                adData.cfg.remove("width");
            }
            if(jAdPos.has("width")){
                width = jAdPos.getInt("width");
            }
            adData.cfg.put("width", width);
            if(adData.cfg.has("height")){
                height = adData.cfg.getInt("height");
                adData.cfg.remove("height");
            }
            if(jAdPos.has("height")){
                height = jAdPos.getInt("height");
            }
            adData.cfg.put("height", height);

            if(adData.cfg.has("top")){
                adData.cfg.remove("top");
            }
            if(jAdPos.has("top")){
                adData.cfg.put("top", jAdPos.getInt("top"));
            }

            if(adData.cfg.has("bottom")){
                adData.cfg.remove("bottom");
            }
            if(jAdPos.has("bottom")){
                adData.cfg.put("bottom", jAdPos.getInt("bottom"));
            }

            if(adData.cfg.has("right")){
                adData.cfg.remove("right");
            }
            if(jAdPos.has("right")){
                adData.cfg.put("right", jAdPos.getInt("right"));
            }

            if(adData.cfg.has("left")){
                adData.cfg.remove("left");
            }
            if(jAdPos.has("left")){
                adData.cfg.put("left", jAdPos.getInt("left"));
            }

            if(jAdPos.has("isCalcUnnecessaryHeight")){
                if(adData.cfg.has("isCalcUnnecessaryHeight")){
                    adData.cfg.remove("isCalcUnnecessaryHeight");
                }
                adData.cfg.put("isCalcUnnecessaryHeight", jAdPos.getBoolean("isCalcUnnecessaryHeight"));
            }
            if(jAdPos.has("isCalcStatusBarHeight")){
                if(adData.cfg.has("isCalcStatusBarHeight")){
                    adData.cfg.remove("isCalcStatusBarHeight");
                }
                adData.cfg.put("isCalcStatusBarHeight", jAdPos.getBoolean("isCalcStatusBarHeight"));
            }

            // The cfg is updated even when no view is loaded or shown, so the saved position is
            // used by the next showAD.
            if (!m_mapAdView.containsKey(adData.ad_code_id)) {
                return;
            }
            VungleBannerView bannerView = m_mapAdView.get(adData.ad_code_id);
            if (bannerView.getParent() == null) {
                Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "not show");
                return;
            }
            // Layout params are rebuilt from the merged cfg so an attached banner moves
            // immediately.
            RelativeLayout.LayoutParams bannerParams = AdManager.parsePosLayoutParams(adData.cfg);

            bannerView.setLayoutParams(bannerParams);

        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e);
            return;
        }
    }

    @Override
    public void setVisible(final AdManager.AdData adData, boolean isVisible) {
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return;
        }
        VungleBannerView bannerView = m_mapAdView.get(adData.ad_code_id);
        if (bannerView.getParent() == null) {
            Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "not show");
            return;
        }
        // GONE rather than INVISIBLE, so a hidden banner takes no layout space.
        bannerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int clickAD(AdManager.AdData adData, String clickPos) {
        return 0;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String reqType) {
        return false;
    }

    /**
     * Returns -1 when no view is loaded or it is already attached, and 0 after adding it. The SHOW
     * state comes later from onAdImpression, not from here.
     */
    @Override
    public int showAD(final AdManager.AdData adData, String adPos) {
        Log.i(TAG, "showAD, ad_code_id = " + adData.ad_code_id);

        if (!checkADLoaded(adData)) {
            Log.e(TAG, "ad_code_id=" + adData.ad_code_id + "not load");
            return -1;
        }

        VungleBannerView bannerView = m_mapAdView.get(adData.ad_code_id);
        Log.i(TAG, "by display.");
        RelativeLayout.LayoutParams bannerParams = AdManager.parsePosLayoutParams(adData.cfg);

        AdManager.getAdLayout(adData).addView(bannerView, bannerParams);


        return 0;
    }

    /**
     * The view stays in the map after detaching, so checkADLoaded becomes true again and the same
     * banner can be shown again without a new load.
     */
    @Override
    public int closeAD(AdManager.AdData adData, String closePos) {
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return -1;
        }
        VungleBannerView bannerView = m_mapAdView.get(adData.ad_code_id);
        if (bannerView.getParent() == null) {
            Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "not show");
            return -1;
        }
        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        // CLOSE is reported only when a view was actually detached; the earlier exits return -1
        // without a callback.
        AdManager.adStateCallBack(LiftoffManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
        return 0;
    }
}
