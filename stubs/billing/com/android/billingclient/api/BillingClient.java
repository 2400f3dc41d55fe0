// Stand-in for Google Play Billing (the billing service is a host these machines lack); see README.
// It answers unpaid: SKU details come from skus.csv beside it, nothing is owned and a purchase
// flow ends with no purchase. Only a test's own call (setPaid, setOwned) makes an SKU paid or owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7;

    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    /** For tests only: the next purchase flow for this SKU is paid, and the SKU is owned after it. */
    public static synchronized void setPaid(String sku) {
        paid.add(sku);
    }

    /** For tests only: this SKU is owned, as if bought before. */
    public static synchronized void setOwned(String sku, String type) {
        owned.put(sku, new Purchase(sku, type, System.currentTimeMillis()));
    }

    /** For tests only: back to nothing paid and nothing owned. */
    public static synchronized void reset() {
        paid.clear();
        owned.clear();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String line : catalogue()) {
            String[] f = line.split(",");
            if (f.length == 3 && f[1].equals(params.type) && params.skus.contains(f[0])) {
                found.add(new SkuDetails(f[0], f[1], f[2]));
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(OK), found);
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned.values()) {
                if (p.type.equals(type)) list.add(p);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(OK), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.skuDetails;
        Purchase bought = null;
        int code;
        synchronized (BillingClient.class) {
            if (owned.containsKey(sku.sku)) {
                code = ITEM_ALREADY_OWNED;
            } else if (paid.remove(sku.sku)) {
                bought = new Purchase(sku.sku, sku.type, System.currentTimeMillis());
                owned.put(sku.sku, bought);
                code = OK;
            } else {
                code = USER_CANCELED;
            }
        }
        List<Purchase> list = null;
        if (bought != null) {
            list = new ArrayList<>();
            list.add(bought);
        }
        listener.onPurchasesUpdated(new BillingResult(code), list);
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        synchronized (BillingClient.class) {
            for (Purchase p : owned.values()) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
            }
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(OK));
    }

    private static List<String> catalogue() {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("skus.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) lines.add(line.trim());
        } catch (IOException | NullPointerException e) {
            return lines;
        }
        return lines;
    }
}
