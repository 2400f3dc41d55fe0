/*
 * Shows trolling-depth wheels for one lure, chosen by the name in the launching intent: a
 * feet-down wheel, a feet-back wheel and a speed wheel, plus a line-type popup and a dark-mode
 * switch. getluredata loads the lure's DepthData and last saved wheel positions from PTDdata.
 * expandnames turns DepthData into per-line-type lists of feet out, depths and speeds. setupscreen
 * loads the current line type and speed into the wheel ranges and labels. Moving one wheel runs
 * resetwheels, which moves the other to the matching breakpoint through scrollwheels, and
 * onDestroy writes the positions back so the next visit restores them.
 */
package com.jalrovo.jalrovo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalrovo.jalrovo.Database.DBQuery;
import com.jalrovo.jalrovo.Database.NetworkTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Trolling extends AppCompatActivity {
    private static final String TAG = "PTD/Trolling";
    /**
     * Its value is a position counted from the first depth label, not the depth itself;
     * scrollwheels maps it to a disftout index.
     */
    private NumberPicker feetdownpick;
    private NumberPicker feetbackpick;
    private NumberPicker speedpick;
    Button dislinetype;

    PopupWindow popupWindowPTD;
    /**
     * Entries are "name::index"; PTDAdapter splits them again.
     */
    private String[] popUpContents;

    private ImageView lureimage;
    private Switch darkmode;
    private TextView trollingheader;

    /**
     * Key of the lure's PTDdata row; also names the cached image "<LureID>.png".
     */
    private String LureID;
    private String lurename;

    /**
     * LureID mapped to DepthData, as returned by the lure-name query.
     */
    private HashMap<String,String> luredata;
    /**
     * lineTypes, kftout, kftdeep and kMPH are parallel lists indexed by lineselected. A kftout or
     * kftdeep entry holds one comma list per speed, joined by ":". A kMPH entry holds speed labels
     * joined by ":", or "&" when the line type has none.
     */
    private ArrayList<String> lineTypes;
    private ArrayList<String> kftout;
    private ArrayList<String> kftdeep;
    private ArrayList<String> kMPH;
    /**
     * Split comma lists for the current line type and speed; index k pairs feet out disftout[k]
     * with depth label disftdeep[k].
     */
    private String [] disftout;
    private String [] disftdeep;

    /**
     * Zero-based speed index; the speed wheel shows it plus one.
     */
    private int mphselected;
    int lineselected;
    int feetdownselected;
    /**
     * feetdownselected 99999 means no saved position was loaded.
     */
    int feetbackselected;

    /**
     * Each flag is 1 while its wheel is scrolling and 0 otherwise; the value-change listeners act
     * only at 0.
     */
    private int fdidle;
    private int fbidle;
    private int spidle;
    /**
     * "0" for the light theme, "1" for dark.
     */
    private String DarkModepref;
    private NetworkTask networkTask;
    private UserSharedPreferences sharedPref;
    private DBQuery db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates anything, so the preference is read
        // first.
        myprefs();
        if(DarkModepref.equals("0")){ setTheme(R.style.AppThemeLight); }else{ setTheme(R.style.AppThemeDark); }
        super.onCreate(savedInstanceState);

        networkTask = new NetworkTask(this);

        setContentView(R.layout.activity_trolling);

        lurename = getIntent().getStringExtra("lure selected");
        logcat.debug(TAG,"lure selected ="+ lurename);
        db = new DBQuery(this);

        // Defaults that getluredata overwrites from the saved Picker value.
        lineselected=0;
        mphselected=0;

        // Order matters. getluredata sets LureID and luredata for expandnames, which builds
        // lineTypes for setuppopup and setupscreen. setupscreen uses the mphselected and
        // lineselected values loaded just before.
        setupviews();
        getluredata();
        expandnames();
        setuppopup();
        setupscreen();
        setuplisteners();
        if(DarkModepref.equals("1")) {
            // Detaching first keeps setChecked from firing the listener, which would save the
            // preference and restart the activity; setuplisteners reattaches it.
            darkmode.setOnCheckedChangeListener(null);
            darkmode.setChecked(true);
            setuplisteners();
            darkmode.setTextColor(ContextCompat.getColor(this, R.color.yellow));
        }else {
            darkmode.setTextColor(ContextCompat.getColor(this, R.color.black));
        }

        if(feetdownselected == 99999) {
            // Starts at half the last depth label: depths up to 20 give wheel value 10, and feet
            // back is then matched to it.
            int middledisftdeep = Integer.parseInt(disftdeep[disftdeep.length -1]);
            feetdownpick.setValue(middledisftdeep/2);
            // The wheel keeps the value inside its range.
            scrollwheels("FB",feetdownpick.getValue());
        }else {
            // Speed wheel values start at 1, so the zero-based index is shifted up.
            speedpick.setValue(mphselected+1);
            dislinetype.setText(lineTypes.get(lineselected));
            feetdownpick.setValue(feetdownselected);
            feetbackpick.setValue(feetbackselected);
        }
    }
    private void myprefs(){
        sharedPref = new UserSharedPreferences(this);
        // "DEFAULT" means nothing is stored yet; the light value "0" is then saved so later reads
        // find it.
        DarkModepref = sharedPref.getStr("DarkMode","DEFAULT");

        if(DarkModepref.equals("DEFAULT")){
            DarkModepref = "0";
            sharedPref.setStr("DarkMode", DarkModepref);
        }
        logcat.debug(TAG,"DarkMode "+ DarkModepref);
    }
    @Override
    protected void onDestroy() {
        logcat.debug(TAG, "In OnDestroy");
//    Query to update the Database field Picker in the PTDdata table
//    This sets the values selected for each lure upon exit
        String feetdown = String.valueOf(feetdownpick.getValue());
        String feetback = String.valueOf(feetbackpick.getValue());
        String MPH = String.valueOf(mphselected);
        String LineType = String.valueOf(lineselected);
        // Saved as feetdown:feetback:mph:linetype, e.g. "3:45:1:0". getluredata splits it in the
        // same order. feetdown is the wheel value, not its depth label.
        String DDValue = feetdown+":"+feetback+":"+MPH+":"+LineType;
        String query = "Update PTDdata Set Picker ='"+DDValue+"' where LureID='" +LureID + "'";
        db.update(query);
        logcat.debug(TAG,"Feetback="+feetdown+" mph="+MPH+" linetype="+LineType);

        db.close();
        super.onDestroy();
        getDelegate().onDestroy();
    }
    @Override
    protected void onStop() {
        logcat.debug(TAG, "In onStop");
        db.close();
        super.onStop();
        getDelegate().onStop();
    }
    private void setupviews(){
        logcat.debug(TAG,"In setupviews");
        feetdownpick = findViewById(R.id.numberPicker0);
        feetbackpick = findViewById(R.id.numberPicker2);
        speedpick = findViewById(R.id.numberPicker1);

        lureimage = findViewById(R.id.imageView);
        darkmode = findViewById(R.id.darkmode);
        trollingheader = findViewById(R.id.textView);
        dislinetype = findViewById(R.id.button);
    }

    private void setuppopup(){
        List<String> contentsASList = new ArrayList<>();

        for (int i = 0; i < lineTypes.size(); i++) {
            // The index follows "::" so the adapter can tag each row with its line-type index.
            String entry = lineTypes.get(i) + "::" + i;
            contentsASList.add(entry);
        }
//        Array list to string array setup
        popUpContents = contentsASList.toArray(new String[0]);
        popupWindowPTD = popupWindowPTD();
    }

    private void setupscreen(){
        logcat.debug(TAG,"In setupscreen");
        String filetoget = LureID+".png";
        // With no cached image, the bundled splash shows now and "<LureID>.png" is fetched on a
        // worker thread. It is swapped in on the UI thread unless the result text contains
        // "Error".
        if(!new File(getCacheDir() + "/" + filetoget).exists()) {
            try {
                lureimage.setImageBitmap(getBitmapFromAsset(this, "PTDsplash768x1024.jpg"));
            }catch (Exception e) {
                logcat.debug(TAG,"Error Could not load");
            }
            new Thread(() -> {
                String result = networkTask.getData(this, this, LureID + ".png",TAG);

                if(!result.contains("Error")) {
                    runOnUiThread(this::imagedownloaded);
                }
            }).start();

        }else {
            lureimage.setImageBitmap(BitmapFactory.decodeFile(getCacheDir() + "/" + LureID + ".png"));
        }

        trollingheader.setText(lurename);
        dislinetype.setText(lineTypes.get(lineselected));

        // feetback is the first marked feet-back value and feetbackAdd the step between marks (0
        // gives a single snap-weight mark). feetbackIndex is the next lead-core mark number, with
        // 0 meaning snap weight.
        int feetback=0;
        int feetbackIndex=0;
        int feetbackAdd=0;
        // Parses names like "x/50ft Snap Weight": the number before "ft" after the "/" is the snap
        // weight distance. A "Lead Core" name instead gets marks every 30 ft starting at 30. Text
        // after "ft" is required, or ftparts[1] throws.
        if(lineTypes.get(lineselected).contains("/") & (lineTypes.get(lineselected).contains("Snap Weight") | lineTypes.get(lineselected).contains("Lead Core"))) {
            // E.g. "Braid/50ft Snap Weight" gives "50ft Snap Weight", then ["50", " Snap Weight"],
            // so feetback is 50 with no step.
            String afterslash = lineTypes.get(lineselected).split("/")[1];
            String[] ftparts = afterslash.split("ft");
            if (!ftparts[1].contains("Lead Core")) {
                feetback = Integer.parseInt(ftparts[0].trim());
            }
            if (!ftparts[1].contains("Snap Weight")) {
                feetbackIndex = 1;
                feetbackAdd = 30;
                feetback += feetbackAdd;
            }
        }
//        Load the feetback and fdeep values
        if((feetback > 0) | (kMPH.size() > 0 )) {
            // Picks the comma list for the selected speed: "10,20,35:12,24,40" with mphselected 1
            // gives "12,24,40".
            String[] ftoutdot = kftout.get(lineselected).split(":");
            String[] ftdeepdot = kftdeep.get(lineselected).split(":");
            try {
                disftout = ftoutdot[mphselected].split(",");
                disftdeep = ftdeepdot[mphselected].split(",");
            } catch (Exception e) {
                logcat.debug(TAG,"Error "+ lineselected +" setupscreen "+ e.getMessage());
                disftout = ftoutdot[0].split(",");
                disftdeep = ftdeepdot[0].split(",");
            }
        }else {
            disftout = kftout.get(lineselected).split(",");
            disftdeep = kftdeep.get(lineselected).split(",");
        }

        // One label per foot from the first to the last feet out: "10,20,35" gives 35 - 9 = 26
        // labels, for 10 through 35.
        String[] values = new String[Integer.parseInt(disftout[disftout.length-1])-(Integer.parseInt(disftout[0])-1)];
        // Labels are cleared before the range changes, so the old label array is never paired with
        // the new range.
        feetdownpick.setDisplayedValues(null);
        feetdownpick.setMinValue(Integer.parseInt(disftdeep[0]));
        // One wheel position per depth that has data, labelled with that depth.
        feetdownpick.setMaxValue(Integer.parseInt(disftdeep[0]) + disftdeep.length - 1);
        feetdownpick.setDisplayedValues(disftdeep);
        feetdownpick.setOnValueChangedListener(onValueChangeListenerfdpick0);

        int loopindex = Integer.parseInt(disftout[0]);
        int ftout=0;
        int snapWeight=feetback;

        // Labels mark the snap-weight distance as "(SW) n". For lead core they mark every
        // feetbackAdd feet, as "(1c) 30", "(2c) 60" and so on. snapWeight advances by the step
        // after each hit, so a step of 0 marks only once.
        for(int i=0; i<Integer.parseInt(disftout[disftout.length-1])-(Integer.parseInt(disftout[0])-1); i++) {
            if(ftout+1 < disftout.length && Integer.parseInt(disftout[ftout+1]) == i+loopindex) {
                ftout++;
            }
            if(snapWeight == i+loopindex) {
                snapWeight+= feetbackAdd;
                if (feetbackIndex>0) {
                    values[i] = "(" + feetbackIndex + "c) " + (i + loopindex);
                    feetbackIndex+=1;
                }else {
                    values[i]="(SW) "+(i+loopindex);
                }
            }else {
                values[i]=String.valueOf(i+loopindex);
            }
        }

        feetbackpick.setDisplayedValues(null);
        // Feet-back wheel values equal the feet themselves, so disftout entries and saved feet
        // back are used as values directly.
        feetbackpick.setMinValue(Integer.parseInt(disftout[0]));
        feetbackpick.setMaxValue(Integer.parseInt(disftout[disftout.length-1]));
        feetbackpick.setDisplayedValues(values);
        feetbackpick.setOnValueChangedListener(onValueChangeListenerfbpick2);

        speedpick.setDisplayedValues(null);
        speedpick.setMinValue(1);
        // A "." means the entry holds speed labels such as "2.5:3.0". The "&" placeholder has
        // none, so one "N/A" position is shown, which maps to speed index 0.
        if(kMPH.get(lineselected).contains(".")) {
            String [] speeds = kMPH.get(lineselected).split(":");
            speedpick.setMaxValue(speeds.length);
            speedpick.setDisplayedValues(speeds);
        }else {
            speedpick.setMaxValue(1);
            speedpick.setDisplayedValues(new String[]{"N/A"});
        }
        speedpick.setOnValueChangedListener(onValueChangeListenerspick1);
    }
    /**
     * Returns null if the asset cannot be opened or decoded; try-with-resources closes the stream
     * either way.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;

        try (InputStream istr = assetManager.open(filePath)) {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            logcat.debug(TAG,"Error getBitmapFromAsset " + e.getMessage());
        }
        return bitmap;
    }
    /**
     * Posts the decode to the UI thread itself, so any thread may call it; it reads the cache file
     * setupscreen checked for.
     */
    public void imagedownloaded(){
        runOnUiThread(() -> lureimage.setImageBitmap(BitmapFactory.decodeFile(getCacheDir() + "/" + LureID + ".png")));
    }
    private void setuplisteners(){

        // During a fling the flag stays 1, so each step's value change is skipped. When scrolling
        // stops, the flag returns to 0 and the other wheel is matched once.
        feetdownpick.setOnScrollListener((view, scrollState) -> {
            fdidle = 1;
            if(scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                logcat.debug(TAG,"In scroll listener " + feetdownpick.getValue());
                fdidle = 0;
                resetwheels("FD");
            }
        });

        feetbackpick.setOnScrollListener((view, scrollState) -> {
            fbidle = 1;
            if(scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                logcat.debug(TAG,"In scroll listener " + feetbackpick.getValue());
                fbidle = 0;
                resetwheels("FB");
            }
        });

        speedpick.setOnScrollListener((view, scrollState) -> {
            spidle = 1;
            if(scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                spidle = 0;
                logcat.debug(TAG,"In scroll listener " + speedpick.getValue());
                resetwheels("SP");
            }
        });

        // Saves the choice and restarts the activity with the same intent, so onCreate applies the
        // new theme and the lure stays selected.
        darkmode.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if(isChecked){
                DarkModepref = "1";
            }else {
                DarkModepref = "0";
            }
            sharedPref.setStr("DarkMode", DarkModepref);
            // just reload the activity
            finish();
            startActivity(getIntent());
            // disable default animation for smooth transition
            overridePendingTransition(0, 0);
        });

        //    Popup listener so it knows what button was pressed
        View.OnClickListener handler = v -> {
            // Only the line-type button opens the popup, dropped below it and shifted 5 px left.
            switch(v.getId())
            {
                case R.id.button:
                    popupWindowPTD.showAsDropDown(v,-5,0);
                    break;
            }
        };
        dislinetype.setOnClickListener(handler);
    }
    /**
     * Acts only while the wheel is not mid-scroll; changes during a scroll are handled once by the
     * scroll listener at idle.
     */
    final NumberPicker.OnValueChangeListener onValueChangeListenerfdpick0 =
            new NumberPicker.OnValueChangeListener(){
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                    if(fdidle == 0){
                        logcat.debug(TAG,"Selected feet down Final" + picker.getValue()+" int="+oldVal+" int2="+newVal);
                        resetwheels("FD");
                    }
                }
            };

    NumberPicker.OnValueChangeListener onValueChangeListenerfbpick2 = new NumberPicker.OnValueChangeListener(){
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal){
            if(fbidle ==0){
                logcat.debug(TAG,"Selected feet back" + picker.getValue()+" int="+oldVal+" int2="+newVal);
                resetwheels("FB");
            }
        }
    };
    NumberPicker.OnValueChangeListener onValueChangeListenerspick1 = new NumberPicker.OnValueChangeListener(){
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal){
            if(spidle ==0){
                logcat.debug(TAG,"Selected mph" + picker.getValue()+" int="+oldVal+" int2="+newVal);
                resetwheels("SP");
            }
        }
    };

    /**
     * Builds the line-type dropdown from popUpContents, so setuppopup must fill that array first;
     * row clicks go to linetypepick.
     */
    public PopupWindow popupWindowPTD() {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is a list view
        ListView listViewPTD = new ListView(this);

        // set our adapter and pass our pop up window contents
        listViewPTD.setAdapter(PTDAdapter(popUpContents));

        // set the item click listener
        listViewPTD.setOnItemClickListener(new linetypepick());

        // some other visual settings
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listViewPTD);

        return popupWindow;
    }
    private ArrayAdapter<String> PTDAdapter(String[] entries) {
        // Each row is a new TextView in white 22sp text (convertView is not reused). It shows the
        // name before "::" and is tagged with the index after it.
        return new ArrayAdapter<String>(Trolling.this, android.R.layout.simple_list_item_1, entries) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                //  Setting the Values for the List View
                String item = getItem(position);
                // An entry without "::" would make itemArr[1] throw; setuppopup adds it to every
                // entry.
                String[] itemArr = item.split("::");
                String text = itemArr[0];
                String id = itemArr[1];

                // Initialize a TextView for pop up window
                TextView textView = new TextView(Trolling.this);
                textView.setText(text);
                textView.setTag(id);
                textView.setTextSize(22);
                textView.setPadding(10, 10, 10, 10);
                textView.setTextColor(Color.WHITE);
                return textView;
            }
        };
    }
    /**
     * wheel names what changed: "SP" speed, "LT" line type, "FD" feet down, "FB" feet back.
     */
    public void resetwheels(String wheel){
        String fdo = String.valueOf(feetdownpick.getValue());
        String fo = String.valueOf(feetbackpick.getValue());
        String sp = String.valueOf(speedpick.getValue());
        logcat.debug(TAG,"in resetwheels fd="+fdo+" fo="+fo+" mph="+sp);

        // Speed and line-type changes rebuild the wheels through setupscreen. The feet back read
        // beforehand is kept, capped at the new last feet out, and feet down is matched to it.
        if(wheel.equals("SP")) {
            mphselected = speedpick.getValue()-1;
            int intfo = Integer.parseInt(fo);
            setupscreen();
            if (intfo > Integer.parseInt(disftout[disftout.length - 1])) {
                feetbackpick.setValue(Integer.parseInt(disftout[disftout.length - 1]));
                intfo = Integer.parseInt(disftout[disftout.length - 1]);
            }else {
                feetbackpick.setValue(intfo);
            }

            scrollwheels("FD",intfo);
        } else if(wheel.equals("LT")) {
            // lineselected must already hold the new line type. Speed resets to the first because
            // the new type may have fewer speeds.
            int intfo = Integer.parseInt(fo);
            mphselected = 0;
            setupscreen();
            if (intfo > Integer.parseInt(disftout[disftout.length - 1])) {
                feetbackpick.setValue(Integer.parseInt(disftout[disftout.length - 1]));
                intfo = Integer.parseInt(disftout[disftout.length - 1]);
            }else {
                feetbackpick.setValue(intfo);
            }
            scrollwheels("FD",intfo);
        }else if(wheel.equals("FD")) {
            // A depth move sets feet back, and a feet-back move sets depth, so neither handler
            // calls back into the other's case.
            scrollwheels("FB",feetdownpick.getValue());
        }else if(wheel.equals("FB")) {
            scrollwheels("FD",feetbackpick.getValue());
        }
    }
    /**
     * The feet-down wheel has one position per breakpoint, from disftdeep[0] up, labelled with its
     * depth. "FB": wheel value n picks disftout[n-disftdeep[0]]; e.g. out "10,20,35" at depths
     * "1,2,3" gives 20 ft back at depth 2. "FD": picks the deepest breakpoint whose feet out is at
     * most the given feet back, so 25 gives depth 2 and anything below 10 gives the first.
     */
    private void scrollwheels(String wheel,int foroffset){

        boolean loopme=true;
        switch (wheel) {
            case "FB":
                // The feet-down wheel spans exactly disftout's indices, so its offset from its
                // minimum indexes disftout directly.
                feetbackpick.setValue(Integer.parseInt(disftout[foroffset - feetdownpick.getMinValue()]));
                break;

            case "FD":
                int fdpoint = disftout.length - 1;
                // Adding 1 turns the strict > test below into feet back >= breakpoint.
                foroffset += 1;
                while(loopme) {
                    if (foroffset > Integer.parseInt(disftout[fdpoint])) {
                        feetdownpick.setValue(feetdownpick.getMinValue() + fdpoint);
                        loopme = false;
                    } else {
                        if(fdpoint != 0) {
                            fdpoint -= 1;
                        }else {
                            feetdownpick.setValue(0);
                            loopme = false;
                        }
                    }
                }
                break;
        }
    }
    private void getluredata(){
        logcat.debug(TAG,"in getluredata");
        String query;
        // Single quotes are doubled so the name stays one SQL string literal.
        if(lurename.contains("'")) {
            query = "SELECT LureID as _id, DepthData From PTDdata where LureName = '" + lurename.replaceAll("'", "''") + "' Order by _id";
        }else {
            query = "SELECT LureID as _id, DepthData From PTDdata where LureName = '" + lurename + "' Order by _id";
        }
        luredata = new HashMap<>(db.gethash(query));
        // The first key of the result map is taken as the lure; with no matching row, next()
        // throws.
        LureID = luredata.keySet().iterator().next();

        String query2 = "SELECT LureID as _id, Picker from PTDdata where LureID = '"+LureID+"'";
        HashMap<String,String>pickerdata = new HashMap<>(db.gethash(query2));
        try {
            // With no stored Picker, 99999 makes onCreate start at the middle depth; a malformed
            // one falls to the catch, which resets the speed and line type to the first and
            // starts at the middle depth too.
            if(pickerdata.get(LureID) != null) {
                // Fields follow the order onDestroy writes: feet down, feet back, speed, line
                // type.
                String[] pickerfields = pickerdata.get(LureID).split(":");
                mphselected = Integer.parseInt(pickerfields[2]);
                lineselected = Integer.parseInt(pickerfields[3]);
                feetdownselected = Integer.parseInt(pickerfields[0]);
                feetbackselected = Integer.parseInt(pickerfields[1]);
            } else feetdownselected = 99999;
        }catch (Exception e){
            logcat.debug(TAG,"Error getluredata "+ e.getMessage());
            feetdownselected = 99999;
            mphselected = 0;
            lineselected = 0;
            feetbackselected = 0;
        }
    }
    private void expandnames(){
        logcat.debug(TAG, "in expandnames");
        ArrayList<String> nftout = new ArrayList<>();
        ArrayList<String> kmph = new ArrayList<>();
        ArrayList<String> nftdeep = new ArrayList<>();
        ArrayList<String> ntypes = new ArrayList<>();

        String depthdata = luredata.get(LureID);
        String[] depthparts = new String[0];
        // With no DepthData, depthparts stays empty and depthparts[0] throws.
        if (depthdata != null) {
            depthparts = depthdata.split(",");
        }

        // Before the first "," DepthData holds the line names joined by ":". After it come rows
        // joined by ";", each with one ":"-separated feet-out cell per line, and row i is depth
        // i+1. "A:B,10:12;20:;35:40" gives A out "10,20,35" at depths "1,2,3" and B out "12,40" at
        // "1,3".
        String[] lineslist = depthparts[0].split(":");
        String[] fdarray = depthparts[1].split(";");

        for (String ignored : lineslist) {
            // "&" marks a line with no cell yet. The first cell replaces it, and later cells are
            // appended after a comma.
            nftout.add("&");
            kmph.add("&");
            nftdeep.add("&");
        }

        for (int i = 0; i < fdarray.length; i++) {
            String[] cells = fdarray[i].split(":");
            for (int j = 0; j < cells.length; j++) {
                // Empty cells mean no data for that line at this depth, so the depth is skipped
                // for it.
                if (cells[j].length() > 0) {
                    int depth = i + 1;
                    if (nftout.get(j).equals("&")) {
                        nftout.set(j, cells[j]);
                        nftdeep.set(j, String.valueOf(depth));
                    } else {
                        nftout.set(j, (nftout.get(j) + "," + cells[j]));
                        nftdeep.set(j, (nftdeep.get(j) + "," + depth));
                    }
                }
            }
        }

        for (int index = 0; index < lineslist.length; index++) {
            // Merged entries are removed below, so this line's entry follows those of the line
            // types seen so far.
            int at = ntypes.size();
            String lastword = lineslist[index].split(" ")[lineslist[index].split(" ").length - 1];
            String query;
            String basename;
            if(!lastword.contains(".")) {
                basename = lineslist[index];
            }else {
                // A last word containing "." is a speed. "Braid 2.5mph" gives "2.5" and the base
                // name "Braid". The cuts assume one digit before the "." and an "m" after it.
                kmph.set(at,lastword.substring(lastword.indexOf(".")-1,lastword.indexOf("m")));
                basename = lineslist[index].substring(0, lineslist[index].indexOf(".") - 2).trim();
            }
            // Names resolve to a line type through the "All Lines" row's StoreID, so names
            // differing only by speed share one type.
            query = "SELECT StoreID as _id From PTDdata where LureName = '" + basename + "' and CompanyName = 'All Lines' Order by _id";
            String linetype = db.getsingle(query);

            // Merge entries that map to a line type already seen
            String merged ="0";
            // A merge appends this entry's lists after ":", e.g. "10,20,35:12,24,40" for two
            // speeds. ntypes holds each type once, so at most one j matches.
            for (int j=0;j<ntypes.size();j++){
                if(ntypes.get(j).equals(linetype)) {
                    nftout.set(j, (nftout.get(j)+":"+ nftout.get(at)));
                    nftdeep.set(j, (nftdeep.get(j)+":"+ nftdeep.get(at)));
                    kmph.set(j, (kmph.get(j)+":"+ kmph.get(at)));
                    merged = "1";
                }
            }

            if(merged.equals("0")) {
                ntypes.add(linetype);
            } else {
                nftout.remove(at);
                nftdeep.remove(at);
                kmph.remove(at);
            }
        }
        logcat.debug(TAG,"Done");
        // The fields are replaced only after all lists are complete.
        lineTypes=new ArrayList<>();
        kftout=new ArrayList<>();
        kftdeep=new ArrayList<>();
        kMPH = new ArrayList<>();

        lineTypes.addAll(ntypes);
        kftout.addAll(nftout);
        kftdeep.addAll(nftdeep);
        kMPH.addAll(kmph);
    }
}
