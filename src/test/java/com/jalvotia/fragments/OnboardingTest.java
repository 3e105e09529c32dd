/*
 * Drives a new user's onboarding through the wizard activity in Robolectric and checks what the
 * screens show, what lands in local preferences and what the stub server receives. Each test signs
 * up a client through the base class and keeps its server JSON object to inspect later. It then
 * opens the wizard from the sign-up or guest path and steps through its fragments with the helpers
 * below. Every step is located through `step`, which flushes pending fragment transactions before
 * reading the container. Waits poll with `waitUntil` because screens and uploads finish
 * asynchronously after each click.
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.activities.login.LoginActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Onboarding of a new user in WizardActivity: profile, goal, BMI and consultation, questionnaire. */
public class OnboardingTest extends AppTestCase {

    /**
     * Consumes the next recorded activity start from the shadow application, so two calls in a row
     * return two different starts in order.
     */
    private Intent nextStarted() {
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** Opens the wizard as the sign-up screen does, and waits for its first step. */
    private WizardActivity openWizardAfterSignUp() {
        // Starting the login screen may itself record activity starts. Clearing them afterwards
        // makes `nextStarted` return only the start triggered by `startWizardActivity`.
        LoginActivity login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        shadowOf((Application) context).clearNextStartedActivities();
        login.startWizardActivity();
        return startWizard(nextStarted());
    }

    /**
     * Fails fast if the intent targets anything but the wizard. Returns only after a first
     * fragment sits in the wizard container.
     */
    private WizardActivity startWizard(Intent intent) {
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        WizardActivity wizard = startActivity(WizardActivity.class, intent);
        waitUntil("first wizard step", () -> step(wizard) != null);
        return wizard;
    }

    /**
     * Pending transactions are executed first; without this, a commit made by the previous click
     * may not be applied yet and the lookup would return the old step or null.
     */
    private static Fragment step(WizardActivity wizard) {
        wizard.getSupportFragmentManager().executePendingTransactions();
        return wizard.getSupportFragmentManager().findFragmentById(R.id.wizards_container);
    }

    /**
     * Polls until the container holds the wanted fragment type. It re-reads the container for the
     * cast, so the returned fragment is the one that passed the check.
     */
    private <T extends Fragment> T waitForStep(WizardActivity wizard, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(step(wizard)));
        return type.cast(step(wizard));
    }

    /**
     * Throws a NullPointerException if the fragment has no view yet or the id is not in its
     * layout.
     */
    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    /** Taps the named entries in the grid dialog the screen has open, then its Done. */
    private static void pickInGridDialog(String... names) {
        // Works on whichever dialog was opened last, so it must run right after the click that
        // opens the grid dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.grid_view);
        // Each row view is built afresh from the adapter, and tapping its text view is how a name
        // is toggled. A name that is already picked is therefore unpicked by tapping it. The
        // adapter items must be `SignUpTimeFragment.Item`, or the cast fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SignUpTimeFragment.Item item = (SignUpTimeFragment.Item) grid.getAdapter().getItem(i);
            if (Arrays.asList(names).contains(item.itemName)) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.disease_text_view).performClick();
            }
        }
        dialog.findViewById(R.id.done).performClick();
    }

    /**
     * Compares the label against each adapter item with `equals`, so items must be the label
     * strings themselves. An absent label fails the test rather than leaving the old selection.
     */
    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Tapping done on a page with an empty name must leave the first page visible and show the
     * name toast.
     */
    @Test
    public void basicProfileIsKeptAndSentAndAMissingAnswerRefused() throws Exception {
        JSONObject client = signUp("9100000001", true);
        WizardActivity wizard = openWizardAfterSignUp();
        SignUpTimeFragment profile = waitForStep(wizard, SignUpTimeFragment.class);
        screenshot(wizard, "onboarding-profile-1");

        // Without a name the first page is refused
        click(profile, R.id.sign_up_done);
        assertEquals("Name is required", toast());
        assertTrue(profile.firstProfilePage.getVisibility() == View.VISIBLE);

        profile.edtFirstName.setText("Asha");
        click(profile, R.id.location);
        // Gives the location list fragment time to be added before it is looked up by its tag.
        runFor(100);
        LocationFragment cities = (LocationFragment) wizard.getSupportFragmentManager().findFragmentByTag("location");
        ListView cityList = cities.getView().findViewById(R.id.lv_city);
        // The position in the city constants array is used as the list position, so the list is
        // expected to show the cities in the same order.
        int pune = Arrays.asList(com.jalvotia.shared.client.ClientConstants.CITIES).indexOf("Pune");
        cityList.performItemClick(cityList.getAdapter().getView(pune, null, cityList), pune, pune);
        click(profile, R.id.female_layout);
        click(profile, R.id.dob_details);
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 2 is March. Picking 5 March 1990 is expected to be
        // saved as "05-03-1990", day first.
        dob.updateDate(1990, 2, 5);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(profile, R.id.disease_details);
        pickInGridDialog("Thyroid");
        click(profile, R.id.select_language_text_view);
        pickInGridDialog("English", "Marathi");
        screenshot(wizard, "onboarding-profile-1-filled");
        click(profile, R.id.sign_up_done);
        assertEquals(View.VISIBLE, profile.secondProfilePage.getVisibility());

        // "5ft 7in" is 67 inches, and 67 × 2.54 = 170.18 cm. Both the "5.7" string and the
        // centimetre value are checked on the server below.
        select(profile.spinnerHeight, "5ft 7in");
        runFor(100);
        profile.edtWeight.setText("72");
        screenshot(wizard, "onboarding-profile-2");
        click(profile, R.id.sign_up_done);
        waitForStep(wizard, FragmentFreeTrialWelcome.class);
        screenshot(wizard, "onboarding-free-trial-welcome");

        assertEquals("Pune", AppPreference.getString("location", context));
        assertEquals("05-03-1990", AppPreference.getString("dob", context));
        assertEquals(1, AppPreference.getInt("wizard_completed", context));
        // The answers may reach the server in several uploads. Waiting for the weight from the
        // second page makes sure the upload that includes the last page has arrived.
        waitUntil("answers on the server", () -> client.optJSONObject("wizard") != null
                && "72".equals(client.optJSONObject("wizard").optString("weight")));
        JSONObject answers = client.getJSONObject("wizard");
        assertEquals("Asha", answers.getString("firstName"));
        assertEquals("Pune", answers.getString("location"));
        assertEquals("FEMALE", answers.getString("gender"));
        assertEquals("05-03-1990", answers.getString("dob"));
        // The conditions are sent as a JSON text rather than an array, so only the quoted name is
        // looked for.
        assertTrue(answers.getString("medicalMainCondition").contains("\"Thyroid\""));
        assertEquals("English, Marathi", answers.getString("languageSelected"));
        assertEquals("5.7", answers.getString("height"));
        assertEquals(170.18, answers.getDouble("heightInCm"), 0.01);
        assertEquals(1, answers.getInt("isWizardComplete"));
    }

    /** A condition saved earlier, unpicked while another is picked, is no longer kept. */
    @Test
    public void unpickedSavedConditionIsDropped() throws Exception {
        // Seeds a saved condition on the server before the wizard opens, so the dialog starts with
        // Cancer already picked. Tapping Cancer again below unpicks it, and only Thyroid is
        // expected to be saved.
        JSONObject client = signUp("9100000009", true);
        client.put("wizard", new JSONObject().put("firstName", "Ravi").put("medicalMainCondition", "[{\"name\":\"Cancer\"}]"));
        WizardActivity wizard = openWizardAfterSignUp();
        SignUpTimeFragment profile = waitForStep(wizard, SignUpTimeFragment.class);
        click(profile, R.id.disease_details);
        pickInGridDialog("Cancer", "Thyroid");
        assertEquals("[{\"name\":\"Thyroid\"}]", AppPreference.getString("medicalMainCondition", context));
    }

    @Test
    public void freeUserWithoutGoalChoosesOneFirst() throws Exception {
        // Signs up with `false` as the second argument, which in this test leads the wizard to
        // open on the goal screen instead of the profile.
        JSONObject client = signUp("9100000002", false);
        WizardActivity wizard = openWizardAfterSignUp();
        GoalFragment goal = waitForStep(wizard, GoalFragment.class);
        screenshot(wizard, "onboarding-goal");

        // Nothing chosen: refused on the screen, nothing sent
        click(goal, R.id.lets_do_text_view);
        assertEquals(context.getString(R.string.goal_options_text), toast());
        // A refused tap must not upload anything, so the server object still has no goals.
        assertTrue(!client.has("goals"));

        GridView grid = goal.getView().findViewById(R.id.item_grid_view);
        // Grid positions 2 and 5 are tapped through fresh adapter views, the same way the dialog
        // helper toggles items.
        for (int i : new int[]{2, 5}) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_image_card_view).performClick();
        }
        // a goal card is kept with the grid settings
        click(goal, R.id.weightloss_Card_view);
        click(goal, R.id.lets_do_text_view);
        waitUntil("goals on the server", () -> client.has("goals"));
        // The server receives a JSON array and the preference keeps the same names joined by
        // commas without spaces. After the goals are saved, the wizard moves on to the profile.
        assertEquals("[\"Lose weight\",\"Meditation\",\"Diet Logging\"]", client.getJSONArray("goals").toString());
        assertEquals("Lose weight,Meditation,Diet Logging", AppPreference.getString("clientGoals", context));
        waitForStep(wizard, SignUpTimeFragment.class);
    }

    @Test
    public void guestSeesBmiGaugeAndOpensConsultationBooking() throws Exception {
        // Guest login starts home, and home in turn starts the wizard. `peekNextStartedActivity`
        // waits without consuming, so the two `nextStarted` calls below take home first and then
        // the wizard intent.
        LoginActivity login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        login.findViewById(R.id.guest_login_text_view).performClick();
        waitUntil("home", () -> shadowOf((Application) context).peekNextStartedActivity() != null);
        startActivity(HomeActivity.class, nextStarted());
        WizardActivity wizard = startWizard(nextStarted());
        GuestDetailsFragment details = waitForStep(wizard, GuestDetailsFragment.class);

        // Without a weight the BMI is refused
        select(details.spinnerHeight, "5ft 7in");
        runFor(100);
        click(details, R.id.view_bmi_text_view);
        assertEquals("Weight is required", toast());
        details.edtWeight.setText("80");
        screenshot(wizard, "onboarding-guest-details");
        click(details, R.id.view_bmi_text_view);

        WelcomeBmiFragment bmi = waitForStep(wizard, WelcomeBmiFragment.class);
        // BMI is 80 / 1.7018² ≈ 80 / 2.896 ≈ 27.6. The gauge's `speed` field holds that value once
        // the fragment has computed it.
        waitUntil("BMI on the gauge", () -> bmi.bmiView.speed > 0);
        assertEquals(27.6f, bmi.bmiView.speed, 0.01f);
        assertEquals("5.7", AppPreference.getString("height", context));
        screenshot(wizard, "onboarding-bmi");

        // The target weight must be in range; then a guest with a BMI of 23 or more is offered the consultation
        bmi.targetWeightEditText.setText("20");
        click(bmi, R.id.thanks_continue);
        assertEquals(context.getString(R.string.target_weight_should_be_between_30_to_200), toast());
        bmi.targetWeightEditText.setText("68");
        click(bmi, R.id.thanks_continue);
        ConsultFragment consult = waitForStep(wizard, ConsultFragment.class);
        assertEquals("68", AppPreference.getString("weightTarget", context));
        screenshot(wizard, "onboarding-consult");

        // Tapping consult is held back until the app content preference has been fetched, since
        // the booking link is built after that fetch.
        waitUntil("booking page address", () -> AppPreference.getString("mobileAppContent", context) != null);
        click(consult, R.id.consult_text_view);
        Intent booking = nextStarted();
        assertEquals(com.jalvotia.activities.HomeVideoActivity.class.getName(), booking.getComponent().getClassName());
        assertTrue(booking.getStringExtra("url"), booking.getStringExtra("url").startsWith(server.url() + "/consultation/book?"));
    }

    /**
     * Simulates a row tap with a freshly built row view. On a multiple-choice list this toggles
     * the row's checked state.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Clicks the shared next button and waits until the container holds the expected following
     * step. A refused page therefore surfaces as a timeout named after that step.
     */
    private void next(WizardActivity wizard, Fragment step, Class<? extends Fragment> following) {
        click(step, R.id.btn_next);
        waitUntil(following.getSimpleName(), () -> following.isInstance(step(wizard)));
    }

    @Test
    public void paidUserResumesAndCompletesTheQuestionnaire() throws Exception {
        // The JSON below uses unquoted keys and single quotes, which the org.json parser accepts.
        // Values such as "3@8 - 9 hr" are stored as a number, an "@" and the label.
        JSONObject client = signUp("9100000004", true);
        // Answers saved earlier on another phone
        client.put("wizard", new JSONObject("{firstName:'Ravi', gender:'MALE', dob:'01-01-1985', location:'Delhi NCR',"
                + " languageSelected:'Hindi, English', heightInCm:170.18, height:'5.7', weight:'82', isWizardComplete:1,"
                + " weightGainCause:['Stress'], avgSleep:'3@8 - 9 hr', workout:'4@Yoga', workoutMin:'30', workoutWeek:'4'}"));
        WizardActivity wizard = openWizardAfterSignUp();
        SignUpTimeFragment profile = waitForStep(wizard, SignUpTimeFragment.class);
        assertEquals("Ravi", profile.edtFirstName.getText().toString());
        assertEquals("5ft 7in", profile.spinnerHeight.getSelectedItem());
        click(profile, R.id.sign_up_done);
        // The test treats the fragment's `wizard` field turning null as the sign that the first
        // page, prefilled from the server, has been sent. Only then is the second page confirmed.
        waitUntil("first page sent", () -> profile.wizard == null);
        click(profile, R.id.sign_up_done);
        FragmentFreeTrialWelcome welcome = waitForStep(wizard, FragmentFreeTrialWelcome.class);
        // Continuing from the welcome screen starts a fresh wizard activity, which resumes at the
        // first questionnaire page.
        click(welcome, R.id.thanks_continue);

        // The wizard starts again and resumes at the first question, with the saved cause ticked
        wizard = startWizard(nextStarted());
        WizardFragment1 causes = waitForStep(wizard, WizardFragment1.class);
        // Row 1 is expected to be ticked from the saved "Stress" cause. Picking row 3 adds a
        // second cause, giving the two causes checked at the end.
        assertTrue(causes.lvGainedWeight.isItemChecked(1));
        screenshot(wizard, "onboarding-wizard1");
        pick(causes.lvGainedWeight, 3);
        next(wizard, causes, WizardFragment2.class);
        WizardFragment2 challenges = (WizardFragment2) step(wizard);
        pick(challenges.lvLoseWeightChallenges, 1);
        next(wizard, challenges, WizardFragment3.class);
        WizardFragment3 tried = (WizardFragment3) step(wizard);
        pick(tried.lvLoseWeight, 2);
        next(wizard, tried, WizardFragment4.class);
        WizardFragment4 medical = (WizardFragment4) step(wizard);
        // Ticking the third medical item and typing a recent value of 4.5 is expected to appear in
        // the uploaded conditions as "recentValue".
        medical.itemsList.get(2).chb.setChecked(true);
        medical.itemsList.get(2).edtRecVal.setText("4.5");
        screenshot(wizard, "onboarding-wizard4");
        next(wizard, medical, WizardFragment5.class);

        WizardFragment5 food = (WizardFragment5) step(wizard);
        EditText water = food.getView().findViewById(R.id.edt_water_intake);
        water.requestFocus();
        // With no diet type chosen, next is refused with a toast while the water field keeps
        // focus.
        click(food, R.id.btn_next);
        assertEquals("Diet type is mandatory", toast());
        // the field still focused keeps saving its edits
        water.setText("3.5");
        // The preference already holds the text right after `setText`, without any next click.
        assertEquals("3.5", AppPreference.getString("waterIntakeDaily", context));
        select(food.spinnerDiet, "Vegetarian + Egg");
        select(food.spinnerCooking, "Family cooks");
        select(food.spinnerCuisine, "South Indian");
        runFor(100);
        screenshot(wizard, "onboarding-wizard5");
        next(wizard, food, WizardFragment6.class);
        WizardFragment6 life = (WizardFragment6) step(wizard);
        assertEquals("Yoga", life.spinnerWorkout.getSelectedItem());
        select(life.spinnerTravel, "Rarely");
        // the sleep answer saved on the other phone is restored
        assertEquals("8 - 9 hr", life.spinnerSleep.getSelectedItem().toString());
        select(life.spinnerSleep, "6 - 7 hr");
        select(life.spinnerProfession, "Business");
        runFor(100);
        click(life, R.id.tv_married_yes);
        screenshot(wizard, "onboarding-wizard6");
        next(wizard, life, WizardFragment7.class);
        WizardFragment7 target = (WizardFragment7) step(wizard);
        target.edtTarget.setText("70");
        select(target.spinnerDuration, "6 months");
        select(target.spinnerCommit, "Very committed");
        runFor(100);
        screenshot(wizard, "onboarding-wizard7");
        next(wizard, target, FragmentWizardEnd.class);
        screenshot(wizard, "onboarding-wizard-end");

        // After all seven questionnaire pages, the completion counter is 7, compared with 1 after
        // the profile alone in the first test.
        assertEquals(7, AppPreference.getInt("wizard_completed", context));
        waitUntil("complete answers on the server", () -> client.optJSONObject("wizard").optInt("isWizardComplete") == 7);
        JSONObject answers = client.getJSONObject("wizard");
        // The order of the causes array is not fixed, so it is sorted before comparing. For
        // example, ["Stress","Desk job"] becomes ["Desk job","Stress"].
        assertEquals("[\"Desk job\",\"Stress\"]", sorted(answers.getJSONArray("weightGainCause").toString()));
        assertEquals("[\"Cravings\"]", answers.getJSONArray("biggestChallenges").toString());
        assertEquals(1, answers.getJSONArray("pastTried").length());
        assertTrue(answers.getString("medicalMainCondition").contains("\"recentValue\":\"4.5\""));
        assertEquals("2@Vegetarian + Egg", answers.getString("dietType"));
        // The marital answer is expected under the key "MARRIED" with the same word as its value.
        assertEquals("MARRIED", answers.getString("MARRIED"));
        assertEquals("2@6 - 7 hr", answers.getString("avgSleep"));
        assertEquals("4@Yoga", answers.getString("workout"));
        assertEquals("70", answers.getString("weightTarget"));

        // The current step is the wizard end fragment, and its continue button is expected to
        // start home, which must stay open.
        click(step(wizard), R.id.patience_continue);
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity homeActivity = startActivity(HomeActivity.class, home);
        assertTrue(!homeActivity.isFinishing());
        screenshot(homeActivity, "onboarding-home");
    }

    /**
     * Drops the outer brackets, splits on commas, sorts the quoted items as plain strings and
     * joins them back. This requires that no item contains a comma and that there are no spaces
     * after commas.
     */
    private static String sorted(String jsonList) {
        String[] items = jsonList.substring(1, jsonList.length() - 1).split(",");
        Arrays.sort(items);
        return "[" + String.join(",", items) + "]";
    }
}
