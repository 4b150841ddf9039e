/*
 * Wraps the Google Play Billing client for a host that receives results as call strings.
 * activityInit builds the shared static BillingClient, connects it and sets m_is_init_success when
 * setup succeeds. Each public static entry point runs a billing query, then formats a call to a
 * caller-named callback and passes it to SDKManager's evalString. startPay stores the pending sku,
 * type and callback in static fields, and the purchases listener routes every result through
 * payCallback, which consumes or acknowledges successful purchases, reports once and clears that
 * pending state. All state is static, so activityInit must run before any query or pay call, and
 * onDestroy drops the client.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the SDKClass hooks activityInit, onResume and onDestroy; every other member is static,
 * so host code calls it without holding an instance.
 */
public class GooglepayManip extends SDKClass {
    /**
     * Built once by initAndroidPublisher and left null if the config is missing or init throws;
     * only queryPurchasesAsync reads it.
     */
    private static AndroidPublisher mAndroidPublisher;
    private static final String TAG = "GooglepayManip";
    private static BillingClient mBillingClient;
    /**
     * Only ever set to true, from the setup callback when the connection returns OK; startPay
     * reads it to fail fast with code -1.
     */
    static boolean m_is_init_success = false;

    /**
     * The context from activityInit cast to Activity, used for runOnUiThread, launching the
     * billing flow and the advertising ID lookup.
     */
    private static Activity mActivity;
    /**
     * Pending-purchase state set by startPay and cleared by payCallback after it reports; a new
     * startPay overwrites these, so only one purchase is tracked at a time.
     */
    private static String mPayCallback;
    private static String mPaySku;
    private static String mPaySkuType;



    /**
     * Looks up the advertising ID on a new thread, because the AdvertisingIdClient call blocks and
     * must not run on the main thread. On any caught exception adID stays empty and isLAT false,
     * and the callback still fires exactly once. Example: callBack onAd with id abc and tracking
     * limited yields onAd("abc", true);.
     */
    private static void getAdvertisingIdInfo(final String callBack){
        new Thread() {
            public void run() {
                String adID = "";
                boolean isLAT = false;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                    adID = info.getId();
                    isLAT = info.isLimitAdTrackingEnabled();
                    Log.e(TAG, "getAdvertisingIdInfo toString:"+info.toString());
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                    Log.e(TAG, "getAdvertisingIdInfo IOException:"+e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                    Log.e(TAG, "getAdvertisingIdInfo GooglePlayServicesNotAvailableException:"+e);
                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                    e.printStackTrace();
                    Log.e(TAG, "getAdvertisingIdInfo GooglePlayServicesRepairableException:"+e);
                } catch (IllegalStateException e){
                    e.printStackTrace();
                    Log.e(TAG, "getAdvertisingIdInfo IllegalStateException:"+e);
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "Exception:"+e);
                }
                // A null id is written as an empty string so the quoted argument is never the text
                // null; %b renders the boolean as true or false.
                String str = String.format(Locale.US, "%s(\"%s\", %b);", callBack,
                        adID != null? adID : "",
                        isLAT);
                SDKManager.getInstance().evalString(str);
            }
        }.start();
    }

    /**
     * Consumes the purchase by token so it can be bought again; if consumption returns any non-OK
     * code, it falls back to handlePurchase_SUBS to acknowledge instead. payCallback calls this
     * for every successful purchase whatever its type.
     */
    private static void handlePurchase_INAPP(final Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                Log.e(TAG, "onConsumeResponse code:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage());
                // Fall back to acknowledging when the purchase could not be consumed
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    handlePurchase_SUBS(purchase);
                }
            }
        };
        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges a purchase only when it is in PURCHASED state and not yet acknowledged; pending
     * or already acknowledged purchases return early with a log and no billing call. The
     * acknowledge result is only logged and reaches no callback.
     */
    private static void handlePurchase_SUBS(final Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.e(TAG, "onAcknowledgePurchaseResponse purchaseState:"+purchase.getPurchaseState()+" != Purchase.PurchaseState.PURCHASED");
            return;
        }
        if (purchase.isAcknowledged()) {
            Log.e(TAG, "onAcknowledgePurchaseResponse isAcknowledged");
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.e(TAG, "onAcknowledgePurchaseResponse code:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage());
            }
        };
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Lazily builds the shared AndroidPublisher from the local config stored under TAG, reading
     * serviceAccountEmail and p12FilePath. A missing config returns early; a missing key or
     * failing init is caught and logged. Both leave mAndroidPublisher null, so the next call tries
     * again.
     */
    private static void initAndroidPublisher(){
        if(mAndroidPublisher != null){
            return;
        }
        try {
            JSONObject localCfg = SDKManager.getInstance().getLocalCfg(TAG);
            if(localCfg == null){
                Log.e(TAG, "read"+TAG+" not exist");
                return;
            }
            String serviceAccountEmail = localCfg.getString("serviceAccountEmail");
            String p12FilePath = localCfg.getString("p12FilePath");
            Log.e(TAG, "activityInit AndroidPublisherHelper init");
            mAndroidPublisher = AndroidPublisherHelper.init(serviceAccountEmail, p12FilePath);
            Log.e(TAG, "activityInit AndroidPublisherHelper done");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:"+e);
        }
    }

    /**
     * Must run before any other entry point, because it assigns mActivity and mBillingClient,
     * which they dereference. The Play services availability check is only logged. The client is
     * built with the shared purchasesUpdatedListener and pending purchases enabled. Setup
     * completes asynchronously, so m_is_init_success stays false until the callback reports OK.
     */
    @Override
    public void activityInit(Context context) {
        mActivity = (Activity) context;
        ConnectionResult result = new ConnectionResult(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity));
        Log.e(TAG, "activityInit result:"+result.toString());
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    m_is_init_success = true;
                    Log.e(TAG, "init success:"+billingResult.toString());
                }
                else {
                    Log.e(TAG, "init fail:"+billingResult.toString());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Disconnected");
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    /**
     * Ends the connection and nulls the client, so any later static call that uses mBillingClient
     * throws a NullPointerException until activityInit runs again.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if(mBillingClient != null){
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Fetches purchase history for productType and, when the result is OK, logs each record.
     */
    public static void queryPurchaseHistoryAsync(final String productType, final String callBack){
        mBillingClient.queryPurchaseHistoryAsync(productType, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                if(billingResult.getResponseCode() == BillingResponseCode.OK){
                    for (PurchaseHistoryRecord record : list) {
                        Log.e(TAG, "queryPurchaseHistoryAsync record:" + record.toString());
                    }
                }
            }
        });
    }

    /**
     * Reports owned purchases of productType with one call per purchase, passing (code, index,
     * total, originalJsonBase64, serverJsonBase64). A non-OK result or an empty list yields
     * exactly one call with index and total 0 and two empty strings, so a total of 0 tells the
     * receiver there is nothing to process.
     */
    public static void queryPurchasesAsync(final String productType, final String callBack){
        mBillingClient.queryPurchasesAsync(productType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Log.e(TAG, "queryPurchasesAsync code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage() + " size:" + (list != null ? list.size() : 0));
                if (billingResult.getResponseCode() != BillingResponseCode.OK){
                    String str = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");", callBack,
                            billingResult.getResponseCode(),
                            0,
                            0,
                            "",
                            "");
                    SDKManager.getInstance().evalString(str);
                    return;
                }
                else if(list == null || list.size() == 0){
                    String str = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");", callBack,
                            billingResult.getResponseCode(),
                            0,
                            0,
                            "",
                            "");
                    SDKManager.getInstance().evalString(str);
                    return;
                }
                else {
                    // Built before the loop so each purchase can be looked up server-side; if it
                    // stays null, the lookup throws inside the try and that purchase is reported
                    // with an empty second string.
                    initAndroidPublisher();
                    for(int i=0; i<list.size(); i++){
                        Purchase purchase = list.get(i);
                        String originalJsonStr = purchase.getOriginalJson();
                        String purchaseJsonStr = "";
                        String originalJsonStr_base64 = "";
                        String purchaseJsonStr_base64 = "";
                        try{
                            // NO_WRAP keeps the output on one line, and Base64 contains no double
                            // quotes, so the payload cannot break the quoted argument in the
                            // formatted call.
                            originalJsonStr_base64 = Base64.encodeToString(originalJsonStr.getBytes("utf-8"), Base64.NO_WRAP);
                            // The server lookup uses only the first sku of the purchase.
                            // productType chooses between the subscriptions and products lookups,
                            // and any other type leaves purchaseJsonStr empty, which encodes to an
                            // empty string.
                            if(productType.equals(BillingClient.SkuType.SUBS)) {
                                purchaseJsonStr = mAndroidPublisher.purchases().subscriptions().get(purchase.getPackageName(), purchase.getSkus().get(0), purchase.getPurchaseToken()).execute().toString();
                            }
                            if(productType.equals(BillingClient.SkuType.INAPP)) {
                                purchaseJsonStr = mAndroidPublisher.purchases().products().get(purchase.getPackageName(), purchase.getSkus().get(0), purchase.getPurchaseToken()).execute().toString();
                            }
                            purchaseJsonStr_base64 = Base64.encodeToString(purchaseJsonStr.getBytes("utf-8"), Base64.NO_WRAP);
                        }
                        catch (Exception e){
                            Log.e(TAG, "queryPurchasesAsync e:"+e);
                        }
                        Log.e(TAG, "queryPurchasesAsync originalJsonStr:"+originalJsonStr);
                        Log.e(TAG, "queryPurchasesAsync purchaseJsonStr:"+purchaseJsonStr);
                        // The index is 1-based: with three purchases the calls carry 1 of 3, 2 of
                        // 3 and 3 of 3.
                        String str = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");", callBack,
                                billingResult.getResponseCode(),
                                i+1,
                                list.size(),
                                originalJsonStr_base64,
                                purchaseJsonStr_base64);
                        SDKManager.getInstance().evalString(str);
                    }
                }
            }
        });
    }

    /**
     * Works like queryPurchasesAsync but without the server lookup: each purchase's original JSON
     * gets a signature field added and is reported on its own. Success calls pass four arguments
     * (code, index, total, base64), while the error and empty paths pass five, ending with two
     * empty strings.
     */
    public static void queryPurchasesAsyncByOriginal(final String productType, final String callBack){
        mBillingClient.queryPurchasesAsync(productType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Log.e(TAG, "queryPurchasesAsyncByOriginal code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage() + " size:" + (list != null ? list.size() : 0));
                if (billingResult.getResponseCode() != BillingResponseCode.OK){
                    String str = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");", callBack,
                            billingResult.getResponseCode(),
                        0,
                        0,
                        "",
                        "");
                    SDKManager.getInstance().evalString(str);
                    return;
                }
                else if(list == null || list.size() == 0){
                    String str = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");", callBack,
                        billingResult.getResponseCode(),
                            0,
                            0,
                            "",
                            "");
                    SDKManager.getInstance().evalString(str);
                    return;
                }
                else {
                    for(int i=0; i<list.size(); i++){
                        Purchase purchase = list.get(i);
                        String originalJsonStr_base64 = "";
                        String originalJsonStr = "";
                        try{
                            JSONObject json = new JSONObject(purchase.getOriginalJson());
                            // Adding the signature lets the receiver get the purchase data and its
                            // signature from one string. Because the object is re-serialized, key
                            // order and escaping can differ from the text returned by
                            // getOriginalJson.
                            json.put("signature", purchase.getSignature());
                            originalJsonStr = json.toString();
                            originalJsonStr_base64 = Base64.encodeToString(originalJsonStr.getBytes("utf-8"), Base64.NO_WRAP);
                        }
                        catch (Exception e){
                            Log.e(TAG, "queryPurchasesAsyncByOriginal e:"+e);
                        }
                        Log.e(TAG, "queryPurchasesAsyncByOriginal originalJsonStr:"+originalJsonStr);
                        String str = String.format(Locale.US, "%s(%d, %d, %d, \"%s\");", callBack,
                                billingResult.getResponseCode(),
                                i+1,
                                list.size(),
                                originalJsonStr_base64);
                        SDKManager.getInstance().evalString(str);
                    }
                }
            }
        });
    }

    /**
     * Parses productIdsStr as a JSON array of product ID strings, such as ["a","b"], and queries
     * their details on the UI thread. Each SKU found is reported as (index, total,
     * base64OriginalJson), 1-based. A non-OK code or an empty result yields one call (0, 0, ""),
     * so unlike the purchase queries the response code is not passed. A malformed array throws
     * before the query and is only printed, so no callback fires.
     */
    public static void querySkuDetailsAsync(final String productIdsStr, final String skuType, final String callback){
        Log.e(TAG, "querySkuDetailsAsync:"+productIdsStr);
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    List<String> skuList = new ArrayList<String> ();
                    JSONArray array = new JSONArray(productIdsStr);
                    int productIdsSize = array.length();
                    for(int i=0; i< productIdsSize; i++){
                        String productId = array.getString(i);
                        skuList.add(productId);
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(skuType);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    Log.e(TAG, "querySkuDetailsAsync code:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage());
                                    if(billingResult.getResponseCode() != BillingResponseCode.OK){
                                        String str = String.format(Locale.US, "%s(%d, %d, \"%s\");", callback,
                                                0,
                                                0,
                                                "");
                                        SDKManager.getInstance().evalString(str);
                                        return;
                                    }
                                    try {
                                        if(skuDetailsList == null || skuDetailsList.size() == 0){
                                            String str = String.format(Locale.US, "%s(%d, %d, \"%s\");", callback,
                                                    0,
                                                    0,
                                                    "");
                                            SDKManager.getInstance().evalString(str);
                                            return;
                                        }
                                        for(int i=0; i<skuDetailsList.size(); i++){
                                            SkuDetails skuDetails = skuDetailsList.get(i);
                                            {
                                                String json = skuDetails.getOriginalJson();

                                                // Field-by-field dump for diagnostics only; just the
                                                // original JSON is sent to the callback.
                                                Log.e(TAG, "querySkuDetailsAsync ==================================================================:");
                                                Log.e(TAG, "querySkuDetailsAsync getOriginalJson:"+json);
                                                Log.e(TAG, "querySkuDetailsAsync getDescription:"+skuDetails.getDescription());
                                                Log.e(TAG, "querySkuDetailsAsync getFreeTrialPeriod:"+skuDetails.getFreeTrialPeriod());
                                                Log.e(TAG, "querySkuDetailsAsync getIconUrl:"+skuDetails.getIconUrl());
                                                Log.e(TAG, "querySkuDetailsAsync getIntroductoryPrice:"+skuDetails.getIntroductoryPrice());
                                                Log.e(TAG, "querySkuDetailsAsync getIntroductoryPriceAmountMicros:"+skuDetails.getIntroductoryPriceAmountMicros());
                                                Log.e(TAG, "querySkuDetailsAsync getIntroductoryPriceCycles:"+skuDetails.getIntroductoryPriceCycles());
                                                Log.e(TAG, "querySkuDetailsAsync getIntroductoryPricePeriod:"+skuDetails.getIntroductoryPricePeriod());
                                                Log.e(TAG, "querySkuDetailsAsync getOriginalPrice:"+skuDetails.getOriginalPrice());
                                                Log.e(TAG, "querySkuDetailsAsync getOriginalPriceAmountMicros:"+skuDetails.getOriginalPriceAmountMicros());
                                                Log.e(TAG, "querySkuDetailsAsync getPrice:"+skuDetails.getPrice());
                                                Log.e(TAG, "querySkuDetailsAsync getPriceAmountMicros:"+skuDetails.getPriceAmountMicros());
                                                Log.e(TAG, "querySkuDetailsAsync getPriceCurrencyCode:"+skuDetails.getPriceCurrencyCode());
                                                Log.e(TAG, "querySkuDetailsAsync getSku:"+skuDetails.getSku());
                                                Log.e(TAG, "querySkuDetailsAsync getSubscriptionPeriod:"+skuDetails.getSubscriptionPeriod());
                                                Log.e(TAG, "querySkuDetailsAsync getTitle:"+skuDetails.getTitle());
                                                Log.e(TAG, "querySkuDetailsAsync getType:"+skuDetails.getType());

                                                // NO_WRAP keeps the payload on one line inside the
                                                // quoted argument; with two SKUs the calls carry 1,
                                                // 2 and then 2, 2.
                                                String skuDetailsBase64 = Base64.encodeToString(json.getBytes("utf-8"), Base64.NO_WRAP);
                                                String str = String.format(Locale.US, "%s(%d, %d, \"%s\");", callback,
                                                        i+1,
                                                        skuDetailsList.size(),
                                                        skuDetailsBase64);
                                                SDKManager.getInstance().evalString(str);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // An exception stops the loop here, so items after the
                                        // failing one are not reported.
                                        e.printStackTrace();
                                    }
                                }
                            });



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Listen to updates to user purchases (either from flow launched by this client or other means
     * e.g. user redeems promo code in Play Store app)
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Every outcome goes through payCallback. OK with a list calls it once per purchase: the
        // first call reports and clears the pending callback, and later purchases are only
        // consumed. Any other code, including OK with a null list, reports with no purchase.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            Log.e(TAG, "onPurchasesUpdated code:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage()+" size:"+(list != null ? list.size() : 0));
            if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
                for (Purchase purchase: list) {
                    payCallback(billingResult.getResponseCode(), purchase);
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                payCallback(billingResult.getResponseCode(), null);
            } else {
                // Handle any other error codes.
                payCallback(billingResult.getResponseCode(), null);
            }
        }
    };

    /**
     * Consumes successful purchases first, then reports once to the callback saved by startPay as
     * (sku, code, token) and clears the pending fields, so a later call for the same attempt only
     * handles its purchase. Example: sku gem_10, code 0 and token t produce cb("gem_10", 0, "t");
     * failures send an empty token. With no pending callback, as for purchases arriving outside
     * startPay, it returns after handling the purchase.
     */
    public static void payCallback(int responseCode, Purchase purchase){
        if(responseCode == BillingResponseCode.OK && purchase != null){
            handlePurchase_INAPP(purchase);
        }
        if(mPayCallback == null){
            return;
        }
        String str = String.format(Locale.US, "%s(\"%s\", %d, \"%s\");", mPayCallback, mPaySku, responseCode, (purchase != null ? purchase.getPurchaseToken() : ""));
        SDKManager.getInstance().evalString(str);
        mPaySku = null;
        mPaySkuType = null;
        mPayCallback = null;
    }

    /**
     * Records the pending purchase before moving to the UI thread, so failures reported from there
     * reach _payCallback. If the client is not initialised, it reports -1. Otherwise the sku is
     * queried first: a non-OK query reports that code, an empty list reports ITEM_UNAVAILABLE, and
     * otherwise only the first detail is launched. A launch that returns OK reports nothing here;
     * the result arrives later through purchasesUpdatedListener.
     */
    public static void startPay(final String sku, final String skuType, final String _payCallback){
        mPaySku = sku;
        mPaySkuType = skuType;
        mPayCallback = _payCallback;
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(!m_is_init_success){
                    payCallback(-1, null);
                    return;
                }
                List<String> skuList = new ArrayList<> ();
                skuList.add(sku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(skuType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                Log.e(TAG, "onSkuDetailsResponse code:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage());
                                if(billingResult.getResponseCode() != BillingResponseCode.OK){
                                    payCallback(billingResult.getResponseCode(), null);
                                    return;
                                }
                                if(skuDetailsList.isEmpty()){
                                    payCallback(BillingResponseCode.ITEM_UNAVAILABLE, null);
                                    return;
                                }
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();
                                int responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams).getResponseCode();
                                if(responseCode != BillingResponseCode.OK){
                                    payCallback(responseCode, null);
                                }
                            }
                        });
            }
        });
    }

}
