/*
 * Downloads the slider images of one notification in a list and shows them one at a time in an
 * ImageView with next and previous controls. onPreExecute runs on the UI thread, takes the URL
 * list of notificationList.get(position) and hides the slider views when that list is empty.
 * doInBackground fetches, decodes and collects each image, and onPostExecute stores the bitmaps on
 * the notification, shows the image at index and wires the buttons. The shared index field links
 * the buttons and the image tap, and taps on the first three slides open NVClickHandler through
 * handlesClick with that slide's target and value.
 */
package com.welmetix.welmetix.downloaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.TopRoundCornerBitmap;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadSliderImage extends AsyncTask<Void,Void,ArrayList<Bitmap>> {
    public final String TAG = "NV-DSI";
    public int position;
    /**
     * index is the slide on screen; the next and previous listeners change it and the image tap
     * reads it. maxIndex is the number of downloaded bitmaps.
     */
    public int maxIndex,index=0;
    public int urlLength;

    public ArrayList urlList;
    /**
     * Created in onPreExecute; if the try block there throws before that line, it stays null and
     * doInBackground returns null, which onPostExecute treats as a failed download.
     */
    public ArrayList<Bitmap> bitmapArrayList;
    
    @SuppressLint("StaticFieldLeak")
    public ProgressBar mProgressBar;
    public ArrayList<NotificationsListDetails> notificationList;
    @SuppressLint("StaticFieldLeak")
    public LinearLayout next,previous;
    @SuppressLint("StaticFieldLeak")
    public ImageView imageView;
    @SuppressLint("StaticFieldLeak")
    public RelativeLayout mRichImageRL;
    @SuppressLint("StaticFieldLeak")
    public Context context;


    public  DownloadSliderImage(ImageView imageView,int position,LinearLayout previous, LinearLayout next,ProgressBar mProgressBar,RelativeLayout mRichImageRL,ArrayList<NotificationsListDetails> notificationList) {
        this.imageView = imageView;
        this.position = position;
        this.next = next;
        this.previous = previous;
        this.mProgressBar = mProgressBar;
        this.mRichImageRL = mRichImageRL;
        this.notificationList = notificationList;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        try {
            urlList = notificationList.get(position).sliderImagesUrl;
            urlLength = urlList.size();
            // An empty list hides the image, both buttons and the rich image container;
            // doInBackground then makes no requests and onPostExecute only logs an error.
            if(urlLength == 0) {
                imageView.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                previous.setVisibility(View.GONE);
                mRichImageRL.setVisibility(View.GONE);
            }
            bitmapArrayList = new ArrayList<>();

            context = WelmeTixApiCore.getContext();
        }catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e,0);
        }

        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ArrayList<Bitmap> doInBackground(Void... params) {
        for (int i = 0; i < urlLength; i++) {
            String url = urlList.get(i).toString();
            NVUtils nv = new NVUtils(context);
            URL myFileUrl = nv.stringToURL(url);
            try {
                // Each URL gets its own connection. A failure is logged and that image is left
                // out, so slide positions count only the successful downloads.
                HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(myFileUrl.openConnection());
                conn.connect();
                InputStream input = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                bitmap = new TopRoundCornerBitmap(context).getRoundedTopLeftCornerBitmap(bitmap);
                if (bitmap != null)
                    bitmapArrayList.add(bitmap);
            } catch (IOException e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e,0);
            }
        }
        return bitmapArrayList;
    }

    @Override
    public void onPostExecute(ArrayList<Bitmap> result) {
        super.onPostExecute(result);
        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        // A null or empty result, from an empty URL list or from every download failing, skips all
        // setup and leaves the buttons without listeners.
        if(result!=null && result.size()!=0) {
            try {
                notificationList.get(position).sliderBitMapList = result;

                maxIndex = notificationList.get(position).sliderBitMapList.size();
                // Keeps index inside the list when it equals the size; for example, index 3 with
                // three bitmaps becomes 2.
                if (index == maxIndex) {
                    index = index - 1;
                }
                Bitmap bitmap = notificationList.get(position).sliderBitMapList.get(index);
                imageView.setImageBitmap(bitmap);

                next.setVisibility(View.VISIBLE);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Moves forward one slide and stops at the last. With three bitmaps index
                        // goes from 0 to 1 to 2; another tap gives 3, which is set back to 2, so
                        // the last image is drawn again.
                        if (index < maxIndex) {
                            index += 1;
                            if (index >= maxIndex - 1) {
                                /// means last value reach
                                index = maxIndex - 1;

                            }


                            Bitmap bitmap = notificationList.get(position).sliderBitMapList.get(index);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
                previous.setVisibility(View.VISIBLE);
                previous.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves back one slide. From index 0 the decrement gives -1, which is set
                        // back to 0, so the first image stays on screen.
                        if (index >= 0) {
                            if (index < maxIndex) {
                                index = index - 1;

                                if (index == -1) {
                                    index = 0;
                                }

                                Bitmap bitmap = notificationList.get(position).sliderBitMapList.get(index);
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });

            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }

            try {
                // Image taps are wired only when the resource integer nv_NC_stopSliderImagesClick
                // is 0; any other value leaves the image without a click listener.
                if (context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick) == 0) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only indices 0, 1 and 2 are handled, so a tap on a later slide does
                            // nothing. Slide i reads element i of sliderTarget and
                            // sliderTargetValue, and a missing element throws and is logged.
                            if (index == 0) {
                                try {
                                    String target = notificationList.get(position).sliderTarget.get(0);
                                    String url = notificationList.get(position).sliderTargetValue.get(0);
                                    handlesClick(target, url, "0");
                                } catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e,0);
                                }
                            } else if (index == 1) {
                                try {
                                    String target = notificationList.get(position).sliderTarget.get(1);
                                    String url = notificationList.get(position).sliderTargetValue.get(1);
                                    handlesClick(target, url, "1");
                                } catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e,0);
                                }
                            } else if (index == 2) {
                                try {
                                    String target = notificationList.get(position).sliderTarget.get(2);
                                    String url = notificationList.get(position).sliderTargetValue.get(2);
                                    handlesClick(target, url, "2");
                                } catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e,0);
                                }
                            }
                        }
                    });
                }
            }catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e,0);
            }
        }else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error in Slider Image Download",0);
        }
    }

    /**
     * Builds an Intent for NVClickHandler that carries the tapped slide's target and value plus
     * fields of the notification at position, then starts it with the context taken in
     * onPreExecute. actionType is sent both as actionType and as callToAction.
     */
    public final void handlesClick(String target,String url,String actionType) {
        try {
            Intent i = new Intent(context, NVClickHandler.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
            // Activity. CLEAR_TOP with SINGLE_TOP brings an NVClickHandler already in the task to
            // the top and hands it the intent instead of creating another.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("activityToLaunch", url);
            i.putExtra("actionParamsArray", notificationList.get(position).actionParams.toString());
            i.putExtra("type", notificationList.get(position).type);
            i.putExtra("actionExtra", notificationList.get(position).actionExtra);
            i.putExtra("nid", notificationList.get(position).nid);
            i.putExtra("sid", notificationList.get(position).nid);
            i.putExtra("isFromNC", true);
            i.putExtra("actionType", actionType);
            i.putExtra("callToAction", actionType);
            i.putExtra("tag", "tag");
            i.putExtra("target", target);
            i.putExtra("url", url);
            i.putExtra("statsType", "inbox_click");
            // Launch failures are caught and logged here. Failures while building the extras, such
            // as a null actionParams, go to the outer catch instead.
            try {
                context.startActivity(i);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e,0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e,0);
        }
    }

}
