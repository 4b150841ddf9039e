package com.tradplus.ads.columbus;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdapter;
import com.tradplus.ads.base.common.TPError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;
import com.zeus.gmc.sdk.mobileads.columbus.bid.BidderTokenProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native adapter. It loads one NativeAd, wraps it in ColumbusNativeAd, and hands it to the
 * platform through downloadAndCallback.
 */
public class ColumbusNative extends TPNativeAdapter {
    private static final String TAG = "ColumbusNative";
    private String mPlacementId;
    private NativeAd nativeAd;
    private ColumbusNativeAd columbusNativeAd;
    private boolean mNeedDownloadImg = false;
    private String serverBiddingAdm;
    /**
     * A per-placement bid token map separate from the one in ColumbusInterstitial, keyed
     * "bidToken" + placement id.
     */
    private static ConcurrentHashMap<String, String> mBiddingToken;
    private String mName;

    /**
     * Latches to 1 on the first onAdLoaded, so later load callbacks on this instance are ignored.
     */
    private int onAdLoaded = 0;

    public static synchronized ConcurrentHashMap<String, String> getInstance() {
        if (mBiddingToken == null) {
            mBiddingToken = new ConcurrentHashMap<>();
        }
        return mBiddingToken;
    }

    @Override
    public void loadCustomAd(Context context, Map<String, Object> networkExtras, Map<String, String> mediaExtras) {
        if (mLoadAdapterListener == null) {
            return;
        }
        if (mediaExtras != null && mediaExtras.size() > 0) {
            mPlacementId = mediaExtras.get("placementId");
            String serviceAdm = mediaExtras.get("Bidding-Payload");
            if (!TextUtils.isEmpty(serviceAdm)) {
                serverBiddingAdm = serviceAdm;
            }
            if (mediaExtras.containsKey("name")) {
                mName = mediaExtras.get("name");
            }
        }

        // The value must be a String, because it is cast directly. Only exactly "true" turns image
        // download on.
        if (networkExtras != null && networkExtras.size() > 0) {
            if (networkExtras.containsKey("need_down_load_img")) {
                String isdownLoad = (String) networkExtras.get("need_down_load_img");
                mNeedDownloadImg = "true".equals(isdownLoad);
            }
        }

        ColumbusInitManager.getInstance().initSDK(context, networkExtras, mediaExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                request();
            }

            @Override
            public void onFailed(String code, String message) {
                if (mLoadAdapterListener != null) {
                    TPError TPError = new TPError("Third-party network SDK failed to init");
                    TPError.setErrorCode(code);
                    TPError.setErrorMessage(message);
                    mLoadAdapterListener.loadAdapterLoadFailed(TPError);
                }
            }
        });
    }

    private void request() {
        final Context context = GlobalTradPlus.getInstance().getContext();
        if (context == null) {
            if (mLoadAdapterListener != null) {
                mLoadAdapterListener.loadAdapterLoadFailed(new TPError("Context == null"));
            }
            return;
        }
        nativeAd = new NativeAd(context, mPlacementId);
        nativeAd.setAdEventListener(new AdListener() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                Log.i(TAG, "onAdLoaded: ");
                // Unlike the interstitial, this guard does not check the load listener. The
                // wrapper is built even when no listener is set.
                if (onAdLoaded == 0) {
                    onAdLoaded = 1;
                    // The flag map is handed to the platform before the wrapper is passed on for
                    // image download and the loaded callback.
                    Map<String, Object> hashMap = new HashMap<>();
                    hashMap.put("native_need_hight", true);
                    setNetworkhashMap(hashMap);
                    columbusNativeAd = new ColumbusNativeAd(context, ad);
                    downloadAndCallback(columbusNativeAd, mNeedDownloadImg);
                }
            }

            @Override
            public void onAdError(NativeAdError nativeAdError) {
                Log.i(TAG, "onAdError: ");
                TPError tpError = new TPError("Third-party network failed to provide an ad.");
                // A null error object still yields a failure, reported with only the generic
                // message.
                if (nativeAdError != null) {
                    int code = nativeAdError.getErrorCode();
                    String message = nativeAdError.getErrorMessage();
                    tpError.setErrorMessage(message);
                    tpError.setErrorCode(code + "");

                    Log.i(TAG, "code :" + code + ", message :" + message);
                }
                if (mLoadAdapterListener != null) {
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }

            @Override
            public void onLoggingImpression(NativeAd ad) {
                Log.i(TAG, "onLoggingImpression: ");
                // Impressions and clicks are forwarded only once the wrapper exists, which means
                // after the first onAdLoaded.
                if (columbusNativeAd != null) {
                    columbusNativeAd.adShown();
                }
            }

            @Override
            public void onAdClicked(NativeAd ad) {
                Log.i(TAG, "onAdClicked: ");
                if (columbusNativeAd != null) {
                    columbusNativeAd.adClicked();
                }
            }
        });

        /**
         * 设置竞价模式下的ADM数据.
         */
        if (!TextUtils.isEmpty(serverBiddingAdm) && mBiddingToken != null && mBiddingToken.containsKey("bidToken" + mPlacementId)) {
            String accessToken = mBiddingToken.get("bidToken" + mPlacementId);
            // Stays "" and is still passed to setBid if building the JSON throws.
            String marketToken = "";
            try {
                JSONObject marketJsonObject = new JSONObject();
                marketJsonObject.put("payload", serverBiddingAdm);
                marketJsonObject.put("bidToken", accessToken);
                marketToken = marketJsonObject.toString();
                Log.i(TAG, "serverBiddingAdm: " + marketToken);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            nativeAd.setBid(marketToken);
        }

        Log.i(TAG, "nativeAd.loadAd: ");
        nativeAd.loadAd();
    }

    /**
     * Stores the SDK token under "bidToken" + placementId before calling the listener. Any failure
     * is reported as onTokenResult(null, null).
     */
    @Override
    public void getBiddingToken(Context context, Map<String, String> mediaExtras, Map<String, Object> networkExtras, TPBaseAdapter.OnS2STokenListener listener) {
        String placementId = null;
        if (mediaExtras != null && mediaExtras.size() > 0) {
            placementId = mediaExtras.get("placementId");
        }
        BidTokenBean bidTokenBean = new BidTokenBean(context);
        try {
            JSONObject bidTokenJson = new JSONObject();
            String mParseCountryCode = bidTokenBean.getCountry();
            bidTokenJson.put("tagid", placementId);
            String userId = bidTokenBean.getGaid();
            bidTokenJson.put("userid", userId);
            bidTokenJson.put("model", bidTokenBean.getModel());
            bidTokenJson.put("country", mParseCountryCode);
            String accessToken = BidderTokenProvider.getBidToken(context, bidTokenJson.toString());

            getInstance().put("bidToken" + placementId, accessToken);
            Map<String, Object> map = new HashMap<>();
            map.put("country", mParseCountryCode);
            map.put("miui_version_name", bidTokenBean.getMIUIVersionName());
            map.put("mimarket_version", bidTokenBean.getMIUIMarketVersionCode());
            map.put("googleplay_version", bidTokenBean.getGPMarketVersionCode());
            if (null != listener) {
                listener.onTokenResult(accessToken, map);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i(TAG, "getBiddingToken failed: " + e.getMessage());
            if (null != listener) {
                listener.onTokenResult(null, null);
            }
        }
    }

    @Override
    public void clean() {
        // The ad is destroyed but its listener stays attached, and the field is not cleared.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public String getNetworkName() {
        return mName;
    }

    @Override
    public String getNetworkVersion() {
        return "3.2.9.0";
    }
}
