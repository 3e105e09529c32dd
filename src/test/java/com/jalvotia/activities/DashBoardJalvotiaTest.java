package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.data.LineData;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.AchievementShareFragment;
import com.jalvotia.fragments.HSViewFragment;
import com.jalvotia.fragments.PendingVideoFragment;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The paid dashboard (DashBoardJalvotia) after the sync has filled what it reads. */
@Config(qualifiers = "w360dp-h1400dp")
public class DashBoardJalvotiaTest extends AppTestCase {

    private JSONObject client;
    private boolean inNutritionCourse;
    private boolean lostWeight;

    /** A paid client DAYS into the program, who has finished the wizard as a diabetic. */
    private HomeActivity openDashboard(int days) throws Exception {
        return openDashboard(days, false);
    }

    /** CONFIRMED: the client has already confirmed the start date and accepted the terms. */
    private HomeActivity openDashboard(int days, boolean confirmed) throws Exception {
        syncClient(days, confirmed);
        return openHome();
    }

    private HomeActivity openHome() {
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        runFor(1000);
        return home;
    }

    private void syncClient(int days, boolean confirmed) throws Exception {
        client = signUp("9876500113", true);
        client.put("createdAt", System.currentTimeMillis() - days * 86400000L);
        client.put("wizard", new JSONObject().put("isWizardComplete", 7).put("medicalMainCondition", "Diabetes")
                .put("heightInCm", "170").put("weight", "86").put("weightTarget", "72"));
        if (inNutritionCourse) {
            client.put("courses", new JSONObject().put("5", System.currentTimeMillis()));
        }
        if (confirmed) {
            client.put("syncActivationDate", System.currentTimeMillis() - days * 86400000L).put("termsAccepted", true);
        }
        // Two videos started and left part way, as the video screens report them
        call(162, map("challengeId", "1", "videoId", "101", "currentTime", "60"));
        call(162, map("challengeId", "2", "videoId", "102", "currentTime", "30"));
        // The weigh-in at the start, which earns the first achievement
        client.put("syncWeights", new JSONArray().put(new JSONObject()
                .put("date", System.currentTimeMillis() - days * 86400000L).put("weight", 86)));
        // A logged day that spent 100 of the 300 budget: 200 saved sponsor two children
        client.put("syncDietLog", new JSONArray().put(new JSONObject().put("food_id", 110).put("qty", 250).put("unit", "gm")
                .put("date", new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH).format(new java.util.Date(System.currentTimeMillis() - 2 * 86400000L)))));
        if (lostWeight) {
            client.getJSONArray("syncWeights").put(new JSONObject().put("date", System.currentTimeMillis() - 8 * 86400000L).put("weight", 84));
        }
        // Two fasting readings nine days apart, the later one from before the program
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days - 1);
        JSONArray readings = new JSONArray();
        for (int value : new int[]{128, 142}) {
            readings.put(new JSONObject().put("glucose_value", value).put("meal_type", "Fasting").put("date_value", day.getTimeInMillis()));
            day.add(Calendar.DATE, -9);
        }
        client.put("syncGlucose", readings);
        // the sync that signing in asks for
        Utility.syncDataService("bothSync");
        waitUntil("sync", () -> AppPreference.getLong("last_sync", context) > 0);
    }

    /** Puts the phone in a zone where today is WEEKDAY (the weekday popups read Calendar). */
    private static void today(int weekday) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        int shift = (weekday - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        TimeZone.setDefault(new SimpleTimeZone(shift * 86400000, "UTC+" + shift + "d"));
    }

    @After
    public void resetZone() {
        TimeZone.setDefault(null);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static Fragment page(ViewPager pager) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    @Test
    public void dashboardShowsScoreRingsAchievementsTasksAndVideos() throws Exception {
        HomeActivity home = openDashboard(10);
        DashBoardJalvotia dashboard = (DashBoardJalvotia) home.getSupportFragmentManager().findFragmentByTag("home");
        View root = dashboard.getView();
        waitUntil("pending videos", () -> root.findViewById(R.id.pending_video_view_pager).getVisibility() == View.VISIBLE);
        screenshot(home, "dashboard");

        assertTrue(page(root.findViewById(R.id.hs_view_pager)) instanceof HSViewFragment);
        assertEquals(View.VISIBLE, root.findViewById(R.id.influence_layout).getVisibility());
        assertEquals(" Low", ((TextView) root.findViewById(R.id.influenceScroreTitle)).getText().toString());
        ViewPager videos = root.findViewById(R.id.pending_video_view_pager);
        assertEquals(2, videos.getAdapter().getCount());
        assertTrue(page(videos) instanceof PendingVideoFragment);
        ListView tasks = root.findViewById(R.id.pending_list_view);
        assertTrue(tasks.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.glucose_graph_card_view).getVisibility());
        LineData glucose = ReflectionHelpers.getField(root.findViewById(R.id.chart), "mData");
        assertEquals(2, glucose.getEntryCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.journey_card_view).getVisibility());
        ViewPager achievements = root.findViewById(R.id.challenge_view_pager);
        assertEquals(1, achievements.getAdapter().getCount());
        assertTrue(page(achievements) instanceof AchievementShareFragment);
    }

    private static DialogFragment dialog(HomeActivity home, String tag) {
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A new paid client confirms the plan start date, then accepts the terms; both reach the server. */
    @Test
    public void activationDateThenTerms() throws Exception {
        HomeActivity home = openDashboard(10);
        DialogFragment activation = dialog(home, "activation_alert");
        assertNotNull(activation);
        assertTrue(((TextView) activation.getView().findViewById(R.id.activation_text_view)).getText().toString()
                .startsWith("Your plan will start from "));
        assertNull(dialog(home, "influeance_screen_dialog"));
        ((Button) activation.getView().findViewById(R.id.confirm_button)).performClick();
        waitUntil("start date on the server", () -> client.has("syncActivationDate"));
        waitUntil("terms", () -> dialog(home, "terms_and_condition") != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("terms on the server", () -> client.optBoolean("termsAccepted"));
        assertEquals("true", AppPreference.getString("acceptedTerms", context));
    }

    /** With start date and terms done, one popup an open: the car tutorial, the certificate alert (with the milestone animation, which takes no turn), the new achievement, the influence dialog, then the force-sync alert when due. */
    @Test
    public void onePopupPerOpenAndForceSync() throws Exception {
        // a Monday: the weekday video and form reminders (Tuesday, Thursday, Sunday) come before these
        today(Calendar.MONDAY);
        // the certificate status comes for a client in the nutrition course
        inNutritionCourse = true;
        HomeActivity home = openDashboard(10, true);
        DashBoardJalvotia dashboard = (DashBoardJalvotia) home.getSupportFragmentManager().findFragmentByTag("home");
        assertNull(dialog(home, "activation_alert"));
        assertNull(dialog(home, "terms_and_condition"));
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.car_tutorial_image_view).getVisibility());
        assertNull(dialog(home, "influeance_screen_dialog"));

        // the milestone that the sync brought plays its animation once
        assertTrue(AppPreference.getBoolean("canShowMilesStoneAnim", context));
        home.onFragmentInteraction("homeTab", null);
        runFor(500);
        DialogFragment gif = dialog(home, "animation_gif");
        assertEquals("CONGRATULATIONS !\nYou have sponsored 2 kids", text(gif, R.id.animationTextView));
        gif.getView().findViewById(R.id.confirmBtn).performClick();
        assertFalse(AppPreference.getBoolean("canShowMilesStoneAnim", context));
        DialogFragment cert = dialog(home, "certificate_notification");
        assertNotNull(cert);
        waitUntil("certificate seen on the server", () -> client.optBoolean("nutriLiterateAchieved"));
        assertNull(dialog(home, "influeance_screen_dialog"));
        cert.getView().findViewById(R.id.close_icon).performClick();

        home.onFragmentInteraction("homeTab", null);
        runFor(500);
        DialogFragment achievement = dialog(home, "dialog_popup");
        assertNull(dialog(home, "influeance_screen_dialog"));
        achievement.getView().findViewById(R.id.backgroundImg).performClick();
        runFor(300);
        android.webkit.WebView web = home.getSupportFragmentManager().findFragmentByTag("webViewFragment").getView().findViewById(R.id.web_view);
        assertEquals(server.url() + "/achievements", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());

        home.onFragmentInteraction("homeTab", null);
        runFor(500);
        assertNotNull(dialog(home, "influeance_screen_dialog"));
        dialog(home, "influeance_screen_dialog").dismiss();

        AppPreference.putLong("last_sync", System.currentTimeMillis() - 4 * 86400000L, context);
        AppPreference.putLong("sync_alert", System.currentTimeMillis() - 2 * 86400000L, context);
        home.onFragmentInteraction("homeTab", null);
        runFor(500);
        assertNull(dialog(home, "influeance_screen_dialog"));
        AlertDialog forceSync = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(forceSync);
        forceSync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertTrue(AppPreference.getLong("sync_alert", context) > System.currentTimeMillis() - 60000);
    }

    /** Alert questions from the server, one an open, for a client who lost weight and has not weighed in for a week: the referral ask, the rating, then on Wednesday the weigh-in reminder (shown while the task is pending); each answer is uploaded. */
    @Test
    public void questionPopupsSendAnswers() throws Exception {
        today(Calendar.MONDAY);
        lostWeight = true;
        syncClient(10, true);
        // the client has a picture: the More screen that the referral ask opens shows it (a missing
        // one is asked for again at each of that list's layouts, which can keep the looper busy)
        server.files.put("profile/" + client.getString("CLIENT_ID"), java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/bulb.png")));
        AppPreference.putBoolean("carTutorialImage", true, context);
        HomeActivity home = openHome();

        DialogFragment referral = dialog(home, "home_screen_dialog");
        referral.getView().findViewById(R.id.backgroundImg).performClick();
        waitUntil("referral answer", () -> answer(210) != null);
        assertEquals("click", new JSONObject(answer(210)).getString("status"));

        home.onFragmentInteraction("homeTab", null);
        runFor(500);
        NPSScreenDialog nps = (NPSScreenDialog) dialog(home, "nps_screen_dialog");
        View arc = nps.seekArc;
        arc.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, arc.getWidth() - 1, arc.getHeight() / 2f, 0));
        nps.buttonSubmit.performClick();
        waitUntil("rating", () -> answer(212) != null);
        assertEquals(8, new JSONObject(answer(212)).getInt("ratingcount"));
        nps.imageViewClose.performClick();

        today(Calendar.WEDNESDAY);
        home.onFragmentInteraction("homeTab", null);
        runFor(500);
        DialogFragment task = dialog(home, "home_screen_dialog");
        assertEquals("Time to weigh in", text(task, R.id.title_msg));
        task.getView().findViewById(R.id.close_icon).performClick();
        waitUntil("task answer", () -> "".equals(answer(211)));
    }

    /** The server's answer to QUESTION, null while none. */
    private String answer(int question) {
        JSONArray answers = client.optJSONArray("syncAnswers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            if (answers.optJSONObject(i).optInt("question_id") == question) {
                return answers.optJSONObject(i).optString("answer");
            }
        }
        return null;
    }

    /** On a Tuesday the unwatched little-voice video is asked for and Watch plays it; on a Thursday the open motivation form is, and its button opens the psychology page. */
    @Test
    public void weekdayVideoAlerts() throws Exception {
        today(Calendar.TUESDAY);
        syncClient(10, true);
        AppPreference.putBoolean("carTutorialImage", true, context);
        HomeActivity home = openHome();
        DialogFragment video = dialog(home, "video_notification");
        assertTrue(text(video, R.id.about_text_view).startsWith("You have still not completed watching this video."));
        // beside the milestone animation, which takes no turn; the new achievement waits, and the video is not asked for again this week
        assertNotNull(dialog(home, "animation_gif"));
        assertNull(dialog(home, "dialog_popup"));
        assertTrue(AppPreference.getLong("LITTLE_VOICE_SHOWN_TIME", context) > 0);
        video.getView().findViewById(R.id.watch_now_button).performClick();
        assertEquals(server.url() + "/videoTutorialPage/" + client.getString("CLIENT_ID") + "?source=Mobile&videoId=14",
                nextStarted(HomeVideoActivity.class).getStringExtra("url"));

        today(Calendar.THURSDAY);
        home.onFragmentInteraction("homeTab", null);
        runFor(500);
        video = dialog(home, "video_notification");
        assertEquals("Get Motivated", text(video, R.id.watch_now_text_view));
        video.getView().findViewById(R.id.watch_now_button).performClick();
        runFor(300);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("Psychology"));
    }

    /** Before any certificate status, on a day without a video reminder, a weigh-in over 9 days old brings the weight reminder; the weight typed goes to the server. */
    @Test
    public void weightReminderSendsWeight() throws Exception {
        today(Calendar.FRIDAY);
        syncClient(10, true);
        AppPreference.putBoolean("carTutorialImage", true, context);
        HomeActivity home = openHome();
        DialogFragment reminder = dialog(home, "weight_update");
        ((android.widget.EditText) reminder.getView().findViewById(R.id.editText1)).setText("84.5");
        reminder.getView().findViewById(R.id.update_now_button).performClick();
        waitUntil("weight on the server", () -> client.optJSONArray("syncWeights").length() == 2);
        assertEquals(84.5, client.getJSONArray("syncWeights").getJSONObject(1).getDouble("weight"), 0.01);
    }

    /** The little-voice puppet asks the question (127); the answer goes to the server (129). */
    @Test
    public void littleVoiceAnswer() throws Exception {
        HomeActivity home = openDashboard(10, true);
        DashBoardJalvotia dashboard = (DashBoardJalvotia) home.getSupportFragmentManager().findFragmentByTag("home");
        dashboard.getView().findViewById(R.id.cross_puppet).performClick();
        waitUntil("little voice", () -> dialog(home, "little_voice") != null);
        View voice = dialog(home, "little_voice").getView();
        screenshot(home, "little-voice");
        assertEquals("I agree", ((TextView) voice.findViewById(R.id.btn1)).getText().toString());
        assertEquals("Shut up!", ((TextView) voice.findViewById(R.id.btn2)).getText().toString());
        voice.findViewById(R.id.btn1).performClick();
        waitUntil("answer on the server", () -> client.optJSONObject("littleVoice") != null
                && client.optJSONObject("littleVoice").length() > 0);
        assertEquals("AGREE", client.getJSONObject("littleVoice").getString(client.getJSONObject("littleVoice").keys().next()));
    }

    /** Hindi from the language spinner: saved, sent (187), and the app comes back in Hindi. */
    @Test
    public void switchesToHindi() throws Exception {
        HomeActivity home = openDashboard(10, true);
        DashBoardJalvotia dashboard = (DashBoardJalvotia) home.getSupportFragmentManager().findFragmentByTag("home");
        ((android.widget.Spinner) dashboard.getView().findViewById(R.id.language_spinner)).setSelection(2);
        runFor(100);
        assertEquals("Hindi", AppPreference.getString("selectedLocale", context));
        waitUntil("language on the server", () -> "Hindi".equals(client.optString("preferredLanguage")));
        HomeActivity hindi = startActivity(HomeActivity.class, nextStarted(HomeActivity.class));
        runFor(500);
        screenshot(hindi, "hindi");
        assertEquals("होम", hindi.getTabLayout().getTabAt(0).getText().toString());
        DashBoardJalvotia hindiDashboard = (DashBoardJalvotia) hindi.getSupportFragmentManager().findFragmentByTag("home");
        assertTrue(((TextView) hindiDashboard.getView().findViewById(R.id.greet_text_view)).getText().toString().startsWith("नमस्ते"));
    }

    /** A new photo from the picker is uploaded (112), marked sent, shown, and served back. */
    @Test
    public void changesProfilePhoto() throws Exception {
        HomeActivity home = openDashboard(10, true);
        DashBoardJalvotia dashboard = (DashBoardJalvotia) home.getSupportFragmentManager().findFragmentByTag("home");
        android.widget.ImageView photo = dashboard.getView().findViewById(R.id.profile_image);
        photo.performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(null, 0, 0);
        runFor(100);
        Intent picker = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());

        java.io.File file = new java.io.File(context.getCacheDir(), "picked.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.MAGENTA);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.Shadows.shadowOf(home).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("path", android.net.Uri.fromFile(file)));
        waitUntil("photo uploaded", () -> AppPreference.getBoolean("imageuploadstatus", context));
        byte[] uploaded = server.files.get("profile/" + client.getString("CLIENT_ID"));
        android.graphics.Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap();
        assertTrue(sent.sameAs(shown));
    }

    /** The score's button, the psychology and monthly report options open this client's server pages. */
    @Test
    public void healthReportsOpenClientPages() throws Exception {
        HomeActivity home = openDashboard(10, true);
        String id = client.getString("CLIENT_ID");
        DashBoardJalvotia dashboard = (DashBoardJalvotia) home.getSupportFragmentManager().findFragmentByTag("home");
        HSViewFragment score = (HSViewFragment) page(dashboard.getView().findViewById(R.id.hs_view_pager));
        score.getView().findViewById(R.id.abthealthscore).performClick();
        runFor(300);
        assertPage(home, "abthealthscore", "/improveMyScore/" + id);
        home.onFragmentInteraction("Psychology", null);
        runFor(300);
        assertPage(home, "Psychology", "/mobilePsycology/" + id);
        home.onFragmentInteraction("monthly_report", null);
        runFor(300);
        assertPage(home, "monthly_report", "/monthlyReportForClientSelection/" + id);
    }

    private void assertPage(HomeActivity home, String tag, String path) {
        Fragment report = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, report);
        android.webkit.WebView web = report.getView().findViewById(R.id.webviewMain);
        assertEquals(server.url() + path, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
