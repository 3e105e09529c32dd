/*
 * Shows the signed-in client's badges page from the server in a WebView and leaves by popping the
 * activity's fragment back stack. When online it loads the server URI followed by
 * /mobileClientBadges/ and the client id, with JavaScript enabled, behind a cancellable progress
 * dialog. The WebViewClient closes the dialog when a page finishes or the main frame fails. A
 * finished URL containing goBack, a main-frame error or being offline all return to the previous
 * screen.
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

public class BadgesWebView extends Fragment {

    /**
     * Holds the host activity so that the WebViewClient callbacks can show toasts.
     */
    public Context context;
    /**
     * Shared with the WebViewClient callbacks, which dismiss it once loading ends or fails.
     */
    public ProgressDialog progressBar;

    @Override
    @JavascriptInterface
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_form,container, false);
        WebView wv = rootView.findViewById(R.id.webviewMain);
        FragmentActivity activity = getActivity();
        context = activity;
        SessionManager session = new SessionManager(activity);
        if (!Utility.isOffline(context)) {
            wv.setVisibility(View.VISIBLE);
            progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
            // The user may dismiss the dialog while the page is still loading.
            progressBar.setCancelable(true);
            wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            wv.computeScroll();
            wv.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // The page is chosen per client through the id kept in the session.
            String url = Utility.getServerURI() + "/mobileClientBadges/" + session.getClientId();
            wv.loadUrl(url);
            wv.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Log.i("BadgesWebView", "Finished loading URL: " + url);
                        if (progressBar !=null && progressBar.isShowing())
                        {
                            progressBar.dismiss();
                        }
                        // The page asks to leave by navigating to a URL containing goBack, which
                        // pops this fragment off the back stack.
                        if (url != null && url.contains("goBack")) {
                            if (getActivity() != null) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try {
                        Log.e("BadgesWebView", "Error: " + error);
                        // Errors on subresources such as images or scripts are ignored; only a
                        // failed main page closes the screen.
                        if (request == null || !request.isForMainFrame()) {
                            return;
                        }
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        Toast.makeText(context, "Oh no! " + getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        if (getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        else{
            // With no network the page is never loaded and the fragment pops itself right away.
            Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        return rootView;

    }
}
