// Stand-in for Play Billing's BillingClient (a billing service, not rebuilt). It answers unpaid: a purchase flow ends as
// USER_CANCELED and nobody owns anything. The products it sells are the SkuDetails JSON objects in the array in the file
// that -Dplay.billing.products=FILE names. Only a test's own call (givePurchase, unavailable) gives it a purchase or
// makes the service unavailable.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BillingClient {
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();  // purchase token -> purchase
    private static final Map<String, String> ownedTypes = new LinkedHashMap<>(); // purchase token -> sku type
    private static boolean available = true;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        clients.add(this);
    }

    private static final List<BillingClient> clients = new ArrayList<>();

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build checks nothing and the context passed to newBuilder is ignored, whereas Play
         * Billing's build throws IllegalArgumentException when no listener is set or
         * enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingResult result() {
        if (!available) return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        if (!connected) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = available;
        handler.post(() -> stateListener.onBillingSetupFinished(result()));
    }

    public void endConnection() {
        connected = false;
        clients.remove(this);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = result();
        List<SkuDetails> details = new ArrayList<>();
        try {
            String file = System.getProperty("play.billing.products", "");
            JSONArray products = file.isEmpty() ? new JSONArray() : new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            for (int i = 0; result.getResponseCode() == BillingResponseCode.OK && i < products.length(); i++) {
                SkuDetails skuDetails = new SkuDetails(products.getJSONObject(i).toString());
                if (params.skus.contains(skuDetails.getSku()) && skuDetails.getType().equals(params.type)) {
                    details.add(skuDetails);
                }
            }
        } catch (Exception e) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, e.toString());
        }
        BillingResult answer = result;
        handler.post(() -> responseListener.onSkuDetailsResponse(answer, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            System.out.println("PlayBilling.launchBillingFlow: " + params.skuDetails.getSku() + " (not purchased)");
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        }
        return result;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (skuType.equals(ownedTypes.get(entry.getKey()))) purchases.add(entry.getValue());
        }
        BillingResult result = result();
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    /**
     * Only purchases still owned are listed, so a consumed item disappears from the history; Play
     * Billing instead returns the latest purchase of each SKU even when it was consumed, canceled
     * or expired.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (skuType.equals(ownedTypes.get(entry.getKey()))) records.add(new PurchaseHistoryRecord(entry.getValue().getOriginalJson()));
        }
        BillingResult result = result();
        handler.post(() -> responseListener.onPurchaseHistoryResponse(result, records));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = result();
        String type = ownedTypes.get(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            if (type == null) {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            } else if (!type.equals(SkuType.INAPP)) {
                result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Subscriptions can't be consumed.");
            } else {
                owned.remove(params.purchaseToken);
                ownedTypes.remove(params.purchaseToken);
                System.out.println("PlayBilling.consumed: " + params.purchaseToken);
            }
        }
        BillingResult answer = result;
        handler.post(() -> responseListener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = result();
        Purchase purchase = owned.get(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            if (purchase == null) {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            } else {
                try {
                    purchase.setAcknowledged();
                    System.out.println("PlayBilling.acknowledged: " + params.purchaseToken);
                } catch (Exception e) {
                    result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, e.toString());
                }
            }
        }
        BillingResult answer = result;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    /** A test's own call: the user now owns this purchase, and Play tells the app so. */
    static void givePurchase(Purchase purchase, String skuType) {
        owned.put(purchase.getPurchaseToken(), purchase);
        ownedTypes.put(purchase.getPurchaseToken(), skuType);
        for (BillingClient client : clients) {
            client.handler.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), List.of(purchase)));
        }
    }

    /** A test's own call: the billing service is there or not. */
    static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }
}
