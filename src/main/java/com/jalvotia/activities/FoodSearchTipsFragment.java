/*
 * Shows one of five fixed food-search tips, picked by the "position" argument, in a single text
 * view.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class FoodSearchTipsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_food_search_tips, container, false);
        try {
            Bundle bundle = getArguments();
            // Missing arguments leave position at 0, and getInt also returns 0 for a missing key,
            // so the first tip is the default.
            int position = 0;
            if(bundle != null) {
                position = bundle.getInt("position");
            }

            TextView search_tips = rootView.findViewById(R.id.search_tips);
            // Positions outside 0 to 4 leave the text as the layout defines it.
            if(position == 0) {
                search_tips.setText("Don't get disheartened if you don't find an exact match. A close substitute is good enough.");
            } else if(position == 1) {
                search_tips.setText("For curries, dal, just select the relevant category.");
            } else if(position == 2) {
                search_tips.setText("Don't try to find a particular brand. To make it simple, we mostly keep product name as generic.");
            } else if(position == 3) {
                search_tips.setText("Try different spellings. Use different names used for the food.");
            } else if(position == 4) {
                search_tips.setText("You can log two items separately to make the exact product you ate. e.g. log bread and beans separately, if you don't find beans on bread.");
            }
        } catch (Exception e) {
            // Errors are reported to Crashlytics and the inflated view is still returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name whenever the fragment resumes.
        Utility.setScreenName("FoodSearchTipsFragment");
    }
}
