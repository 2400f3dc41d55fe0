/*
 * Fetches one named file from the content server and either returns it as text or writes it to app
 * storage, choosing both the URL and the destination from the file name alone. getData builds the
 * URL and reads the full response into memory before it writes anything. A failed request or a
 * non-200 status therefore leaves any existing saved file untouched.
 */
package com.jalrovo.jalrovo.Database;

import android.app.Activity;
import android.content.Context;

import com.jalrovo.jalrovo.Utils;
import com.jalrovo.jalrovo.logcat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a file from the content server. Call it off the UI thread.
 * Depth data (LureID.TXT) comes back as text, lure images (LureID.png) go to the cache dir,
 * info files and list.csv go to the files dir. A failure returns a text containing "Error".
 */
public class NetworkTask {
    private static final String TAG = "PTD/NetworkTask";
    private final Context ctx;

    public NetworkTask(Context context) {
        ctx = context;
    }

    public String getData(Context context, Activity activity, String file, String tag) {
        logcat.debug(TAG, "getData " + file + " for " + tag);
        String url;
        // Stays null only for depth data, and the check below uses that null as the signal to
        // return the body instead of saving it.
        File saveto = null;
        // The checks run in this order and are case-sensitive. "PT050300.png" takes the image path
        // and goes to the cache dir. "androidinfostore.txt" does not end in ".TXT", so it falls
        // through to the notify path under the version code. "list.csv" matches none of them and
        // is fetched from the server root.
        if (file.endsWith(".TXT")) {
            url = Utils.mainUrl + Utils.luredata + file;
        } else if (file.endsWith(".png")) {
            url = Utils.mainUrl + Utils.imagever + file;
            saveto = new File(ctx.getCacheDir(), file);
        } else if (file.startsWith("androidinfo")) {
            url = Utils.mainUrl + Utils.notify + Utils.versionCode + "/" + file;
            saveto = new File(ctx.getFilesDir(), file);
        } else {
            url = Utils.mainUrl + file;
            saveto = new File(ctx.getFilesDir(), file);
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error " + con.getResponseCode() + " getting " + file;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[8192];
                int len;
                while ((len = in.read(b)) != -1) buf.write(b, 0, len);
            }
            if (saveto == null) {
                return buf.toString(StandardCharsets.UTF_8.name());
            }
            try (OutputStream out = new FileOutputStream(saveto)) {
                buf.writeTo(out);
            }
            return "Done " + file;
        } catch (Exception e) {
            return "Error " + e.getMessage();
        }
    }
}
