package com.jalvotia.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Holds the dashboard, its WebView, four views and four labels. A click passes them, together with
 * the clicked view, to a static method on DashBoardJalvotia. The listener keeps no state of its
 * own.
 */
public final class DashBoardJalvotiaOnClickListener implements View.OnClickListener {
   public final DashBoardJalvotia dashBoard;
   public final WebView webView;
   public final View firstView;
   public final View secondView;
   public final View thirdView;
   public final View fourthView;
   public final TextView firstTextView;
   public final TextView secondTextView;
   public final TextView thirdTextView;
   public final TextView fourthTextView;

   public DashBoardJalvotiaOnClickListener(DashBoardJalvotia dashBoard, WebView webView, View firstView, View secondView, View thirdView, View fourthView, TextView firstTextView, TextView secondTextView, TextView thirdTextView, TextView fourthTextView) {
      this.dashBoard = dashBoard;
      this.webView = webView;
      this.firstView = firstView;
      this.secondView = secondView;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
      this.firstTextView = firstTextView;
      this.secondTextView = secondTextView;
      this.thirdTextView = thirdTextView;
      this.fourthTextView = fourthTextView;
   }

   @Override
   public final void onClick(View view) {
      DashBoardJalvotia.$r8$lambda$GeTt6L2Y4nOI8XCevqXg9M3uEls(this.dashBoard, this.webView, this.firstView, this.secondView, this.thirdView, this.fourthView, this.firstTextView, this.secondTextView, this.thirdTextView, this.fourthTextView, view);
   }
}
