/*
 * Asks the user to pick a weekday option from a radio group and reports the chosen button's text
 * to a listener before closing. The No button closes without reporting.
 */
package com.jalvotia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DataInteractionListner;
import com.jalvotia.utils.Utility;

public class WeekDayDialogFragment extends DialogFragment {

    /**
     * Set only by the one-argument constructor. A fragment recreated through the empty constructor
     * has no listener, so a selection is then not reported.
     */
    public DataInteractionListner dialogDismissListner;

    public WeekDayDialogFragment() {
    }

    public WeekDayDialogFragment(DataInteractionListner dialogDismissListner){
        this.dialogDismissListner = dialogDismissListner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_week_day_dialog, container, false);

        Button yesBtn = view.findViewById(R.id.yes_btn);
        Button noBtn = view.findViewById(R.id.no_btn);
        RadioGroup radioGroup = view.findViewById(R.id.week_radio_group);

        yesBtn.setOnClickListener( v -> {
            int selectedId = radioGroup.getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when nothing is checked. In that case a toast is
            // shown and the dialog stays open.
            if (selectedId > 0) {
                // find the radiobutton by returned id
                RadioButton radioButton = view.findViewById(selectedId);
                if (dialogDismissListner != null) {
                    // Sends the checked button's label together with the tag "selected".
                    dialogDismissListner.getResponseData(radioButton.getText().toString(), "selected");
                }
                dismiss();
            } else {
                Toast.makeText(getContext(), "Please select the week days!", Toast.LENGTH_SHORT).show();
            }
        });

        noBtn.setOnClickListener( v -> {
            dismiss();
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WeeklyDialogFragment");
    }
}
