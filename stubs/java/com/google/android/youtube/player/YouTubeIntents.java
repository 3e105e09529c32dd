package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API's YouTubeIntents (no registry serves it), written
 * from the app's calls: it asks the package manager whether the YouTube app is installed and
 * builds the ACTION_VIEW intent that plays a video in it.
 */
public class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public static boolean isYouTubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
            boolean fullscreen, boolean finishOnEnd) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        intent.setPackage(YOUTUBE_PACKAGE);
        intent.putExtra("force_fullscreen", fullscreen);
        intent.putExtra("finish_on_ended", finishOnEnd);
        return intent;
    }
}
