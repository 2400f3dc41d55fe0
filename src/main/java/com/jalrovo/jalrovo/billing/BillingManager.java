/*
 * Wraps a Play Billing client for a host activity, which must implement BillingProvider. The
 * constructor connects the client and, once setup succeeds, calls billingReady on the host.
 * Callers then query product details, start a purchase or query existing purchases. Purchase-flow
 * results, and successful purchase-query results, all pass through onPurchasesUpdated, which
 * acknowledges purchased items, records subscription details in shared preferences and hands the
 * list back through billingUpdated. The restoreinprogress and checksubs flags are set by
 * queryPurchases and cleared by startPurchaseFlow, and they tell the host which request a result
 * answers.
 */
package com.jalrovo.jalrovo.billing;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrovo.jalrovo.UserSharedPreferences;
import com.jalrovo.jalrovo.Utils;
import com.jalrovo.jalrovo.logcat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BillingManager extends AppCompatActivity  implements PurchasesUpdatedListener {
    private static final String TAG = "PTD/BillingManager";
    private final BillingProvider mBillingProvider;
    private final BillingClient mBillingClient;
    private final AppCompatActivity storeactivity;
    /**
     * Read by returnToUI to label the next result; if both flags are set, "Restore" wins, because
     * setting checksubs does not clear restoreinprogress.
     */
    private boolean restoreinprogress = false;
    private boolean checksubs;
    private final UserSharedPreferences sharedPref;

    public BillingManager(AppCompatActivity storeactivity) {
        logcat.debug(TAG, "In BillingManager()");
        this.storeactivity = storeactivity;
        sharedPref = new UserSharedPreferences(storeactivity);
        // The cast throws ClassCastException if the activity does not implement BillingProvider.
        mBillingProvider = (BillingProvider) storeactivity;
        // Registering this class as listener routes results of launched purchase flows into
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(storeactivity).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A response code of 0 is the client's OK; any other code is only logged, so
                // billingReady is not called and no reconnect is attempted, and a disconnect
                // likewise is only logged.
                if (billingResult.getResponseCode() == 0) {
                    logcat.debug(TAG, "onBillingSetupFinished() response: " + 0);
                    runOnUiThread(mBillingProvider::billingReady);
                } else logcat.debug(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                logcat.debug(TAG, "onBillingServiceDisconnected()");
            }
        });
    }

    public void querySkuDetailsAsync(String itemtype, List<String> skulist, SkuDetailsResponseListener listener) {
        logcat.debug(TAG, "In querySkuDetailsAsync()");
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skulist)
                .setType(itemtype)
                .build();

        // Results go straight to the caller's listener and do not pass through onPurchasesUpdated.
        mBillingClient.querySkuDetailsAsync(skuDetailsParams, listener);
    }

    /**
     * "Restore" queries in-app purchases and "checksubs" queries subscriptions; any other value
     * only clears both flags. A query that does not return OK produces no callback at all.
     */
    public void queryPurchases(String activity) {
        if (activity.equals("Restore")) {
            restoreinprogress = true;
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
                if (billingResult.getResponseCode() == 0) onPurchasesUpdated(billingResult, list);
            });
        } else if (activity.equals("checksubs")) {
            checksubs = true;
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> {
                if (billingResult.getResponseCode() == 0) {
                    // Written from this list before onPurchasesUpdated runs, so "sub" becomes
                    // false when no subscription is in the PURCHASED state; checkForSub can then
                    // set it true again for the tracked product.
                    sharedPref.setBool("sub", hasPurchased(list));
                    sharedPref.setBool("syncWithServer", false);
                    onPurchasesUpdated(billingResult, list);
                }
            });
        } else {
            restoreinprogress = false;
            checksubs = false;
        }
    }

    /**
     * The product details are looked up first because launching the flow needs them. If that
     * lookup fails or comes back empty, no flow is launched and the host receives no callback.
     * Clearing both flags makes the eventual result arrive labelled "BillManager".
     */
    public void startPurchaseFlow(String skuId, String billingType) {
        checksubs = false;
        restoreinprogress = false;
        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(billingType);
        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                mBillingClient.launchBillingFlow(storeactivity, purchaseParams);
            }
        });
    }

    /**
     * Returns false for a null or empty list, and pending purchases do not count as purchased.
     */
    private boolean hasPurchased(List<Purchase> list) {
        if (list == null) return false;
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return true;
        }
        return false;
    }

    private void returnToUI(int responseCode, List<Purchase> list){
        String callfrom = restoreinprogress ? "Restore" : checksubs ? "checksubs" : "BillManager";
        runOnUiThread(() -> mBillingProvider.billingUpdated(list, responseCode,null, callfrom));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        //
        // Acknowledges any unacknowledged purchases, records subscription details and
        // then returns the result to the UI.
        //

        logcat.debug(TAG, "onPurchasesUpdated() response: " + billingResult);
        // Entries not yet PURCHASED are skipped entirely. Acknowledgement runs asynchronously and
        // its result is only logged. The list is returned to the UI for every response code,
        // including cancellation and errors, and in those cases it may be null.
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.acknowledgePurchase(ack, ackPurchase);
                }
                checkForSub(purchase);
            }
        }
         returnToUI(billingResult.getResponseCode(), list);
    }

    /**
     * Listener shared by every acknowledgement request; it only logs the response.
     */
    AcknowledgePurchaseResponseListener ackPurchase = billingResult -> logcat.debug(TAG, "onAcknowledgePurchaseResponse");

    /**
     * Acts only for the single product id compared below. The first time that product is seen,
     * sub1stDate and originalOrderID are stored and then kept. Every later call overwrites the
     * latest purchase time, order id, auto-renew flag and expiry. A JSON or number parse error is
     * logged, and any fields written before the error stay written.
     */
    private void checkForSub(Purchase purchase) {
        try {
            JSONObject details = new JSONObject(purchase.getOriginalJson());
            String sku = details.getString("productId");
            if (sku.equals("ps000001")) {
                String sub1stDate = Utils.dateToStringDateTime(new Date(Long.parseLong(details.getString("purchaseTime"))));
                if (sharedPref.getStr("sub1stDate", "").equals("")) {
                    sharedPref.setStr("sub1stDate", sub1stDate);
                    sharedPref.setStr("originalOrderID", details.getString("orderId"));
                }
                sharedPref.setStr("purchaseTime", sub1stDate);
                sharedPref.setStr("transactionId", details.getString("orderId"));
                sharedPref.setBool("autoRenew", details.getBoolean("autoRenewing"));
                // Expiry is the purchase time moved forward in whole years until it is no longer
                // in the past; for example, a purchase made 14 months ago gives the purchase time
                // plus 2 years.
                Date nxtdate = getSubscriptionRenewingDate(Long.parseLong(details.getString("purchaseTime")), "P1Y");

                String expdate = Utils.dateToStringDateTime(nxtdate);
                sharedPref.setStr("subExp", expdate);
                sharedPref.setBool("sub", true);
            }
        } catch (Exception e) {
            logcat.debug(TAG, "Error checkForSub " + e.getMessage());
        }
    }

    /**
     * Adds the chosen period to the start date repeatedly until the result is not before the
     * current time. A start date that is already now or later is returned unchanged.
     */
    private Date getSubscriptionRenewingDate(long startdate, String yearmonth) {
        Date renewingDate = new Date(startdate);
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(renewingDate);
        Date expDate = mCalendar.getTime();
        while (expDate.before(new Date())) {
            switch (yearmonth) {
                case "P1Y":
                    mCalendar.add(Calendar.YEAR, 1);
                    break;
                case "P6M":
                    mCalendar.add(Calendar.MONTH, 6);
                    break;
                case "P3M":
                    mCalendar.add(Calendar.MONTH, 3);
                    break;
                case "P1M":
                    mCalendar.add(Calendar.MONTH, 1);
                    break;
                case "P1W":
                    // The weekly and three-day periods are added as hours, 168 and 72, rather than
                    // as calendar days.
                    mCalendar.add(Calendar.HOUR, 24 * 7);
                    break;
                case "PFT":
                    mCalendar.add(Calendar.HOUR, 3 * 24);  // three days
                    break;
            }
            expDate = mCalendar.getTime();
        }
        renewingDate = expDate;
        return renewingDate;
    }

    @Override
    protected void onDestroy() {
        logcat.debug(TAG, "Destroying the manager.");
        super.onDestroy();
        // The connection is ended only when the client reports that it is ready.
        if (mBillingClient != null && mBillingClient.isReady()) mBillingClient.endConnection();
    }

}
