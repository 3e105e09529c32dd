/*
 * Dialog asking the user to buy, with its message chosen by the "from" argument, a buy button that
 * opens the URL from Utility.getBuyPackageUrl in BlogActivity, and a cancel button that dismisses
 * it.
 */
package com.jalvotia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.activities.BlogActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class BuyAlertDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = getActivity().getLayoutInflater().inflate(R.layout.buy_alert_dialog, container, false);

        TextView buyNowTextView = v.findViewById(R.id.btn_buynow);
        TextView msgTextView = v.findViewById(R.id.titleText);
        TextView cancelTxtView = v.findViewById(R.id.btn_cancel);

        // Callers must pass a "from" string; with no arguments or no such key, this line or the
        // next throws. Values other than "meal_plan" and "health_dollar" keep the layout's own
        // message text.
        String fromScreen = this.getArguments().getString("from");
        if (fromScreen.equalsIgnoreCase("meal_plan")){
            msgTextView.setText(R.string.meal_plan_msg);
        } else if (fromScreen.equalsIgnoreCase("health_dollar")){
            msgTextView.setText(R.string.health_dollar_msg);
        }

        buyNowTextView.setOnClickListener(view -> {
            // Offline, only a short toast appears; online, the dialog stays open under the started
            // activity.
            if (!Utility.isOffline(getActivity())) {
                final Intent intent = new Intent(getActivity(), BlogActivity.class);
                intent.putExtra("blog_url",Utility.getBuyPackageUrl());
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        });

        cancelTxtView.setOnClickListener(view -> BuyAlertDialog.this.dismiss());
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("BuyAlertDialog");
    }
}
