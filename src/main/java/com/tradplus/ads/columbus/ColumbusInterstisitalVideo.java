/*
 * Connects the SDK's rewarded video ad to the framework's reward adapter. Loading follows the same
 * path as the banner adapter: read the server extras, init through the shared manager, then build
 * the ad, attach any bid and load. showAd plays the loaded ad. The reward decision is made at
 * close, from whether the video completed or whether always_reward is set. Bid tokens live in this
 * class's own static map, which is filled by this class's getBiddingToken.
 */
package com.tradplus.ads.columbus;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.reward.TPRewardAdapter;
import com.tradplus.ads.base.common.TPError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAdListener;
import com.zeus.gmc.sdk.mobileads.columbus.bid.BidderTokenProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumbusInterstisitalVideo extends TPRewardAdapter {

    /**
     * Separate from the banner adapter's map, so tokens fetched through that adapter are not
     * visible here. Keys are "bidToken" plus the placement id.
     */
    private static ConcurrentHashMap<String, String> mBiddingToken;

    public static synchronized ConcurrentHashMap<String, String> getInstance() {
        if (mBiddingToken == null) {
            mBiddingToken = new ConcurrentHashMap<String, String>();
        }
        return mBiddingToken;
    }

    private RewardedVideoAd mRewardedVideoAd;
    private String mPlacementId;
    private String mName;
    private static final String TAG = "ColumbusRewardVideo";
    private boolean alwaysRewardUser;
    /**
     * Set by onRewardedVideoCompleted and read in onAdClosed to decide whether to grant the
     * reward.
     */
    private boolean hasGrantedReward = false;
    private String serverBiddingAdm;
    /**
     * Becomes 1 on the first onAdLoaded so a repeated loaded callback is not reported again.
     */
    private int onLoaded=0;

    @Override
    public boolean isReady() {
        // Ready only when an ad object exists and the SDK reports it as loaded.
        return mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded();
    }

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        if (mLoadAdapterListener == null) {
            return;
        }
        if (serverExtras != null && serverExtras.size() > 0) {
            mPlacementId = serverExtras.get("placementId");
            String bidding_payload = serverExtras.get("Bidding-Payload");
            if (!TextUtils.isEmpty(bidding_payload)) {
                serverBiddingAdm = bidding_payload;
            }
            // "1" gives true and any other number gives false. A non-numeric value makes
            // Integer.parseInt throw out of loadCustomAd.
            if (!TextUtils.isEmpty(serverExtras.get("always_reward"))) {
                alwaysRewardUser = Integer.parseInt(serverExtras.get("always_reward")) == 1;
            }
            if (serverExtras.containsKey("name")) {
                mName = serverExtras.get("name");
            }
        }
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
        // Uses the framework's global context, not the one passed to loadCustomAd.
        Context context = GlobalTradPlus.getInstance().getContext();
        if (context == null) {
            if (mLoadAdapterListener != null) {
                mLoadAdapterListener.loadAdapterLoadFailed(new TPError("Context == null"));
            }
            return;
        }
        // A new ad object is created on each request and replaces the previous reference.
        mRewardedVideoAd = new RewardedVideoAd(context, mPlacementId);
        mRewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "onAdLoaded: ");
                if (mLoadAdapterListener != null&&onLoaded==0) {
                    onLoaded=1;
                    // The SDK ad is registered through setNetworkObjectAd, and loaded is reported
                    // with a null object instead of a wrapper.
                    setNetworkObjectAd(mRewardedVideoAd);
                    mLoadAdapterListener.loadAdapterLoaded(null);
                }
            }

            @Override
            public void onLoggingImpression() {
                Log.i(TAG, "onLoggingImpression: ");
                // One impression is reported as both "shown" and "video start".
                if (mShowListener != null) {
                    mShowListener.onAdShown();
                    mShowListener.onAdVideoStart();
                }
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "onAdClicked: ");
                if (mShowListener != null) {
                    mShowListener.onAdClicked();
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                // The flag is set before the listener check, so completion still counts even if
                // the show listener is missing at this moment.
                hasGrantedReward = true;
                Log.i(TAG, "onRewardedVideoCompleted: ");
                if (mShowListener != null) {
                    mShowListener.onAdVideoEnd();
                }
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "onAdClosed: ");
                if (mShowListener != null) {
                    // Example: with always_reward set to 1, closing before the end still fires
                    // onReward. With 0, onReward fires only after onRewardedVideoCompleted. Either
                    // way the reward comes before the close event.
                    if (hasGrantedReward || alwaysRewardUser) {
                        mShowListener.onReward();
                    }
                    mShowListener.onAdClosed();
                }
            }

            @Override
            public void onError(NativeAdError nativeAdError) {
                Log.i(TAG, "onError: ");
                // Errors, typed here as NativeAdError, always go to the load listener, with the
                // numeric code turned into a string.
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    if (nativeAdError != null) {
                        int errorCode = nativeAdError.getErrorCode();
                        String errorMessage = nativeAdError.getErrorMessage();
                        tpError.setErrorCode(errorCode + "");
                        tpError.setErrorMessage(errorMessage);
                        Log.i(TAG, "onError errorCode : " + errorCode + ", errorMessage :" + errorMessage);
                    }
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }


        });
        // A bid is attached only when both the payload and the stored token for this placement
        // exist. Otherwise this is a plain load.
        if (mBiddingToken != null && !TextUtils.isEmpty(serverBiddingAdm)) {
            if (mBiddingToken.containsKey("bidToken" + mPlacementId)) {
                String mBidToken = mBiddingToken.get("bidToken" + mPlacementId);
                JSONObject object;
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
                // Set before loadAd so the load uses the bid. It stays at its initial value if the
                // JSON put throws.
                mRewardedVideoAd.setBid(serverBiddingToken);
            }
        }

        Log.i(TAG, "RewardedVideoAd.loadAd: ");
        mRewardedVideoAd.loadAd();
    }

    @Override
    public void showAd() {
        // Without a show listener, neither an error nor any events can be reported, so nothing is
        // shown.
        if (mShowListener == null) {
            return;
        }
        // No ad was ever created, for example because request() never ran, so the failure is sent
        // through onAdVideoError.
        if (mRewardedVideoAd == null) {
            TPError mTPError = new TPError("Didn't find valid adv.Show Failed");
            mTPError.setErrorMessage("mRewardedVideoAd == null");
            mShowListener.onAdVideoError(mTPError);
            return;
        }
        mRewardedVideoAd.show();
    }

    @Override
    public void clean() {
        if (mRewardedVideoAd != null) {
            // The listener is cleared before destroy so this adapter's callbacks are detached from
            // the ad being released.
            mRewardedVideoAd.setAdListener(null);
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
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
    public void getBiddingToken(Context context, Map<String, String> serverExtras, Map<String, Object> localExtras,
                                TPBaseAdapter.OnS2STokenListener onS2STokenListener) {
        // Stays null without extras, so the token is stored under "bidTokennull".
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
            // Builds the request from the placement, advertising id, model and country, and gets
            // the token synchronously.
            String buyersignals = BidderTokenProvider.getBidToken(context, params.toString());
            // Stored in this class's map so a later request() for the placement can pair it with
            // the payload.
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
