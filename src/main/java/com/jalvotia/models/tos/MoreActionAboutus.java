/*
 * Builds the about-section menu as four id and label rows. The labels come from string resources
 * in Hindi when the saved locale preference is Hindi, and in English otherwise.
 */
package com.jalvotia.models.tos;

import android.content.Context;

import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class MoreActionAboutus {
    public final List<MoreActionItem> ITEMS = new ArrayList<>();
    public SessionManager session = new SessionManager(TWApp.appContext);

    public MoreActionAboutus() {
        Context context;
        String currentLocale = AppPreference.getString("selectedLocale", TWApp.appContext);

        // Comparing on the literal means a missing preference (null) falls to English without a
        // null check.
        if ("Hindi".equalsIgnoreCase(currentLocale)) {
            context = LocaleHelper.setLocale(TWApp.appContext, "hi");
        } else {
            context = LocaleHelper.setLocale(TWApp.appContext, "en");
        }
        addItem(new MoreActionItem("Abouttheapp", context.getString(R.string.about_the_app)));
        // A row with id empty and blank content sits between the first item and the version row.
        addItem(new MoreActionItem("empty", ""));
        addItem(new MoreActionItem("version", context.getString(R.string.version)));
        addItem(new MoreActionItem("aboutus", context.getString(R.string.about_us)));
    }

    private void addItem(MoreActionItem item) {
        ITEMS.add(item);
    }

    public class MoreActionItem {
        public final String id;
        public final String content;

        public MoreActionItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        /**
         * Returns the label, not the id, so anything rendering items by toString shows the text.
         */
        @Override
        public String toString() {
            return content;
        }
    }
}
