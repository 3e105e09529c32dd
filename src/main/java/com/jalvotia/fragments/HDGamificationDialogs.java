/*
 * Shows a pop-up that reports the user's daily savings result, choosing an animated background and
 * a set of fixed texts from the "dialog" argument and showing the "left" argument as the amount.
 * onCreateView reads the arguments and fills the string fields in a switch. It then copies those
 * fields into the text views and applies fonts and colors. Its main button either offers a
 * purchase dialog to inactive clients or opens the balance fragment on the host HomeActivity, and
 * the dialog is dismissed after the click.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.Objects;

public class HDGamificationDialogs extends DialogFragment {

    /**
     * Texts for the five views; they stay null unless the switch below matches a known dialog
     * type, and they are copied into the views right after it.
     */
    public String heading, headingMsg, saved, savedVal, curBal;
    public TextView tvHeading, tvHeadingMessage, tvYouSaved, tvSavedVal, tvCurrentBal;
    /**
     * Kind of result to show, read from the "dialog" argument; the empty default makes the switch
     * be skipped when no arguments are given.
     */
    public String dialogType = "";
    public SessionManager session;
    /**
     * Amount text from the "left" argument, shown as the saved value in every known dialog type.
     */
    public String left;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // Android requires window features to be requested before the window gets its content,
        // which is why this comes ahead of inflating the layout.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        session = new SessionManager(getActivity());

        View rootView = getActivity().getLayoutInflater().inflate(
                R.layout.health_dollar_gamification_dialog, container, false);
        // Without arguments, dialogType stays empty and left stays null, so none of the switch
        // texts are set.
        if (getArguments() != null) {
            dialogType = getArguments().getString("dialog");
            left = getArguments().getString("left");
        }
        ImageView background = rootView.findViewById(R.id.imv_background);
        tvHeading = rootView.findViewById(R.id.tv_heading);
        tvHeadingMessage = rootView.findViewById(R.id.tv_heading_message);
        tvYouSaved = rootView.findViewById(R.id.tv_you_saved);
        tvSavedVal = rootView.findViewById(R.id.tv_saved_val);
        tvCurrentBal = rootView.findViewById(R.id.tv_cur_bal_val);
        Button btnOpenBalance = rootView.findViewById(R.id.btn_view_cur_balance);
        ImageView btnClose = rootView.findViewById(R.id.btn_close);

        // Five faces are read from the app assets each time the view is created, then assigned to
        // the views after their texts are set.
        Typeface sassy = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sassy_molassy.ttf");
        Typeface apex = Typeface.createFromAsset(getActivity().getAssets(), "fonts/apex_new _bold.otf");
        Typeface bigFish = Typeface.createFromAsset(getActivity().getAssets(), "fonts/bigfish.ttf");
        Typeface exo = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo_bold.otf");
        Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_bold.ttf");


        // The close icon dismisses through getDialog(); any exception from that is only printed.
        btnClose.setOnClickListener(view -> {
            try {
                getDialog().dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Each known type picks a GIF for the background, loaded through Glide with the
        // application context, plus a heading, message and savings label; for example "goodJob"
        // shows "Good Job!" over the savings animation. An unknown type leaves all texts null.
        if (dialogType != null && !dialogType.equals("")) {
            switch (dialogType) {
                case "warning":
                    // Throws a NullPointerException here if the application context has not been
                    // set before Glide is asked to use it.
                    Objects.requireNonNull(TWApp.appContext);
                    Glide.with(TWApp.appContext).asGif().load(R.drawable.warning_animation).into(background);
                    heading = "Warning!";
                    headingMsg = "It seems that you are NOT eating enough. You can only save max $30 every day.";
                    saved = "Maximum Savings Today";
                    // Concatenating with an empty string makes left the shown value, so "12" is
                    // displayed as "12".
                    savedVal = left + "";
                    curBal = "Current Balance : ";
                    break;
                case "goodJob":
                    Objects.requireNonNull(TWApp.appContext);
                    Glide.with(TWApp.appContext).asGif().load(R.drawable.savings_one).into(background);
                    heading = "Good Job!";
                    headingMsg = "Your health account is getting richer! You need only a little more";
                    saved = "You Saved";
                    savedVal = left + "";
                    curBal = "Current Balance : ";
                    break;
                case "perfectDay":
                    Objects.requireNonNull(TWApp.appContext);
                    Glide.with(TWApp.appContext).asGif().load(R.drawable.savings_one).into(background);
                    heading = "Perfect Day!";
                    headingMsg = "Your health account is getting richer!";
                    saved = "Maximum Saving Today";
                    savedVal = left + "";
                    curBal = "Current Balance : ";
                    break;
                case "nice":
                    Objects.requireNonNull(TWApp.appContext);
                    Glide.with(TWApp.appContext).asGif().load(R.drawable.nice_animation).into(background);
                    heading = "Not Bad!";
                    headingMsg = "But you are depleting your meal sponsoring bank. Try to be more stingy tomorrow.";
                    saved = "No Savings Today";
                    savedVal = left + "";
                    curBal = "Current Balance : ";
                    break;
                case "oops":
                    Objects.requireNonNull(TWApp.appContext);
                    Glide.with(TWApp.appContext).asGif().load(R.drawable.oops_animation).into(background);
                    heading = "Ooops!";
                    headingMsg = "You have spent a lot from your meal sponsoring bank. Be more prudent with your money.";
                    saved = "No Savings Today";
                    savedVal = left + "";
                    curBal = "Current Balance : ";
                default:
                    break;
            }
        }

        tvHeading.setText(heading);
        // The message is parsed as HTML, so only a non-null message is passed in; with no matched
        // type the view is cleared instead.
        if (headingMsg != null) {
            tvHeadingMessage.setText(Html.fromHtml(headingMsg));
        } else {
            tvHeadingMessage.setText("");
        }
        tvYouSaved.setText(saved);
        tvSavedVal.setText(savedVal);
        tvCurrentBal.setText(curBal);

        tvHeading.setTypeface(sassy);
        tvHeadingMessage.setTypeface(apex);
        tvYouSaved.setTypeface(apex);
        tvSavedVal.setTypeface(bigFish);
        tvCurrentBal.setTypeface(exo);
        btnOpenBalance.setTypeface(roboto);

        // Must run after the views are found, since it sets colors on the view fields directly.
        setDarKTextColor();

        // Offline, only a toast is shown. Online, a client whose status is "inactive" in any
        // letter case is offered the buy dialog tagged as coming from "health_dollar", and any
        // other status opens the balance fragment through HomeActivity. The dialog is dismissed
        // after each of these branches.
        btnOpenBalance.setOnClickListener(v -> {
            if (!Utility.isOffline(getActivity())) {
               if (session.getClientStatus().equalsIgnoreCase("inactive")) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    BuyAlertDialog dialogFragment = new BuyAlertDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "health_dollar");
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(ft, "buy_dialog");
                   } else {
                        // Casts the host to HomeActivity, so this dialog must be shown from one;
                        // the new fragment is started under the tag "healthDolorList".
                        HealthDolorBalanceFragment healthDolorBalanceFragment = new HealthDolorBalanceFragment();
                        ((HomeActivity) getActivity()).startNewFragment(healthDolorBalanceFragment, "healthDolorList");
                    }
            } else {
                Toast.makeText(getContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
            dismiss();
        });

        return rootView;
    }

    /**
     * Applies fixed colors: one shared color for the heading and the saved value, black for the
     * message and the balance label, and a grey for the savings label.
     */
    public final void setDarKTextColor() {
        tvHeading.setTextColor(Color.parseColor("#682e17"));
        tvHeadingMessage.setTextColor(Color.parseColor("#000000"));
        tvYouSaved.setTextColor(Color.parseColor("#4c4c4c"));
        tvSavedVal.setTextColor(Color.parseColor("#682e17"));
        tvCurrentBal.setTextColor(Color.parseColor("#000000"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name each time it becomes visible.
        Utility.setScreenName("HDGamificationDialogs");
    }
}
