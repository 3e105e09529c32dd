/*
 * Full-screen celebration dialog whose content depends on the "animationFor" argument. It shows a
 * weight-loss or sponsorship message with a GIF on a white window, or, for any other value, a
 * confetti message on a transparent window. onCreateView reads the arguments into the fields,
 * picks the branch, wires the buttons to dismiss, and starts the confetti. When the particle
 * system ends, the dialog closes and, if canShowAnimation is set, Utility.healthDollarGamification
 * runs with the working date and budget. onStart re-applies the full-screen size.
 */
package com.jalvotia.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;

import java.text.DecimalFormat;
import java.util.Objects;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.xml.KonfettiView;
import nl.dionsegijn.konfetti.xml.listeners.OnParticleSystemUpdateListener;

public class GifAnimationDialog extends DialogFragment{
    /**
     * Filled from the arguments in onCreateView. A missing or zero argument leaves the defaults in
     * place for finishDayCount, budgetValue, animationFor and workingDate.
     */
    public int finishDayCount = 0;
    public String animationFor;
    public double weightLoss;
    public String workingDate;
    public int budgetValue, sponserCount;
    public Boolean canShowAnimation = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the view is added to the window, which is
        // why this runs before inflation.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE); // REMOVE TITLE FROM DIALOG
        Objects.requireNonNull(getDialog().getWindow()).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        View view = inflater.inflate(R.layout.gifanimation_layout,container, false);
        if (getArguments() != null) {
            if (getArguments().getString("animationFor") != null)
                animationFor = getArguments().getString("animationFor");

            // getInt returns 0 for a missing key, so the > 0 test keeps the field's 0 default. The
            // same holds for budgetValue.
            if (getArguments().getInt("finishCount") > 0)
                finishDayCount = getArguments().getInt("finishCount");

            if (getArguments().getInt("budgetValue") > 0)
                budgetValue = getArguments().getInt("budgetValue");

            if (getArguments().getString("workingDate") != null)
                workingDate = getArguments().getString("workingDate");

            // These three are read without a check. A missing weightLoss or sponsercount becomes
            // 0, and a missing canShowAnimation becomes false, so its true default applies only
            // when there are no arguments at all.
            weightLoss = getArguments().getDouble("weightLoss");
            sponserCount = getArguments().getInt("sponsercount");
            canShowAnimation = getArguments().getBoolean("canShowAnimation");

        }
        KonfettiView viewKonfetti = view.findViewById(R.id.viewKonfetti);
        TextView animationTextView=view.findViewById(R.id.animationTextView);
        ImageView gifImageView=view.findViewById(R.id.animationImageView);
        Button closeButton = view.findViewById(R.id.close_icon);
        Button confirmBtn = view.findViewById(R.id.confirmBtn);
        TextView confettiTxtView = view.findViewById(R.id.confettiTxtView);
        Button share_button = view.findViewById(R.id.share_button);

        // Shows at most one decimal place: 2.46 kg shows as "2.5" and 3.0 shows as "3".
        DecimalFormat df = new DecimalFormat("#.#");


        // The match ignores case, so "WeightLoss" also takes this branch.
        if (Utility.isNotNull(this.animationFor) && this.animationFor.equalsIgnoreCase("weightloss")) {
           String msg = "CONGRATULATIONS !\n" + "You have lost " + df.format(this.weightLoss) + " kgs";
           animationTextView.setText(msg);
            animationTextView.setTextColor(getResources().getColor(R.color.Black));
            animationTextView.setVisibility(View.VISIBLE);
            confirmBtn.setVisibility(View.VISIBLE);
            viewKonfetti.setVisibility(View.GONE);
            gifImageView.setVisibility(View.VISIBLE);
            confettiTxtView.setVisibility(View.GONE);
            getDialog().getWindow().setBackgroundDrawableResource(R.color.white);
            Glide.with(this.requireContext()).asGif().load(R.drawable.coach_thumps).into(gifImageView);
        } else if (Utility.isNotNull(this.animationFor) && this.animationFor.equalsIgnoreCase("sponsered")) {
            String msg = "CONGRATULATIONS !\n" + "You have sponsored " + sponserCount + " kids";
            animationTextView.setText(msg);
            animationTextView.setTextColor(getResources().getColor(R.color.Black));
            animationTextView.setVisibility(View.VISIBLE);
            confirmBtn.setVisibility(View.VISIBLE);
            viewKonfetti.setVisibility(View.GONE);
            gifImageView.setVisibility(View.VISIBLE);
            confettiTxtView.setVisibility(View.GONE);
            getDialog().getWindow().setBackgroundDrawableResource(R.color.white);
            // The share button appears only when the stored "isPostAllow" flag is true, and its
            // click only dismisses the dialog.
            if(AppPreference.getBoolean("isPostAllow", TWApp.appContext)){
                share_button.setVisibility(View.VISIBLE);
            }
            Glide.with(this.requireContext()).asGif().load(R.drawable.dancing_child).into(gifImageView);
        } else {
            gifImageView.setVisibility(View.GONE);
            viewKonfetti.setVisibility(View.VISIBLE);
            confettiTxtView.setVisibility(View.VISIBLE);
            animationTextView.setVisibility(View.GONE);
            confirmBtn.setVisibility(View.GONE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A count of 1 gives the "First Diet Log" text; any other count, for example 5, gives
            // "Logging Diet for 5 Days."
            if(finishDayCount == 1) {
                String cnfettiMsg = "CONGRATULATIONS ! \n\n You have completed your \n First Diet Log";
                confettiTxtView.setText(cnfettiMsg);
            }
            else {
                String confettiText = "CONGRATULATIONS ! \n\n" + "You have completed \n Logging Diet for " + finishDayCount + " Days.";
                confettiTxtView.setText(confettiText);
            }
        }

        share_button.setOnClickListener(v -> {
            getDialog().dismiss();
        });
        closeButton.setOnClickListener(v -> {
            getDialog().dismiss();
        });

        confirmBtn.setOnClickListener(v -> {
            getDialog().dismiss();
        });

        //Call methods for confetti animation
        Utility.startKonfettiAnimation(viewKonfetti);

        //Dismiss the dialog and run the gamification once the confetti ends
        viewKonfetti.setOnParticleSystemUpdateListener(new OnParticleSystemUpdateListener() {
            @Override
            public void onParticleSystemStarted(KonfettiView konfettiView, Party party, int activeSystems) {
            }

            // Runs when the confetti stops. The dialog is dismissed first, then the gamification
            // step receives the workingDate, context and budgetValue read from the arguments.
            @Override
            public void onParticleSystemEnded(KonfettiView konfettiView, Party party, int activeSystems) {
                Objects.requireNonNull(getDialog()).dismiss();
                if(canShowAnimation){
                    Utility.healthDollarGamification(workingDate, getContext(), budgetValue);
                }
            }
        });

       return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Set again after super.onStart has shown the dialog, so the window stays full screen
            // in both dimensions.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
