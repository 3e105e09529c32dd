/*
 * Hosts a five-page, auto-scrolling image tutorial with a circle page indicator and a done button,
 * inside HomeActivity. While it is resumed it hides HomeActivity's tab strip and gives the frame
 * layout full weight. hideDoneButtonLayout restores the 0.88/0.12 split between frame and tabs and
 * shows the tabs again. Pausing and the done button both run that restore, and the done button
 * then pops the back stack. It must be hosted by HomeActivity, because onResume and
 * hideDoneButtonLayout cast getActivity() to it.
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

public class MealPlanTutorial extends TrackedFragment {

    /**
     * Null until onCreateView runs, which is why every use checks for null.
     */
    public RelativeLayout doneButtonLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.img_fragment, container, false);
        AutoScrollViewPager viewPager = v.findViewById(R.id.intro_sli);
        // The child fragment manager makes the page fragments belong to this fragment, so they go
        // away with it.
        MyImgAdapter adp = new MyImgAdapter(getChildFragmentManager());
        viewPager.setAdapter(adp);
        CirclePageIndicator indicator = v.findViewById(R.id.circle_indi);
        doneButtonLayout = v.findViewById(R.id.health_dollar_image_intro_done_layout);
        TextView doneButton = v.findViewById(R.id.health_dollar_image_intro_done);
        // The layout is restored before popping so the tabs come back. onPause runs the same
        // restore again, which is harmless because it only re-applies the same parameters.
        doneButton.setOnClickListener(view -> {
            hideDoneButtonLayout();
            if(getActivity() != null)
                getActivity().getSupportFragmentManager().popBackStack();
        });

        // The indicator radius is 6 dp converted to pixels: on a screen with density 2.0 it is 12
        // px.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setStrokeWidth(1.f);
        indicator.setRadius(6 * density);
        indicator.setFillColor(Color.YELLOW);
        indicator.setViewPager(viewPager);

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).getTabLayout().setVisibility(View.GONE);
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        // Height 0 plus weight 1 lets the weight decide the height, so the frame fills the space
        // left by the hidden tabs.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1.0f;
        frameLayout.setLayoutParams(layoutParams);
        
        if(doneButtonLayout != null)
            doneButtonLayout.setVisibility(View.VISIBLE);
        if(doneButtonLayout != null)
            doneButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideDoneButtonLayout();
    }

    public final void hideDoneButtonLayout(){
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // The weights 0.88 and 0.12 add up to 1, so the frame and tabs share the height: 1000 px
        // splits into 880 and 120.
        layoutParams.weight = (float) 0.88;
        frameLayout.setLayoutParams(layoutParams);

        HorizontalScrollView tabLayout = ((HomeActivity) getActivity()).getTabLayout();
        LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        tabLayoutParams.weight = (float) 0.12;
        tabLayout.setLayoutParams(tabLayoutParams);

        tabLayout.setVisibility(View.VISIBLE);
        if(doneButtonLayout != null)
            doneButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class MyImgAdapter extends FragmentPagerAdapter {

        public MyImgAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Indices 0 to 3 map to Intro1 through Intro4; any other index, in practice 4, falls
            // through to Intro5.
            if (i == 0)
                return new MealPlanIntro1();
            else if (i == 1)
                return new MealPlanIntro2();
            else if (i == 2)
                return new MealPlanIntro3();
            else if (i == 3)
                return new MealPlanIntro4();
            return new MealPlanIntro5();
        }

        @Override
        public int getCount() {
            // Must match the number of distinct pages getItem can return.
            return 5;
        }
    }
}
