/*
 * Shows a server-hosted web page in a WebView inside a fragment. The page path comes from the
 * "from" argument, and the session's client id is appended to it. While online, a cancelable
 * progress dialog stays up until a page finishes loading. Each finished URL is then checked by
 * substring, and the check either closes the screen or hides or shows the host's toolbar and tab
 * layout. When offline, or when a main-frame load fails, it shows a toast and pops the back stack.
 * onResume hides the bars and onStop shows them again, so they return when the fragment leaves.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class PsycologyView extends Fragment {
  /**
   * Shared between onCreateView and the WebViewClient callback. It stays null on the offline path,
   * which is why onPageFinished checks it before dismissing.
   */
  public ProgressDialog progressBar;
  /**
   * Set in onCreateView and read later by the toast in onReceivedError.
   */
  public Context context;

  @JavascriptInterface
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Retrieve layout of the fragment
    View rootView = inflater.inflate(R.layout.webview_form, container, false);

    //Retrieve attributes of the fragment
    final WebView mainWebView = rootView.findViewById(R.id.webviewMain);

    //Activity of the fragment
    FragmentActivity activity = getActivity();
    context = activity;

    SessionManager sessionMgr = new SessionManager(activity);
    View toolbarView = inflater.inflate(R.layout.app_toolbar, null);
    ImageView backBtn = toolbarView.findViewById(R.id.imv_back);
    backBtn.setVisibility(View.VISIBLE);

    String from = "";

    Bundle args = getArguments();
    if (args != null) {
      // A missing "from" key leaves from null. The equals checks below are called on the literals,
      // so null falls through to the general page.
      from = getArguments().getString("from");
    }

    //checking internet connection
    boolean checkOffline = com.jalvotia.utils.Utility.isOffline(context);
    if (!checkOffline) {
      mainWebView.setVisibility(View.VISIBLE);

      //Starts a ProgressDialog and shows the current activity until the page is loaded
      progressBar = ProgressDialog.show(context, "Please wait", "Loading...");

      // Back can cancel the dialog early, so onPageFinished dismisses it only while it is still
      // showing.
      progressBar.setCancelable(true);

      mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

      mainWebView.computeScroll();

      mainWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);

      mainWebView.getSettings().setJavaScriptEnabled(true);
      mainWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

      // pick the page depending on where the fragment was opened from
      if ("meal_plan".equals(from)) {
        // For example, with from "meal_plan" and client id 42, this loads the server URI followed
        // by "/mMotivationFirst/42".
        mainWebView.loadUrl(com.jalvotia.utils.Utility.getServerURI()
            + "/mMotivationFirst/" + sessionMgr.getClientId());
      } else if ("HealthBlueprint".equals(from)) {
        mainWebView.loadUrl(com.jalvotia.utils.Utility.getServerURI()
            + "/healthBlueprintQuiz/" + sessionMgr.getClientId());
      }
      // else load general.
      else {
        mainWebView.loadUrl(Utility.getServerURI()
            + "/mobilePsycology/" + sessionMgr.getClientId());
      }



      mainWebView.setWebViewClient(new WebViewClient() {
        // Runs for every page that finishes, including later navigation inside the web page, so
        // the URL checks below follow the user through the flow.
        public void onPageFinished(WebView view, String url) {
          try {
            Log.i("PsycologyView", "Finished loading URL: " + url);

            // Hide loading bar
            if (progressBar != null && progressBar.isShowing()) {
              progressBar.dismiss();
            }

            // getActivity() is null once the fragment is detached, and every branch below needs
            // the activity.
            if (url != null && !url.isEmpty() && getActivity() != null) {
              // If goBack is in url, pop backstack.
              if (url.contains("goBack")) {
                getActivity().getSupportFragmentManager().popBackStack();
              }

              // hide toolbar and tablayout
              if (url.contains("mMotivation")) {
                Utility.hideToolbarAndTabLayout(getActivity());
              }

              // hide toolbar and tablayout
              if (url.contains("Hindrance")) {
                Utility.hideToolbarAndTabLayout(getActivity());
              }

              // hide toolbar and tablayout
              if (url.contains("Pledge")) {
                Utility.hideToolbarAndTabLayout(getActivity());
              }

              // hide toolbar and tablayout
              if (url.contains("Sacrifice")) {
                Utility.hideToolbarAndTabLayout(getActivity());
              }

              // hide toolbar and tablayout
              if (url.contains("Goal")) {
                Utility.hideToolbarAndTabLayout(getActivity());
              }

              // This check comes last so it overrides the hides above. "mMotivationThird" also
              // contains "mMotivation", and "mobileHindranceForm" contains "Hindrance", yet for
              // both the bars end up shown.
              if (url.contains("mobilePsycology") || url.contains("mobileHindranceForm") || url.contains("mMotivationThird")) {
                Utility.showToolbarAndTabLayout(getActivity());
              }
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
          try {
            Log.e("PsycologyView", "Error: " + error);
            // Failures of sub-resources such as images or scripts are only logged; only a failed
            // main-frame load closes the screen.
            if (request == null || !request.isForMainFrame()) {
              return;
            }
            // A main page load error shows a toast and closes this screen.
            Toast.makeText(context, "Oh no! " + getString(R.string.server_error),
                Toast.LENGTH_SHORT).show();

            if (getActivity() != null) {
              getActivity().getSupportFragmentManager().popBackStack();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } else {
      // The offline branch loads nothing and leaves the screen at once.
      if (context != null) {
        Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
      }
      if (getActivity() != null) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    }

    try {
      // The try covers only registering the listener. The lambda runs later on click, outside it.
      backBtn.setOnClickListener(view -> {
        getActivity().getSupportFragmentManager().popBackStack();
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
    return rootView;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Pairs with onResume: the bars are hidden while this fragment is visible and shown again when
    // it stops, for example after popBackStack.
    Utility.showToolbarAndTabLayout(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    Utility.hideToolbarAndTabLayout(getActivity());
  }
}
