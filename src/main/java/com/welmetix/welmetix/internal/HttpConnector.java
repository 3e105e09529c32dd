/*
 * Performs blocking HTTP fetches of one URL, returning either the response body as text or a
 * decoded Bitmap. Both fetch methods first check that the url is set and that ConnectivityHandler
 * reports a connection. They then wrap the connection with Firebase Performance instrumentation
 * and apply the stored timeouts. On any failure they log through NVLogger and return null rather
 * than throwing. Because these calls block, Android throws NetworkOnMainThreadException if they
 * run on the main thread, so callers must run them on a background thread.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnector {

    public final String TAG = "NV-HC";
    public Context context;
    public URL url;
    /**
     * Connect and read timeouts in milliseconds; the two-argument constructor leaves both at 0,
     * which HttpURLConnection treats as waiting indefinitely.
     */
    public int CT,RT;

    public HttpConnector(Context context , URL url)
    {
        this.context = context;
        this.url = url;
    }
    public HttpConnector(Context context , URL url,int readTimeout, int connectTimeout)
    {
        this.context = context;
        this.url = url;
        this.CT = connectTimeout;
        this.RT = readTimeout;
    }

    /**
     * Issues a GET request and joins the body's lines with no separators, because readLine strips
     * line terminators; for example, "a\nb" comes back as "ab". Returns null when the url is null,
     * when the device is offline, or on any exception. Error status codes count as exceptions,
     * because getInputStream throws for them.
     */
    public String connect()
    {
        String response = null;

        if (url != null)
        {
            if (ConnectivityHandler.isConnected(context))
            {
                try
                {
                    HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    conn.setReadTimeout(RT);
                    conn.setConnectTimeout(CT);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    //Make the connection
                    conn.connect();

                    InputStreamReader in = new InputStreamReader(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(in);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    in.close();
                    response = sb.toString();
                }
                catch (Exception e)
                {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error1 = "+e,0);
                }
            }
            else
            {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"*****Device is OFFLINE*****",0);
            }
        }
        else
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Found URL NULL.",0);
        }

        return response;
    }

    /**
     * Unlike connect(), no request method is set; returns null offline, on error, or
     * when the data can't be decoded as an image.
     */
    public Bitmap connectB()
    {
        Bitmap bitmap = null;

        if (url != null)
        {
            if (ConnectivityHandler.isConnected(context))
            {
                try
                {
                    HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    conn.setReadTimeout(RT);
                    conn.setConnectTimeout(CT);
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    BufferedInputStream bin = new BufferedInputStream(in);
                    // decodeStream returns null rather than throwing when the bytes are not an
                    // image, so that case ends with a null result and no log entry.
                    bitmap = BitmapFactory.decodeStream(bin);
                    in.close();
                    bin.close();
                }
                catch (Exception e)
                {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error2 = "+e,0);
                }
            }
            else
            {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"*****Device is OFFLINE*****",0);
            }
        }
        else
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Found URL NULL..",0);
        }
        return bitmap;
    }
}
