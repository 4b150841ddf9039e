// Stand-in for Play Billing's PurchaseHistoryRecord.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;

    /**
     * Takes no signature, unlike Play Billing's record.
     */
    PurchaseHistoryRecord(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}
