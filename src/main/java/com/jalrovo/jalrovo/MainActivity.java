/*
 * Shows the user's purchased lures in an expandable list, grouped by company for the chosen
 * category, or lists the categories themselves, using the local DBQuery database. At start it
 * reads saved preferences, opens the database and, when online, fetches a notification file and an
 * update-date file with Volley; the responses queue "title::message" strings in rm, which
 * showAlertbox shows one dialog at a time. Group expand state lives both in the database and in
 * companyExpand, and reloadinprogress keeps the list's own expand and collapse calls from being
 * written back. A BillingManager may be created in onResume, and its callbacks lead to
 * validatesubpurch, which matches the database's purchase flags against the saved subscription
 * flag.
 */
package com.jalrovo.jalrovo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrovo.jalrovo.Database.DBQuery;
import com.jalrovo.jalrovo.Database.NetworkQuery;
import com.jalrovo.jalrovo.Database.NetworkTask;
import com.jalrovo.jalrovo.adapter.ExpandableListViewAdapter;
import com.jalrovo.jalrovo.billing.BillingManager;
import com.jalrovo.jalrovo.billing.BillingProvider;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BillingProvider so the BillingManager can hand results back through billingReady and
 * billingUpdated.
 */
public class MainActivity extends AppCompatActivity implements BillingProvider {

    private NetworkQuery networkQuery;

    private static final String TAG = "MainActivity";

    /**
     * Lure name to its Favorite column value; the same map is handed to the adapter, so later
     * putAll calls show up in the list.
     */
    private HashMap<String, String> lureFavorite;
    /**
     * Company name to its Expand flag, "1" for open and "0" for closed; initListData reads it and
     * updateexp keeps it in step with the database.
     */
    private HashMap<String, String> companyExpand;

    /**
     * actioncall holds the screen mode ("Generic", "CATLISTS", "Expand", "INFO" or "Store");
     * reloadinprogress is "Y" only while initListData expands or collapses groups itself.
     */
    public  String expandpref,infonotify,actioncall,versionpref,reloadinprogress;
    private UserSharedPreferences sharedPref;

    private ExpandableListView expandableListView;
    private ExpandableListViewAdapter expandableListViewAdapter;

    private Context context;


    private DBQuery db;


    /**
     * These two instances are shared with the adapter, so they are cleared and refilled in place
     * rather than replaced.
     */
    private List<String> listDataGroup;
    private HashMap<String, List<String>> listDataChild;


    /**
     * Group and child index of the last lure opened, kept as strings; "0" means there is nothing
     * to restore.
     */
    private String lastposition,lastchildposition;
    private BillingManager mBillingManager;

    /**
     * Queue of pending alerts, each "title::message", taken from the front by showAlertbox.
     */
    private final ArrayList<String> rm = new ArrayList<>();
    /**
     * True while an alert dialog is on screen, so a second one is not opened over it.
     */
    private Boolean alertshow = false;
    private String currentcategory;
    /**
     * Last notification response; once it is non-empty, getinfonotify does not fetch again.
     */
    private String infotext = "";

    /**
     * Set in onCreate so the first onResume does not reload the list a second time; initListData
     * sets it back to false.
     */
    private boolean skipinitlistdata = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        SSLParameters param  = null;
        try {
            param = SSLContext.getDefault().getDefaultSSLParameters();
        } catch (NoSuchAlgorithmException e1) {
        }
        param.getProtocols();
        try {
                // Updates the security provider through Play services; any failure here is only
                // logged and startup carries on.
                ProviderInstaller.installIfNeeded(getApplicationContext());
                SSLContext sslContext;
                // Builds a TLSv1.3 context with the default key and trust managers and makes an
                // engine from it.
                sslContext = SSLContext.getInstance("TLSv1.3");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();

        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            logcat.debug(TAG,"Error google play install");

        }

        // Used later by validatesubpurch to register the user.
        networkQuery = new NetworkQuery(this.context);
        // Defaults that myprefs replaces with the saved positions.
        lastposition = "0";
        lastchildposition = "0";
        logcat.debug(TAG,"In onCreate");
        //Assume the start of the app that we are in a generic action
        actioncall = "Generic";
        //Set shared preferences
        myprefs();

        //Open the PTD database
        db = new DBQuery(this);
        // Needs versionpref, so myprefs must run before this line.
        db.open(versionpref);
        // The version is saved after opening, so the next launch passes "5.2" to db.open.
        sharedPref.setStr("Version","5.2");
        //If we are online the check the updates
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            //Check notifications
            getinfonotify();
            //Check for updates
            checkupdates();
        }

        // initViews must come first because initObjects attaches the adapter to the list view;
        // initObjects must come before initexpfav because it creates the maps that initexpfav
        // fills.
        initViews();

        initObjects();

        initexpfav();

        //Skip initListData when resume in running
        skipinitlistdata = true;

        //Initialize the list data
        initListData();

        //The list of listeners
        initListeners();

        //Set up the bottom navigation
        setupBottomNavigationView();
    }

    @Override
    protected void onDestroy() {
        logcat.debug(TAG,"In OnDestroy");
        // The database is closed here and also in onStop.
        db.close();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onStop() {
        logcat.debug(TAG,"In onStop");
        db.close();
        super.onStop();
        getDelegate().onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        logcat.debug(TAG,"In onResume");
        // Every resume after the first reloads the list from the database so changes made on other
        // screens show up.
        if (!skipinitlistdata) {
            actioncall = "Generic";
            // Cleared in place because the adapter holds these same objects.
            listDataGroup.clear();
            listDataChild.clear();
            myprefs();
            initexpfav();
            initListData();
            // Scrolls back to the last lure opened; a bad saved index is caught and logged.
            if (!lastposition.equals("0")) {
                try {
                    expandableListView.setSelectedChild(Integer.parseInt(lastposition), Integer.parseInt(lastchildposition), true);

                } catch (Exception e) {
                    logcat.debug(TAG, "Error onResume =" + e.getMessage());
                }
            }
        }
        // The current time as a string; it is compared with the expiry date as text, so both must
        // use the format of Utils.dateToStringDateTime.
        Date d = new Date();
        String sd = Utils.dateToStringDateTime(d);

        // A date far in the past is the default, so a missing expiry counts as already expired.
        String subExpereation = sharedPref.getStr("subExp","1900/01/01 at 23:59:59");
        // && binds tighter than ||, so a manager is built when the app has not synced, when an
        // expired subscription still has a transaction and the sub flag, when the saved app
        // version is not "V5.2.136", or when the saved OS SDK level differs from this device's.
        if (!sharedPref.getBool("syncWithServer") || subExpereation.compareTo(sd) < 0 && !sharedPref.getStr("transactionId","").equals("") && sharedPref.getBool("sub") || !sharedPref.getStr("appversion","").equals("V5.2.136") || !sharedPref.getStr("iOSVersion","").equals(""+ Build.VERSION.SDK_INT)) {
            //Get the billing manager and set this so the call backs get to the main activity
            mBillingManager = new BillingManager(this);
        }
    }
    /**
     * Sends one GET for preurl plus objname; the success handler picks its parser by file name, so
     * the notification file goes to checkinfonotify and every other file to checkupdates2, while
     * errors are only logged.
     */
    private void getObjectsFromWeb(String preurl, String objname) {
        logcat.debug(TAG, "getObjectsFromWeb");
        String URL = preurl+objname;
        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
        // One queue per request: its dispatcher threads stop once the request has finished.
        queue.addRequestFinishedListener(request -> queue.stop());
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                response -> {
                    if (objname.equals("androidinfonotify.txt")) {
                        checkinfonotify(response);
                    } else {
                        checkupdates2(response);
                    }
                    logcat.debug(TAG, "done");
                }, error -> logcat.debug(TAG,"That didn't work! Error Connecting to Internet"));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches the notification file only once per activity instance.
     */
    private void getinfonotify() {
        if (infotext.isEmpty())
            getObjectsFromWeb("https://files.lureapp.example/PTDApp/V5.2prod/Notify/V5.2/","androidinfonotify.txt");
    }

    private void checkupdates() {
        getObjectsFromWeb("https://files.lureapp.example/PTDApp/V5.2prod/","ALSTDATE.TXT");
    }

    /**
     * The first two characters are joined into "X.Y" and compared as text with "5.2"; for example
     * a response starting "53" gives "5.3", which is greater, so a New Version alert is queued.
     * The response must have at least two characters.
     */
    private void checkupdates2(String response){

        if ((( response.charAt(0))+"."+(response.charAt(1))).compareTo("5.2")>0) {
            String notifytitle = "New Version";
            String notifytext = "There is a new version available in the Play Store.  Please Update now";
            rm.add(notifytitle+"::"+notifytext);
            showAlertUiBox();
        }

        // The first field of the first line is a date compared as text with the newest date in the
        // database; if it is later, the info files are fetched again and an updates alert is
        // queued.
        String[] splitarray = response.split("\\r?\\n");
        String lastd = db.getlastdate();
        String[] alstdates = splitarray[0].split(",");
        if (alstdates[0].compareTo(lastd)>0) {
            downloadinfo();
            String notifytitle = "Updates Available";
            String notifytext = "There are new lure updates available.  Please go to the store page to recieve the updates";
            rm.add(notifytitle+"::"+notifytext);
            showAlertUiBox();
        }
    }

    /**
     * The response has the form "id%title%text"; the id is compared as text with the saved
     * infonotify. For example saved "4000000" and a response "4000001%Title%Body" give a newer id,
     * so the alert is queued and the new id saved.
     */
    public void checkinfonotify(String response) {
        infotext = response;
        logcat.debug(TAG,"In inforesponse");
        String[] itemsinfo = response.split("%");
        String currnotify = itemsinfo[0];
        if (infonotify.compareTo(currnotify)<0) {

            try {
                // If the title or text part is missing, the index error is caught before the id is
                // saved, so the same id is tried again next time.
                String notifytitle = itemsinfo[1];
                String notifytext = itemsinfo[2];
                rm.add(notifytitle + "::" + notifytext);
                showAlertUiBox();
                infonotify = currnotify;
                sharedPref.setStr("infonotify",currnotify);
                // A new notification also pulls a fresh copy of the info files.
                downloadinfo();
            } catch (Exception e) {
                logcat.debug(TAG,"Error getting infonotify");
            }
        }

    }


    //Set up the bottom navigation
    private void setupBottomNavigationView() {
        // Each menu item sets actioncall before acting, which later decides how group clicks are
        // handled.
        BottomNavigationView navigation = findViewById(R.id.navigationView);
        navigation.setOnItemSelectedListener(item -> {

            if (item.getItemId() == R.id.navigation_info) {
                item.setTitle("Info");
                actioncall = "INFO";
                launchMainInfo();
            }
            else if (item.getItemId() == R.id.navigation_expcoll) {
                    // Expand and collapse do nothing while the category list is shown.
                    if (!actioncall.equals("CATLISTS")) {
                        item.setTitle("Collapse All");
                        item.setIcon(R.drawable.ic_collapse_icon);
                        // The preference is always set to "0" here, so changeexp collapses every
                        // group.
                        expandpref = "0";
                        actioncall = "Expand";
                        sharedPref.setStr("Expand","0");
                        changeexp(expandpref);
                    }
            }
            else if (item.getItemId() == R.id.navigation_lists) {
                        // Switches the list to categories; picking a category is then done by
                        // expanding or collapsing its group.
                        listDataGroup.clear();
                        listDataChild.clear();
                        actioncall = "CATLISTS";
                        initListData();
            } else if (item.getItemId() == R.id.navigation_store) {
                item.setTitle("Store");
                actioncall = "Store";
                launchStore();
            }
            return true;
        });
    }


    public void launchMainInfo() {
        Intent midata = new Intent(this, MainInfo.class);
        startActivity(midata);
    }
    /**
     * The store page is opened only with a network connection; otherwise a toast is shown.
     */
    public void launchStore() {
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            Intent storeData = new Intent(this, StoreMain.class);
            startActivity(storeData);
        } else {
            Toast.makeText(this, "Please Check Your Internet Connection Before Going to Store Page", Toast.LENGTH_SHORT).show();
            Log.v("Home", "############################You are not online!!!!");
        }
    }

    /**
     * Looks up the lure's DepthData by name, with single quotes doubled for the SQL text, and
     * opens Trolling only when that lure has a non-null entry, saving the list position first so
     * onResume can return to it.
     */
    public void launchTrolling(String lurename,Integer position,Integer childposition) {
        logcat.debug(TAG,"In launch to trolling");

        //Get the data for the lure they selected
        String mquery = "SELECT LureName as _id, DepthData From PTDdata" +" where LureName = "+"'"+ (lurename.contains("'")?lurename.replaceAll("'","''"):lurename)+"'"+" Order by _id";
        HashMap<String,String> depthdata = new HashMap<>(db.gethash(mquery));
        try {
            if (depthdata.get(lurename)!=null) {
                //Set the last position in the list that they viewed
                sharedPref.setStr("lastposition",String.valueOf(position));
                sharedPref.setStr("lastchildposition",String.valueOf(childposition));
                Intent pd = new Intent(this, Trolling.class);
                pd.putExtra("lure selected", lurename);
                startActivity(pd);
            }
        } catch (Exception e) {
            // Any exception in the lookup or launch is treated as missing lure data and queues an
            // alert.
            rm.add("Lure Data::The lure data needs to be re-downloaded.  Please go to store page and restore purchases");
            showAlertUiBox();
        }
    }

    //Get the settiongs from the app preferences
    private void myprefs() {
        //Get the app version, the expand setting, and the last date we checked for info/alerts
        sharedPref = new UserSharedPreferences(this);
        // "DEFAULT" marks a key that was never saved; each such value is replaced below with a
        // starting value, which is also saved.
        versionpref = sharedPref.getStr("Version", "DEFAULT");
        expandpref = sharedPref.getStr("Expand", "DEFAULT");
        infonotify = sharedPref.getStr("infonotify", "DEFAULT");
        lastposition = sharedPref.getStr("lastposition","DEFAULT");
        lastchildposition = sharedPref.getStr("lastchildposition","DEFAULT");
        currentcategory = sharedPref.getStr("Category","All Lures");
        logcat.debug(TAG,"Version "+versionpref);
        // With no saved version the app is treated as new: the version starts at "1.0" and the
        // info files are downloaded.
        if (versionpref.equals("DEFAULT")) {
            versionpref = "1.0";
            sharedPref.setStr("Version","1.0");
            downloadinfo();
        }

        if (infonotify.equals("DEFAULT")) {
            // Starting notification id; a server id must compare higher as text to be shown.
            infonotify = "4000000";
            sharedPref.setStr("infonotify","4000000");
        }

        if (expandpref.equals("DEFAULT")) {
            expandpref = "0";
            sharedPref.setStr("Expand","0");
        }
        if (lastposition.equals("DEFAULT")) {
            lastposition = "0";
            sharedPref.setStr("lastposition","0");
        }
        if (lastchildposition.equals("DEFAULT")) {
            lastchildposition = "0";
            sharedPref.setStr("lastchildposition","0");
        }
        logcat.debug(TAG,"Version "+versionpref);
        logcat.debug(TAG,"Expand "+expandpref);
        logcat.debug(TAG,"Catselected"+currentcategory);
    }

    //Get the startup info files and download to the app data directory
    private void downloadinfo(){


        // Starts one thread per file so the five downloads run side by side; nothing waits for
        // them or orders them.
        NetworkTask nt = new NetworkTask(this);
        Thread t = new Thread(() -> nt.getData(MainActivity.this,MainActivity.this,
                "androidinfotrolling.txt", TAG));
        t.start();

        Thread t1 = new Thread(() -> nt.getData(MainActivity.this,MainActivity.this,
                "androidinfostore.txt", TAG));
        t1.start();

        Thread t2 = new Thread(() -> nt.getData(MainActivity.this,MainActivity.this,
                "androidinfocompany.txt", TAG));
        t2.start();

        Thread t3 = new Thread(() -> nt.getData(MainActivity.this,MainActivity.this,
                "PT050300.png", TAG));
        t3.start();

        Thread t4 = new Thread(() -> nt.getData(MainActivity.this,MainActivity.this,
                "list.csv", TAG));
        t4.start();
    }


    public void initViews(){
        logcat.debug(TAG,"In initViews()");
        expandableListView = findViewById(R.id.expandableListView);


    }

    private void initListeners(){
        logcat.debug(TAG,"In initListeners()");
        //Excute when a lure is selected
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Kept in memory so onResume can scroll back to this lure.
            lastposition = String.valueOf(groupPosition);
            lastchildposition = String.valueOf(childPosition);
            // The child list is found by the group name at groupPosition, then the lure by
            // childPosition.
            List<String> lures = listDataChild.get(
                    listDataGroup.get(groupPosition));
            String lure = lures.get(childPosition);

            //Launch the trolling activity with the selected lure
            launchTrolling(lure,groupPosition,childPosition);
            // Returning false leaves the click unconsumed.
            return false;
        });
        //Executed when a group is expanded
        expandableListView.setOnGroupExpandListener(groupPosition -> {
            //If this is the category list
            if (actioncall.equals("CATLISTS")) {
                // In category mode, opening or closing any group selects that category and reloads
                // the list with it.
                String catselect = listDataGroup.get(groupPosition);
                //Set the category selected for use.
                sharedPref.setStr("Category",catselect);
                currentcategory = catselect;
                //Load the newly selected category into the list
                changecat();
            } else {
                // Only changes made by the user are saved; while initListData is setting groups,
                // reloadinprogress is "Y".
                if (reloadinprogress.equals("N")) {
                    //Update the database when they change the expand for a company
                    updateexp(listDataGroup.get(groupPosition), "1");
                }
            }
        });
        expandableListView.setOnGroupCollapseListener(groupPosition -> {
            //If this is the category list
            if (actioncall.equals("CATLISTS")) {
                //Set the category selected for use.
                String catselect = listDataGroup.get(groupPosition);
                //Set the category selected for use.
                sharedPref.setStr("Category",catselect);
                currentcategory = catselect;
                //Load the newly selected category into the list
                changecat();
            } else {
                if (reloadinprogress.equals("N")) {
                    //Update the database when the company list is closed
                    updateexp(listDataGroup.get(groupPosition), "0");
                }
            }
        });

    }

    //Update the expand database when the company list is collapsed or expanded
    public void updateexp(String company,String setting) {
        // Single quotes are doubled so the name fits inside the quoted SQL string.
        String escaped = company;
        if (company.contains("'")) {
            escaped = company.replaceAll("'", "''");
        }
        logcat.debug(TAG,"Updateexp lure="+escaped+" newsetting="+setting);
        String updcmd;
        // Sets the flag on every row of the company, and the map entry below is then reapplied by
        // the next initListData.
        updcmd = ("Update PTDdata Set Expand ='"+setting+"'" +" WHERE CompanyName ='"+escaped+"'");
        db.update(updcmd);
        companyExpand.put(company,setting);
    }



    /**
     * Chooses from the expandpref field, which the caller sets beforehand; collapsing an expanded
     * group fires the collapse listener, which saves "0" for that company.
     */
    public void changeexp(String value) {
        //Change the expand default for all companys
        logcat.debug(TAG,"In changeexp value="+value);
        int count = expandableListViewAdapter.getGroupCount();
        for (int i = 0; i <count; i++){
            if (expandpref.equals("0")) {
                expandableListView.collapseGroup(i);
            } else {
                expandableListView.expandGroup(i);
            }
        }
        expandableListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Returns to company mode and reloads using the currentcategory that the caller has just set.
     */
    public void changecat(){
        //Load the newly selected category
        logcat.debug(TAG,"In changecat ");
        listDataGroup.clear();
        listDataChild.clear();
        actioncall = "Generic";
        initListData();
    }

    /**
     * The adapter gets the very list, map and favorites objects that the other methods later
     * change.
     */
    private void initObjects() {
        logcat.debug(TAG,"In initobjects");
        lureFavorite = new HashMap<>();
        companyExpand = new HashMap<>();
        initListVars();
        expandableListViewAdapter = new ExpandableListViewAdapter(this, listDataGroup, listDataChild,lureFavorite);
        expandableListView.setAdapter(expandableListViewAdapter);
    }

    private void initListVars() {
        logcat.debug(TAG,"In initListVars");
        listDataGroup = new ArrayList<>();
        listDataChild = new HashMap<>();
    }

    //Get a list of which lures are favorite
    private void initexpfav() {
        logcat.debug(TAG, "In initexpfav()");
        // Both queries merge into the maps without clearing them, so keys are only added or
        // overwritten; they cover lures with Purchased = 1 and a LureID between the two bounds.
        lureFavorite.putAll(db.gethash("SELECT LureName as _id, Favorite From PTDdata" + " where LureID > 'PT000999' and LureID < 'PT999999'" + " and Purchased = 1" + " Order by _id"));
        companyExpand.putAll(db.gethash("SELECT distinct(CompanyName) as _id, Expand From PTDdata" + " where LureID > 'PT000999' and LureID < 'PT999999'" + " and Purchased = 1" + " Order by _id"));
    }

    /**
     * In category mode the groups are category descriptions; otherwise they are the company names
     * for currentcategory.
     */
    private void initListData() {
        logcat.debug(TAG, "In initListData()");
        List<String> datalist;
        //If this is category
        if (actioncall.equals("CATLISTS")) {
            //Load the categories data
            datalist = db.genericlist("select distinct(CATDESC) as _id from PTDCat LEFT OUTER JOIN PTDdata on PTDID = LureID where Purchased = 1 or CATID < 'CAT000100' ORDER BY CATID");
        } else {
            //Load the selected category company names, get the category selected by user
            datalist = db.getCompany(currentcategory);
        }
        listDataGroup.addAll(datalist);

        // Each group's children come from db.getLures with the group name and the current
        // category, stored under the group name.
        for (int i = 0; i < listDataGroup.size(); i++) {
            String company = listDataGroup.get(i);
            //Load the lures from the database
            List<String> lures = new ArrayList<>(db.getLures(company,currentcategory));
            listDataChild.put(company, lures);
        }
        expandableListViewAdapter.notifyDataSetChanged();
        // Marks the expand and collapse calls below as the list's own, so the listeners do not
        // write them to the database.
        reloadinprogress = "Y";
        if (!actioncall.equals("CATLISTS")) {
            //imp code to expand/collapse
            for (int i = 0; i < listDataGroup.size(); i++) {
                String company = listDataGroup.get(i);
                // A company with no saved flag starts collapsed.
                String expi = companyExpand.get(company);
                if (expi!=null) {
                    if (expi.equals("1")) {
                        expandableListView.expandGroup(i);
                    } else {
                        expandableListView.collapseGroup(i);
                    }
                } else {
                    expandableListView.collapseGroup(i);
                }
            }
        }
        reloadinprogress = "N";
        BottomNavigationView navigation = findViewById(R.id.navigationView);
        // Index 1 is the expand/collapse item and index 2 the lists item in the bottom menu.
        navigation.getMenu().getItem(1).setTitle("Collapse all");
        //Favorites category
        if (currentcategory.equals("Favorites")) {
            navigation.getMenu().getItem(2).setTitle("Lists");
            this.setTitle("Favorite Lures - PTD V5.2.136");
        } else {
            navigation.getMenu().getItem(2).setTitle("Lists");
            this.setTitle(currentcategory+" - PTD V5.2.136");
        }
        expandableListViewAdapter.notifyDataSetChanged();
        // From here on, onResume reloads the list.
        skipinitlistdata = false;
    }


    /**
     * Alerts are queued from network callbacks, and this posts the dialog to the UI thread.
     */
    public void showAlertUiBox() {
        this.runOnUiThread(this::showAlertbox);
    }

    /**
     * Shows the front alert only when no dialog is up; each button clears alertshow and shows the
     * next queued alert, so the queue is worked through one dialog at a time.
     */
    public void showAlertbox() {
        //Show alerts that are not repeating
        if (!alertshow && rm.size()>0) {
            alertshow = true;
            // Only the first two "::" parts are used, so extra parts are ignored and a message
            // cannot contain "::".
            String[] rms = rm.get(0).split("::");
            rm.remove(0);
            String titletext = rms[0];
            String messagetext = rms[1];
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titletext);
            builder.setMessage(messagetext);
            // The New Version alert gets Cancel and an OK that opens the app's Play Store page.
            if (rms[0].equals("New Version")) {
                builder.setNegativeButton("Cancel",(dialog, which) -> {
                    alertshow = false;
                    if (rm.size() > 0) {
                        showAlertbox();
                    }
                });
                builder.setPositiveButton("OK",(dialog, which) -> {
                    //Go to the google play store to get the update
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String url = "https://play.google.com/store/apps/details?id=com.jalrovo.jalrovo&hl=en_US";
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    alertshow = false;
                    if (rm.size() > 0) {
                        showAlertbox();
                    }
                });

            } else {
                builder.setPositiveButton("OK",(dialog, which) -> {
                    alertshow = false;
                    if (rm.size() > 0) {
                        showAlertbox();
                    }
                });

            }
            AlertDialog alert = builder.create();
                alert.show();
        }
    }

    //Validates the subscription
    public void validatesubpurch () {
        //See if we have crappie purchased in the lures
        logcat.debug(TAG,"validatesubpurch ");
        // Both values are "1" or "0", so any difference means the database and the saved
        // subscription flag disagree.
        String getcrappie = db.checkPurchase("PS000001");
        String sub = ("" + (sharedPref.getBool("sub")?1:0));
        if (!getcrappie.equals(sub)) {
            // Subscription off while the database says purchased: queue an expiry alert, clear the
            // purchase on every lure in that category, set the two listed IDs, then reload the
            // list.
            if (!sharedPref.getBool("sub")) {
                //If they subscription expired and we have crappie set to purchased then change it.
                rm.add("Crappie Subscription::Your Crappie Subscription expired on " + sharedPref.getStr("subExp", "") + "  You may resubscribe at anytime by going to the store page::OK::");
                // Called directly because validatesubpurch already runs on the UI thread through
                // billingUpdated.
                showAlertbox();
                db.update("Update PTDdata Set Purchased = 0 where LureID in (select LureID from PTDCAT LEFT OUTER JOIN PTDdata on PTDID = LureID where CATID = 'PS000001')");
                db.update("Update PTDdata Set Purchased = 1 where LureID = 'PT050300'");
                db.update("Update PTDdata Set Purchased = 0 where LureID = 'PS000001'");
                changecat();
            } else {
                // Subscription on but its lures not yet purchased in the database: only the
                // download alert is queued.
                rm.add("Crappie Subscription::You subscribe to the Crappie Subscription but it has not been downloaded yet.  Please go to the store page and it will download::OK::");
                showAlertbox();
            }
        }

        // Registers the user off the main thread; on success it saves the uuid from the first JSON
        // object and sets syncWithServer, which removes one of onResume's reasons to build a
        // BillingManager.
        Thread t = new Thread(() -> {
            String regresults = networkQuery.registerUser(context, "validateSubPurchase");
            if (regresults.contains("Error")) {
                logcat.debug(TAG,"Error Registering user "+regresults);
            } else {
                try {
                    JSONArray jsonarray;
                    jsonarray = new JSONArray(regresults);
                    JSONObject ci = jsonarray.getJSONObject(0);
                    String myuuid = ci.getString("uuid");
                    sharedPref.setStr("uuid",myuuid);
                    sharedPref.setBool("syncWithServer", true);
                } catch (Exception e) {
                    logcat.debug(TAG,"Error parsing validatesubpurch"+e.getMessage());
                }
            }
        });
        t.start();
    }

    /**
     * Returns null when onResume did not create a manager.
     */
    @Override
    public BillingManager getBillingManager() {
        logcat.debug(TAG,"In getBillingManager");
        return mBillingManager;
    }

    /**
     * The purchase details are not used; each update only runs the check again on the UI thread.
     */
    @Override
    public void billingUpdated(List<Purchase> purchases, int responseCode, ArrayList<String> skuid,String what) {
            // Handle the result here
            this.runOnUiThread(this::validatesubpurch);
    }


    @Override
    public void billingReady() {
        // This is where we know the billing manager is ready for us to use it
        logcat.debug(TAG,"billingReady");
        // Once billing is ready, purchases are queried with the "checksubs" tag, and the result
        // comes back through billingUpdated.
        onManagerReady(this);
    }

    public void onManagerReady(BillingProvider billingProvider) {
        logcat.debug(TAG,"in onManagerReady");
        billingProvider.getBillingManager().queryPurchases("checksubs");
    }

}
