/*
 * Shows and edits the meal reminder settings kept in the stored reminders list, where the entry
 * with id 2 holds a status, a unit and a frequency array of objects with meal_type, time and
 * is_selected. onCreateView parses that list, restores the switch, checkboxes and time labels from
 * it, and then attaches listeners that keep the widgets consistent. The one-time reminder and the
 * five meal reminders exclude each other, and the master switch follows whether any box is
 * checked. The shared status field is the state those listeners change and saveChanges writes
 * back. Saving rebuilds the frequency array from the widgets, stores the whole list again, sends
 * it through MainController when online and reschedules the meal alarm, while UIHandler reports an
 * empty server reply.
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

/**
 * The widget fields are assigned only in onCreateView and read by saveChanges and the listeners,
 * so saveChanges depends on the view having been created first.
 */
public class MealReminderFragment extends Fragment {

    /**
     * The time labels hold the times exactly as saveChanges stores them; the text labels are only
     * styled bold here.
     */
    public TextView breakfastTime, midMorningTime, lunchTime, eveningSnacksTime, dinnerTime, breakfastText, midMorningText, lunchText, eveningSnacksText, dinnerText, remindOnceTime, reminderOnceText;

    public CheckBox breakfastChk, midMorningChk, lunchChk, eveningSnacksChk, dinnerChk, remindOnceChk;

    public SwitchCompat toggleSwitch;

    /**
     * jsonArray is the whole parsed reminders list, kept so saveChanges can edit the id 2 entry in
     * place and write the full list back; timingsJsonArr is that entry's frequency array and is
     * used only while restoring the widgets.
     */
    public JSONArray jsonArray, timingsJsonArr;

    /**
     * Copied from the id 2 entry; the listeners then rewrite status to "active" or "inactive",
     * while unit is written back by saveChanges exactly as it was read.
     */
    public String status, time, unit;

    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meal_reminder, container, false);

        // Kept in a field so the click lambdas and UIHandler can still reach it after this method
        // returns.
        context = getContext();
        // Read under the same preference key that saveChanges writes, so a saved edit is what the
        // next opening of this screen restores.
        String clients = AppPreference.getString("clientRemindersData", getContext());

        try {
            // A string that is not valid JSON throws here and is recorded by the catch below;
            // status then stays null, so the switch starts unchecked and no box is restored.
            jsonArray = new JSONArray(clients);
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        // optInt gives 0 when id is missing, so such entries never match; the
                        // break means only the first entry with id 2 is used.
                        int id = jsonObject.optInt("id");
                        if (id == 2) {
                            status = jsonObject.optString("status");
                            time = jsonObject.optString("time");
                            unit = jsonObject.optString("unit");
                            timingsJsonArr = jsonObject.optJSONArray("frequency");
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        toggleSwitch = v.findViewById(R.id.toggle_switch);

        breakfastChk = v.findViewById(R.id.breakfast_chk);
        midMorningChk = v.findViewById(R.id.mid_morning_chk);
        lunchChk = v.findViewById(R.id.lunch_chk);
        eveningSnacksChk = v.findViewById(R.id.evening_snacks_chk);
        dinnerChk = v.findViewById(R.id.dinner_chk);

        breakfastText = v.findViewById(R.id.breakfast_text);
        midMorningText = v.findViewById(R.id.mid_morning_text);
        lunchText = v.findViewById(R.id.lunch_text);
        eveningSnacksText = v.findViewById(R.id.evening_snacks_text);
        dinnerText = v.findViewById(R.id.dinner_text);

        // Bold is applied in code to every label, so the layout's own text style for these views
        // is overridden.
        breakfastText.setTypeface(null, Typeface.BOLD);
        midMorningText.setTypeface(null, Typeface.BOLD);
        lunchText.setTypeface(null, Typeface.BOLD);
        eveningSnacksText.setTypeface(null, Typeface.BOLD);
        dinnerText.setTypeface(null, Typeface.BOLD);

        breakfastTime = v.findViewById(R.id.breakfast_time);
        midMorningTime = v.findViewById(R.id.mid_morning_time);
        lunchTime = v.findViewById(R.id.lunch_time);
        eveningSnacksTime = v.findViewById(R.id.evening_snacks_time);
        dinnerTime = v.findViewById(R.id.dinner_time);

        breakfastTime.setTypeface(null, Typeface.BOLD);
        midMorningTime.setTypeface(null, Typeface.BOLD);
        lunchTime.setTypeface(null, Typeface.BOLD);
        eveningSnacksTime.setTypeface(null, Typeface.BOLD);
        dinnerTime.setTypeface(null, Typeface.BOLD);

        remindOnceTime = v.findViewById(R.id.remind_once_time);
        remindOnceTime.setTypeface(null, Typeface.BOLD);

        reminderOnceText = v.findViewById(R.id.remind_once_text);
        reminderOnceText.setTypeface(null, Typeface.BOLD);

        TextView reminderText = v.findViewById(R.id.meal_log_reminder_text);
        TextView mealLogText = v.findViewById(R.id.meal_log_text_view);
        TextView orText = v.findViewById(R.id.meal_log_or_text);

        reminderText.setTypeface(null, Typeface.BOLD);
        mealLogText.setTypeface(null, Typeface.BOLD);
        orText.setTypeface(null, Typeface.BOLD);

        remindOnceChk = v.findViewById(R.id.remind_once_chk);

        // All widgets are restored before any listener is attached further down, so these
        // setChecked calls fire no listener and do not set off the clearing of the other boxes.
        if ("active".equalsIgnoreCase(status)) {
            toggleSwitch.setChecked(true);
            // A missing frequency array is replaced by an empty one, so both loops below run zero
            // times and only the switch is turned on.
            if (timingsJsonArr == null) {
                timingsJsonArr = new JSONArray();
            }
            // only the first "once" entry is considered
            boolean isOneTimeSelected = false;
            for (int i = 0; i < timingsJsonArr.length(); i++) {
                JSONObject jsonObj = timingsJsonArr.optJSONObject(i);
                String mealType = jsonObj.optString("meal_type");
                if ("once".equalsIgnoreCase(mealType)) {
                    String oneTime = jsonObj.optString("time");
                    // An empty time leaves the label with the text from the layout.
                    if (!oneTime.isEmpty()) {
                        remindOnceTime.setText(oneTime);
                    }
                    // optBoolean gives false when is_selected is missing, so an entry without that
                    // key leaves the box as the layout has it.
                    if (jsonObj.optBoolean("is_selected")) {
                        isOneTimeSelected = true;
                        remindOnceTime.setEnabled(true);
                        remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                        remindOnceChk.setChecked(true);
                    }
                    // The loop stops at the first "once" entry, so any later "once" entries are
                    // ignored while restoring.
                    break;
                }
            }

            // When the one-time reminder is selected the meal rows are not restored at all,
            // keeping the two modes exclusive on screen; for example, frequency [{once, 08:00,
            // true}, {lunch, 13:00, true}] shows only the once row checked with 08:00, and the
            // lunch label keeps its layout text.
            if (!isOneTimeSelected) {
                // Each entry is tested against all five meal types; if two entries share a type,
                // the later one's time wins on the label and either one can check the box.
                for (int i = 0; i < timingsJsonArr.length(); i++) {
                    JSONObject jsonObject = timingsJsonArr.optJSONObject(i);
                    String mealType = jsonObject.optString("meal_type");
                    if ("breakfast".equalsIgnoreCase(mealType)) {
                        String breakfast = jsonObject.optString("time");
                        if (!breakfast.isEmpty()) {
                            breakfastTime.setText(breakfast);
                        }
                        if (jsonObject.optBoolean("is_selected")) {
                            breakfastTime.setEnabled(true);
                            breakfastChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                            breakfastChk.setChecked(true);
                        }
                    }

                    if ("mid_morning_snacks".equalsIgnoreCase(mealType)) {
                        String mid_morning_snacks = jsonObject.optString("time");
                        if (!mid_morning_snacks.isEmpty()) {
                            midMorningTime.setText(mid_morning_snacks);
                        }
                        if (jsonObject.optBoolean("is_selected")) {
                            midMorningTime.setEnabled(true);
                            midMorningChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                            midMorningChk.setChecked(true);
                        }
                    }

                    if ("lunch".equalsIgnoreCase(mealType)) {
                        String lunch = jsonObject.optString("time");
                        if (!lunch.isEmpty()) {
                            lunchTime.setText(lunch);
                        }
                        if (jsonObject.optBoolean("is_selected")) {
                            lunchTime.setEnabled(true);
                            lunchChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                            lunchChk.setChecked(true);
                        }
                    }

                    if ("evening_snacks".equalsIgnoreCase(mealType)) {
                        String evening_snacks = jsonObject.optString("time");
                        if (!evening_snacks.isEmpty()) {
                            eveningSnacksTime.setText(evening_snacks);
                        }
                        if (jsonObject.optBoolean("is_selected")) {
                            eveningSnacksTime.setEnabled(true);
                            eveningSnacksChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                            eveningSnacksChk.setChecked(true);
                        }
                    }

                    if ("dinner".equalsIgnoreCase(mealType)) {
                        String dinner = jsonObject.optString("time");
                        if (!dinner.isEmpty()) {
                            dinnerTime.setText(dinner);
                        }
                        if (jsonObject.optBoolean("is_selected")) {
                            dinnerTime.setEnabled(true);
                            dinnerChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                            dinnerChk.setChecked(true);
                        }
                    }
                }
            }

        } else {
            // Any status other than "active", including null when no id 2 entry was found, leaves
            // the switch off and every box as the layout has it.
            toggleSwitch.setChecked(false);
        }

        // Only turning the switch off acts: it unchecks every box and disables every time label.
        // Each setChecked(false) fires that box's own listener, whose all-unchecked test calls
        // toggleSwitch.setChecked(false) again, which does nothing because the switch is already
        // off. Turning the switch on by hand changes nothing; status becomes active only when a
        // box is checked.
        toggleSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!isChecked) {
                //remind once
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceTime.setEnabled(false);
                remindOnceChk.setChecked(false);

                //breakfast
                breakfastChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                breakfastTime.setEnabled(false);
                breakfastChk.setChecked(false);

                //mid morning
                midMorningChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                midMorningTime.setEnabled(false);
                midMorningChk.setChecked(false);

                //lunch
                lunchChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                lunchTime.setEnabled(false);
                lunchChk.setChecked(false);

                //evening snacks
                eveningSnacksChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                eveningSnacksTime.setEnabled(false);
                eveningSnacksChk.setChecked(false);

                //dinner
                dinnerChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                dinnerTime.setEnabled(false);
                dinnerChk.setChecked(false);

                // Set after all boxes are cleared, so the final value is "inactive" even though
                // the box listeners have already assigned it along the way.
                status = "inactive";
            }
        });

        // Checking the one-time box clears all meal boxes. status and the switch are set before
        // the meal boxes are cleared, so when each meal listener then runs its else branch it sees
        // remindOnceChk still checked and does not turn everything off.
        remindOnceChk.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                remindOnceTime.setEnabled(true);

                status = "active";
                toggleSwitch.setChecked(true);

                //breakfast
                breakfastChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                breakfastTime.setEnabled(false);
                breakfastChk.setChecked(false);

                //mid morning
                midMorningChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                midMorningTime.setEnabled(false);
                midMorningChk.setChecked(false);

                //lunch
                lunchChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                lunchTime.setEnabled(false);
                lunchChk.setChecked(false);

                //evening snacks
                eveningSnacksChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                eveningSnacksTime.setEnabled(false);
                eveningSnacksChk.setChecked(false);

                //dinner
                dinnerChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                dinnerTime.setEnabled(false);
                dinnerChk.setChecked(false);

            } else {
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceTime.setEnabled(false);

                // Unchecking keeps status active while any meal box is still checked; only when
                // none is does the switch go off, which goes through the switch listener and
                // clears the remaining boxes.
                if (!breakfastChk.isChecked() && !midMorningChk.isChecked() && !lunchChk.isChecked() && !eveningSnacksChk.isChecked() && !dinnerChk.isChecked()) {
                    status = "inactive";
                    toggleSwitch.setChecked(false);
                }
            }
        });

        // Checking a meal box enables its time, sets status active and clears the one-time box.
        // Clearing it runs the one-time listener's else branch, which sees this box already
        // checked and so keeps the switch on.
        breakfastChk.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                breakfastChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                breakfastTime.setEnabled(true);

                status = "active";
                toggleSwitch.setChecked(true);

                //remind once
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceTime.setEnabled(false);
                remindOnceChk.setChecked(false);

            } else {
                breakfastChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                breakfastTime.setEnabled(false);

                // For example, with breakfast and lunch checked, unchecking breakfast leaves lunch
                // checked so status stays active; unchecking lunch afterwards turns the switch
                // off.
                if (!remindOnceChk.isChecked() && !midMorningChk.isChecked() && !lunchChk.isChecked() && !eveningSnacksChk.isChecked() && !dinnerChk.isChecked()) {
                    status = "inactive";
                    toggleSwitch.setChecked(false);
                }
            }
        });

        // Same rules as the breakfast listener, applied to the mid-morning row.
        midMorningChk.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                midMorningChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                midMorningTime.setEnabled(true);

                status = "active";
                toggleSwitch.setChecked(true);

                //remind once
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceTime.setEnabled(false);
                remindOnceChk.setChecked(false);

            } else {
                midMorningChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                midMorningTime.setEnabled(false);

                if (!remindOnceChk.isChecked() && !breakfastChk.isChecked() && !lunchChk.isChecked() && !eveningSnacksChk.isChecked() && !dinnerChk.isChecked()) {
                    status = "inactive";
                    toggleSwitch.setChecked(false);
                }
            }
        });

        // Same rules as the breakfast listener, applied to the lunch row.
        lunchChk.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                lunchChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                lunchTime.setEnabled(true);

                status = "active";
                toggleSwitch.setChecked(true);

                //remind once
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceTime.setEnabled(false);
                remindOnceChk.setChecked(false);

            } else {
                lunchChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                lunchTime.setEnabled(false);

                if (!remindOnceChk.isChecked() && !breakfastChk.isChecked() && !midMorningChk.isChecked() && !eveningSnacksChk.isChecked() && !dinnerChk.isChecked()) {
                    status = "inactive";
                    toggleSwitch.setChecked(false);
                }
            }
        });

        // Same rules as the breakfast listener, applied to the evening snacks row.
        eveningSnacksChk.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                eveningSnacksChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                eveningSnacksTime.setEnabled(true);

                status = "active";
                toggleSwitch.setChecked(true);

                //remind once
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceTime.setEnabled(false);
                remindOnceChk.setChecked(false);

            } else {
                eveningSnacksChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                eveningSnacksTime.setEnabled(false);

                if (!remindOnceChk.isChecked() && !breakfastChk.isChecked() && !midMorningChk.isChecked() && !lunchChk.isChecked() && !dinnerChk.isChecked()) {
                    status = "inactive";
                    toggleSwitch.setChecked(false);
                }
            }
        });

        // Same rules as the breakfast listener, applied to the dinner row.
        dinnerChk.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                dinnerChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_checked));
                dinnerTime.setEnabled(true);

                status = "active";
                toggleSwitch.setChecked(true);

                //remind once
                remindOnceChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                remindOnceTime.setEnabled(false);
                remindOnceChk.setChecked(false);

            } else {
                dinnerChk.setButtonDrawable(getResources().getDrawable(R.drawable.meal_unchecked));
                dinnerTime.setEnabled(false);

                if (!remindOnceChk.isChecked() && !breakfastChk.isChecked() && !midMorningChk.isChecked() && !lunchChk.isChecked() && !eveningSnacksChk.isChecked()) {
                    status = "inactive";
                    toggleSwitch.setChecked(false);
                }
            }
        });

        // Each time label is handed to Utility.setClockTime on click; whatever text a label holds
        // when Save is pressed is stored as that reminder's time.
        remindOnceTime.setOnClickListener(v12 -> Utility.setClockTime(remindOnceTime, "Time", context));

        breakfastTime.setOnClickListener(v1 -> Utility.setClockTime(breakfastTime, "Time", context));

        midMorningTime.setOnClickListener(v13 -> Utility.setClockTime(midMorningTime, "Time", context));

        lunchTime.setOnClickListener(v14 -> Utility.setClockTime(lunchTime, "Time", context));

        eveningSnacksTime.setOnClickListener(v15 -> Utility.setClockTime(eveningSnacksTime, "Time", context));

        dinnerTime.setOnClickListener(v16 -> Utility.setClockTime(dinnerTime, "Time", context));

        ImageView back = v.findViewById(R.id.back_image_view);
        // Leaves without calling saveChanges, so widget changes made on this screen are not
        // written to the stored list.
        back.setOnClickListener(view -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button save = v.findViewById(R.id.save_button);
        // Saving needs a network connection and enabled notifications; otherwise nothing is saved
        // and the user sees either the no-network toast or the notification alert, and the screen
        // stays open.
        save.setOnClickListener(view -> {
            if (getActivity() != null) {
                boolean isOffline = Utility.isOffline(context);
                if (!isOffline) {
                    boolean areNotificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                    if (areNotificationEnabled) {
                        // saveChanges reads the widgets synchronously, so it must run before
                        // popBackStack removes this screen.
                        saveChanges();
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        // The date string is day, month and year from Calendar joined with
                        // hyphens, and it is passed to the notification alert.
                        String reminderDate = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
                        Utility.showNotificationAlert(context, reminderDate);
                    }
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return v;
    }

    /**
     * Writes the widget state into the id 2 entry of jsonArray, persists the list, then sends the
     * change and reschedules the alarm. Does nothing when the list is null or empty.
     */
    public final void saveChanges() {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                Map<String, String> taskMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        int id = jsonObject.optInt("id");
                        if (id == 2) {
                            jsonObject.put("status", status);
                            jsonObject.put("unit", unit);
                            // Every value sent in taskMap is a string: id as "2", status, unit,
                            // and later the frequency array as JSON text.
                            taskMap.put("id", String.valueOf(2));
                            taskMap.put("status", status);
                            taskMap.put("unit", unit);

                            // The rebuilt array keeps only entries whose meal_type is one of the
                            // six handled types, in their original order, so any other entry is
                            // dropped from the saved data. The kept objects are the same instances
                            // as in the old array, updated in place.
                            JSONArray frequencyArray = new JSONArray();
                            JSONArray waterIntakeArr = jsonObject.optJSONArray("frequency");
                            if (waterIntakeArr != null && waterIntakeArr.length() > 0) {
                                for (int j = 0; j < waterIntakeArr.length(); j++) {

                                    JSONObject freqJSONObj = waterIntakeArr.optJSONObject(j);
                                    // Types are compared ignoring case, matching the restore loops
                                    // in onCreateView; every "once" entry gets the one-time box's
                                    // state, not only the first.
                                    String mealType = freqJSONObj.optString("meal_type");
                                    if ("once".equalsIgnoreCase(mealType)) {
                                        freqJSONObj.put("is_selected", remindOnceChk.isChecked());
                                        freqJSONObj.put("time", remindOnceTime.getText().toString());
                                        frequencyArray.put(freqJSONObj);
                                    }

                                    if ("breakfast".equalsIgnoreCase(mealType)) {
                                        freqJSONObj.put("is_selected", breakfastChk.isChecked());
                                        freqJSONObj.put("time", breakfastTime.getText().toString());
                                        frequencyArray.put(freqJSONObj);
                                    }

                                    if ("mid_morning_snacks".equalsIgnoreCase(mealType)) {
                                        freqJSONObj.put("is_selected", midMorningChk.isChecked());
                                        freqJSONObj.put("time", midMorningTime.getText().toString());
                                        frequencyArray.put(freqJSONObj);
                                    }

                                    if ("lunch".equalsIgnoreCase(mealType)) {
                                        freqJSONObj.put("is_selected", lunchChk.isChecked());
                                        freqJSONObj.put("time", lunchTime.getText().toString());
                                        frequencyArray.put(freqJSONObj);
                                    }

                                    if ("evening_snacks".equalsIgnoreCase(mealType)) {
                                        freqJSONObj.put("is_selected", eveningSnacksChk.isChecked());
                                        freqJSONObj.put("time", eveningSnacksTime.getText().toString());
                                        frequencyArray.put(freqJSONObj);
                                    }

                                    if ("dinner".equalsIgnoreCase(mealType)) {
                                        freqJSONObj.put("is_selected", dinnerChk.isChecked());
                                        freqJSONObj.put("time", dinnerTime.getText().toString());
                                        frequencyArray.put(freqJSONObj);
                                    }

                                }
                                // If the entry's frequency array is missing or empty, this step
                                // and the break are skipped: frequency stays as it was, taskMap
                                // gets no frequency key and the search continues through the later
                                // entries.
                                jsonObject.put("frequency", frequencyArray);
                                taskMap.put("frequency", frequencyArray.toString());

                                break;
                            }
                        }
                    }
                }
                // The list is stored locally before the network check, so the edits persist even
                // when the server call is skipped for being offline.
                AppPreference.putString("clientRemindersData", jsonArray.toString(), context);
                // Created on the thread running the save click; a Handler built with no arguments
                // is tied to that thread's Looper, so the reply is handled there.
                UIHandler uiHandler = new UIHandler();
                boolean isOffline = Utility.isOffline(context);
                if (!isOffline) {
                    // The request is sent with action code 195, and the reply is delivered to
                    // uiHandler.
                    MainController.getMainController().processAction(195, uiHandler, taskMap);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
                // The alarm is rescheduled whether or not the request was sent.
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
        // Reports this screen's name to Utility each time the fragment resumes.
        Utility.setScreenName("MealReminderFragment");
    }

    /**
     * Receives the reply to the request made in saveChanges; as an inner class it uses the
     * fragment's context field for its toast.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what code 194 is handled; any other message is ignored after the base handling.
            switch (msg.what) {
                case 194: {
                    try {
                        Bundle data = msg.getData();
                        if (data != null) {
                            String response = data.getString("data");
                            // A missing or empty data string counts as a server error; a non-empty
                            // reply is not inspected further and shows nothing.
                            if (response == null || response.isEmpty()) {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                        exception.printStackTrace();
                    }
                }
                break;
            }
        }
    }
}
