/*
 * Shows the client's shipping-address web form inside a WebView and leaves the screen by popping
 * the back stack. When the device is online, it loads the server page for the session's client id
 * with JavaScript enabled and shows a cancelable progress dialog. The WebViewClient dismisses that
 * dialog when a page finishes, and pops back when the finished URL contains "goBack" or the main
 * page fails. When the device is offline, it shows a toast and pops back straight away.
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

public class ShippingAddressView extends Fragment {
    public Context context;
    @Override
    @JavascriptInterface
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_form,container,false);
        final WebView webview= (WebView) view.findViewById(R.id.webviewMain);
        FragmentActivity activity = getActivity();
        context = activity;
        SessionManager sessionManager = new SessionManager(activity);
        if(!Utility.isOffline(context)) {
            webview.setVisibility(View.VISIBLE);
            // Kept in a field so the WebViewClient callbacks can dismiss it once loading ends.
            progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
            progressBar.setCancelable(true);
            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.computeScroll();
            webview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // The URL is the server base followed by the client id stored in SessionManager.
            webview.loadUrl(Utility.getServerURI()+"/shippingAddressPage/" + sessionManager.getClientId());
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Log.i("ShippingAddress", "Finished loading URL: " + url);
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        if(url != null && !url.isEmpty()) {
                            // A finished URL containing goBack is taken as the page's signal to
                            // close this screen.
                            if(url.contains("goBack") ) {
                                // getActivity() is checked because the callback can run after the
                                // fragment has been detached.
                                if (getActivity() != null) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try {
                        // Failures of sub-resources are ignored; only a main-frame failure shows
                        // the error toast and closes the screen.
                        if (request == null || !request.isForMainFrame()) {
                            return;
                        }
                        Log.e("ShippingAddress","Error: " + error);
                        Toast.makeText(context,"Oh no! " + getString(R.string.server_error),Toast.LENGTH_SHORT).show();
                        if(getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if(context != null) {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
            if(getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        return view;
    }
    public ProgressDialog progressBar;
}
