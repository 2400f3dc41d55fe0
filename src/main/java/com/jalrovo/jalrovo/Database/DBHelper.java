/*
 * Copies a bundled SQLite database from the app's assets to the app's database path on first
 * start, opens it, applies one-time data updates for app versions below 5.2, rebuilds the PTDCat
 * category table from list.csv, and offers query and update helpers over the PTDdata and PTDCat
 * tables. saveDBFromAssetsToData must run before anything else opens the database, because the
 * copy is skipped once any file exists at that path. Queries go through the helper's readable
 * connection and writes through its writable one; openDataBase also keeps its own handle in
 * mDataBase, which close releases. Purchase state lives in the Purchased column, and resetpackages
 * recomputes it from checkPurchase and lurecount reads before running its queued statements in
 * order.
 */
package com.jalrovo.jalrovo.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalrovo.jalrovo.logcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "PTD/DBHelper";
    /**
     * Used for the database path, the assets holding the bundled database and list.csv, and the
     * files directory holding a downloaded list.csv.
     */
    private final Context ctx;

    /**
     * Opened only by openDataBase and released only in close. The query and update helpers use the
     * base helper's connections instead, so this handle serves just the open and close pair.
     */
    private SQLiteDatabase mDataBase;

    /**
     * Static, so every construction overwrites it with the same resolved path. It stays empty
     * until the first DBHelper is built, but openDataBase can only run on a built instance.
     */
    private static String DB_PATH = "";
    private static final String DB_NAME = "PTDdata.sqlite";
    /**
     * Passed to the base helper as the schema version. onCreate and onUpgrade only log, so data
     * changes come from openDataBase rather than from the helper's version handling.
     */
    private static final int DB_VERSION = 1;

    //----------------------------------------------------------------------------------------------
    // prepare to access the database
    //----------------------------------------------------------------------------------------------
    DBHelper(Context context) {
        // The null factory makes the base helper use default cursors. The file name matches the
        // asset copied in saveDBFromAssetsToData, so both refer to one file.
        super(context, DB_NAME, null, DB_VERSION);
        DB_PATH = context.getDatabasePath(DB_NAME).getPath();
        this.ctx = context;
        logcat.debug(TAG,"IN MAIN ROUTINE");
    }

    //----------------------------------------------------------------------------------------------
    // saveDBFromAssetsToData
    //----------------------------------------------------------------------------------------------
    public void saveDBFromAssetsToData() throws SQLException {
        logcat.debug(TAG,"In saveDbFromAssetsToData");

        // The absolute file path is the copy target, and its parent directory is checked
        // separately because the copy cannot create missing directories.
        String path = ctx.getDatabasePath(DB_NAME).getAbsolutePath();
        File file = new File(ctx.getDatabasePath(DB_NAME).getParent());
        File databaseFile = new File(path);

        // An existing file is never overwritten, so once any database file is present at this path
        // (a copy, or an empty file created by an earlier open), the bundled asset is not copied
        // again.
        if (databaseFile.exists())
            logcat.debug(TAG,"Database exists");
        else {
            if (!file.exists()) {
                // mkdir creates only the last directory level. A failure is only logged; the
                // FileOutputStream below then fails, which leads to the catch block.
                if (file.mkdir())
                    logcat.debug(TAG,"Directory created " + file);
                else
                    logcat.debug(TAG,"Error creating directory " + file);
            }

            logcat.debug(TAG,"Copying Database");
            // try-with-resources closes both streams in reverse order, on success and on failure.
            try (InputStream ins = ctx.getAssets().open(DB_NAME);
                 OutputStream out = new FileOutputStream(databaseFile)) {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the asset, and only len bytes are written each
                // pass. For example, a 10000-byte asset is written as 8192 bytes and then 1808.
                while ((len = ins.read(buf)) != -1)
                    out.write(buf, 0, len);
            } catch (IOException e) {
                Log.e(TAG, "Error exception " + e.getMessage());
                Log.e(TAG, "Error exception: " + e);
                // A partial copy is removed and the start fails, so the next start copies again.
                databaseFile.delete();
                // Rethrown as android.database.SQLException, keeping the IOException as its cause,
                // so the caller sees the copy as a database failure.
                throw new SQLException("Error copying database", e);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // openDataBase
    //----------------------------------------------------------------------------------------------
    public void openDataBase(String version) throws SQLException {
        logcat.debug(TAG,"In openDataBase version" + version + " utils.version5.2");
        // CREATE_IF_NECESSARY creates an empty file if none exists at DB_PATH, so calling this
        // before the asset copy leaves a database without the bundled tables.
        mDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY);

        // Versions are compared as numbers, major then minor. "1.0" and "5.1" run this block;
        // "5.2", "6.0" and "10.0" do not. A null version throws before any update.
        String[] versionparts = version.split("\\.");
        // A version with no dot still works when its major part decides the result, such as "4" or
        // "6". "5" alone reads versionparts[1] and throws ArrayIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException.
        if(Integer.parseInt(versionparts[0]) < 5 || Integer.parseInt(versionparts[0]) == 5 && Integer.parseInt(versionparts[1]) < 2){
            // Each statement goes through update, which logs and swallows an SQLException. A
            // failing statement therefore does not stop the ones after it.
            update("Update PTDdata set LastDate = '42190422004' where LastDate < '42180717001'");
            update("Update PTDdata set LastDate = 'xxxxxxxxxxx' where LastDate > '99999999999'");
            update("Update PTDdata set LastDate = 'xxxxxxxxxxx' where LastDate = '99999999999'");
            update("Update PTDdata set StoreID = 'xxxxxxxxxxx' where StoreID > 'x'");
            update("update PTDdata set LureName = trim(LureName) where LureID > 'PS000000'");
            // Rebuilding PTDCat is part of the same one-time migration, so it runs only for
            // versions below 5.2.
            updatelist();
        }
    }

    //----------------------------------------------------------------------------------------------
    // getMultiCols
    //----------------------------------------------------------------------------------------------
    ArrayList<String> getMultiCols(String q) {
        // The query text runs as given with no bound arguments. Each row becomes one string with
        // every column followed by "^". For example, a row ("Acme", "Spoon") gives "Acme^Spoon^",
        // and a NULL column appears as "null" through string concatenation.
        ArrayList<String> list = new ArrayList<>();
        logcat.debug(TAG,"In GetMultiCols");

        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(q, null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        String value; // a variable
        while (!cursor.isAfterLast()) {
            // The column count comes from the query, so it is the same for every row.
            int c = cursor.getColumnCount();
            value = ""; //Setting default value of the variable
            for (int i = 0; i < c; i++) {
                value = value + cursor.getString(i) + "^";
            }
            list.add(value);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    } // Multicol


    //----------------------------------------------------------------------------------------------
    // gethash
    //----------------------------------------------------------------------------------------------
    public HashMap<String, String> gethash(String q) {
        // The first column becomes the key and the second the value, with doubled single quotes
        // collapsed to one. A later row with the same key replaces the earlier value.
        logcat.debug(TAG,"In gethash");
        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(q, null);
        HashMap<String, String> h = new HashMap<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // A NULL key makes replaceAll throw outside the try block, so the exception reaches
            // the caller.
            String key = cursor.getString(0).replaceAll("''","\'");
            String value = "";
            // A NULL second column, or a query with only one column, makes this line throw. The
            // catch stores null as the value for that key.
            try {
                value = cursor.getString(1).replaceAll("''","\'");
            } catch (Exception e1) {
                logcat.debug(TAG,"Error null value gethash " + e1.getMessage());
                logcat.debug(TAG,"Error " + q);
                value = null;
            }
            h.put(key, value);
            cursor.moveToNext();
        }
        cursor.close();
        return h;
    }


    //----------------------------------------------------------------------------------------------
    // getCompany
    //----------------------------------------------------------------------------------------------
    ArrayList<String> getCompany(String dbtype) throws SQLException {
        // dbtype selects the filter. "All Lures" and "Favorites" use purchased lures with IDs in
        // the text range above PT000999 and below PT999999. "all" uses unpurchased lures from the
        // two ID ranges. Any other value is bound as a PTDCat category description. Exceptions are
        // logged rather than rethrown, so the list holds whatever rows were read before a failure.
        logcat.debug(TAG,"In getCompany");
        ArrayList<String> tlist = new ArrayList<>();
        String q = "";
        String[] args = null;
        try {
            // A null dbtype makes the switch throw a NullPointerException, which the catch logs,
            // and the method returns an empty list.
            switch (dbtype) {
                case "All Lures":
                    q = "SELECT Distinct(CompanyName) as _id From PTDdata where " +
                            "LureID > 'PT000999' and LureID < 'PT999999' and " +
                            "Purchased = 1 Order by _id";
                    break;
                case "all":
                    q = "SELECT Distinct(CompanyName) as _id From PTDdata where " +
                            "(Purchased = 0 and ((LureID > 'PT000000' and LureID < 'PT000900') or LureID > 'PT000999')) Order by _id";
                    break;
                case "Favorites":
                    q = "SELECT Distinct(CompanyName) as _id From PTDdata where " +
                            "LureID > 'PT000999' and LureID < 'PT999999' and " +
                            "Favorite = '1' and Purchased = 1 Order by _id";
                    break;
                default:
                    q = "Select Distinct(CompanyName) as _id from PTDdata " +
                            "JOIN PTDCAT on PTDID = LureID " +
                            "where Purchased = 1 and Lureid > 'PT000999' and CATDESC = ? Order by _id";
                    args = new String[]{dbtype};
                    break;
            }
            SQLiteDatabase d = this.getReadableDatabase();
            Cursor cursor = d.rawQuery(q, args);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Only the first column is used, with doubled quotes collapsed. A NULL company
                // name throws, which ends the loop through the catch and leaves the rows read so
                // far.
                tlist.add(cursor.getString(0).replaceAll("''","\'")); // gets 1st column
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Error getCompany exception " + e.getMessage());
            Log.e(TAG, "Error exception: " + e);
        }
        return tlist;
    }

    //----------------------------------------------------------------------------------------------
    // genericsql
    //----------------------------------------------------------------------------------------------
    ArrayList<String> genericsql(String q) throws SQLException {
        // Returns the first column of every row of the caller's query, with doubled single quotes
        // collapsed. Any exception, including a NULL value, is logged and ends the read early,
        // leaving the rows collected so far.
        logcat.debug(TAG,"In genericsql");
        ArrayList<String> tlist = new ArrayList<>();
        try {
            SQLiteDatabase d = this.getReadableDatabase();
            Cursor cursor = d.rawQuery(q, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                tlist.add(cursor.getString(0).replaceAll("''","\'"));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Error genericSQL exception " + e.getMessage());
            Log.e(TAG, "Error exception: " + e);
        }
        return tlist;
    }

    //----------------------------------------------------------------------------------------------
    // GetLures
    //----------------------------------------------------------------------------------------------
    ArrayList<String> GetLures(String aCompany, String dbtype) throws SQLException {
        // Returns lure names for one company under the chosen filter. The "all" and "all2" cases
        // also select the ID and return entries such as "Spoon::PT001234". Unlike getCompany,
        // exceptions here reach the caller.
        logcat.debug(TAG,"In GetLures");
        String q = "";
        String[] args = null;
        switch (dbtype) {
            case "all":
                q = "SELECT LureName as _id, LureID From PTDdata where CompanyName = ? and (Purchased = 0 or (LureID > 'PS000000' and LureID < 'PS999999' and Purchased = 1)) Order by _id";
                args = new String[]{aCompany};
                break;
            case "all2":
                // This case ignores aCompany. The top-level OR adds every PS-range lure whatever
                // its Purchased value, and rows are ordered by ID rather than by name.
                q = "SELECT LureName as _id, LureID From PTDdata where ((Purchased = 0 or Purchased > 1) and ((Lureid > 'PT000000' and LureID < 'PT000900') or LureID > 'PT000999'))  or (LureID > 'PS000000' and LureID < 'PS999999') Order by LureID";
                break;
            case "All Lures":
                q = "SELECT LureName as _id From PTDdata where CompanyName = ? and " +
                        "Purchased = 1 Order by _id";
                args = new String[]{aCompany};
                break;
            case "Favorites":
                q = "SELECT LureName as _id From PTDdata where CompanyName = ?" +
                        " and Favorite = '1' and Purchased = 1 Order by _id";
                args = new String[]{aCompany};
                break;
            default:
                // Any other dbtype is a category description from PTDCat, bound together with the
                // company as two parameters.
                q = "Select LureName as _id from PTDdata JOIN PTDCAT on PTDID = LureID where CompanyName= ? and " +
                        "Purchased = 1 and CATDESC = ? Order by _id";
                args = new String[]{aCompany, dbtype};
                break;
        }

        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(q, args);
        cursor.moveToFirst();
        ArrayList<String> tlist = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            String lure = cursor.getString(0).replaceAll("''","\'");
            // Only the two cases that select LureID add the second column, so getString(1) is
            // never read from a one-column result.
            if (dbtype.equals("all") | dbtype.equals("all2"))
                lure = lure + "::" + cursor.getString(1);
            tlist.add(lure); // gets 1st column
            cursor.moveToNext();
        }
        cursor.close();
        return tlist;
    }

    //----------------------------------------------------------------------------------------------
    // getadditional
    //----------------------------------------------------------------------------------------------
    ArrayList<String> getadditional(String q) {
        // The caller's query must return at least two columns. Each entry is the first column,
        // with doubled quotes collapsed, followed by "::" and the second column unchanged.
        ArrayList<String> tlist = new ArrayList<>();
        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(q, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tlist.add(cursor.getString(0).replaceAll("''","\'") + "::" + cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return tlist;
    }

    //----------------------------------------------------------------------------------------------
    // updatelist
    //----------------------------------------------------------------------------------------------
    public void updatelist() {
        // PTDCat is dropped and recreated empty, then filled from list.csv. SQLite table names
        // ignore case, so the PTDCAT and PTDcat used elsewhere refer to this same table.
        update("DROP TABLE IF EXISTS PTDCat");
        // CATROW is UNIQUE, so a list.csv line that repeats an earlier first field makes its
        // insert throw in insertPTDcat.
        update("CREATE TABLE IF NOT EXISTS PTDCat (CATROW CHAR UNIQUE, CATID CHAR, CATDESC VARCHAR, PTDID CHAR)");
        String line;
        ArrayList<String> idata = new ArrayList<>();

        // Get new list.csv first
        for (int i = 0; i < 2; i++) {
            BufferedReader scanner = null;
            try {
                // The first pass reads a downloaded list.csv from the files directory. If it is
                // missing, the open throws before scanner is set, so the finally block does
                // nothing and the second pass reads the bundled asset.
                if (i == 0)
                    scanner = new BufferedReader(new InputStreamReader(new FileInputStream(ctx.getFilesDir() + "/list.csv"), StandardCharsets.UTF_8));
                else
                    scanner = new BufferedReader(new InputStreamReader(ctx.getAssets().open("list.csv"), StandardCharsets.UTF_8));
                while ((line = scanner.readLine()) != null) {
                    idata.add(line);
                }
                // After a complete read, the loop ends without reading the other source.
                break; //if no errors
            } catch (IOException e) {
                logcat.debug(TAG, "Error reading list.csv ");
            } finally {
                // Lines read before an error during reading stay in idata and are still inserted.
                if (scanner != null) {
                    try {
                        scanner.close();
                    } catch (IOException e) {
                        logcat.debug(TAG, "Error updatelist " + e.getMessage());
                    }
                    // a file that could be opened is not followed by the asset copy
                    i = 2;
                }
            }
        }
        logcat.debug(TAG, "Got list.csv");
        // If neither source could be opened, idata is empty and PTDCat stays empty.
        insertPTDcat(idata);
    } //Update list.csv

    //----------------------------------------------------------------------------------------------
    // update
    //----------------------------------------------------------------------------------------------
    public void update(String q) {
        // Runs any statement, including DDL, through rawQuery. Only android.database.SQLException
        // is caught and logged; other runtime exceptions reach the caller.
        logcat.debug(TAG,"In update " + q);
        try {
            SQLiteDatabase d = this.getWritableDatabase();
            Cursor cursor = d.rawQuery(q, null);
            // rawQuery only prepares the statement. Stepping the cursor with moveToFirst is what
            // executes it, so without this line the update would not run.
            cursor.moveToFirst();
            cursor.close();
            logcat.debug(TAG,"Updated Database");
        } catch (SQLException e) {
            Log.e(TAG, "Error update exception " + e.getMessage());
            Log.e(TAG, "Error exception: " + e);
        }
    }

    //----------------------------------------------------------------------------------------------
    // getsingle
    //----------------------------------------------------------------------------------------------
    public String getsingle(String query) {
        // Returns the first column of the first row, with doubled quotes collapsed. An empty
        // result makes getString throw and a NULL value makes replaceAll throw; neither is caught.
        logcat.debug(TAG,"In getsingle " + query);
        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(query, null);
        cursor.moveToFirst();
        String thedata = cursor.getString(0).replaceAll("''","\'");
        cursor.close();
        return thedata;
    }

    //----------------------------------------------------------------------------------------------
    // lurecount
    //----------------------------------------------------------------------------------------------
    private int lurecount() {
        // Counts purchased lures with IDs above PT000999. When the PS000001 package reads "1",
        // lures in category PS000001 are left out, so they do not count toward promotion tiers.
        String query;

        String sf;
        sf = checkPurchase("PS000001");
        if (sf.equals("1"))
            query = "SELECT Count(*) as _id from  PTDdata where Purchased = 1 and Lureid > 'PT000999' and Lureid not in (select LureID from PTDCAT LEFT OUTER JOIN PTDdata on PTDID = LureID where CATID = 'PS000001')";
        else
            query = "SELECT Count(*) as _id from  PTDdata where Purchased = 1 and Lureid > 'PT000999'";

        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(query, null);
        cursor.moveToFirst();
        String datavalue = "";
        datavalue = cursor.getString(0);
        cursor.close();
        // Count(*) always returns one row, so the parse sees a whole number.
        return Integer.parseInt(datavalue);
    }

    //----------------------------------------------------------------------------------------------
    // getlastdate
    //----------------------------------------------------------------------------------------------
    public String getlastdate() {
        // The date is kept in the LureName column of a row whose CompanyName is LSTDATE. If
        // several rows match, the last one read wins, and no match returns an empty string.
        String query = "SELECT LureName as _id From PTDdata where CompanyName = 'LSTDATE'";
        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(query, null);
        cursor.moveToFirst();
        String datavalue = "";
        while (!cursor.isAfterLast()) {
            datavalue = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return datavalue;
    }

    //----------------------------------------------------------------------------------------------
    // checkPurchase
    //----------------------------------------------------------------------------------------------
    public String checkPurchase(String lure) {
        // Rows are ordered by Purchased ascending and the loop keeps the last value, so duplicate
        // IDs yield the largest. For example, rows with 0 and 8 return "8". No matching row
        // returns "9".
        String q = "Select Purchased as _id from PTDdata where LureID = ? order by Purchased";
        SQLiteDatabase d = this.getReadableDatabase();
        Cursor cursor = d.rawQuery(q, new String[]{lure});
        cursor.moveToFirst();
        String datavalue = "9"; //Error situation
        while (!cursor.isAfterLast()) {
            datavalue = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return datavalue;
    }

    //----------------------------------------------------------------------------------------------
    // close
    //----------------------------------------------------------------------------------------------
    @Override
    public synchronized void close() {
        logcat.debug(TAG,"In close");
        // The base helper does not track mDataBase, so it is closed separately before the helper's
        // own connection is closed.
        if (mDataBase != null) {
            mDataBase.close();
        }
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    //----------------------------------------------------------------------------------------------
    // UpdatePTDstore
    //----------------------------------------------------------------------------------------------
    public void UpdatePTDstore(List<String> locations) {
        // Each line is comma-split as company, name, LureID, version, store ID and last date, and
        // the row with that LureID is updated. String.split drops trailing empty fields, so
        // "A,B,PT001234,3,,," has only four fields and reading field 4 throws. An ID with no row
        // updates nothing.
        String aLine;
        for (int i = 0; i < locations.size(); i++) {
            aLine = locations.get(i);
            String[] temp_s = aLine.split(",");
            String sql = "UPDATE PTDdata set CompanyName = ?, LureName = ?, Version = CAST(? AS NUMERIC)" +
                    ", StoreId = ?, LastDate = ? WHERE LureID = ?";
            String[] args = new String[]{temp_s[0].replaceAll("''","\'"), temp_s[1].replaceAll("''","\'"),
                    temp_s[3], temp_s[4], temp_s[5], temp_s[2]};
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            // Statements run one at a time with no transaction, so a failing line leaves earlier
            // lines applied.
            Cursor c3 = db.rawQuery(sql, args);
            // Stepping the cursor is what executes the prepared UPDATE.
            c3.moveToFirst();
            c3.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // UpdateLureData
    //----------------------------------------------------------------------------------------------
    public void UpdateLureData(List<String> locations) {
        // Each list entry is a complete SQL statement run in list order. There is no transaction,
        // so a statement that throws stops the loop with the earlier ones already applied.
        String aLine;
        for (int i = 0; i < locations.size(); i++) {
            aLine = locations.get(i);
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            Cursor c3 = db.rawQuery(aLine, null);
            c3.moveToFirst();
            c3.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // ONCREATE
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No tables are created here. The schema comes only from the copied asset, so if no copy
        // exists the helper opens an empty database and the queries in this class fail.
        logcat.debug(TAG,"In onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so a version change in the base helper leaves the data as it is.
        logcat.debug(TAG,"In onUpgrade");
    }

    //----------------------------------------------------------------------------------------------
    // insertPTDstore
    //----------------------------------------------------------------------------------------------
    public void insertPTDstore(ArrayList<String> locations) {
        // Each line needs at least eight comma-separated fields. Fields 0 to 4, 6 and 7 fill the
        // first seven columns in table order, field 5 is skipped, and the last four columns get
        // null, '0', '1' and null.
        String aLine;
        for (int i = 0; i < locations.size(); i++) {
            aLine = locations.get(i);
            String[] temp_s = aLine.split(",");
            String sql = "Insert into PTDdata values (?, ?, ?, CAST(? AS NUMERIC), ?" +
                    ", ?, CAST(? AS NUMERIC),null,'0','1',null)";
            String[] args = new String[]{temp_s[0].replaceAll("''","\'"), temp_s[1].replaceAll("''","\'"),
                    temp_s[2], temp_s[3], temp_s[4], temp_s[6], temp_s[7]};
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            // As with the other writers, the row is inserted only when the cursor is stepped by
            // moveToFirst.
            Cursor c3 = db.rawQuery(sql, args);
            c3.moveToFirst();
            c3.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // insertPTDcat
    //----------------------------------------------------------------------------------------------
    public void insertPTDcat(ArrayList<String> locations) {
        // The first four comma-separated fields fill CATROW, CATID, CATDESC and PTDID in the order
        // PTDCat was created. Extra fields are ignored, and fewer than four throw.
        String aLine;
        for (int i = 0; i < locations.size(); i++) {
            aLine = locations.get(i);
            String[] temp_s = aLine.split(",");
            String sql = "Insert into PTDcat values (?,?,?,?)";
            String[] args = new String[]{temp_s[0], temp_s[1], temp_s[2], temp_s[3]};
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            Cursor c3 = db.rawQuery(sql, args);
            c3.moveToFirst();
            c3.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // updatePTDcat
    //----------------------------------------------------------------------------------------------
    public void updatePTDcat(ArrayList<String> locations) {
        // Runs each entry as a full SQL statement in order, in the same way as UpdateLureData.
        String aLine;
        for (int i = 0; i < locations.size(); i++) {
            aLine = locations.get(i);
            SQLiteDatabase db;
            db = this.getWritableDatabase();
            Cursor c3 = db.rawQuery(aLine, null);
            c3.moveToFirst();
            c3.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // resetpackages
    //----------------------------------------------------------------------------------------------
    public void resetpackages(String lure) {

        // Recomputes Purchased flags after lure is bought. Current states are read first, and the
        // bought key's flag is then set to "1" locally, so the rules below already treat it as
        // active. Statements are queued and run together at the end.
        List<String> sql = new ArrayList<>();
        // 8 = has been purchased
        // 1 = purchase active
        // 0 = need to purchase
        String st1 = "5"; // 1st Key  allow upto (<) version 5 lures for now
        String t1 = checkPurchase("PT000001");
        String t2 = checkPurchase("PT000010"); // 2nd Key
        String t3 = checkPurchase("PT000020"); // 3rd Key
        String t4 = checkPurchase("PT000030"); // 4th Key
        String t5 = checkPurchase("PT000040"); // super package
        String t6 = checkPurchase("PS000001"); // storeman
        boolean condition;
        // Package keys set condition to true and pick st1, the exclusive upper bound on Version.
        // For example, PT000020 sets st1 to "3", so lures with Version 1 or 2 become purchased.
        // PT000001 and PT000040 keep "5".
        switch (lure) {
            case "PT000001":
                condition = true;
                //st1 already set for upto version 5
                t1 = "1";
                break;
            case "PT000010":
                condition = true;
                st1 = "2"; // upto version 2
                t2 = "1";
                break;
            case "PT000020":
                condition = true;
                st1 = "3"; // upto version 3
                t3 = "1";
                break;
            case "PT000030":
                condition = true;
                st1 = "4"; // upto version 4
                t4 = "1";
                break;
            case "PT000040":
                condition = true;
                t5 = "1";
                break;
            case "PS000001":
                condition = false;
                t6 = "1";
                break;
            default:
                condition = false;
        }
        if (condition) {
            // The PT000001 key marks every ID that sorts above PT000000 as purchased. PS IDs sort
            // before PT ones, so they are not included.
            if (t1.equals("1")) { // if lite key then set all to Purchased
                sql.add("Update PTDdata set Purchased=1  where LureID > 'PT000000'");
            } else {
                // The package key rows, between PT000000 and PT000999, are first set to 8. Only
                // the highest active package below decides which upgrade keys are reopened as 0,
                // checked in the order t5, t4, t3, t2.
                sql.add("Update PTDdata set Purchased=8  where LureID < 'PT000999' and LureID > 'PT000000'");
                sql.add("Update PTDdata set Purchased=1  where (LureID > 'PT000999' and Version > 0 and Version < " + st1 + ")");
                if (t6.equals("8")) { // storeman package active
                    sql.add("Update PTDdata set Purchased=0  where LureID = 'PS000001'");
                }
                // if all key then set PT000001N to 0
                if (t5.equals("1")) {
                    sql.add("Update PTDdata set Purchased=0  where LureID = 'PT000001N'");
                } else if (t4.equals("1")) {
                    // if package 4
                    sql.add("Update PTDdata set Purchased=0  where LureID in ('PT000001C','PT000040C')");
                } else if (t3.equals("1")) {
                    //if package 3
                    sql.add("Update PTDdata set Purchased=0  where LureID in ('PT000001B','PT000030B','PT000040')");
                } else if (t2.equals("1")) {
                    //if package 2
                    sql.add("Update PTDdata set Purchased=0  where LureID in ('PT000001A','PT000020A','PT000030A','PT000040')");
                }
            }
        } else { // single lure
            // Buying the PS000001 package itself, or a single lure while it reads "1", unlocks
            // every lure in category PS000001.
            if (t6.equals("1")) { // if storeman then allow other storeman lures
                sql.add("Update PTDdata set Purchased=1 where Lureid in (select LureID from PTDCAT LEFT OUTER JOIN PTDdata on PTDID = LureID where CATID = 'PS000001')");
            } else if (t6.equals("8")) { // storeman package removed
                sql.add("Update PTDdata set Purchased=0 where Lureid = 'PS000001'");
            }
        }
        sql.add("Update PTDdata set Purchased=1  where LureID = " + DatabaseUtils.sqlEscapeString(lure));
        // set promo keys if no package is active
        if (!(t1.equals("1") || t5.equals("1") || t4.equals("1") || t3.equals("1") || t2.equals("1"))) {
            // Counted before any queued statement runs, so the lure just bought is not yet
            // included. For example, 12 purchased lures give 'PT000001D', 45 or more give
            // 'PT000001L', and fewer than 10 reopen the plain PT000001.
            int ll = lurecount();
            sql.add("Update PTDdata set Purchased=8  where LureID < 'PT000999' and LureID > 'PT000000'");
            if (ll > 9 && ll < 15) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001D','PT000010','PT000020','PT000030','PT000040')");
            } else if (ll > 14 && ll < 20) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001E','PT000010','PT000020','PT000030','PT000040')");
            } else if (ll > 19 && ll < 25) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001G','PT000010','PT000020','PT000030','PT000040')");
            } else if (ll > 24 && ll < 30) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001H','PT000010','PT000020','PT000030','PT000040')");
            } else if (ll > 29 && ll < 35) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001I','PT000010','PT000020','PT000030','PT000040')");
            } else if (ll > 34 && ll < 40) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001J','PT000010','PT000020','PT000030','PT000040')");
            } else if (ll > 39 && ll < 45) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001K','PT000010','PT000020','PT000030','PT000040')");
            } else if (ll > 44) {
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001L','PT000010','PT000020','PT000030','PT000040')");
            } else
                sql.add("Update PTDdata set Purchased=0 where LureID in ('PT000001','PT000010','PT000020','PT000030','PT000040')");
        }
        // Later statements in the list override earlier ones on the same rows, so the order in
        // which they were queued decides the final flags.
        UpdateLureData(sql);
    }
}
