/*
 * Shows the server's glucose entry form for the session's client in a WebView, hiding the toolbar
 * and tab layout while it is shown and restoring them in onStop. If Utility.isOffline reports true
 * at creation, it shows a toast and pops the back stack without loading anything. Otherwise a
 * cancelable progress dialog covers the first load. Each page that finishes while online starts a
 * "glucoseSync" data sync, and a finished URL containing "goBack" pops this fragment. A main-frame
 * load error shows a server error toast and also pops it.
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
import androidx.fragment.app.FragmentActivity;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class GlucoseWebView extends Fragment {
    public ProgressDialog progressBar;
    public Context context;

    @Override
    @JavascriptInterface
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_form, container, false);
        WebView webView = view.findViewById(R.id.webviewMain);
        FragmentActivity activity = this.getActivity();
        // The activity is kept in a field so the WebViewClient callbacks below can use it for
        // toasts and the offline check.
        context = activity;

        SessionManager sessionManager = new SessionManager(activity);
        Utility.hideToolbarAndTabLayout(getActivity());
        boolean isOffline = Utility.isOffline(context);
        if (!isOffline) {
            webView.setVisibility(View.VISIBLE);
            progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
            // Being cancelable lets the user dismiss the dialog with Back if the page never
            // finishes loading.
            progressBar.setCancelable(true);
            webView.requestFocus(163);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // LOAD_DEFAULT uses cached content while it is valid and fetches from the network
            // otherwise.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setDomStorageEnabled(true);
            // The address is the server URI, then the form path, then the client id. A client id
            // of "42" gives the server URI followed by "/mobileGlucoseLevelForm/42".
            webView.loadUrl(Utility.getServerURI() + "/mobileGlucoseLevelForm/" + sessionManager.getClientId());
            webView.setWebViewClient(new WebViewClient() {
                // This runs for every page that finishes, not only the first, so the sync below
                // can run several times during one visit.
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Log.i("GlucoseWebView", "Finished loading URL: " + url);
                        // The check matters because later pages finish after the dialog has
                        // already been dismissed.
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        if (!Utility.isOffline(context)) {
                            Utility.syncDataService("glucoseSync");
                            if (url != null && !url.isEmpty() && url.contains("goBack")) {
                                // The callback can arrive after the fragment has been detached, so
                                // getActivity is checked before the back stack is popped.
                                if(getActivity() != null) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                        }else{
                            // If the connection drops while the form is open, the next finished
                            // page closes the form instead of staying on it.
                            if(getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions are printed and swallowed so that a failing callback does not
                        // crash the WebView.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try {
                        Log.e("GlucoseWebView", "Error: " + error);
                        // Errors for sub-resources such as images or scripts, and calls with no
                        // request, are ignored. Only a failure of the main document closes the
                        // screen.
                        if (request == null || !request.isForMainFrame()) {
                            return;
                        }
                        Toast.makeText(context, "Oh no! "+getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        if(getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else {
            Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_LONG).show();
            if(getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        return view;
    }

    @Override
    public void onStop() {
        // This undoes the hide done in onCreateView and runs before the superclass call.
        Utility.showToolbarAndTabLayout(getActivity());
        super.onStop();
    }
}
