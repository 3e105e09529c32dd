/*
 * Loads the server's weight-proof web form for the session's client in a WebView. When offline, it
 * instead shows a toast and pops the fragment. A cancelable progress dialog shown before loading
 * is dismissed when a page finishes. The WebViewClient then reacts to each finished URL: "goBack"
 * pops the fragment, "save/mMotivationThird" shows a success toast, and "mobileWeightProof"
 * restores the toolbar. onResume hides the toolbar and tab layout, and onStop shows them again.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class WeightProofView extends Fragment {


    public Context context;
    public ProgressDialog progressBar;

    @Override
    @JavascriptInterface
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_form, container, false);
        WebView mWebview = view.findViewById(R.id.webviewMain);
        context = getActivity();
        SessionManager session = new SessionManager(context);

        // The offline branch still returns the inflated view, with the WebView left unconfigured.
        if (Utility.isOffline(context)) {
            if (context != null) {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {

            mWebview.setVisibility(View.VISIBLE);
            // Cancelable, so the user can dismiss it if no page ever finishes loading.
            progressBar = ProgressDialog.show(context, "Please wait",
                    "Loading...");
            progressBar.setCancelable(true);

            mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebview.computeScroll();
            mWebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            // JavaScript is enabled because the server form runs inside this WebView.
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.getSettings().setCacheMode(-1);

            // Generate URL for Web form
            String PROOF_URL = Utility.getServerURI() + "/mobileWeightProof/" + session.getClientId();
            mWebview.loadUrl(PROOF_URL);

            mWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Log.i("moreweight", "Finished loading URL: " + url);

                        // Pages can finish more than once, so the dialog is dismissed only while
                        // it is still showing.
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        // Nothing below runs once the fragment is detached, since each action
                        // needs the activity.
                        if (url == null || url.isEmpty() || getActivity() == null) return;
                        // The three checks are separate ifs, not else-ifs, so one URL can trigger
                        // more than one action.
                        if (url.contains("goBack")) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        if (url.contains("save/mMotivationThird")) {

                            Toast.makeText(context, "Your Form Submitted Successfully", Toast.LENGTH_SHORT).show();

                        }
                        // The initial form URL also contains "mobileWeightProof", so the first
                        // finished load shows the toolbar and tab layout that onResume just hid.
                        if (url.contains("mobileWeightProof")) {
                            Utility.showToolbarAndTabLayout(getActivity());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // This overload also fires for failing subresources; only a failed main-frame
                // request shows the error toast and pops the form.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {

                    try {
                        if (request == null || !request.isForMainFrame()) return;
                        Log.e("moreweight", "Error: " + error);
                        Toast.makeText(context, "Oh no! " + getString(R.string.server_error), Toast.LENGTH_SHORT)
                                .show();
                        if (getActivity() != null) {
                            getActivity().getSupportFragmentManager()
                                    .popBackStack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the toolbar and tab layout that onResume hid.
        Utility.showToolbarAndTabLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.hideToolbarAndTabLayout(getActivity());
    }
}
