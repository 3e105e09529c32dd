/*
 * Hosts a five-page auto-scrolling image slider with a circle indicator, shown at full height
 * inside HomeActivity. onResume hides the activity's tab strip, gives the frame layout all the
 * weight and shows a done row. hideDoneButtonLayout undoes this, giving the frame a weight of 0.88
 * and the tab strip 0.12 and hiding the done row. That restore runs on every pause, and also when
 * done is tapped just before the back stack is popped, so leaving the tutorial either way brings
 * the tabs back.
 */
package com.jalvotia.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.TrackedFragment;
import com.viewpagerindicator.CirclePageIndicator;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

public class HealthDollarTutorial extends TrackedFragment {
    /**
     * Stays null until onCreateView runs, which is why onResume and hideDoneButtonLayout check it
     * before use.
     */
    public RelativeLayout doneButtonLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View views = inflater.inflate(R.layout.img_fragment, container,
                false);
        AutoScrollViewPager pageSlider = (AutoScrollViewPager) views
                .findViewById(R.id.intro_sli);
        // The child fragment manager is used so the page fragments belong to this fragment rather
        // than to the activity.
        pageSlider.setAdapter(new MyImgAdapter(getChildFragmentManager()));
        CirclePageIndicator indicator = (CirclePageIndicator) views
                .findViewById(R.id.circle_indi);

        doneButtonLayout = views.findViewById(R.id.health_dollar_image_intro_done_layout);

        TextView doneButton = views.findViewById(R.id.health_dollar_image_intro_done);
        // The tabs are restored before popping so the screen underneath is not left with a hidden
        // tab strip.
        doneButton.setOnClickListener(v -> {
            hideDoneButtonLayout();
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final float density = getResources().getDisplayMetrics().density;
        indicator.setStrokeWidth((float) 1);
        // The radius is 6 dp converted to pixels, for example 12 px on a screen with density 2.0.
        indicator.setRadius(6 * density);
        indicator.setFillColor(Color.YELLOW);
        indicator.setViewPager(pageSlider);
        return views;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).getTabLayout().setVisibility(View.GONE);
        // The host must be a HomeActivity, or the casts here throw ClassCastException. With the
        // tab strip gone, the frame gets zero height and weight 1, so it takes all of the weighted
        // space.
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        param.weight = 1;
        frameLayout.setLayoutParams(param);

        if (doneButtonLayout != null) {
            doneButtonLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        hideDoneButtonLayout();
    }

    public class MyImgAdapter extends FragmentPagerAdapter {

        public MyImgAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to HealthDollarIntro1 through HealthDollarIntro4. Any other
            // position gets HealthDollarIntro5, which with getCount at 5 means position 4.
            Fragment frag = null;

            if (position == 0)
                frag = new HealthDollarIntro1();

            else if (position == 1)
                frag = new HealthDollarIntro2();

            else if (position == 2)
                frag = new HealthDollarIntro3();

            else if (position == 3)
                frag = new HealthDollarIntro4();

            else
                frag = new HealthDollarIntro5();

            return frag;
        }

        @Override
        public int getCount() {
            return 5;

        }

    }

    /**
     * Restores the 0.88 / 0.12 split between the frame and the tab strip, makes the tab strip
     * visible and hides the done row. It needs getActivity to be a non-null HomeActivity.
     */
    public final void hideDoneButtonLayout() {
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        param.weight = 0.88f;
        frameLayout.setLayoutParams(param);

        HorizontalScrollView tabLayout = ((HomeActivity) getActivity()).getTabLayout();
        LinearLayout.LayoutParams menuTabParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        menuTabParam.weight = 0.12f;
        tabLayout.setLayoutParams(menuTabParam);
        tabLayout.setVisibility(View.VISIBLE);
        if (doneButtonLayout != null) {
            doneButtonLayout.setVisibility(View.GONE);
        }
    }
}
