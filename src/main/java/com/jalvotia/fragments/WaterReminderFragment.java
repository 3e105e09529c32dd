/*
 * Loads the water reminder (the entry with id 3 in the JSON array stored under
 * "clientRemindersData") and lets the user pick one of two exclusive modes. Unit "day" means a
 * number of times per day with a start time, and any other unit means an interval in hours with a
 * start time. Checkbox listeners keep the modes exclusive and keep the master switch, `status` and
 * `unit` in step. TimesDialogFragment and HoursDialogFragment report picks back through
 * getResponseData. saveChanges reads the frequency and time of the chosen mode from the widget
 * texts, saves the array, sends action 195 and re-arms the alarm.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterReminderFragment extends Fragment implements DataInteractionListner {

    /**
     * Display fields for the two modes. Their texts are the source of frequency and time when
     * saving, so their "<number> <word>" format matters.
     */
    public TextView remindEveryHours , remindEveryTime , remindTimesTextView , remindTimesTimeText;
    public Context context;

    public JSONArray jsonArray;

    /**
     * `status` and `unit` are loaded from the id-3 entry and then changed by the listeners. `unit`
     * decides which mode's widgets saveChanges reads.
     */
    public String status, time , unit;
    public SwitchCompat toggleSwitch;
    /**
     * Read with optInt, so a missing or non-numeric value becomes 0 and shows as "0 Times" or "0
     * Hours".
     */
    public int frequency;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.fragment_water_reminder, container, false);

        context = getContext();

        String userRecPrefStr = AppPreference.getString("clientRemindersData", getContext());
        try {
             jsonArray = new JSONArray(userRecPrefStr);
            if (jsonArray.length() > 0) {
                // Scans all entries; if id 3 appears more than once, the last one wins.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (object != null) {
                        if (object.optInt("id") == 3) {
                            status = object.optString("status");
                            time = object.optString("time");
                            frequency = object.optInt("frequency");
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

        TextView waterReminderText = view.findViewById(R.id.water_reminder_text_view);
        TextView waterLogText = view.findViewById(R.id.water_log_text_view);
        TextView waterLogTiming = view.findViewById(R.id.water_log_timing_text_view);

        waterLogTiming.setText(Html.fromHtml("From <b>09:58 AM</b> to <b>09:58 PM</b>"));

        waterReminderText.setTypeface(null, Typeface.BOLD);
        waterLogText.setTypeface(null, Typeface.BOLD);

        CheckBox remindEveryChk = view.findViewById(R.id.remind_every_chk);
        CheckBox remindTimesChk = view.findViewById(R.id.remind_time_chk);

        TextView remindEveryText = view.findViewById(R.id.remind_every_text);
        TextView remindTimesText = view.findViewById(R.id.remind_times_text);

        remindEveryText.setTypeface(null, Typeface.BOLD);
        remindTimesText.setTypeface(null, Typeface.BOLD);

        remindEveryHours = view.findViewById(R.id.remind_every_hours);
        remindEveryTime = view.findViewById(R.id.remind_every_time);
        remindEveryHours.setTypeface(null, Typeface.BOLD);
        remindEveryTime.setTypeface(null, Typeface.BOLD);

        remindTimesTextView = view.findViewById(R.id.remind_times_text_view);
        remindTimesTimeText = view.findViewById(R.id.remind_times_time_text);
        remindTimesTextView.setTypeface(null, Typeface.BOLD);
        remindTimesTimeText.setTypeface(null, Typeface.BOLD);

        remindEveryTime.setOnClickListener(v -> Utility.setClockTime(remindEveryTime , "Time" , context));

        remindTimesTimeText.setOnClickListener(v -> {
            Utility.setClockTime(remindTimesTimeText , "Time" , context);
        });

        // Set before the listeners are attached, so restoring the state triggers no cascade. Any
        // unit other than "day", including an empty one, restores the hours mode.
        if ("active".equalsIgnoreCase(status)) {
            toggleSwitch.setChecked(true);
            if("day".equalsIgnoreCase(unit)){

                remindTimesChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindTimesChk.setChecked(true);
                remindTimesTextView.setEnabled(true);
                remindTimesTimeText.setEnabled(true);
                remindEveryChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindEveryChk.setChecked(false);
                remindEveryHours.setEnabled(false);
                remindEveryTime.setEnabled(false);
                // For example, a stored frequency of 3 with unit "day" shows "3 Times".
                // saveChanges later turns that back into "3".
                remindTimesTextView.setText(frequency + " Times");
                remindTimesTimeText.setText(time);

            }else{
                remindEveryChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindEveryChk.setChecked(true);
                remindEveryHours.setEnabled(true);
                remindEveryTime.setEnabled(true);
                remindTimesChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindTimesChk.setChecked(false);
                remindTimesTextView.setEnabled(false);
                remindTimesTimeText.setEnabled(false);
                remindEveryHours.setText(frequency + " Hours");
                remindEveryTime.setText(time);
            }


        } else {
            toggleSwitch.setChecked(false);
        }

        // Switching off unchecks both boxes and fires their listeners. When remindEveryChk is
        // cleared first, remindTimesChk may still be checked, so only the second callback sets
        // `status`, and the switch is already off. Switching on does nothing here.
        toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                remindEveryChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindTimesChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindEveryChk.setChecked(false);
                remindTimesChk.setChecked(false);
                remindEveryHours.setEnabled(false);
                remindEveryTime.setEnabled(false);
                remindTimesTextView.setEnabled(false);
                remindTimesTimeText.setEnabled(false);
                status = "inactive";
            }
        });

        // Checking this box unchecks the other one, whose listener then sees this box already
        // checked and leaves the switch on. Unchecking turns the reminder off only if the other
        // mode is also unchecked.
        remindEveryChk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                remindEveryChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindEveryHours.setEnabled(true);
                remindEveryTime.setEnabled(true);
                remindTimesChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindTimesChk.setChecked(false);
                remindTimesTextView.setEnabled(false);
                remindTimesTimeText.setEnabled(false);
                toggleSwitch.setChecked(true);
                status = "active";
                unit = "hours";
            } else {
                remindEveryChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindEveryHours.setEnabled(false);
                remindEveryTime.setEnabled(false);
                if (!remindTimesChk.isChecked()) {
                    toggleSwitch.setChecked(false);
                    status = "inactive";
                }
            }
        });

        // Mirror of the hours listener with unit "day". Unchecking only deactivates when neither
        // mode remains selected.
        remindTimesChk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                remindTimesChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindTimesTextView.setEnabled(true);
                remindTimesTimeText.setEnabled(true);
                remindEveryChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindEveryChk.setChecked(false);
                remindEveryHours.setEnabled(false);
                remindEveryTime.setEnabled(false);
                toggleSwitch.setChecked(true);
                status = "active";
                unit = "day";
            } else {
                remindTimesChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindTimesTextView.setEnabled(false);
                remindTimesTimeText.setEnabled(false);
                if (!remindEveryChk.isChecked()) {
                    toggleSwitch.setChecked(false);
                    status = "inactive";
                }
            }
        });

        // The dialog gets this fragment as its listener and returns its choice through
        // getResponseData with the tag "selected_times".
        remindTimesTextView.setOnClickListener(v -> {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            DialogFragment newFragment = new TimesDialogFragment(this);
            newFragment.setCancelable(true);
            newFragment.show(ft, "display_times");
        });

        // Same flow for the hour interval, answered with the tag "selected_hours".
        remindEveryHours.setOnClickListener(v -> {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            DialogFragment newFragment = new HoursDialogFragment(this);
            newFragment.setCancelable(true);
            newFragment.show(ft, "display_hours");
        });

        ImageView backArrow = view.findViewById(R.id.back_image_view);
        backArrow.setOnClickListener(v -> {
            if(getActivity() != null){
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        Button saveBtn = view.findViewById(R.id.save_button);
        // Same gate as the walk screen: attached activity, network access, then notification
        // permission. Only the full path saves and pops the screen.
        saveBtn.setOnClickListener(v -> {
            if(getActivity() != null){
                if(!Utility.isOffline(context)){
                    if (NotificationManagerCompat.from(context).areNotificationsEnabled()){
                        saveChanges();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }else{
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.MONTH counts from 0, so the middle field runs from 0 to 11.
                        String date = calendar.get(Calendar.DATE) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
                        Utility.showNotificationAlert(context , date);
                    }
                }else{
                    Toast.makeText(context , R.string.no_network , Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public void getResponseData(String data , String tag) {
        if(data != null && !data.isEmpty()){
            if("selected_times".equalsIgnoreCase(tag)){
                remindTimesTextView.setText(data);
                Utility.setClockTime(remindTimesTimeText , "Time" , context);

            }
            if("selected_hours".equalsIgnoreCase(tag)){
                remindEveryHours.setText(data);
                Utility.setClockTime(remindEveryTime , "Time" , context);
            }
        }
    }

    @SuppressLint("LongLogTag")
    public final void saveChanges() {
        try {
            if(jsonArray != null && jsonArray.length() > 0){

                Map<String , String> request = new HashMap<>();

                for (int i = 0;i < jsonArray.length(); i++){

                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    if(jsonObject != null){
                        String name = jsonObject.optString("name");
                        if (jsonObject.optInt("id") == 3) {
                            jsonObject.put("status", status);
                            jsonObject.put("unit", unit);
                            request.put("id", String.valueOf(3));
                            request.put("status", status);
                            request.put("unit", unit);
                            // Only the active mode's widgets are read. Any unit other than "day"
                            // uses the hours widgets, even when it was never set by a listener.
                            if("day".equalsIgnoreCase(unit)){
                                // The frequency is the text before the first space, so "3 Times"
                                // gives "3". It is stored as a string, and optInt converts numeric
                                // strings when the screen reloads.
                                jsonObject.put("frequency" , remindTimesTextView.getText().toString().split(" ")[0]);
                                jsonObject.put("time" , remindTimesTimeText.getText().toString());
                                request.put("frequency" , remindTimesTextView.getText().toString().split(" ")[0]);
                                request.put("time" , remindTimesTimeText.getText().toString());
                            }else {
                                jsonObject.put("frequency" , remindEveryHours.getText().toString().split(" ")[0]);
                                jsonObject.put("time" , remindEveryTime.getText().toString());
                                request.put("frequency" , remindEveryHours.getText().toString().split(" ")[0]);
                                request.put("time" , remindEveryTime.getText().toString());
                            }
                        }
                    }

                }

                // Saved before the request, so the local copy reflects the edit even if the server
                // call fails.
                AppPreference.putString("clientRemindersData" , jsonArray.toString() , context);

                // Without an id-3 entry the request map stays empty but is still sent.
                UIHandler uiHandler = new UIHandler();
                if (!Utility.isOffline(context)) {
                    MainController.getMainController().processAction(195, uiHandler, request);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }

                // The alarm is re-armed whether or not the request was sent.
                Utility.getMealTimeAlarm().setAlarm(context);

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    @SuppressLint("HandlerLeak")
    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // Only message 194 is handled. A missing or empty "data" string shows a server
                // error, and any other reply passes silently.
                if (msg.what == 194) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String data = bundle.getString("data");
                        if (data == null || data.isEmpty()) {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        // Reports this screen's name each time it becomes visible again.
        super.onResume();
        String package_name = "WaterReminderFragment";
        Utility.setScreenName(package_name);
    }
}
