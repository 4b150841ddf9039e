/*
 * Wraps TradPlus interstitial ads, keeping one TPInterstitial per ad_code_id in m_mapAdView.
 * loadAD builds the ad on the activity passed to init, starts loading and stores it; its listener
 * reports load results, impressions, clicks and closes to AdManager. showAD shows a ready ad on
 * the UI thread of the activity AdManager picks for it. A failed load or a close removes the map
 * entry, so the next show needs a new loadAD.
 */
package com.renveTro.ad_type;

import android.app.Activity;
import android.util.Log;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.renveTro.RenveTroManip;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.util.HashMap;
import java.util.Map;

public class Interstitial implements AdTypeInterface {
	static final String TAG = "RenveTroManip-Interstitial";
	private static int m_ad_type = 1;
	/**
	 * Holds ads from loadAD until they fail to load or are closed.
	 */
	private Map<String, TPInterstitial> m_mapAdView = new HashMap<String, TPInterstitial>();
	private Activity m_activity = null;
	public static Interstitial sInstance = null;

	static int getAdType() { return m_ad_type; }
	public static Interstitial getInstance() {
		if (sInstance == null) {
			sInstance = new Interstitial();
		}
		return sInstance;
	}
	private Interstitial() {}

	private Map<String, TPInterstitial> getAdViewMap() { return m_mapAdView; }
	public int adType() {
		return m_ad_type;
	}

	public void init(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Close, click, cap, position and visibility calls do nothing and report success; the close
	 * state is sent from the listener instead.
	 */
	public int closeAD(AdManager.AdData adData, String cfg) {
		return 0;
	}
	public int clickAD(AdManager.AdData adData, String cfg) {
		return 0;
	}
	public boolean isCapped(AdManager.AdData adData, String cfg) {
		return false;
	}

	public void setAdPos(AdManager.AdData adData, String AdPosure) {
	}

	public void setVisible(final AdManager.AdData adData, boolean visible) {
    }

    /**
     * True only when loadAD has stored the ad and the SDK reports it ready. Unlike Banner, there
     * is no check on an attached view.
     */
    public boolean checkADLoaded(AdManager.AdData adData) {
		//找不到声明广告
		if (!m_mapAdView.containsKey(adData.ad_code_id)) {
			return false;
		}
		//没有加载完成
		TPInterstitial ad = m_mapAdView.get(adData.ad_code_id);
		if (!ad.isReady()) {
			Log.e(TAG, "mATInterstitial Loading!");
			return false;
		}

		return true;
	}
	public int showAD(final AdManager.AdData adData, String base) {
		if (!checkADLoaded(adData)) {
			Log.e(TAG, "ad_code_id=" + adData.ad_code_id + "not load");
			return (-1);
		}
		final TPInterstitial ad = m_mapAdView.get(adData.ad_code_id);
        Activity activity = AdManager.getShowAdActivity(adData);
		// showAd is posted to the UI thread, so a return of 0 only means the show was queued.
		activity.runOnUiThread(new Runnable() {
			public void run() {
                ad.showAd(activity, null);
            }
        });
		return 0;
	}

	public int loadAD(final AdManager.AdData adData) {
        // Uses m_activity, so init must be called before the first load.
        TPInterstitial tpInterstitial = new TPInterstitial(m_activity, adData.ad_code_id);
        tpInterstitial.setAdListener(new InterstitialAdListener() {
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
				// A failed load reports the SDK code plus 10000000, so code 5 becomes 10000005.
				AdManager.nativeNotifyAdLoadResult(RenveTroManip.getInstance(), getAdType(), adData.ad_code_id, code + 10000000);
			}

			@Override
			public void onAdClosed(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdClosed");
				//remove adData
				getAdViewMap().remove(adData.ad_code_id);
				// The entry is removed before the close is reported, so checkADLoaded is already
				// false when AdManager receives the close.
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
        tpInterstitial.loadAd();
		// An existing entry with the same ad_code_id is replaced.
		m_mapAdView.put(adData.ad_code_id, tpInterstitial);
		return 0;
	}
}
