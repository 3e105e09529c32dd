/*
 * Builds the profile menu as id and label rows, with Hindi or English resource labels chosen from
 * the saved locale. The layout depends on whether the user is free. Free users get only the edit
 * profile, change settings and logout rows, three in all, while other users get thirteen rows with
 * blank empty rows spaced through the list.
 */
package com.jalvotia.models.tos;

import android.content.Context;

import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class MoreActionProfile {
    public final List<MoreActionItem> ITEMS = new ArrayList<>();
    public SessionManager session = new SessionManager(TWApp.appContext);


    public MoreActionProfile() {
        Context context;
        String currentLocale = AppPreference.getString("selectedLocale", TWApp.appContext);
        if ("Hindi".equalsIgnoreCase(currentLocale)) {
            context = LocaleHelper.setLocale(TWApp.appContext, "hi");
        } else {
            context = LocaleHelper.setLocale(TWApp.appContext, "en");
        }
        // For a paying user the rows run: blank, edit profile, shipping, food preference, lab
        // report, reminders, blank, balance, medals, blank, change settings, logout, blank.
        if (!Utility.isForFreeUser()) {
            addItem(new MoreActionItem("empty", ""));
        }
        addItem(new MoreActionItem("Edit profile", context.getString(R.string.basic_profile_question)));
        if (!Utility.isForFreeUser()) {
            addItem(new MoreActionItem("shippingaddress", context.getString(R.string.shipping_address)));
            addItem(new MoreActionItem("FOOD_PREFERENCE", context.getString(R.string.food_preference)));
            addItem(new MoreActionItem("labtest", context.getString(R.string.lab_report)));
            addItem(new MoreActionItem("notification_control", context.getString(R.string.reminders)));
            addItem(new MoreActionItem("empty", ""));
            addItem(new MoreActionItem("DONATION", context.getString(R.string.health_dollar_balance)));
            addItem(new MoreActionItem("medals", context.getString(R.string.medals_habit_challenge)));
            addItem(new MoreActionItem("empty", ""));
        }
        // These two rows are added for every user type.
        addItem(new MoreActionItem("Change settings", context.getString(R.string.change_password_mobile)));
        addItem(new MoreActionItem("logout", context.getString(R.string.logout)));
        if (!Utility.isForFreeUser()) {
            addItem(new MoreActionItem("empty", ""));
        }
    }

    private void addItem(MoreActionItem item) {
        ITEMS.add(item);
    }

    /**
     * A non-static inner class, so each item is tied to the MoreActionProfile that made it;
     * toString gives the label.
     */
    public class MoreActionItem {
        public final String id;
        public final String content;

        public MoreActionItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
