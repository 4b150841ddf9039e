package com.android.billingclient.api;

/** The test's own calls into the billing stand-in. */
public class PlayStore {
    /**
     * The signature is fixed text. Only the purchase JSON varies.
     */
    public static void givePurchase(String purchaseJson, String skuType) throws Exception {
        BillingClient.givePurchase(new Purchase(purchaseJson, "signature"), skuType);
    }

    public static void setAvailable(boolean available) {
        BillingClient.setAvailable(available);
    }
}
