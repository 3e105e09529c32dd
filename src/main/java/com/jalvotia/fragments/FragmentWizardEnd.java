/*
 * Last screen of the wizard, showing a title and message passed in its arguments under the keys
 * title and msg. When the title contains DONE!!, it records that the closing thank-you has been
 * shown. The continue button opens HomeActivity, flags that the user arrives from the BMI page,
 * and finishes the hosting activity.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

public class FragmentWizardEnd extends Fragment {
    public String title,textMsg;
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View thanksView = inflater.inflate(R.layout.fragment_wizard_end, container, false);
        context = getContext();
        Utility.hideKeyboard(getActivity());

        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            textMsg = bundle.getString("msg");
        }
        if(title.contains("DONE!!")){
            AppPreference.putBoolean("endThankYouShown", true, getActivity());
        }
        TextView continueTextView = thanksView.findViewById(R.id.patience_continue);
        TextView thanksTextView = thanksView.findViewById(R.id.patience_thanks);
        TextView infoTextView = thanksView.findViewById(R.id.patience_text);

        continueTextView.setOnClickListener(view -> {
            if (getActivity() != null) {
                // A first-time user gets HomeActivity started on top of the current task, and the
                // new-user flag is cleared so later visits take the other branch; returning users
                // get a fresh task with earlier activities cleared.
                boolean isnewuser = AppPreference.getBoolean("ISNEWUSER", context);
                if(isnewuser){
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    getActivity().startActivity(intent);
                    AppPreference.putBoolean("ISNEWUSER", false, context);
                } else{
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);
                }
                // Set in both branches before the hosting activity finishes.
                AppPreference.putBoolean("isFromBmiPage",true, context);
                getActivity().finish();
            }
        });

        thanksTextView.setText(title);
        infoTextView.setText(textMsg);
        return thanksView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("FragmentWizardEnd");
    }
}
