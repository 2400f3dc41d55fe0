/*
 * Runs the store screen. It first syncs a local product database with catalog files fetched over
 * HTTP, then shows products grouped by company in an expandable list, prices them through Play
 * Billing, and downloads the data for bought items. onCreate starts a chain of Volley fetches
 * (ALSTDATE.TXT, then PTDStore.csv, then list.csv); each response re-enters controlProcessing with
 * a source tag, and the chain ends in cangetupdates2, which diffs the catalog and may queue
 * downloads through restoreDone. After that, stageOfProcessing moves from updateStore to
 * checkForSub to getPrices as billing setup, the subscription check and the price queries finish.
 * Messages go through the rm queue to showAlertbox, which shows one dialog at a time, and
 * downloads run on a background thread that reports back through downloaddone.
 */
package com.jalrovo.jalrovo;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrovo.jalrovo.Database.DBQuery;
import com.jalrovo.jalrovo.Database.NetworkTask;
import com.jalrovo.jalrovo.adapter.StoreListViewAdapterstore;
import com.jalrovo.jalrovo.billing.BillingManager;
import com.jalrovo.jalrovo.billing.BillingProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Acts as the BillingProvider the billing classes call back into: getBillingManager, billingReady
 * and billingUpdated are the entry points from billing, while the rest of the work is driven from
 * onCreate, network responses and UI listeners.
 */
public class StoreMain extends AppCompatActivity implements BillingProvider {
    private static final String TAG = "PTD/StoreMain";

    /**
     * Bound to the adapter in initObjects, so initViews must have found it before then.
     */
    private ExpandableListView expandableListView;

    /**
     * Expand/collapse toggle for the bottom menu: "0" means the next tap expands every group, "1"
     * means it collapses them.
     */
    private String expand = "0";
    private String updateNeeded = "YES";
    /**
     * YES while a special-code purchase is pending; restoreDone then treats an already-owned
     * response as success, also fetches items already marked purchased and sends the code back to
     * the server. Reset to NO by the Restore menu item, any dialog's negative button and
     * restoreDone.
     */
    private String specialInput = "NO";
    /**
     * Trimmed code typed into the Special dialog, sent to the server again by restoreDone once the
     * purchase made for that code reports back.
     */
    private String specialCode = "";
    /**
     * Set by onManagerReady; restorePurchases does nothing until it is true.
     */
    private boolean storeReady = false;

    /**
     * Group titles (company names) and the child names per group. initObjects hands these same
     * objects to the adapter, so later code clears and refills them in place instead of assigning
     * new lists.
     */
    private List<String> listDataGroup;
    private HashMap<String, List<String>> listDataChild;
    /**
     * Lure name to lowercased product id, built in initListData and read by
     * handleManagerAndUiReady to decide which products to price.
     */
    private HashMap<String,String> lure2ID ;
    /**
     * Product id to formatted price string, filled by the in-app and subscription detail queries.
     */
    private HashMap<String,String> id2price;

    private StoreListViewAdapterstore storelistviewadapterstore;
    private BillingManager mBillingManager;
    private Context context;
    private AppCompatActivity activity;
    private BillingProvider mBillingProvider;
    /**
     * Group and child of the last item bought; downloaddone restores them as the selection when
     * the group index is above zero.
     */
    private Integer saveGroupPos;
    private Integer saveChildPos;
    private UserSharedPreferences sharedPref;
    DBQuery db;
    private NetworkTask networkTask;
    private ProgressBar pBar;
    /**
     * restCount is the number of files a download batch will fetch and restDone how many have
     * returned; downloaddone finishes the batch when restDone reaches restCount.
     */
    private Integer restCount = 0;
    private Integer restDone = 0;
    /**
     * Id of the last item offered or bought; it is held as a store id like PT000020 or as a
     * product id like version_1 and is converted at each use.
     */
    private String saveLastSku = "";
    /**
     * Text listing new and updated products, built by cangetupdates2 and shown after downloads
     * complete, or at once when nothing needs downloading.
     */
    private String newMessage = "";
    /**
     * Progress marker for controlProcessing: updateStore until the catalog sync ends, then
     * checkForSub during billing setup and the subscription check, then getPrices.
     */
    private String stageOfProcessing = "updateStore";
    private AlertDialog al;
    /**
     * True while a dialog from showAlertbox is on screen; further alerts wait in rm until a button
     * clears it.
     */
    private Boolean alshow = false;
    /**
     * Queue of pending dialogs, each encoded as title::message::positive[::negative]; showAlertbox
     * consumes entries from the front.
     */
    private final ArrayList<String> rm = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logcat.debug(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        activity=this;
        // Initialize the SharedPreferences
        sharedPref = new UserSharedPreferences(context);
        networkTask = new NetworkTask(context);
        saveGroupPos = 0;
        saveChildPos = 0;

        // Calls resetpackages with PT050300, the same id used later when no higher package is
        // owned, before anything reads the database.
        db = new DBQuery(context);
        db.resetpackages("PT050300");

        setContentView(R.layout.activity_storemain);
        // initViews must run first because initObjects attaches the adapter to the list view it
        // finds.
        initViews();
        initObjects();

        //check for updates before proceeding
        listDataGroup.add("Checking Store for Updates");

        // True on this first pass since the field starts as YES.
        if(updateNeeded.equals("YES")){
            Toast.makeText(getApplicationContext(), "Checking Web for Store Updates", Toast.LENGTH_SHORT).show();
        }
        // Starts the update chain: the ALSTDATE.TXT reply returns tagged onCreate and
        // controlProcessing routes it to getPtdStore.
        getObjectsFromWeb("https://data.app.example/PTDApp/V5.2prod/","ALSTDATE.TXT",null,null,"onCreate");
        updateNeeded = "No";
    }    // end onCreate

    /**
     * Dispatcher re-entered after each asynchronous step; sourceIn names the step that just
     * finished and save1..save3 carry fetched text forward. The fetch chain passes onCreate (save1
     * = store dates), then getPtdStore (save1 = PTDStore.csv, save2 = store dates), then getLists
     * (save1 = list.csv, save2 = store dates, save3 = PTDStore.csv). Completion tags are routed by
     * stageOfProcessing: the first sets up billing and the list, later ones fetch prices.
     */
    public void controlProcessing(String sourceIn, String save1, String save2, String save3){
        logcat.debug(TAG,"controlProcessing "+sourceIn+" stage="+stageOfProcessing);

            switch (sourceIn) {
                case "onCreate":
                    getPtdStore(save1 );
                    break;
                case "getPtdStore":
                    getLists(save1, save2);
                    break;
                // Argument order changes here: cangetupdates2 takes the category list first, then
                // the store dates, then the store csv.
                case "getLists":
                    cangetupdates2(save1, save2,save3);
                    break;
                case "doneUpdatingStore":
                case "downloaddone":     //update received
                    // A stage value other than these three leads to no action.
                    switch (stageOfProcessing) {
                        case "updateStore":
                            // currently process store population then resume
                            stageOfProcessing = "checkForSub";
                            resumeAfterUpdates();
                            break;
                        case "checkForSub":
                        case "getPrices":
                            // data updated merge received now continue with processing
                            stageOfProcessing = "getPrices";
                            handleManagerAndUiReady();
                            break;
                    }
            }

    }

    /**
     * Builds billing and the interactive list only after the catalog sync, so groups come from the
     * updated database; onManagerReady and the subscription check follow once billingReady is
     * called.
     */
    public void resumeAfterUpdates(){
        logcat.debug(TAG,"resumeAfterUpdates ");
        mBillingManager = new BillingManager(activity);
        initListData();
        initListeners();
        setupBottomNavigationView();
        expandableListView.expandGroup(0);
    }

    @Override
    protected void onDestroy() {
        logcat.debug(TAG,"In OnDestroy");
        // The database is closed both here and in onStop.
        db.close();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onBackPressed() {
        logcat.debug(TAG,"onBackPressed");
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        logcat.debug(TAG,"onSupportNavigateUp");
        onBackPressed(); //support go back
        return true;
    }

    @Override
    protected void onStop() {
        logcat.debug(TAG,"In onStop");
        super.onStop();
        getDelegate().onStop();
        db.close();
    }
    /**
     * Creates a manager lazily when one is asked for before resumeAfterUpdates runs;
     * resumeAfterUpdates later replaces it with a new instance.
     */
    @Override
    public BillingManager getBillingManager() {
        logcat.debug(TAG,"In getBillingManager");
        if(mBillingManager == null){
            mBillingManager = new BillingManager(activity);
        }
        return mBillingManager;
    }

    /**
     * Routes billing results by caller tag: the checksubs query from onManagerReady goes to
     * validatesubpurch on the UI thread, and every other tag goes to restoreDone with the raw
     * purchases and response.
     */
    @Override
    public void billingUpdated(List<Purchase> purchases, int response, ArrayList<String> sku, String  calledfrom) {
        logcat.debug(TAG, "billingUpdated ");

        if (calledfrom.equals("checksubs")) {
            runOnUiThread(this::validatesubpurch);
        } else {
                restoreDone(purchases, response, sku, calledfrom);
            }
        }

    @Override
    public void billingReady() {
        logcat.debug(TAG, "billingReady");
        onManagerReady(this);
    }

    public void initViews() {
        logcat.debug(TAG, "In initViews");
        // Initialize ExpandableListView
        expandableListView = findViewById(R.id.expandableListViewstore);

            // Initialize progress bar
            pBar = findViewById(R.id.determinateBar);
            pBar.setVisibility(View.INVISIBLE);

    }

    /**
     * This is a function is triggered when {@link BillingManager} is initialized
     */

    public void onManagerReady(BillingProvider billingProvider) {
        logcat.debug(TAG,"in onManagerReady");

        // billingReady passes this activity, so the stored provider is this same object.
        mBillingProvider = billingProvider;
        storeReady = true;
        // Starts the subscription check; its answer returns through billingUpdated with the tag
        // checksubs.
        mBillingProvider.getBillingManager().queryPurchases("checksubs");
    }

    /**
     * Prices every product in lure2ID: ids of exactly six characters are parsed and remapped, then
     * an in-app detail query fills id2price and, on success, getSubs prices the subscription.
     * Example: "000020" parses to 20 and maps back to "000020"; "123456" parses to 123456 and
     * stays the same; "ps000001" and "version_1" are not six characters and pass through
     * unchanged.
     */
    private void handleManagerAndUiReady() {
        logcat.debug(TAG,"In handleManagerAndUiReady");

        List<String> skuList = new ArrayList<>(lure2ID.values());
        for (int i = 0; i < skuList.size(); i++) {
            if (skuList.get(i).length() == 6) {
                String sku = String.valueOf(Integer.parseInt(skuList.get(i)));
                switch (sku) {
                    case "1":
                        skuList.set(i, "lifetime_member");
                        break;
                    case "10":
                        skuList.set(i, "version_1");
                        break;
                    case "20":
                        skuList.set(i, "000020");
                        break;
                    case "30":
                        skuList.set(i, "000030");
                        break;
                    case "40":
                        skuList.set(i, "000040");
                        break;
                    default:
                        skuList.set(i, sku);
                        break;
                }
            }
        }

        // The array round trip only produces a fixed-size List to hand to the query.
        String[] mSKU = new String[skuList.size()];
        skuList.toArray(mSKU);
        List<String> skuArray = Arrays.asList(mSKU);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(com.android.billingclient.api.BillingClient.SkuType.INAPP, skuArray,
                (billingResult, skuDetailsList1) -> {
                    // Response code 0 is BillingResponseCode.OK; any other result or a null list
                    // shows a toast and the pricing chain stops here.
                    if ((billingResult.getResponseCode() ==  0) && (skuDetailsList1 != null)) {
                        for (SkuDetails skuDetails : skuDetailsList1) {
                            id2price.put(skuDetails.getSku(), skuDetails.getPrice());
                        }
                        logcat.debug(TAG, "done with sku");
                        getSubs();
                    } else {
                        Toast.makeText(getApplicationContext(), "Could not connect to Billing Check your internet connection", Toast.LENGTH_LONG).show();
                    }

                }

        );
    }
    /**
     * Prices the single subscription product ps000001, then rebuilds the list so the adapter can
     * show prices now present in id2price.
     */
    public void getSubs(){
        logcat.debug(TAG, "getSubs");
        List<String> skuList = new ArrayList<>();
        skuList.add("ps000001");
        String[] mSKU = new String[skuList.size()];
        skuList.toArray(mSKU);
        List<String> skuArray = Arrays.asList(mSKU);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(com.android.billingclient.api.BillingClient.SkuType.SUBS, skuArray,
                (billingResult, skuDetailsList1) -> {
                    if ((billingResult.getResponseCode() ==  0) && (skuDetailsList1 != null)) {
                        for (SkuDetails skuDetails : skuDetailsList1) {
                            id2price.put(skuDetails.getSku(), skuDetails.getPrice());
                        }
                        logcat.debug(TAG, "done with sku");
                        initListData();
                    } else {
                        Toast.makeText(getApplicationContext(), "Could not connect to Billing Check your internet connection", Toast.LENGTH_LONG).show();
                    }

                }

        );

    }

    /**
     * Creates the maps and lists before the adapter because the adapter receives them in its
     * constructor; the list stays empty until initListData fills it.
     */
    private void initObjects() {
        logcat.debug(TAG,"In initObjects");
        lure2ID=new HashMap<>();
        id2price=new HashMap<>();

        initListVars();

        // Initialize ExpandableListViewAdapter
        storelistviewadapterstore = new StoreListViewAdapterstore(activity,context, listDataGroup, listDataChild,lure2ID,id2price);
        expandableListView.setAdapter(storelistviewadapterstore);


    }

    /**
     * Initializes data variable for ExpandableListView
     */
    private void initListVars() {
        logcat.debug(TAG,"In initListVars");

        // Called only from initObjects, before the adapter exists.
        listDataGroup = new ArrayList<>();
        listDataChild = new HashMap<>();
    }
    /**
     * Initializes values for the ExpandableListView groups and their child values
     */
    private void initListData() {
        logcat.debug(TAG,"In initListData()");

        // Cleared in place, not reassigned, because the adapter was given these same objects.
        listDataGroup.clear(); // Make sure ArrayList listDataGroup is cleared
        listDataChild.clear(); // Make sure ArrayList listDataChild is cleared

        // One group per company; each child list holds the part before the first "::" of every row
        // getLures returns for that company.
        ArrayList<String> cat = db.getCompany("all");
        listDataGroup.addAll(cat);

        // With no companies the list still gets one empty group, so expandGroup(0) below has a
        // group to open.
        if (listDataGroup.size() == 0){
            listDataGroup.add("All Purchased");
            listDataChild.put(listDataGroup.get(0),new ArrayList<>());
        }else {
            // Populate listDataChild mapping with String groups as keys and String ArrayList as values
            for (int i = 0; i < listDataGroup.size(); i++) {
                List<String> temparr = new ArrayList<>();
                String temp = listDataGroup.get(i);
                List<String> lure = db.getLures(temp, "all");
                for (int x = 0; x < lure.size(); x++) {
                    String[] tempary = lure.get(x).split("::");
                    temparr.add(tempary[0]);
                }
                listDataChild.put(listDataGroup.get(i), temparr);
            }
            // Builds lure2ID from name::id rows. Store ids drop their two-letter prefix and
            // leading zeros, then package ids map to product ids: PT000010 becomes 000010, then
            // 10, then version_1; PT000001 becomes lifetime_member; PT000020 returns to 000020;
            // PT001234 becomes 1234. PS000001 skips the rewrite and is stored lowercased as
            // ps000001.
            List<String> lurs = db.getLures("empty", "all2");
            for (int i = 0; i < lurs.size(); i++) {
                String[] lname = lurs.get(i).split("::");
                String lur = lname[0];
                String ver = lname[1];
                if (!ver.equals("PS000001")) {
                    ver = ver.substring(2);  //start after PT
                    if(ver.length()==6) {
                       ver = String.valueOf(Integer.parseInt(ver));
                    }
                    switch (ver) {
                        case "1":
                            ver = "lifetime_member";
                            break;
                        case "10":
                            ver = "version_1";
                            break;
                        case "20":
                            ver = "000020";
                            break;
                        case "30":
                            ver = "000030";
                            break;
                        case "40":
                            ver = "000040";
                            break;
                    }
                }
                // Lowercased so the ids match the product id form used in the detail queries and
                // purchases.
                lure2ID.put(lur, ver.toLowerCase());
            }
        }

        // Posted to the UI thread because initListData is also called from billing query
        // callbacks.
        runOnUiThread(() -> {
             expandableListView.expandGroup(0);
             storelistviewadapterstore.notifyDataSetChanged();
        });
    }

    /**
     * Triggered when a user clicks on expand / collapse groups option
     */
    public void expandSection(){
        logcat.debug(TAG, "expandSection");
        // Menu item 1 is the expand/collapse entry; its title and icon show the action the next
        // tap will take.
        BottomNavigationView navigationview = findViewById(R.id.navigationstore);

        if (expand.equals("0")) {
            //expand all
            navigationview.getMenu().getItem(1).setTitle("Collapse All");
            navigationview.getMenu().getItem(1).setIcon(R.drawable.ic_collapse_icon);

            expand = "1";
            // Uses the adapter's group count so every group currently shown changes state.
            for (int i = 0; i < storelistviewadapterstore.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
        } else {
            //collapse all
            navigationview.getMenu().getItem(1).setTitle("Expand All");
            expand = "0";
            navigationview.getMenu().getItem(1).setIcon(R.drawable.ic_expand_icon);
            for (int i = 0; i < storelistviewadapterstore.getGroupCount(); i++) {
                expandableListView.collapseGroup(i);
            }
        }

        // Notify ExpandableListViewAdapter that data has been updated
        runOnUiThread(() -> storelistviewadapterstore.notifyDataSetChanged());

    }

    /**
     * Starts a purchase for a SKU already in product id form (lowercase, or lifetime_member /
     * version_1). The saved SKU and positions are read later by the alert handlers, restoreDone
     * and downloaddone.
     */
    public void buyButtonClicked (String sku,Integer groupPos, Integer childPos){
        logcat.debug(TAG,"buyButtonClicked");

        // Save current group position, child position and SKU for adapter
        saveLastSku = sku;
        saveGroupPos = groupPos;
        saveChildPos = childPos;


        // Only ps000001 is bought as a subscription; every other SKU is an in-app product.
        if (sku.equals("ps000001")){ //this is a subscription
            mBillingProvider.getBillingManager().startPurchaseFlow(sku,BillingClient.SkuType.SUBS);
        }else {
            // Attempt to start SKU purchase
            mBillingProvider.getBillingManager().startPurchaseFlow(sku, BillingClient.SkuType.INAPP);
        }
    }
    /**
     * Initializes methods that handle click actions on ExpandableListView
     */
    private void initListeners() {
        logcat.debug(TAG,"In initListeners()");

        // Listener for when user clicks on a child
        expandableListView.setOnChildClickListener((arg0, arg1, groupPosition, childPosition, arg4) -> {
            String lurename="";
            if(listDataGroup!=null){
                // Ignores taps on a group index past the end of the current group list.
                if(groupPosition > listDataGroup.size() - 1){
                    return false;
                }
                try {
                    String Lurename;
                    List<String> temp;
                    // requireNonNull throws for a null group entry, which the catch below logs;
                    // the equals check only matches a group whose text is the word null.
                    Lurename = Objects.requireNonNull(listDataGroup.get(groupPosition), "null");
                    if (Lurename.equals("null")) {
                        return false;
                    }
                    temp = Objects.requireNonNull(listDataChild.get(Lurename));

                    Lurename = temp.get(childPosition); //lure selected

                // Single quotes are doubled so the name can sit inside the quoted SQL literal
                // below, e.g. it's becomes it''s.
                if(Lurename.contains("'")){
                    lurename = Lurename.replaceAll("'", "''");
                }else{
                    lurename = Lurename;
                }
                // check if purchased
                String sql = "SELECT LureName as _id, LureID From PTDdata where LureName = '" + lurename + "' and Purchased = 0 Order by _id";
                HashMap<String, String> localhash = new HashMap<>(db.gethash(sql));
                // The lookup uses the unescaped name, since the map keys are the LureName values
                // as read back from the table.
                String rep = localhash.get(Lurename);
                if(rep != null) {
                    // Non-digits are stripped, so PT000020 becomes 000020 and parses to 20.
                    rep = rep.replaceAll("[^0-9]", "");
                }else{
                    rep = "0";
                }
                int repi = Integer.parseInt(rep);
                if (repi < 99){
                    if(localhash.get(Lurename)!=null) {
                        showadditionalpurchases(repi, Lurename, localhash.get(Lurename));
                    }
                }else{
                    logcat.debug(TAG, "selected=" + localhash.get(Lurename));
                    Toast.makeText(getApplicationContext(),
                            listDataChild.get(listDataGroup.get(groupPosition)).get(childPosition)+ " Selected.  Please click on price to make a purchase", Toast.LENGTH_SHORT).show();

                    logcat.debug(TAG, "selected=" + listDataChild.get(listDataGroup.get(groupPosition)).get(childPosition));
                   }
                }
                catch(Exception e){
                    logcat.debug(TAG, "Error Lurename=" + lurename);
                    logcat.debug(TAG, "Error exception " + e.getMessage());
                    logcat.debug(TAG, "Error exception: " +  e);
                }
            }
            return false;
        });

        //Listener for when user expands a group
        expandableListView.setOnGroupExpandListener(groupPosition -> {

        });

        //Listener for when user collapses a group
        expandableListView.setOnGroupCollapseListener(groupPosition -> {

        });
    }

    // BottomNavigationView used for info, expand / collapse, special code and restore options
    private void setupBottomNavigationView() {
        logcat.debug(TAG,"setupbottomnaviationview");
        BottomNavigationView navigationview = findViewById(R.id.navigationstore);
        // Every selection returns true so the tapped item stays selected; the Restore entry clears
        // specialInput first so a pending special code does not change how the restore is handled.
        navigationview.setOnItemSelectedListener(item -> {
                // Handle user click action on menu option

                if (item.getItemId() == R.id.navigation_info2) {
                    item.setTitle("Info");
                    launchStoreInfo();
                    return true;
                } else if (item.getItemId() == R.id.navigation_expcoll2) {
                    expandSection();
                    return true;
                } else if (item.getItemId() == R.id.navigation_special) {
                    specialPurchase();
                    return true;
                } else if (item.getItemId() == R.id.navigation_restore2) {
                    item.setTitle("Restore");
                    specialInput = "NO";
                    restorePurchases();
                    return true;
                }

            return true;
        });
    }

    /**
     * Queues the code-entry dialog and marks the next purchase as special; its Ok sends the code
     * to the server and a successful reply reaches processsp, which starts the purchase.
     */
    private void specialPurchase() {
        logcat.debug(TAG,"specialPurchase");
        rm.add("Special::Please enter the code that was given to you in email.  If you didn't receive any email then please hit cancel.::Ok::Cancel");
        specialInput = "YES";
        showAlertUIThread();
    }

    /**
     * Asks billing for owned purchases with the tag Restore; restoreDone then needs a non-empty
     * purchase list to proceed.
     */
    private void restorePurchases() {
        logcat.debug(TAG,"restorePurchases");
        if (storeReady) {
            mBillingProvider.getBillingManager().queryPurchases("Restore");
        }
    }

    /**
     * Turns purchases into store ids from each purchase JSON's productId: lifetime_member gives
     * PT000001, version_1 gives PT000010, 000020 gives PT000020, and ps000001 becomes PS000001.
     * Any exception discards the ids collected so far and returns an empty list.
     */
    ArrayList<String> parseoutpurch(List<Purchase> purchasesss)   {
        try {
            logcat.debug(TAG, "parseoutpurch ");
            ArrayList<String> mList = new ArrayList<>();
            for (int i = 0; i < purchasesss.size(); i++) {
                logcat.debug(TAG, "Purchase =" + purchasesss.get(i));
                 Purchase inapp = purchasesss.get(i);
                 JSONObject jo = new JSONObject(inapp.getOriginalJson());
                 String prod = jo.getString("productId");
                if(prod.equals("lifetime_member")){
                    prod = "000001";
                }else if(prod.equals("version_1")){
                    prod = "000010";
                }
                prod = prod.toUpperCase();
                if (!prod.equals("PS000001")){
                Integer id = Integer.valueOf(prod.replaceAll("[^0-9]", ""));
                // Pads to six digits, matching the stored id form that other code compares as
                // strings against PT000999.
                mList.add("PT" + String.format(Locale.getDefault(), "%06d",id));  //leading zeros
                }else mList.add(prod);
            }
          return mList;
        } catch ( Exception e)  {
            logcat.debug(TAG, "Error parseOutPurch " + e.getMessage());

        }

        return new ArrayList<>();
    }

    /**
     * Compares db.checkPurchase for PS000001 with "1" when the sub preference is true or "0" when
     * false. When they match the staged flow continues. When the preference is true but the
     * database differs, the subscription items are downloaded via restoreDone with the tag
     * Validatesub. Otherwise subscription items and PS000001 are marked unpurchased, PT050300 is
     * marked purchased, the list is rebuilt and an expiry notice is queued before continuing.
     */
    public void validatesubpurch (){
        logcat.debug(TAG, "validatesubpurch ");
        String suba = db.checkPurchase("PS000001");
        if (!suba.equals((sharedPref.getBool("sub")) ? 	"1":"0")) {
            if (sharedPref.getBool("sub")){
                ArrayList<String> mList = new ArrayList<>();
                mList.add("PS000001");
              restoreDone(null, 0, mList, "Validatesub");
            }else{
                rm.add("Crappie Subscription::Your Crappie Subscription has expired.  You may resubscribe at anytime::OK::");
                showAlertUIThread();
                db.update("Update PTDdata Set Purchased = 0 where LureID in (select LureID from PTDCAT LEFT OUTER JOIN PTDdata on PTDID = LureID where CATID = 'PS000001')");
                db.update("Update PTDdata Set Purchased = 1 where LureID = 'PT050300'");
                db.update( "Update PTDdata Set Purchased = 0 where LureID = 'PS000001'");
                listDataGroup.clear();
                listDataChild.clear();
                initListData();
                controlProcessing("doneUpdatingStore","","","");
            }
        }else controlProcessing("doneUpdatingStore","","","");
    }

    /**
     * Chooses the store ids to download, replaces the list with one Downloading group, and starts
     * a thread that fetches one file per id. Ids come from saveLastSku on the special-code path,
     * from the sku list for the tags Alert, Update and Validatesub, or otherwise from the
     * purchases via parseoutpurch. Response 7 without a special code only queues the Purchases
     * question, whose Yes calls back here tagged Alert; any other non-zero response resets
     * specialInput and stops, with an error dialog unless it is 1.
     */
    public void restoreDone(List<Purchase> purchasess , int response, ArrayList<String> sku, String calledfrom)  {

        logcat.debug(TAG, "In restoreDone response code=" + response + " calledfrom=" + calledfrom);

        ArrayList<String> mList = new ArrayList<>();
        restDone = 0;
        if (((response == 7) & (specialInput.equals("NO")  ))) {
            rm.add( "Purchases::That item has already been purchased.  Would you like to download it again?::Yes::No");
            showAlertUIThread();
            return;
        }else if ((response == 0) | ((response == 7)  & (specialInput.equals("YES")))) {
            if (specialInput.equals("YES")) {
                logcat.debug(TAG, "in ptdDelete specialCode=" + specialCode);
                // Sends the special code to the server; the reply is tagged restoreDone, which the
                // response handler in getObjectsFromWeb does not act on.
                getObjectsFromWeb("https://data.app.example/PTDApp/V5.2prod//migration2/ptddelete.php?name=",specialCode,null,null,"restoreDone");
                logcat.debug(TAG, "saveLastSku special=" + saveLastSku);
                // The digits of the purchased SKU become the store id, e.g. 000020 gives PT000020.
                Integer id = Integer.valueOf(saveLastSku.replaceAll("[^0-9]", ""));
                mList.add("PT" + String.format(Locale.getDefault(), "%06d",id));  //leading zeros
                logcat.debug(TAG, "From specialInput id=" + id);
            } else {
             if (calledfrom.equals("Alert") | calledfrom.equals("Update") | calledfrom.equals("Validatesub")) {
                            for (int i = 0; i < sku.size(); i++) {
                                // Ids arrive as product ids, bare digits or PT ids; every id
                                // except PS000001 is rebuilt from its digits, e.g. pt001234 gives
                                // PT001234 and 000010 gives PT000010.
                                String convsku = sku.get(i).toUpperCase(); //Upper case so ids from the alert match the store ids
                                if (convsku.equals("PS000001")){
                                    mList.add(convsku);
                                }else {
                                    Integer id = Integer.valueOf(sku.get(i).replaceAll("[^0-9]", ""));
                                    mList.add("PT" + String.format(Locale.getDefault(), "%06d", id));  //leading zeros
                                }
                                logcat.debug(TAG, "from alert id=" + sku.get(i));
                            }
                        } else {
                            // A restore that finds no purchases ends with an explanation dialog
                            // and no download.
                            if (purchasess == null) {
                                rm.add("Restore::No purchases were found to restore.  Ensure your using the same id that you originally used when making your purchases.  Purchases made in the iOS store are not transferable to Play Store.::OK::");
                                showAlertUIThread();
                                return;
                            }
                            if (purchasess.size() < 1) {
                                rm.add("Restore::No purchases were found to restore.  Ensure your using the same id that you originally used when making your purchases.  Purchases made in the iOS store are not transferable to Play Store.::OK::");
                                showAlertUIThread();
                                return;
                            }else mList.addAll(parseoutpurch(purchasess));
                        }
                     }
        } else if (response != 0) {
            specialInput = "NO";
            if (response != 1){
                rm.add("Error querying the store::If this problem persists please email support@app.example::OK::");
                showAlertUIThread();
            }
            return;
        }
        // Shown for the whole batch; downloaddone dismisses it through al when the last file
        // arrives.
        rm.add("Downloads in Progress::Please allow downloads to complete before leaving app.::Dismiss::");
        showAlertUIThread();

       // Map the lure ids to download to their lure names
        HashMap<String, String> rem2loc = new HashMap<>();

        List<String> downloading = new ArrayList<>();

        // populate rem2loc based on purchases
        // make sure that all upper versions are downloaded
        String rest = "";
        // Restore and special-code runs also fetch items already marked purchased (Purchased 0 or
        // 1); other runs fetch only unpurchased ones.
        if (calledfrom.equals("Restore") | specialInput.equals("YES")){
            rest="0,1";
        } else rest="0";
        String lifetime = "";
        String v1done ="";
        String v2done ="";
        String v3done ="";
        String v4done ="";

        // Cleared only after rest has been chosen, so the special mode covers a single batch.
        specialInput = "NO";

        // Each package id adds the individual items (LureID above PT000999) in its version range
        // to rem2loc, and a lifetime id takes everything and ends the loop. A lower tier is
        // skipped only when a higher tier came earlier in the list: [PT000040, PT000010] queries
        // once for versions 1–4, while [PT000010, PT000040] runs both queries with the same
        // resulting ids.
        for (int i = 0; i < mList.size(); i++) {
            String loading = mList.get(i);
            logcat.debug(TAG, "loading=" + loading);
            switch (loading) {
                case "PT000001":
                    String loa = "SELECT LureID as _id, LureName From PTDdata where LureID > 'PT000999' and Purchased in (" + rest + ") Order by _id";
                    rem2loc.putAll(db.gethash(loa));
                    db.resetpackages("PT000001");
                    // Setting i to the size stops the loop after this pass; the subscription check
                    // below still runs for this entry but cannot match.
                    i = mList.size();    // No more packages needed
                    lifetime = "1";
                    break;
                case "PT000010":
                    if (v2done.equals("1") | v3done.equals("1") | v4done.equals("1")) {

                    } else {
                        String loa1 = "SELECT LureID as _id, LureName From PTDdata where LureID > 'PT000999' and Version = 1 and Purchased in (" + rest + ") Order by _id";
                        rem2loc.putAll(db.gethash(loa1));
                        db.resetpackages("PT000010");
                    }
                    break;
                case "PT000020":
                    if (v3done.equals("1") | v4done.equals("1")) {

                    } else {

                        String loa1 = "SELECT LureID as _id, LureName From PTDdata where LureID > 'PT000999' and Version in (1,2) and Purchased in (" + rest + ") Order by _id";
                        rem2loc.putAll(db.gethash(loa1));
                        db.resetpackages("PT000020");
                    }
                    v2done = "1";
                    break;
                case "PT000030":
                    if (v4done.equals("1")) {

                    } else {

                        String loa1 = "SELECT LureID as _id, LureName From PTDdata where LureID > 'PT000999' and Version in (1,2,3) and Purchased in (" + rest + ") Order by _id";
                        rem2loc.putAll(db.gethash(loa1));
                        db.resetpackages("PT000030");
                    }
                    v3done = "1";
                    break;
                case "PT000040":
                    String loa2 = "SELECT LureID as _id, LureName From PTDdata where LureID > 'PT000999' and Version in (1,2,3,4) and Purchased in (" + rest + ") Order by _id";
                    rem2loc.putAll(db.gethash(loa2));
                    db.resetpackages("PT000040");
                    v4done = "1";
                    break;
            }
                    // Subscription items come from the PS000001 category, and only ids not already
                    // in rem2loc are added.
                    if (loading.equals("PS000001")) {
                                //sub
                                HashMap<String, String> tempn = new HashMap<>();
                                String byows = "SELECT LureID as _id, LureName From PTDdata where LureID in (select LureID from PTDCAT LEFT OUTER JOIN PTDdata on PTDID = LureID where CATID = 'PS000001') Order by _id";
                                HashMap<String, String> hnew = db.gethash(byows);
                                for (String key : hnew.keySet()) {  //Only install whats not already installed based on rem2loc
                                    String val = hnew.get(key);
                                    String oy = rem2loc.get(key);
                                    if (oy == null) {
                                        tempn.put(key, val);


                                    }
                            }
                        if (tempn.size() > 0) {
                            rem2loc.putAll(tempn);
                        }
                        db.resetpackages("PS000001");
                    }


        }

        // The visible list becomes one Downloading group; with a lifetime purchase it shows one
        // summary child instead of every item.
        listDataGroup.clear();
        listDataChild.clear();
        listDataGroup.add("Downloading");

        if (lifetime.equals("1")) {
            List<String> temparr = new ArrayList<>();
            temparr.add("Lifetime Membership");
            listDataChild.put("Downloading", temparr);
        } else {
            for (int i = 0; i < mList.size(); i++) {
                String check = "";
                // Only individual items are named here: package ids such as PT000020 and PS000001
                // sort before PT000999 and are skipped. A name is looked up and stored unless
                // rem2loc already maps the id to itself; e.g. [PT001234] with an empty map gives
                // {PT001234: its name}.
                if (mList.get(i).compareTo("PT000999") > 0) {
                    if (rem2loc.size() > 0){
                        check = rem2loc.get(mList.get(i));
                        if (check == null) {
                            check = "nope";
                        }
                        if (check.equals(mList.get(i))){
                            check = "NO";
                        }else check = "YES";
                    }else check = "YES";

                    if (check.equals("YES")) {
                        String wer = "SELECT LureName as _id From PTDdata where LureID = '" + mList.get(i) + "'";
                        String name = db.getsingle(wer);  //get name of  each SKU purchased
                        rem2loc.put(mList.get(i), name);
                    }
                }
            }
            // Children appear in the map's iteration order, not the purchase order.
            List<String> post = new ArrayList<>(rem2loc.values());
            listDataChild.put("Downloading", post);
        }

        runOnUiThread(() ->  storelistviewadapterstore.notifyDataSetChanged());


        // pbar init
        restCount = rem2loc.size();
        logcat.debug(TAG, "Restore Count=" + restCount);
        runOnUiThread(() -> {
            pBar.setMax(restCount);
            pBar.setProgress(0);
            pBar.setVisibility(View.VISIBLE);
        });

        // get files

        new Thread(() -> {
            // Fetches run one after another on a plain thread; getData returns each file's text,
            // and downloaddone is called on this same thread, which is why it posts its UI work to
            // the UI thread.
            for (String key : rem2loc.keySet()) {
                String results = networkTask.getData(StoreMain.this, StoreMain.this,key+ ".TXT",TAG);
                restDone++;
                logcat.debug(TAG,"results =" + results);
                downloaddone(key+".TXT",results);
            }
        }).start();
    }

    /**
     * Stores one fetched file: the id is the file name without .TXT, and that row gets the trimmed
     * text as DepthData, Purchased = 1 and a cleared Picker. Once restDone reaches restCount it
     * resets package state to the highest package owned, hides the progress bar, dismisses the
     * current dialog, then queues the new/updated summary (whose Done resumes the flow) or calls
     * controlProcessing with downloaddone directly.
     */
    public void downloaddone(String chearray, String resultData){
        logcat.debug(TAG,"in downloaddone " + restDone);
        //if download successful populate the db
        String id = "";

            logcat.debug(TAG, "progress =" + restDone + " of " + restCount);
            if(chearray.contains(".TXT" )) {
                id = chearray.replaceAll(".TXT", "");
                String update = "Update PTDdata Set DepthData ='" + resultData.trim() + "',Purchased = 1, Picker = null where LureID='" + id + "'";
                db.update(update);
            }


        // set pbar
        runOnUiThread(() -> pBar.setProgress(restDone));
        logcat.debug(TAG, "afterpbar " + restDone);
        // restDone > restCount - 1 is the same as restDone >= restCount; with three files the
        // batch ends on the third call.
        if (restDone > (restCount-1)) {
            //done with restore/download
            //resetpackages
            String havelifetime = db.checkPurchase("PT000001");
            String have10 = db.checkPurchase("PT000010");
            String have20 = db.checkPurchase("PT000020");
            String have30 = db.checkPurchase("PT000030");
            String have40 = db.checkPurchase("PT000040");
            if(havelifetime.equals("1")){
                db.resetpackages("PT000001");

            }else if(have40.equals("1")) {
                db.resetpackages("PT000040");

            }else if(have30.equals("1")) {
                db.resetpackages("PT000030");

            }else if(have20.equals("1")) {
                db.resetpackages("PT000020");

            }else if(have10.equals("1")) {
                db.resetpackages("PT000010");
            }else{
                db.resetpackages("PT050300");
            }
           runOnUiThread(() -> {
               logcat.debug(TAG,"dismiss alert");
               pBar.setVisibility(View.INVISIBLE);
               // al holds the last dialog showAlertbox built; clearing alshow afterwards lets the
               // rm queue continue.
               al.dismiss();
               alshow = false;
               showAlertUIThread();
               if (saveGroupPos > 0) {
                   expandableListView.setSelectedChild(saveGroupPos, saveChildPos, true);
               }
               // When there is a summary, the flow resumes from its Done button instead of here.
               if (!newMessage.isEmpty() && newMessage.length() > 0) {
                   rm.add("New/Updated Lures::" + newMessage + "::Done::");
                   showAlertUIThread();
                   newMessage = "";
               }else{
                   controlProcessing("downloaddone","","","");
               }
           });
        }
    }

    /**
     * Lists the unpurchased individual items a package would add and queues them in an Additional
     * Lures dialog whose BUY button purchases the package. amount is the digits of the tapped
     * LureID, so 20 rebuilds PT000020 and selects versions 1 and 2; PS000001 keeps its id and
     * selects the subscription category. Rows arrive as company::name ordered by company, and each
     * company header is printed once.
     */
    private void showadditionalpurchases(Integer amount, String lureName, String choice) {
        String query;

        // Keeps the tapped LureID (e.g. PT000020) for the BUY handler, which turns it into a
        // product id.
        saveLastSku = choice;
        logcat.debug(TAG,"showadditionalpurchases");
        if (!choice.equals("PS000001")) {
            choice = "PT" + String.format(Locale.getDefault(), "%06d", amount);
        }
        switch (choice) {
            case "PT000001":
                query = "SELECT CompanyName as _id, LureName From PTDdata where LureID > 'PT000999' and Purchased = 0 Order by _id, LureName";
                break;
            case "PT000010":
                query = "SELECT CompanyName as _id, LureName From PTDdata where LureID > 'PT000999' and Version = 1 and Purchased = 0 Order by _id, LureName";
                break;
            case "PT000020":
                query = "SELECT CompanyName as _id, LureName From PTDdata where LureID > 'PT000999' and Version in (1,2) and Purchased = 0 Order by _id, LureName";
                break;
            case "PT000030":
                query = "SELECT CompanyName as _id, LureName From PTDdata where LureID > 'PT000999' and Version in (1,2,3) and Purchased = 0 Order by _id, LureName";
                break;
            case "PT000040":
                query = "SELECT CompanyName as _id, LureName From PTDdata where LureID > 'PT000999' and Version in (1,2,3,4) and Purchased = 0 Order by _id, LureName";
                break;
            case "PS000001":
                query = "SELECT CompanyName as _id, LureName From PTDdata where LureID in (select LureID from PTDCAT LEFT OUTER JOIN PTDdata on PTDID = LureID where CATID = 'PS000001') and Purchased = 0 Order by _id, LureName";
                break;
            default:
                query = "";
                break;
        }
            List<String> lures = db.getadditional(query);
            newMessage="";
            newMessage = "In addition to what you already own.  Purchasing " + lureName + " Package would get you the following lures\n\n";
            String prev = "";
            for (int i = 0; i < lures.size(); i++) {
                String[] temp = lures.get(i).split("::");
                if (!temp[0].equals(prev)) {
                    newMessage = String.format("%s\n%s\n", newMessage, temp[0]);
                    prev = temp[0];   //print each company header once
                }
               newMessage = newMessage + "    " + temp[1] + "\n";
            }
            // newMessage is used as scratch text here and emptied after queuing, so the summary
            // check in downloaddone does not pick it up.
            rm.add("Additional Lures::" + newMessage + "::BUY::OK");
            showAlertUIThread();
            newMessage="";

    }

    private void launchStoreInfo() {
        logcat.debug(TAG, "launchStoreInfo");
        Intent myIntent = new Intent(StoreMain.this, StoreInfo.class);
        StoreMain.this.startActivity(myIntent);
    }

    /**
     * Fetches webUrl + fileName as text with Volley and routes the reply by file name: the three
     * catalog files return to controlProcessing with calledfrom as the source and save2/save3
     * carried along, and special-code lookups (calledfrom alertbox) go to processsp. Volley
     * delivers responses on the main thread, so the catalog update runs there. On failure only the
     * special-code lookup reports anything; catalog fetch errors end the chain without a message.
     */
    private void getObjectsFromWeb(String webUrl,String fileName,String save2,String save3,String calledfrom) {
        logcat.debug(TAG, "getObjectsFromWeb "+ webUrl );

        String fullURL = webUrl + fileName;
        RequestQueue queue = Volley.newRequestQueue(context);
        // One queue per request: its dispatcher threads stop once the request has finished.
        queue.addRequestFinishedListener(request -> queue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, fullURL,
                response -> {
                    if(fileName.equals("ALSTDATE.TXT")){
                        controlProcessing(calledfrom,response,"","");
                    }else if(fileName.equals("PTDStore.csv")){
                        // save2 holds the store dates text, passed forward to the next step.
                        controlProcessing(calledfrom,response,save2,"");
                    }else if(fileName.equals("list.csv")){
                        // For list.csv, save2 is still the store dates and save3 the PTDStore.csv
                        // text.
                        controlProcessing(calledfrom,response,save2,save3);
                    }else if(calledfrom.equals("alertbox")){
                        processsp(response.trim());
                    }
                    logcat.debug(TAG, "done downloading " + fileName);
                }, error -> {
                    logcat.debug(TAG, "That didn't work!");
                    if (fileName.equals("ALSTDATE.TXT") | fileName.equals("PTDStore.csv")) {
                    } else if (!calledfrom.equals("alertbox")){
                    }else {
                        rm.add("Special::Invalid Code - Please enter the code that was given to you in email.  If you didn't receive any email then please hit cancel.::Ok::Cancel");
                        showAlertUIThread();
                    }
                });
        queue.add(stringRequest);
    }

    /**
     * Second fetch; the store dates ride along as save2.
     */
    private void getPtdStore(String alstdate) {
        logcat.debug(TAG,"getPtdStore");
        getObjectsFromWeb("https://data.app.example/PTDApp/V5.2prod/","PTDStore.csv",alstdate,null,"getPtdStore");

    }

    /**
     * Third fetch; the store csv rides in save3 so cangetupdates2 receives all three files.
     */
    private void getLists(String ptdstore,String alstdate) {
        logcat.debug(TAG,"getLists");
        getObjectsFromWeb("https://data.app.example/PTDApp/V5.2prod/","list.csv",alstdate,ptdstore,"getLists");
    }

    /**
     * Syncs the PTDCat table with list.csv: each line is catrow,catid,catdesc,ptdid and is matched
     * to existing rows, read as caret-joined columns, by catrow. New catrows are inserted, rows
     * with any differing field are updated, and table rows whose catrow is not in the file are
     * deleted. All statements go to updatePTDcat together, and an SQLException hands over to
     * db.fixdbcat.
     */
    private void updatecatstore(String ptdcatin){
        logcat.debug(TAG, "Updatecatstore" );
        ArrayList<String> statements = new ArrayList<>();
        String[] ptdcat = ptdcatin.split("\\r?\\n");//catrow,catid,catdesc,ptdid
        String[] newrow;
        String[] oldrow;
        ArrayList<String> checkptdcat = db.getMultiCols("Select CATROW, CATID, CATDESC, PTDID From PTDCat");
        for(int i=0;i<ptdcat.length;i++){
            // A limit of -1 keeps trailing empty fields; lines with one field or fewer, such as
            // blank lines, are skipped.
            newrow = ptdcat[i].split(",",-1);
            if(newrow.length >1) {
                int change = 0;
                int present = 0;
                for (int j = 0; j < checkptdcat.size(); j++) {
                    oldrow = checkptdcat.get(j).split("\\^",-1);
                    if (newrow[0].equals(oldrow[0])) {
                        if (!newrow[1].equals(oldrow[1]) || !newrow[2].equals(oldrow[2]) || !newrow[3].equals(oldrow[3])) {
                            change = 1;
                        }
                        // Setting j to the size ends the search at the first matching catrow.
                        j = checkptdcat.size();
                        present = 1;
                    }
                }
                if (present == 0) {
                    statements.add("Insert into PTDCat values ('" + newrow[0] + "','" + newrow[1] + "','" + newrow[2] + "','" + newrow[3] + "')");
                }
                if (present != 0) {
                    if (change != 0) {
                        statements.add("Update PTDCat Set CATID = '" + newrow[1] + "', CATDESC = '" + newrow[2] + "', PTDID = '" + newrow[3] + "' where CATROW = '" + newrow[0] + "'");
                    }
                }
            }
        }
        // now to remove items
        for (int j = 0; j < checkptdcat.size(); j++) {
            oldrow = checkptdcat.get(j).split("\\^",-1);
            int present = 0;
            for (int l = 0; l < ptdcat.length; l++) {
                newrow = ptdcat[l].split(",",-1);
                if (newrow[0].equals(oldrow[0])) {
                    l = ptdcat.length;
                    present = 1;
                }
            }
            if (present == 0) {
                statements.add("Delete from PTDCat where CATROW = '" + oldrow[0] + "'");
            }
        }
        if(statements.size()>0) {
            try {
                db.updatePTDcat(statements);
            } catch(SQLException e) {

                db.fixdbcat();
            }
        }

    }

    /**
     * Compares PTDStore.csv with the local PTDdata rows and applies the differences, matching rows
     * on LureID (csv field 2). Matched rows that differ go to UpdatePTDstore, unmatched csv rows
     * are inserted with a purchased marker, and ids that need data are collected in downtemp. With
     * anything to download, restoreDone runs tagged Update and downloaddone shows newMessage at
     * the end; otherwise a summary dialog or the next controlProcessing step follows.
     */
    private void cangetupdates2(String  ptdcat , String  alstdate,String ptdstore) {

        logcat.debug(TAG,"cangetupdates2");

        updatecatstore(ptdcat);

        // get database version for comparison
        ArrayList<String> dbselect = db.getMultiCols("Select CompanyName, LureName, LureID, StoreID, Version, LastDate, Purchased From PTDdata where CompanyName != 'LSTDATE' order by LureID"); //lastdate is date not sequenced

        newMessage="";
        ArrayList<String> downtemp = new ArrayList<>();
        ArrayList<String> tempstore  = new ArrayList<>();
        ArrayList<String> tempstoreup  = new ArrayList<>();
        Boolean storedatenewer = false;
        String  update;
        String[] ptdnew = ptdstore.split("\\r?\\n");//..............................csv file downloaded from cloud
        // Only the first line of the store dates file is used; its first comma field,
        // datesplit[0], is the server date appended to changed and new rows.
        String storedb = alstdate.split("\\r?\\n")[0];//..............................the store dates
        String storedate = db.getlastdate();//.......................................date from local store
        boolean packages = false;
        boolean ten = false;
        boolean twenty = false;
        boolean thirty = false;
        boolean forty = false;
        int packcount = 0;
        // The highest owned package sets packcount, the version bound for new items: lifetime 9,
        // PT000040 5, PT000030 4, PT000020 3, PT000010 2.
        if(db.checkPurchase("PT000001").equals("1")) {
            packages = true;
            packcount=9;
        }else if(db.checkPurchase("PT000040").equals("1")) {
            forty = true;
            packcount = 5;
        }else if(db.checkPurchase("PT000030").equals("1")) {
            thirty = true;
            packcount = 4;
        }else if(db.checkPurchase("PT000020").equals("1")) {
            twenty = true;
            packcount = 3;
        }else if(db.checkPurchase("PT000010").equals("1")) {
            ten = true;
            packcount = 2;
        }

        String pss = db.checkPurchase("PS000001");
        boolean horton = false;
        if(pss.equals("1")){
           horton = true;
        }
        String[] datesplit= storedb.split(",");  // store date
        // Plain string comparison, so the server date counts as newer only when it sorts after the
        // local value.
        int chdate = datesplit[0].compareTo(storedate);  //..........................store date change compared to local store date
        StringBuilder upc = new StringBuilder();  //........(For fetching updated objects)
        StringBuilder addc = new StringBuilder();  //.....(For fetching new objects)
        String[] local;

        if(chdate >0){
            storedatenewer = true;   //server store date is newer than the local store date
        } ;


        for(int i =0;i<ptdnew.length;i++){  // loop through downloaded csv ie PTDStore.csv ........................... match new records with local store
            String nodatemarker = "xxxxxxxxxxx";
            //check which are not found instock versions and track versions for fetching needed objects
            local = ptdnew[i].split(",",-1);  //from cloud
            if(local.length >4) {
                String localdate = local[5];//new date
                String localstoreid = local[2];
                String localversion = local[3];
                boolean present = false;
                for (int j = 0; j < dbselect.size(); j++) {                                       //compare to local
                    // Local rows are caret-joined: 0 CompanyName, 1 LureName, 2 LureID, 3 StoreID,
                    // 4 Version, 5 LastDate, 6 Purchased.
                    String[] local2 = dbselect.get(j).split("\\^",-1);  // Outer Loop through all objects and look for matching StoreIDs
                    String ltemp2 = local2[5];//last date
                    String sstore2 = local2[2];//StoreID
                    String purch = local2[6];
                    if (sstore2.equals(localstoreid)) {  //search for matching object
                        // found so check versions of object
                        int pos = ltemp2.compareTo(localdate);
                        int nodate = nodatemarker.compareTo(localdate);
                        int texlen = String.valueOf(ltemp2.length()).compareTo(String.valueOf(localdate.length()));
                        boolean upstream = false;
                        // The local copy counts as current when its date sorts at or after the csv
                        // date and either both dates have the same length or the csv date is
                        // shorter than 11 characters, or when the csv date equals the marker
                        // xxxxxxxxxxx. Example: local 0005 against csv 0004 is current; against
                        // csv 0006 it is not.
                        if ((pos > -1 & (texlen == 0 | (localdate.length() < 11))) | (nodate == 0)) {  // local copy is current
                            upstream = true;
                        }
                        // Because & binds tighter than |, a row differs when the company differs,
                        // the name differs (ignored for PS000001), the version differs (ignored
                        // for All Packages rows), csv field 4 differs from StoreID, or the date
                        // check failed.
                        if (!local2[0].equals(local[0]) | (!local2[1].equals(local[1])) & (!sstore2.equals("PS000001")) | (!local2[4].equals(local[3])) & (!local2[0].equals("All Packages")) | (!local2[3].equals(local[4])) | (!upstream)) {  //not the same object
                            // Purchased rows at or above PT000999 are queued for download again so
                            // their data follows the changed entry.
                            if(purch.equals("1") && sstore2.compareTo("PT000999") > -1) {
                                downtemp.add(local2[2]);  // object was already installed but may need to be updated
                           }
                            tempstoreup.add(ptdnew[i] + "," + datesplit[0]);  //..........captures updated stuff to run through datamigration
                            // Aggregate rows are still updated but left out of the list shown to
                            // the user.
                            if ((!local[0].equals("All Lines")) & (!local[0].equals("All Packages")) & (!local[0].equals("All Subscriptions"))) {
                              upc.append(local[0]).append(" ").append(local[1]).append("\n");
                            }
                         }
                            // Removing the match shrinks later searches, and pushing j to the new
                            // size ends this scan.
                            dbselect.remove(j);
                           j = dbselect.size();  // if object is found then dont need to continue searching items for the same object but with different version->Escape-Move on
                           present = true;
                    }
                }
                if (!present) {
                    // new object found
                    // set purchased when covered by an owned package
                    String sold = "0";
                    // Versions compare as strings against packcount, so with PT000020 owned
                    // (packcount 3) new items of version 1 or 2 are marked 1 and queued for
                    // download, while version 3 stays 0.
                    if ((packages | ten | twenty | thirty | forty) && localversion.compareTo(String.valueOf(packcount)) < 0) {
                        sold = "1";
                    }
                    // Ids below PT001000 are marked 8 instead, which also keeps them out of the
                    // download list.
                    if (localstoreid.compareTo("PT001000") < 0) {
                        sold = "8";   // not a single lure
                    }
                    if(sold.equals("1")) {

                    downtemp.add(local[2]);

                    }
                    // Each new row is the csv line followed by the server date and the purchased
                    // marker.
                    tempstore.add(ptdnew[i] + "," + datesplit[0] + "," + sold);   // ..........................(Captures only the new objects to be added to local DB)
                    addc.append(local[0]).append(" ").append(local[1]).append("\n");
                }
            }
        }
        if (tempstoreup.size()>0){
            db.UpdatePTDstore(tempstoreup);
        }
        // The LSTDATE row keeps the last store date in its LureName column; getlastdate reads it
        // on the next run.
        if (storedatenewer){
            update = "Update PTDdata set LureName='" + datesplit[0] + "' where CompanyName = 'LSTDATE'";
            db.update(update);
        }
        if(addc.length()>0){
            newMessage = "The following are new Products\n\n" + addc;
            if(upc.length()>0){
                newMessage += "\n\n\n\n";
            }
        }

        if(upc.length()>0){
            newMessage += "The following Products have been updated\n\n" + upc;
        }
        if (tempstore.size()>0){
            //insert to permanent
            db.insertPTDstore(tempstore);
        }
        // With the subscription owned, every unpurchased item in its category is queued for
        // download.
        if (horton){
            //subscription active
            //list objects not purchased and add them to the downloads
            ArrayList<String> oty = db.getadditional("SELECT LureID as _id, LureName From PTDdata where LureID in (select LureID from PTDCAT LEFT OUTER JOIN PTDdata on PTDID = LureID where CATID = 'PS000001') and Purchased = 0 Order by _id, Purchased");
            if (oty.size() >0){
                for(int i=0;i<oty.size();i++){
                    local = oty.get(i).split("::");
                    downtemp.add(local[0]);
                }
            }
        }
        ArrayList<String> oty = db.getadditional("SELECT LureID as _id, LureName From PTDdata where LureID > 'PT001000' and Purchased = 1 and DepthData = null");
        if (oty.size() >0){
            for(int i=0;i<oty.size();i++){
                local = oty.get(i).split("::");
                downtemp.add(local[0]);
            }
        }
        // Downloads start here and newMessage stays set, so the summary appears when downloaddone
        // finishes the batch.
        if (downtemp.size()>0){
            restoreDone(null, 0, downtemp, "Update");
        }

        // Turns doubled single quotes in the collected names back into single ones for display.
        newMessage = newMessage.replaceAll("''", "'");

        // Nothing to download but something changed: the summary is shown, its Done button
        // continues the flow, and package state is reset to the highest owned tier.
        if ((newMessage.length()>0) & (downtemp.size()<1)){
            rm.add("New/Updated Lures::" + newMessage + "::Done::");
            showAlertUIThread();
            newMessage="";
            if(packages) db.resetpackages("PT000001");
            else if(forty) db.resetpackages("PT000040");
            else if(thirty) db.resetpackages("PT000030");
            else if(twenty) db.resetpackages("PT000020");
            else if(ten) db.resetpackages("PT000010");
            else db.resetpackages("PT050300");

        }else if(downtemp.size()<1) {   // there is no change then proceed
            // No changes and no downloads, so the flow moves straight to the next stage.
            controlProcessing("doneUpdatingStore","","","");
        }


        logcat.debug(TAG,"Done with store updates");
    }

    /**
     * Posts showAlertbox to the UI thread unless the activity is finishing, so code running off
     * the UI thread can still raise dialogs.
     */
    public void showAlertUIThread(){
        logcat.debug(TAG, "showAlertUIThread ");
        if(!isFinishing()) {
            runOnUiThread(this::showAlertbox);
        }
    }

    /**
     * Shows the head of the rm queue when no dialog is up. Entries split on "::", and String.split
     * drops trailing empty strings, so "Restore::text::OK::" yields three parts and gets no
     * negative button while "Special::text::Ok::Cancel" yields four. Each button clears alshow and
     * shows the next queued entry; the positive button first acts on the dialog title.
     */
    public void showAlertbox(){
        logcat.debug(TAG, "showalertbox");
        if( !alshow & (rm.size() > 0) & !activity.isFinishing()) {
            alshow = true;
            String[] aler = rm.get(0).split("::");
            rm.remove(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final EditText userInput = new EditText(context);
            userInput.setHint("enter code");
            builder.setTitle(aler[0]);
            String title = aler[0];
            builder.setMessage(aler[1]);
            // Only the Special dialog shows the code field, but the field exists for every dialog
            // so the positive handler can read it.
            if (aler[0].equals("Special")) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                userInput.setLayoutParams(lp);
                builder.setView(userInput);
            }
            if (aler.length > 3) {
                // The negative button also cancels a pending special-code purchase.
                builder.setNegativeButton(aler[3], (dialog, which) -> {
                    specialInput = "NO";
                    alshow = false;
                    if (rm.size() > 0) {
                        showAlertbox();
                    }
                });
            } else builder.setNegativeButton("", null);

            builder.setPositiveButton(aler[2], (dialog, which) -> {
                alshow=false;
                       switch(title) {
                           case "Additional Lures":
                               // Rebuilds the product id from the saved LureID: PT000020 gives
                               // 000020, PT000001 gives lifetime_member, PT000010 gives version_1,
                               // and PS000001 has no PT to remove and becomes ps000001.
                               saveLastSku = saveLastSku.replaceAll("PT","").toLowerCase();

                               if(saveLastSku.equals("000001")){ saveLastSku = "lifetime_member"; }else if(saveLastSku.equals("000010")){saveLastSku = "version_1";}
                               buyButtonClicked(saveLastSku, 0, 0);
                               break;
                           case "Special":
                               String code = userInput.getText().toString();
                               logcat.debug(TAG, "On ok special =" + code);
                               specialCode = code.trim();
                               // The code itself is used as the file name; a successful reply goes
                               // to processsp, and an error queues the Special prompt again.
                               getObjectsFromWeb("https://data.app.example/PTDApp/V5.2prod//migration2/", code.trim(),null, null,"alertbox");
                               break;
                           case "Purchases":
                               ArrayList<String> downtemp = new ArrayList<>();
                            // Turns product ids back into digit form so restoreDone can rebuild
                            // the store id, e.g. version_1 gives 000010 and then PT000010.
                            switch (saveLastSku){
                                case "version_1":
                                    saveLastSku = "000010";
                                  break;
                                case "lifetime_member":
                                    saveLastSku = "000001";
                                    break;
                            }
                               logcat.debug(TAG, "Savelastsku=" + saveLastSku+" length="+saveLastSku.length());
                               logcat.debug(TAG, "saveLastSku=" + saveLastSku);
                               downtemp.add(saveLastSku);
                               restoreDone(null, 0, downtemp, "Alert");
                               break;
                           case "Crappie Subscription":
                           case "New/Updated Lures":
                            // Both notices resume the staged flow when acknowledged.
                            controlProcessing("doneUpdatingStore","","","");
                            break;
                       }
                    // Shows the next queued dialog at once instead of waiting for another
                    // showAlertUIThread call.
                    if (rm.size() > 0) {
                        showAlertbox();
                    }


            });
            al = builder.create();
            al.show();
        }
    }

    /**
     * Turns the server's reply to a special code into a product id and starts its purchase:
     * PS000001 becomes ps000001, and other ids lose their two-letter prefix, e.g. PT000020 gives
     * 000020. specialInput is still YES at this point, so restoreDone handles the resulting
     * purchase as a special one.
     */
    private void processsp(String sp){
        if (sp.equals("PS000001")){
            sp = sp.toLowerCase();
        }else sp =sp.substring(2).toLowerCase();
        logcat.debug(TAG, "Purchase for =" + sp);
        buyButtonClicked(sp, 0, 0);

    }

}
