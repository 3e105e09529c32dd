/*
 * Drives the app's in-app browser screens under Robolectric against the test server. Each test
 * signs a client up, then opens BlogActivity, HomeVideoActivity or the HomeActivity web fragment
 * on a server page. It then follows links taken from that same page through tap, so the screen's
 * installed WebViewClient decides what happens. fetch reads raw bytes over HTTP, link picks one
 * href out of the fetched markup, and tap replays a click and then drains the main looper.
 * signedIn must run first, because the page paths use cid.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotia.controllers.R;
import com.jalvotia.fragments.WebViewFragment;
import com.jalvotia.testing.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Web and blog pages: the page for the URL given and the app's reaction to the page's markers. */
public class WebPagesTest extends AppTestCase {

    /**
     * The signed-up client's record and its CLIENT_ID; both stay null until signedIn runs, so
     * every test calls it before building a page URL.
     */
    private JSONObject client;
    private String cid;

    /**
     * Signs up a new client with the given mobile number and grants both external storage
     * permissions on the shadow Application before any screen starts.
     */
    private void signedIn() throws Exception {
        client = signUp("9876517201", false);
        cid = client.getString("CLIENT_ID");
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Reads the whole response body into memory with a real HTTP request; try-with-resources
     * closes the stream even when transferTo throws. It is used both to scrape pages and to get
     * the certificate bytes the saved image is measured against.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The link of the served page whose address contains the marker. */
    private static String link(String page, String marker) throws Exception {
        // Scans the fetched page for double-quoted href values only; single-quoted or unquoted
        // attributes are not matched. For example, href="/x?a=1&amp;goBack=1" becomes
        // /x?a=1&goBack=1 after unescaping, which contains goBack and is returned. The first match
        // in document order wins.
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(fetch(page), StandardCharsets.UTF_8));
        while (m.find()) {
            String href = m.group(1).replace("&amp;", "&");
            if (href.contains(marker)) {
                return href;
            }
        }
        // A page without the marker fails the test here rather than returning null, so tap never
        // receives a missing URL.
        throw new AssertionError("no " + marker + " link on " + page);
    }

    /** What the WebView does with a tapped link: asks its client, then loads and finishes the page. */
    private void tap(WebView webView, String url) {
        // This local hides the field of the same name; it is the WebViewClient the screen
        // installed, not the signed-up client.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // When the client claims the URL by returning true, nothing is loaded, so getLastLoadedUrl
        // keeps the earlier page. Callers then assert on side effects such as a finishing
        // activity, a toast or a started intent.
        if (!client.shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
            client.onPageFinished(webView, url);
        }
        // Runs the queued main-looper tasks so that work posted while handling the link has
        // happened before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void blogPageSharesAndGoesBack() throws Exception {
        signedIn();
        // The blog page is addressed by the client's id and reaches the activity in the blog_url
        // extra.
        String page = server.url() + "/medications/" + cid;
        BlogActivity blog = startActivity(BlogActivity.class, new Intent(context, BlogActivity.class).putExtra("blog_url", page));
        WebView webView = blog.findViewById(R.id.blog_web_view);
        // The plain page is loaded unchanged, unlike the PDF case below, which is rewritten.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        screenshot(blog, "blog");
        // Tapping the page's goBack link must finish the activity instead of navigating inside the
        // WebView.
        tap(webView, link(page, "goBack"));
        assertTrue(blog.isFinishing());
        // Sharing outside the app shares the picture that action 146 brings, then closes the page
        BlogActivity again = startActivity(BlogActivity.class, new Intent(context, BlogActivity.class).putExtra("blog_url", page));
        tap(again.findViewById(R.id.blog_web_view), link(page, "shareMedicineToExternal"));
        // The condition pops one started intent per poll and succeeds only on an ACTION_CHOOSER.
        // Any other intents popped before it are discarded.
        waitUntil("share", () -> {
            Intent next = shadowOf((Application) context).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        assertTrue(again.isFinishing());
    }

    @Test
    public void pdfOpensInTheDocumentViewer() throws Exception {
        signedIn();
        String pdf = server.url() + "/docs/diet-guide.pdf";
        BlogActivity blog = startActivity(BlogActivity.class, new Intent(context, BlogActivity.class).putExtra("blog_url", pdf));
        WebView webView = blog.findViewById(R.id.blog_web_view);
        // A .pdf address is not loaded directly. It becomes the url parameter of the embedded
        // drive.google.com viewer, appended as is, without encoding.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + pdf, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void coursePageCertificateIsSharedAndSaved() throws Exception {
        signedIn();
        // The course page path takes the client id and a course number; HomeVideoActivity receives
        // it in the url extra.
        String page = server.url() + "/videoCourses/" + cid + "/1";
        HomeVideoActivity video = startActivity(HomeVideoActivity.class, new Intent(context, HomeVideoActivity.class).putExtra("url", page));
        WebView webView = video.findViewById(R.id.main_web_view);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        String certificate = link(page, "/certificate/");
        // Builds the data URL a page script would pass on for the blob: the certificate bytes in
        // Base64 with NO_WRAP, so no line breaks enter the URL.
        String data = "data:image/jpeg;base64," + Base64.encodeToString(fetch(certificate), Base64.NO_WRAP);

        // #shareCertificate, then the download: the page's script hands the image to DownloadHelper
        tap(webView, link(page, "#shareCertificate"));
        // Calls the screen's DownloadListener the way the WebView would for the certificate, with
        // an empty user agent, an empty content disposition and a zero length.
        shadowOf(webView).getDownloadListener().onDownloadStart(certificate, "", "", "image/jpeg", 0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        // Plays the script's callback by hand with the data URL. Because the share marker was
        // tapped just before, this call must start a chooser at once.
        new DownloadHelper(video).getBase64FromBlobData(data);
        Intent share = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent must
        // carry an EXTRA_STREAM for the image.
        assertNotNull(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Without the share marker the certificate is saved to the pictures under the default course name
        // the test's first insert gets id 1
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Binds an output stream to the image URI ending in 1, which the first insert produces, so
        // the bytes written through the resolver land in saved and can be counted.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        // This second download has no share tap before it, so DownloadHelper takes the save path
        // instead of sharing.
        shadowOf(webView).getDownloadListener().onDownloadStart(certificate, "", "", "image/jpeg", 0);
        new DownloadHelper(video).getBase64FromBlobData(data);
        // Reads the display name from the resolver's first recorded insert; the expected name is
        // the default course name followed by _certificate.jpeg.
        assertEquals("Nutri-Literate_certificate.jpeg",
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The number of bytes written must equal the served certificate's length, so the decoded
        // Base64 is written in full.
        assertEquals(fetch(certificate).length, saved.size());

        tap(webView, link(page, "goBack"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void webViewFragmentOpensWhatsAppAndGoesBackHome() throws Exception {
        signedIn();
        // Stores wizard_completed before HomeActivity is started, so the test reaches the home
        // screen that hosts the fragment.
        com.jalvotia.utils.AppPreference.putInt("wizard_completed", 7, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        String page = server.url() + "/m/page/community";
        Bundle bundle = new Bundle();
        bundle.putString("webUrl", page);
        // Opens the web fragment through the activity's own fragment-interaction callback with the
        // page in the webUrl extra; runFor then gives the transaction and the load time to finish.
        home.onFragmentInteraction("webViewFragment", bundle);
        runFor(300);
        WebViewFragment fragment = (WebViewFragment) home.getSupportFragmentManager().findFragmentByTag("webViewFragment");
        WebView webView = fragment.getView().findViewById(R.id.web_view);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        screenshot(home, "webview");

        // The same wa.me link is tapped twice. First no com.whatsapp package is installed, which
        // must show the install toast. Then, after a PackageInfo for that package is installed,
        // the tap must start an activity whose data is the link itself.
        String whatsApp = link(page, "wa.me");
        tap(webView, whatsApp);
        assertEquals(context.getString(R.string.please_install_whats_app), ShadowToast.getTextOfLatestToast());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(info);
        tap(webView, whatsApp);
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(whatsApp, open.getDataString());

        // goBack inside the fragment must return to the home screen, which shows as the consult
        // fragment being present afterwards.
        tap(webView, link(page, "goBack"));
        runFor(300);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("consult"));
    }
}
