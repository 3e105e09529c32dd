/*
 * Calls MainController actions by number through the test base's call helper and checks the Bundle
 * each reply arrives in, using the server's own records as the other side of the comparison. The
 * account test runs a single sequence for one number: the existence check before and after
 * sign-up, an OTP request, a wrong and then a right OTP, and password login. The other tests sign
 * up first and check one area each: BMI and language, content reads, challenge days, coins, and
 * images. Replies hold raw text under data, which the tests parse as JSON, or else a serialized
 * LoginStatusData or bytes.
 */
package com.jalvotia.models.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.jalvotia.models.tos.LoginStatusData;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.json.JSONObject;
import org.junit.Test;

/** MainController's actions reach the replacement server through MainDao, and the replies come back as the screens read them. */
public class MainDaoTest extends AppTestCase {

    @Test
    public void accountCallsSignUpLogInAndRefuseWrongOtpOrPassword() throws Exception {
        // Before any sign-up the check answers failure; after the successful 104 below it answers
        // success.
        assertEquals("failure", call(105, map("mobile", "9876500001")).getString("data"));
        Bundle otp = call(103, map("mobile", "9876500001"));
        assertEquals(103, otp.getInt("what"));
        // Action 103 leaves the server's latest OTP in the session, and the reply's what key
        // echoes the action number.
        assertEquals(server.lastOtp("9876500001"), session.getOTP());

        // A wrong OTP returns a non-empty error string under data instead of a LoginStatusData.
        Bundle wrong = call(104, map("email", "", "phone", "9876500001", "otp", "0000", "password", "x", "is_call_me", false));
        assertFalse(wrong.getSerializable("data") instanceof LoginStatusData);
        assertFalse(wrong.getString("data").isEmpty());

        String code = server.lastOtp("9876500001");
        // The right code, with Temp@ followed by the code as the password, signs up; success also
        // stores a session cookie starting with SESSION=.
        Bundle ok = call(104, map("email", "", "phone", "9876500001", "otp", code, "password", "Temp@" + code, "is_call_me", false));
        LoginStatusData data = (LoginStatusData) ok.getSerializable("data");
        assertTrue(data.isStatus());
        assertTrue(session.getSessionCookie().startsWith("SESSION="));
        assertEquals("success", call(105, map("mobile", "9876500001")).getString("data"));

        // Logging in with the mobile number as email and a wrong password is refused; after a
        // fresh 103, the newest OTP works as the password and returns the same client id as
        // sign-up.
        Bundle refused = call(106, map("email", "9876500001", "password", "0000"));
        assertFalse(((LoginStatusData) refused.getSerializable("data")).isStatus());
        call(103, map("mobile", "9876500001"));
        Bundle login = call(106, map("email", "9876500001", "password", server.lastOtp("9876500001")));
        assertEquals(data.getClientId(), ((LoginStatusData) login.getSerializable("data")).getClientId());
    }

    @Test
    public void profileCallsKeepBmiAndLanguage() throws Exception {
        JSONObject client = signUp("9876500002", false);
        JSONObject bmi = new JSONObject(call(132, map("weight", "80", "height", "5.9")).getString("data"));
        // Weight 80 and height 5.9 must give a BMI within 0.6 either side of 26.
        assertEquals(26.0, bmi.getDouble("BMI"), 0.6);
        call(187, map("preferredAppLanguage", "Hindi"));
        // The language set through 187 is checked on the server record under preferredLanguage.
        assertEquals("Hindi", server.client(client.getString("CLIENT_ID")).optString("preferredLanguage"));
    }

    @Test
    public void contentReadsAnswerForTheClient() throws Exception {
        signUp("9876500003", false);
        JSONObject home = new JSONObject(call(157, map()).getString("data"));
        // For a fresh client both reads need only return a non-empty data object or array.
        assertTrue(home.getJSONObject("data").length() > 0);
        JSONObject courses = new JSONObject(call(152, map()).getString("data"));
        assertTrue(courses.getJSONArray("data").length() > 0);
    }

    @Test
    public void challengeEnrolStartsDayOneAndCompletingItOpensTheNext() throws Exception {
        signUp("9876500004", false);
        // Enrolling in 7DC returns challenge 1; completing day 2 before day 1 answers id 0, and
        // only after day 1 is complete does enrolling in day 2 return 2.
        JSONObject enrolled = new JSONObject(call(161, map("challenge_type", "7DC")).getString("data"));
        assertEquals(1, enrolled.getInt("challenge_id"));
        JSONObject locked = new JSONObject(call(163, map("challengeId", "2", "status", "complete", "activity_data", "")).getString("data"));
        assertEquals(0, locked.getInt("challenge_id"));
        call(163, map("challengeId", "1", "status", "complete", "activity_data", ""));
        JSONObject next = new JSONObject(call(163, map("challengeId", "2", "status", "enrolled", "activity_data", "")).getString("data"));
        assertEquals(2, next.getInt("challenge_id"));
    }

    @Test
    public void coinsAreEarnedAndRedeemingMoreThanTheBalanceIsRefused() throws Exception {
        signUp("9876500005", false);
        // Redeeming 5000 coins with none earned fails; one coin event then gives a positive
        // total_earned in the history.
        JSONObject refused = new JSONObject(call(169, map("coins", "5000")).getString("data"));
        assertEquals("failure", refused.getString("status"));
        call(172, map("coin_type_id", "23", "comment", "first"));
        JSONObject history = new JSONObject(call(166, map()).getString("data"));
        assertTrue(history.getInt("total_earned") > 0);
    }

    @Test
    public void picturesAreUploadedAndShareImagesComeBackAsPng() throws Exception {
        signUp("9876500006", false);
        // The share image for female comes back as bytes that BitmapFactory decodes; a null bitmap
        // would mean they are not an image.
        byte[] png = call(141, map("gender", "female")).getByteArray("data");
        assertNotEquals(null, BitmapFactory.decodeByteArray(png, 0, png.length));
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        // The 8x8 upload is checked only through the imageuploadstatus preference turning true,
        // which is waited for because it is set after the call returns.
        call(112, map("profile_image_bitmap", photo));
        waitUntil("upload kept", () -> AppPreference.getBoolean("imageuploadstatus", context));
    }
}
