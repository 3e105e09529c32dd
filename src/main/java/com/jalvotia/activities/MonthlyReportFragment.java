/*
 * Shows the client's monthly report as a server web page in a WebView, chosen by the session's
 * client id. When offline it shows a toast and pops itself from the back stack at once. A progress
 * dialog covers loading and is dismissed when the page finishes. A finished URL containing
 * "goBack" is taken as the page's signal to close the fragment. A main-frame load error shows a
 * server-error toast and also pops the fragment, while sub-resource errors are only logged.
 */
package com.jalvotia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class MonthlyReportFragment extends Fragment {

    /**
     * Kept in a field so the WebViewClient callbacks can still show toasts after onCreateView
     * returns.
     */
    public Context context;
    /**
     * A field so onPageFinished can dismiss the dialog that onCreateView opened.
     */
    public ProgressDialog progressBar;

    @JavascriptInterface
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mnView = inflater.inflate(R.layout.webview_form,
                container, false);
        WebView webViewAppointment = mnView
                .findViewById(R.id.webviewMain);
        context = getActivity();
        SessionManager session = new SessionManager(context);

        if (!Utility.isOffline(context)) {
            webViewAppointment.setVisibility(View.VISIBLE);
            progressBar = ProgressDialog
                    .show(context, "Please wait", "Loading...");
            // Cancelable, so the user can close the dialog while the page keeps loading.
            progressBar.setCancelable(true);
            webViewAppointment
                    .setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webViewAppointment.computeScroll();
            webViewAppointment
                    .requestFocus(
                            View.FOCUS_DOWN
                                    | View.FOCUS_UP
                    );
            webViewAppointment.getSettings().setJavaScriptEnabled(true);
            webViewAppointment.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default
            // The URL is the server base, then the report path, then the client id: id 42 gives
            // <base>/monthlyReportForClientSelection/42.
            webViewAppointment
                    .loadUrl(Utility.getServerURI() + "/monthlyReportForClientSelection/" + session.getClientId());

            webViewAppointment.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Log.i("monthly_report", "Finished loading URL: "
                                + url);
                        // Dismissed only while showing, so later page loads, such as a redirect to
                        // the goBack URL, find it already gone.
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar
                                    .dismiss();
                        }
                        //Check web resource url
                        String redirectedURL = url;
                        if(redirectedURL != null && !redirectedURL.isEmpty()){
                            // This is a substring match, so "goBack" anywhere in the URL, path or
                            // query, closes the fragment.
                            if(redirectedURL.contains("goBack")){
                                // The callback can arrive after the fragment has been detached,
                                // when getActivity() returns null.
                                if(getActivity() != null){
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try{
                        Log.e("monthly_report", "Error: "
                                + error);
                        // Failures of images, scripts or other sub-resources are ignored so that a
                        // single broken asset does not close the report.
                        if (!request.isForMainFrame()) {
                            return;
                        }
                        Toast.makeText(
                                context,
                                "Oh no! "
                                        + getString(R.string.server_error),
                                Toast.LENGTH_SHORT).show();
                        if(getActivity() != null){
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

        } else {
            // The offline branch still returns the inflated view, but the pop queued below removes
            // the fragment.
            if (context != null) {
                Toast.makeText(context,
                        "" + getString(R.string.no_network),
                        Toast.LENGTH_SHORT).show();
            }
            if(getActivity() != null){
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        return mnView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the screen name every time the fragment resumes, not only on first display.
        Utility.setScreenName("MonthlyReportFragment");
    }

}
