/*
 * Enrollment screen for free users: an auto-scrolling pager of four intro pages and a continue
 * button. Pressing continue sends action 121 through MainController with this fragment's UIHandler
 * and disables the button until the reply arrives; on success the handler opens a video tutorial
 * page for the client, otherwise it shows a server error. While visible, the fragment hides the
 * home tab bar and gives the frame layout the full height; onStop restores a 0.88/0.12 split
 * between frame and tabs. The host must implement FragmentInteractionListener and be a
 * HomeActivity.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.activities.TrialPageIntro1;
import com.jalvotia.activities.TrialPageIntro2;
import com.jalvotia.activities.TrialPageIntro3;
import com.jalvotia.activities.TrialPageIntro4;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.viewpagerindicator.CirclePageIndicator;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

public class FreeUserImageFragment extends Fragment {
    public Context context;
    public Button continueButton;
    /**
     * Host activity, set in onAttach and cleared in onDetach; used to switch to the learn screen
     * and to tell whether the fragment is still attached.
     */
    public FragmentInteractionListener homeScreenListener;
    /**
     * Created on the main thread in onCreateView, so its no-argument Handler constructor binds it
     * to that thread's Looper and replies run on the UI thread.
     */
    public UIHandler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free_user_image, container, false);
        context = getContext();
        CirclePageIndicator circlePageIndicator = view.findViewById(R.id.circle_indicator);
        continueButton = view.findViewById(R.id.continue_button);
        AutoScrollViewPager imageViewPager = view.findViewById(R.id.intro_pager);

        circlePageIndicator.setVisibility(View.VISIBLE);
        // The indicator radius is scaled by screen density, e.g. 6 becomes 18 px at density 3.
        final float densityImage = getResources().getDisplayMetrics().density;
        circlePageIndicator.setStrokeWidth(3);
        circlePageIndicator.setRadius(6 * densityImage);
        circlePageIndicator.setFillColor(Color.YELLOW);

        // The child fragment manager ties the intro pages to this fragment's lifecycle.
        MyImgAdapter imgAdapter = new MyImgAdapter(getChildFragmentManager());
        imageViewPager.startAutoScroll(5000);
        imageViewPager.setInterval(10000);
        imageViewPager.setScrollDurationFactor(3);
        imageViewPager.setBorderAnimation(true);
        imageViewPager.setAdapter(imgAdapter);
        circlePageIndicator.setViewPager(imageViewPager);
        uiHandler = new UIHandler();

        continueButton.setOnClickListener(v -> {
            // The button stays disabled while the request runs, so repeated taps cannot start
            // another one; UIHandler enables it again when the reply comes.
            if(!Utility.isOffline(context)){
                Utility.setFirebaseProperties(getActivity(), "ENROLLMENT_SCREEN", "Cascade_Continue", "ENROLLMENT_SCREEN", "FREE_USER");
                MainController mainController = MainController.getMainController();
                mainController.processAction(121, uiHandler, null);
                continueButton.setEnabled(false);
            } else{
                Toast.makeText(context,getString(R.string.no_network),Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("FreeUserImageFragment");
        // Once a plan is enrolled, the host is asked to switch to the learn screen with
        // isFromEnroll set, so the free-user screen is not left showing.
        boolean isEnrolledPlan = AppPreference.getBoolean("isEnrolledPlan", TWApp.appContext);
        if(isEnrolledPlan && getActivity() != null) {
            if(homeScreenListener != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromEnroll", true);
                homeScreenListener.onFragmentInteraction("learnFragment", bundle);
            }
        }

        ((HomeActivity) getActivity()).getTabLayout().setVisibility(View.GONE);
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        // Height 0 with weight 1 lets the frame layout take all vertical space freed by the hidden
        // tab bar.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        linearParams.weight = 1f;
        frameLayout.setLayoutParams(linearParams);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the 0.88 content and 0.12 tab bar split that onResume changed, and makes the
        // tabs visible again.
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        linearParams.weight = 0.88f;
        frameLayout.setLayoutParams(linearParams);

        HorizontalScrollView horizontalScrollView = ((HomeActivity) getActivity()).getTabLayout();
        linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        linearParams.weight = 0.12f;
        horizontalScrollView.setLayoutParams(linearParams);
        horizontalScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Fixed set of four pages; FragmentStatePagerAdapter calls getItem whenever a page has to be
     * created, so pages can be rebuilt as the user scrolls.
     */
    public class MyImgAdapter extends FragmentStatePagerAdapter {
        public MyImgAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            // The page order is Intro4, Intro1, Intro2, Intro3; the scroll event is logged each
            // time the first page is created, not once per session.
            if (position == 0) {
                Utility.setFirebaseProperties(getActivity(), "ENROLLMENT_SCREEN", "Cascade_Scroll", "ENROLLMENT_SCREEN", "FREE_USER");
                f = new TrialPageIntro4();
            } else if (position == 1) {
                f = new TrialPageIntro1();
            } else if (position == 2) {
                f = new TrialPageIntro2();
            } else {
                f = new TrialPageIntro3();
            }
            return f;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int actionId = msg.what;
            // Only replies for action 121 are handled, and the button is re-enabled whatever the
            // outcome.
            if (actionId == 121) {
                continueButton.setEnabled(true);
                String status = bundle.getString("data");
                if ("success".equalsIgnoreCase(status) && FreeUserImageFragment.this.getActivity() != null) {
                    Intent loadingIntent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                    // The tutorial URL is the server URI followed by /videoTutorialPageTrial/ and
                    // the client id from the session.
                    String url = Utility.getServerURI() + "/videoTutorialPageTrial/" + new SessionManager(context).getClientId();
                    loadingIntent.putExtra("url", url);
                    startActivity(loadingIntent);
                } else {
                    // The error toast is shown only while the fragment still has a listener and a
                    // context.
                    if(homeScreenListener != null && context != null) {
                        Toast.makeText(context,"Oh no! " + getString(R.string.server_error),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with ClassCastException when the host does not implement the listener
            // interface.
            this.homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeScreenListener = null;
    }
}
