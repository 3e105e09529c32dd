/*
 * Loads or resumes a multi-step profile wizard inside one fragment container, picking the first
 * screen from stored preferences. Guests go straight to fragment selection. Signed-in users first
 * fetch their saved wizard answers from the server, which are copied into AppPreference, and
 * fragment selection runs after every outcome of that request. The activity also owns the toolbar
 * and a progress dialog that its fragments and the request callbacks share. The base context's
 * locale is fixed from a stored preference before onCreate runs.
 */
package com.jalvotia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.GuestDetailsFragment;
import com.jalvotia.fragments.SignUpTimeFragment;
import com.jalvotia.fragments.WelcomeBmiFragment;
import com.jalvotia.fragments.WizardFragment1;
import com.jalvotia.fragments.WizardFragment2;
import com.jalvotia.fragments.WizardFragment3;
import com.jalvotia.fragments.WizardFragment4;
import com.jalvotia.fragments.WizardFragment5;
import com.jalvotia.fragments.WizardFragment6;
import com.jalvotia.fragments.WizardFragment7;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WizardActivity extends AppCompatActivity {

    /**
     * Exposed so hosted fragments can reach it directly or through getToolBar and setToolBarTitle.
     */
    public Toolbar toolbar;
    /**
     * Read from the launching intent and passed on to SignUpTimeFragment as its isFromHome
     * argument.
     */
    public boolean isFromHome;
    public boolean isGuestLogin;
    /**
     * When true, launchFragments opens the BMI welcome screen instead of resuming a numbered
     * wizard step.
     */
    public boolean isFromBmi = false;
    /**
     * Created in onCreate and shown only by getWizard; dismissProgressDialog hides it again on
     * every request outcome and in onDestroy.
     */
    public ProgressDialog pd = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        // Calls show with three null arguments on the shared instance, before the toolbar and
        // dialog are set up.
        WelmeTixApi.getInstance(this).show(null, null, null);

        toolbar = findViewById(R.id.app_toolbar);
        pd = new ProgressDialog(WizardActivity.this);
        pd.setMessage("Please wait");

        // Guest status decides below whether the server fetch runs at all.
        isGuestLogin = new SessionManager(WizardActivity.this).isGuestLoggedIn();

        Intent intent = getIntent();
        if (intent != null) {
            // The action string, not an extra, marks a BMI launch; comparing the non-null action
            // first keeps equals from being called on null.
            if(intent.getAction() != null && intent.getAction().equals("isFromBmi")) {
                isFromBmi = true;
            }
            isFromHome = intent.getBooleanExtra("isFromHome",false);
        }

        // Guests who have not completed the wizard start at the BMI welcome screen
        if (AppPreference.getInt("wizard_completed", WizardActivity.this) == 0 && isGuestLogin) {
            // This runs after the intent check, so it can force the BMI screen but never clear a
            // flag the intent set.
            isFromBmi = true;
        }

        // Both branches end in launchFragments: guests call it now, and signed-in users reach it
        // from the request callbacks once the stored answers are refreshed.
        if(!isGuestLogin) {
            getWizard();
        }else {
            launchFragments();
        }

        Utility.activateScreenCapture(WizardActivity.this);
    }


    /**
     * The first fragment is added without a back-stack entry, so Back from it leaves the activity.
     * Each later one replaces the current fragment and is pushed onto the back stack, so Back
     * returns to the previous step. The tag lets fragments be found later by name.
     */
    public final void startNewFragment(Fragment newFragment, String fragName) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (this.getSupportFragmentManager().findFragmentById(R.id.wizards_container) != null) {
            fragmentTransaction.replace(R.id.wizards_container, newFragment, fragName);
            fragmentTransaction.addToBackStack(null);
        } else {
            fragmentTransaction.add(R.id.wizards_container, newFragment, fragName);
        }
        // Allowing state loss lets this run from a network callback that arrives after
        // onSaveInstanceState, where a plain commit would throw IllegalStateException; the cost is
        // that such a transaction may not survive a state restore.
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Chooses exactly one starting fragment and hands it to startNewFragment, catching and
     * printing any exception so a failed transaction does not crash the activity.
     */
    public final void launchFragments() {

        if (isFromBmi) {
            WelcomeBmiFragment welcomeBmiFragment = new WelcomeBmiFragment();
            try {
                startNewFragment(welcomeBmiFragment, "welcomeBmi");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            Fragment newFragment = null;
            String fragName = "none";

            // Resume the wizard at the step stored in preferences
            if (AppPreference.getInt("current_wizard", WizardActivity.this) != -1) {
                switch (AppPreference.getInt("current_wizard", WizardActivity.this)) {
                    case 2:
                        fragName = "wizard1";
                        newFragment = new WizardFragment1();
                        break;
                    case 3:
                        fragName = "wizard2";
                        newFragment = new WizardFragment2();
                        break;
                    case 4:
                        fragName = "wizard3";
                        newFragment = new WizardFragment3();
                        break;
                    case 5:
                        fragName = "wizard4";
                        newFragment = new WizardFragment4();
                        break;
                    case 6:
                        fragName = "wizard5";
                        newFragment = new WizardFragment5();
                        break;
                    case 7:
                        fragName = "wizard6";
                        newFragment = new WizardFragment6();
                        break;
                    case 8:
                        fragName = "wizard7";
                        newFragment = new WizardFragment7();
                        break;
                    // Any other stored value outside 2 to 8, such as 0 or 9, falls back to the
                    // entry screen for the user type.
                    default:
                        if(isGuestLogin) {
                            fragName = "guestDetailsFragment";
                            newFragment = new GuestDetailsFragment();
                            Bundle bundle = new Bundle();
                            // Here the guest screen gets isFromMoreScreen set to true, while the
                            // -1 branch below creates it with no arguments.
                            bundle.putBoolean("isFromMoreScreen",true);
                            newFragment.setArguments(bundle);
                        }else {
                            fragName = "SignUpTimeFragment";
                            newFragment = new SignUpTimeFragment();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isFromHome",isFromHome);
                            newFragment.setArguments(bundle);
                        }
                }
            }else {

                // A stored -1 also leads to the entry screen, but only signed-in users get an
                // arguments bundle.
                if(isGuestLogin) {
                    fragName = "guestDetailsFragment";
                    newFragment = new GuestDetailsFragment();
                }else {
                    fragName = "SignUpTimeFragment";
                    newFragment = new SignUpTimeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromHome",isFromHome);
                    newFragment.setArguments(bundle);
                }
            }

            try {
                startNewFragment(newFragment, fragName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the progress dialog, then requests the user's saved wizard data. The JSON handler is
     * created on the main thread, so its callbacks run there and may touch views and start
     * fragments.
     */
    public final void getWizard() {

        pd.show();
        // The false turns off the library's workaround for missing HTTP responses; 80 and 443 are
        // the ports used for plain and secure connections.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // The session cookie is read from a SessionManager built on the application context so
        // that the request is authenticated with the stored session.
        SessionManager sessionManager = new SessionManager(TWApp.appContext);
        client.addHeader("Cookie", sessionManager.getSessionCookie());
        String cookie = sessionManager.getSessionCookie();
        if (cookie != null && !cookie.isEmpty()) {
            client.addHeader("Cookie", cookie);
        }
        // A timeout ends in one of the onFailure overloads, which still dismiss the dialog and
        // launch the fragments.
        client.setTimeout(Utility.SERVER_TIMEOUT);

        client.get(null, Utility.getServerURI() + "/getWizard",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                        dismissProgressDialog();
                        if(responseObject != null) {

                            // The same completion value is stored under two keys; a missing field
                            // is stored as 0.
                            AppPreference.putInt("wizard_no_fromm_server", responseObject.optInt("isWizardComplete", 0),
                                    WizardActivity.this);
                            AppPreference.putInt("wizard_completed_to_be_sent", responseObject.optInt("isWizardComplete", 0),
                                    WizardActivity.this);
                            AppPreference.putString("first_name", responseObject.optString("firstName"), WizardActivity.this);
                            AppPreference.putString("last_name", responseObject.optString("lastName"), WizardActivity.this);
                            AppPreference.putString("gender", responseObject.optString("gender"), WizardActivity.this);
                            AppPreference.putString("dob", responseObject.optString("dob"), WizardActivity.this);
                            AppPreference.putString("location", responseObject.optString("location"), WizardActivity.this);
                            AppPreference.putBoolean("isCallMe", responseObject.optBoolean(
                                    "isCallMe"), WizardActivity.this);

                            String phoneNumber = responseObject.optString("mobile");
                            // With org.json, optString yields the text null for a JSON null, so
                            // this skips storing it; a missing key yields an empty string and is
                            // stored.
                            if(!"null".equalsIgnoreCase(phoneNumber)) {
                                sessionManager.setPhoneNumber(phoneNumber);
                            }

                            String email_Id = responseObject.optString("email");
                            if(!"null".equalsIgnoreCase(email_Id)) {
                                sessionManager.setEmailId(email_Id.toLowerCase());
                            }


                            // An empty or non-numeric heightInCm makes parseFloat throw; the catch
                            // keeps the previously stored height and lets the rest of the response
                            // be processed.
                            try {
                                AppPreference.putFloat("heightInCm", Float.parseFloat(
                                        responseObject.optString("heightInCm")),
                                        WizardActivity.this);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                AppPreference.putString("height", String.valueOf(
                                        responseObject.opt("height")),
                                        WizardActivity.this);

                                // Keep at most two decimal places
                                String weight = String.valueOf(
                                        responseObject.opt("weight"));
                                if(weight.contains(".")) {
                                    // Digits past the second decimal are cut off, not rounded:
                                    // 72.456 splits into 72 and 456 and becomes 72.45, while 72.5
                                    // keeps its single decimal.
                                    String []values = weight.split("\\.");
                                    if(values[1] != null && values[1].length() >= 2) {
                                        weight = values[0] +"."+values[1].substring(0,2);
                                    }else {
                                        weight = values[0] +"."+values[1];
                                    }
                                }
                                AppPreference.putString("weight", weight,
                                        WizardActivity.this);

                                String currentWeight = String.valueOf(
                                        responseObject.opt("current_weight"));
                                if(currentWeight.contains(".")) {
                                    String []values = currentWeight.split("\\.");
                                    if(values[1] != null && values[1].length() >= 2) {
                                        currentWeight = values[0] +"."+values[1].substring(0,2);
                                    }else {
                                        currentWeight = values[0] +"."+values[1];
                                    }
                                }
                                AppPreference.putString("current_weight", currentWeight,
                                        WizardActivity.this);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            AppPreference.putString("dietType",responseObject.optString(
                                    "dietType"),
                                    WizardActivity.this);

                            AppPreference.putString("cuisine", responseObject.optString(
                                    "cuisine"),
                                    WizardActivity.this);

                            AppPreference.putString("cookingPreferences", responseObject.optString(
                                    "cookingPreferences"),
                                    WizardActivity.this);

                            AppPreference.putString("waterIntakeDaily", responseObject.optString(
                                    "waterIntakeDaily"),
                                    WizardActivity.this);

                            AppPreference.putString("alcohol", responseObject.optString(
                                    "alcohol"),
                                    WizardActivity.this);

                            AppPreference.putString("allergies", responseObject.optString(
                                    "allergies"),
                                    WizardActivity.this);

                            AppPreference.putString("dislikes", responseObject.optString(
                                    "dislikes"),
                                    WizardActivity.this);

                            AppPreference.putString("workout", responseObject.optString(
                                    "primaryWorkout"),
                                    WizardActivity.this);

                            AppPreference.putString("travel", responseObject.optString(
                                    "travel"),
                                    WizardActivity.this);

                            // The server's sleep enum is turned into the range label the screens
                            // display. For example, SEVEN becomes "6 - 7 hr". Only the last
                            // comparison ignores case. A missing value or any other value stores
                            // an empty label, overwriting any earlier one.
                            String avgSleep = responseObject.optString("avgSleep");
                            if(avgSleep.equals("LESS_THAN_5")) {
                                AppPreference.putString("avgSleep", "< 5 hr",
                                        WizardActivity.this);
                            }else if(avgSleep.equals("SIX") || avgSleep.equals("SEVEN")) {
                                AppPreference.putString("avgSleep", "6 - 7 hr",
                                        WizardActivity.this);
                            }else if(avgSleep.equals("EIGHT") || avgSleep.equals("NINE")) {
                                AppPreference.putString("avgSleep", "8 - 9 hr",
                                        WizardActivity.this);
                            }else if(avgSleep.equalsIgnoreCase("GREATER_THAN_9")) {
                                AppPreference.putString("avgSleep", "> 9 hr",
                                        WizardActivity.this);
                            }else {
                                AppPreference.putString("avgSleep", "",
                                        WizardActivity.this);
                            }

                            AppPreference.putString("profession", responseObject.optString(
                                    "profession"),
                                    WizardActivity.this);

                            // This preference key is upper case, unlike the JSON field it is read
                            // from.
                            AppPreference.putString("MARRIED", responseObject.optString(
                                    "married"),
                                    WizardActivity.this);

                            AppPreference.putString("children", responseObject.optString(
                                    "children"),
                                    WizardActivity.this);

                            AppPreference.putString("medicalMainCondition", responseObject.optString(
                                    "medicalCondition"),
                                    WizardActivity.this);

                            String workoutDetail = responseObject.optString("primaryWorkoutDetail");
                            // Both checks are needed because optString gives an empty string for a
                            // missing key and the text null for a JSON null.
                            if(!workoutDetail.equals("") && !workoutDetail.equals("null")) {

                                try {
                                    // Strip letters, spaces and '=' to leave "minutes,perWeek"
                                    workoutDetail = workoutDetail.trim();
                                    // Letters, spaces and '=' are removed before splitting on
                                    // commas, so "30 min, 4 days" becomes "30,4" and stores 30 as
                                    // minutes and 4 as days per week.
                                    String []values = workoutDetail.replaceAll("[a-zA-Z =]+","").
                                            split(",");

                                    if (values.length >= 2) {
                                        AppPreference.putString("workoutMin", values[0],
                                                WizardActivity.this);
                                        AppPreference.putString("workoutWeek", values[1],
                                                WizardActivity.this);
                                    } else {
                                        AppPreference.putString("workoutMin", values[0],
                                                WizardActivity.this);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            String tWeight = String.valueOf(
                                    responseObject.opt("weightGoal"));

                            // Same two-decimal truncation as the weights above; 68.129 is stored
                            // as 68.12.
                            if(tWeight.contains(".")) {
                                String []values = tWeight.split("\\.");
                                if(values[1] != null && values[1].length() >= 2) {
                                    tWeight = values[0] +"."+values[1].substring(0,2);
                                }else {
                                    tWeight = values[0] +"."+values[1];
                                }
                            }
                            AppPreference.putString("weightTarget", tWeight,
                                    WizardActivity.this);


                            AppPreference.putString("commitmentLevel", responseObject.optString(
                                    "commitmentLevel"),
                                    WizardActivity.this);

                            // A missing targetDuration is stored as "0", because optInt defaults
                            // to 0.
                            AppPreference.putString("targetDuration", String.valueOf(
                                    responseObject.optInt("targetDuration")),
                                    WizardActivity.this);

                            // Each entry is trimmed before it goes into the set. The HashSet drops
                            // duplicates and does not keep the server's order. A missing array
                            // stores an empty set, replacing earlier choices.
                            Set<String> weightGainCaused = new HashSet<String>();
                            if(responseObject.optJSONArray("weightGainCause") != null) {
                                for (int i = 0; i < responseObject.optJSONArray("weightGainCause").length(); i++) {
                                    weightGainCaused.add(responseObject.optJSONArray("weightGainCause").optString(i).trim());
                                }
                            }
                            AppPreference.putStringSet("weightGainCause", weightGainCaused,
                                    WizardActivity.this);


                            AppPreference.putString("weightGainOtherCause", responseObject.optString(
                                    "weightGainOtherCause"),
                                    WizardActivity.this);

                            // Built the same way as the weight-gain causes, but saved under
                            // biggestChallenges rather than under the JSON field's name.
                            Set<String> challenges = new HashSet<>();
                            if(responseObject.optJSONArray("challenges") != null) {
                                for (int i = 0; i < responseObject.optJSONArray("challenges").length(); i++) {
                                    challenges.add(responseObject.optJSONArray("challenges").optString(i).trim());
                                }
                            }
                            AppPreference.putStringSet("biggestChallenges", challenges,
                                    WizardActivity.this);


                            AppPreference.putString("weightLoseOtherChallenges", responseObject.optString(
                                    "weightLoseOtherChallenges"),
                                    WizardActivity.this);

                            // Stored as pastTried; like the other sets, duplicates after trimming
                            // collapse into one entry.
                            Set<String> tryPreviously = new HashSet<String>();
                            if(responseObject.optJSONArray("methodsToWl") != null) {
                                for (int i = 0; i < responseObject.optJSONArray("methodsToWl").length(); i++) {
                                    tryPreviously.add(responseObject.optJSONArray("methodsToWl").optString(i).trim());
                                }
                            }
                            AppPreference.putStringSet("pastTried", tryPreviously,
                                    WizardActivity.this);


                            AppPreference.putString("methodsToWlOther", responseObject.optString(
                                    "methodsToWlOther"),
                                    WizardActivity.this);


                            String selectedLanguage = responseObject.optString("preferredLanguage");
                            // This is saved under selectedLocaleWizard, a different key from the
                            // selectedLocale that attachBaseContext reads.
                            if(!selectedLanguage.isEmpty() && !selectedLanguage.equals("null")) {
                                AppPreference.putString("selectedLocaleWizard", selectedLanguage,
                                        WizardActivity.this);
                            }

                            // Fragment selection runs only after every preference above is
                            // written, so the step shown reads the refreshed answers.
                            launchFragments();
                        } else {
                            launchFragments();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        dismissProgressDialog();
                        launchFragments();
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseObject) {
                        dismissProgressDialog();
                        launchFragments();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        dismissProgressDialog();
                        launchFragments();
                    }

                });
    }

    /**
     * The isShowing check makes repeated calls harmless, so this can run from a callback and again
     * from onDestroy.
     */
    public final void dismissProgressDialog() {
        if(pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hiding the dialog here keeps it from outliving the activity's window if the request is
        // still pending when the activity ends.
        dismissProgressDialog();
    }

    /**
     * A null or empty title is ignored and leaves the current text in place; otherwise the title
     * view is made visible before its text is set.
     */
    public void setToolBarTitle(String title){

        if(toolbar != null && title != null && !title.isEmpty()) {
            TextView textView = toolbar.findViewById(R.id.toolbar_title);
            if(textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(title);
            }
        }

    }

    public Toolbar getToolBar() {
        return toolbar;
    }


    @Override
    public void attachBaseContext(Context newBase) {
        // This runs before onCreate, so the saved locale applies to every resource the activity
        // loads. Only the value Hindi, in any letter case, selects "hi"; any other value or none
        // selects "en".
        if ("Hindi".equalsIgnoreCase(AppPreference.getString("selectedLocale", this))) {
            super.attachBaseContext(LocaleHelper.setLocale(newBase, "hi"));
        } else {
            super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
        }
    }

}
