package com.jalrovo.jalrovo;

import com.android.billingclient.api.BillingClient;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;

/** The content-server stand-in running, and the billing stand-in back to unpaid. */
public abstract class AppTestBase {

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.startProcess();
    }

    @Before
    public void unpaid() {
        BillingClient.reset();
    }
}
