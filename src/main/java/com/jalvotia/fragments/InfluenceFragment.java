/*
 * Shows up to three circular progress gauges built from the fragment arguments, each with an icon,
 * a bold title and a score text. Each gauge's ring fills score out of total. Any missing argument
 * stays 0 or the empty string. The "position" argument picks the layout. Position 0 shows two
 * people counts and a rupee amount, each with its own icon and colour. Any other value shows a
 * people count and a rupee amount on the first two gauges and leaves the third gauge's score text
 * and icon as the layout has them. The host listener is held from onAttach to onDetach.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class InfluenceFragment extends Fragment {
    public FragmentInteractionListener homeScreenListener;

    @SuppressLint("UseCompatLoadingForDrawables")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.influence_fragment_layout, container, false);

        Context context = getContext();

        ResourcesCompat.getFont(context, R.font.lato_semibold);

        // Defaults used when the arguments are null or lack a key, so a gauge then shows 0 of 0
        // and an empty title.
        int total = 0;
        int score = 0;
        int total2 = 0;
        int score2 = 0;
        int total3 = 0;
        int score3 = 0;
        int position = 0;

        String title = "";
        String title2 = "";
        String title3 = "";

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("title"))
                title = args.getString("title");
            if (args.containsKey("total"))
                total = args.getInt("total");
            if (args.containsKey("score"))
                score = args.getInt("score");
            if (args.containsKey("title2"))
                title2 = args.getString("title2");
            if (args.containsKey("total2"))
                total2 = args.getInt("total2");
            if (args.containsKey("score2"))
                score2 = args.getInt("score2");
            if (args.containsKey("title3"))
                title3 = args.getString("title3");
            if (args.containsKey("total3"))
                total3 = args.getInt("total3");
            if (args.containsKey("score3"))
                score3 = args.getInt("score3");
            if (args.containsKey("position"))
                position = args.getInt("position");
        }

        LinearLayout listView = view.findViewById(R.id.ll_influence_layout);

        // The first gauge's icon and title are looked up with com.facebook.R ids, so the inflated
        // layout must contain views with those ids or these lookups return null.
        ImageView imageView = view.findViewById(com.facebook.R.id.icon);

        TextView textViewRupee = view.findViewById(R.id.textViewRupee);
        textViewRupee.setTypeface(null, Typeface.BOLD);

        CircularProgressBar circularProgressBar = view.findViewById(R.id.circularProgressBar);
        // Ring fill is score out of total; for example score 30 and total 50 fill 60% of the ring.
        circularProgressBar.setProgress(score);
        circularProgressBar.setProgressMax(total);
        circularProgressBar.setBackgroundProgressBarColor(Color.GRAY);
        // These 10f widths are overwritten with 15f further down, so 15f is what is drawn.
        circularProgressBar.setProgressBarWidth(10f);
        circularProgressBar.setBackgroundProgressBarWidth(10f);
        circularProgressBar.setRoundBorder(true);

        TextView textViewTitle = view.findViewById(com.facebook.R.id.title);
        TextView textViewScore = view.findViewById(R.id.text_value);
        textViewTitle.setTypeface(null, Typeface.BOLD);
        textViewScore.setTypeface(null, Typeface.BOLD);
        textViewTitle.setText(title);

        ImageView imageView2 = view.findViewById(R.id.icon2);
        CircularProgressBar circularProgressBar2 = view.findViewById(R.id.circularProgressBar2);
        circularProgressBar2.setProgress(score2);
        circularProgressBar2.setProgressMax(total2);
        circularProgressBar2.setBackgroundProgressBarColor(Color.GRAY);
        circularProgressBar2.setProgressBarWidth(10f);
        circularProgressBar2.setBackgroundProgressBarWidth(10f);
        circularProgressBar2.setRoundBorder(true);

        TextView textViewTitle2 = view.findViewById(R.id.title2);
        TextView textViewScore2 = view.findViewById(R.id.text_value2);
        textViewTitle2.setText(title2);
        textViewScore2.setTypeface(null, Typeface.BOLD);
        textViewTitle2.setTypeface(null, Typeface.BOLD);

        textViewScore2.setTypeface(null, Typeface.BOLD);
        textViewScore2.setTypeface(null, Typeface.BOLD);


        ImageView imageView3 = view.findViewById(R.id.icon3);
        CircularProgressBar circularProgressBar3 = view.findViewById(R.id.circularProgressBar3);
        circularProgressBar3.setProgress(score3);
        circularProgressBar3.setProgressMax(total3);
        circularProgressBar3.setBackgroundProgressBarColor(Color.GRAY);
        circularProgressBar3.setProgressBarWidth(10f);
        circularProgressBar3.setBackgroundProgressBarWidth(10f);
        circularProgressBar3.setRoundBorder(true);

        TextView textViewTitle3 = view.findViewById(R.id.title3);
        TextView textViewScore3 = view.findViewById(R.id.text_value3);
        textViewTitle3.setText(title3);
        textViewScore3.setTypeface(null, Typeface.BOLD);

        textViewTitle3.setTypeface(null, Typeface.BOLD);
        textViewScore3.setTypeface(null, Typeface.BOLD);
        textViewScore3.setTypeface(null, Typeface.BOLD);


        // These are the final stroke widths for both the background ring and the progress ring on
        // all three gauges.
        circularProgressBar.setBackgroundProgressBarWidth( 15f);
        circularProgressBar2.setBackgroundProgressBarWidth( 15f);
        circularProgressBar3.setBackgroundProgressBarWidth( 15f);
        circularProgressBar.setProgressBarWidth( 15f);
        circularProgressBar2.setProgressBarWidth( 15f);
        circularProgressBar3.setProgressBarWidth( 15f);


        // Position 0 is the three-gauge form: people counts on the first two gauges and a rupee
        // figure on the third.
        if(position ==0)
        {
            textViewScore.setText(score + " People");
            textViewScore2.setText(score2 + " People");
            textViewScore3.setText("\u20B9 " + score3);
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.app_download));
            imageView2.setImageDrawable(context.getResources().getDrawable(R.drawable.packege));
            imageView3.setImageDrawable(context.getResources().getDrawable(R.drawable.rupee_circle));
            circularProgressBar.setProgressBarColor(getResources().getColor(R.color.orangeForTab));
            circularProgressBar2.setProgressBarColor(getResources().getColor(R.color.background_light_blue));
            circularProgressBar3.setProgressBarColor(getResources().getColor(R.color.green_color));

        }
        else {
            // In this branch the second gauge shows money instead of people, and the third gauge
            // keeps its title and progress but gets no score text, icon or bar colour here.
            textViewScore.setText(score + " People");
            textViewScore2.setText("\u20B9 " + score2);
            imageView2.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.voucher));
            imageView2.setImageDrawable(context.getResources().getDrawable(R.drawable.rupee_circle));
            circularProgressBar.setProgressBarColor(getResources().getColor(R.color.light_blue_p));
            circularProgressBar2.setProgressBarColor(getResources().getColor(R.color.green_color));
        }

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {

            // Fails fast with a ClassCastException if the host does not implement
            // FragmentInteractionListener.
            this.homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onDashBoardJalvotiaListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.homeScreenListener = null;
    }

    @Override
    public void onResume() {
        // Reports this screen's name each time it comes to the foreground.
        super.onResume();
        //Screen name
        Utility.setScreenName("InfluenceFragment");
    }
}
