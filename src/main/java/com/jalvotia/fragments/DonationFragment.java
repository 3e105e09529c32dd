/*
 * Shows the user's progress toward sponsoring child meals, where each block of 100 in total
 * savings counts as one meal. onCreateView reads the milestone counts, saved total and
 * health-dollar budget from AppPreference, compares the budget with the value Utility reports for
 * yesterday, and picks one message and child image. The message checks run in a fixed order, and
 * each later match overwrites the earlier text, so the last matching case wins. onResume hides the
 * toolbar and tab layout and onStop shows them again, so the two must stay paired.
 */
package com.jalvotia.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalvotia.activities.CommonData;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DonationFragment extends Fragment {
    public SessionManager session;
    /**
     * Yesterday's date as dd-MM-yyyy, set in onCreateView and used as the key for both the
     * health-dollar lookup and the finish-my-day check.
     */
    public String workingDate = "";
    /**
     * Formats dates as day-month-year; the second argument is the Locale that Utility.getLocalTime
     * supplies.
     */
    public final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",Utility.getLocalTime());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        session = new SessionManager(getActivity());
        LayoutInflater lf_inflater = getActivity().getLayoutInflater();
        View view = lf_inflater.inflate(R.layout.fragment_donation, container, false);
        TextView image_total_donation = view.findViewById(R.id.total_donation);
        TextView hdBalanceTextView = view.findViewById(R.id.tv_view_hdbalance);
        TextView messageTextView1 = view.findViewById(R.id.tv_msg1);
        TextView messageTextView2 = view.findViewById(R.id.tv_msg2);
        TextView textViewMessage1 = view.findViewById(R.id.tv_message1);
        TextView healthDollarTextView = view.findViewById(R.id.tv_hd_save);
        TextView totalSavingsValue = view.findViewById(R.id.tv_total_savings);
        TextView additionalSavingsRequired = view.findViewById(R.id.tv_additional_savings);
        ImageView image_normal = view.findViewById(R.id.imv_child_emotion);
        ImageView helpIconImageView = view.findViewById(R.id.help_icon);
        TextView continueButton = view.findViewById(R.id.btn_continue);

        String userName = (String) session.getUserDetails().get("name");
        int milestoneCount = AppPreference.getInt("milestoneCount",getActivity());
        int lastMilestoneCount = AppPreference.getInt("lastMilestoneCount",getActivity());
        // A stored -1 is treated as zero, so the comparison with milestoneCount further down works
        // on non-negative counts.
        if(lastMilestoneCount == -1){
            lastMilestoneCount = 0;
        }

        // Each milestone is a block of 100 saved
        int lowerMilestone,upperMilestone;
        // Bounds of the current 100-wide block: for milestoneCount 2, upper is 100*3 = 300 and
        // lower is 200; with no milestone the block runs from 0 to 100.
        if(milestoneCount == 0){
            lowerMilestone = 0;
            upperMilestone = 100;
        }else{
            upperMilestone = 100*(milestoneCount+1);
            lowerMilestone = upperMilestone - 100;
        }

        if(milestoneCount == 0){
            textViewMessage1.setText("to sponsor a child's food for 1 meal");
        }else{
            textViewMessage1.setText("to sponsor another child's food for 1 meal!");
        }

        try{
            Date todaysDate = new Date();
            Log.e("", "" + todaysDate);

            // Subtracts 86,400,000 ms, one day; the int product fits without overflow before it is
            // widened to long.
            long yesterday = todaysDate.getTime() - (1000 * 60 * 60 * 24);
            Date yesterdayDate = new Date(yesterday);
            workingDate = sdf.format(yesterdayDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Budget left for yesterday: a plan of 500 and a recorded value of 420 give hdLastRemaing
        // 80, which counts as under budget.
        int totalHealthDollor = Utility.getHealthDollorValue(workingDate);
        int healthDollorPlan = AppPreference.getInt("healthDollorBudget", getActivity());
        int hdLastRemaing =  healthDollorPlan - totalHealthDollor;

        image_total_donation.setText(  "Your Record : "+milestoneCount+" CHILDREN");

        // Savings are stored as a float and rounded to the nearest whole number; saving is what is
        // still missing to reach upperMilestone, e.g. 300 - 240 = 60.
        int totalSaving = Math.round(AppPreference.getFloat("totalSavings",getActivity()));
        int saving = upperMilestone - totalSaving;

        // Under budget with some savings gives the encouraging text; any check below that also
        // matches overwrites it, and if none match, the layout's own text and image stay.
        if(hdLastRemaing > 0 && totalSaving > 0){
            messageTextView1.setText("Good going "+userName);
            messageTextView2.setText("Save "+ saving +"  more to sponsor my food for 1 meal");
            image_normal.setImageResource(R.drawable.child_normal);
        }

        // Matches only savings strictly inside the current block; a total exactly on a bound, such
        // as 200 or 300, does not match.
        if(totalSaving > lowerMilestone && totalSaving < upperMilestone){
            messageTextView1.setText("Keep going "+userName);
            messageTextView2.setText("You are very close to sponsor me for 1 meal. ");
            image_normal.setImageResource(R.drawable.child_normal);
        }

        // Over budget or negative savings replaces both earlier messages with the sad image; a
        // remainder of exactly zero does not count as over budget.
        if (hdLastRemaing < 0 || totalSaving < 0) {
            messageTextView1.setText("No savings "+ userName);
            messageTextView2.setText("I depend on your savings and donation");
            image_normal.setImageResource(R.drawable.child_sad);
        }

        // An unfinished day for yesterday overrides every savings message above.
        if(!CommonData.getFinishMyDayBasedOnDate(workingDate, session.getClientId())){
            messageTextView1.setText("Not Finishing your Day?");
            messageTextView2.setText("Please do so and help me.");
            image_normal.setImageResource(R.drawable.child_worried);
        }

        // A newly reached milestone has top priority; storing the new count first makes the
        // thank-you appear only once per milestone, since the next visit sees equal counts.
        if(milestoneCount > lastMilestoneCount ){
            AppPreference.putInt("lastMilestoneCount",milestoneCount,getActivity());
            messageTextView1.setText("Thank you "+ userName);
            messageTextView2.setText("You just donated to make a kid happy.\n Save more and keep helping");
            image_normal.setImageResource(R.drawable.child_happy);
        }

        totalSavingsValue.setText("Total savings : "+totalSaving);
        healthDollarTextView.setText("Save "+ upperMilestone);
        additionalSavingsRequired.setText("Additional savings required : "+saving);
        // Returns to whatever screen pushed this fragment onto the back stack.
        continueButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        hdBalanceTextView.setOnClickListener(v-> {
            // Offline shows a toast; inactive clients get the buy dialog with the source
            // health_dollar; active clients open the health-dollar balance list through
            // HomeActivity.
            if (!Utility.isOffline(getActivity()))
            {
                if (session.getClientStatus().equalsIgnoreCase("inactive")) {
                    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                    BuyAlertDialog buyAlertDialog = new BuyAlertDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "health_dollar");
                    buyAlertDialog.setArguments(bundle);
                    buyAlertDialog.show(fm, "buy_dialog");
                } else {
                    if (getActivity() != null) {
                        HealthDolorBalanceFragment healthDolorBalanceFragment = new HealthDolorBalanceFragment();
                        ((HomeActivity) getActivity()).startNewFragment( healthDolorBalanceFragment, "healthDolorList");
                    }
                }
            }else{
                Toast.makeText(getContext(),getString(R.string.no_network),Toast.LENGTH_SHORT).show();
            }
        });

        helpIconImageView.setOnClickListener(v -> {
            FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
            WhatisHdBalance whatisHdBalance = new WhatisHdBalance();
            whatisHdBalance.show(fm, "what_is_hd_balance");
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("DonationFragment");
        Utility.hideToolbarAndTabLayout(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.showToolbarAndTabLayout(getActivity());
    }
}
