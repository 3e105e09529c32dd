/*
 * Tests the Learn tab, the course list and the course enrolment screens of HomeActivity under
 * Robolectric. The home helper signs up a free or paid client, stores the wizard preference,
 * starts the activity and keeps the client record in a field. Screens are opened through
 * onFragmentInteraction or tab selection and fetched with shown, which runs the looper for 300 ms
 * before the tag lookup. An enrolment is checked in two places: the client record's courses object
 * and the URL extra of the HomeVideoActivity intent that follows. row binds list items outside of
 * layout so that any position can be clicked.
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Learn tab: the daily tip from sync, the course list and the course enrolments. */
public class CoursesTest extends AppTestCase {

    /**
     * Set only by home; the recreate test signs up without storing the result here.
     */
    private JSONObject client;

    /**
     * The paid flag picks which account signs up and is also passed on to signUp. The wizard
     * preference is stored before the activity starts.
     */
    private HomeActivity home(boolean paid) throws Exception {
        client = signUp(paid ? "9876517002" : "9876517001", paid);
        AppPreference.putInt("wizard_completed", 7, context);
        return startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
    }

    private Fragment shown(HomeActivity home, String tag) {
        runFor(300);
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return fragment;
    }

    /** The row at the position, as the list binds it. */
    @SuppressWarnings("unchecked")
    static android.view.View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void learnTabShowsTheDailyTipThatSyncStored() throws Exception {
        HomeActivity home = home(false);
        // A whole sync must store dailyTipsContent before the Learn tab (tab index 3) is opened,
        // or the tip title check has nothing to compare against.
        Utility.syncDataService("wholeSync");
        waitUntil("daily tip", () -> Utility.isNotNull(AppPreference.getString("dailyTipsContent", context)));
        home.tabLayout.getTabAt(3).select();
        TipsLearnPage learn = (TipsLearnPage) shown(home, "learnFragment");
        learn.tabLayout.getTabAt(0).select();
        learn.learnLayout.performClick();
        String title = new JSONObject(AppPreference.getString("dailyTipsContent", context))
                .getJSONObject("english").getString("title");
        assertFalse(title.isEmpty());
        assertEquals(title, learn.tipTitleTextView.getText().toString());
        // the tip's pictures are served
        JSONObject tip = new JSONObject(AppPreference.getString("dailyTipsContent", context)).getJSONObject("english");
        // Each picture URL in the tip must answer HTTP 200 from the server.
        for (String picture : new String[] {tip.getString("contentUrl"), tip.getString("bannerUrl")}) {
            assertEquals(picture, 200, ((java.net.HttpURLConnection) new java.net.URL(picture).openConnection()).getResponseCode());
        }
        screenshot(home, "tips");
    }

    @Test
    public void courseListEnrolsInACourseAndOpensItsPage() throws Exception {
        HomeActivity home = home(false);
        // The diabetes course is a paid one: the server holds its purchase
        client.put("purchases", new org.json.JSONArray().put("DRC"));
        home.onFragmentInteraction("coursePage", null);
        CourseListFragment courses = (CourseListFragment) shown(home, "coursePage");
        waitUntil("course list", () -> courses.courseView.getAdapter() != null && courses.courseView.getAdapter().getItemCount() == 3);
        screenshot(home, "courses");
        // The diabetes course (index 3) is enrolled through 155 and its page opens
        TextView enroll = row(courses.courseView, 2).findViewById(R.id.enrollStatusTxt);
        enroll.performClick();
        waitUntil("enrolment", () -> client.optJSONObject("courses") != null);
        // Enrolling through the third row should add course "5" and open its page at
        // /m/page/course/5.
        assertTrue(client.getJSONObject("courses").has("5"));
        Intent page = nextStarted(HomeVideoActivity.class);
        assertEquals(server.url() + "/m/page/course/5", page.getStringExtra("url"));
    }

    @Test
    public void immunityCourseEnrolsFromTheEnrollScreen() throws Exception {
        HomeActivity home = home(false);
        home.onFragmentInteraction("enrollcourse", null);
        CourseEnrollFragment enroll = (CourseEnrollFragment) shown(home, "enrollcourse");
        screenshot(home, "enroll");
        enroll.enrollButton.performClick();
        waitUntil("enrolment", () -> AppPreference.getBoolean("isCourseEnrollDone", context));
        // The enrol button should store isCourseEnrollDone, add course "1" and open
        // /videoCourses/<CLIENT_ID>/1. The Learn tab's first row must then open the same URL.
        assertTrue(client.getJSONObject("courses").has("1"));
        Intent page = nextStarted(HomeVideoActivity.class);
        assertEquals(server.url() + "/videoCourses/" + client.getString("CLIENT_ID") + "/1", page.getStringExtra("url"));
        // the Learn tab's course opens the same page, which leads on to the certificate
        home.tabLayout.getTabAt(3).select();
        TipsLearnPage learn = (TipsLearnPage) shown(home, "learnFragment");
        learn.tabLayout.getTabAt(1).select();
        waitUntil("course list", () -> learn.courseRecycle.getAdapter() != null && learn.courseRecycle.getAdapter().getItemCount() == 3);
        row(learn.courseRecycle, 0).findViewById(R.id.enrollStatusTxt).performClick();
        assertEquals(page.getStringExtra("url"), nextStarted(HomeVideoActivity.class).getStringExtra("url"));
    }

    /** An enrolment answered after the screen is left is kept, and nothing is opened over the next screen. */
    @Test
    public void enrolmentAnsweredAfterLeavingTheScreenIsKept() throws Exception {
        HomeActivity home = home(false);
        home.onFragmentInteraction("enrollcourse", null);
        CourseEnrollFragment enroll = (CourseEnrollFragment) shown(home, "enrollcourse");
        enroll.enrollButton.performClick();
        // Leaves the screen right after the tap, before the enrolment answer arrives. The loop
        // below drains every started activity and fails if any of them is HomeVideoActivity.
        home.getSupportFragmentManager().popBackStackImmediate();
        waitUntil("enrolment", () -> AppPreference.getBoolean("isCourseEnrollDone", context));
        assertFalse(enroll.isAdded());
        Intent started;
        while ((started = shadowOf((android.app.Application) context).getNextStartedActivity()) != null) {
            assertFalse(HomeVideoActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /** A pager page the framework re-creates with the activity shows its own course image, not the first. */
    @Test
    public void aRecreatedEnrollPageKeepsItsCourseImage() throws Exception {
        signUp("9876517001", false);
        AppPreference.putInt("wizard_completed", 7, context);
        // An ActivityController is used so that recreate can rebuild the activity. After recreate,
        // the fragment is looked up again because the framework creates a new instance.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup();
        controller.get().onFragmentInteraction("enrollcourse", null);
        shown(controller.get(), "enrollcourse");
        controller.recreate();
        CourseEnrollFragment enroll = (CourseEnrollFragment) shown(controller.get(), "enrollcourse");
        ViewPager pager = enroll.getView().findViewById(R.id.intro_pager);
        // the adapter hands back the page the fragment manager restored, not a new one
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(enroll.getChildFragmentManager().getFragments().contains(page));
        Drawable image = page.getView().findViewById(R.id.course_image_view).getBackground();
        // Drawables are compared by constant state, because getDrawable returns a new instance on
        // each call.
        assertEquals(context.getDrawable(R.drawable.course2).getConstantState(), image.getConstantState());
    }

    @Test
    public void learnTabOpensTheUnjoinedCoursesPagesFromTheServer() throws Exception {
        HomeActivity home = home(false);
        home.tabLayout.getTabAt(3).select();
        TipsLearnPage learn = (TipsLearnPage) shown(home, "learnFragment");
        learn.tabLayout.getTabAt(1).select();
        waitUntil("course list", () -> learn.courseRecycle.getAdapter() != null && learn.courseRecycle.getAdapter().getItemCount() == 3);
        // the 7DC and diabetes rows open their pages on the server, as the course list does
        String[] pages = {"/m/page/course/7", "/m/page/course/5"};
        // Positions 1 and 2 map to pages[0] and pages[1]. The back stack is popped after each so
        // the next lookup finds the new webViewFragment.
        for (int position = 1; position <= 2; position++) {
            row(learn.courseRecycle, position).findViewById(R.id.enrollStatusTxt).performClick();
            WebViewFragment web = (WebViewFragment) shown(home, "webViewFragment");
            assertEquals(server.url() + pages[position - 1], web.url);
            home.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void freeUserIntroEnrolsInTheTrialCourse() throws Exception {
        HomeActivity home = home(false);
        home.onFragmentInteraction("FreeUserImageFragment", null);
        FreeUserImageFragment intro = (FreeUserImageFragment) shown(home, "FreeUserImageFragment");
        screenshot(home, "free-intro");
        // Continue should mark the client trialEnrolled and open
        // /videoTutorialPageTrial/<CLIENT_ID>. That intent is then started for real so its screen
        // can be captured.
        intro.continueButton.performClick();
        waitUntil("trial enrolment", () -> client.has("trialEnrolled"));
        Intent page = nextStarted(HomeVideoActivity.class);
        assertEquals(server.url() + "/videoTutorialPageTrial/" + client.getString("CLIENT_ID"), page.getStringExtra("url"));
        HomeVideoActivity video = startActivity(HomeVideoActivity.class, page);
        screenshot(video, "trial-video");
    }
}
