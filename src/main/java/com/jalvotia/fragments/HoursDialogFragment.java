/*
 * A dialog that asks for a number of hours through a radio group. Yes passes the checked button's
 * text to the listener under the key "selected_hours" and closes the dialog. With nothing checked
 * it shows a toast and stays open. No closes it without a callback. The listener comes only
 * through the second constructor; the no-argument one leaves it null, and the callback is then
 * skipped.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DataInteractionListner;

public class HoursDialogFragment extends DialogFragment {
    public DataInteractionListner dialogDismissListner;

    public HoursDialogFragment() {
    }

    public HoursDialogFragment(DataInteractionListner dialogDismissListner) {
        this.dialogDismissListner = dialogDismissListner;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hours_dialog, container, false);
        Button yesButton = view.findViewById(R.id.yes_btn);
        Button noButton = view.findViewById(R.id.no_btn);
        RadioGroup weekRadioGroup = view.findViewById(R.id.week_radio_group);

        yesButton.setOnClickListener(v -> {
            int selectedId = weekRadioGroup.getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when no button is checked, so the > 0 test treats
            // that as no selection.
            if (selectedId > 0){
                RadioButton radioButton = view.findViewById(selectedId);
                // The visible label of the button is passed on, not its id.
                String selectedHours = radioButton.getText().toString();
                if (dialogDismissListner != null) {
                    dialogDismissListner.getResponseData(selectedHours, "selected_hours");
                }
                dismiss();
            }else{
                Toast.makeText(getContext(), "Please select number of hours!", Toast.LENGTH_SHORT).show();
            }
        });

        noButton.setOnClickListener(v -> {
            dismiss();
        });
        return view;
    }
}
