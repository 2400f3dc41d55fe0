/*
 * Shows the text of androidinfostore.txt in the info view. The copy in the app's files directory
 * is read first, and the copy bundled in assets is read only if that one cannot be opened. Each
 * line goes into one buffer, which becomes the view's text.
 */
package com.jalrovo.jalrovo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class StoreInfo extends AppCompatActivity{

    private static final String TAG = "Storeinfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        TextView info=findViewById(R.id.main_info);
        StringBuilder buf=new StringBuilder();
        // Stays null until a reader opens, so the finally block can tell whether a source was
        // found.
        BufferedReader in=null;

        // Try the downloaded copy first, then fall back to the bundled asset
        for (int i=0;i<2;i++) {
            try {
                if(i == 0) {
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(getFilesDir() + "/androidinfostore.txt"), Charset.forName("UTF-8")));
                }else {
                    in = new BufferedReader(new InputStreamReader(getAssets().open("androidinfostore.txt"), "UTF-8"));
                }
                String str;

                while ((str = in.readLine()) != null) {
                    // readLine strips line endings, so each line gets "\n" back and the text ends
                    // with a newline.
                    buf.append(str).append("\n");
                }

            } catch (IOException e) {
                logcat.debug(TAG, "Error reading androidinfostore.txt ");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                    // Once any reader has opened, i = 2 ends the loop, so the asset is not read as
                    // well. If the files-directory copy failed to open, in is still null and the
                    // second pass reads the asset.
                    i=2;
                }
            }
        }

        // If neither source opens, the buffer is empty and the view shows no text.
        info.setText(buf);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }
}
