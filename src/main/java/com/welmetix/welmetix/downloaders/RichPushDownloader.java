/*
 * Downloads a single bitmap from a URL string in the background and passes it, or null on any
 * failure, to a RichPushListener on the UI thread. The NVUtils used by doInBackground is created
 * in onPreExecute, so it is ready before the download starts.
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

public class RichPushDownloader extends AsyncTask<String, Void, Bitmap> {

    public interface RichPushListener {
        void onResult(Bitmap bitmap);
    }

    public NVUtils nvUtils;
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public RichPushListener listener;

    public RichPushDownloader(Context context, RichPushListener listener) {
        this.context = context;
        this.listener = listener;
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
            // Only the first argument is read; a missing argument throws, is caught below, and the
            // method returns null.
            URL url = nvUtils.stringToURL(params[0]);
            HttpConnector httpConnector = new HttpConnector(context, url, 10000, 15000);
            // HttpConnector gets the URL with the fixed values 10000 and 15000, and the bitmap
            // from connectB is returned as it is.
            bitmap = httpConnector.connectB();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-RPD", "Error1 = " + e,0);
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // The listener is used without a null check and receives null when the download failed.
        listener.onResult(result);
    }
}
