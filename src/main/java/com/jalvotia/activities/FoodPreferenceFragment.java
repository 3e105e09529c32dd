/*
 * Shows a server-hosted food preference form for the current client in a WebView and closes itself
 * when the web flow ends. When online, it shows a progress dialog and loads the form with
 * JavaScript enabled. A WebViewClient then watches finished pages and load errors to decide when
 * to pop the fragment off the back stack. When offline, it shows a message and pops right away.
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

public class FoodPreferenceFragment extends Fragment {
    /**
     * Kept so the WebViewClient callbacks can show toasts after onCreateView has returned.
     */
    public Context context;
    /**
     * Shown while the page loads and dismissed in onPageFinished; it is cancelable, so the user
     * can close it sooner.
     */
    public ProgressDialog progressBar;

    @Override
    @JavascriptInterface
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_form, container, false);
        WebView webView = rootView.findViewById(R.id.webviewMain);
        context = getActivity();

        SessionManager mSessionManager = new SessionManager(this.getActivity());

        if (!Utility.isOffline(context)) {

            webView.setVisibility(View.VISIBLE);
            progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
            progressBar.setCancelable(true);

            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.computeScroll();
            webView.requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // The client id from SessionManager is appended as the last path segment of the form
            // URL.
            webView.loadUrl(Utility.getServerURI() + "/mFoodPreferences/" + mSessionManager.getClientId());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Log.i("FoodPreferenceFragment", "Finished loading URL: " + url);
                        // The dialog may already be gone, either because it was cancelled or
                        // because an earlier page finished, hence the isShowing check.
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        if (!(url == null || url.isEmpty())) {
                            // The form reports its outcome through the URL of the page it lands
                            // on. A URL containing "saveFoodPreference" means the form was saved,
                            // and one containing "goBack" means the user left; any other page
                            // keeps the fragment open.
                            if (url.contains("saveFoodPreference")) {
                                Toast.makeText(context, "Your Food Preference Submitted Successfully", Toast.LENGTH_LONG).show();
                                // getActivity() returns null once the fragment is detached, and
                                // that can happen before a late page callback arrives.
                                if (getActivity() != null) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            } else if (url.contains("goBack")) {
                                if (getActivity() != null) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions inside the callback, such as getString on a detached
                        // fragment, are printed instead of being thrown out of the WebView
                        // callback.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try {
                        Log.e("FoodPreferenceFragment", "Error: " + error);
                        // Failures of sub-resources such as images or scripts are only logged;
                        // only a failed main page closes the form.
                        if (request == null || !request.isForMainFrame()) return;
                        Toast.makeText(context, "Oh no! " + getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        if (getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Offline, nothing is loaded and the fragment pops right away, yet the inflated view
            // is still returned.
            if (context != null) {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }

            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        return rootView;
    }

    public void onResume() {
        super.onResume();
        Utility.setScreenName("FoodPreferenceFragment");
    }
}
