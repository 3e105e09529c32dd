/*
 * Walks the More menu of a signed-up paid user through Support and About the app, checking each
 * screen that opens and each intent it starts. openMore must run first, since it fills the client
 * and home fields that every step reads. top waits briefly and returns the fragment in
 * main_layout. Rows are chosen with tapRow by menu and label, and popBackStackImmediate returns to
 * a menu before its next row is tapped.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvotia.activities.login.VersionFragment;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.WebViewFragment;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Support, About and the internal settings behind the About us logo. */
public class SupportAboutTest extends AppTestCase {

    private JSONObject client;
    private HomeActivity home;

    /**
     * Opens HomeActivity directly with wizard_completed at 7, skipping splash and login, then taps
     * the hamburger logo to open the More menu.
     */
    private void openMore() throws Exception {
        client = signUp("9876518301", true);
        AppPreference.putInt("wizard_completed", 7, context);
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.id.hamburgerLogo).performClick();
    }

    private Fragment top() {
        // runFor(100) comes first so the transaction started by the last tap has run before the
        // container is read.
        runFor(100);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** Tutorials (the meal plan and health dollar pages), FAQs, contact by e-mail and feedback. */
    @Test
    public void supportMenu() throws Exception {
        openMore();
        tapRow(home, "moreScreen", "support");
        screenshot(home, "support");
        tapRow(home, "support", "Show Tutorials");
        ShowTutorialFragment tutorials = (ShowTutorialFragment) top();
        ListView list = tutorials.getView().findViewById(android.R.id.list);
        // Row 0 opens the meal plan tutorial and row 1 the health dollar one; both get the same
        // checks.
        for (int row = 0; row < 2; row++) {
            // Position and id are both the row number and no view is passed, so only the list's
            // item listener reacts.
            list.performItemClick(null, row, row);
            runFor(100);
            Fragment tutorial = home.getSupportFragmentManager().findFragmentById(R.id.img_fragments);
            assertTrue(row == 0 ? tutorial instanceof MealPlanTutorial : tutorial instanceof HealthDollarTutorial);
            ViewPager pages = tutorial.getView().findViewById(R.id.intro_sli);
            assertEquals(5, pages.getAdapter().getCount());
            assertTrue(row == 0 ? ((androidx.fragment.app.FragmentPagerAdapter) pages.getAdapter()).getItem(0) instanceof MealPlanIntro1
                    : ((androidx.fragment.app.FragmentPagerAdapter) pages.getAdapter()).getItem(0) instanceof HealthDollarIntro1);
            // The tab bar stays hidden while a tutorial covers the screen and comes back once done
            // is tapped.
            assertEquals(View.GONE, home.getTabLayout().getVisibility());
            screenshot(home, "tutorial-" + row);
            tutorial.getView().findViewById(R.id.health_dollar_image_intro_done).performClick();
            runFor(100);
            assertEquals(View.VISIBLE, home.getTabLayout().getVisibility());
            assertNull(home.getSupportFragmentManager().findFragmentById(R.id.img_fragments));
        }
        home.getSupportFragmentManager().popBackStackImmediate();

        tapRow(home, "support", "FAQs");
        assertEquals(server.url() + "/faqs", ((WebViewFragment) top()).url);
        home.getSupportFragmentManager().popBackStackImmediate();
        tapRow(home, "support", "Contact Customer Support");
        // The mail intent arrives wrapped in a chooser, so the SENDTO intent is taken from its
        // EXTRA_INTENT.
        Intent mail = nextStartedWith(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body is matched exactly: the client id line with its trailing newline.
        assertEquals("Client id : " + client.getString("CLIENT_ID") + "\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(home, "support", "feedback");
        assertTrue(top() instanceof FeedbackFrag);
    }

    /** About the app: the version with an update offered, and About us with its links. */
    @Test
    public void aboutTheApp() throws Exception {
        // Set before openMore so the version screen is built with an update on offer.
        AppPreference.putBoolean("upgrade", true, context);
        openMore();
        tapRow(home, "moreScreen", "Abouttheapp");
        tapRow(home, "Abouttheapp", "version");
        View version = top().getView();
        assertTrue(top() instanceof VersionFragment);
        assertEquals(Utility.getAppVersionName(), ((TextView) version.findViewById(R.id.appversion)).getText().toString());
        assertEquals(client.getString("CLIENT_ID"), ((TextView) version.findViewById(R.id.clientId)).getText().toString());
        screenshot(home, "version");
        version.findViewById(R.id.updateNowbtn).performClick();
        // Update now opens this package's store page through a VIEW intent with a market scheme.
        assertEquals("market://details?id=" + context.getPackageName(), nextStartedWith(Intent.ACTION_VIEW).getDataString());
        home.getSupportFragmentManager().popBackStackImmediate();

        tapRow(home, "Abouttheapp", "aboutus");
        screenshot(home, "about-us");
        top().getView().findViewById(R.id.privacy_link_uri).performClick();
        // The privacy link opens BlogActivity with the page address in blog_url rather than
        // starting a browser.
        assertEquals("https://company.example/privacy-policy/", nextStarted(BlogActivity.class).getStringExtra("blog_url"));
    }

    /** A long press on the About us logo asks the internal password; the settings change the server address. */
    @Test
    public void internalSettingsChangeTheServer() throws Exception {
        openMore();
        tapRow(home, "moreScreen", "Abouttheapp");
        tapRow(home, "Abouttheapp", "aboutus");
        // A long press on the About us logo opens InternalMasterFragment.
        top().getView().findViewById(R.id.logo_img).performLongClick();
        InternalMasterFragment internal = (InternalMasterFragment) top();
        EditText password = internal.getView().findViewById(R.id.internal_password);
        password.setText("letmein");
        // Empties every start recorded so far, so the later peek can prove that the wrong password
        // started nothing.
        while (shadowOf((Application) context).getNextStartedActivity() != null) {
            // what the home screens started before
        }
        screenshot(home, "internal");
        internal.getView().findViewById(R.id.internal_login_btn).performClick();
        assertEquals("Please enter valid password!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) context).peekNextStartedActivity());
        password.setText("YOUR_INTERNAL_PASSWORD");
        internal.getView().findViewById(R.id.internal_login_btn).performClick();

        // The right password starts Preferences, which is opened by hand like every other recorded
        // start.
        Preferences preferences = startActivity(Preferences.class, nextStarted(Preferences.class));
        // TWPreferenceFragment sits in android.R.id.content under the platform fragment manager,
        // not the support one.
        TWPreferenceFragment settings = (TWPreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference server = (EditTextPreference) settings.findPreference("server_uri");
        screenshot(preferences, "preferences");
        // this.server is the test server, which the local preference variable named server would
        // otherwise hide.
        assertEquals(this.server.url(), server.getText());
        server.setText("http://backup.example:8080/");
        // Setting the preference changes what getServerURI returns at once, and the entry's
        // trailing slash is dropped.
        assertEquals("http://backup.example:8080", Utility.getServerURI());
    }
}
