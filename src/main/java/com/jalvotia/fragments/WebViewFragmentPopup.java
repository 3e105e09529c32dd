/*
 * Shows a web page in a dialog and turns marker URLs from the page into app actions. onCreate
 * copies the URL and flags from the arguments, onCreateView builds the view, and setWebView
 * configures the WebView and installs a client that reacts to URLs. The host activity is captured
 * in onAttach as a FragmentInteractionListener. When the page asks for a call-back, the host is
 * asked to open the same URL in the full-screen web view. "#close_popup" dismisses the dialog, and
 * messaging or store links are handed to other apps.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Browser;
import com.jalvotia.utils.MyWebClient;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class WebViewFragmentPopup extends DialogFragment {

    public ProgressDialog progressBar;
    public Context context;
    public String url;
    public String data;
    public boolean isToolbarVisible;
    /**
     * Host activity, cast in onAttach and cleared in onDetach. It is checked for null before use.
     */
    public FragmentInteractionListener homeScreenListener;
    public boolean isTabLayoutVisible;

    public WebViewFragmentPopup() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The background is transparent and inset by 24 pixels on every side, so the
                // dialog content sits away from the window edges.
                window.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 24));
            }
        }
        Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : null;
        if (bundle != null) {
            // Each key is removed from a copy once read, so a later onCreate on the same arguments
            // still reads the original values.
            if (bundle.containsKey("webUrl")) {
                url = bundle.getString("webUrl");
                bundle.remove("webUrl");
            }
            if (bundle.containsKey("data")) {
                data = bundle.getString("data");
                bundle.remove("data");
            }
            if (bundle.containsKey("toolbar")) {
                isToolbarVisible = bundle.getBoolean("toolbar");
                bundle.remove("toolbar");
            }
            if (bundle.containsKey("tabLayout")) {
                isTabLayoutVisible = bundle.getBoolean("tabLayout");
                bundle.remove("tabLayout");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview_popup, container, false);
        context = getContext();
        new SessionManager(context);
        WebView webView = view.findViewById(R.id.web_view);
        TextView textView = view.findViewById(R.id.offline_text_view);
        setWebView(webView, textView);
        return view;
    }

    public final void setWebView(WebView webView, TextView textView) {

        // When offline, the page is replaced by the offline text and a toast, and nothing is
        // loaded.
        if (!Utility.isOffline(context)) {
            webView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.computeScroll();
            webView.requestFocus(View.FOCUS_DOWN
                    | View.FOCUS_UP);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.setWebViewClient(new Browser());
            webView.setWebChromeClient(new MyWebClient(getActivity()));
            //to execute web url writing to url variable.
            if (url != null && !url.isEmpty()) {
                // It can be cancelled by the user, and it is dismissed by onPageCommitVisible or
                // onPageFinished, whichever runs first.
                progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
                progressBar.setCancelable(true);
                webView.loadUrl(url);
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if (url != null && !url.isEmpty()) {
                            // The call-me marker sets a preference flag and asks the host to open
                            // the same URL under "webViewFragment", then dismisses the dialog.
                            // Processing continues with the checks below; if none match, false is
                            // returned and this WebView still loads the URL.
                            if (url.contains("#bootcamp_call_me")) {
                                AppPreference.putBoolean("isBootCampNudgeClicked", true, context);
                                if (homeScreenListener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("webUrl", url);
                                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                                }
                                dismiss();
                            }
                            // Messaging links open externally only when the queried package is
                            // installed; otherwise a toast asks the user to install it. In both
                            // cases, returning true stops the WebView from loading them.
                            if (url.startsWith("whatsapp://") || url.startsWith("https://wa.me") ) {
                                PackageInfo info = null;
                                try {
                                    info = context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (info != null) {
                                    view.getContext().startActivity(
                                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } else {
                                    //Handle whatsapp not installed scenario
                                    Toast.makeText(context, getString(R.string.please_install_whats_app), Toast.LENGTH_SHORT).show();
                                }
                                return true;  // then it is not handled by default action
                            }else if (url.contains("tw_playstore")) {
                                Utility.moveToPlayStore(getActivity());
                                return true;
                            }
                            if (url.contains("clkn/")) {
                                view.loadUrl(url.substring(url.lastIndexOf("clkn/")).replace("clkn/https/", "https://"));
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        if (url != null && !url.isEmpty()) {
                            // "#close_popup" is acted on only after the page finishes loading: a
                            // close event is tracked and the dialog is dismissed.
                            if (url.contains("#close_popup")) {
                                Utility.postEventTracker("home_nudge_popup_close", "CLICK", getContext());
                                WebViewFragmentPopup.this.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (context != null) {
                webView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentInteractionListener fails attachment with a
        // ClassCastException.
        try {
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached dialog does not call into the old activity.
        homeScreenListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WebViewFragmentPopup");
    }
}
