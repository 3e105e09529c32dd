/*
 * A full-screen invitation to join the community, shown with the toolbar and tab layout hidden
 * from onResume until onStop. Headings and buttons use the Lato bold font; the three body lines
 * use the default typeface. Join and skip each post a click event whose name depends on
 * Utility.isForFreeUser, a "trial_" or "paid_" prefix. They then ask the host listener to switch
 * to "socialTab" or "homeTab". The listener is set only when the host is a HomeActivity.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class JoinCommunityFragment extends Fragment {

    public Typeface latoBoldTypeface;
    public Context context;
    public FragmentInteractionListener homeScreenListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_join_community, container, false);

        context = getContext();
        // Loaded once per view and shared by the five bold views below.
        latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);

        // Find views
        TextView transformYourselfTextView = view.findViewById(R.id.transform_yourself_text_view);
        TextView communityTextView = view.findViewById(R.id.community_text_view);
        TextView dailyInspirationTextView = view.findViewById(R.id.daily_inspiration_text_view);
        TextView transformationStoriesTextView = view.findViewById(R.id.transformation_stories_text_view);
        TextView healthyHabitsTextView = view.findViewById(R.id.healthy_habits_text_view);
        TextView goldCoinTextView = view.findViewById(R.id.gold_coin_text_view);
        TextView joinNowTextView = view.findViewById(R.id.join_now_text_view);
        TextView skipTextView = view.findViewById(R.id.skip_text_view);

        // Set font to views
        transformYourselfTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        communityTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        // The three body lines use the platform default typeface at normal weight rather than
        // Lato.
        dailyInspirationTextView.setTypeface(null, Typeface.NORMAL);
        transformationStoriesTextView.setTypeface(null, Typeface.NORMAL);
        healthyHabitsTextView.setTypeface(null, Typeface.NORMAL);
        goldCoinTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        joinNowTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        skipTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);

        // Set onClickListener
        joinNowTextView.setOnClickListener(v -> {
            // With no listener, for example when the host is not a HomeActivity, the click does
            // nothing and posts no event.
            if (homeScreenListener != null){
                if (Utility.isForFreeUser()){
                    // Tracking
                    Utility.postEventTracker("trial_join_community", "CLICK", context);
                }else{
                    // Tracking
                    Utility.postEventTracker("paid_join_community", "CLICK", context);
                }

                homeScreenListener.onFragmentInteraction("socialTab", null);
            }
        });

        // Set onClickListener
        skipTextView.setOnClickListener(v -> {
            // Skip is gated on the host being a HomeActivity rather than on the listener being
            // non-null.
            if (getActivity() instanceof HomeActivity){
                if (Utility.isForFreeUser()){
                    // Tracking
                    Utility.postEventTracker("trial_skip_community", "CLICK", context);
                }else{
                    // Tracking
                    Utility.postEventTracker("paid_skip_community", "CLICK", context);
                }

                homeScreenListener.onFragmentInteraction("homeTab", null);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen name
        Utility.setScreenName("JoinCommunityFragment");
        // Hide toolbar and tabLayout
        Utility.hideToolbarAndTabLayout(getActivity());
    }

    /**
     * Pairs with onResume, so the toolbar and tabs come back whenever this screen stops being
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Show toolbar and tabLayout
        Utility.showToolbarAndTabLayout(getActivity());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // For any other host the listener stays null, which turns the join button into a
            // no-op.
            if (getActivity() instanceof HomeActivity){
                this.homeScreenListener = (FragmentInteractionListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.homeScreenListener = null;
    }
}
