/*
 * Sends the device's user and subscription record to the content server and keeps a note of the
 * version it reported. registerUser builds a JSON body from values held in UserSharedPreferences,
 * posts it to register.php under Utils.mainUrl, reads the whole reply and returns it as text. The
 * two preference fields are written only after a 200 reply has been read, so a failed attempt
 * leaves them as they were.
 */
package com.jalrovo.jalrovo.Database;

import android.content.Context;
import android.os.Build;

import com.jalrovo.jalrovo.UserSharedPreferences;
import com.jalrovo.jalrovo.Utils;
import com.jalrovo.jalrovo.logcat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Registers the user and the subscription values the billing code stores with the content
 * server. Call it off the UI thread. A failure returns a text containing "Error".
 */
public class NetworkQuery {
    private static final String TAG = "PTD/NetworkQuery";
    /**
     * Supplies every value in the posted JSON, and is where the reported versions are saved after
     * a success.
     */
    private final UserSharedPreferences sharedPref;

    public NetworkQuery(Context context) {
        sharedPref = new UserSharedPreferences(context);
    }

    /**
     * The caller argument only labels the debug log line.
     */
    public String registerUser(Context context, String caller) {
        logcat.debug(TAG, "registerUser from " + caller);
        try {
            JSONObject user = new JSONObject();
            // A string preference that was never set is sent as an empty string, so a fresh
            // install posts an empty uuid rather than leaving the key out.
            user.put("uuid", sharedPref.getStr("uuid", ""));
            user.put("device", Utils.getDeviceType());
            user.put("osVersion", "" + Build.VERSION.SDK_INT);
            user.put("appVersion", "V5.2.136");
            user.put("sub", sharedPref.getBool("sub"));
            user.put("subExp", sharedPref.getStr("subExp", ""));
            user.put("sub1stDate", sharedPref.getStr("sub1stDate", ""));
            user.put("originalOrderID", sharedPref.getStr("originalOrderID", ""));
            user.put("transactionId", sharedPref.getStr("transactionId", ""));
            user.put("purchaseTime", sharedPref.getStr("purchaseTime", ""));
            user.put("autoRenew", sharedPref.getBool("autoRenew"));

            HttpURLConnection con = (HttpURLConnection) new URL(Utils.mainUrl + "register.php").openConnection();
            // Connecting and reading each wait at most 15 seconds; a timeout is caught below and
            // comes back as an "Error" text.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(user.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, is reported without reading
            // the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error " + con.getResponseCode() + " registering";
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[4096];
                int len;
                while ((len = in.read(b)) != -1) buf.write(b, 0, len);
            }
            sharedPref.setStr("appversion", "V5.2.136");
            sharedPref.setStr("iOSVersion", "" + Build.VERSION.SDK_INT);
            return buf.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "Error " + e.getMessage();
        }
    }
}
