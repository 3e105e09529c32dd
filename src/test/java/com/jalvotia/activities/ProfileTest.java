/*
 * Tests the profile submenu (tag general) reached from the More menu's card. Its rows open the
 * client's web pages or the wizard, and Change settings opens ProfileUpdateFragment for e-mail,
 * mobile and password. openProfile signs up a client and opens the submenu. top lets 100 ms pass
 * and then returns the fragment in the main container. pageOf taps a row, reads the URL its page
 * loads and pops back, so that consecutive calls start from the submenu again.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.login.SignUpOTPFragment;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.ProfileUpdateFragment;
import com.jalvotia.fragments.WebViewFragment;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The profile submenu (More → view profile) and changing e-mail, mobile or password. */
public class ProfileTest extends AppTestCase {

    private JSONObject client;
    private HomeActivity home;

    /**
     * Signs up a client, marks the wizard done and opens the submenu; client and home are kept for
     * the assertions.
     */
    private void openProfile(String mobile) throws Exception {
        client = signUp(mobile, true);
        AppPreference.putInt("wizard_completed", 7, context);
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.id.hamburgerLogo).performClick();
        tapRow(home, "moreScreen", "Edit profile");
    }

    private Fragment top() {
        // The 100 ms let a pending fragment transaction commit before the container is read.
        runFor(100);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private String pageOf(String item) throws Exception {
        tapRow(home, "general", item);
        Fragment page = top();
        // A page is either a WebViewFragment with its own url field or a fragment holding a
        // webviewMain WebView, whose last loaded URL is read from its shadow.
        String url = page instanceof WebViewFragment ? ((WebViewFragment) page).url
                : shadowOf((WebView) page.getView().findViewById(R.id.webviewMain)).getLastLoadedUrl();
        // Popping back returns to the submenu, so the next pageOf finds its rows.
        home.getSupportFragmentManager().popBackStackImmediate();
        return url;
    }

    @Test
    public void submenuOpensTheClientsPages() throws Exception {
        openProfile("9876518201");
        screenshot(home, "profile-menu");
        String id = client.getString("CLIENT_ID");
        // Each page address ends in the client's id, and the OTP step is not involved here.
        assertEquals(server.url() + "/shippingAddressPage/" + id, pageOf("shippingaddress"));
        assertEquals(server.url() + "/mFoodPreferences/" + id, pageOf("FOOD_PREFERENCE"));
        assertEquals(server.url() + "/mobileLabReport/" + id, pageOf("labtest"));
        tapRow(home, "general", "Edit profile");
        assertEquals(WizardActivity.class.getName(), nextStarted(WizardActivity.class).getComponent().getClassName());
    }

    /** A new mobile number is confirmed by the OTP sent to it (103), then saved with the e-mail (108). */
    @Test
    public void changesMobileAndEmailWithOtp() throws Exception {
        openProfile("9876518202");
        tapRow(home, "general", "Change settings");
        ProfileUpdateFragment update = (ProfileUpdateFragment) top();
        // A changed mobile number leads to the OTP screen rather than a direct save.
        update.edtEmail.setText("asha@example.com");
        update.edtMobileNo.setText("9876518299");
        screenshot(home, "profile-update");
        update.btnUpdateProfile.performClick();
        SignUpOTPFragment otp = (SignUpOTPFragment) top();
        waitUntil("otp sent", () -> server.lastOtp("9876518299") != null);
        ((EditText) otp.getView().findViewById(R.id.sign_up_otp)).setText(server.lastOtp("9876518299"));
        screenshot(home, "profile-otp");
        otp.getView().findViewById(R.id.imageButton).performClick();
        // The server record gets the new PHONE and EMAIL together once the OTP is accepted.
        waitUntil("updated", () -> "9876518299".equals(client.optString("PHONE")));
        assertEquals("asha@example.com", client.getString("EMAIL"));
        waitUntil("back on the form", () -> top() instanceof ProfileUpdateFragment);
        // The session holds the new number too, so the local copy follows the server.
        assertEquals("9876518299", session.getPhoneNumber());
    }

    /** A mobile number typed with a leading zero loses only that zero. */
    @Test
    public void leadingZeroIsDroppedFromTheMobileNumber() throws Exception {
        openProfile("9876518204");
        tapRow(home, "general", "Change settings");
        ProfileUpdateFragment update = (ProfileUpdateFragment) top();
        // Eleven digits with a leading zero become the ten-digit number once the field drops the
        // zero.
        update.edtMobileNo.setText("09876518200");
        assertEquals("9876518200", update.edtMobileNo.getText().toString());
    }

    /** A malformed e-mail is refused on the phone; a new password with the same number goes straight to 108. */
    @Test
    public void refusesMalformedEmailThenChangesPassword() throws Exception {
        openProfile("9876518203");
        tapRow(home, "general", "Change settings");
        ProfileUpdateFragment update = (ProfileUpdateFragment) top();
        // Without an @ the address is refused with a toast, the form stays on top and the server
        // EMAIL stays empty.
        update.edtEmail.setText("asha.example.com");
        update.btnUpdateProfile.performClick();
        assertEquals(context.getString(R.string.please_enter_valid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof ProfileUpdateFragment);
        assertEquals("", client.getString("EMAIL"));

        update.edtEmail.setText("asha@example.com");
        // The mobile number is unchanged, so this update skips the OTP screen and the server
        // stores the new password.
        update.edtPassword.setText("Green@2024");
        update.btnUpdateProfile.performClick();
        waitUntil("updated", () -> "Green@2024".equals(client.optString("password")));
        waitUntil("reply", () -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("asha@example.com", client.getString("EMAIL"));
    }
}
