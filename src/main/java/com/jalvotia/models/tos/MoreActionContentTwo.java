/*
 * Builds an English-only variant of the More menu as id and label rows, using fixed label strings
 * instead of resources. The list is shaped by last sync time, membership status, BMI and whether
 * the user is a guest, free or paying. Unlike MoreActionContent, ITEMS here belongs to each
 * instance and is filled once in the constructor, so separate instances never share rows.
 */
package com.jalvotia.models.tos;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.TWApp;
import com.jalvotia.utils.AppPreference;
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

public class MoreActionContentTwo {
    public final List<MoreActionItem> ITEMS = new ArrayList<>();
    private final SessionManager session = new SessionManager(TWApp.appContext);
    /**
     * Holds a bracketed trial or expired text, Guest when no status is stored, and empty for any
     * other status.
     */
    private String clientStatus = "";

    public MoreActionContentTwo() {
        Long time = AppPreference.getLong("last_sync", TWApp.appContext);
        String lastSyncTime;
        // Zero or less means no sync has been recorded; a positive value is formatted as month,
        // day and 12-hour time.
        if (time > 0) {
            lastSyncTime = new SimpleDateFormat("MMM d (hh:mm a)", Utility.getLocalTime()).format(new Date(time));
        } else {
            lastSyncTime = "no sync";
        }
        String clientStatus = this.session.getClientStatus();
        if (clientStatus != null) {
            if (clientStatus.equalsIgnoreCase("trial")) {
                this.clientStatus = "(Trial membership)";
            } else if (clientStatus.equalsIgnoreCase("inactive")) {
                this.clientStatus = "(Package has expired)";
            }
        } else {
            this.clientStatus = "Guest";
        }
        addItem(new MoreActionItem("sync_now", "Sync Now  Last Synced: " + lastSyncTime));
        Float bmi = 0.0f;
        String bmidetails = AppPreference.getString("bmidetails", TWApp.appContext);
        // An empty or missing JSON falls back to the saved USER_BMI. Otherwise BMI is rounded to
        // one decimal, so 27.04 formats as "27" and parses to 27.0f; a JSONException leaves 0.0
        // and is sent to Crashlytics.
        if (bmidetails == null || bmidetails.isEmpty()) {
            bmi = AppPreference.getFloat("USER_BMI", TWApp.appContext);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
            try {
                JSONObject jsonObject = new JSONObject(bmidetails);
                bmi = Float.parseFloat(decimalFormat.format(jsonObject.optDouble("BMI")).replaceAll(",", "."));
            } catch (JSONException jsonException) {
                FirebaseCrashlytics.getInstance().recordException(jsonException);
                jsonException.printStackTrace();
            }
        }
        // Guests get the status alone; free users get name, status and BMI; paying users get name
        // and status on two lines.
        if (this.session.isGuestLoggedIn()) {
            addItem(new MoreActionItem("Edit profile", this.clientStatus));
        } else if (Utility.isForFreeUser()) {
            addItem(new MoreActionItem("Edit profile", this.session.getClientName() + "\n" + this.clientStatus + " [Your BMI : " + String.format(Locale.getDefault(), "%.01f", bmi) + "]"));
        } else {
            addItem(new MoreActionItem("Edit profile", this.session.getClientName() + "\n" + this.clientStatus));
        }
        addItem(new MoreActionItem("videoConsultation", "Video Consultation"));
        addItem(new MoreActionItem("general", "Profile"));
        // Rows with id empty and blank content appear twice, so the id does not identify a single
        // row.
        addItem(new MoreActionItem("empty", ""));
        addItem(new MoreActionItem("Psychology", "Health BluePrint"));
        addItem(new MoreActionItem("MonthlyReview", "Monthly Review"));
        // Free users get the free consultation row; paying users get annual maintenance only when
        // a membership package name is stored.
        if (Utility.isForFreeUser()) {
            addItem(new MoreActionItem("consultation", "Book Free Consultation"));
            addItem(new MoreActionItem("superfood", "Buy Super Foods"));
        } else {
            addItem(new MoreActionItem("superfood", "Buy Super Foods"));
            String packageName = AppPreference.getString("membershipPackage", TWApp.appContext);
            if (packageName != null && !packageName.isEmpty()) {
                addItem(new MoreActionItem("MORE_ACTION_ANNUAL", "Buy Annual Maintenance"));
            }
        }
        // Rows from here on are added for every user type.
        addItem(new MoreActionItem("weight", "Log Weight"));
        addItem(new MoreActionItem("referFriends", "Refer Friends"));
        addItem(new MoreActionItem("empty", ""));
        addItem(new MoreActionItem("goal", "Goal Settings"));
        addItem(new MoreActionItem("notification", "Notifications"));
        addItem(new MoreActionItem("support", "Support"));
        addItem(new MoreActionItem("Abouttheapp", "About the app"));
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
         * Returns the label for toString-based rendering.
         */
        public String toString() {
            return this.content;
        }
    }
}
