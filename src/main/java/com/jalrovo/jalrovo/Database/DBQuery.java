/*
 * Gives the app's screens and tests one public way into the package-private DBHelper. Each method
 * passes its arguments unchanged to one DBHelper call and returns that call's result as is, with
 * no checks of its own, so query text given here reaches the helper exactly as written. A caller
 * opens before querying and closes when it is done.
 */
package com.jalrovo.jalrovo.Database;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Public face of the package-private DBHelper: every call the activities make hands on to it.
 */
public class DBQuery {

    /**
     * Created in the constructor and kept for the object's whole life; close releases it, and
     * every other method works through it.
     */
    private final DBHelper dbHelper;

    public DBQuery(Context context) {
        dbHelper = new DBHelper(context);
    }

    //Copy the bundled database on first run, then open it
    public void open(String version) {
        dbHelper.saveDBFromAssetsToData();
        // The version string is passed on to the helper, where it decides whether a one-time data
        // migration runs; DBQueryTest shows that "5.1" runs it and "10.0" does not.
        dbHelper.openDataBase(version);
    }

    public void close() {
        dbHelper.close();
    }

    public HashMap<String, String> gethash(String q) {
        return dbHelper.gethash(q);
    }

    public ArrayList<String> genericlist(String q) {
        return dbHelper.genericsql(q);
    }

    public ArrayList<String> getCompany(String dbtype) {
        return dbHelper.getCompany(dbtype);
    }

    public ArrayList<String> getLures(String aCompany, String dbtype) {
        return dbHelper.GetLures(aCompany, dbtype);
    }

    public String getlastdate() {
        return dbHelper.getlastdate();
    }

    public void update(String q) {
        dbHelper.update(q);
    }

    public String checkPurchase(String lure) {
        return dbHelper.checkPurchase(lure);
    }

    public void resetpackages(String lure) {
        dbHelper.resetpackages(lure);
    }

    public ArrayList<String> getMultiCols(String q) {
        return dbHelper.getMultiCols(q);
    }

    public ArrayList<String> getadditional(String q) {
        return dbHelper.getadditional(q);
    }

    public String getsingle(String query) {
        return dbHelper.getsingle(query);
    }

    public void UpdatePTDstore(List<String> locations) {
        dbHelper.UpdatePTDstore(locations);
    }

    public void insertPTDstore(ArrayList<String> locations) {
        dbHelper.insertPTDstore(locations);
    }

    public void updatePTDcat(ArrayList<String> locations) {
        dbHelper.updatePTDcat(locations);
    }

    //Rebuild the category table from list.csv
    public void fixdbcat() {
        dbHelper.updatelist();
    }
}
