/*
 * Shows a video consultation page in a WebView whose URL comes from the fragment arguments. When a
 * URL is present, onCreateView shows a progress dialog until a page finishes loading. It enables
 * JavaScript and autoplay, and grants the page's permission requests only when they come from the
 * loaded URL's origin. The lifecycle methods let the screen rotate while started and force
 * portrait when stopped. They pause and resume the WebView with the fragment and release the
 * dialog and WebView when the view is destroyed.
 */
package com.jalvotia.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class VideoConsultationFragment extends Fragment {

    private WebView webView;
    private ProgressDialog progressDialog;


    public VideoConsultationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_consultation, container, false);
        WebView web = rootView.findViewById(R.id.web_view);
        webView = web;
        // Without the argument the URL stays empty, nothing is loaded and no progress dialog is
        // shown.
        String url = "";
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("video_consultation_url")) {
            url = bundle.getString("video_consultation_url");
        }

        Utility.postEventTracker("video_consultation_screen", "OPEN", getContext());

        if (url != null && !url.isEmpty()) {

            ProgressDialog progressBar = ProgressDialog
                    .show(getActivity(), "Please wait", "Loading...");
            progressDialog = progressBar;

            // Cancelable, so the user can dismiss the dialog with back before the page finishes.
            progressBar.setCancelable(true);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setBuiltInZoomControls(true);
            // Lets media start without a tap from the user.
            web.getSettings().setMediaPlaybackRequiresUserGesture(false);
            // Parsed once from the starting URL, so every later permission request is compared
            // with this origin even after the page navigates.
            final Uri pageUri = Uri.parse(url);
            web.loadUrl(url);
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onPermissionRequest(final PermissionRequest request) {
                    if (isSameOrigin(request.getOrigin(), pageUri)) {
                        // Grants every resource the request asks for, not a chosen subset.
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
            web.setWebViewClient(new WebViewClient() {
                // Can run for each page that finishes; the isShowing check makes later calls do
                // nothing once the dialog is gone.
                public void onPageFinished(WebView view, String url) {
                    try {
                        if (progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Origins match on scheme, host and effective port, compared case-insensitively. An https
     * origin with no port matches the same host given port 443, while http and https on one host
     * differ.
     */
    private static boolean isSameOrigin(Uri a, Uri b) {
        // A null scheme or host on b also gives false, since equalsIgnoreCase returns false for a
        // null argument.
        if (a == null || b == null || a.getScheme() == null || a.getHost() == null) {
            return false;
        }
        return a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b);
    }

    /**
     * An explicit port wins; otherwise the default for http or https is used, and any other scheme
     * gives -1.
     */
    private static int effectivePort(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            // Rotation is free while the fragment is started; onStop sets portrait again.
            setRetainInstance(true);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRetainInstance(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("VideoConsultationFragment");
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused before the superclass pause.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Dismissing here stops the dialog outliving the view. Nulling both fields makes the later
        // onResume and onPause checks skip the destroyed WebView.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
