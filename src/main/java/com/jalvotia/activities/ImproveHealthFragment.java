/*
 * Shows a client's improve-my-score web page in a WebView, choosing the 30-day or the standard
 * path from the "category" argument and adding a Hindi language parameter from the saved locale.
 * The WebViewClient dismisses the loading dialog when a page finishes. It pops this fragment off
 * the back stack when a page URL contains goBack or the main page fails to load. When offline, the
 * fragment shows a toast and pops at once.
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
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class ImproveHealthFragment extends Fragment {

    public Context context;
    public ProgressDialog progressBar;
    public String locale, category;

    @Override
    @JavascriptInterface
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_form, container, false);
        WebView webView = view.findViewById(R.id.webviewMain);
        context = getActivity();
        locale = AppPreference.getString("selectedLocale", context);
        SessionManager sessionManager = new SessionManager(context);

        Bundle bundle = getArguments();
        // category stays null without the argument, and the literal-first equalsIgnoreCase below
        // then picks the standard path instead of throwing.
        if (bundle != null && bundle.containsKey("category")) {
            category = bundle.getString("category");
        }
        if (!Utility.isOffline(context)) {
            webView.setVisibility(View.VISIBLE);
            progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
            progressBar.setCancelable(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.computeScroll();
            webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Example: with category last30DayScore and locale Hindi, the path is
            // /improveMyScoreForthirtyDays/ plus the client id plus ?lan=hi. Any other locale
            // omits the parameter.
            if ("last30DayScore".equalsIgnoreCase(category)) {
                if ("Hindi".equalsIgnoreCase(locale)) {
                    webView.loadUrl(Utility.getServerURI() + "/improveMyScoreForthirtyDays/" + sessionManager.getClientId() + "?lan=hi");
                } else {
                    webView.loadUrl(Utility.getServerURI() + "/improveMyScoreForthirtyDays/" + sessionManager.getClientId());
                }
            } else {
                if ("Hindi".equalsIgnoreCase(locale)) {
                    webView.loadUrl(Utility.getServerURI() + "/improveMyScore/" + sessionManager.getClientId() + "?lan=hi");
                } else {
                    webView.loadUrl(Utility.getServerURI() + "/improveMyScore/" + sessionManager.getClientId());
                }
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String urlSent) {
                    try {
                        Log.i("abthealthscore", "Finished loading URL: " + urlSent);
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        // A finished URL containing goBack closes this screen; the getActivity
                        // check skips popping once the fragment is detached.
                        if (urlSent != null && !urlSent.isEmpty() && urlSent.contains("goBack")) {
                            if (getActivity() != null)
                                getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try {
                        Log.e("abthealthscore", "Error: " + error);
                        // Errors in images, scripts or subframes are ignored. Only a failed main
                        // page shows the server error toast and closes the fragment.
                        if (!request.isForMainFrame())
                            return;
                        Toast.makeText(context, "Oh no! " + getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        if (getActivity() != null)
                            getActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } else {
            if (context != null) {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
            if (getActivity() != null)
                getActivity().getSupportFragmentManager().popBackStack();
        }

        return view;
    }
}
