/*
 * Dialog that takes a body weight for a chosen date and hands it off for saving. onCreateView
 * reads the session's working date into the static workingDate and dtString and shows it on
 * btnDate. The nested DatePickerFragment starts from workingDate and writes the new choice back
 * into dtString and btnDate. On "update now" the weight is parsed and checked to lie in 30–220. If
 * the latest WeightRecord is at most 45 days old, the weight must also be within 10 of it. The
 * weight is then packed with dtString and any record on that date into JSON under WEIGHT_QUICK
 * before Utility.commonSaveAll runs.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WeightUpdateAlert extends DialogFragment {

    public EditText etWeight;
    public Button closeIcon;
    public SessionManager session;
    public Context mContext;
    /**
     * Static so the static DatePickerFragment can read and update them; they hold the values of
     * the most recently created dialog.
     */
    public static Button btnDate;
    public static String workingDate, dtString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weight_alert, container, false);
        try {

            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    int insetColor = 0;
                    // A fully transparent colour inset by 40 pixels on every side leaves a clear
                    // margin around the dialog content.
                    InsetDrawable insetDrawable = new InsetDrawable(new ColorDrawable(insetColor), 40);
                    window.setBackgroundDrawable(insetDrawable);
                }
            }

            session = new SessionManager(TWApp.appContext);
            mContext = getContext();

            workingDate = session.getWorkingDate();
            etWeight = rootView.findViewById(R.id.editText1);
            closeIcon = rootView.findViewById(R.id.close_icon);

            // Setting the date picker to the one saved in session
            Calendar c = Calendar.getInstance();
            // workingDate is expected as dd-MM-yyyy; if Utility.stringToDate returns null the
            // calendar keeps today.
            Date date = Utility.stringToDate("dd-MM-yyyy", workingDate);
            if (date != null) {
                c.setTime(date);
            }

            // Show the selected date on the date button
            btnDate = rootView.findViewById(R.id.datePicker1);
            // d/M/yyyy without zero padding, so day 5 of month index 2 becomes "5/3/" followed by
            // the year; the save path parses it back with the same pattern.
            dtString = c.get(Calendar.DAY_OF_MONTH) + "/"
                    + (c.get(Calendar.MONTH) + 1) + "/"
                    + c.get(Calendar.YEAR);
            btnDate.setText(dtString);


            btnDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = new DatePickerFragment();
                    // The child fragment manager ties the picker to this dialog rather than to the
                    // activity.
                    newFragment.show(getChildFragmentManager(), "datePicker");
                }
            });

            closeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            final Button button = rootView.findViewById(R.id.update_now_button);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A non-numeric or empty entry makes parseFloat throw; the user is told and
                    // nothing is saved.
                    float weight = 0;
                    try {
                        weight = Float.parseFloat(etWeight.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (TWApp.appContext != null) {
                            Toast.makeText(TWApp.appContext,
                                    getString(R.string.something_went_wrong_please_enter_numeric_value),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    // Zero or negative values get the "please enter" message, and values outside
                    // 30 to 220 inclusive get the range message.
                    if (weight > 0) {
                        if ((weight >= 30) && (weight <= 220)) {
                            // The newest record by DATE is compared only if it has a weight and is
                            // at most 45 days old (45L × 24 × 3600 × 1000 = 3,888,000,000 ms,
                            // beyond int range). With a last weight of 70, an entry of 80 differs
                            // by 10 and is rejected, while 79.9 passes.
                            final WeightRecord wr = Select.from(WeightRecord.class)
                                    .orderBy("DATE DESC").limit("1").first();
                            if (wr != null && wr.weight != null) {
                                long sdate = wr.date.getTime();
                                long curdate = new Date().getTime();
                                long diff = curdate - sdate;

                                // Reject a change of 10 or more against a record from the last 45 days
                                if (diff <= 45L * 24 * 3600 * 1000) {
                                    float dw = Math.abs(weight - wr.weight.floatValue());
                                    if (dw >= 10) {
                                        Toast.makeText(TWApp.appContext, getString(R.string.entering_wrong_weight), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                                JSONObject jobject = new JSONObject();
                                Gson gson = new Gson();
                                // The lookup matches a record whose DATE equals that exact
                                // millisecond value; a parse failure leaves dwr null, which Gson
                                // writes as "null".
                                Date entryDate = Utility.stringToDate("d/M/yyyy", dtString);
                                WeightRecord dwr = entryDate == null ? null : Select.from(WeightRecord.class).where(Condition.prop("DATE").eq(entryDate.getTime())).first();
                                try {
                                    jobject.put("stringToBeInserted", "");
                                    jobject.put("anwerfield", etWeight.getText().toString());
                                    jobject.put("date", dtString);
                                    jobject.put("answer", gson.toJson(dwr));
                                    // The entry is handed off through the WEIGHT_QUICK preference
                                    // before Utility.commonSaveAll runs; the dialog closes only if
                                    // no JSONException was thrown.
                                    AppPreference.putString("WEIGHT_QUICK", jobject.toString(), getContext());
                                    Utility.commonSaveAll(mContext);
                                    dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                        } else {
                            Toast toast = Toast.makeText(TWApp.appContext, R.string.weight_range, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(TWApp.appContext, getString(R.string.please_enter_your_weight), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while setting up the dialog shows a server-error toast, but the inflated
            // view is still returned.
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Static nested class, so the framework can recreate it without an outer instance; it talks to
     * the dialog only through the outer static fields.
     */
    @SuppressLint("ValidFragment")

    // Date picker dialogue
    public static class DatePickerFragment extends DialogFragment {

        public DatePickerDialog dialog1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Start from the working date, or today if it is missing or invalid
            Calendar c = Calendar.getInstance();
            int year = 0;
            int month = 0;
            int day = 0;
            // A null workingDate, or one that fails dd-MM-yyyy parsing, falls back to today.
            if (workingDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                try {
                    Date sessionDate = sdf.parse(workingDate);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(sessionDate);
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DATE);
                } catch (Exception ex) {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DATE);
                }
            } else {
                // Date for the date picker
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DATE);
            }
            // Create a new instance of DatePickerDialog and return it
            dialog1 = new DatePickerDialog(getActivity(), R.style.DialogTheme, (view, selectedYear, selectedMonth, selectedDay) -> {
                dtString = selectedDay + "/" + (selectedMonth + 1) + "/" + selectedYear;
                btnDate.setText(dtString);
            }, year, month, day);
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            TimeUnit timeDays = TimeUnit.DAYS;
            long milliSeconds;
            // The earliest date is 30 days before now: TimeUnit converts 30 days to 2,592,000,000
            // ms, which is positive, so this first branch is the one taken.
            if (timeUnit.convert(30, timeDays) > 0) {
                milliSeconds = timeUnit.convert(30, timeDays);
                if (new Date().getTime() - milliSeconds >= 30) {
                    dialog1.getDatePicker().setMinDate(new Date().getTime() - milliSeconds);
                }
            } else {
                milliSeconds = -1702967296L;
                dialog1.getDatePicker().setMinDate(new Date().getTime() - milliSeconds);
            }
            // The latest selectable date is whatever Utility.getEnd returns for the current
            // moment.
            dialog1.getDatePicker().setMaxDate(Utility.getEnd(new Date()).getTime());
            return dialog1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WeightUpdateAlert");
    }
}
