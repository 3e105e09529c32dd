/*
 * Carries out the app's server calls. Each public method picks an HTTP method, a path and a Reply;
 * send runs request on AsyncTask's thread pool, then lets the Reply turn the Response into a
 * Bundle posted to uiHandler with what set to the action id. request builds the URL, attaches the
 * stored session cookie, writes the body, and collects the status, the Set-Cookie headers and the
 * body. A skipped or failed request leaves code 0, which every Reply reads as failure. Login,
 * sign-up and guest login store the returned cookies through keepSessionCookie, so later calls
 * carry them, and all reply parsing happens on the pool thread.
 */
package com.jalvotia.models.daos;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvotia.activities.TWApp;
import com.jalvotia.models.json.JsonHandler;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every server call of MainController. Each method sends one request to Utility.getServerURI()
 * plus its path on a background thread and answers on uiHandler with what = actionId and a Bundle
 * in the form the screens read. Without network, or when the server fails, the Bundle carries an
 * empty "data" (or none for the image calls) so the callers show their error.
 */
public class MainDao {
    /**
     * Shared by all calls: request reads the session cookie from it and keepSessionCookie writes
     * it, both on pool threads.
     */
    public final SessionManager session = new SessionManager(TWApp.appContext);

    /** What came back: code 0 and no body when no reply arrived. */
    private static class Response {
        /**
         * Holds the HTTP status, or 0 when no request was made or it threw before getResponseCode
         * returned.
         */
        int code;
        byte[] body = new byte[0];
        List<String> cookies = new ArrayList<>();

        /**
         * Only 2xx counts. Bodies of 3xx and 4xx replies are still read, but text() and json()
         * ignore them.
         */
        boolean ok() {
            return code >= 200 && code < 300;
        }

        String text() {
            return ok() ? new String(body, StandardCharsets.UTF_8) : "";
        }

        JSONObject json() {
            try {
                // Returns null for any non-2xx reply and for a body that is not a JSON object,
                // such as an array or plain text.
                return ok() ? new JSONObject(text()) : null;
            } catch (Exception e) {
                return null;
            }
        }

        /** The name=value parts of the Set-Cookie headers, joined for a Cookie header. */
        String cookie() {
            StringBuilder sb = new StringBuilder();
            for (String cookie : cookies) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                // Keeps what comes before the first semicolon, so "sid=abc; Path=/; HttpOnly" and
                // "lang=en" give "sid=abc; lang=en".
                sb.append(cookie.split(";")[0].trim());
            }
            return sb.toString();
        }
    }

    /**
     * Turns a Response into the Bundle fields a screen reads. If it throws, send still posts
     * whatever was put before the throw.
     */
    private interface Reply {
        void put(Bundle bundle, Response response) throws Exception;
    }

    // "data" is the body; "status" tells whether the server answered
    private static final Reply TEXT = (bundle, response) -> {
        // A non-2xx reply, or none, gives an empty "data" and "status" failure; a 500 with an
        // error page also yields an empty string.
        bundle.putString("data", response.text());
        bundle.putString("status", response.ok() ? "success" : "failure");
    };

    // "data" is the "status" field of the body ("success" when done)
    private static final Reply STATUS = (bundle, response) -> {
        JSONObject json = response.json();
        // A 2xx reply whose body is not a JSON object gives an empty "data" but "status" success.
        bundle.putString("data", json == null ? "" : json.optString("status"));
        bundle.putString("status", response.ok() ? "success" : "failure");
    };

    // "data" is the image the server drew
    private static final Reply IMAGE = (bundle, response) -> {
        // On any failure no "data" is put, so callers find the key missing rather than empty.
        if (response.ok() && response.body.length > 0) {
            bundle.putByteArray("data", response.body);
        }
    };

    /**
     * get and post cover calls without an upload; the upload calls go straight to send.
     */
    private void get(int actionId, Handler uiHandler, String path, Map extraData, Reply reply) {
        send(actionId, uiHandler, "GET", path, extraData, null, reply);
    }

    private void post(int actionId, Handler uiHandler, String path, Map extraData, Reply reply) {
        send(actionId, uiHandler, "POST", path, extraData, null, reply);
    }

    /**
     * Runs the request on the pool and sends the reply. upload, when given, is read there and is
     * the request body, extraData then going in the query.
     */
    private void send(final int actionId, final Handler uiHandler, final String method, final String path,
                      final Map extraData, final Upload upload, final Reply reply) {
        // The whole round trip, reply parsing included, runs off the main thread; only the Message
        // crosses to uiHandler's thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Response response = new Response();
            // A null path (a link missing from extraData, or no Bitmap for the profile photo) or
            // no network skips the request, leaving code 0 so the Reply builds its failure Bundle.
            // upload.bytes() is called only here, so a file read error is logged like a network
            // one.
            if (path != null && !Utility.isOffline(TWApp.appContext)) {
                try {
                    request(response, method, path, extraData, upload == null ? null : upload.bytes());
                } catch (Exception e) {
                    Log.e("MainDao", "request " + actionId + " failed", e);
                }
            }
            Bundle bundle = new Bundle();
            try {
                // Reply errors are caught so that a message is posted for every call, even when
                // its Bundle is only partly filled.
                reply.put(bundle, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // what carries the action id, which the screens' handlers match on.
            Message msg = Message.obtain(uiHandler, actionId);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        });
    }

    private interface Upload {
        byte[] bytes() throws IOException;
    }

    private static String encode(Map extraData) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (extraData != null) {
            for (Object key : extraData.keySet()) {
                Object value = extraData.get(key);
                if (value == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private void request(Response response, String method, String path, Map extraData, byte[] upload) throws IOException {
        // Server-supplied links (enroll_url, callback_url) may already be whole URLs.
        String address = path.startsWith("http") ? path : Utility.getServerURI() + path;
        String params = encode(extraData);
        // GET always carries the parameters in the query, and so does a POST with an upload,
        // because its body is the upload. A plain POST sends them as the form body.
        boolean inQuery = "GET".equals(method) || upload != null;
        if (inQuery && !params.isEmpty()) {
            // A path that already has a query, as a server-supplied link may, gets "&" instead of
            // a second "?".
            address += (address.contains("?") ? "&" : "?") + params;
        }
        // openConnection does not connect yet, so the timeouts and headers below must be set
        // before getOutputStream or getResponseCode.
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setConnectTimeout(Utility.SERVER_TIMEOUT);
        con.setReadTimeout(Utility.SERVER_TIMEOUT);
        con.setRequestMethod(method);
        // The cookie is sent on every call once a login, sign-up or guest login has stored it.
        String cookie = session.getSessionCookie();
        if (cookie != null && !cookie.isEmpty()) {
            con.setRequestProperty("Cookie", cookie);
        }
        if ("POST".equals(method)) {
            // Raw upload bytes go as application/octet-stream; otherwise the encoded parameters,
            // possibly empty, are the form body.
            byte[] body = upload != null ? upload : params.getBytes(StandardCharsets.UTF_8);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", upload != null ? "application/octet-stream"
                    : "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body);
            out.close();
        }
        // Sends the request if it was not sent yet and waits for the status. A timeout or
        // connection failure throws here and reaches send's catch.
        response.code = con.getResponseCode();
        for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
            // Header names are compared ignoring case, and the status line's null key never
            // matches.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                response.cookies.addAll(header.getValue());
            }
        }
        // Below 400 the body comes from getInputStream, otherwise from getErrorStream, which can
        // be null when the server sent no body.
        InputStream in = response.code < 400 ? con.getInputStream() : con.getErrorStream();
        if (in != null) {
            response.body = readAll(in);
        }
        con.disconnect();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at end of stream, where read returns -1.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Upload file(final Object path) {
        // The file is opened only when send calls bytes() on the pool thread, so a missing file
        // surfaces as a logged request failure.
        return () -> readAll(new FileInputStream(new File(String.valueOf(path))));
    }

    /** Keeps the session cookie the server set at login or sign-up, for every later call. */
    private void keepSessionCookie(Response response) {
        String cookie = response.cookie();
        // An empty result, when the reply set no cookies, leaves the stored cookie unchanged
        // rather than clearing it.
        if (!cookie.isEmpty()) {
            session.editor.putString(SessionManager.KEY_SESSION_COOKIE, cookie);
            // commit writes before returning, so any request started after this reply sees the new
            // cookie.
            session.editor.commit();
        }
    }

    private static String value(Map extraData, String key) {
        Object value = extraData == null ? null : extraData.get(key);
        // A missing key or null map gives null, which for a link makes send skip the request.
        return value == null ? null : String.valueOf(value);
    }

    // Account

    /** The reply carries the code as the phone would receive it; the OTP screens pre-fill it. */
    public void postOTPData(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/sendOtp", extraData, (bundle, response) -> {
            TEXT.put(bundle, response);
            JSONObject json = response.json();
            // The code is kept only when the server reports success and sends a non-empty otp.
            if (json != null && "success".equals(json.optString("status")) && !json.optString("otp").isEmpty()) {
                session.setOTP(json.optString("otp"));
            }
        });
    }

    /**
     * Adds referrer_code to the caller's own map before posting, so the map passed in must be
     * non-null and writable.
     */
    public void postSignUpData(int actionId, Handler uiHandler, Map extraData) {
        // The Play install referrer LoginActivity keeps goes with every sign-up
        extraData.put("referrer_code", AppPreference.getString("referrer_code", TWApp.appContext));
        post(actionId, uiHandler, "/m/signUp", extraData, (bundle, response) -> {
            JSONObject json = response.json();
            // STATUS true means the account was made: the cookie is kept and "data" holds what
            // JsonHandler.getLoginStatus builds, a Serializable rather than a string.
            if (json != null && json.optBoolean("STATUS")) {
                keepSessionCookie(response);
                bundle.putSerializable("data", new JsonHandler().getLoginStatus(json));
            } else if (json != null) {
                // A known Google account is signed in to its client.
                if (json.optInt("EMAIL_COUNT") == 1) {
                    keepSessionCookie(response);
                }
                // Any other JSON reply gives the server's message in "data" plus the flags the
                // sign-up screen branches on. A missing or non-JSON body gives an empty "data".
                bundle.putString("data", json.optString("message"));
                bundle.putBoolean("is_number_present", json.optBoolean("is_number_present"));
                bundle.putInt("EMAIL_COUNT", json.optInt("EMAIL_COUNT"));
                bundle.putString("CLIENT_ID", json.optString("CLIENT_ID"));
            } else {
                bundle.putString("data", "");
            }
        });
    }

    public void getVerifyExistence(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/verifyExistence", extraData, (bundle, response) -> {
            JSONObject json = response.json();
            // "data" is the body's status field, or empty when the reply was not a 2xx JSON
            // object. Unlike STATUS, no "status" key is set.
            bundle.putString("data", json == null ? "" : json.optString("status"));
            // msg is copied only when the body has it, so callers can test for the key.
            if (json != null && json.has("msg")) {
                bundle.putString("msg", json.optString("msg"));
            }
        });
    }

    public void postVerifyCode(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/verifyOtp", extraData, TEXT);
    }

    public void postLoginData(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/login", extraData, (bundle, response) -> {
            JSONObject json = response.json();
            // Without a STATUS field, or with no JSON at all, the Bundle stays empty. The login
            // status is passed on whether STATUS is true or false, but the cookie is kept only on
            // true.
            if (json != null && json.has("STATUS")) {
                if (json.optBoolean("STATUS")) {
                    keepSessionCookie(response);
                }
                bundle.putSerializable("data", new JsonHandler().getLoginStatus(json));
                bundle.putString("message", json.optString("message"));
            }
        });
    }

    public void getForgetPassword(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/forgotPassword", extraData, TEXT);
    }

    public void postProfileUpdate(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/updateProfile", extraData, (bundle, response) -> {
            JSONObject json = response.json();
            // Only the message field is passed on; a failed request gives an empty string.
            bundle.putString("data", json == null ? "" : json.optString("message"));
        });
    }

    public void getLoginWithToken(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/loginWithToken", extraData, TEXT);
    }

    public void postGuestLogin(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/guestLogin", extraData, (bundle, response) -> {
            // The cookie is kept on any 2xx reply, whatever the body says.
            if (response.ok()) {
                keepSessionCookie(response);
            }
            TEXT.put(bundle, response);
        });
    }

    public void getVerifyPhone(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/verifyPhone", extraData, TEXT);
    }

    // Profile

    /** Sends the picture as PNG; once it is kept the screens stop uploading it again. */
    public void postProfilePhoto(int actionId, Handler uiHandler, Map extraData) {
        // Anything other than a Bitmap makes the path null, so the request is skipped and the cast
        // inside upload never runs.
        final Object bitmap = extraData == null ? null : extraData.get("profile_image_bitmap");
        // The bitmap is compressed on the pool thread when send asks for the bytes; PNG is
        // lossless, so the quality of 100 has no effect.
        Upload upload = () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        };
        send(actionId, uiHandler, "POST", bitmap instanceof Bitmap ? "/m/profilePhoto" : null, null, upload,
                (bundle, response) -> {
                    TEXT.put(bundle, response);
                    JSONObject json = response.json();
                    if (json != null && "success".equals(json.optString("status"))) {
                        // The flag is set only on a success status in a 2xx JSON reply; nothing
                        // here clears it.
                        AppPreference.putBoolean("imageuploadstatus", true, TWApp.appContext);
                    }
                });
    }

    public void postBmiDetails(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/bmi", extraData, TEXT);
    }

    public void postGoalBanners(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/goals", extraData, TEXT);
    }

    public void getGoalBanners(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/goals", extraData, TEXT);
    }

    public void postPreferredLanguage(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/preferredLanguage", extraData, TEXT);
    }

    public void postSubtitleLanguage(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/subtitleLanguage", extraData, TEXT);
    }

    public void getClientReminders(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/reminders", extraData, TEXT);
    }

    /**
     * The server answers with the whole reminder list, the reply of 194, and the reminder screens
     * handle it under 194.
     */
    public void postClientReminders(int actionId, Handler uiHandler, Map extraData) {
        post(194, uiHandler, "/m/reminders", extraData, TEXT);
    }

    public void postUpdateCert(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/certificate", extraData, TEXT);
    }

    public void getAppointmentDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/appointmentDetails", extraData, TEXT);
    }

    public void getClientHabits(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/clientHabits", extraData, TEXT);
    }

    public void getClientAchievement(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/clientAchievement", extraData, TEXT);
    }

    // Content

    public void getSearchSuggestion(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/searchSuggestion", extraData, (bundle, response) -> {
            ArrayList<String> suggestions = new ArrayList<>();
            if (response.ok()) {
                // A 2xx body that is not a JSON array throws here, and send then posts the message
                // with no "data". A failed request gives an empty list.
                JSONArray array = new JSONArray(response.text());
                for (int i = 0; i < array.length(); i++) {
                    suggestions.add(array.optString(i));
                }
            }
            bundle.putStringArrayList("data", suggestions);
        });
    }

    public void getSyncQuestions(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/tips", extraData, TEXT);
    }

    public void getPendingVideos(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/pendingVideos", extraData, TEXT);
    }

    public void getMyPlanDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/myPlan", extraData, TEXT);
    }

    public void getTrialCourseDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/trialCourse", extraData, TEXT);
    }

    public void getLearnDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/learn", extraData, TEXT);
    }

    public void postEnrollDetails(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/enrollTrial", extraData, STATUS);
    }

    public void getLittleVoiceDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/littleVoice", extraData, TEXT);
    }

    public void postLittleVoiceAnswer(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/littleVoice", extraData, TEXT);
    }

    public void getLabDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/labDetails", extraData, TEXT);
    }

    public void getDietPlanDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/dietAlert", extraData, TEXT);
    }

    public void getArticlesDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/articles", extraData, TEXT);
    }

    /** enrollUrl is the whole enrolment link of the course. */
    // Without an enrollUrl the enroll screen enrols in course 1, whose page it then opens.
    public void postCourseEnroll(int actionId, Handler uiHandler, Map extraData) {
        String enrollUrl = value(extraData, "enrollUrl");
        // extraData itself is not sent; the link alone selects the course.
        post(actionId, uiHandler, enrollUrl != null ? enrollUrl : "/m/courses/enroll/1", null, STATUS);
    }

    public void getNutriImages(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/nutriImages", extraData, TEXT);
    }

    public void getSuperFoodDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/superFoodDetails", extraData, TEXT);
    }

    public void getAllCourseDetails(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/courses", extraData, TEXT);
    }

    public void postHealthTipsAlert(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/healthTipsAlert", extraData, TEXT);
    }

    public void getVideoConsultation(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/videoConsultation", extraData, TEXT);
    }

    /** enroll_url is the whole enrolment link of the course. */
    public void postDiabetesCourse(int actionId, Handler uiHandler, Map extraData) {
        // A missing enroll_url makes the path null, so no request is made and the reply carries an
        // empty "data" with status failure.
        post(actionId, uiHandler, value(extraData, "enroll_url"), null, TEXT);
    }

    public void getHomePage(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/homePage", extraData, TEXT);
    }

    public void getHomeStories(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/homeStories", extraData, TEXT);
    }

    public void getSuperFoods(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/superFoods", extraData, TEXT);
    }

    public void getReferralLeaderBoard(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/referralLeaderBoard", extraData, TEXT);
    }

    public void getInviteFriendText(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/inviteFriendText", extraData, TEXT);
    }

    public void getConsultationCondition(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/consultationCondition", extraData, TEXT);
    }

    /** bootcampUrl is the bootcamp link the course list gave. */
    public void getBootCampInfo(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, value(extraData, "bootcampUrl"), null, TEXT);
    }

    public void getDiabetesInfo(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/diabetesInfo", extraData, TEXT);
    }

    public void getBootCampOneTime(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/bootcampOneTime", extraData, TEXT);
    }

    public void getDiabetesOneTime(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/diabetesOneTime", extraData, STATUS);
    }

    public void getWebinarInfo(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/webinarInfo", extraData, TEXT);
    }

    public void getEnrolledCourse(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/enrolledCourse", extraData, TEXT);
    }

    public void getBootCampUpgradeNudge(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/bootcampNudge", extraData, TEXT);
    }

    public void getVideoCourseBanner(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/videoCourseBanner", extraData, TEXT);
    }

    public void getMainPageBanner(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/mainBanners", extraData, TEXT);
    }

    /** courseUrl is the callback link of the diabetes course. */
    public void getDayWiseDRC(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, value(extraData, "courseUrl"), null, TEXT);
    }

    /** The reply repeats the purchase flag that was sent. */
    public void getContentLockDetails(int actionId, Handler uiHandler, Map extraData) {
        // The flag is read before the request, so the echo does not depend on the reply. Only
        // "true", in any case, parses to true, and a missing value gives false.
        final boolean purchase = Boolean.parseBoolean(value(extraData, "purchase"));
        get(actionId, uiHandler, "/m/contentLock", extraData, (bundle, response) -> {
            TEXT.put(bundle, response);
            bundle.putBoolean("purchase", purchase);
        });
    }

    // Challenge

    /** courseUrl is the callback link of the challenge course. */
    public void getHomePageBanner(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, value(extraData, "courseUrl"), null, TEXT);
    }

    public void getDayWiseChallenge(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/challengeDay", extraData, TEXT);
    }

    public void postEnrollForChallenge(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/challengeEnroll", extraData, TEXT);
    }

    public void postVideoPlayedDuration(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/videoProgress", extraData, TEXT);
    }

    public void postUpdateChallengeActivity(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/challengeActivity", extraData, TEXT);
    }

    public void postVideoRating(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/videoRating", extraData, TEXT);
    }

    public void postChallengeRating(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/challengeRating", extraData, TEXT);
    }

    public void getWhyFromCommunity(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/community/whys", extraData, TEXT);
    }

    public void getStoriesFromCommunity(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/community/stories", extraData, TEXT);
    }

    public void getMessagesForChallenge(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/challengeMessages", extraData, TEXT);
    }

    // Coins and shop

    public void getCoinHistory(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/coins", extraData, TEXT);
    }

    public void getCouponCode(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/coins/redeem", extraData, TEXT);
    }

    public void postCoinEarned(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/coins/earn", extraData, TEXT);
    }

    public void getJWTLogin(int actionId, Handler uiHandler, Map extraData) {
        // The url is read now and handed back with the reply, so the handler knows which store
        // page to open.
        post(actionId, uiHandler, "/m/shop/login", extraData, shopReply(value(extraData, "url")));
    }

    public void getJWTSignUp(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/shop/signup", extraData, shopReply(value(extraData, "url")));
    }

    /** Keeps the shop's cookies for the store page and repeats the page url that was sent. */
    private Reply shopReply(final String url) {
        return (bundle, response) -> {
            TEXT.put(bundle, response);
            bundle.putString("url", url);
            JSONObject json = response.json();
            // Shop cookies are stored only for a 2xx JSON reply with success true that set at
            // least one cookie. They go to AppPreference, not to the session cookie that request
            // sends.
            if (json != null && json.optBoolean("success") && !response.cookie().isEmpty()) {
                AppPreference.putString("shopCookies", response.cookie(), TWApp.appContext);
            }
        };
    }

    // Pictures

    public void getExerciseImage(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/shareImage/exercise", extraData, IMAGE);
    }

    public void getPositiveImage(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/shareImage/positive", extraData, IMAGE);
    }

    public void getStopMedicineImage(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/shareImage/stopMedicine", extraData, IMAGE);
    }

    /** Uploads the picture file for its date; the reply repeats for_date. */
    public void postTransformationPics(int actionId, Handler uiHandler, Map extraData) {
        final String forDate = value(extraData, "for_date");
        Map<String, String> query = new HashMap<>();
        // for_date goes in the query because the request body is the raw file.
        query.put("for_date", forDate);
        send(actionId, uiHandler, "POST", "/m/transformationPics", query, file(value(extraData, "uploadFile")),
                forDateReply(forDate));
    }

    public void getTransformationPics(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/transformationPics", extraData, TEXT);
    }

    public void getTransformationJourney(int actionId, Handler uiHandler, Map extraData) {
        get(actionId, uiHandler, "/m/transformationJourney", extraData, TEXT);
    }

    public void postTransformationAchievement(int actionId, Handler uiHandler, Map extraData) {
        post(actionId, uiHandler, "/m/transformationAchievement", extraData, TEXT);
    }

    public void postDeleteTransformPics(int actionId, Handler uiHandler, Map extraData) {
        final String forDate = value(extraData, "for_date");
        // Here for_date travels in the form body with the rest of extraData, and forDateReply
        // echoes it.
        post(actionId, uiHandler, "/m/transformationPics/delete", extraData, forDateReply(forDate));
    }

    /** STATUS, repeating the picture's for_date that was sent. */
    private static Reply forDateReply(final String forDate) {
        return (bundle, response) -> {
            STATUS.put(bundle, response);
            // Echoing the date tells the handler which picture the reply is for without keeping
            // its own record.
            bundle.putString("for_date", forDate);
        };
    }

    /** Uploads a chat attachment; the reply gives its file_url. */
    public void postChatFile(int actionId, Handler uiHandler, Map extraData) {
        Map<String, String> query = new HashMap<>();
        // A missing fileName is dropped by encode, which leaves the query empty.
        query.put("fileName", value(extraData, "fileName"));
        send(actionId, uiHandler, "POST", "/m/chatFile", query, file(value(extraData, "uploadFile")), TEXT);
    }
}
