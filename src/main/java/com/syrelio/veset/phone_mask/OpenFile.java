/*
 * Reads the raw resource phonecodes as text and returns its lines joined together, for callers
 * that want it as JSON.
 */
package com.syrelio.veset.phone_mask;

import android.content.Context;

import com.syrelio.veset.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class OpenFile {

    Context context;

    public OpenFile(Context context) {
        this.context = context;
    }

    public String getJson() {
        return ReadFile();
    }

    private String ReadFile() {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.phonecodes)));
            // Lines are appended without separators, so the line breaks are dropped.
            for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                stringBuilder.append(readLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }
}
