/*
 * Lets the user turn one daily-time reminder on or off, pick its time and save it. onCreateView
 * reads the cached reminders array from AppPreference and copies the fields of the entry with id 6
 * into status, time, frequency and unit. It then wires the switch, checkbox and time label so that
 * status follows the last change. The save button calls saveChanges only when the device is online
 * and notifications are allowed. saveChanges writes the edited entry back into the same jsonArray,
 * stores it, sends the fields through MainController and resets the alarm, and UIHandler only
 * reports an empty reply.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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

public class MeditationReminderFragment extends Fragment {
    public TextView remindOnceTime;
    public Context context;
    /**
     * Parsed copy of the cached reminders, kept so saveChanges can edit the matching entry in
     * place and store the whole array back under clientRemindersData.
     */
    public JSONArray jsonArray;
    /**
     * Fields of the id 6 entry as loaded. The switch and checkbox listeners rewrite status, while
     * frequency and unit pass through to saveChanges unchanged. All four stay null when no such
     * entry exists.
     */
    public String status, time, frequency, unit;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meditation_reminder, container, false);

        context = getContext();

        String remindersData = AppPreference.getString("clientRemindersData", getContext());
        // If the string does not parse as JSON, the catch below runs and leaves jsonArray null and
        // the four fields unset. The screen then opens switched off, and saveChanges does nothing.
        try {
            jsonArray = new JSONArray(remindersData);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        int id = jsonObject.optInt("id");
                        // Reminder id 6 is the meditation reminder
                        if (id == 6) {
                            status = jsonObject.optString("status");
                            time = jsonObject.optString("time");
                            frequency = jsonObject.optString("frequency");
                            unit = jsonObject.optString("unit");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        SwitchCompat toggleSwitch = rootView.findViewById(R.id.toggle_switch);
        CheckBox remindOnceCheckBox = rootView.findViewById(R.id.remind_once_chk);
        TextView remindOnceTextView = rootView.findViewById(R.id.remind_once_text);
        TextView workoutReminderTextView = rootView.findViewById(R.id.workout_reminder_text_view);
        remindOnceTime = rootView.findViewById(R.id.remind_once_time);
        remindOnceTextView.setTypeface(null, Typeface.BOLD);
        workoutReminderTextView.setTypeface(null, Typeface.BOLD);
        remindOnceTime.setTypeface(null, Typeface.BOLD);

        // equalsIgnoreCase on a null status is false, so a missing entry shows the switch off.
        // Only the active case fills in the time label; otherwise it keeps the text from the
        // layout.
        if ("active".equalsIgnoreCase(status)) {
            toggleSwitch.setChecked(true);
            remindOnceCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
            remindOnceCheckBox.setChecked(true);
            remindOnceTime.setEnabled(true);
            remindOnceTime.setText(time);
        } else {
            toggleSwitch.setChecked(false);
        }

        // Only turning the switch off has an effect here: it unchecks the box, disables the time
        // label and marks status inactive. Turning the switch on leaves status as it was until the
        // checkbox is checked.
        toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                remindOnceCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceCheckBox.setChecked(false);
                remindOnceTime.setEnabled(false);
                status = "inactive";
            }
        });

        // The checkbox also drives the switch, so the two stay in step. Setting the switch from
        // here re-enters the listener above, which on an uncheck only repeats the same uncheck and
        // status value.
        remindOnceCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            toggleSwitch.setChecked(isChecked);
            remindOnceTime.setEnabled(isChecked);
            if (isChecked) {
                remindOnceCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                status = "active";
            } else {
                remindOnceCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                status = "inactive";
            }
        });

        // The picker in Utility writes the chosen time into remindOnceTime. saveChanges reads that
        // label's text rather than the time field, so this text is what gets saved.
        remindOnceTime.setOnClickListener(view -> Utility.setClockTime(remindOnceTime, "Time", getContext()));

        ImageView backImageView = rootView.findViewById(R.id.back_image_view);
        backImageView.setOnClickListener(view -> {
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        });

        Button saveButton = rootView.findViewById(R.id.save_button);
        // Checks run in this order: no network shows a toast, and disabled notifications show the
        // alert instead of saving. Only when both checks pass is the reminder saved and the screen
        // popped. Calendar.MONTH is zero-based, so the month part of the date string is one lower
        // than the calendar month.
        saveButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                if (!Utility.isOffline(context)) {
                    if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                        saveChanges();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.popBackStack();
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        String date = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
                        Utility.showNotificationAlert(context, date);
                    }
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    /**
     * Handles replies posted by MainController. Only messages whose what is 194 are examined, and
     * for those it only shows a server error toast when the data string is missing or empty. It is
     * created inside saveChanges, so it runs on the thread that handled the save click.
     */
    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 194:
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String result = bundle.getString("data");
                            if (result == null || result.isEmpty()) {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                        exception.printStackTrace();
                    }
            }
        }
    }

    /**
     * Updates the id 6 entry of jsonArray in place with status, unit and the label's time, and
     * copies those fields plus id and frequency into the request map. The whole array is stored
     * back before the network call, so the local copy changes even when the device is offline and
     * only a toast is shown. The alarm is reset afterwards in both cases, and nothing happens when
     * jsonArray is null or empty.
     */
    public final void saveChanges() {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                UIHandler handler;
                handler = new UIHandler();
                Map map = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        int id = jsonObject.optInt("id");
                        if (id == 6) {
                            jsonObject.put("status", status);
                            jsonObject.put("unit", unit);
                            jsonObject.put("time", remindOnceTime.getText().toString());
                            map.put("id", String.valueOf(6));
                            map.put("status", status);
                            map.put("unit", unit);
                            map.put("time", remindOnceTime.getText().toString());
                            map.put("frequency", frequency);
                        }
                    }
                }
                AppPreference.putString("clientRemindersData", jsonArray.toString(), context);
                if (!Utility.isOffline(context)) {
                    MainController.getMainController().processAction(195, handler, map);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
                Utility.getMealTimeAlarm().setAlarm(context);
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name through Utility each time the fragment resumes.
        Utility.setScreenName("MeditationReminderFragment");
    }

}
