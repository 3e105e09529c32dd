/*
 * Renders one banner card from its arguments: an optional corner radius, an optional footer
 * showing the course name, and an image loaded with Glide. When a link is given, tapping the image
 * logs analytics events chosen by course name and tag. It then asks the host activity to open
 * "webViewFragment" with that link. onAttach requires the host to implement
 * FragmentInteractionListener, and onDetach clears that reference. Any failure while building the
 * view is reported to Crashlytics, and the inflated view is still returned.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.singular.sdk.Singular;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

import java.util.Date;

public class MainBannerFragment extends Fragment {
    public Context context;
    public FragmentInteractionListener homeScreenListener;

    public MainBannerFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_banner, container, false);
        try {
            context = getContext();
            String imgUrl = "", weblink = "", courseName="", tag = "";
            // -1 means no radius argument was passed, so the layout's own corner radius is kept; 0
            // or above is applied.
            int radius = -1;
            boolean isFooterVisible = false;
            Bundle arguments = getArguments();
            if (arguments != null) {
                if (arguments.containsKey("banner_url"))
                    imgUrl = arguments.getString("banner_url");
                if (arguments.containsKey("banner_link"))
                    weblink = arguments.getString("banner_link");
                if (arguments.containsKey("course_name"))
                    courseName = arguments.getString("course_name");
                if (arguments.containsKey("show_footer")) {
                    isFooterVisible = arguments.getBoolean("show_footer");
                }
                if (arguments.containsKey("radius")) {
                    radius = arguments.getInt("radius");
                }
                if (arguments.containsKey("tag")) {
                    tag = arguments.getString("tag");
                }
            }
            CardView cardView = view.findViewById(R.id.main_card_view);
            if (radius > -1)
                cardView.setRadius(radius);
            ImageView imgView = view.findViewById(R.id.main_image_view);
            TextView headTxtView = view.findViewById(R.id.headtxt);
            if (isFooterVisible) {
                headTxtView.setVisibility(View.VISIBLE);
                headTxtView.setText(courseName);
            } else {
                headTxtView.setVisibility(View.GONE);
            }

            // The empty-string defaults let missing arguments skip the image load and the click
            // handler entirely.
            if (imgUrl != null && !imgUrl.isEmpty()){
                Glide.with(context).load(imgUrl).into(imgView);
            }
            if (weblink != null && !weblink.isEmpty()) {
                // Effectively-final copies are needed because the lambda cannot capture the
                // reassigned locals.
                String finalCourseName = courseName;
                String finalTag = tag;
                String finalWeblink = weblink;
                imgView.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    // Course names match ignoring case: "DRC" and "7DC" also add a "data" extra
                    // for the web view and fire course-specific events. "SOCIAL" only fires its
                    // events. Any other name adds no extra.
                    if ("DRC".equalsIgnoreCase(finalCourseName)){
                        bundle.putString("data", "diabetes");
                        Utility.postEventTracker("drc_banner_not_enroll", "CLICK", context);
                        // The Singular event carries the click time as epoch milliseconds in a
                        // string.
                        Singular.event("drc_banner_not_enroll", "click_date", String.valueOf(new Date().getTime()));
                    }else if ("7DC".equalsIgnoreCase(finalCourseName)){
                        bundle.putString("data", "bootcamp");
                        Utility.postEventTracker("7dc_banner_not_enroll", "CLICK", context);
                        Singular.event("7dc_banner_not_enroll", "click_date", String.valueOf(new Date().getTime()));
                    }else if ("SOCIAL".equalsIgnoreCase(finalCourseName)){
                        Utility.postEventTracker("trial_home_social_community", "CLICK", context);
                        Singular.event("trial_home_social_community", "click_date", String.valueOf(new Date().getTime()));
                    }
                    // The event name gets a suffix based on the user type; for example, tag "yoga"
                    // gives "yoga_banner_trial" for a free user and "yoga_banner_paid" otherwise.
                    if (finalTag != null && !finalTag.isEmpty()) {
                        if (Utility.isForFreeUser()) {
                            Utility.postEventTracker(finalTag + "_banner_trial", "CLICK", context);
                        } else {
                            Utility.postEventTracker(finalTag + "_banner_paid", "CLICK", context);
                        }
                    }
                    // The link is added after any "data" extra, so the host always receives
                    // "webUrl".
                    bundle.putString("webUrl", finalWeblink);
                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast at attach time if the host activity cannot receive the web-view request.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeScreenListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("MainBannerFragment");
    }
}
