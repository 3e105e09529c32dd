/*
 * DialogFragment whose onCreateView builds and shows a separate AlertDialog holding a WebView of
 * the server's terms page, while returning the inflated terms_condition layout as the fragment's
 * own view. Accepting stores two preferences and reports acceptance for the session's client id.
 */
package com.jalvotia.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class TermsAndCondition extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getDialog() is null when the fragment is embedded rather than shown as a dialog.
        final Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setCancelable(true);
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.0f);
            }
        }
        final SessionManager session = new SessionManager(getActivity());

        // A missing or empty "helUrl" falls back to "/helMobile", and the path is appended to
        // Utility.getServerURI().
        String urlPath = AppPreference.getString("helUrl", getContext());
        if (urlPath == null || urlPath.isEmpty()) {
            urlPath = "/helMobile";
        }

        String url = Utility.getServerURI() + urlPath;
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.terms_condition, container, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // Back and outside taps cannot close it, so the accept button is the only way out.
        alertDialogBuilder.setCancelable(false);

        WebView wv;
        wv = new WebView(getActivity());
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps link navigation inside the WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        alertDialogBuilder.setView(wv);
        alertDialogBuilder.setPositiveButton("I accept above terms",
                (dialog1, id) -> {
                    dialog1.dismiss();
                    String token = "true";
                    AppPreference.putString("acceptedTerms", token, TWApp.appContext);
                    AppPreference.putBoolean("termsAlreadyShown", true, TWApp.appContext);
                    // Long.parseLong throws NumberFormatException if the client id is null or not
                    // numeric.
                    Utility.updateTermsandCondition(Long.parseLong(session.getClientId()), true);

                });
        // A new AlertDialog is shown every time onCreateView runs.
        alertDialogBuilder.show();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("TermsAndCondition");
    }
}
