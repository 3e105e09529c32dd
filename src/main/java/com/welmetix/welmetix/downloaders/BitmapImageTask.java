package com.welmetix.welmetix.downloaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.internal.NVLogger;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at params[0] and hands it, or null, to the delegate on the UI thread.
 */
public class BitmapImageTask extends AsyncTask<String, Void, Bitmap> {
    public BitmapAsyncResponse delegate;

    public BitmapImageTask(BitmapAsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        try {
            InputStream in = FirebasePerfUrlConnection.openStream(new URL(params[0]));
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-BIT", "Error1 = " + e, 0);
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        delegate.processFinish(result);
    }
}
