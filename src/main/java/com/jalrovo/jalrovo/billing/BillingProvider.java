/*
 * Callbacks that a host activity implements so BillingManager can report setup completion and
 * purchase results to it.
 */
package com.jalrovo.jalrovo.billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public interface BillingProvider {
    BillingManager getBillingManager();
    void billingReady();
    void billingUpdated(List<Purchase> purchases, int responseCode, ArrayList<String>jsonsku, String callefrom);
}
