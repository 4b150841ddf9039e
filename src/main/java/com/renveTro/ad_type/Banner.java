/*
 * Manages TradPlus banner ads, keeping one TPBanner per ad_code_id in m_mapAdView. loadAD creates
 * the banner, registers a listener that reports load results, impressions and clicks to AdManager,
 * and starts loading. showAD then attaches a ready banner to the ad layout, using position values
 * from adData.cfg. setAdPos merges a new position into adData.cfg and, when the banner is on
 * screen, applies it again; setVisible and closeAD act only on a banner that is ready and
 * attached. Closing detaches the view but keeps the map entry, so the same banner can be shown
 * again.
 */
package com.renveTro.ad_type;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.renveTro.RenveTroManip;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Banner implements AdTypeInterface {
	static final String TAG = "RenveTroManip-Banner";
	private static int m_ad_type = 3;
	private Activity m_activity = null;
	public static Banner sInstance = null;
	/**
	 * Banners keyed by ad_code_id. A banner counts as shown while it has a parent view, and
	 * checkADLoaded, closeAD, setAdPos and setVisible all test that state.
	 */
	private Map<String, TPBanner> m_mapAdView = new HashMap<String, TPBanner>();


	static int getAdType() {
		return m_ad_type;
	}
	/**
	 * Creates the single instance on the first call; later calls return the same object.
	 */
	public static Banner getInstance() {
		if (sInstance == null) {
			sInstance = new Banner();
		}
		return sInstance;
	}

	private Banner() {
	}

	public int adType() {
		return m_ad_type;
	}

	public void init(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Returns -1 if the banner is unknown, not ready or not attached. Otherwise it detaches the
	 * banner and reports the close here, because the listener's onAdClosed sends nothing.
	 */
	public int closeAD(AdManager.AdData adData, String cfg) {
		if (!m_mapAdView.containsKey(adData.ad_code_id)) {
			return (-1);    //not find
		}
		TPBanner ad = m_mapAdView.get(adData.ad_code_id);
		if (!ad.isReady()) {
			Log.e(TAG, "mATInterstitial Loading!");
			return -1;
		}
		if (ad.getParent() == null) {
			Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "not show");
			return (-1);
		}
		ViewGroup container = (ViewGroup) ad.getParent();
		container.removeView(ad);
		AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLOSE);
		return 0;
	}
	public int clickAD(AdManager.AdData adData, String cfg) {
		return 0;
	}
	public boolean isCapped(AdManager.AdData adData, String cfg) {
		return false;
	}
	/**
	 * adData.cfg is changed before the view is touched, so a new position is kept for a later
	 * showAD even when no banner is on screen yet.
	 */
	public void setAdPos(AdManager.AdData adData, String AdPosure) {
		try {
			JSONObject json_pos = new JSONObject(AdPosure);
			int width = 0;
			int height = 0;
			// Width and height fall back to the stored value, then to 0, and are always written
			// back. For example, a cfg width of 320 with a position that has no width stays 320.
			if (adData.cfg.has("width")) {
				width = adData.cfg.getInt("width");
				adData.cfg.remove("width");
			}
			if (json_pos.has("width")) {
				width = json_pos.getInt("width");
			}
			adData.cfg.put("width", width);

			if (adData.cfg.has("height")) {
				height = adData.cfg.getInt("height");
				adData.cfg.remove("height");
			}
			if (json_pos.has("height")) {
				height = json_pos.getInt("height");
			}
			adData.cfg.put("height", height);

			// Each side is cleared first and set only if the new position names it, so a side left
			// out is dropped. For example, cfg top 10 plus position bottom 0 ends with bottom 0
			// and no top.
			if (adData.cfg.has("top"))
				adData.cfg.remove("top");
			if (json_pos.has("top"))
				adData.cfg.put("top", json_pos.getInt("top"));

			if (adData.cfg.has("bottom"))
				adData.cfg.remove("bottom");
			if (json_pos.has("bottom"))
				adData.cfg.put("bottom", json_pos.getInt("bottom"));

			if (adData.cfg.has("right"))
				adData.cfg.remove("right");
			if (json_pos.has("right"))
				adData.cfg.put("right", json_pos.getInt("right"));

			if (adData.cfg.has("left"))
				adData.cfg.remove("left");
			if (json_pos.has("left"))
				adData.cfg.put("left", json_pos.getInt("left"));

			//isCalcUnnecessaryHeight
			if (json_pos.has("isCalcUnnecessaryHeight")) {
				// Unlike the sides, these flags are replaced only when the new position names
				// them; otherwise the stored value stays.
				if (adData.cfg.has("isCalcUnnecessaryHeight"))
					adData.cfg.remove("isCalcUnnecessaryHeight");
				adData.cfg.put("isCalcUnnecessaryHeight", json_pos.getBoolean("isCalcUnnecessaryHeight"));
			}
			//isCalcStatusBarHeight
			if (json_pos.has("isCalcStatusBarHeight")) {
				if (adData.cfg.has("isCalcStatusBarHeight"))
					adData.cfg.remove("isCalcStatusBarHeight");
				adData.cfg.put("isCalcStatusBarHeight", json_pos.getBoolean("isCalcStatusBarHeight"));
			}
			// The cfg update is complete at this point; the view is laid out again only if the
			// banner is ready and already attached.
			if (!m_mapAdView.containsKey(adData.ad_code_id)) {
				return;
			}
			TPBanner banner = m_mapAdView.get(adData.ad_code_id);
			if (!banner.isReady()) {
				Log.e(TAG, "mATInterstitial Loading!");
				return;
			}
			if (banner.getParent() == null) {
				Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "not show");
				return;
			}
			RelativeLayout.LayoutParams rlParams = AdManager.parsePosLayoutParams(adData.cfg);
			banner.setLayoutParams(rlParams);
		} catch (Exception e) {
			// Any parse or type error is logged and swallowed. Keys written before the failure
			// stay in cfg; for example, width is already updated when height is not an int.
			Log.e(TAG, "Exception:" + e);
		}
	}

	public void setVisible(final AdManager.AdData adData, boolean visible) {
		if (!m_mapAdView.containsKey(adData.ad_code_id)) {
			return;
		}
		TPBanner banner = m_mapAdView.get(adData.ad_code_id);
		if (!banner.isReady()) {
			Log.e(TAG, "mATInterstitial Loading!");
			return;
		}
		if (banner.getParent() == null) {
			Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "not show");
			return;
		}
		// GONE hides the banner and frees its layout space, but the view stays attached, so
		// closeAD and setAdPos still find it.
		banner.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	/**
	 * True only for a known, ready banner that is not yet attached, so a banner already on screen
	 * is not added twice.
	 */
	public boolean checkADLoaded(AdManager.AdData adData) {
		//找不到声明广告
		if (!m_mapAdView.containsKey(adData.ad_code_id)) {
			return false;
		}
		//没有加载完成
		TPBanner ad = m_mapAdView.get(adData.ad_code_id);
		if (!ad.isReady()) {
			Log.e(TAG, "mATInterstitial Loading!");
			return false;
		}
		//已经显示的广告
		if (ad.getParent() != null) {
			Log.e(TAG, "find ad_code_id=" + adData.ad_code_id + "已经展示过");
			return false;
		}
		return true;
	}
	/**
	 * Returns -1 when checkADLoaded fails. Otherwise it attaches the banner at once and returns 0;
	 * the impression is reported later by onAdImpression.
	 */
	public int showAD(final AdManager.AdData adData, String show_ad_pos) {
		Log.i(TAG, "showAD, ad_code_id = " + adData.ad_code_id);
		if (!checkADLoaded(adData)) {
			Log.e(TAG, "ad_code_id=" + adData.ad_code_id + "not load");
			return -1;
		}
		TPBanner banner = m_mapAdView.get(adData.ad_code_id);
		Log.i(TAG, "by display.");
		// Layout params come from whatever position setAdPos last merged into adData.cfg.
		RelativeLayout.LayoutParams params = AdManager.parsePosLayoutParams(adData.cfg);
		AdManager.getAdLayout(adData).addView(banner, params );
		return 0;
	}

	public int loadAD(final AdManager.AdData adData) {
		Log.i(TAG, "ad_code_id=" + adData.ad_code_id);

		// The banner is built on the activity AdManager picks for this ad, not on m_activity.
		final Activity activity = AdManager.getShowAdActivity(adData);
		final TPBanner tpBanner = new TPBanner(activity);
		//banner view不需要设置大小和位置，等show的时候设置。
		tpBanner.setAdListener(new BannerAdListener() {
			@Override
			public void onAdLoaded(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdLoaded");
				AdManager.nativeNotifyAdLoadResult(RenveTroManip.getInstance(), getAdType(), adData.ad_code_id, 0);
			}
			@Override
			public void onAdLoadFailed(TPAdError tpAdError) {
				Log.e(TAG, "onAdLoadFailed error:" + tpAdError.getErrorMsg());
				int code = tpAdError.getErrorCode();
				// A failed load reports the SDK code plus 10000000, so code 3 becomes 10000003; a
				// successful load reports 0.
				AdManager.nativeNotifyAdLoadResult(RenveTroManip.getInstance(), getAdType(), adData.ad_code_id, code + 10000000);
			}
			@Override
			public void onAdImpression(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdImpression");
				AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_SHOW);
			}
			@Override
			public void onAdClosed(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdClosed");
			}
			@Override
			public void onAdClicked(TPAdInfo tpAdInfo) {
				Log.d(TAG, "onAdClicked");
				AdManager.adStateCallBack(RenveTroManip.getInstance(), adData.ad_code_id, AdManager.AD_STATE_CLICK);
			}
		});
		tpBanner.loadAd(adData.ad_code_id);
		// The banner is stored after loading starts; a second load with the same ad_code_id
		// replaces the earlier banner in the map.
		m_mapAdView.put(adData.ad_code_id, tpBanner);
		return 0;
	}
}
