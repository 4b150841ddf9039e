/*
 * Plays rewarded video ads through the Vungle SDK. loadAD creates one RewardedAd per ad code id
 * and stores it at once, before loading finishes. checkADLoaded therefore needs both the entry and
 * canPlayAd. showAD plays the ad on the UI thread of the activity AdManager provides. The listener
 * forwards click, impression, reward and close states and load results to AdManager under
 * LiftoffManip. It drops the ad on end or load failure, so every show needs a new load. Position,
 * visibility, click and close are no-ops.
 */
package com.solmetra.ad_type;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.solmetra.LiftoffManip;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideo implements AdTypeInterface {
    static final String TAG = "LiftoffManip-RewardVideo";

    /**
     * Type number passed to AdManager with every load result of this class.
     */
    private static int m_ad_type = 2;
    static int getAdType() { return m_ad_type; }

    public static RewardVideo sInstance = null;

    public static RewardVideo getInstance() {
        if (sInstance == null) {
            sInstance = new RewardVideo();
        }
        return sInstance;
    }

    private RewardVideo() {
    }

    private Activity m_activity;

    /**
     * One ad per id. A new loadAD replaces the entry, and the earlier ad object is not stopped.
     */
    private Map<String, RewardedAd> m_mapAdView = new HashMap<String, RewardedAd>();

    @Override
    public int adType() {
        return m_ad_type;
    }

    @Override
    public void init(Activity activity) {
        m_activity = activity;
    }

    @Override
    public boolean checkADLoaded(final AdManager.AdData adData) {
        if (!m_mapAdView.containsKey(adData.ad_code_id)) {
            return false;
        }
        // An entry exists as soon as loading starts, so canPlayAd separates a ready ad from one
        // still loading.
        if (!m_mapAdView.get(adData.ad_code_id).canPlayAd()) {
            Log.e(TAG, "mATRewardVideo Loading!");
            return false;
        }
        return true;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {

        RewardedAd rewardedAd = new RewardedAd(m_activity, adData.ad_code_id, new AdConfig());

        rewardedAd.setAdListener(new RewardedAdListener(){
            @Override
            public void onAdClicked(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdClicked");
                AdManager.adStateCallBack(LiftoffManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onAdEnd(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdEnd");
                // Removed when playback ends, so checkADLoaded fails for this id until the next
                // loadAD.
                m_mapAdView.remove(adData.ad_code_id);
                AdManager.adStateCallBack(LiftoffManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                Log.e(TAG, "onAdFailedToLoad error:" + vungleError.getErrorMessage());
                m_mapAdView.remove(adData.ad_code_id);
                // SDK error codes are offset by 10000000. A successful load reports 0.
                int error_code = vungleError.getCode() + 10000000;
                AdManager.nativeNotifyAdLoadResult(LiftoffManip.getInstance(), getAdType(), adData.ad_code_id, error_code);
            }

            @Override
            public void onAdFailedToPlay(@NonNull BaseAd ad, @NonNull VungleError vungleError) {
                // A play failure is only logged: the ad stays in the map and no state reaches
                // AdManager.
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
                AdManager.nativeNotifyAdLoadResult(LiftoffManip.getInstance(), getAdType(), adData.ad_code_id, 0);
            }

            @Override
            public void onAdStart(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdStart");
            }

            @Override
            public void onAdRewarded(@NonNull BaseAd baseAd) {
                Log.d(TAG, "onAdRewarded");
                AdManager.adStateCallBack(LiftoffManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_REWARD);
            }
        });

        // Starts the load. The outcome arrives later through onAdLoaded or onAdFailedToLoad.
        rewardedAd.load("");


        // Stored right after starting the load, so a failure callback removes this same entry.
        m_mapAdView.put(adData.ad_code_id, rewardedAd);
        return 0;
    }

    @Override
    public void setAdPos(final AdManager.AdData adData, String adPos) {}

    @Override
    public void setVisible(final AdManager.AdData adData, boolean isVisible) {}

    @Override
    public int clickAD(AdManager.AdData adData, String clickPos) {
        return 0;
    }

    @Override
    public boolean isCapped(AdManager.AdData adData, String reqType) {
        return false;
    }

    @Override
    public int showAD(final AdManager.AdData adData, String adPos) {


        if (!checkADLoaded(adData)) {
            Log.e(TAG, "ad_code_id=" + adData.ad_code_id + "not load");
            return -1;
        }

        final RewardedAd rewardedAd = m_mapAdView.get(adData.ad_code_id);
        // showAD returns 0 once play is queued on the UI thread. Playback progress arrives through
        // the listener.
        final Activity activity = AdManager.getShowAdActivity(adData);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedAd.play(activity);
            }
        });
        return 0;
    }

    @Override
    public int closeAD(AdManager.AdData adData, String closePos) {
        // Returns 0 without acting. Closing is reported by onAdEnd.
        return 0;
    }
}
