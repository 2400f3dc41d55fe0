// Stand-in for Google Play Billing (the billing service is a host these machines lack); see README.
package com.android.billingclient.api;

import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String type;
    private final String originalJson;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String type, long purchaseTime) {
        this.type = type;
        purchaseToken = "token-" + sku + "-" + purchaseTime;
        try {
            originalJson = new JSONObject().put("productId", sku).put("orderId", "GPA." + purchaseTime)
                    .put("purchaseTime", purchaseTime).put("purchaseToken", purchaseToken)
                    .put("autoRenewing", BillingClient.SkuType.SUBS.equals(type)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
