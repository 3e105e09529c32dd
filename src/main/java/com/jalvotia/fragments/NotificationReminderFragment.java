/*
 * Shows the user's reminders as two RecyclerViews, one for active entries and one for inactive
 * entries. onCreateView reuses the cached clientRemindersData when it parses to a non-empty array
 * and syncTimeOnceReminder equals today's date string. Otherwise it requests the list through
 * MainController, and UIHandler stores the reply, stamps the sync date and fills the screen.
 * setReminderScreen sorts entries by status into activeItems and setItems and attaches one adapter
 * to each list. Both adapters pick an icon from the reminder id, and on a tap they pass a screen
 * name to FragmentInteractionListener; notificationAlertSettings and onResume handle the case
 * where system notifications are off.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReminderFragment extends Fragment {
    public TextView activeReminderTextView;
    public TextView setReminderTextView;
    public RecyclerView activeReminderRV;
    public RecyclerView setReminderRV;
    public Context context;
    /**
     * Set in onAttach and cleared in onDetach. Row clicks check it for null, so a tap after detach
     * does nothing.
     */
    public FragmentInteractionListener fragmentInteractionListener;
    /**
     * Created empty in onCreateView and only ever appended to by setReminderScreen.
     */
    public List<ReminderItem> activeItems;
    public List<ReminderItem> setItems;
    public ProgressBar progressBar;
    /**
     * Today's date as day-month-year from Calendar, with MONTH zero-based. It is compared with
     * syncTimeOnceReminder and stored there after a successful fetch, so it decides whether the
     * cache is reused.
     */
    public String dateStr;
    /**
     * The frequency array of the active id 2 entry, which ActiveReminderAdapter reads to summarise
     * meal timings. It stays null when that entry is inactive or absent.
     */
    public JSONArray mealTimingJsonArr;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_reminder, container, false);

        try {
            context = getContext();
            // Created here on the main thread, so replies from MainController are handled on that
            // thread and can touch views.
            UIHandler handler = new UIHandler();

            // Made visible only while the fetch below is pending; UIHandler hides it when the
            // reply arrives.
            progressBar = rootView.findViewById(com.facebook.R.id.progress_bar);
            Calendar calendar = Calendar.getInstance();
            dateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);

            TextView titleTextView = rootView.findViewById(R.id.reminder_text_view);
            activeReminderTextView = rootView.findViewById(R.id.active_reminder_text_view);
            setReminderTextView = rootView.findViewById(R.id.set_reminder_text_view);

            titleTextView.setTypeface(null, Typeface.BOLD);
            activeReminderTextView.setTypeface(null, Typeface.BOLD);
            setReminderTextView.setTypeface(null, Typeface.BOLD);

            activeReminderRV = rootView.findViewById(R.id.active_recycler_view);
            setReminderRV = rootView.findViewById(R.id.set_reminder_recycler_view);

            activeItems = new ArrayList<>();
            setItems = new ArrayList<>();
            // A missing or empty string skips parsing. A string that fails to parse is only logged
            // and leaves jsonArray null, so the network path is taken.
            String remindersData = AppPreference.getString("clientRemindersData", context);
            JSONArray jsonArray = null;
            if (remindersData != null && !remindersData.isEmpty()) {
                try {
                    jsonArray = new JSONArray(remindersData);
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    exception.printStackTrace();
                }
            }
            // Cached reminders are used only when they were synced today
            if (jsonArray != null && jsonArray.length() != 0 && dateStr.equals(AppPreference.getString("syncTimeOnceReminder", context))) {
                setReminderScreen(jsonArray);
            } else {
                // When offline with no usable cache, only a toast is shown, and both lists and
                // their headers stay as the layout defines them.
                if (!Utility.isOffline(context)) {
                    progressBar.setVisibility(View.VISIBLE);
                    MainController.getMainController().processAction(194, handler, null);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }

            ImageView backImageView = rootView.findViewById(R.id.back_image_view);
            backImageView.setOnClickListener(view -> {
                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.popBackStack();
                }
            });

            // Runs on every view creation, whichever path filled the lists.
            notificationAlertSettings();
        } catch (Exception exception) {
            // Any failure above is logged and the view is still returned, possibly only partly set
            // up.
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
        return rootView;
    }

    /**
     * For what 194 it hides the progress bar first. If the data string parses to a non-empty
     * array, it saves today's date and the raw string before filling the lists and resetting the
     * alarm, so a second visit on the same day reads the cache. An empty or missing string shows a
     * server error toast. A string that fails to parse or gives an empty array changes nothing,
     * leaving the old cache and sync date in place.
     */
    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 194:
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String result = bundle.getString("data");
                            if (result != null && !result.isEmpty()) {
                                JSONArray jsonArray = null;
                                try {
                                    jsonArray = new JSONArray(result);
                                } catch (Exception exception) {
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                    exception.printStackTrace();
                                }
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    AppPreference.putString("syncTimeOnceReminder", dateStr, context);
                                    AppPreference.putString("clientRemindersData", result, context);
                                    setReminderScreen(jsonArray);
                                    Utility.getMealTimeAlarm().setAlarm(context);
                                }
                            } else {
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
     * One row's data copied from a reminder entry. status is set to "active" or "inactive", and
     * frequency stays null for an active id 2 entry because that array goes to mealTimingJsonArr
     * instead.
     */
    public class ReminderItem {
        public int id;
        public String name;
        public String unit;
        public String status;
        public String time;
        public String frequency;

        private ReminderItem() {}
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            fragmentInteractionListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentInteractionListener = null;
    }

    /**
     * Each non-null entry goes to activeItems when its status equals "active" ignoring case, and
     * to setItems otherwise, including empty or unknown statuses. A list with no items hides its
     * header and RecyclerView. A list with items gets a new vertical LinearLayoutManager and
     * adapter. A null or empty array still runs the visibility step, hiding both sections if the
     * lists are empty.
     */
    public final void setReminderScreen(JSONArray jsonArray) {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        String name = jsonObject.optString("name");
                        String status = jsonObject.optString("status");
                        if ("active".equalsIgnoreCase(status)) {
                            ReminderItem item = new ReminderItem();
                            item.id = jsonObject.optInt("id");
                            item.name = name;
                            item.unit = jsonObject.optString("unit");
                            item.time = jsonObject.optString("time");
                            item.status = "active";
                            // Only the meal reminder keeps its frequency as an array. If several
                            // active entries carried id 2, the last one read would win.
                            if (item.id == 2) {
                                mealTimingJsonArr = jsonObject.optJSONArray("frequency");
                            } else {
                                item.frequency = jsonObject.optString("frequency");
                            }
                            activeItems.add(item);
                        } else {
                            ReminderItem item = new ReminderItem();
                            item.id = jsonObject.optInt("id");
                            item.name = name;
                            item.unit = jsonObject.optString("unit");
                            item.time = jsonObject.optString("time");
                            item.frequency = jsonObject.optString("frequency");
                            item.status = "inactive";
                            setItems.add(item);
                        }
                    }
                }

            }
            if (activeItems.size() > 0) {
                activeReminderTextView.setVisibility(View.VISIBLE);
                activeReminderRV.setVisibility(View.VISIBLE);
                activeReminderRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                ActiveReminderAdapter activeReminderAdapter = new ActiveReminderAdapter(activeItems);
                activeReminderRV.setAdapter(activeReminderAdapter);
            } else {
                activeReminderTextView.setVisibility(View.GONE);
                activeReminderRV.setVisibility(View.GONE);
            }
            if (setItems.size() > 0) {
                setReminderTextView.setVisibility(View.VISIBLE);
                setReminderRV.setVisibility(View.VISIBLE);
                setReminderRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                SetReminderAdapter setReminderAdapter = new SetReminderAdapter(setItems);
                setReminderRV.setAdapter(setReminderAdapter);
            } else {
                setReminderTextView.setVisibility(View.GONE);
                setReminderRV.setVisibility(View.GONE);
            }
            setReminderRV.setNestedScrollingEnabled(false);
            activeReminderRV.setNestedScrollingEnabled(false);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }

    /**
     * Shows the notification alert when the user is not a guest, notifications are off for the
     * app, and either no disableAlertDate is stored or the day count from
     * Utility.getDateDifferenceInDays between it and today is at least 1. Both strings are parsed
     * with the dd-MM-yyyy pattern. A parse failure is caught and logged, so no alert appears.
     */
    public final void notificationAlertSettings() {
        try {
            String disableNotificationAlert = AppPreference.getString("disableAlertDate", context);
            // days stays 0 when nothing is stored. In that case the empty-string test below, not
            // days, is what lets the alert through.
            int days = 0;
            if (disableNotificationAlert != null && !disableNotificationAlert.isEmpty()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Date disableNotificationDate = dateFormat.parse(disableNotificationAlert);
                Date date = dateFormat.parse(dateStr);
                if (disableNotificationDate != null && date != null) {
                    days = Utility.getDateDifferenceInDays(disableNotificationDate, date);
                }
            }
            if (!new SessionManager(context).isGuestLoggedIn() && (disableNotificationAlert == null || disableNotificationAlert.isEmpty() || days >= 1) && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                Utility.showNotificationAlert(context, dateStr);
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }

    /**
     * Binds active reminders: the name, an icon chosen by id, and a schedule summary built per id
     * from frequency, unit and time. Ids outside 1 to 6 get an empty summary and keep whatever
     * icon the recycled row last showed, and tapping them does nothing.
     */
    public class ActiveReminderAdapter extends RecyclerView.Adapter<ActiveReminderAdapter.ViewHolder> {
        public List<ReminderItem> items;

        public ActiveReminderAdapter(List<ReminderItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.active_reminder_layout, parent, false);
            return new ViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ReminderItem item = items.get(position);
            String logName = item.name;
            int id = item.id;
            String frequency = item.frequency;
            String time = item.time;
            String unit = item.unit;

            holder.logItemTextView.setText(logName);

            String str = "";
            // count is the number of selected meal timings and jsonArrIndex is the position of the
            // last selected one; only case 2 uses them.
            int count = 0, jsonArrIndex = 0;
            switch (id) {
                case 1:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_weight);
                    // Example: unit "week" with frequency "2" gives "Every 2". Any other unit with
                    // frequency "15" gives "Every month on 15th", because the "th" suffix is
                    // fixed.
                    if ("week".equalsIgnoreCase(unit)) {
                        str = "Every " + frequency ;
                    } else {
                        str = "Every month on " + frequency +"th" ;
                    }
                    break;
                case 2:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_meal);
                    // Count the selected meal timings and remember the last selected one
                    if (mealTimingJsonArr != null) {
                        for (int i = 0; i < mealTimingJsonArr.length(); i++) {
                            JSONObject jsonObject = mealTimingJsonArr.optJSONObject(i);
                            boolean isSelected = jsonObject.optBoolean("is_selected");
                            if (isSelected) {
                                count++;
                                jsonArrIndex = i;
                            }
                        }
                    }
                    // Example: three timings with is_selected true, false, true give count 2 and
                    // "2 Meals, at different times". If only the third is selected, count is 1 and
                    // the result is "1 Meal, at " plus its time, unless its meal_type is "once".
                    // No selected timing, or no array, gives "Remind me every day".
                    if (count == 1) {
                        String mealType = mealTimingJsonArr.optJSONObject(jsonArrIndex).optString("meal_type");
                        if ("once".equalsIgnoreCase(mealType)) {
                            str = "Once at " + mealTimingJsonArr.optJSONObject(jsonArrIndex).optString("time");
                        } else {
                            str = count + " Meal, at " + mealTimingJsonArr.optJSONObject(jsonArrIndex).optString("time");
                        }
                    } else if(count > 1) {
                        str = count + " Meals, at different times" ;
                    } else {
                        str = "Remind me every day" ;
                    }
                    break;
                case 3:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_water);
                    // Example: unit "day" with frequency "8" gives "8 times in a day"; unit "hour"
                    // with frequency "2" gives "Every 2 hour".
                    if ("day".equalsIgnoreCase(unit)) {
                        str =frequency +" times in a "+ unit ;
                    } else {
                        str = "Every " + frequency + " " + unit ;
                    }
                    break;
                case 4:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_walk);
                    str = "Once at " + time ;
                    break;
                case 5:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_workout);
                    str = "Once at " + time ;
                    break;
                case 6:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_meditation);
                    str = "Once at " + time ;
                    break;
            }
            holder.logTimeTextView.setText(str);

            // The id is captured for each row, so a tap opens that reminder's screen. Each id from
            // 1 to 6 maps to one fragment name, passed to FragmentInteractionListener with null
            // arguments.
            holder.rowItemLayout.setOnClickListener(view -> {
                if (fragmentInteractionListener != null) {
                    switch (id) {
                        case 1:
                            fragmentInteractionListener.onFragmentInteraction("weightReminderFragment", null);
                            break;
                        case 2:
                            fragmentInteractionListener.onFragmentInteraction("mealReminderFragment", null);
                            break;
                        case 3:
                            fragmentInteractionListener.onFragmentInteraction("waterReminderFragment", null);
                            break;
                        case 4:
                            fragmentInteractionListener.onFragmentInteraction("walkReminderFragment", null);
                            break;
                        case 5:
                            fragmentInteractionListener.onFragmentInteraction("workoutReminderFragment", null);
                            break;
                        case 6:
                            fragmentInteractionListener.onFragmentInteraction("meditationReminderFragment", null);
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list instead of failing.
            return items != null ? items.size() : 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView logItemImageView;
            public final ImageView pauseImageView;
            public final TextView logItemTextView;
            public final TextView logTimeTextView;
            public final RelativeLayout rowItemLayout;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                logItemImageView = itemView.findViewById(R.id.log_item_image_view);
                logItemTextView = itemView.findViewById(R.id.log_item_text_view);
                logTimeTextView = itemView.findViewById(R.id.log_time_text_view);
                pauseImageView = itemView.findViewById(R.id.pause_image_view);
                rowItemLayout = itemView.findViewById(R.id.row_item_layout);
                logItemTextView.setTypeface(null, Typeface.BOLD);
                logTimeTextView.setTypeface(null, Typeface.NORMAL);

            }
        }
    }

    /**
     * Binds inactive reminders with the same id-to-icon and id-to-screen mapping as
     * ActiveReminderAdapter, but without a schedule summary.
     */
    public class SetReminderAdapter extends RecyclerView.Adapter<SetReminderAdapter.ViewHolder> {
        public List<ReminderItem> items;

        public SetReminderAdapter(List<ReminderItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.set_reminder_layout, parent, false);
            return new ViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ReminderItem item = items.get(position);
            String logName = item.name;
            int id = item.id;
            holder.logItemTextView.setText(logName);
            switch (id) {
                case 1:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_weight);
                    break;
                case 2:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_meal);
                    break;
                case 3:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_water);
                    break;
                case 4:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_walk);
                    break;
                case 5:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_workout);
                    break;
                case 6:
                    holder.logItemImageView.setImageResource(R.drawable.reminder_meditation);
                    break;
            }
            // Hidden on every bind, so recycled rows show only the name and icon.
            holder.logTimeTextView.setVisibility(View.GONE);
            holder.rowItemLayout.setOnClickListener(view -> {
                if (fragmentInteractionListener != null) {
                    switch (id) {
                        case 1:
                            fragmentInteractionListener.onFragmentInteraction("weightReminderFragment", null);
                            break;
                        case 2:
                            fragmentInteractionListener.onFragmentInteraction("mealReminderFragment", null);
                            break;
                        case 3:
                            fragmentInteractionListener.onFragmentInteraction("waterReminderFragment", null);
                            break;
                        case 4:
                            fragmentInteractionListener.onFragmentInteraction("walkReminderFragment", null);
                            break;
                        case 5:
                            fragmentInteractionListener.onFragmentInteraction("workoutReminderFragment", null);
                            break;
                        case 6:
                            fragmentInteractionListener.onFragmentInteraction("meditationReminderFragment", null);
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView logItemImageView;
            public final TextView logItemTextView;
            public final TextView logTimeTextView;
            public final RelativeLayout rowItemLayout;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                logItemImageView = itemView.findViewById(R.id.log_item_image_view);
                logItemTextView = itemView.findViewById(R.id.log_item_text_view);
                logTimeTextView = itemView.findViewById(R.id.log_time_text_view);
                rowItemLayout = itemView.findViewById(R.id.row_item_layout);
                logItemTextView.setTypeface(null, Typeface.BOLD);
                logTimeTextView.setTypeface(null, Typeface.NORMAL);

            }
        }
    }

    @Override
    public void onResume() {
        // Reports the screen name, then posts a notification_enable click event when the current
        // time is at or before the stored settingClickTime and notifications are now enabled. Any
        // failure is only logged.
        super.onResume();
        Utility.setScreenName("NotificationReminderFragment");
        try {
            long time = AppPreference.getLong("settingClickTime", context);

            if (new Date().getTime() <= time) {
                if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    Utility.postEventTracker("notification_enable", "CLICK", getContext());
                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }
}
