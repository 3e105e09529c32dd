/*
 * Tests the consultation screens that HomeActivity opens, both of which show server pages in a
 * WebView. Robolectric's WebView loads nothing, so the open helper fetches the same pages over
 * HttpURLConnection. The test then hands the resulting URLs or requests to the view's
 * WebViewClient or WebChromeClient by hand. Each test signs up its own client and sets the wizard
 * preference before starting HomeActivity.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.jalvotia.controllers.R;
import com.jalvotia.fragments.VideoConsultationFragment;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The video consultation screen and the free consultation page, opened from HomeActivity. */
public class ConsultationJobsTest extends AppTestCase {

    /** What the page's web view does with a link or a form: the reply's body, or where it redirects. */
    private String open(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply can be returned as its Location, which is
        // where the web view would go next.
        c.setInstanceFollowRedirects(false);
        // A non-null form makes this a POST of the url-encoded string; the stream is closed before
        // the response code is read.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // Integer division groups statuses by their hundred: 302 / 100 is 3, while 200 / 100 is 2
        // and reads the body.
        if (c.getResponseCode() / 100 == 3) {
            return c.getHeaderField("Location");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    @Test
    public void freeConsultationIsBookedOnItsPage() throws Exception {
        JSONObject client = signUp("9876500163", false);
        String cid = client.getString("CLIENT_ID");
        AppPreference.putInt("wizard_completed", 7, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // The consultation address arrives from the server asynchronously, so the test waits for
        // it before choosing the consultation item.
        waitUntil("consultation address", () -> !android.text.TextUtils.isEmpty(AppPreference.getString("consultationUrl", context)));

        home.onFragmentInteraction("consultation");
        // The item starts HomeVideoActivity through an intent, which the test takes from the
        // application's queue and starts itself.
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(HomeVideoActivity.class.getName(), next.getComponent().getClassName());
        HomeVideoActivity video = startActivity(HomeVideoActivity.class, next);
        WebView web = video.findViewById(R.id.main_web_view);
        String page = server.url() + "/m/page/consultation/" + cid;
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The served page must link to this client's booking page, the step a user would take
        // next.
        assertTrue(open(page, null).contains("href=\"" + server.url() + "/consultation/book/" + cid + "\""));

        // The booking page's form, filled in and sent, leads to the thank-you page
        assertTrue(open(server.url() + "/consultation/book/" + cid, null).contains("/save/consultation/" + cid));
        // Posting the form returns the redirect target rather than a page, because open does not
        // follow redirects.
        String thanks = open(server.url() + "/save/consultation/" + cid, "date=2030-01-15&slot=Evening&phone=9876500163");
        assertEquals(server.url() + "/consultation/thankyou/" + cid, thanks);
        // The thank-you URL is passed to the view's client as if the page had navigated there; the
        // client responds by showing Next and hiding the back image.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, thanks);
        assertEquals(View.VISIBLE, video.nextTextView.getVisibility());
        assertEquals(View.INVISIBLE, video.backImageView.getVisibility());
        JSONObject booked = server.client(cid).getJSONObject("webForms").getJSONObject("consultation");
        assertEquals("Evening", booked.getString("slot"));
        screenshot(video, "consultation-thanks");

        video.nextTextView.performClick();
        // Next records isFromSkip and finishes the activity.
        assertTrue(AppPreference.getBoolean("isFromSkip", context));
        assertTrue(video.isFinishing());
    }

    @Test
    public void videoConsultationGrantsCameraOnlyToItsPage() throws Exception {
        String cid = signUp("9876500164", true).getString("CLIENT_ID");
        AppPreference.putInt("wizard_completed", 7, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // The More menu's row (154): with no consultation booked it offers the booking
        home.onFragmentInteraction("moreScreen");
        tapRow(home, "moreScreen", "videoConsultation");
        waitUntil("booking alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You don't have any consultation. Please book free consultation",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button closes the alert. Posting the form straight to the server then books
        // a consultation, so the second tap opens the video screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        open(server.url() + "/save/consultation/" + cid, "date=2030-01-15&slot=Morning&phone=9876500164");
        tapRow(home, "moreScreen", "videoConsultation");
        waitUntil("video consultation", () -> home.getSupportFragmentManager().findFragmentByTag("videoConsultationFragment") != null);
        runFor(300);
        String page = server.url() + "/m/page/videoConsultation/" + cid;
        // The served page must carry the booked date and slot.
        assertTrue(open(page, null).contains("on 2030-01-15 (Morning)"));
        VideoConsultationFragment fragment = (VideoConsultationFragment) home.getSupportFragmentManager()
                .findFragmentByTag("videoConsultationFragment");
        WebView web = fragment.getView().findViewById(R.id.web_view);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        String[] granted = new String[1];
        boolean[] denied = new boolean[1];
        // A minimal PermissionRequest that always asks for video capture from the given origin.
        // grant stores the first resource granted and deny sets a flag, so the test can see which
        // one the chrome client chose.
        class Request extends PermissionRequest {
            final Uri origin;

            Request(String origin) {
                this.origin = Uri.parse(origin);
            }

            @Override
            public Uri getOrigin() {
                return origin;
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = resources[0];
            }

            @Override
            public void deny() {
                denied[0] = true;
            }
        }
        // A request from the test server's own origin gets video capture granted; one from any
        // other origin is denied.
        shadowOf(web).getWebChromeClient().onPermissionRequest(new Request(server.url()));
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        shadowOf(web).getWebChromeClient().onPermissionRequest(new Request("https://other.example"));
        assertTrue(denied[0]);
    }
}
