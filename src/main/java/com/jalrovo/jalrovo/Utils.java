/*
 * Static helpers with no shared state: fixed version and server path constants, a date-to-text
 * formatter, a check for an active Wi-Fi or cellular connection, and a readable device name built
 * from the manufacturer and model strings.
 */
package com.jalrovo.jalrovo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static final String versionCode = "5.2";

    public static final String mainUrl = "https://data.appserver.example/AppData/V5.2prod/";

    public static final String notify = "Notify/V";
    /**
     * These path fragments carry no leading slash and end with "/" or "V", so each is meant to
     * follow another string rather than stand alone.
     */
    public static final String luredata = "Images-data/data/";
    public static final String imagever = "Images-data/images/";

    //converts the date to string format
    public static String dateToStringDateTime(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // output is year/month/day, the literal word "at", then 24-hour time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd 'at' HH:mm:ss", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * Checks to see if the network is available and to what level
     */
    public static Boolean isNetworkAvailable(Context con) {
        ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean result = false;
        if (connMgr != null) {
            // From API 23 only a Wi-Fi or cellular transport counts, so an Ethernet-only or
            // VPN-only network gives false; older versions accept any connected network of any
            // type.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
                if (networkCapabilities != null) {
                    result = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            } else {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    result = (networkInfo.isConnected());
                }
            }
        }
        return result;
    }

    /**
     * returns the type of Android phone that the app is running on
     */
    public static String getDeviceType() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: manufacturer "Google" with model "Pixel 5" gives
        // "Google Pixel 5", while model "Google Pixel" is returned without repeating the maker.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter after the start or after whitespace and leaves everything else
     * as is, so "htc one" becomes "Htc One"; null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // The flag survives non-letters, so "(abc" becomes "(Abc".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }


}
