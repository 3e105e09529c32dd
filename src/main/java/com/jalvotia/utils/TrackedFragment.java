/*
 * Fragment base class that picks up the shared tracker from TWApp once its activity exists. On
 * each resume, if TWApp.ENABLE_GOOGLE_TRACKING is set, it sends a screen-view hit.
 */
package com.jalvotia.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.jalvotia.activities.TWApp;

public class TrackedFragment extends Fragment {

    public CustomTracker tracker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Obtain the shared Tracker instance.
        TWApp application = (TWApp) getActivity().getApplication();
        tracker = TWApp.tracker;

    }

    @Override
    public void onResume() {
        super.onResume();
        if(TWApp.ENABLE_GOOGLE_TRACKING){
            // getClass returns the concrete subclass, so each subclass reports its own simple
            // name.
            tracker.setScreenName(getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }



    }

}
