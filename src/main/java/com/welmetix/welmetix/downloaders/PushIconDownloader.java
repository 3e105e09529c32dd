/*
 * Fetches one bitmap from a URL string on a background thread and passes it to a PushIconListener
 * on the UI thread; the listener gets null when anything fails. onPreExecute creates the NVUtils
 * that doInBackground uses, so the task has to go through AsyncTask's normal execute order.
 */
package com.welmetix.welmetix.downloaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;

public class PushIconDownloader extends AsyncTask<String, Void, Bitmap> {
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public NVUtils nvUtils;
    public PushIconListener iconListener;

    public interface PushIconListener {
        void onResult(Bitmap bitmap);
    }

    public PushIconDownloader(Context context, PushIconListener listener) {
        iconListener = listener;
        this.context = context;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        nvUtils = new NVUtils(context);
    }

    @Override
    public Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        try {
            // Only params[0] is used; a call with no argument throws here, is logged, and yields
            // null.
            URL url = nvUtils.stringToURL(params[0]);
            // The values 10000 and 15000 are passed to HttpConnector as given, and the result of
            // connectB becomes the returned bitmap.
            HttpConnector httpConnector = new HttpConnector(context, url, 10000, 15000);
            bitmap = httpConnector.connectB();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-PID", "Error1 = " + e,0);
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Called without a null check, so a listener must be supplied, and it has to handle a null
        // bitmap.
        iconListener.onResult(result);
    }
}
