/*
 * Sends a GET request to a rating URL on a background thread and logs the response body.
 * doInBackground opens an HttpURLConnection wrapped by Firebase Performance for the first URL
 * argument, reads the body line by line and returns it. It returns null on any failure.
 * onPostExecute then logs that result.
 */
package com.welmetix.welmetix.api;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.internal.NVLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SubmitRatingData extends AsyncTask<String, Void, String> {
    public final String TAG = "NV-SRD";

    @Override
    public String doInBackground(String... urls) {
        String response = null;

        try {
            // Only urls[0] is used. Calling execute with no argument throws here, and the error is
            // logged and null is returned.
            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            InputStreamReader is = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(is);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line breaks, so a body of several lines comes back joined into one
            // line.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();
            is.close();
            response = sb.toString();

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error1 = "+e, 0);
        }

        return response;
    }

    @Override
    public void onPostExecute(String string) {
        super.onPostExecute(string);

        try {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,"Rating-Response = "+string, 2);

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error2 = "+e, 0);
        }
    }
}
