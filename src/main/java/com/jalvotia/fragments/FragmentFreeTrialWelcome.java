/*
 * Welcome screen shown after a free trial starts, with its texts loaded in the language the user
 * selected, Hindi or English. onCreateView resolves the language first, because updateViewsLan
 * reads languageStr for every text it sets. The continue button records wizard step 2 and restarts
 * WizardActivity as the only activity of a fresh task.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class FragmentFreeTrialWelcome extends Fragment {
    public Context context;
    public SessionManager session;
    public String languageStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();
        session = new SessionManager(getActivity());
        languageStr = AppPreference.getString("selectedLocale", context);
        // Only the stored value Hindi, in any letter case, selects the hi resources; every other
        // value, including none, falls back to en.
        if ("Hindi".equalsIgnoreCase(languageStr)) {
            languageStr = "hi";
        } else {
            languageStr = "en";
        }

        LayoutInflater lf_inflater = getActivity().getLayoutInflater();
        View thanksView = lf_inflater.inflate(R.layout.fragment_freetrial_welcome, container, false);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(thanksView.getWindowToken(), 0);

        TextView thankYouTextView = thanksView.findViewById(R.id.thank_you_text_view);
        TextView thanksTextView = thanksView.findViewById(R.id.thanks_info_text_view);
        TextView thanksContinueButton = thanksView.findViewById(R.id.thanks_continue);

        updateViewsLan(thankYouTextView, R.string.thanks);
        updateViewsLan(thanksTextView, R.string.thanks_text);
        updateViewsLan(thanksContinueButton, R.string.continue_);

        thanksContinueButton.setOnClickListener(v -> {
            AppPreference.putInt("current_wizard", 2, getActivity());
            Intent intent = new Intent(getActivity(), WizardActivity.class);
            // Clearing the task removes this screen from history, so Back cannot return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
        });

        return thanksView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("FragmentFreeTrialWelcome");
    }

    // Loads the string from resources of the selected language
    public final void updateViewsLan(TextView textView, int resId) {
        // Resources come from a context that LocaleHelper configures for languageStr, and the
        // string is parsed as HTML so markup in the resource shows as styled text.
        Resources resources = LocaleHelper.setLocale(context, languageStr).getResources();
        textView.setText(Html.fromHtml(resources.getString(resId)));
    }
}
