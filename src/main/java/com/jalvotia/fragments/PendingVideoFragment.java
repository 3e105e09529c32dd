/*
 * Shows one video as a thumbnail with a red progress bar for how much of it has been watched, and
 * opens HomeVideoActivity for its URL when tapped. The URL, watched percentage and thumbnail URL
 * come from optional arguments; missing keys leave null or zero. A tap only starts playback when
 * the device is online and the URL is non-empty; otherwise a no-network toast appears.
 */
package com.jalvotia.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class PendingVideoFragment extends Fragment {

    public String url;
    /**
     * Stays 0 when the argument is absent, so the progress bar shows nothing watched.
     */
    public double watchedPercentage;
    public String smallThumbnailUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_video, container, false);
        try {
            Bundle args = getArguments();
            if (args != null) {

                if (args.containsKey("url")) {
                    url = args.getString("url");
                }
                if (args.containsKey("title")) {
                    String title = args.getString("title");
                }
                if (args.containsKey("duration")) {
                    double duration = args.getDouble("duration");
                }
                if (args
                        .containsKey(
                                "watchedPercentage")) {
                    watchedPercentage = args.getDouble("watchedPercentage");
                }
                if (args
                        .containsKey(
                                "smallThumbnailUrl")) {
                    smallThumbnailUrl = args.getString("smallThumbnailUrl");
                }
            }
            ImageView imageView = view.findViewById(R.id.video_image_view);
            RequestOptions requestOptions = new RequestOptions();
            // DATA keeps the original downloaded thumbnail bytes in the disk cache, not
            // transformed copies.
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
            requestOptions.getDiskCacheStrategy();

            // The placeholder shows while the thumbnail loads.
            Glide.with(this)
                    .applyDefaultRequestOptions(requestOptions)
                    .load(smallThumbnailUrl)
                    .placeholder(R.drawable.video_default_image)
                    .into(imageView);

            imageView.setOnClickListener(v -> {
                // Both conditions must hold; an empty or missing URL shows the same no-network
                // toast as being offline.
                if (!Utility.isOffline(getContext()) &&
                        (url != null && !url.isEmpty())) {
                    // Built from the application context held by TWApp, and started from this
                    // fragment.
                    Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                }
            });

            ProgressBar watchedProgressBar = view.findViewById(R.id.video_watched_progress);
            // SRC_IN tints the bar's progress drawable solid red.
            watchedProgressBar.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
            // The cast drops the fraction, so 72.9 percent shows as 72.
            watchedProgressBar.setProgress((int) watchedPercentage);

        } catch (Exception e) {
            // Any failure while building the view is only printed, and the view is still returned.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("PendingVideoFragment");
    }
}
