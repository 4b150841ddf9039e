/*
 * Wraps TradPlus splash ads, keeping one TPSplash per ad_code_id in m_mapAdView. loadAD builds the
 * ad on the activity passed to init, starts loading and stores it. showAD draws a ready ad into
 * AdManager's splash layout on the UI thread. The listener reports load results, impressions,
 * clicks and closes. On close it clears the splash layout and drops the map entry, as a failed
 * load also does, so a new loadAD is needed before the next show.
 */
package com.renveTro.ad_type;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.renveTro.RenveTroManip;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.splash.SplashAdListener;
import com.tradplus.ads.open.splash.TPSplash;

import java.util.HashMap;
import java.util.Map;

public class Splash implements AdTypeInterface {
	static final String TAG = "RenveTroManip-Splash";
	private static int m_ad_type = 6;
	private Activity m_activity = null;
	public static Splash sInstance = null;
	/**
	 * Keyed by ad_code_id; entries are removed when a load fails or the ad is closed.
	 */
	private Map<String, TPSplash> m_mapAdView = new HashMap<String, TPSplash>();


	static int getAdType() { return m_ad_type; }
	public static Splash getInstance() {
		if (sInstance == null) {
			sInstance = new Splash();
		}
		return sInstance;
	}
	private Map<String, TPSplash> getAdViewMap() { return m_mapAdView; }
	private Splash() {
	}

	public int adType() {
		return m_ad_type;
	}
    /**
     * These calls do nothing; closing comes from the SDK through onAdClosed.
     */
    public void setAdPos(AdManager.AdData adData, String AdPosure) {}
    public void setVisible(final AdManager.AdData adData, boolean visible) {}
    public int clickAD(AdManager.AdData adData, String cfg) {
        return 0;
    }
    public boolean isCapped(AdManager.AdData adData, String cfg) {
        return false;
    }
    public void init(Activity activity) {
		m_activity = activity;
	}

	public int closeAD(AdManager.AdData adData, String cfg) {
		return 0;
	}

    /**
     * Checks only the map entry and isReady.
     */
    public boolean checkADLoaded(AdManager.AdData adData) {
		//找不到声明广告
		if (!m_mapAdView.containsKey(adData.ad_code_id)) {
			return false;
		}
		//没有加载完成
		TPSplash ad = m_mapAdView.get(adData.ad_code_id);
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
		final TPSplash ad = m_mapAdView.get(adData.ad_code_id);
        Activity showAdActivity = AdManager.getShowAdActivity(adData);
        showAdActivity.runOnUiThread(new Runnable() {
			public void run() {
                // The ad renders into the container from AdManager.getSplashAdLayout, the same
                // container that onAdClosed clears.
                ad.showAd(AdManager.getSplashAdLayout(adData));
            }
        });
		return 0;
	}

	public int loadAD(final AdManager.AdData adData) {
        // Built on m_activity, so init must be called before loadAD.
        final TPSplash tpSplash = new TPSplash(m_activity, adData.ad_code_id);
        tpSplash.setAdListener(new SplashAdListener() {
			@Override
			public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {
				Log.d(TAG, "onAdLoaded");
				AdManager.nativeNotifyAdLoadResult(RenveTroManip.getInstance(), getAdType(), adData.ad_code_id, 0);
			}
			@Override
			public void onAdLoadFailed(TPAdError tpAdError) {
				Log.e(TAG, "onAdFailed error:" + tpAdError.getErrorMsg());
				//remove adData
				getAdViewMap().remove(adData.ad_code_id);
				int code = tpAdError.getErrorCode();
				// A failed load reports the SDK code plus 10000000, so code 4 becomes 10000004.
				AdManager.nativeNotifyAdLoadResult(RenveTroManip.getInstance(), getAdType(), adData.ad_code_id, code + 10000000);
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
			public void onAdClosed(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdClosed");
                ViewGroup spalshLayout = AdManager.getSplashAdLayout(adData);
                // removeAllViews clears every child of the splash layout, not only this ad's view.
                spalshLayout.removeAllViews();
				getAdViewMap().remove(adData.ad_code_id);
				AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
			}
		});
        // loadAd is passed null. The entry is stored after loading starts and replaces any earlier
        // splash with the same ad_code_id.
        tpSplash.loadAd(null);
		m_mapAdView.put(adData.ad_code_id, tpSplash);
		return 0;
	}

}
