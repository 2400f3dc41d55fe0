/*
 * Lets Robolectric tests wait for the app's background work and then inspect its dialogs and its
 * SQLite file. waitFor is the polling loop that the dialog helpers and the test classes build on.
 * Given a condition that is always true, it simply runs the queued main-looper work once.
 */
package com.jalrovo.jalrovo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Waits for the app's background work and reads its dialogs and database. */
final class Helpers {
    private Helpers() {
    }

    static void waitFor(BooleanSupplier done) {
        // Gives up after 20 seconds of wall time with "timed out". The 50 ms sleep lets server and
        // download threads move on between checks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog shownDialog() {
        Object d = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so one already dismissed reads as none.
        return d instanceof AlertDialog && ((AlertDialog) d).isShowing() ? (AlertDialog) d : null;
    }

    static String title(AlertDialog d) {
        // Returns "" when there is no dialog, so callers can compare titles without a null check.
        return d == null ? "" : ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the dialog with this title, pressing the positive button of the others. */
    static AlertDialog waitForDialog(String title) {
        waitFor(() -> {
            AlertDialog d = shownDialog();
            // Pressing OK on any other alert lets the alerts queued behind it appear, which is how
            // the wanted one is reached.
            if (d != null && !title(d).equals(title)) press(d, DialogInterface.BUTTON_POSITIVE);
            return title(shownDialog()).equals(title);
        });
        return shownDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String sql(String query, String... args) {
        // Opens the file afresh for each call and closes it afterwards, so reads see what the app
        // wrote through its own connections. Returns the first column of the first row, or null
        // when there is none, which is what the inserts and updates passed here give.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("PTDdata.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor c = db.rawQuery(query, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    static UserSharedPreferences prefs() {
        return new UserSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
