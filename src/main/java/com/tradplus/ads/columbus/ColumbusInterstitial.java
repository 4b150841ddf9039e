/*
 * Adapts the Columbus interstitial SDK to the TradPlus interstitial adapter contract. A load goes
 * loadCustomAd → ColumbusInitManager.initSDK → request, which builds the InterstitialAd, wires its
 * listener to the TradPlus load and show listeners, and optionally attaches a bidding payload
 * before loadAd. getBiddingToken is a separate entry point that creates a bid token and caches it
 * in a static map keyed by placement. request later reads that map to pair the token with the
 * server payload, so the token must be fetched before a bidding load for the bid to be sent.
 */
package com.tradplus.ads.columbus;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.interstitial.TPInterstitialAdapter;
import com.tradplus.ads.base.common.TPError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdListener;
import com.zeus.gmc.sdk.mobileads.columbus.bid.BidderTokenProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumbusInterstitial extends TPInterstitialAdapter {

    private static final String TAG = "ColumbusInterstitial";

    private InterstitialAd mInterstitialAd;
    private String mPlacementId;
    private String serverBiddingAdm;
    /**
     * Shared across all adapter instances, so a token fetched by one instance can be used by the
     * instance that later loads the same placement.
     */
    private static ConcurrentHashMap<String, String> mBiddingToken;
    private String mName;
    /**
     * Latches to 1 after the first successful load so loadAdapterLoaded fires at most once per
     * adapter instance. Nothing resets it.
     */
    private int onLoaded = 0;

    /**
     * Lazily creates the shared token map under the class lock. request reads the field directly,
     * so the map stays null, and bidding is skipped, until this has run once.
     */
    public static synchronized ConcurrentHashMap<String, String> getInstance() {
        if (mBiddingToken == null) {
            mBiddingToken = new ConcurrentHashMap<>();
        }
        return mBiddingToken;
    }

    /**
     * Called only from the init success callback, so the SDK is initialised before an
     * InterstitialAd is built.
     */
    private void request() {
        final Context context = GlobalTradPlus.getInstance().getContext();
        if (context == null) {
            if (mLoadAdapterListener != null) {
                mLoadAdapterListener.loadAdapterLoadFailed(new TPError("Context == null"));
            }
            return;
        }

        mInterstitialAd = new InterstitialAd(context, mPlacementId);

        mInterstitialAd.setAdEventListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "onAdLoaded: ");
                // A repeated onAdLoaded from the SDK is ignored because of the onLoaded latch.
                if (mLoadAdapterListener != null && onLoaded == 0) {
                    onLoaded = 1;
                    setNetworkObjectAd(mInterstitialAd);
                    mLoadAdapterListener.loadAdapterLoaded(null);
                }
            }

            @Override
            public void onAdError(InterstitialAdError e) {
                Log.i(TAG, "onError: ");
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    if (e != null) {
                        int code = e.getErrorCode();
                        String message = e.getErrorMessage();
                        // The numeric SDK code is turned into a string because TPError takes codes
                        // as strings.
                        tpError.setErrorCode(code + "");
                        tpError.setErrorMessage(message);

                        Log.i(TAG, "onError errorCode : " + code + ", errorMessage :" + message);
                    }
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }

            @Override
            public void onLoggingImpression() {
                Log.i(TAG, "onLoggingImpression: ");
                if (mShowListener != null) {
                    mShowListener.onAdShown();
                }
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "onAdClosed: ");
                if (mShowListener != null) {
                    mShowListener.onAdClosed();
                }
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "onAdClicked: ");
                if (mShowListener != null) {
                    mShowListener.onAdClicked();
                }
            }
        });

        /**
         * 设置竞价模式下的ADM数据.
         */
        if (!TextUtils.isEmpty(serverBiddingAdm) && mBiddingToken != null && mBiddingToken.containsKey("bidToken" + mPlacementId)) {
            // The key must match the one written in getBiddingToken, for example "bidToken" +
            // "123" gives "bidToken123".
            String accessToken = mBiddingToken.get("bidToken" + mPlacementId);
            String marketToken = "";
            try {
                // Wraps the server payload and the cached token into one JSON object, {"payload":
                // ..., "bidToken": ...}, which is handed to setBid.
                JSONObject marketJsonObject = new JSONObject();
                marketJsonObject.put("payload", serverBiddingAdm);
                marketJsonObject.put("bidToken", accessToken);
                marketToken = marketJsonObject.toString();
                Log.i(TAG, "serverBiddingAdm: " + marketToken);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            mInterstitialAd.setBid(marketToken);
        }

        Log.i(TAG, "InterstitialAd.loadAd: ");
        mInterstitialAd.loadAd();
    }

    @Override
    public void getBiddingToken(Context context, Map<String, String> mediaExtras, Map<String, Object> networkExtras, TPBaseAdapter.OnS2STokenListener listener) {
        // A missing placementId leaves this null, so the token is cached under "bidTokennull" and
        // request will not find it for a real placement.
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

            // The SDK builds the token from the JSON of tag id, advertising id, device model and
            // country.
            String accessToken = BidderTokenProvider.getBidToken(context, bidTokenJson.toString());

            getInstance().put("bidToken" + placementId, accessToken);

            // Extra device and store details go back to the caller alongside the token.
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
    public void loadCustomAd(final Context context, final Map<String, Object> networkExtras, final Map<String, String> mediaExtras) {
        // Without a load listener no result could be reported, so the load is not attempted.
        if (mLoadAdapterListener == null) {
            return;
        }
        if (mediaExtras != null && mediaExtras.size() > 0) {
            mPlacementId = mediaExtras.get("placementId");
            String serviceAdm = mediaExtras.get("Bidding-Payload");
            // An empty payload does not clear an earlier one, so a previous bidding payload on
            // this instance stays in effect.
            if (!TextUtils.isEmpty(serviceAdm)) {
                serverBiddingAdm = serviceAdm;
            }
            if (mediaExtras.containsKey("name")) {
                mName = mediaExtras.get("name");
            }
        }

        // Initialisation is delegated to the shared init manager, and the request only starts in
        // its success callback.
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

    @Override
    public void showAd() {
        if (mShowListener == null) {
            return;
        }
        if (mInterstitialAd == null) {
            TPError cloudAdError = new TPError("Didn't find valid adv.Show Failed");
            cloudAdError.setErrorMessage("mInterstitialAd == null");
            mShowListener.onAdVideoError(cloudAdError);
            return;
        }
        // Showing is done by registerViewForInteraction. The SDK then reports impression, click
        // and close through the listener set in request.
        mInterstitialAd.registerViewForInteraction();
    }

    @Override
    public void clean() {
        // The listener is detached before destroy so late SDK callbacks cannot reach the TradPlus
        // listeners. Nulling the field makes isReady return false and showAd report an error.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdEventListener(null);
            mInterstitialAd.destroy();
            mInterstitialAd = null;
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

    @Override
    public boolean isReady() {
        if (mInterstitialAd != null) {
            return mInterstitialAd.isAdLoaded();
        }

        return false;
    }
}
