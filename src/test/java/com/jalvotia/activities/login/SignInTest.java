/*
 * Exercises LoginActivity's flows for returning members against the test server. These are email
 * with a password, mobile with a server-issued OTP, Google sign-in for a profile whose wizard is
 * unfinished, the trouble mail with password resets, and the guest entry. member seeds a record on
 * the server, signInWith starts the activity and submits the first step, and screen waits for each
 * step's fragment by tag before its fields are touched. Activity starts are checked through the
 * shadow Application's queue of started intents, which waitForStart drains while it looks for one
 * class. The login field must be set before screen is called.
 */
package com.jalvotia.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.shared.client.ClientConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

/** Sign-in by email or mobile with a password or OTP, the forgotten password, and the guest way in. */
public class SignInTest extends AppTestCase {

    /**
     * The activity under test. screen reads its fragment manager, so screen can only be used after
     * a test or signInWith has assigned it.
     */
    private LoginActivity login;

    /** A member made on the server, with the basic wizard done. */
    private JSONObject member() throws Exception {
        JSONObject client = server.newClient();
        // The email, phone, password and wizard answers set here are what the tests later type in
        // and expect to find in the session and preferences.
        client.put("NAME", "Asha").put("EMAIL", "asha@example.com").put("PHONE", "9876500001")
                .put("password", "Secret@1").put("TRIAL", true).put("createdAt", System.currentTimeMillis())
                .put("wizard", new JSONObject().put("isWizardComplete", 1).put("gender", "Female").put("weightTarget", "60"));
        return client;
    }

    /**
     * Waits for the fragment to exist and be resumed, so its views are inflated and clicks reach
     * live listeners. The unchecked cast leaves the type to the caller; a wrong type fails with
     * ClassCastException where the result is assigned.
     */
    private <T extends Fragment> T screen(String tag) {
        waitUntil(tag, () -> login.getSupportFragmentManager().findFragmentByTag(tag) != null
                && login.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return (T) login.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void signInWith(String emailOrMobile) throws Exception {
        login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        // The already-member link leads from the sign-up screen to the first sign-in step, which
        // takes either an email or a mobile number.
        login.findViewById(R.id.already_member_text_view).performClick();
        SignInMailOrMobileFragment first = screen("SignInMailOrMobileFragment");
        first.mailOrMobileText.setText(emailOrMobile);
        screenshot(login, "sign-in-mail-or-mobile");
        // The tests expect this submit to reach a second step with a password field for an email
        // and an OTP field for a mobile number.
        first.getView().findViewById(R.id.imageButton).performClick();
    }

    /** Waits until an activity of the type is started and returns its intent; other starts are passed over. */
    private Intent waitForStart(Class<?> type) {
        // A one-element array lets the lambda store its result, since a local captured by a lambda
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName(), () -> {
            // Pops started intents until one names the class or the queue is empty. Intents for
            // other components, or with no component, are consumed and lost, so a later check
            // cannot find them. Each poll resumes where the previous one stopped.
            for (Intent next; found[0] == null && (next = shadowOf((Application) context).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void signsInWithEmailAndPassword() throws Exception {
        JSONObject client = member();
        signInWith("asha@example.com");
        SignInPasswordOrOtpFragment second = screen("SignInPasswordOrOtpFragment");
        screenshot(login, "sign-in-password");

        second.passOrOtpText.setText("wrong");
        second.getView().findViewById(R.id.imageButton).performClick();
        // The refusal is read from the screen's message view; contentEquals compares it against
        // the CharSequence that getText returns without converting it.
        waitUntil("refusal", () -> "Invalid password".contentEquals(second.msgTextView.getText()));
        // A wrong password must leave no session, so the retry below starts from a signed-out
        // state.
        assertFalse(session.isLoggedIn());

        second.passOrOtpText.setText("Secret@1");
        second.getView().findViewById(R.id.imageButton).performClick();
        // The matching password must start HomeActivity, and the session then holds this member's
        // server CLIENT_ID.
        Intent home = waitForStart(HomeActivity.class);
        assertTrue(session.isLoggedIn());
        assertEquals(client.getString("CLIENT_ID"), session.getClientId());
        // the profile's answers come back to this new phone
        assertEquals("Female", AppPreference.getString("gender", context));
        assertEquals("60", AppPreference.getString("weightTarget", context));
        // Starts HomeActivity from the very intent the sign-in issued and checks that it builds at
        // least one tab.
        HomeActivity homeActivity = startActivity(HomeActivity.class, home);
        assertTrue(homeActivity.getTabLayout().getTabCount() > 0);
    }

    @Test
    public void signsInWithMobileAndOtp() throws Exception {
        JSONObject client = member();
        signInWith("9876500001");
        SignInPasswordOrOtpFragment second = screen("SignInPasswordOrOtpFragment");
        // A mobile entry makes the server issue an OTP. The test waits for it, then types it into
        // the OTP field, not the password field.
        waitUntil("OTP", () -> server.lastOtp("9876500001") != null);
        second.otpEditTxt.setText(server.lastOtp("9876500001"));
        second.getView().findViewById(R.id.imageButton).performClick();
        waitForStart(HomeActivity.class);
        assertEquals(client.getString("CLIENT_ID"), session.getClientId());
    }

    @Test
    public void returningGoogleUserWithUnfinishedProfileGoesToTheWizard() throws Exception {
        // put returns the same JSONObject, so the member's wizard is replaced by one holding only
        // isWizardComplete 0 and no answers.
        JSONObject client = member().put("wizard", new JSONObject().put("isWizardComplete", 0));
        login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        login.findViewById(R.id.already_member_text_view).performClick();
        SignInMailOrMobileFragment first = screen("SignInMailOrMobileFragment");
        first.getView().findViewById(R.id.login_google_button).performClick();
        // The Google button starts an activity for a result. The test takes that intent and
        // answers it with an account and a success status, as if the user had signed in.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("asha@example.com", "com.google"));
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // With the profile unfinished, the next start must be WizardActivity, and the login
        // activity must be finishing.
        waitForStart(WizardActivity.class);
        assertEquals(client.getString("CLIENT_ID"), session.getClientId());
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgottenPasswordAndTroubleMail() throws Exception {
        JSONObject client = member();
        signInWith("asha@example.com");
        SignInPasswordOrOtpFragment second = screen("SignInPasswordOrOtpFragment");

        second.getView().findViewById(R.id.sign_in_trouble).performClick();
        // The trouble link opens a chooser around an ACTION_SENDTO mail. The mail goes to the
        // support constant, and its subject ends with the entered email.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(ClientConstants.SIGN_IN_TROUBLE_EMAIL_ID, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("asha@example.com"));

        // Asking for a forgotten password replaces the stored password as the screen opens. first
        // keeps that value so the test can prove the resend button replaces it again.
        second.getView().findViewById(R.id.resend_otp_or_forget_password).performClick();
        SignInForgetPassword forget = screen("SignInForgetPassword");
        waitUntil("new password", () -> !"Secret@1".equals(client.optString("password")));
        String first = client.optString("password");
        forget.getView().findViewById(R.id.forget_password_resend).performClick();
        waitUntil("reply", () -> forget.msgTextView.getText().toString().startsWith("A new password has been sent"));
        assertNotEquals(first, client.optString("password"));
        screenshot(login, "sign-in-forgot-password");

        // The mailed password signs in
        forget.getView().findViewById(R.id.forget_password_sign_in).performClick();
        // Returning to sign-in reaches the password step again, and the latest password from the
        // server record is typed.
        SignInPasswordOrOtpFragment again = screen("SignInPasswordOrOtpFragment");
        again.passOrOtpText.setText(client.optString("password"));
        again.getView().findViewById(R.id.imageButton).performClick();
        waitForStart(HomeActivity.class);
    }

    @Test
    public void guestGoesHomeAndBackToLoginForAnAccount() throws Exception {
        login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        // The guest link must start home. The server record found by the session's guest id must
        // carry the guest flag.
        login.findViewById(R.id.guest_login_text_view).performClick();
        Intent home = waitForStart(HomeActivity.class);
        assertTrue(session.isGuestLoggedIn());
        assertTrue(server.findClient("guestLoginId", session.getGuestLoginId()).optBoolean("guest"));

        // The guest's wizard runs over the home screen, which shows once it is done
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        waitForStart(WizardActivity.class);
        AppPreference.putInt("wizard_completed", 1, context);
        // Cycles the activity back to resumed after wizard_completed is set, then waits for the
        // home view holding profile_image to appear.
        controller.pause().stop().restart().start().resume();
        waitUntil("home", () -> controller.get().findViewById(R.id.profile_image) != null);

        // A picture needs an account: the login screen opens, with a way back
        controller.get().findViewById(R.id.profile_image).performClick();
        Intent again = waitForStart(LoginActivity.class);
        LoginActivity second = startActivity(LoginActivity.class, again);
        // Opened from home, the login screen shows a close button and hides the guest option.
        assertEquals(View.VISIBLE, second.findViewById(R.id.close_button).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.guest_login_text_view).getVisibility());
    }
}
