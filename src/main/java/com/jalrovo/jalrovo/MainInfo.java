/*
 * Shows company information text, taken from the copy downloaded into the app's files folder or,
 * if that file cannot be opened, from the copy bundled in the assets. Lines are joined with
 * newlines and shown in one text view.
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

public class MainInfo extends AppCompatActivity {

    private static final String TAG = "MainInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);


        TextView mainInfo = findViewById(R.id.main_info);

        BufferedReader in = null;
        StringBuilder buf = new StringBuilder();
        // Pass 0 tries the downloaded file and pass 1 the asset; k = 3 ends the loop after a full
        // read, or after an error once a file was open, so only a file that fails to open leads to
        // the asset. If both fail, the text is empty.
        for (int k = 0; k < 2; k++) {
            try {
                    // Open the subject file for reading.
                    if (k==0) {
                        in = new BufferedReader(new InputStreamReader(new FileInputStream(getFilesDir()+"/androidinfocompany.txt"), Charset.forName("UTF-8")));
                    } else {
                        in = new BufferedReader(new InputStreamReader(getAssets().open("androidinfocompany.txt"), "UTF-8"));
                    }
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Process the data, line by line.
                        buf.append(line);
                        buf.append("\n");
                    }
                k = 3;
            } catch (IOException e) {
                logcat.debug(TAG,"Error reading androidinfocompany.txt ");
                //Only fall back to the asset when the file could not be opened
                if (in != null) {
                    k = 3;
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        logcat.debug(TAG,"Error oncreate"+e.getMessage());
                    }
                }
            }
        }
        // Text read before an error is still shown.
        mainInfo.setText(buf);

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
