/*
 * Wraps TradPlus rewarded video ads, keeping one TPReward per ad_code_id in m_mapAdView. loadAD
 * builds the ad on the activity AdManager picks for this ad, starts loading and stores it. The
 * listener reports load results, impressions, clicks, the reward and closes to AdManager. showAD
 * shows a ready ad on that activity's UI thread. Both a failed load and a close drop the map
 * entry, so each show needs a fresh loadAD.
 */
package com.renveTro.ad_type;

import android.app.Activity;
import android.util.Log;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.renveTro.RenveTroManip;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.util.HashMap;
import java.util.Map;

public class RewardVideo implements AdTypeInterface {
	static final String TAG = "RenveTroManip-RewardVideo";
	private static int m_ad_type = 2;
	private Activity m_activity = null;
	public static RewardVideo sInstance = null;

	/**
	 * Keyed by ad_code_id; holds ads from loadAD until they fail to load or are closed.
	 */
	private Map<String, TPReward> m_mapAdView = new HashMap<String, TPReward>();


	static int getAdType() {
		return m_ad_type;
	}
	public static RewardVideo getInstance() {
		if (sInstance == null) {
			sInstance = new RewardVideo();
		}
		return sInstance;
	}

	private Map<String, TPReward> getAdViewMap() { return m_mapAdView; }
	private RewardVideo() {}

	public int adType() {
		return m_ad_type;
	}

	public void init(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Position, visibility, close, click and cap calls do nothing; close and reward states come
	 * from the listener.
	 */
	public void setAdPos(AdManager.AdData adData, String AdPosure) {
	}
	public void setVisible(final AdManager.AdData adData, boolean visible) {}
	public int closeAD(AdManager.AdData adData, String cfg) {
		return 0;
	}
	public int clickAD(AdManager.AdData adData, String cfg) {
		return 0;
	}
	public boolean isCapped(AdManager.AdData adData, String cfg) {
		return false;
	}

	/**
	 * True only when loadAD has stored the ad and the SDK reports it ready.
	 */
	public boolean checkADLoaded(AdManager.AdData adData) {
		//找不到声明广告
		if (!m_mapAdView.containsKey(adData.ad_code_id)) {
			return false;
		}
		//没有加载完成
		TPReward ad = m_mapAdView.get(adData.ad_code_id);
		if (!ad.isReady()) {
			Log.e(TAG, "mATInterstitial Loading!");
			return false;
		}

		return true;
	}

	public int showAD(final AdManager.AdData adData, String cfg) {
		if (!checkADLoaded(adData)) {
			Log.e(TAG, "ad_code_id=" + adData.ad_code_id + "not load");
			return (-1);
		}
		if (!checkADLoaded(adData)) {
			Log.e(TAG, "ad_code_id=" + adData.ad_code_id + "not load");
			return (-1);
		}
		final TPReward ad = m_mapAdView.get(adData.ad_code_id);
        Activity activity = AdManager.getShowAdActivity(adData);
		// The show runs on the UI thread, so a return of 0 only means the show was posted.
		activity.runOnUiThread(new Runnable() {
			public void run() {
                ad.showAd(activity, null);
            }
        });
		return 0;
	}

	public int loadAD(final AdManager.AdData adData) {
        // Both the TPReward and its later show use an activity from AdManager.getShowAdActivity
        // rather than m_activity.
        Activity activity = AdManager.getShowAdActivity(adData);
        TPReward tpReward = new TPReward(activity, adData.ad_code_id);
        tpReward.setAdListener(new RewardAdListener() {
			@Override
			public void onAdLoaded(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdLoaded");
				AdManager.nativeNotifyAdLoadResult(RenveTroManip.getInstance(), getAdType(), adData.ad_code_id, 0);
			}

			@Override
			public void onAdImpression(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdImpression");
				AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_SHOW);
			}

			@Override
			public void onAdClicked(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdClicked");
				AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLICK);
			}

			@Override
			public void onAdFailed(TPAdError tpAdError) {
				Log.e(TAG, "onAdFailed error:" + tpAdError.getErrorMsg());
				//remove adData
				getAdViewMap().remove(adData.ad_code_id);
				int code = tpAdError.getErrorCode();
				// A failed load reports the SDK code plus 10000000, so code 2 becomes 10000002.
				AdManager.nativeNotifyAdLoadResult(RenveTroManip.getInstance(), getAdType(), adData.ad_code_id, code + 10000000);
			}

			@Override
			public void onAdReward(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdReward");
				// The reward is sent as the literal state 6 rather than a named AdManager
				// constant, so any receiver must match that value.
				AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, 6);
			}

			@Override
			public void onAdClosed(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdClosed");
				//remove adData
				getAdViewMap().remove(adData.ad_code_id);
				// The entry is removed before the close is reported, so from then on AdManager
				// sees checkADLoaded return false.
				AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
			}

			@Override
			public void onAdVideoStart(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdVideoStart");
			}

			@Override
			public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
				Log.e(TAG, "onAdVideoError error:" + tpAdError.getErrorMsg());
			}

			@Override
			public void onAdVideoEnd(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdVideoEnd");
			}
		});
        tpReward.loadAd();
		// Replaces any earlier ad with the same ad_code_id.
		m_mapAdView.put(adData.ad_code_id, tpReward);
		return 0;
	}
}
