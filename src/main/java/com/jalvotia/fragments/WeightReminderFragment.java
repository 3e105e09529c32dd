/*
 * Shows and edits one weight reminder, the entry with id 1 in the reminders JSON array kept in
 * preferences, as either a weekly or a monthly reminder. onCreateView parses the stored array and
 * copies that entry's status, time, frequency and unit into fields. It then restores the switch,
 * the two checkboxes and the day and time labels from those fields, and attaches listeners that
 * keep the fields in step with the UI. The weekday dialog is handed this fragment, and
 * getResponseData fills the weekly day label. The save button calls saveChanges, which writes the
 * labels and fields back into the same JSONArray object, stores the array, sends the values
 * through MainController with a UIHandler and resets the alarm.
 */
package com.jalvotia.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DataInteractionListner;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment passes itself to WeekDayDialogFragment, and getResponseData treats any non-empty
 * response string as the picked weekday.
 */
public class WeightReminderFragment extends Fragment implements DataInteractionListner {

    public SwitchCompat toggleSwitch;
    /**
     * frequency holds a weekday label for weekly reminders and a bare day-of-month number for
     * monthly ones, as the restore and save code show; time is the label text shown next to it.
     */
    public String frequency, time;
    public TextView remindOnceDay, remindOnceTime, remindMonthDay, remindMonthTime;
    /**
     * Today's date, captured in onCreateView and used as the monthly date picker's initial
     * selection; mMonth is zero-based as Calendar returns it.
     */
    public int mYear, mMonth, mDay;
    /**
     * The parsed reminders array. saveChanges edits the id 1 object inside it in place and then
     * stores the whole array, so the other entries are written back as they were parsed.
     */
    public JSONArray jsonArray;
    /**
     * unit chooses the layout: "week" (any case) means weekly, and every other value, including
     * null when no id 1 entry was found, is handled as monthly when restoring and saving.
     */
    public String unit, dateStr;
    /**
     * Only "active" (any case) turns the switch on at restore time; the listeners set "active" or
     * "inactive", and saveChanges stores whatever value it holds.
     */
    public String status;
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weight_reminder, container, false);

        /*Variable initialization*/
        context = getContext();
        //Retrieve client reminder data
        String remindersArray = AppPreference.getString("clientRemindersData", getContext());
        // A malformed preference string is reported to Crashlytics and leaves jsonArray null, so
        // the fields stay null, the switch is shown off and saveChanges later does nothing.
        try {
            jsonArray = new JSONArray(remindersArray);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (object != null) {
                        // optInt returns 0 for a missing id, so entries without one are skipped;
                        // if several entries have id 1, the last one wins.
                        if (object.optInt("id") == 1) {
                            status = object.optString("status");
                            time = object.optString("time");
                            frequency = object.optString("frequency");
                            unit = object.optString("unit");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        toggleSwitch = view.findViewById(R.id.toggle_switch);

        final CheckBox remindOnceChk = view.findViewById(R.id.remind_once_chk);
        final CheckBox remindMonthChk = view.findViewById(R.id.remind_month_chk);
        /*Text View fonts*/
        TextView reminderText = view.findViewById(R.id.weight_reminder_text_view);
        TextView autoRemindText = view.findViewById(R.id.log_weight_text_view);

        reminderText.setTypeface(null, Typeface.BOLD);
        autoRemindText.setTypeface(null, Typeface.BOLD);
        /*Weekly Reminder*/
        TextView remindOnceText = view.findViewById(R.id.remind_once_text);
        remindOnceDay = view.findViewById(R.id.remind_once_day);
        remindOnceTime = view.findViewById(R.id.remind_once_time);

        remindOnceText.setTypeface(null, Typeface.BOLD);
        remindOnceDay.setTypeface(null, Typeface.BOLD);
        remindOnceTime.setTypeface(null, Typeface.BOLD);

        /*Monthly Reminder*/
        TextView remindMonthText = view.findViewById(R.id.remind_month_text);
        remindMonthDay = view.findViewById(R.id.remind_month_day);
        remindMonthTime = view.findViewById(R.id.remind_month_time);

        remindMonthText.setTypeface(null, Typeface.BOLD);
        remindMonthDay.setTypeface(null, Typeface.BOLD);
        remindMonthTime.setTypeface(null, Typeface.BOLD);

        /*Restore saved reminder state*/

        if ("active".equalsIgnoreCase(status)) {
            // The listeners are attached only after this block, so these setChecked calls do not
            // fire them or change status and unit.
            toggleSwitch.setChecked(true);
            // Exactly one option is shown checked; the other checkbox and its day and time labels
            // are disabled.
            if ("week".equalsIgnoreCase(unit)) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindOnceChk.setChecked(true);
                remindOnceDay.setEnabled(true);
                remindOnceTime.setEnabled(true);
                remindMonthChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindMonthChk.setChecked(false);
                remindMonthDay.setEnabled(false);
                remindMonthTime.setEnabled(false);
                remindOnceDay.setText(frequency);
                remindOnceTime.setText(time);
            } else {
                remindMonthChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindMonthChk.setChecked(true);
                remindMonthDay.setEnabled(true);
                remindMonthTime.setEnabled(true);
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceChk.setChecked(false);
                remindOnceDay.setEnabled(false);
                remindOnceTime.setEnabled(false);
                // The monthly frequency is stored as a bare number, so "12" is shown as "12th";
                // saveChanges splits the suffix off again.
                String remindMonthyDay = frequency + "th";
                remindMonthDay.setText(remindMonthyDay);
                remindMonthTime.setText(time);
            }

        } else {
            toggleSwitch.setChecked(false);
        }

        //Enable and disable the toggle switch
        toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only switching off has an effect here; switching on does not pick an option, that
            // happens through a checkbox. The setChecked(false) calls also fire the checkbox
            // listeners, which find both boxes unchecked and set status to inactive again.
            if (!isChecked) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindMonthChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceChk.setChecked(false);
                remindMonthChk.setChecked(false);
                remindOnceDay.setEnabled(false);
                remindOnceTime.setEnabled(false);
                remindMonthDay.setEnabled(false);
                remindMonthTime.setEnabled(false);
                status = "inactive";
            }
        });
        // Checking weekly unchecks monthly, whose listener then runs its else branch;
        // remindOnceChk already reads as checked there, so the switch stays on. Forcing the switch
        // on triggers nothing, because its listener reacts only to being turned off.
        remindOnceChk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindOnceDay.setEnabled(true);
                remindOnceTime.setEnabled(true);
                remindMonthChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindMonthChk.setChecked(false);
                remindMonthDay.setEnabled(false);
                remindMonthTime.setEnabled(false);
                toggleSwitch.setChecked(true);
                status = "active";
                unit = "week";
            } else {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceDay.setEnabled(false);
                remindOnceTime.setEnabled(false);
                if (!remindMonthChk.isChecked()) {
                    toggleSwitch.setChecked(false);
                    status = "inactive";
                }
            }
        });
        // Mirror of the weekly listener: checking monthly unchecks weekly, forces the switch on
        // and sets unit to "month".
        remindMonthChk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                remindMonthChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindMonthDay.setEnabled(true);
                remindMonthTime.setEnabled(true);
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceChk.setChecked(false);
                remindOnceDay.setEnabled(false);
                remindOnceTime.setEnabled(false);
                toggleSwitch.setChecked(true);
                status = "active";
                unit = "month";
            } else {
                // Unchecking monthly leaves the switch on while weekly is still checked.
                remindMonthChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindMonthDay.setEnabled(false);
                remindMonthTime.setEnabled(false);
                if (!remindOnceChk.isChecked()) {
                    toggleSwitch.setChecked(false);
                    status = "inactive";
                }
            }
        });

        //On Week Day selection
        remindOnceDay.setOnClickListener(v -> {
            // getResponseData below receives the dialog's result, writes it into remindOnceDay and
            // then opens the time picker.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            DialogFragment weekDayFragment = new WeekDayDialogFragment(WeightReminderFragment.this);
            weekDayFragment.setCancelable(true);
            weekDayFragment.show(ft, "display_weekdays");
        });

        //On Time selection
        remindOnceTime.setOnClickListener(v -> Utility.setClockTime(remindOnceTime, "Time", context));

        // get the current date
        final Calendar c = Calendar.getInstance();
        // The picker callback never updates mYear, mMonth or mDay, so the monthly date picker
        // always reopens on today rather than on the last choice.
        long mDate = new Date().getTime();
        c.setTimeInMillis(mDate);
        //On Month day selection
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        dateStr = mDay + "/" + (mMonth + 1) + "/" + mYear;
        remindMonthDay.setOnClickListener(v -> {
            DatePickerDialog.OnDateSetListener datePickerDescription = (picker, year, monthOfYear, dayOfMonth) -> {
                // Only the day of the month is kept for display: picking day 5 of any month gives
                // "5th", and the month and year are dropped. The time picker opens straight after
                // the date is chosen.
                dateStr = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                String setDate = dayOfMonth + "th";
                remindMonthDay.setText(setDate);
                Utility.setClockTime(remindMonthTime, "Monthly Reminder", context);
            };
            if (context != null) {
                DatePickerDialog mDatePicker = new DatePickerDialog(context, datePickerDescription, mYear, mMonth, mDay);
                mDatePicker.getDatePicker().setMinDate(new Date().getTime());
                // The range is now to 31 days ahead. 31L forces long arithmetic: 31 × 24 × 3600 ×
                // 1000 = 2,678,400,000 ms, which is above the int maximum of 2,147,483,647.
                mDatePicker.getDatePicker().setMaxDate(new Date().getTime() + (31L * 24 * 3600 * 1000));
                mDatePicker.show();
            }
        });
        //On Time selection
        remindMonthTime.setOnClickListener(v -> Utility.setClockTime(remindMonthTime, "Monthly Reminder", context));

        //On Back button click
        ImageView backBtn = view.findViewById(R.id.back_image_view);
        backBtn.setOnClickListener(v -> {
            if (getActivity() != null)
                getActivity().getSupportFragmentManager().popBackStack();
        });

        Button saveChangesBtn = view.findViewById(R.id.save_button);
        // Nothing is saved unless the device is online and notifications are enabled; otherwise
        // the user gets either a no-network toast or the notification alert.
        saveChangesBtn.setOnClickListener(v -> {
            if (getActivity() != null) {
                if (!Utility.isOffline(context)) {
                    /*checking for notifications enabled or not*/
                    if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                        saveChanges();
                        //Exit from the screen
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        // The date passed to the alert is built from Calendar's day-of-month,
                        // month and year fields joined with hyphens.
                        Calendar calendar = Calendar.getInstance();
                        String date = "";
                        date += calendar.get(Calendar.DAY_OF_MONTH) + "-";
                        date += calendar.get(Calendar.MONTH) + "-";
                        date += calendar.get(Calendar.YEAR);

                        Utility.showNotificationAlert(context, date);
                    }
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }


    @Override
    public void getResponseData(String response, String data) {
        // A null or empty response leaves the weekly label unchanged and opens no time picker.
        if (response != null && !response.isEmpty()) {
            remindOnceDay.setText(response);
            Utility.setClockTime(remindOnceTime, "Time", context);
        }
    }

    /*Method is used to save updated weight reminder data*/
    public final void saveChanges() {
        try {
            // Nothing is stored, sent or rescheduled when the array failed to parse or is empty.
            // If the array has entries but none with id 1, the array is still stored and an empty
            // params map is sent.
            if (jsonArray != null) {
                if (jsonArray.length() > 0) {
                    Map<String, String> params = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        if (object != null) {
                            if (object.optInt("id") == 1) {
                                // The object is changed in place and its values are mirrored into
                                // params, so the stored copy and the request carry the same
                                // values.
                                object.put("status", status);
                                object.put("unit", unit);
                                params.put("id", String.valueOf(1));
                                params.put("status", status);
                                params.put("unit", unit);
                                if ("week".equalsIgnoreCase(unit)) {
                                    object.put("frequency", remindOnceDay.getText().toString());
                                    object.put("time", remindOnceTime.getText().toString());
                                    params.put("frequency", remindOnceDay.getText().toString());
                                    params.put("time", remindOnceTime.getText().toString());
                                } else {
                                    // Removes the display suffix: "12th" splits to ["12"]. A label
                                    // without "th" passes through whole, and an empty label still
                                    // yields one empty element.
                                    String[] array = remindMonthDay.getText().toString().split("th");
                                    object.put("frequency", array[0]);
                                    object.put("time", remindMonthTime.getText().toString());
                                    params.put("frequency", array[0]);
                                    params.put("time", remindMonthTime.getText().toString());
                                }
                            }
                        }
                    }

                    // The array is stored before the request is made, so the local change stays
                    // even if the request fails.
                    AppPreference.putString("clientRemindersData", jsonArray.toString(), context);
                    UIHandler calendarUIHandler = new UIHandler();
                    //Send reminder changes to server if network available
                    if (!Utility.isOffline(context)) {
                        MainController.getMainController().processAction(195, calendarUIHandler, params);
                    } else {
                        Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                    //update next time alert
                    Utility.getMealTimeAlarm().setAlarm(context);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds it, which here is the click handler's UI thread.
     */
    public class UIHandler extends Handler {

        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 194 is handled. A null or empty "data" string shows a server-error toast,
            // and any non-empty reply is accepted without feedback.
            if (msg.what == 194) {
                try {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String jsonStr = bundle.getString("data");
                        if (jsonStr == null || jsonStr.isEmpty()) {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WeightReminderFragment");
    }
}
