/*
 * Modal dialog that shows when the user's plan will start and lets them move that date forward
 * before confirming it. The activation time in milliseconds comes from the "activationDate"
 * argument and sets both the first text and the date picker's bounds. dateStr holds the chosen
 * date as day/month/year text until confirm parses it, saves it in AppPreference and tells the
 * host activity, which must implement FragmentInteractionListener, to show the terms and
 * conditions.
 */
package com.jalvotia.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivationAlertFragment extends DialogFragment {

    public Context context;
    public long appStartDate;
    public int mYear, mMonth, mDay;
    public String dateStr;
    public FragmentInteractionListener homeScreenListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog window gets its content, so
        // this comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        context = getContext();
        View v = inflater.inflate(R.layout.fragment_activation_alert, container, false);
        // Back presses and outside taps cannot close the dialog, leaving confirm as the only way
        // out.
        setCancelable(false);

        if (getArguments() != null) {
            // Without arguments appStartDate stays 0, so the calendar starts at the epoch in the
            // device time zone.
            appStartDate = getArguments().getLong("activationDate");
        }

        Calendar mCal = Calendar.getInstance();
        mCal.setTimeInMillis(appStartDate);
        mYear = mCal.get(Calendar.YEAR);
        mMonth = mCal.get(Calendar.MONTH);
        mDay = mCal.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, so day 5 with month index 2 gives "5/3/" followed by the
        // year; day and month are not zero-padded.
        dateStr = mDay + "/" + (mMonth+1) + "/" + mYear;

        final TextView activationTextView = v.findViewById(R.id.activation_text_view);
        activationTextView.setText("Your plan will start from "+ dateStr);

        Button changeButton = v.findViewById(R.id.change_button);
        changeButton.setOnClickListener(view -> {
            DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, year, month, day) -> {
                String datePick = day + "/" + (month + 1) + "/" + year;
                activationTextView.setText("Your plan will start from "+ datePick);
                dateStr = datePick;
            };

            if (context!= null){
                // The picker always opens on the original activation date, not on a date picked
                // earlier.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener, mYear, mMonth, mDay);
                datePickerDialog.getDatePicker().setMinDate(appStartDate);
                // The upper bound is 15 days after activation: 15 × 24 × 60 × 60 × 1000 =
                // 1,296,000,000 ms added to appStartDate.
                datePickerDialog.getDatePicker().setMaxDate(appStartDate+(15*24*60*60*1000L));
                datePickerDialog.show();
            }
        });

        Button confirmButton = v.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(view -> {
            if (!dateStr.isEmpty()){
                // The parser still reads the unpadded day and month in dateStr, since slashes
                // separate the numeric fields.
                SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date d = null;
                try {
                    d = date.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (context!= null){
                    if (d!= null){
                        // Saved as epoch milliseconds, as a string, for midnight of the chosen day
                        // in the default time zone.
                        AppPreference.putString("programStartDate", ""+d.getTime(), context);
                        AppPreference.putString("ConfirmActivation", "true", context);
                        Toast.makeText(context, getResources().getString(R.string.activation_date_confirmed), Toast.LENGTH_LONG).show();

                        // Offline, only the local preferences change and no sync is started.
                        if (!Utility.isOffline(context)) {
                            Utility.syncDataService("saveActivationDate");
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }
                    // Runs whether or not parsing worked, so the terms screen follows either
                    // toast.
                    homeScreenListener.onFragmentInteraction("showTermsCondition", null);
                }
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener gets a new ClassCastException here, so
            // attaching fails.
            homeScreenListener = (FragmentInteractionListener)context;
        } catch (ClassCastException e){
            throw new ClassCastException("Activity must implement");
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
        Utility.setScreenName("ActivationAlertFragment");
    }
}
