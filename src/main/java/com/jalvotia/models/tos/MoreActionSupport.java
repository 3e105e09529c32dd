/*
 * Builds the support menu as id and label rows, with labels in Hindi or English from the saved
 * locale. It holds a header row, a blank row, then the help entries, with the tutorial entry only
 * for users who are not free.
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

public class MoreActionSupport {
    public final List<MoreActionItem> ITEMS = new ArrayList<>();
    public SessionManager session = new SessionManager(TWApp.appContext);


    public MoreActionSupport() {
        Context context;
        String currentLocale = AppPreference.getString("selectedLocale", TWApp.appContext);

        if ("Hindi".equalsIgnoreCase(currentLocale)) {
            context = LocaleHelper.setLocale(TWApp.appContext, "hi");
        } else {
            context = LocaleHelper.setLocale(TWApp.appContext, "en");
        }

        // The header shares the id empty with the blank row after it, so the id alone can't tell
        // them apart.
        addItem(new MoreActionItem("empty", context.getString(R.string.support)));
        addItem(new MoreActionItem("empty", ""));
        // Paying users get six rows and free users five, since only this row is conditional.
        if (!Utility.isForFreeUser()) {
            addItem(new MoreActionItem("Show Tutorials", context.getString(R.string.show_tutorial)));
        }
        addItem(new MoreActionItem("FAQs", context.getString(R.string.faqs)));
        addItem(new MoreActionItem("Contact Customer Support", context.getString(R.string.contact_customer_support)));

        addItem(new MoreActionItem("feedback", context.getString(R.string.give_feedback)));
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
         * Returns the label so toString-based rendering shows it.
         */
        @Override
        public String toString() {
            return content;
        }
    }
}
