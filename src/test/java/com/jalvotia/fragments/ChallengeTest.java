/*
 * Drives the seven-day challenge screens of HomeActivity under Robolectric against the test server
 * of AppTestCase, and checks what each user action leaves in the client's server record and in
 * AppPreference. Each test first calls openHome, which signs up a fresh client and starts
 * HomeActivity, so every helper that touches home or client depends on it. Screens are opened by
 * passing a fragment tag and a Bundle to onFragmentInteraction. Each screen is then fetched
 * through shown, which lets the looper run before looking the tag up. Writes the app sends to the
 * server are read back from the client JSONObject after waitUntil polls for them.
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.ImagePickerActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;

/** The 7-day challenge: joining, a challenge day with its video, ratings and the certificate. */
public class ChallengeTest extends AppTestCase {

    /**
     * The signed-up client's server record; tests poll it with waitUntil to see what the app sent,
     * such as languages, watch time, ratings and challenge progress.
     */
    private JSONObject client;
    /**
     * Every fragment lookup in these tests goes through this activity's support fragment manager.
     */
    private HomeActivity home;

    /**
     * The preference is written before startActivity, so it is already stored when HomeActivity is
     * created.
     */
    private void openHome() throws Exception {
        client = signUp("9876517101", false);
        AppPreference.putInt("wizard_completed", 7, context);
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
    }

    /**
     * Runs the looper for 300 ms first so pending fragment transactions are committed, then fails
     * with "<tag> not shown" instead of returning null.
     */
    private Fragment shown(String tag) {
        runFor(300);
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return fragment;
    }

    /** Joins through the app's call and opens day one as the home cards do. */
    private StartChallengeFragment openDay(int day) throws Exception {
        // To reach a later day, days 1 to day-1 are marked complete through call 163 after
        // joining: for day 1 the loop does nothing, and for day 7 it completes days 1 to 6. The
        // start screen counts as loaded only once videoUrl is non-empty, which is what the wait
        // checks.
        openHome();
        call(161, map("challenge_type", "7DC"));
        for (int d = 1; d < day; d++) {
            call(163, map("challengeId", String.valueOf(d), "status", "complete", "activity_data", "[]"));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("challengeId", day);
        home.onFragmentInteraction("startChallengeFragment", bundle);
        StartChallengeFragment start = (StartChallengeFragment) shown("startChallengeFragment");
        waitUntil("day " + day, () -> start.videoUrl != null && !start.videoUrl.isEmpty());
        return start;
    }

    /** The challenge banner (159) as the home and Learn cards ask for it. */
    private JSONObject banner() throws Exception {
        // The response's "data" field holds a JSON string, so it is parsed a second time and the
        // inner "data" object is returned.
        return new JSONObject(call(159, map("courseUrl", "/m/challengeBanner?challenge_type=7DC")).getString("data")).getJSONObject("data");
    }

    private View dialogView(String tag) {
        // Returns the dialog's content view so tests can click its buttons and lists directly.
        DialogFragment dialog = (DialogFragment) shown(tag);
        return dialog.getView();
    }

    private void check(ListView list, int position) {
        // Builds the row from the adapter with no recycled view and clicks its CheckBox, so the
        // selection goes through whatever listener the adapter attaches to that box, not through
        // ListView item clicks.
        View row = list.getAdapter().getView(position, null, list);
        ((CheckBox) row.findViewById(R.id.valueSelected)).performClick();
    }

    @Test
    public void joinsTheChallengeFromItsPage() throws Exception {
        // Joining from the challenge page should show the speakers child first, preload the
        // preview video in the player and, after the join tap, record 7DC on the server and store
        // 1 as currentChallengeId.
        openHome();
        Bundle bundle = new Bundle();
        bundle.putString("challengeType", "7DC");
        home.onFragmentInteraction("challengeFragment", bundle);
        ChallengeFragment challenge = (ChallengeFragment) shown("challengeFragment");
        screenshot(home, "challenge");
        assertTrue(challenge.getChildFragmentManager().getFragments().get(0) instanceof SpeakersFragment);
        assertEquals("https://cdn.example/PreviewVideo/Preview.mp4",
                challenge.player.getCurrentMediaItem().playbackProperties.uri.toString());
        TextView join = challenge.getView().findViewById(R.id.challenge_text_view);
        assertEquals("Join the challenge", join.getText().toString());
        // A positive width shows the join text was actually laid out, not just present in the
        // hierarchy.
        assertTrue(join.getWidth() > 0);
        join.performClick();
        waitUntil("start screen", () -> home.getSupportFragmentManager().findFragmentByTag("startChallengeFragment") != null);
        assertEquals("7DC", client.getJSONObject("challenge").getString("challenge_type"));
        assertEquals(1, AppPreference.getInt("currentChallengeId", context));
    }

    @Test
    public void finishedChallengesProgressFromTheDaysTitle() throws Exception {
        openHome();
        call(161, map("challenge_type", "7DC"));
        // Unlike openDay, the loop runs through d <= 7, so every day is complete before the
        // challenge page is opened.
        for (int d = 1; d <= 7; d++) {
            call(163, map("challengeId", String.valueOf(d), "status", "complete", "activity_data", "[]"));
        }
        Bundle bundle = new Bundle();
        bundle.putString("challengeType", "7DC");
        home.onFragmentInteraction("challengeFragment", bundle);
        shown("challengeFragment").getView().findViewById(R.id.challenge_text_view).performClick();
        waitUntil("start screen", () -> home.getSupportFragmentManager().findFragmentByTag("startChallengeFragment") != null);
        StartChallengeFragment start = (StartChallengeFragment) shown("startChallengeFragment");
        waitUntil("day 7", () -> start.videoUrl != null && !start.videoUrl.isEmpty());
        // Tapping the day title is what opens the progress screen.
        start.dayTextView.performClick();
        ProgressChallengeFragment progress = (ProgressChallengeFragment) shown("progressChallengeFragment");
        screenshot(home, "progress-finished");
        // the last day has no next day: its rating card shows
        assertEquals(View.GONE, progress.nextDayTextView.getVisibility());
        assertEquals(View.VISIBLE, progress.ratingCardView.getVisibility());
    }

    @Test
    public void challengeDaySetsSubtitleAndAudioLanguages() throws Exception {
        StartChallengeFragment start = openDay(1);
        screenshot(home, "day1");
        // The duration reads "5:0", so the seconds are shown without zero padding.
        assertEquals("5:0", start.durationTextView.getText().toString());

        start.subtitleCardView.performClick();
        View subtitles = dialogView("sb_alert");
        screenshot(home, "subtitles");
        ListView subtitleList = subtitles.findViewById(R.id.subtitle_list_view);
        // The chosen row's language is expected to reach the server as "Hi" under
        // subtitleLanguage.
        check(subtitleList, subtitleList.getCount() - 2); // the last row is "None"
        subtitles.findViewById(R.id.ok).performClick();
        waitUntil("subtitle language", () -> "Hi".equals(client.optString("subtitleLanguage")));

        start.audioCardView.performClick();
        View audio = dialogView("ab_alert");
        ListView languages = audio.findViewById(R.id.audio_list_view);
        // The last audio row is expected to be saved as "Hindi" under preferredLanguage.
        check(languages, languages.getCount() - 1);
        audio.findViewById(R.id.ok).performClick();
        waitUntil("audio language", () -> "Hindi".equals(client.optString("preferredLanguage")));
    }

    @Test
    public void videoReportsTheWatchTimeAndOpensTheActivity() throws Exception {
        StartChallengeFragment start = openDay(1);
        start.playImageView.performClick();
        VideoViewFragment video = (VideoViewFragment) shown("videoViewFragment");
        // Seeking to 280,000 ms and then closing should report 280,000 / 1000 = 280 seconds under
        // this day's videoId.
        video.player.seekTo(280_000);
        video.getView().findViewById(R.id.close_icon).performClick();
        waitUntil("watch time", () -> client.optJSONObject("videoProgress") != null);
        assertEquals(280, client.getJSONObject("videoProgress").getInt(String.valueOf(start.videoId)));
        // After the video, the cached day JSON under challengeDay1 marks its activity as "unlock".
        JSONObject day = new JSONObject(AppPreference.getString("challengeDay1", context));
        assertEquals("unlock", day.getJSONObject("activity_details").getString("status"));

        // The activity's page: what its form posts completes the day, and its way back leads to the day
        start.activityCardView.performClick();
        android.webkit.WebView web = shown("webViewFragment").getView().findViewById(R.id.web_view);
        // The web view should load /sdcActivity/<CLIENT_ID>/1 from the test server.
        String page = server.url() + "/sdcActivity/" + client.getString("CLIENT_ID") + "/1";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Posts the form body straight to the save URL; the server must then mark activity 1
        // complete and add an "activity-1" coin entry.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/save/sdcActivity/"
                + client.getString("CLIENT_ID") + "/1").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("activity=Walked for 30 minutes".getBytes());
        assertEquals(200, post.getResponseCode());
        assertEquals("complete", client.getJSONObject("challenge").getJSONObject("activities").getString("1"));
        assertTrue(client.getJSONObject("challenge").getJSONObject("coins").has("activity-1"));
        // Finds the first href containing goBack in the page's HTML. Passing that URL to the web
        // view client's onPageFinished is how the back link reaches the app, which should put
        // StartChallengeFragment back in the main layout.
        java.util.regex.Matcher back = java.util.regex.Pattern.compile("href=\"([^\"]*goBack[^\"]*)\"")
                .matcher(new String(new java.net.URL(page).openStream().readAllBytes(), "UTF-8"));
        assertTrue(back.find());
        shadowOf(web).getWebViewClient().onPageFinished(web, back.group(1));
        runFor(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof StartChallengeFragment);
    }

    @Test
    public void ratesTheVideo() throws Exception {
        // Star index 4 is the fifth star, so the server should store rating "5" under this video's
        // id.
        StartChallengeFragment start = openDay(1);
        start.likesTextView.performClick();
        View rating = dialogView("video_rating_alert");
        screenshot(home, "video-rating");
        ((RatingBar) rating.findViewById(R.id.ratingBar)).getRatingStar()[4].performClick();
        rating.findViewById(R.id.done_image_view).performClick();
        waitUntil("video rating", () -> client.optJSONObject("videoRatings") != null);
        assertEquals("5", client.getJSONObject("videoRatings").getJSONObject(String.valueOf(start.videoId)).getString("rating"));
    }

    @Test
    public void lastDayRatingBringsTheCertificate() throws Exception {
        // openDay(7) completes days 1 to 6 and the next call completes day 7, so the whole
        // challenge is done before the rating.
        StartChallengeFragment start = openDay(7);
        call(163, map("challengeId", "7", "status", "complete", "activity_data", "[]"));
        // the banner (159) brings no certificate before the rating, so the last day offers the rating
        assertEquals("", banner().getString("certificate_url"));
        // activityStatus is set directly to "complete" so that the activity card leads to the
        // rating dialog.
        start.activityStatus = "complete";
        start.activityCardView.performClick();
        View rating = dialogView("rating_alert");
        ((RatingBar) rating.findViewById(R.id.ratingBar)).getRatingStar()[3].performClick();
        rating.findViewById(R.id.done_image_view).performClick();
        waitUntil("certificate", () -> home.getSupportFragmentManager().findFragmentByTag("certificate_alert") != null);
        assertEquals(4.0, client.getJSONObject("courseRatings").getDouble("7DC"), 0);
        assertEquals(AppPreference.getString("NTLCertificateUrl", context), banner().getString("certificate_url"));
        screenshot(home, "certificate");
        start.dayTextView.performClick();
        ProgressChallengeFragment progress = (ProgressChallengeFragment) shown("progressChallengeFragment");
        screenshot(home, "progress");
        // each day shows the coins earned: day 1's activity (20), its video not watched
        View dayOne = ((android.view.ViewGroup) progress.getView().findViewById(R.id.challenge_layout)).getChildAt(0);
        assertEquals("20", ((android.widget.TextView) dayOne.findViewById(R.id.coin_text_view)).getText().toString());
    }

    @Test
    public void dayThreeAnswerIsSharedAndCompletesTheDay() throws Exception {
        // openDay(3) completes days 1 and 2 first; day 3 is then opened with a selectedItem
        // answer.
        openDay(3);
        Bundle bundle = new Bundle();
        bundle.putInt("challengeId", 3);
        bundle.putString("selectedItem", "lose weight");
        home.onFragmentInteraction("day3Fragment", bundle);
        Day3Fragment day3 = (Day3Fragment) shown("day3Fragment");
        // Waits for the community answers to be stored, then runs the looper again so the
        // WhyCommunityFragment child is attached before it is checked.
        waitUntil("community whys", () -> AppPreference.getString("whyFromCommunity", context) != null);
        runFor(300);
        assertTrue(day3.getChildFragmentManager().getFragments().get(0) instanceof WhyCommunityFragment);
        screenshot(home, "day3");
        ((android.widget.EditText) day3.getView().findViewById(R.id.content_edit_text)).setText("To run with my kids");
        day3.getView().findViewById(R.id.done_text_view).performClick();
        waitUntil("day complete", () -> "complete".equals(client.optJSONObject("challenge").optJSONObject("activities").optString("3")));
        // The typed answer is read from the second entry (index 1) of answers["3"].
        assertEquals("To run with my kids", client.getJSONObject("challenge").getJSONObject("answers").getJSONArray("3")
                .getJSONObject(1).getString("answer"));
        // Completing day 3 should also bring up the store_alert dialog.
        assertNotNull(shown("store_alert"));
        screenshot(home, "day3-done");
    }

    @Test
    public void framedPhotoIsSavedAndShared() throws Exception {
        openHome();
        // The share screen needs no bundle. Tapping the image opens an alert whose first item
        // starts ImagePickerActivity for a result.
        home.onFragmentInteraction("shareChallengeFragment", null);
        ShareChallengeFragment share = (ShareChallengeFragment) shown("shareChallengeFragment");
        screenshot(home, "share");
        share.challengeImageView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        // The picker hands back a photo (Robolectric's MediaStore reads it as a blank picture);
        // the screen frames it and offers it in the certificate dialog
        Uri picked = Uri.parse("content://media/external/images/media/3");
        // The result carries the picked Uri under "path", as the picker returns it.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path", picked));
        View dialog = dialogView("pics_certificate_fragment");
        screenshot(home, "pics-certificate");
        // going to the background with the dialog open saves a state that fits a binder transaction
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(home, state);
        // The Bundle is written into a Parcel only to measure its size against the 500,000-byte
        // bound; the Parcel is recycled afterwards.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 500_000);
        parcel.recycle();

        // the test's first insert gets id 1; the first save is number 0
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to the image row with id 1 are captured in saved, so the test can decode
        // what the app stored.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        dialog.findViewById(R.id.save_and_share_button).performClick();
        // The share goes out as a chooser whose inner intent carries the image under EXTRA_STREAM.
        Intent chooser = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("pics_certificate0.jpeg",
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // the saved picture is the photo in the 1500x1716 frame
        Bitmap framed = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(1500, framed.getWidth());
        assertEquals(1716, framed.getHeight());
    }
}
