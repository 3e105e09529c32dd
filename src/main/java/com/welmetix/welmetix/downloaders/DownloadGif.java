/*
 * Downloads a notification's image URLs on a background thread and plays them as a frame-by-frame
 * animation in an ImageView. onPreExecute runs on the UI thread, reads the URLs from the
 * NotificationsListDetails and creates an empty AnimationDrawable. doInBackground fetches and
 * decodes each URL in order and appends one frame per usable bitmap. onPostExecute sets the
 * drawable as the view's background, starts it, hides the thumbnail and stores the drawable back
 * on the details object. The click listener it installs reads the drawable from that object, so it
 * depends on that assignment.
 */
package com.welmetix.welmetix.downloaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.TopRoundCornerBitmap;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadGif extends AsyncTask<Void,Void,AnimationDrawable> {
    public final String TAG = "NV-DG";
    /**
     * Reassigned on every pass of the loop, so after doInBackground it refers to the connection
     * for the last URL tried.
     */
    public HttpURLConnection connection = null;
    public int position;
    public int urlLength;
    /**
     * Frame duration in milliseconds for AnimationDrawable.addFrame; with three decoded images one
     * loop lasts 3 × 800 = 2400 ms.
     */
    public int frameDelay = 800;
    public ArrayList urlList;

    @SuppressLint("StaticFieldLeak")
    public ProgressBar mProgressBar;
    @SuppressLint("StaticFieldLeak")
    public ImageView imageView;
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public NotificationsListDetails notificationDetails;
    public AnimationDrawable tmpAnimationDrawable;

    public  DownloadGif(ImageView imageView, int position,ProgressBar mProgressBar,NotificationsListDetails notificationDetails) {
        this.imageView = imageView;
        this.position = position;
        this.mProgressBar = mProgressBar;
        this.notificationDetails = notificationDetails;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        context = WelmeTixApiCore.getContext();
        // Read on the UI thread before doInBackground starts; the size is captured once, so
        // entries added to the list later are not downloaded.
        urlList = notificationDetails.gifImagesUrl;
        urlLength = urlList.size();
        tmpAnimationDrawable = new AnimationDrawable();
        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AnimationDrawable doInBackground(Void... params) {
        for (int i = 0; i < urlLength; i++) {
            String url = urlList.get(i).toString();
            NVUtils nv = new NVUtils(context);
            URL myFileUrl = nv.stringToURL(url);

            try {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(myFileUrl.openConnection());
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream yields null when the bytes cannot be decoded as an image.
                Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                // The result of TopRoundCornerBitmap is null-checked below, so only non-null
                // bitmaps become frames.
                bitmap = new TopRoundCornerBitmap(context).getRoundedTopLeftCornerBitmap(bitmap);
                // each downloaded image becomes one frame of the animation
                if (bitmap != null)
                    tmpAnimationDrawable.addFrame(new BitmapDrawable(bitmap), frameDelay);
            } catch (IOException e) {
                // A failed URL is logged and skipped, and the animation keeps the frames from the
                // other URLs in their original order.
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e,0);
            }
        }
        return tmpAnimationDrawable;
    }

    @Override
    public void onPostExecute(AnimationDrawable result) {
        super.onPostExecute(result);
        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (result != null) {
            // setBackgroundDrawable is used, so the frames draw behind any image content set on
            // the view.
            imageView.setBackgroundDrawable(result);
            result.start();
            // The thumbnail is hidden while the animation runs, the same state the click listener
            // restores when it starts the animation again.
            notificationDetails.thumbnail.setVisibility(View.INVISIBLE);
            notificationDetails.animationDrawable = new AnimationDrawable();
            notificationDetails.animationDrawable = result;

        } else {
            notificationDetails.gifImageView.setVisibility(View.INVISIBLE);
        }

        // tapping toggles the animation, showing the thumbnail while stopped
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notificationDetails.animationDrawable.isRunning()) {
                    notificationDetails.animationDrawable.stop();
                    notificationDetails.thumbnail.setVisibility(View.VISIBLE);
                }else {
                    notificationDetails.animationDrawable.start();
                    notificationDetails.thumbnail.setVisibility(View.INVISIBLE);
                }
            }
        });

    }
}
