/*
 * Robolectric tests of the store screen, reached the way a user gets there: launch MainActivity,
 * clear its start-up alert, tap the store item and build StoreMain from the intent that was
 * started. Opening the store syncs its catalogue with the content server and shows a New/Updated
 * Lures alert, after which the list with prices fills in. The tests then tap rows and price
 * buttons and set the billing client to unpaid, paid or owned. They wait for downloads to finish
 * and check PTDdata rows, dialogs, toasts and started intents.
 */
package com.jalrovo.jalrovo;

import static com.jalrovo.jalrovo.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreMainTest extends AppTestBase {

    /** Starts the app, opens the store from its bottom item and waits for the store's sync. */
    static StoreMain openStore(String... sqlBefore) {
        // Storing the notice number first leaves only the Updates Available alert at start, which
        // is pressed away so the store's own alerts are the next ones seen.
        prefs().setStr("infonotify", "4000001");
        MainActivity main = MainActivityTest.launch().get();
        press(waitForDialog("Updates Available"), DialogInterface.BUTTON_POSITIVE);
        // The extra SQL runs after the main screen has set up the database but before the store
        // opens, so the store's sync sees those rows.
        for (String q : sqlBefore) sql(q);
        MainActivityTest.bottomItem(main, R.id.navigation_store);
        Intent store = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StoreMain.class, store).setup().get();
    }

    /** Opens the store and acknowledges its sync, so the list with prices shows. */
    static StoreMain openSyncedStore() {
        StoreMain s = openStore();
        press(waitForDialog("New/Updated Lures"), DialogInterface.BUTTON_POSITIVE);
        // Waiting for a known priced row makes sure the prices have loaded, not just the list.
        waitFor(() -> rows(s).contains("Tail Dancer TD9=$2.99"));
        return s;
    }

    /** Every child row as "name=button text". */
    static List<String> rows(StoreMain s) {
        ExpandableListView list = s.findViewById(R.id.expandableListViewstore);
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                // Asks the adapter for a fresh child view, so rows that are off screen or in
                // collapsed groups are read too.
                Button price = list.getExpandableListAdapter().getChildView(g, c, false, null, list).findViewById(R.id.price);
                rows.add(list.getExpandableListAdapter().getChild(g, c) + "=" + price.getText());
            }
        }
        return rows;
    }

    /** The group and child position of a listed lure, its group expanded. */
    static int[] find(StoreMain s, String lure) {
        ExpandableListView list = s.findViewById(R.id.expandableListViewstore);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (list.getExpandableListAdapter().getChild(g, c).equals(lure)) {
                    // Expanding the group puts the child into the flat list, so
                    // getFlatListPosition can place it.
                    list.expandGroup(g);
                    return new int[]{g, c};
                }
            }
        }
        throw new AssertionError(lure + " not listed");
    }

    static void tapRow(StoreMain s, String lure) {
        ExpandableListView list = s.findViewById(R.id.expandableListViewstore);
        int[] at = find(s, lure);
        // A row tap goes through the list's item click handler, unlike buy, which clicks the price
        // button.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), at[1]);
        waitFor(() -> true);
    }

    static void buy(StoreMain s, String lure) {
        ExpandableListView list = s.findViewById(R.id.expandableListViewstore);
        int[] at = find(s, lure);
        list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list).findViewById(R.id.price).performClick();
        waitFor(() -> true);
    }

    static void bottomItem(StoreMain s, int id) {
        ((BottomNavigationView) s.findViewById(R.id.navigationstore)).setSelectedItemId(id);
        waitFor(() -> true);
    }

    static void waitForDownloads(StoreMain s) {
        // Downloads count as finished when the progress bar is no longer visible and no Downloads
        // in Progress alert is showing.
        waitFor(() -> s.findViewById(R.id.determinateBar).getVisibility() != android.view.View.VISIBLE
                && !title(shownDialog()).equals("Downloads in Progress"));
    }

    @Test
    public void openSyncsCatalogueCategoriesAndStoreDate() {
        StoreMain s = openStore();
        // The sync adds the new lure as unowned, updates LastDate and DepthData of the owned lure,
        // stores the store date in the row whose CompanyName is LSTDATE, and adds categories.
        assertTrue(ShadowToast.showedToast("Checking Web for Store Updates"));
        AlertDialog news = waitForDialog("New/Updated Lures");
        assertTrue(message(news).contains("The following are new Products"));
        assertTrue(message(news).contains("Rapala Tail Dancer TD9"));
        assertTrue(message(news).contains("The following Products have been updated\n\nRapala Shad Rap SR7"));
        assertEquals("0", sql("select Purchased from PTDdata where LureID = 'PT001234'"));
        assertEquals("52261210001", sql("select LastDate from PTDdata where LureID = 'PT050300'"));
        assertTrue(sql("select DepthData from PTDdata where LureID = 'PT050300'").startsWith("Mono:Braid:SW50:LC,"));
        assertEquals("52261215001", sql("select LureName from PTDdata where CompanyName = 'LSTDATE'"));
        assertEquals("Deep Divers", sql("select CATDESC from PTDCat where PTDID = 'PT002001'"));
    }

    @Test
    public void syncDownloadsNewLuresThatAnOwnedPackageCovers() {
        // An owned Version 1 Package row makes the sync download the new lure it covers, PT001234.
        // PT001300 stays unowned, and the PT000020 package is set to 8.
        StoreMain s = openStore("insert into PTDdata values ('All Packages','Version 1 Package','PT000010',0,'PT000010','52261101001',1,null,'0','0',null)");
        waitForDialog("New/Updated Lures");
        waitForDownloads(s);
        assertEquals("1", sql("select Purchased from PTDdata where LureID = 'PT001234'"));
        assertTrue(sql("select DepthData from PTDdata where LureID = 'PT001234'").startsWith("Mono:Braid,"));
        assertEquals("0", sql("select Purchased from PTDdata where LureID = 'PT001300'"));
        assertEquals("8", sql("select Purchased from PTDdata where LureID = 'PT000020'"));
    }

    @Test
    public void parseoutpurchMapsProductIdsToLureIds() {
        BillingClient client = BillingClient.newBuilder(null).setListener((r, l) -> { }).build();
        // Marks four one-time products and one subscription as owned, then collects them from both
        // queries in that order. parseoutpurch must map each product id to its LureID in the same
        // order.
        for (String sku : new String[]{"lifetime_member", "version_1", "000020", "1234"}) {
            BillingClient.setOwned(sku, BillingClient.SkuType.INAPP);
        }
        BillingClient.setOwned("ps000001", BillingClient.SkuType.SUBS);
        List<com.android.billingclient.api.Purchase> owned = new ArrayList<>();
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, l) -> owned.addAll(l));
        client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (r, l) -> owned.addAll(l));
        // The activity is only built, not created; the conversion runs without the screen being
        // set up.
        StoreMain s = Robolectric.buildActivity(StoreMain.class).get();
        assertEquals(List.of("PT000001", "PT000010", "PT000020", "PT001234", "PS000001"), s.parseoutpurch(owned));
    }

    @Test
    public void restoreDoneResponseCodes() {
        StoreMain s = openSyncedStore();
        // Response code 1 shows nothing, 6 shows an error alert, and 7 asks about Purchases with a
        // Yes button.
        s.restoreDone(null, 1, null, "BillManager");
        waitFor(() -> true);
        assertNull(shownDialog());
        s.restoreDone(null, 6, null, "BillManager");
        press(waitForDialog("Error querying the store"), DialogInterface.BUTTON_POSITIVE);
        s.restoreDone(null, 7, null, "BillManager");
        assertEquals("Yes", waitForDialog("Purchases").getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void listShowsWhatCanBeBoughtByCompanyWithPrices() {
        StoreMain s = openSyncedStore();
        List<String> rows = rows(s);
        // Packages, the subscription and unowned lures are listed with prices, and the owned lure
        // is absent.
        assertTrue(rows.toString(), rows.containsAll(List.of("Lifetime Membership=$49.99", "Version 1 Package=$9.99",
                "Crappie Subscription=$4.99", "Walleye Deep=$3.99", "Hot n Tot=$2.99")));
        assertFalse(rows.toString().contains("Shad Rap SR7"));

        // LureIDs compare as text, so 'PT001234' and 'PS000001' both sort above 'PS000000' and
        // every lure and package becomes purchased. initListData then shows the single All
        // Purchased group.
        sql("update PTDdata set Purchased = 1 where LureID > 'PS000000'");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(s, "initListData");
        assertEquals("All Purchased", ((ExpandableListView) s.findViewById(R.id.expandableListViewstore)).getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void tappingPackageShowsWhatItAddsAndSingleLureToast() {
        StoreMain s = openSyncedStore();
        tapRow(s, "Version 1 Package");
        AlertDialog d = waitForDialog("Additional Lures");
        // The package's alert lists, by company, only the lures the package would add, so
        // PT001300, which version 1 does not cover, is left out.
        assertTrue(message(d).contains("Rapala\n    Tail Dancer TD9"));
        assertFalse(message(d).contains("Husky Jerk HJ12"));
        assertEquals("BUY", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(d, DialogInterface.BUTTON_NEGATIVE);

        tapRow(s, "Hot n Tot");
        // Tapping a single lure's row only shows a toast that points to the price button.
        assertEquals("Hot n Tot Selected.  Please click on price to make a purchase", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPurchaseBuysNothing() {
        StoreMain s = openSyncedStore();
        // Without setPaid the billing client completes no purchase, so nothing is marked owned and
        // no alert appears.
        buy(s, "Tail Dancer TD9");
        assertEquals("0", sql("select Purchased from PTDdata where LureID = 'PT001234'"));
        assertNull(shownDialog());
    }

    @Test
    public void paidPurchaseDownloadsLureWhichThenOpensInTrolling() {
        StoreMain s = openSyncedStore();
        BillingClient.setPaid("1234");
        buy(s, "Tail Dancer TD9");
        ProgressBar bar = s.findViewById(R.id.determinateBar);
        // A maximum of 1 means one file is queued for download.
        assertEquals(1, bar.getMax());
        waitForDownloads(s);
        assertEquals("1", sql("select Purchased from PTDdata where LureID = 'PT001234'"));
        assertTrue(sql("select DepthData from PTDdata where LureID = 'PT001234'").startsWith("Mono:Braid,7:5;"));
        assertFalse(rows(s).toString().contains("Tail Dancer TD9"));

        // The newly owned lure now appears in the main list after the lure that was already owned,
        // and tapping it opens Trolling with its name.
        MainActivity main = MainActivityTest.launch().get();
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        assertEquals("Tail Dancer TD9", list.getExpandableListAdapter().getChild(0, 1));
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        list.performItemClick(null, flat, 1);
        Intent trolling = shadowOf(main).getNextStartedActivity();
        Trolling t = Robolectric.buildActivity(Trolling.class, trolling).setup().get();
        assertEquals("Tail Dancer TD9", ((android.widget.TextView) t.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void paidPackageMarksItsLuresOwned() {
        StoreMain s = openSyncedStore();
        BillingClient.setPaid("version_1");
        buy(s, "Version 1 Package");
        waitForDownloads(s);
        // Buying the package marks the package and the lures it covers as owned, but not PT001300.
        assertEquals("1", sql("select Purchased from PTDdata where LureID = 'PT001234'"));
        assertEquals("1", sql("select Purchased from PTDdata where LureID = 'PT000010'"));
        assertEquals("0", sql("select Purchased from PTDdata where LureID = 'PT001300'"));
    }

    @Test
    public void restoreDownloadsOwnedPurchasesAgainOrSaysNoneFound() {
        StoreMain s = openSyncedStore();
        bottomItem(s, R.id.navigation_restore2);
        // With nothing owned, the restore item reports that none was found; once a product is
        // owned, restore downloads that lure again and marks it.
        assertTrue(message(waitForDialog("Restore")).startsWith("No purchases were found to restore."));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);

        BillingClient.setOwned("2500", BillingClient.SkuType.INAPP);
        bottomItem(s, R.id.navigation_restore2);
        waitForDownloads(s);
        assertEquals("1", sql("select Purchased from PTDdata where LureID = 'PT002500'"));
    }

    @Test
    public void specialCodeBuysWhatItNamesOnceAndInvalidCodesAreRefused() throws Exception {
        StoreMain s = openSyncedStore();
        // An unknown code and an empty one are both refused with the same message.
        enterCode(s, "NOSUCHCODE");
        assertTrue(message(waitForDialog("Special")).startsWith("Invalid Code"));
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        enterCode(s, "");
        assertTrue(message(waitForDialog("Special")).startsWith("Invalid Code"));
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);

        BillingClient.setPaid("2500");
        enterCode(s, "FREE2500");
        waitFor(() -> "1".equals(sql("select Purchased from PTDdata where LureID = 'PT002500'")));
        waitForDownloads(s);
        // The code can be used only once: the server stops serving the code's file, and the test
        // polls until that file reads as not found.
        waitFor(() -> {
            try (InputStream in = new URL("https://data.app.example/PTDApp/V5.2prod/migration2/FREE2500").openStream()) {
                return false;
            } catch (java.io.FileNotFoundException gone) {
                return true;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void enterCode(StoreMain s, String code) {
        bottomItem(s, R.id.navigation_special);
        AlertDialog d = waitForDialog("Special");
        // Runs the main looper once so the dialog's content is in place before the search.
        waitFor(() -> true);
        findEditText(d.getWindow().getDecorView()).setText(code);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Searches the view tree depth-first for the first EditText, returning null if there is none.
     */
    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void buyingOwnedItemOffersDownloadAgain() {
        StoreMain s = openSyncedStore();
        // For a product already owned, the price button offers a download instead of a new
        // purchase, and the positive button fetches PT001300 again.
        BillingClient.setOwned("1300", BillingClient.SkuType.INAPP);
        buy(s, "Husky Jerk HJ12");
        AlertDialog d = waitForDialog("Purchases");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitForDownloads(s);
        assertEquals("1", sql("select Purchased from PTDdata where LureID = 'PT001300'"));
    }

    @Test
    public void secondItemExpandsAndCollapsesAllAndFirstOpensInfo() {
        StoreMain s = openSyncedStore();
        ExpandableListView list = s.findViewById(R.id.expandableListViewstore);
        // The second item alternates between expanding and collapsing every group. The first item
        // opens StoreInfo, which after the sync shows the downloaded text.
        bottomItem(s, R.id.navigation_expcoll2);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) assertTrue(list.isGroupExpanded(g));
        bottomItem(s, R.id.navigation_expcoll2);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) assertFalse(list.isGroupExpanded(g));

        bottomItem(s, R.id.navigation_info2);
        assertEquals(StoreInfo.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivityTest.infoText(StoreInfo.class).startsWith("Store (from the server)"));
    }
}
