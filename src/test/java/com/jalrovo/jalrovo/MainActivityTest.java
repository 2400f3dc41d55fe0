/*
 * Robolectric tests of the main screen. Launching MainActivity copies the database, lists owned
 * lures by company and runs start-up checks against the content server that AppTestBase starts.
 * The tests drive the list, the bottom navigation and lifecycle steps, then check the title, the
 * adapter, started intents, dialogs, shared preferences and rows read straight from
 * PTDdata.sqlite. Dialogs and downloads arrive asynchronously, so actions are followed by waitFor
 * before the assertions.
 */
package com.jalrovo.jalrovo;

import static com.jalrovo.jalrovo.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Starts through the launcher intent, the same intent a real launch uses. setup runs create,
     * start, resume and visible, and waitFor then runs the main-looper work those steps posted.
     */
    static ActivityController<MainActivity> launch() {
        Context c = RuntimeEnvironment.getApplication();
        Intent launcher = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        waitFor(() -> true);
        return ctl;
    }

    /**
     * Reads group names from the adapter rather than from visible rows, so collapsed groups are
     * counted too.
     */
    static List<String> groups(MainActivity a) {
        ExpandableListView list = a.findViewById(R.id.expandableListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add((String) list.getExpandableListAdapter().getGroup(i));
        }
        return names;
    }

    static void bottomItem(MainActivity a, int id) {
        ((BottomNavigationView) a.findViewById(R.id.navigationView)).setSelectedItemId(id);
        waitFor(() -> true);
    }

    @Test
    public void startCopiesDatabaseAndListsOwnedLuresByCompany() {
        MainActivity a = launch().get();
        assertEquals("All Lures - PTD V5.2.136", a.getTitle().toString());
        ExpandableListView list = a.findViewById(R.id.expandableListView);
        // One company group holding the one owned lure, expanded by default. A filled PTDCat shows
        // the category list was loaded, and the Version preference is "5.2" once start-up is done.
        assertEquals(List.of("Rapala"), groups(a));
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Shad Rap SR7", list.getExpandableListAdapter().getChild(0, 0));
        assertEquals("Crankbaits", sql("select CATDESC from PTDCat where PTDID = 'PT050300'"));
        assertEquals("5.2", a.getSharedPreferences("com.jalrovo.jalrovo.PREFERENCES", Context.MODE_PRIVATE).getString("Version", ""));
    }

    @Test
    public void expandStateByHandIsStoredAndSecondItemCollapsesAll() {
        ActivityController<MainActivity> ctl = launch();
        ExpandableListView list = ctl.get().findViewById(R.id.expandableListView);
        // Collapsing by hand writes Expand 0 to the company's rows, and the next launch restores
        // that state from the database. The expand-collapse item then collapses every group and
        // stores "0" in the Expand preference.
        list.collapseGroup(0);
        assertEquals("0", sql("select Expand from PTDdata where LureID = 'PT050300'"));
        ctl.pause().stop().destroy();

        ctl = launch();
        list = ctl.get().findViewById(R.id.expandableListView);
        assertFalse(list.isGroupExpanded(0));
        list.expandGroup(0);
        assertEquals("1", sql("select Expand from PTDdata where LureID = 'PT050300'"));

        bottomItem(ctl.get(), R.id.navigation_expcoll);
        assertFalse(list.isGroupExpanded(0));
        assertEquals("0", prefs().getStr("Expand", ""));
    }

    @Test
    public void listsShowCategoriesAndExpandingOneSelectsIt() {
        MainActivity a = launch().get();
        // The lists item shows All Lures and Favorites ahead of the PTDCat categories. Expanding a
        // category filters the main list to it, changes the title and stores the category as a
        // preference.
        bottomItem(a, R.id.navigation_lists);
        assertEquals(List.of("All Lures", "Favorites", "Crankbaits"), groups(a));

        ((ExpandableListView) a.findViewById(R.id.expandableListView)).expandGroup(2);
        assertEquals("Crankbaits - PTD V5.2.136", a.getTitle().toString());
        assertEquals(List.of("Rapala"), groups(a));
        assertEquals("Crankbaits", prefs().getStr("Category", ""));
    }

    @Test
    public void favouriteMarkPutsLureUnderFavorites() {
        MainActivity a = launch().get();
        ExpandableListView list = a.findViewById(R.id.expandableListView);
        bottomItem(a, R.id.navigation_lists);
        list.expandGroup(1);
        assertEquals("Favorite Lures - PTD V5.2.136", a.getTitle().toString());
        assertTrue(groups(a).isEmpty());

        bottomItem(a, R.id.navigation_lists);
        list.expandGroup(0);
        waitFor(() -> list.getChildCount() > 1);
        // Child 0 of the list view is the expanded group's header, so child 1 is the first lure
        // row; tapping its star writes Favorite 1.
        list.getChildAt(1).findViewById(R.id.favorite).performClick();
        assertEquals("1", sql("select Favorite from PTDdata where LureID = 'PT050300'"));

        bottomItem(a, R.id.navigation_lists);
        list.expandGroup(1);
        assertEquals(List.of("Rapala"), groups(a));
        assertEquals("Shad Rap SR7", list.getExpandableListAdapter().getChild(0, 0));
    }

    @Test
    public void tappingLureWithDepthDataOpensTrollingAndListComesBackAtIt() {
        ActivityController<MainActivity> ctl = launch();
        // After the resume reloads the list, the inserted company comes first, which moves the
        // original lure to group 1, child 0.
        sql("insert into PTDdata values ('Bandit','Walleye Deep','PT002001',3,'PT002001','x',1,'Mono,5;9','0','1',null)");
        ctl.pause().resume();
        MainActivity a = ctl.get();
        ExpandableListView list = a.findViewById(R.id.expandableListView);
        long shad = ExpandableListView.getPackedPositionForChild(1, 0);
        list.performItemClick(null, list.getFlatListPosition(shad), 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Trolling.class.getName(), next.getComponent().getClassName());
        assertEquals("Shad Rap SR7", next.getStringExtra("lure selected"));
        // On the way back from the trolling screen, the list selects the row that was tapped
        // again.
        ctl.pause().stop().start().resume();
        waitFor(() -> true);
        assertEquals(shad, list.getSelectedPosition());

        // Without depth data, the tap starts nothing.
        sql("update PTDdata set DepthData = null where LureID = 'PT050300'");
        list.performItemClick(null, list.getFlatListPosition(shad), 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void infoShowsBundledTextUntilDownloadedOne() throws Exception {
        // Both info screens fall back to bundled text while no downloaded file exists.
        assertTrue(infoText(MainInfo.class).startsWith("PTD V5.2.136\n\nPick a lure"));
        assertTrue(infoText(StoreInfo.class).startsWith("Store\n\nTap a price"));
        MainActivity a = launch().get();
        bottomItem(a, R.id.navigation_info);
        assertEquals(MainInfo.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening info also downloads androidinfocompany.txt, and a newly built MainInfo shows
        // that file instead.
        waitFor(() -> new File(a.getFilesDir(), "androidinfocompany.txt").length() > 0);
        assertTrue(infoText(MainInfo.class).startsWith("PTD V5.2.136 (from the server)"));
    }

    static String infoText(Class<? extends androidx.appcompat.app.AppCompatActivity> screen) {
        // Builds a new screen on each call, so it reads whichever file is present at that moment.
        return ((android.widget.TextView) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.main_info)).getText().toString();
    }

    @Test
    public void storeOpensWhenOnlineElseToast() {
        MainActivity a = launch().get();
        bottomItem(a, R.id.navigation_store);
        assertEquals(StoreMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Empty network capabilities make the active network count as offline, so the store item
        // only shows a toast.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        bottomItem(a, R.id.navigation_store);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Please Check Your Internet Connection Before Going to Store Page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startUpChecksShowNoticeOnceAndUpdatesAndDownloadInfo() throws Exception {
        MainActivity a = launch().get();
        // the two answers come in either order; each alert shows once OK closes the one before
        Set<String> shown = new HashSet<>();
        waitFor(() -> {
            AlertDialog d = shownDialog();
            if (d != null) {
                shown.add(title(d) + ": " + message(d));
                press(d, DialogInterface.BUTTON_POSITIVE);
            }
            return shown.size() == 2;
        });
        assertTrue(shown.contains("New Lures: New lures are in the store. Tap Store to see them.\n"));
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("Updates Available: ")));
        // The notice's number is stored as infonotify, and start-up also fetches list.csv, the
        // store info text and the lure's image.
        assertEquals("4000001", prefs().getStr("infonotify", ""));
        waitFor(() -> new File(a.getFilesDir(), "list.csv").exists() && new File(a.getFilesDir(), "androidinfostore.txt").exists()
                && new File(a.getCacheDir(), "PT050300.png").exists());

        // Passing the number that is already stored shows no dialog, so each notice appears only
        // once.
        a.checkinfonotify("4000001%New Lures%again");
        assertNull(shownDialog());
    }

    @Test
    public void versionAndStoreDateRules() {
        // Storing the notice number first keeps the New Lures alert away, so only Updates
        // Available appears at start.
        prefs().setStr("infonotify", "4000001");
        MainActivity a = launch().get();
        press(waitForDialog("Updates Available"), DialogInterface.BUTTON_POSITIVE);

        // "10..." reads as version 1.0, older than 5.2; a store date not newer than the database's is quiet
        ReflectionHelpers.callInstanceMethod(a, "checkupdates2",
                ReflectionHelpers.ClassParameter.from(String.class, "10261101001,x\n"));
        assertNull(shownDialog());
        ReflectionHelpers.callInstanceMethod(a, "checkupdates2",
                ReflectionHelpers.ClassParameter.from(String.class, "53261101001,x\n"));
        assertEquals("New Version", title(shownDialog()));
        // OK opens the store page; the alert queued behind it still shows
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("Updates Available", title(shownDialog()));
    }

    @Test
    public void resumeChecksSubscriptionRevokesExpiredOneAndRegistersUser() throws Exception {
        // Built with create only, so the rows below exist before start and resume run the
        // subscription check.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).create();
        // A subscription lure and PS000001 are marked owned while billing reports nothing paid.
        // Resume therefore treats the subscription as expired, sets both rows back to 0 and leaves
        // the ordinary lure owned.
        sql("insert into PTDdata values ('Bobby Garland','Baby Shad','PT003001',0,'PT003001','52261101001',1,'Mono,3','0','1',null)");
        sql("update PTDdata set Purchased = 1 where LureID = 'PS000001'");
        ctl.start().resume().visible();
        AlertDialog d = waitForDialog("Crappie Subscription");
        assertTrue(message(d).startsWith("Your Crappie Subscription expired"));
        assertEquals("0", sql("select Purchased from PTDdata where LureID = 'PT003001'"));
        assertEquals("0", sql("select Purchased from PTDdata where LureID = 'PS000001'"));
        assertEquals("1", sql("select Purchased from PTDdata where LureID = 'PT050300'"));
        // syncWithServer turns true once registration finishes; by then a uuid exists and the
        // reported app version has been saved.
        waitFor(() -> prefs().getBool("syncWithServer"));
        assertFalse(prefs().getStr("uuid", "").isEmpty());
        assertEquals("V5.2.136", prefs().getStr("appversion", ""));
    }
}
