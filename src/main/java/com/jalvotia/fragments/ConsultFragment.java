/*
 * Final step of the signup wizard: it offers a free consultation booking or a way to continue into
 * the app. It runs inside WizardActivity, which onStart and onStop cast the host to in order to
 * hide and later rebuild its toolbar. Booking logs analytics events and opens HomeVideoActivity
 * with a slot URL that getSlotTimingUrl builds from session data. Continuing, or arriving with the
 * isFromSkip flag already set, finishes the wizard, and HomeActivity is launched only for
 * non-guest users. Both paths clear the ISNEWUSER and isGuestSignup flags first.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ConsultFragment extends TrackedFragment {
    public Context context;
    public String bmi;
    public String disease;
    public SessionManager session;
    public TextView consultTextView, continueTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consult, container, false);
        context = getContext();
        session = new SessionManager(context);
        Bundle bundle = getArguments();
        // Both arguments are optional; a missing key leaves the field null.
        if (bundle != null) {
            if (bundle.containsKey("bmi")) {
                bmi = bundle.getString("bmi");
            }
            if (bundle.containsKey("disease")) {
                disease = bundle.getString("disease");
            }
        }
        consultTextView = view.findViewById(R.id.consult_text_view);
        continueTxt = view.findViewById(R.id.continue_text_view);
        continueTxt.setTypeface(null, Typeface.BOLD);
        consultTextView.setTypeface(null, Typeface.BOLD);
        // This must run after consultTextView and continueTxt are looked up, because it sets their
        // text.
        updateViewsLan(view);
        consultTextView.setOnClickListener(v -> {
            try {
                if (!Utility.isOffline(context)) {
                    if (getActivity() != null) {
                        // These new-user flags are cleared before the events are posted, so they
                        // are set to false even if posting fails.
                        AppPreference.putBoolean("ISNEWUSER", false, context);
                        AppPreference.putBoolean("isGuestSignup", false, context);
                        JSONObject eventObject = new JSONObject();
                        // The event date is today's date in yyyy-MM-dd form.
                        String todayStr = new SimpleDateFormat("yyyy-MM-dd",
                                Utility.getLocalTime()).format(new Date());
                        eventObject.put("consultation_click_date", todayStr);
                        // Guests and registered users are logged under different event names with
                        // the same payload.
                        if (session.isGuestLoggedIn()) {
                            Utility.postNotifyVisitorEvents(context, "guest_book_consultation_signup1",
                                    eventObject, "10", "1");
                        } else {
                            Utility.postNotifyVisitorEvents(context, "book_consultation_signup1",
                                    eventObject, "10", "1");
                        }
                        Utility.postBranchIoEvents(context, "free_consultation_signup1",
                                "open_date", String.valueOf(new Date().getTime()));

                        String screenName = "book_consultation_from_signup1";
                        Utility.postEventTracker(screenName, "OPEN", getContext());
                        Intent intent = new Intent(context, HomeVideoActivity.class);
                        // If the slot URL cannot be built, an empty string is passed;
                        // getSlotTimingUrl has already shown a server error toast by then.
                        intent.putExtra("url", getSlotTimingUrl());
                        intent.putExtra("isSkip", false);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });

        continueTxt.setOnClickListener(v -> {
            try {
                AppPreference.putBoolean("ISNEWUSER", false, context);
                AppPreference.putBoolean("isGuestSignup", false, context);
                String clientSourceType = AppPreference.getString("clientSourceType", context);
                // Only referral clients get isFromSkip. When this fragment starts again with that
                // flag, onStart exits the wizard immediately.
                if ("referral".equalsIgnoreCase(clientSourceType)) {
                    AppPreference.putBoolean("isFromSkip", true, context);
                }
                Utility.postEventTracker("consult_screen_continue", "OPEN", getContext());
                // Guests are not sent to HomeActivity; for them the wizard activity just finishes.
                if (!session.isGuestLoggedIn()) {
                    Intent intent = new Intent(context, HomeActivity.class);
                    context.startActivity(intent);
                }
                getActivity().finish();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
        return view;
    }

    /**
     * Appends phone, email and app user id to the slot URL, with empty values for guests. The
     * slot URL is URL-decoded, while the appended values stay query-escaped. Returns "" when the slot URL is
     * missing or any step throws.
     */
    public final String getSlotTimingUrl() {
        String finalUrl = "";
        try {
            String slotBookUrl = Utility.getMobileAppContent("slot_book_url");
            if (slotBookUrl != null && !slotBookUrl.isEmpty()) {
                Uri.Builder builder = new Uri.Builder();
                // The decoded URL is stored verbatim as the path, so build() emits it unchanged
                // followed by the query string.
                builder.encodedPath(URLDecoder.decode(slotBookUrl, "UTF-8"));
                if (session.isGuestLoggedIn()) {
                    builder.appendQueryParameter("data_phone", "");
                    builder.appendQueryParameter("email", "");
                    builder.appendQueryParameter("app_user_id", "");
                } else {
                    builder.appendQueryParameter("data_phone", session.getPhoneNumber());
                    builder.appendQueryParameter("email", session.getEmailId());
                    builder.appendQueryParameter("app_user_id", session.getAppUserId());
                }
                finalUrl = builder.build().toString();
            } else {
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return finalUrl;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host is assumed to be a WizardActivity; its toolbar is hidden while this screen
        // shows.
        ViewGroup toolbar = ((WizardActivity) getActivity()).getToolBar();
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        // If the flag is already set, the screen is skipped with the same exit as the continue
        // button.
        boolean isFromSkip = AppPreference.getBoolean("isFromSkip", context);
        if (isFromSkip) {
            if (!session.isGuestLoggedIn()) {
                Intent intent = new Intent(context, HomeActivity.class);
                context.startActivity(intent);
            }
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewGroup toolbar = ((WizardActivity) getActivity()).getToolBar();
        if (toolbar != null) {
            // The toolbar's children are replaced with a freshly inflated custom view.
            View view = getActivity().getLayoutInflater().inflate(R.layout.toolbar_custom_view_layout, null);
            toolbar.removeAllViews();
            toolbar.addView(view);
        }
    }

    /**
     * Relabels the screen in the user's chosen language. Only non-guests are relabelled; guests
     * keep the layout's default strings.
     */
    public final void updateViewsLan(View view) {
        try {
            if (!session.isGuestLoggedIn()) {
                String localeStr = AppPreference.getString("selectedLocale", context);
                // Only "Hindi", in any case, maps to "hi". Anything else, including a missing
                // preference, falls back to "en".
                if ("Hindi".equalsIgnoreCase(localeStr)) {
                    localeStr = "hi";
                } else {
                    localeStr = "en";
                }
                // The strings are read from the resources that LocaleHelper returns for the chosen
                // locale, not from the fragment's own resources.
                Resources resources = LocaleHelper.setLocale(context, localeStr).getResources();
                TextView textView = view.findViewById(R.id.congratulation_text_view);
                textView.setText(resources.getString(R.string.congratulation_you_have_unlocked));
                consultTextView.setText(resources.getString(R.string.book_appointment));
                continueTxt.setText(resources.getString(R.string.i_will_do_later));
                textView = view.findViewById(R.id.what_text_view);
                textView.setText(resources.getString(R.string.what_you_will_get_in_free_consultation));
                textView = view.findViewById(R.id.minutes_text_view);
                textView.setText(resources.getString(R.string.this_20_min_health_consultation));
                textView = view.findViewById(R.id.parameter_text_view);
                textView.setText(resources.getString(R.string.your_key_health_parameters));
                textView = view.findViewById(R.id.brief_text_view);
                textView.setText(resources.getString(R.string.brief_about_our_programs));
                textView = view.findViewById(R.id.steps_text_view);
                textView.setText(resources.getString(R.string.steps_to_help_you_improve_your_health));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen name for analytics each time it resumes.
        Utility.setScreenName("ConsultFragment");
    }
}
