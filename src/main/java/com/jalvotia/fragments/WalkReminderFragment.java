/*
 * Loads the walk reminder (the entry with id 4 in the JSON array stored under the preference key
 * "clientRemindersData") and shows it as an on/off switch, a "remind once" checkbox and a time
 * field. onCreateView copies that entry's fields into public fields and wires the listeners, which
 * keep `status` in step with the widgets. The save button checks for an activity, network access
 * and notification permission before calling saveChanges. saveChanges writes the edited array back
 * to preferences, sends action 195 with a UIHandler, and re-arms the alarm. UIHandler only reports
 * an empty reply.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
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

public class WalkReminderFragment extends Fragment {

    /**
     * Values copied from the entry with id 4. They stay null when no such entry exists or parsing
     * fails, and the screen then opens in the inactive state.
     */
    public String status , time , frequency , unit;
    public TextView remindOnceTime;
    /**
     * Parsed reminder list. saveChanges edits the id-4 object inside it in place and saves the
     * whole array, so it must have been filled by onCreateView first.
     */
    public JSONArray jsonArray;
    public Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.fragment_walk_reminder, container, false);

        context = getContext();

        String userRecPrefStr = AppPreference.getString("clientRemindersData", getContext());
        try {
            jsonArray = new JSONArray(userRecPrefStr);
            if (jsonArray.length() > 0) {
                // Every element is scanned without breaking, so if several entries have id 4 the
                // last one wins.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (object != null && object.optInt("id") == 4) {
                        status = object.optString("status");
                        time = object.optString("time");
                        frequency = object.optString("frequency");
                        unit = object.optString("unit");
                    }
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        SwitchCompat toggleSwitch = view.findViewById(R.id.toggle_switch);
        CheckBox remindOnceChk = view.findViewById(R.id.remind_once_chk);
        TextView remindOnceText = view.findViewById(R.id.remind_once_text);
        remindOnceText.setTypeface(null, Typeface.BOLD);
        TextView walkReminderText = view.findViewById(R.id.walk_reminder_text_view);
        walkReminderText.setTypeface(null, Typeface.BOLD);
        remindOnceTime = view.findViewById(R.id.remind_once_time);
        remindOnceTime.setTypeface(null,Typeface.BOLD);

        // These states are set before any listener is attached, so no listener cascade runs while
        // the screen is restored.
        if ("active".equalsIgnoreCase(status)) {
            toggleSwitch.setChecked(true);
            remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
            remindOnceChk.setChecked(true);
            remindOnceTime.setEnabled(true);
            remindOnceTime.setText(time);
        } else {
            toggleSwitch.setChecked(false);
        }

        // Only switching off is handled. Switching on leaves the checkbox and `status` untouched,
        // so the reminder becomes active only through the checkbox.
        toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceChk.setChecked(false);
                remindOnceTime.setEnabled(false);
                status = "inactive";
            }
        });
        // Unchecking from the switch listener also fires this listener, which calls
        // setChecked(false) on the switch again. The switch is already off, so no further event
        // fires and the calls do not loop.
        remindOnceChk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            toggleSwitch.setChecked(isChecked);
            remindOnceTime.setEnabled(isChecked);
            if (isChecked) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                status = "active";
            } else {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                status = "inactive";
            }
        });

        remindOnceTime.setOnClickListener(v -> Utility.setClockTime(remindOnceTime , "Time" , getContext()));

        ImageView backArrow = view.findViewById(R.id.back_image_view);
        backArrow.setOnClickListener(v -> {
            if(getActivity() != null){
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button saveBtn = view.findViewById(R.id.save_button);
        // Saving needs an attached activity, network access and enabled notifications. Without
        // notifications, nothing is saved and the screen stays open.
        saveBtn.setOnClickListener(v -> {
            if(getActivity() != null){
                if(!Utility.isOffline(context)){
                    if (NotificationManagerCompat.from(context).areNotificationsEnabled()){
                        saveChanges();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }else{
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.MONTH counts from 0, so the middle field of this
                        // "day-month-year" string runs from 0 to 11.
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


    /**
     * Writes the current widget state into the id-4 entry, then persists, sends and reschedules in
     * that order. It does nothing when jsonArray is null or empty, and any exception is only
     * recorded.
     */
    @SuppressLint("LongLogTag")
    public final void saveChanges() {
        try {

            if(jsonArray != null && jsonArray.length() > 0){

                Map<String , String> request = new HashMap<>();

                for (int i = 0;i < jsonArray.length(); i++){

                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    if (jsonObject != null && jsonObject.optInt("id") ==4) {
                        jsonObject.put("status", status);
                        jsonObject.put("unit", unit);
                        jsonObject.put("time", remindOnceTime.getText().toString());

                        // The request is only filled when an id-4 entry exists. Otherwise an empty
                        // map is still sent.
                        request.put("id", String.valueOf(4));
                        request.put("status", status);
                        request.put("unit", unit);
                        request.put("time", remindOnceTime.getText().toString());
                        request.put("frequency", frequency);
                    }

                }

                // The local copy is saved before the network call, so it changes even if the
                // request later fails.
                AppPreference.putString("clientRemindersData" , jsonArray.toString() , context);

                UIHandler uiHandler = new UIHandler();
                if (!Utility.isOffline(context)) {
                    MainController.getMainController().processAction(195, uiHandler, request);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }

                // Runs whether or not the request was sent.
                Utility.getMealTimeAlarm().setAlarm(context);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Created inside saveChanges with the no-argument Handler constructor, so it delivers on the
     * looper of the thread that called saveChanges.
     */
    @SuppressLint("HandlerLeak")
    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // Only message 194 is acted on, and only a missing or empty "data" string gives
                // feedback. A non-empty reply is ignored.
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
        super.onResume();
        String package_name = "WalkReminderFragment";
        Utility.setScreenName(package_name);
    }
}
