package com.jalvotia.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Browser extends WebViewClient {
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links stay in this WebView, and returning true stops the system from opening them
        // elsewhere.
        view.loadUrl(url);

        // then it is not handled by default action
       return true;
    }
	
	
}
