/*
 * Edits the workout reminder, the entry with id 5 in the reminders JSON array stored in
 * preferences. The entry's status, time, frequency and unit load into fields, and the switch,
 * checkbox and time label are kept in step with each other. Save needs a network connection and
 * notification permission. It updates the entry in place, stores the array, sends the entry to the
 * server through controller action 195, resets the alarm and leaves the screen. Server error
 * replies are shown by UIHandler.
 */
package com.jalvotia.fragments;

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
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutReminderFragment extends Fragment {
    /**
     * The String fields stay null when no entry has id 5; a missing key read with optString gives
     * "".
     */
    public Context context;
    public JSONArray jsonArray;
    public TextView remindOnceTime;
    public String unit;
    public String time;
    public String status;
    public String frequency;

    public WorkoutReminderFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_workout_reminder, container, false);
        context = getContext();

        String clientRemindersData = AppPreference.getString("clientRemindersData", getContext());
        try {
            // If the JSON can't be parsed, jsonArray stays null and saveChanges does nothing. If
            // several entries have id 5, the last one's values are kept.
            jsonArray = new JSONArray(clientRemindersData);
            if (jsonArray.length() > 0) {
                for (int count = 0; count < jsonArray.length(); count++) {
                    JSONObject eachObj = jsonArray.optJSONObject(count);
                    if (eachObj != null) {
                        int id = eachObj.optInt("id");
                        // 5 is the workout reminder id
                        if (id == 5) {
                            status = eachObj.optString("status");
                            time = eachObj.optString("time");
                            frequency = eachObj.optString("frequency");
                            unit = eachObj.optString("unit");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        SwitchCompat switchCompat = view.findViewById(R.id.toggle_switch);
        CheckBox remindOnceChk = view.findViewById(R.id.remind_once_chk);
        TextView remindOnceText = view.findViewById(R.id.remind_once_text);
        remindOnceText.setTypeface(null, Typeface.BOLD);
        TextView workoutReminderText = view.findViewById(R.id.workout_reminder_text_view);
        workoutReminderText.setTypeface(null, Typeface.BOLD);
        remindOnceTime = view.findViewById(R.id.remind_once_time);
        remindOnceTime.setTypeface(null,Typeface.BOLD);
        // Only an "active" status, in any case, checks the box and fills the time label. Otherwise
        // only the switch is turned off.
        if ("active".equalsIgnoreCase(status)) {
            switchCompat.setChecked(true);
            remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
            remindOnceChk.setChecked(true);
            remindOnceTime.setEnabled(true);
            remindOnceTime.setText(time);
        } else {
            switchCompat.setChecked(false);
        }

        // Turning the switch off also unchecks the box. Turning it on does nothing here. The two
        // listeners call each other, but setChecked with an unchanged value doesn't fire again, so
        // there is no loop.
        switchCompat.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!b) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceChk.setChecked(false);
                remindOnceTime.setEnabled(false);
                status = "inactive";
            }
        });

        // The checkbox drives the switch and the time label's enabled state, and sets status to
        // "active" or "inactive".
        remindOnceChk.setOnCheckedChangeListener((compoundButton, b) -> {
            switchCompat.setChecked(b);
            remindOnceTime.setEnabled(b);
            if (b) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                status = "active";
            } else {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                status = "inactive";
            }
        });

        remindOnceTime.setOnClickListener(v -> {
                    Utility.setClockTime(remindOnceTime, "Time", getContext());
                });



        ImageView backImageView = view.findViewById(R.id.back_image_view);
        backImageView.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button saveButton = view.findViewById(R.id.save_button);
        // Save works only when online and when notifications are enabled. Otherwise it shows the
        // notification alert or a no-network message.
        saveButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                if (!Utility.isOffline(context)) {
                    if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                        saveChanges();
                        // The screen closes right away without waiting for the server's reply.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.MONTH counts from 0, so the middle number is one less than the
                        // calendar month.
                        String date = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
                        Utility.showNotificationAlert(context, date);
                    }

                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });


        return view;
    }

    /**
     * Updates the id-5 object in place, so the array stored in preferences carries the edits. It
     * builds a separate map for the server. If no entry has id 5, an empty map is still sent.
     * Exceptions are recorded and swallowed.
     */
    public final void saveChanges() {
        try {

            if (jsonArray != null && jsonArray.length() > 0) {
                Map<String, String> workoutMap = new HashMap<>();

                for (int count = 0; count < jsonArray.length(); count++) {
                    JSONObject eachObj = jsonArray.optJSONObject(count);
                    if (eachObj != null) {
                        int id = eachObj.optInt("id");
                        if (id == 5) {
                            eachObj.put("status", status);
                            eachObj.put("unit", unit);
                            // The time is read from the label text, which the time picker may have
                            // changed, not from the time field.
                            eachObj.put("time", remindOnceTime.getText().toString());
                            workoutMap.put("id", String.valueOf(5));
                            workoutMap.put("status", status);
                            workoutMap.put("unit", unit);
                            workoutMap.put("time", remindOnceTime.getText().toString());
                            workoutMap.put("frequency", frequency);
                        }
                    }

                }

                AppPreference.putString("clientRemindersData", jsonArray.toString(), context);
                WorkoutReminderFragment.UIHandler uiHandler = new WorkoutReminderFragment.UIHandler();
                if (!Utility.isOffline(context)) {
                    MainController.getMainController().processAction(195, uiHandler, workoutMap);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
                // The alarm is set again whatever the server replies, even when offline.
                Utility.getMealTimeAlarm().setAlarm(context);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Handles replies from the controller. Only code 194 is acted on: a missing or empty "data"
     * string shows a server error toast. Other codes are ignored.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 194:
                    try {

                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String serverError = bundle.getString("data");
                            if (serverError == null || serverError.isEmpty()) {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name each time it becomes visible.
        Utility.setScreenName("WorkoutReminderFragment");
    }
}
