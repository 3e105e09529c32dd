/*
 * Shows a Yes/No dialog for choosing a number of times from a radio group. On Yes, it passes the
 * chosen button's text to the listener under the key "selected_times" and closes.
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
import com.jalvotia.utils.Utility;

public class TimesDialogFragment extends DialogFragment {

    /**
     * Null when the empty constructor was used, for example when the framework recreates the
     * fragment. In that case Yes only dismisses the dialog.
     */
    public DataInteractionListner dialogDismissListner;

    public TimesDialogFragment() {
    }

    public TimesDialogFragment(DataInteractionListner dialogDismissListner) {
        this.dialogDismissListner = dialogDismissListner;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_times_dialog, container, false);

        Button yes_btn = view.findViewById(R.id.yes_btn);
        Button no_btn = view.findViewById(R.id.no_btn);
        RadioGroup week_radio_group = view.findViewById(R.id.week_radio_group);

        yes_btn.setOnClickListener((View v) -> {
            int selectedId = week_radio_group.getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when nothing is checked. In that case the dialog
            // stays open and shows a prompt instead.
            if (selectedId > 0) {
                RadioButton selected_radio_btn = view.findViewById(selectedId);
                if (dialogDismissListner != null) {
                    // Sends the button's visible label, not its id, so the receiver gets the
                    // displayed text.
                    dialogDismissListner.getResponseData(selected_radio_btn.getText().toString(), "selected_times");
                }
                dismiss();
            } else {
                Toast.makeText(getContext(), getString(R.string.please_select_number_of_times), Toast.LENGTH_SHORT).show();;
            }
        });

        no_btn.setOnClickListener((View v) -> {
            dismiss();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("TimesDialogFragment");
    }
}
