/*
 * Shows the user's health score on a chalk-font card, with a label for the score period, a message
 * chosen for the score and language, and a button whose action depends on the score. The score and
 * category come from the fragment arguments. The host activity, cast in onAttach, receives an
 * interaction event when the score is 75 or lower and the button is pressed. A score is printed
 * only once the finish-day count is above zero; otherwise "N/A" is shown and the button is hidden.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

public class HSViewFragment extends Fragment {

    /**
     * Set from the host in onAttach and cleared in onDetach, so the click handler checks it for
     * null.
     */
    public FragmentInteractionListener homeScreenListener;
    public String category;
    /**
     * Stays 0 when the "score" argument is missing.
     */
    public int score;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hsview, container,
                false);
        Bundle b = getArguments();
        if (b != null) {
            // Each value is read only if its key is present, so a missing key keeps the field
            // default.
            if (b.containsKey("score"))
                score = b.getInt("score");
            if(b.containsKey("category"))
                category = b.getString("category");
        }
        String lang = AppPreference.getString("selectedLocale",getContext());
        TextView messageSlateTxt = (TextView) rootView
                .findViewById(R.id.slateMsgTextView);
        final Button shareScore = rootView.findViewById(R.id.abthealthscore);
        LinearLayout scoreLinearLayout = rootView.findViewById(R.id.scorell);
        TextView scoreTxt = rootView.findViewById(R.id.scoreTextview);
        TextView scoreNameTextView = rootView.findViewById(R.id.scoreNameTextview);
        TextView categoryTextView = rootView.findViewById(R.id.category_text_View);
        Typeface  typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/dk-midnight-chalker.ttf");
        messageSlateTxt.setTypeface(typeface);
        scoreTxt.setTypeface(typeface);
        scoreNameTextView.setTypeface(typeface);
        categoryTextView.setTypeface(typeface);
        // Above 75 the button reads as a share button; at 75 or below it keeps the text from the
        // layout.
        if(score > 75) {
            shareScore.setText(R.string.share_score);
        }
        // The literal is the receiver here, so a null category is handled and falls to the overall
        // label.
        if("last30DayScore".equalsIgnoreCase(category))
            categoryTextView.setText(R.string.last_30_days);
               else
            categoryTextView.setText(R.string.overall);
        messageSlateTxt.setText(Utility.getScoreMessage(score, lang));
        // Example: score 82 with a finish count of 3 shows "82%"; a negative score, or a count of
        // 0, shows "N/A" and hides the button.
        if (score >= 0 &&
                AppPreference.getInt("FINISH_MY_DAY_COUNT",TWApp.appContext) > 0) {
            scoreTxt.setText(score + "%");
        } else {
            scoreTxt.setText("N/A");
            shareScore.setVisibility(View.GONE);
        }


        // Tapping the score opens an explanation built from two joined string resources.
        scoreLinearLayout.setOnClickListener(v -> {
            AlertDialogManager alert = new AlertDialogManager();
            String scoreMsg1 = getResources().getString(R.string.score_message);
            String scoreMsg2 = getResources().getString(R.string.score_msg);
            String scoreMsg = scoreMsg1 + scoreMsg2;
            alert.showAlertDialog(getActivity(), getResources().getString(R.string.health_score_percentage), scoreMsg, null);
        });

        shareScore
                .setOnClickListener(v -> {
                    // Same threshold as the label: above 75 the score is shared, otherwise the
                    // original argument bundle is forwarded to the host under "abthealthscore".
                    if (score > 75) {
                        Utility.shareMessage(getActivity(),"hsscoreshare");
                    } else {
                        if (homeScreenListener != null) {
                            homeScreenListener.onFragmentInteraction("abthealthscore",
                                    b);
                        }
                    }
                });
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Rethrows with its own message if the host does not implement
            // FragmentInteractionListener.
            homeScreenListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onDashBoardJalvotiaListener.");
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
        Utility.setScreenName("HSViewFragment");
    }
}
