/*
 * Covers new accounts made from LoginActivity. By mobile number, the OTP is first typed wrongly
 * and then delivered as an SMS Retriever broadcast. Google Sign-In is the other route, and a last
 * test checks how the receiver picks a code out of message text. sms builds the broadcast intent
 * that both the full flow and the receiver test feed in, and dialogMessage reads the newest alert.
 * The first test also sets a referrer through playStoreWithReferrer and an FCM token before any
 * session exists, then checks that both reach the server with the new client.
 */
package com.jalvotia.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.receivers.OtpReceivedInterface;
import com.jalvotia.receivers.SmsBroadcastReceiver;
import com.jalvotia.services.FirebaseService;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Sign-up with a mobile number: 105, 103, the OTP screen (typed or read from the SMS), 104. */
public class SignUpTest extends AppTestCase {

    /**
     * Builds the shape of SMS Retriever's broadcast: a SUCCESS status plus the message text under
     * the library's extra keys.
     */
    static Intent sms(String text) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
    }

    /**
     * Returns null when no alert has been shown yet. getMessage gives a CharSequence, so
     * String.valueOf makes it comparable with equals.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void signsUpWithMobileAndOtpFromSms() throws Exception {
        // installed from a link that names the courses screen
        playStoreWithReferrer("COURSES");
        // FCM's token comes before there is a session to send it with
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f62401");
        FirebaseService fcm = Robolectric.buildService(FirebaseService.class).create().get();
        // The token is handed over on the FCM thread before LoginActivity exists, while there is
        // still no session.
        onFcmThread(() -> fcm.onNewToken("fcm-token-24"));
        LoginActivity login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        screenshot(login, "login-sign-up");
        EditText mobile = login.findViewById(R.id.sign_up_mobile);

        // A short number is refused on the screen, before any call
        mobile.setText("98765");
        login.findViewById(R.id.proceed_layout).performClick();
        // With five digits, the proceed button shows a Mobile Number alert, and the server has
        // issued no OTP.
        assertEquals("Mobile Number", dialogMessage());
        assertTrue(server.otps.isEmpty());

        // The tenth digit sends 105, then 103, and opens the OTP screen
        mobile.setText("9876543210");
        // No button is clicked here. Entering the tenth digit must be enough, so the test waits
        // until the OTP fragment is added and the server holds an OTP for the number.
        waitUntil("OTP screen and OTP", () -> login.getSupportFragmentManager().findFragmentByTag("SignUpOTPFragment") != null
                && server.lastOtp("9876543210") != null);
        SignUpOTPFragment otpScreen = (SignUpOTPFragment) login.getSupportFragmentManager().findFragmentByTag("SignUpOTPFragment");
        screenshot(login, "login-sign-up-otp");

        // A wrong OTP is refused with the server's message
        otpScreen.signUpOTP.setText("0000");
        otpScreen.getView().findViewById(R.id.imageButton).performClick();
        // The wrong code must show the server's Invalid OTP text and create no client for the
        // number.
        waitUntil("refusal", () -> "Invalid OTP".equals(dialogMessage()));
        assertNull(server.findClient("PHONE", "9876543210"));

        // The SMS Retriever delivers the code; the screen signs up and the wizard starts
        context.sendBroadcast(sms("<#> Greetings! " + server.lastOtp("9876543210") + " is your code"));
        waitUntil("wizard", () -> {
            // peek leaves the started intent in the queue, unlike the sign-in tests, which drain
            // it.
            Intent next = shadowOf((Application) context).peekNextStartedActivity();
            return next != null && WizardActivity.class.getName().equals(next.getComponent().getClassName());
        });
        JSONObject client = server.findClient("PHONE", "9876543210");
        assertNotNull(client);
        waitUntil("client data", () -> client.optString("CLIENT_ID").equals(session.getClientId()));
        waitUntil("device registered", () -> client.has("devices"));
        JSONObject devices = client.getJSONObject("devices");
        // devices is keyed by a device id; the first entry's registration_id must be the token
        // received before sign-up.
        assertEquals("fcm-token-24", devices.getJSONObject(devices.keys().next()).getString("registration_id"));
        // the referrer went with the sign-up, and home, once the wizard is done, opens the screen it names
        assertEquals("COURSES", client.getString("referrer"));
        AppPreference.putInt("wizard_completed", 1, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // coursePage is checked straight after the start, so home must add it while it is being
        // created.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("coursePage"));
    }

    @Test
    public void signsUpWithGoogleWhereTruecallerIsUnusable() throws Exception {
        LoginActivity login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        // The alternative phone-login button is gone in this environment, which leaves the Google
        // button and the already-member link.
        assertEquals(View.GONE, login.findViewById(R.id.login_truecaller_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_google_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.already_member_text_view).getVisibility());

        // Google Sign-In's screen answers with the account, handed back as the host does
        login.findViewById(R.id.google_sign_txt).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("ravi@example.com", "com.google"));
        Intent result = new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);
        waitUntil("wizard", () -> {
            Intent next = shadowOf((Application) context).peekNextStartedActivity();
            return next != null && WizardActivity.class.getName().equals(next.getComponent().getClassName());
        });
        JSONObject client = server.findClient("EMAIL", "ravi@example.com");
        // The server records the Google route in the new client's source field.
        assertEquals("google", client.getString("source"));
        waitUntil("client data", () -> client.optString("CLIENT_ID").equals(session.getClientId()));
    }

    @Test
    public void smsOtpIsTheFirstFourDigitRun() {
        // Collects every callback in order, timeouts included, so the assert shows both what
        // arrived and what did not.
        List<String> got = new ArrayList<>();
        SmsBroadcastReceiver receiver = new SmsBroadcastReceiver();
        receiver.setOnOtpListeners(new OtpReceivedInterface() {
            @Override
            public void onOtpReceived(String otp) {
                got.add(otp);
            }

            @Override
            public void onOtpTimeout() {
                got.add("timeout");
            }
        });
        // In "Order 123456 code 4821, not 7777", the six-digit run is skipped, 4821 is taken, and
        // 7777 is never reported. The second message has runs of two and six digits only, so it
        // produces no callback at all, not even a timeout.
        receiver.onReceive(context, sms("<#> Order 123456 code 4821, not 7777"));
        receiver.onReceive(context, sms("<#> no code here 12 345678"));
        assertEquals(List.of("4821"), got);
    }
}
