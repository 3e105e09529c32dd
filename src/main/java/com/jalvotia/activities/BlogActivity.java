/*
 * Shows a web page passed in the launching intent inside a WebView and treats marker strings in
 * finished page URLs as commands to close, share or sync. Intent extras choose the URL and whether
 * leaving should set the "selectlearn" preference. onPageFinished is the dispatcher: achievement
 * shares download an image in LoadImage and then call shareImageFromUrl, while external shares
 * send action 146 to MainController, whose reply reaches UIhandler. The activity's progressBar is
 * shared across these paths: it is shown at start and again by shareExternal, and dismissed by the
 * first finished page or the UIhandler reply.
 */
package com.jalvotia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends AppCompatActivity {

    /**
     * The address taken from the "blog_url" extra; onPageFinished checks it for "/medications/" on
     * every finished page.
     */
    public String mainUrl;
    public Context context;
    public UIhandler uiHandler;
    public WebView blogWebView;
    /**
     * Set true only when the "open_from" extra equals "learn_page" in any letter case; when true,
     * leaving by the goBack marker or the back key first stores "selectlearn" as true.
     */
    public Boolean canSelectLearn = false;
    public ProgressDialog progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);
        WelmeTixApi.getInstance(this).show(null, null, null);

        context = this;
        // UIhandler calls Handler's no-argument constructor, so it binds to the looper of the
        // thread running onCreate, and its messages are handled on that thread.
        uiHandler = new UIhandler(context);
        blogWebView = findViewById(R.id.blog_web_view);
        WebSettings webSettings = blogWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        blogWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Shown before any page loads and made cancelable so the user can dismiss it if loading
        // stalls.
        progressBar = ProgressDialog.show(this, "Please wait", "Loading...");
        progressBar.setCancelable(true);

        Intent intent = getIntent();
        if (intent != null) {
            mainUrl = intent.getStringExtra("blog_url");
            if( mainUrl != null && !mainUrl.isEmpty() ) {
                // A PDF address is passed as the url parameter of the Drive viewer in embedded
                // mode, so "…/report.pdf" becomes the viewer address with "…/report.pdf" appended
                // as it stands.
                if( mainUrl.endsWith(".pdf" )  ){
                    String url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + mainUrl;
                    blogWebView.loadUrl(url);
                }else {
                    blogWebView.loadUrl(mainUrl);
                }
            }
            String open_from = intent.getStringExtra("open_from");
            if( open_from != null && !open_from.isEmpty() && open_from.equalsIgnoreCase("learn_page") ){
                canSelectLearn = true;
            }
        }

        blogWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("", "Processing webview url click...");
                try {
                    if (url != null && url.startsWith("whatsapp://") || url.startsWith("https://wa.me")) {
                        PackageInfo info = null;
                        try {
                            // getPackageInfo throws when the package is absent, leaving info null,
                            // which leads to the install toast instead of the view intent.
                            info = getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (info != null) {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } else {
                            Toast.makeText(context, getString(R.string.please_install_whats_app), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    Log.i("", "Finished loading URL: " + url);
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }

                    // Pages whose starting address contains "/medications/" trigger a
                    // "medicineGet" sync after each finished page, but only while the device is
                    // online.
                    if( mainUrl.contains("/medications/") ) {
                        if (!Utility.isOffline(BlogActivity.this)) {
                            Utility.syncDataService("medicineGet");
                        }
                    }
                    // Any finished URL containing "goBack" closes the activity, after storing the
                    // learn flag when canSelectLearn is set.
                    if( url != null && !url.isEmpty() && url.contains("goBack") ){
                        if( canSelectLearn ){
                            AppPreference.putBoolean("selectlearn", true, TWApp.appContext);
                        }
                        finish();
                    }
                    if( url != null && url.contains("shareMedicineToSocial") ){
                        shareSocial(url);
                    }
                    if( url != null && url.contains("shareMedicineToExternal") ){
                        shareExternal();
                    }
                    // Sets the "social_tag" preference and closes the activity.
                    if( url != null && url.contains("shareLabReportToSocial") ){
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("page", "lab_parameters");
                            jsonObject.put("content", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AppPreference.putBoolean("social_tag",true,context);
                        finish();
                    }
                    // The achievement URL carries the image address after the marker; the click is
                    // tracked before the download starts.
                    if( url != null && url.contains("achivementMore__") ) {
                        Utility.postEventTracker("share_achievement", "CLICK", context);
                        shareAchievement(url);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Utility.activateScreenCapture(context);
    }

    /**
     * Takes everything after the last "achivementMore__" as the image address, so
     * "page#achivementMore__IMG" yields "IMG", which LoadImage downloads off the UI thread.
     */
    public final void shareAchievement( String url ) {
        if( url != null ){
            String substring = url.substring(url.lastIndexOf("achivementMore__"));
            if( substring != null ) {
                substring = substring.replace("achivementMore__", "");
                new LoadImage().execute(substring);
            }
        }
    }
    /**
     * A null bitmap, which is what a failed download yields, shows a toast. Otherwise the image is
     * saved through Utility.getUriForImage and offered in a chooser, with text from the
     * "share_achievement" client message. Any exception goes to Crashlytics.
     */
    public final void shareImageFromUrl(Bitmap bitmap){
        if( bitmap != null ) {
            try {
                Uri bmpUri = Utility.getUriForImage(context, bitmap);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String achieve = (String) Utility.getClientMessages().get("share_achievement");
                String title = "Possible offer";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, achieve);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with_friends)));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        }else {
            Toast.makeText(context, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When online, shows the progress dialog and asks MainController for action 146, whose reply
     * is handled in UIhandler. When offline, it simply closes.
     */
    public final void shareExternal() {
        if( !Utility.isOffline(context) ) {
            if( progressBar != null ) {
                progressBar.show();
            }
            MainController.getMainController().processAction(146, uiHandler, null);
        } else {
            finish();
        }
    }

    /**
     * Reads the "post" and "diseasename" query parameters and builds content as disease + "&" +
     * post, so "?post=P&diseasename=D" gives "D&P". It then sets "social_tag" and closes.
     */
    public final void shareSocial(String url) {
        String post   = "";
        String disease = "";
        try {
            Uri uri = Uri.parse(url);
            post    = uri.getQueryParameter("post");
            disease = uri.getQueryParameter("diseasename");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("page", "medicines");
            obj.put("content", disease+"&"+post);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppPreference.putBoolean("social_tag",true,context);
        finish();
    }

    @Override
    public void onBackPressed() {
        if( blogWebView.canGoBack() ){
            blogWebView.goBack();
        }else {
            if( canSelectLearn ){
                AppPreference.putBoolean("selectlearn", true, TWApp.appContext);
            }
            super.onBackPressed();
        }
    }

    /**
     * Receives the reply to processAction(146, …) from shareExternal; messages with any other what
     * value are ignored.
     */
    public class UIhandler extends Handler {

        public final Context context;

        public UIhandler(Context applicationContext) {
            context = applicationContext;
        }

        @Override
        public void handleMessage( Message message ) {
            // 146: medicine report image generated
            if( message.what == 146 ) {
                if( progressBar != null && progressBar.isShowing() ) {
                    progressBar.dismiss();
                }
                if( context != null ){
                    // The generated image arrives as bytes under the "data" key; it is decoded,
                    // saved through Utility.getUriForImage and shared with the
                    // "share_stop_medication" client message as text.
                    byte[] byteArray = message.getData().getByteArray("data");
                    if( byteArray != null ){
                        Bitmap finalImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        Uri bmpUri = Utility.getUriForImage(context, finalImage);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        String text = (String) Utility.getClientMessages().get("share_stop_medication");
                        String title = "Possible offer";
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text );
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with_friends)));
                    }
                }
                // Closes the activity whether or not image bytes arrived.
                finish();
            }
        }
    }

    /**
     * Runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker thread.
     * doInBackground returns null on an IOException, and shareImageFromUrl turns that into a
     * toast.
     */
    public class LoadImage extends AsyncTask<String, Void, Bitmap> {

        public String url = null;
        /**
         * Shadows the activity's progressBar, so this task's dialog is separate from the one shown
         * in onCreate.
         */
        public ProgressDialog progressBar;

        private LoadImage() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(context);
            progressBar.setTitle("Please wait ...");
            progressBar.show();
        }

        @Override
        public Bitmap doInBackground(String... args) {
            try {
                url = args[0];
                URL url1 = new URL(url);
                // The connection is wrapped by Firebase Performance so that the download is
                // recorded as a network trace.
                URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url1.openConnection());
                InputStream inputStream = urlConnection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, which again
                // ends in the toast path.
                return BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if( progressBar != null && progressBar.isShowing() ){
                progressBar.dismiss();
            }
            shareImageFromUrl(bitmap);
        }
    }
}
