/*
 * Shows a three-page auto-scrolling image carousel and an enroll button that sends an enrollment
 * request through MainController. onCreateView reads the optional page and enroll URLs from the
 * arguments, builds the carousel and installs the click listener. The listener posts action 139 to
 * MainController with uiHandler as the reply target and disables the button. UIHandler takes the
 * reply, re-enables the button and, on a "success" result, records the enrollment in preferences
 * and opens HomeVideoActivity. The user type string computed at view creation is attached to both
 * analytics events the screen logs.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

public class CourseEnrollFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    public FragmentInteractionListener homeScreenListener;
    public UIHandler uiHandler;
    public Button enrollButton;
    public Context context;
    /**
     * Both URLs stay null when the arguments lack their keys; enrollUrl is then left out of the
     * request and pageUrl falls back to a URL built in UIHandler.
     */
    public String pageUrl;
    public String enrollUrl;
    public String userType;


    public CourseEnrollFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_enroll, container, false);
        context = getContext();
        // Computed once per view creation and reused by the continue and scroll analytics events.
        if(Utility.isForFreeUser()){
            userType = "FREE_USER";
        } else {
            userType = "PAID_USER";
        }

        Bundle bundle = getArguments();
        if(bundle != null){
            if(bundle.containsKey("pageUrl")){
                pageUrl = bundle.getString("pageUrl");
            }
            if(bundle.containsKey("enrollUrl")){
                enrollUrl = bundle.getString("enrollUrl");
            }
        }

        CirclePageIndicator circlePageIndicator = view.findViewById(R.id.circle_indicator);
        enrollButton = view.findViewById(R.id.enroll_button);
        AutoScrollViewPager viewPager = view.findViewById(R.id.intro_pager);

        circlePageIndicator.setVisibility(View.VISIBLE);
        // The indicator radius is in pixels, so it is scaled by screen density: at density 2.0 the
        // 6 becomes a 12-pixel dot.
        final float density = getResources().getDisplayMetrics().density;
        circlePageIndicator.setStrokeWidth(3);


        circlePageIndicator.setRadius(6 * density);
        circlePageIndicator.setFillColor(0xFFFFFF00);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        MyImgAdapter myImgAdapter = new MyImgAdapter(getChildFragmentManager());
        viewPager.startAutoScroll(5000);
        viewPager.setInterval(10000);
        viewPager.setScrollDurationFactor(3);
        viewPager.setBorderAnimation(true);
        viewPager.setAdapter(myImgAdapter);
        circlePageIndicator.setViewPager(viewPager);
        // Created here, on the thread running onCreateView, so controller replies posted to it are
        // handled on that thread and may touch views.
        uiHandler = new UIHandler();

        enrollButton.setOnClickListener((View v) -> {
            // Offline taps only show a toast; the button stays enabled so the user can try again.
            if (!Utility.isOffline(context)) {
                Utility.setFirebaseProperties(getActivity(), "COURSE_ENROLLMENT_SCREEN",
                        "Cascade_Course_Continue", "COURSE_ENROLLMENT_SCREEN", userType);
                Map<String, String> actionData = new HashMap<>();
                if(enrollUrl != null && !enrollUrl.isEmpty()) {
                    actionData.put("enrollUrl", enrollUrl);
                }
                // The button is disabled right after sending so repeated taps cannot send
                // duplicate requests; only a reply with what 139 in UIHandler enables it again.
                MainController.getMainController().processAction(139, uiHandler, actionData);
                enrollButton.setEnabled(false);
            } else {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }


    @Override
    public void onResume(){
        super.onResume();
        Utility.setScreenName("CourseEnrollFragment");
        boolean isCourseEnrollDone = AppPreference.getBoolean("isCourseEnrollDone",context);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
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

    public class MyImgAdapter extends FragmentStatePagerAdapter {

        public MyImgAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            if(position == 0){
                // FragmentStatePagerAdapter calls getItem each time page 0 has to be built, so
                // this scroll event can be logged more than once, e.g. after swiping to the last
                // page and back.
                Utility.setFirebaseProperties(getActivity(), "COURSE_ENROLLMENT_SCREEN",
                        "Cascade_Course_Scroll", "COURSE_ENROLLMENT_SCREEN", userType);
            }

            CourseEnrollScreenFragment introFragment = new CourseEnrollScreenFragment(position);
            return introFragment;
        }

        @Override
        public int getCount() {
            // Three pages, matching the three images CourseEnrollScreenFragment chooses from by
            // position.
            return 3;
        }

    }

    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Any reply for action 139 re-enables the button, whether it succeeded or not.
            if (msg.what == 139) {
                enrollButton.setEnabled(true);
                String resultData = data.getString("data");
                // Only a result equal to "success", ignoring case, counts; null or any other text
                // takes the error branch.
                if("success".equalsIgnoreCase(resultData)) {
                    // Saved before the isAdded check so a success is recorded even when the user
                    // has already left the screen.
                    AppPreference.putBoolean("isCourseEnrollDone", true,context);
                    // A screen left before the reply opens and shows nothing.
                    if (!isAdded()) return;
                    if (!Utility.isOffline(context)) {
                        SessionManager sessionManager = new SessionManager(context);
                        AppPreference.putBoolean("isCourseScreenOpened",true,context);
                        Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                        if(pageUrl != null && !pageUrl.isEmpty()){
                            intent.putExtra("url",pageUrl);
                        } else {
                            // Fallback when no pageUrl was passed: with client id 42 the URL
                            // becomes the server URI followed by "/videoCourses/42/1".
                            intent.putExtra("url",Utility.getServerURI()+"/videoCourses/"+sessionManager.getClientId()+"/1");
                        }
                        intent.putExtra("showtutorial","true");
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(isAdded()) {
                        Toast.makeText(context, "Oh no! " + getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }




}
