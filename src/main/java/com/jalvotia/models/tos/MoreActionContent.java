/*
 * Builds the main More menu as id and label rows, with labels in Hindi or English from the saved
 * locale. The list is shaped by sync time, membership status, BMI and whether the user is a guest,
 * free or paying. Rows go into a static list that each construction empties and refills in addItem
 * order, with branches inserting free-only or paid-only rows between a fixed head and a fixed
 * tail.
 */
package com.jalvotia.models.tos;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActionContent {
    /**
     * Static and shared by all instances, so constructing a new MoreActionContent replaces the
     * rows that any earlier reference still points at.
     */
    public static List<MoreActionItem> ITEMS = new ArrayList<>();
    private final SessionManager session = new SessionManager(TWApp.appContext);
    /**
     * Holds the status text for the profile row: a bracketed trial or expired label, Guest when no
     * status is stored, and empty for any other status.
     */
    private String clientStatus = "";

    public MoreActionContent() {
        Context context;
        String currentLocale = AppPreference.getString("selectedLocale", TWApp.appContext);
        if ("Hindi".equalsIgnoreCase(currentLocale)) {
            context = LocaleHelper.setLocale(TWApp.appContext, "hi");
        } else {
            context = LocaleHelper.setLocale(TWApp.appContext, "en");
        }
        ITEMS.clear();
        // A stored value above zero is formatted as abbreviated month, day and 12-hour time with
        // AM/PM; zero or less shows no sync.
        Long time = AppPreference.getLong("last_sync", TWApp.appContext);
        String lastSyncTime;
        if (time.longValue() > 0) {
            lastSyncTime = new SimpleDateFormat("MMM d (hh:mm a)", Utility.getLocalTime()).format(new Date(time));
        } else {
            lastSyncTime = "no sync";
        }
        // This local shadows the field; only the field is read below.
        String clientStatus = this.session.getClientStatus();
        if (clientStatus != null) {
            if (clientStatus.equalsIgnoreCase("trial")) {
                this.clientStatus = "(" + context.getString(R.string.trial_membership) + ")";
            } else if (clientStatus.equalsIgnoreCase("inactive")) {
                this.clientStatus = "(" + context.getString(R.string.package_has_expired) + ")";
            }
        } else {
            this.clientStatus = "Guest";
        }
        // ITEMS was emptied above, so this block runs on each construction.
        if (ITEMS.size() <= 0) {
            addItem(new MoreActionItem("sync_now", "Sync Now  Last Synced: " + lastSyncTime));
            Float bmi = 0.0f;
            String bmidetails = AppPreference.getString("bmidetails", TWApp.appContext);
            // With no stored BMI JSON, the saved USER_BMI float is used. Otherwise the JSON's BMI
            // is rounded to one decimal with US symbols, so 23.46 becomes "23.5" and then 23.5f.
            if (bmidetails == null || bmidetails.isEmpty()) {
                bmi = AppPreference.getFloat("USER_BMI", TWApp.appContext);
            } else {
                DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                try {
                    JSONObject jsonObject = new JSONObject(bmidetails);
                    bmi = Float.parseFloat(decimalFormat.format(jsonObject.optDouble("BMI")).replaceAll(",", "."));
                } catch (JSONException jsonException) {
                    FirebaseCrashlytics.getInstance().log(bmidetails);
                    FirebaseCrashlytics.getInstance().recordException(jsonException);
                    jsonException.printStackTrace();
                }
            }
            // Guests see only the status text; free users see name, status and BMI with one
            // decimal in the device locale; paying users see just the name.
            if (this.session.isGuestLoggedIn()) {
                addItem(new MoreActionItem("Edit profile", this.clientStatus));
            } else if (Utility.isForFreeUser()) {
                addItem(new MoreActionItem("Edit profile", this.session.getClientName() + "\n" + this.clientStatus + " [" + context.getString(R.string.your_bmi) + " : " + String.format(Locale.getDefault(), "%.01f", new Object[]{bmi}) + "]"));
            } else {
                addItem(new MoreActionItem("Edit profile", this.session.getClientName()));
            }
            addItem(new MoreActionItem("videoConsultation", context.getString(R.string.video_consultation)));
            addItem(new MoreActionItem("track", context.getString(R.string.track)));
            addItem(new MoreActionItem("logFoodFragment", context.getString(R.string.log_food_menu)));
            addItem(new MoreActionItem("weight", context.getString(R.string.log_weight)));
            addItem(new MoreActionItem("Psychology", context.getString(R.string.health_blue_print)));
            addItem(new MoreActionItem("MonthlyReview", context.getString(R.string.monthly_review)));
            if (Utility.isForFreeUser()) {
                addItem(new MoreActionItem("consultation", context.getString(R.string.book_free_consultation1)));
                addItem(new MoreActionItem("moreActionLabTest", context.getString(R.string.book_lab_test)));
                addItem(new MoreActionItem("superfood", context.getString(R.string.buy_super_foods)));
                addItem(new MoreActionItem("referFriends", context.getString(R.string.refer_friends)));
                addItem(new MoreActionItem("goal", context.getString(R.string.goal_settings)));
            } else {
                addItem(new MoreActionItem("course", context.getString(R.string.courses)));
                addItem(new MoreActionItem("moreActionLabTest", context.getString(R.string.book_lab_test)));
                // Annual maintenance appears only for paying users with a non-empty stored
                // membership package.
                String packageName = AppPreference.getString("membershipPackage", TWApp.appContext);
                if (packageName != null && !packageName.isEmpty()) {
                    addItem(new MoreActionItem("MORE_ACTION_ANNUAL", context.getString(R.string.buy_annual_maintenance)));
                }
                addItem(new MoreActionItem("referFriends", context.getString(R.string.refer_friends)));
            }
            // These four rows close the menu for every user type.
            addItem(new MoreActionItem("notification_control", context.getString(R.string.reminders)));
            addItem(new MoreActionItem("notification", context.getString(R.string.notifications)));
            addItem(new MoreActionItem("support", context.getString(R.string.support)));
            addItem(new MoreActionItem("Abouttheapp", context.getString(R.string.about_the_app)));
        }
    }

    private void addItem(MoreActionItem item) {
        ITEMS.add(item);
    }

    public class MoreActionItem {
        public final String content;
        public final String id;

        public MoreActionItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        /**
         * Returns the label so toString-based rendering shows content rather than id.
         */
        public String toString() {
            return this.content;
        }
    }
}
