/*
 * Shows the wizard's BMI result step: a gauge, HTML advice and an ideal weight built from BMI
 * details, plus a target-weight field with two actions. onCreateView first renders the cached
 * "bmidetails" JSON. When online, it then asks MainController for action 132, and UIHandler stores
 * and re-renders the reply through setBmiDetails. isShowSlotBooking combines guest status, age,
 * calculateBmi and getAllDisease to decide whether the consultation link shows and whether
 * Continue leads to ConsultFragment or HomeActivity. Both actions validate the target weight and,
 * for logged-in users, start the shared SyncWizard task; back presses go through handleBackPress.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.singular.sdk.Singular;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.SpeedCheckCustom;
import com.jalvotia.activities.TWApp;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TextDrawable;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeBmiFragment extends TrackedFragment {
    public EditText targetWeightEditText;
    public SpeedCheckCustom bmiView;
    public SessionManager session;
    public DateFormat dateFormat;
    /**
     * Last value from calculateBmi, refreshed on each isShowSlotBooking call; the Continue action
     * passes it to ConsultFragment as a string.
     */
    public float bmi;
    public Context context;
    public WebView infoText;
    public TextView idealWeightTextView,idealWeightTxt,kgTextView;
    public ProgressBar progressBar;
    /**
     * Weight string read once in onCreateView; setBmiDetails parses it for the bmi_generated
     * event, where a null or non-numeric value throws and skips that event.
     */
    public String intialWeight;
    /**
     * At most one pending or running sync task. onPostExecute resets it to null so the next click
     * builds a new one, since an AsyncTask instance can execute only once.
     */
    public SyncWizard wizard;
    /**
     * Either "hi" or "en", chosen in onCreateView; updateViewsLan resolves strings in this
     * language rather than the device locale.
     */
    public  String languageStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.welcome_bmi_view, container, false);
        context = getContext();
        session = new SessionManager(context);

        /* get language code */
        languageStr = AppPreference.getString("selectedLocale", context);
        // Any stored value other than Hindi, including none, falls back to English.
        if ("Hindi".equalsIgnoreCase(languageStr)) {
            languageStr = "hi";
        } else {
            languageStr = "en";
        }
        // Read once here; the Continue listener sees this captured value, not later changes to the
        // preference.
        boolean isGuestSignup = AppPreference.getBoolean("isGuestSignup", context);

        String mobileAppContent= AppPreference.getString("mobileAppContent",context);
        // Requests the content sync only when online and nothing is stored under mobileAppContent
        // yet.
        if(!Utility.isOffline(context) && (mobileAppContent == null || mobileAppContent.isEmpty())){
            Utility.syncDataService("mobileAppContentSync");
        }
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        final ImageView backImageView = rootView.findViewById(R.id.back_image_view);
        backImageView.setOnClickListener(v -> handleBackPress());
        // Registered with the view lifecycle owner, so the system back callback is dropped when
        // the view is destroyed; it and the back arrow both go through handleBackPress.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
        progressBar = rootView.findViewById(com.facebook.R.id.progress_bar);
        idealWeightTextView = rootView.findViewById(R.id.ideal_weight_text_view);
        idealWeightTxt = rootView.findViewById(R.id.weight_third_txt);
        kgTextView =rootView.findViewById(R.id.kg_text_view);
         targetWeightEditText = rootView.findViewById(R.id.target_weight_edit_text);
        TextDrawable textDrawable = new TextDrawable("kgs.", Paint.Align.RIGHT);
        targetWeightEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, textDrawable, null);
        TextView ThanksContinue = rootView.findViewById(R.id.thanks_continue);
         bmiView = rootView.findViewById(R.id.speedView);
         infoText = rootView.findViewById(R.id.infoInduction);
        TextView looseWeightTextView = rootView.findViewById(R.id.loose_weight_text_view);
        intialWeight= AppPreference.getString("weight",context);

        looseWeightTextView.setTypeface(null, Typeface.BOLD);
        ThanksContinue.setTypeface(null, Typeface.BOLD);
        updateViewsLan(ThanksContinue,R.string.show_me);
        updateViewsLan(rootView.findViewById(R.id.target_weight_text_view),R.string.your_target);
        TextView bmiCenterText = rootView.findViewById(R.id.bmi_center_text);
        bmiCenterText.setText(Html.fromHtml(getResources().getString(R.string.bmi_center_text)));
        // Replaces the text set just above with the string resolved in the chosen app language.
        updateViewsLan(bmiCenterText, R.string.bmi_center_text);

        String details = AppPreference.getString("bmidetails", TWApp.appContext);
        // Renders the cached result at once, before the network reply below arrives; an empty
        // cache shows nothing, plus a no-network toast when offline.
        setBmiDetails(details);

        if (isShowSlotBooking()) {
            looseWeightTextView.setVisibility(View.VISIBLE);
            updateViewsLan(looseWeightTextView, R.string.loose_weight_now);

        } else {
            looseWeightTextView.setVisibility(View.GONE);
        }

        String weightTarget = AppPreference.getString("weightTarget", context);
        // The literal string "null" counts as unset, the same as a missing value.
        if (weightTarget != null && !weightTarget.equals("null")) {
            targetWeightEditText.setText(weightTarget);
        }
        // Books a consultation: validates the target weight without storing it, syncs answers for
        // logged-in users, posts tracking events, then opens the slot booking URL in
        // HomeVideoActivity.
        looseWeightTextView.setOnClickListener(v -> {
            try {
                String weightStr = targetWeightEditText.getText().toString();
                float weight = 0;
                if (!weightStr.equals("")) {
                    // A non-numeric entry throws NumberFormatException here, which the catch below
                    // records in Crashlytics without showing any toast.
                    weight = Float.parseFloat(weightStr);
                }
                if (weightStr.equals("")) {
                    Toast.makeText(context, getString(R.string.please_enter_your_target_weight), Toast.LENGTH_SHORT).show();
                } else if (weight < 30 || weight > 200) {
                    Toast.makeText(context, getString(R.string.target_weight_should_be_between_30_to_200), Toast.LENGTH_SHORT).show();
                } else {
        if (!session.isGuestLoggedIn()) {
                    if (wizard == null) {
                        wizard = new SyncWizard();
                    }
                    // Skips starting while a run is in progress; a finished task has already set
                    // wizard to null in onPostExecute, so a fresh one is built above.
                    if (wizard.getStatus() != AsyncTask.Status.RUNNING) {
                        wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                    JSONObject jsonVal = new JSONObject();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
                    String clickDate = simpleDateFormat.format(new Date());
                    jsonVal.put("consultation_click_date", clickDate);
                // Guests and logged-in users report the same click under different event names.
                if (session.isGuestLoggedIn()) {
                    Utility.postNotifyVisitorEvents(context, "guest_book_consultation_profile", jsonVal, "10", "1");

                } else {
                    Utility.postNotifyVisitorEvents(context, "book_consultation_profile", jsonVal, "10", "1");

                }
                Utility.postBranchIoEvents(context, "free_consultation_profile", "open_date", String.valueOf(new Date().getTime()));

                Utility.postEventTracker("book_consultation_bmi", "OPEN", getContext());
                AppPreference.putBoolean("isFromBmiPage", true, context);
                    Intent intent = new Intent(context, HomeVideoActivity.class);
                    // getSlotTimingUrl can return an empty string, which is still passed as the
                    // url extra.
                    intent.putExtra("url", getSlotTimingUrl());
                    intent.putExtra("isSkip", false);
                    startActivity(intent);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
        // Continue: validates like the booking link and stores the target weight. It then either
        // opens ConsultFragment in the wizard or leaves for HomeActivity, and afterwards starts
        // the answer sync for logged-in users.
        ThanksContinue.setOnClickListener(v -> {
            try {
                String weightTxt = targetWeightEditText.getText().toString();
                float weight = 0;
                if (!weightTxt.equals("")) {
                    weight = Float.parseFloat(weightTxt);
                }
                if (weightTxt.equals("")) {
                    Toast.makeText(context, getString(R.string.please_enter_your_target_weight), Toast.LENGTH_SHORT).show();
                } else if (weight < 30 || weight > 200) {
                    Toast.makeText(context, getString(R.string.target_weight_should_be_between_30_to_200), Toast.LENGTH_SHORT).show();
                } else {
                    // Only this action saves the target weight, which is what prefills the field
                    // on the next visit.
                    AppPreference.putString("weightTarget", weightTxt, context);
                    Utility.postEventTracker("bmi_page_done", "CLICK", context);
                    boolean isNewUser = AppPreference.getBoolean("ISNEWUSER", context);
                    AppPreference.putBoolean("isFromBmiPage", true, context);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // isShowSlotBooking runs first and refreshes the bmi field that the bundle
                        // below reads. The consult step appears only for qualifying users who are
                        // new or signed up as guests.
                        if (isShowSlotBooking() && (isNewUser || isGuestSignup)) {
                            Fragment fragment = new ConsultFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("bmi", String.valueOf(bmi));
                            bundle.putString("disease", getAllDisease());
                            fragment.setArguments(bundle);
                            // commitAllowingStateLoss lets the transaction go ahead even after
                            // state was saved, at the cost of the change possibly being lost on
                            // restore.
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, fragment, "consultFragment").addToBackStack(null).commitAllowingStateLoss();
                            Utility.postBranchIoEvents(context, "signup", "click_date", String.valueOf(new Date().getTime()));

                        } else {
                            // A new user keeps the existing task; a returning user gets a cleared
                            // task, so HomeActivity becomes its root.
                            if (isNewUser) {
                                activity.startActivity(new Intent(activity, HomeActivity.class));
                            } else {
                                Intent intent = new Intent(activity, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(intent);
                            }
                            // Both onboarding flags are cleared only on the HomeActivity path, not
                            // when ConsultFragment is shown.
                            AppPreference.putBoolean("ISNEWUSER", false, context);
                            AppPreference.putBoolean("isGuestSignup", false, context);
                            activity.finish();
                        }
                    }
        // Runs after the navigation above, including after activity.finish() on the HomeActivity
        // path.
        if (!session.isGuestLoggedIn()) {
                    if (wizard == null) {
                        wizard = new SyncWizard();
                    }
                    if (wizard.getStatus() != AsyncTask.Status.RUNNING) {
                        wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }


                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
        // Requests fresh BMI details only when online; the progress bar stays visible until
        // UIHandler receives a message.
        if(!Utility.isOffline(context)){
            progressBar.setVisibility(View.VISIBLE);
            Map<String, String> params = new HashMap<>();
            params.put("weight", AppPreference.getString("weight", context));
            params.put("height", AppPreference.getString("height", context));
            // Action id 132 matches the msg.what check in UIHandler; weight and height are sent as
            // the stored strings.
            MainController.getMainController().processAction(132, new UIHandler(), params);
        }
        return rootView;
    }

    /**
     * Parses the BMI details JSON, fills the gauge, the HTML advice and the ideal weight, then
     * posts bmi_generated events. Called with the cached value from onCreateView and again with
     * each network reply from UIHandler.
     */
    public final void setBmiDetails(String details) {
        try {
            if (details == null || details.isEmpty()) {
                if (Utility.isOffline(context)) {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                }
                return;
            }
            JSONObject jsonObject = new JSONObject(details);
            DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
            // Rounds to one decimal, written with US digits and a dot whatever the default locale,
            // since Float.parseFloat accepts only those.
            // Example: 24.87 → "24.9" → 24.9f.
            float bmiFl = Float.parseFloat(df.format(jsonObject.optDouble("BMI")).replaceAll(",", "."));
            AppPreference.putFloat("USER_BMI", bmiFl, context);
            // The gauge and the user attribute update only for a positive BMI.
            if (bmiFl > 0) {
                bmiView.setSpeed(bmiFl);
                JSONObject attributes = new JSONObject();
                attributes.put("bmi",Double.parseDouble(df.format(bmiFl).replaceAll(",", ".")));
                Utility.addOrUpdateNVAttributes(context,attributes);
            }
            // A transparent background lets the layout behind the WebView show through.
            infoText.setBackgroundColor(0x00000000);
            infoText.loadDataWithBaseURL(null, jsonObject.optString("BMI_TEXT"), "text/html", "utf-8", null);
            idealWeightTxt.setText(jsonObject.optString("IDEAL_WEIGHT"));
            // At or below 23 the numeric ideal weight and its unit are hidden and a different
            // label is shown; above 23, for example at 24.9, both appear.
            if(   bmiFl <= 23){
                idealWeightTxt.setVisibility(View.GONE);
                updateViewsLan(idealWeightTextView, R.string.ideal_weight_text);
                kgTextView.setVisibility(View.GONE);
            }else{
                idealWeightTxt.setVisibility(View.VISIBLE);
                kgTextView.setVisibility(View.VISIBLE);
                updateViewsLan(idealWeightTextView, R.string.ideal_weigh_hyphen);
                idealWeightTxt.setText(jsonObject.optString("IDEAL_WEIGHT"));
            }

            // Includes zero, unlike the gauge check above.
            if (bmiFl >= 0) {
                try {
                    JSONObject jsonVal = new JSONObject();
                    // A null or non-numeric intialWeight throws here; the inner catch records it
                    // and skips all three events.
                    jsonVal.put("weight", Double.parseDouble(intialWeight));
                    jsonVal.put("height", AppPreference.getFloat("heightInCm", context));
                    jsonVal.put("bmi", Double.parseDouble(df.format(bmiFl)));

                    Utility.postNotifyVisitorEvents(context, "bmi_generated", jsonVal, "10", "1");
                    Utility.postBranchIoEvents(context, "bmi_generated", "bmi", String.valueOf(bmiFl));
                    Singular.event("trial_bmi_generated", String.valueOf(bmiFl));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the consultation option applies. Guests qualify on a BMI of 23 or more
     * alone. Other users need a dob stored as dd-MM-yyyy, and they qualify with age 20 or more and
     * BMI 23 or more, or with any match from getAllDisease. A missing dob or any exception gives
     * false. Example: age 25, BMI 22.0 and no listed disease give false; adding a thyroid entry
     * gives true.
     */
    public final boolean isShowSlotBooking() {
        try {
            if (session.isGuestLoggedIn()) {
                // Sets the bmi field as a side effect, which the Continue action reads later.
                bmi = calculateBmi();
                return bmi >= 23;
            }
            String dob= AppPreference.getString("dob",context);
            if(dob == null || dob.isEmpty()){
                return false;
            }
            int age = Utility.getAge(dateFormat.parse(dob));
            bmi = calculateBmi();
            if ((age >= 20 && bmi >= 23) || !getAllDisease().isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
              e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the slot booking link from the slot_book_url content value plus the user's phone,
     * email and app user id.
     */
    public final String getSlotTimingUrl() {
        String slotBookUrlFull = "";
        try {
            String slotBookUrl = Utility.getMobileAppContent("slot_book_url");
            if (slotBookUrl != null && !slotBookUrl.isEmpty()) {
                Uri.Builder vCardUri = new Uri.Builder();
                vCardUri.encodedPath(URLDecoder.decode(slotBookUrl, "UTF-8"));
                if (session.isGuestLoggedIn()) {
                    vCardUri.appendQueryParameter("data_phone", "");
                    vCardUri.appendQueryParameter("email", "");
                    vCardUri.appendQueryParameter("app_user_id", "");
                } else {
                vCardUri.appendQueryParameter("data_phone", session.getPhoneNumber());
                vCardUri.appendQueryParameter("email", session.getEmailId());
                vCardUri.appendQueryParameter("app_user_id", session.getAppUserId());
                }
                // The slot URL is decoded; the appended values stay query-escaped. Guests send all
                // three keys empty. Missing config or an error returns "".
                slotBookUrlFull = vCardUri.build().toString();
            }else{
                // Shows a server-error toast when no URL is configured; the caller still receives
                // an empty string.
                Toast.makeText(context,R.string.server_error,Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return slotBookUrlFull;
    }

    /**
     * Joins matching conditions from Utility.getDisease with commas, checked case-insensitively. A
     * diabetes entry adds the literal "diabetes", while thyroid, pcod or pcos entries add the
     * whole lowercased name. Example: ["Type 2 Diabetes", "Hypothyroid"] gives
     * "diabetes,hypothyroid". An entry matching two checks, such as "Thyroid PCOS", is added
     * twice; no matches give an empty string.
     */
    public final String getAllDisease() {
        StringBuilder builder = new StringBuilder();
        List<String> diseases = Utility.getDisease();
        if (!diseases.isEmpty()) {
            for (String disease : diseases) {
                String dis = disease.toLowerCase();
                if (disease.toLowerCase().contains("diabetes")) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append("diabetes");
                }
                if (disease.toLowerCase().contains("thyroid")) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(dis);
                }
                if (disease.toLowerCase().contains("pcod") || disease.toLowerCase().contains("pcos")) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(dis);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Computes BMI from the stored weight in kg and a height string read as feet and inches around
     * a dot. Example: height "5.6" gives 5 × 0.3048 + 6 × 0.0254 = 1.6764 m, which squares to
     * 2.810, so a weight of 70 gives about 24.9. Returns 0 for a missing, "null" or non-positive
     * weight, a missing height, or any parse error.
     */
    public final float calculateBmi() {
        float bmiFl = 0;
        try {
            String weightStr = AppPreference.getString("weight", context);
            if (weightStr != null && !weightStr.isEmpty() && !weightStr.equals("null")) {
                // A lone dot is read as zero, which the weight > 0 check then rejects.
                if (weightStr.equals(".")) {
                    weightStr = "0.0";
                }
                float weight = Float.parseFloat(weightStr);
                if (weight > 0) {
                    String heightStr = AppPreference.getString("height", context);
                    if (heightStr != null && !heightStr.isEmpty() && !heightStr.equals("null")) {
                        // "5.10" means 10 inches, not one. A height without a dot, such as "5",
                        // leaves one element, so reading index 1 throws and the catch returns 0.
                        String[] heightArr = heightStr.split("\\.");
                        float heightInFeet = (float) (Float.parseFloat(heightArr[0]) * 0.3048) + (float) (Float.parseFloat(heightArr[1]) * 0.0254);
                        float heightInMS = heightInFeet * heightInFeet;
                        bmiFl = weight / heightInMS;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return bmiFl;

    }

    /**
     * Goes back one wizard step: to guest details for guests, otherwise to SignUpTimeFragment with
     * is_back_from_bmi set.
     */
    public final void startBackFragment() {
        if (session.isGuestLoggedIn()) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, new GuestDetailsFragment(), "guestDetailsFragment").addToBackStack(null).commit();
        } else {
            Fragment fragment = new SignUpTimeFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_back_from_bmi", true);
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, fragment, "SignUpTimeFragment").addToBackStack(null).commit();
        }
    }

    /**
     * Requires the host activity to be WizardActivity. Hides its toolbar while this step is
     * visible, and consumes a one-shot isFromSkip flag by clearing it and finishing the activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        ViewGroup viewGroup = ((WizardActivity) getActivity()).getToolBar();
        if (viewGroup != null) {
            viewGroup.setVisibility(View.GONE);
        }
        if (AppPreference.getBoolean("isFromSkip", context)) {
            AppPreference.putBoolean("isFromSkip", false, context);
            getActivity().finish();
        }
    }

    /**
     * Restores the toolbar by replacing its children with a freshly inflated custom toolbar
     * layout.
     */
    @Override
    public void onStop() {
        super.onStop();
        ViewGroup viewGroup = ((WizardActivity) getActivity()).getToolBar();
        if (viewGroup != null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.toolbar_custom_view_layout, null);
            viewGroup.removeAllViews();
            viewGroup.addView(view);
        }
    }

    /**
     * Shared by the back arrow and the system back callback. If the activity was started with the
     * action "isFromBmi" it finishes. Otherwise, including when the intent is null, it goes back
     * one wizard step. Does nothing while the fragment is detached.
     */
    public final void handleBackPress() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                if ("isFromBmi".equalsIgnoreCase(intent.getAction())) {
                    intent.removeExtra("isFromBmi");
                    activity.finish();
                } else {
                    startBackFragment();
                }
            } else {
                startBackFragment();
            }
        }
    }

    /**
     * Resolves the string resource through a context set to languageStr, so it follows the app
     * language, and renders it as HTML.
     */
    public final void updateViewsLan(TextView textView, int id){
        Context localeContext =LocaleHelper.setLocale(context,languageStr);
        textView.setText(Html.fromHtml(localeContext.getResources().getString(id)));
    }
    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WelcomeBmiFragment");
    }
    @SuppressLint("HandlerLeak")
    public class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if(msg.what == 132 && getActivity() != null){
                Bundle bundle = msg.getData();
                String bmiDetails = bundle.getString("data");
                AppPreference.putString("bmidetails", bmiDetails,context);
                setBmiDetails(bmiDetails);
            }
        }
    }
    /**
     * Runs Utility.syncWizardAnswers off the main thread on the thread-pool executor; the private
     * constructor keeps creation inside this fragment.
     */
    public class SyncWizard extends AsyncTask<Void, Void, Void> {
        private SyncWizard() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            Utility.syncWizardAnswers(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            wizard = null;
        }
    }
}
