/*
 * Connects a third-party banner SDK to the mediation framework's banner adapter. loadCustomAd
 * reads the placement, an optional bidding payload, the network name and the ad size from the
 * server extras, then asks the shared init manager to start the SDK. Only when that init succeeds
 * does request() build a banner view, attach its listener, attach a bid if one is possible, and
 * load it. getBiddingToken is a separate entry point that fills a static per-placement token map,
 * which request() reads later. For a bid load to carry its token, getBiddingToken must therefore
 * run for that placement before the load.
 */
package com.tradplus.ads.columbus;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.banner.TPBannerAdImpl;
import com.tradplus.ads.base.adapter.banner.TPBannerAdapter;
import com.tradplus.ads.base.common.TPError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.AdSize;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdView;
import com.zeus.gmc.sdk.mobileads.columbus.bid.BidderTokenProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumbusBanner extends TPBannerAdapter {

    /**
     * Static, so every banner adapter instance shares it. Keys are "bidToken" plus the placement
     * id. It stays null until getInstance() first runs, which getBiddingToken triggers, and
     * request() reads the field directly rather than through getInstance().
     */
    private static ConcurrentHashMap<String, String> mBiddingToken;

    /**
     * Creates the map lazily on first use. The method is synchronized so two threads calling it at
     * the same moment cannot each create their own map.
     */
    public static synchronized ConcurrentHashMap<String, String> getInstance() {
        if (mBiddingToken == null) {
            mBiddingToken = new ConcurrentHashMap<String, String>();
        }
        return mBiddingToken;
    }

    private BannerAdView mBannerAdView;
    private TPBannerAdImpl mTpBannerAd;
    private String mPlacementId;
    private static final String TAG = "ColumbusBanner";
    private String mName;
    private String serverBiddingAdm;
    /**
     * Starts at 0 and becomes 1 on the first onAdLoaded, so any later loaded callback on this
     * adapter instance is not reported to the framework a second time.
     */
    private int onAdLoaded=0;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Without a load listener there is nowhere to send the result, so nothing is loaded.
        if (mLoadAdapterListener == null) {
            return;
        }
        // When the server extras are null or empty, the placement, payload, name and size all stay
        // unset, and the SDK init and load still go ahead.
        if (serverExtras != null && serverExtras.size() > 0) {
            mPlacementId = serverExtras.get("placementId");
            // A non-empty Bidding-Payload marks this as a bid load. It is kept so request() can
            // pair it with the stored token.
            String bidding_payload = serverExtras.get("Bidding-Payload");
            if (!TextUtils.isEmpty(bidding_payload)) {
                serverBiddingAdm = bidding_payload;
            }
            if (serverExtras.containsKey("name")) {
                mName = serverExtras.get("name");
            }
            // Takes the size from the server extras, then supplies 320 by 50 as the default.
            // request() reads mAdWidth and mAdHeight from these calls.
            setAdHeightAndWidthByService(mPlacementId, serverExtras);
            setDefaultAdSize(320, 50);
        }
        // request() runs only from onSuccess. On an init failure, the init error code and message
        // go to the load listener instead.
        ColumbusInitManager.getInstance().initSDK(context, localExtras, serverExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                request();
            }

            @Override
            public void onFailed(String code, String msg) {
                if (mLoadAdapterListener != null) {
                    TPError mTPError = new TPError("Third-party network SDK failed to init");
                    mTPError.setErrorCode(code);
                    mTPError.setErrorMessage(msg);
                    mLoadAdapterListener.loadAdapterLoadFailed(mTPError);
                }
            }
        });
    }

    private void request() {
        // Uses the framework's global context, not the context passed to loadCustomAd, and fails
        // the load if that context is null.
        Context context = GlobalTradPlus.getInstance().getContext();
        if (context == null) {
            if (mLoadAdapterListener != null) {
                mLoadAdapterListener.loadAdapterLoadFailed(new TPError("Context == null"));
            }
            return;
        }
        Log.i(TAG, "request: ");

        mBannerAdView = new BannerAdView(context);
        AdSize adSize = new AdSize(mAdWidth, mAdHeight);
        mBannerAdView.setPlaceId(mPlacementId);
        mBannerAdView.setAdSize(adSize);
        mBannerAdView.setWebViewAllowed(true);
        mBannerAdView.setAdEventListener(new BannerAdListener() {
            @Override
            public void onAdLoaded(int width, int height) {
                Log.i(TAG, "onAdLoaded: ");
                // Example: if the SDK calls onAdLoaded twice, the first call sets the flag to 1
                // and reports the wrapper. The second call finds the flag at 1 and does nothing.
                if (mLoadAdapterListener != null&&onAdLoaded==0) {
                    onAdLoaded=1;
                    // The wrapper only exists once the ad has loaded. Impression, click and close
                    // events arriving earlier are dropped by their null checks.
                    mTpBannerAd = new TPBannerAdImpl(null, mBannerAdView);
                    mLoadAdapterListener.loadAdapterLoaded(mTpBannerAd);
                }
            }

            @Override
            public void onLoggingImpression() {
                Log.i(TAG, "onLoggingImpression: ");
                if (mTpBannerAd != null) {
                    mTpBannerAd.adShown();
                }
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "onAdClicked: ");
                if (mTpBannerAd != null) {
                    mTpBannerAd.adClicked();
                }
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "onAdClosed: ");
                if (mTpBannerAd != null) {
                    mTpBannerAd.adClosed();
                }
            }

            @Override
            public void onAdError(BannerAdError bannerAdError) {
                Log.i(TAG, "onAdError: ");
                // The SDK's numeric error code is turned into a string for TPError. If the SDK
                // passes a null error, the generic message is sent with no code.
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    if (bannerAdError != null) {
                        int errorCode = bannerAdError.getErrorCode();
                        String errorMessage = bannerAdError.getErrorMessage();
                        tpError.setErrorCode(errorCode + "");
                        tpError.setErrorMessage(errorMessage);
                        Log.i(TAG, "onError errorCode : " + errorCode + ", errorMessage :" + errorMessage);
                    }
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }
        });

        // A bid is attached only when a payload arrived and a token is stored under this
        // placement's key. Otherwise the view loads as a plain request. For example, placement
        // "p1" looks up "bidToken" + "p1".
        if (mBiddingToken != null && !TextUtils.isEmpty(serverBiddingAdm)) {
            if (mBiddingToken.containsKey("bidToken" + mPlacementId)) {
                String mBidToken = mBiddingToken.get("bidToken" + mPlacementId);
                JSONObject object;
                // If a JSON put throws, this keeps its initial value and setBid still receives it.
                String serverBiddingToken = "";
                try {
                    object = new JSONObject();
                    object.put("payload", serverBiddingAdm);
                    object.put("bidToken", mBidToken);
                    serverBiddingToken = object.toString();
                    Log.i(TAG, "serverBiddingAdm: " + serverBiddingToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The bid must be set before loadAd below so the load uses it.
                mBannerAdView.setBid(serverBiddingToken);
            }
        }

        Log.i(TAG, "BannerAdView.loadAd: ");
        mBannerAdView.loadAd();
    }

    @Override
    public void clean() {
        // Destroys the view and drops the reference. A second call does nothing.
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
            mBannerAdView = null;
        }
    }

    @Override
    public String getNetworkName() {
        // Returns the name from the server extras, or null if none was given.
        return mName;
    }

    @Override
    public String getNetworkVersion() {
        return "3.2.9.0";
    }

    @Override
    public void getBiddingToken(Context context, Map<String, String> serverExtras, Map<String, Object> localExtras,
                                TPBaseAdapter.OnS2STokenListener onS2STokenListener) {
        // Stays null when the extras are missing. String concatenation then stores the token under
        // "bidTokennull".
        String placementId = null;
        if (serverExtras != null && serverExtras.size() > 0) {
            placementId = serverExtras.get("placementId");
        }
        JSONObject params;
        BidTokenBean bidTokenBean = new BidTokenBean(context);
        try {
            params = new JSONObject();
            String country = bidTokenBean.getCountry();
            params.put("tagid", placementId);
            params.put("userid", bidTokenBean.getGaid());
            params.put("model", bidTokenBean.getModel());
            params.put("country", country);
            // Builds the token request from the placement, advertising id, device model and
            // country, and gets the token back synchronously.
            String buyersignals = BidderTokenProvider.getBidToken(context, params.toString());
            // Stores the token so a later request() for the same placement can send it with the
            // payload.
            getInstance().put("bidToken" + placementId, buyersignals);
            Map<String, Object> extrasMap = new HashMap<>();
            extrasMap.put("country", country);
            extrasMap.put("miui_version_name", bidTokenBean.getMIUIVersionName());
            extrasMap.put("mimarket_version", bidTokenBean.getMIUIMarketVersionCode());
            extrasMap.put("googleplay_version", bidTokenBean.getGPMarketVersionCode());
            if (onS2STokenListener != null) {
                onS2STokenListener.onTokenResult(buyersignals, extrasMap);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i(TAG, "getBiddingToken failed: " + e.getMessage());
            if (onS2STokenListener != null) {
                onS2STokenListener.onTokenResult(null, null);
            }
        }
    }
}
