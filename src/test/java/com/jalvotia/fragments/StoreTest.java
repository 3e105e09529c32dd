/*
 * Checks the store tab end to end: the app learns the store URL from the server, asks for an email
 * when the session has none, and the next time the tab opens it logs in to the shop and loads the
 * page into HomeActivity's static web view with the shop's cookie set. shopTabView and webView are
 * static, so they are cleared before the activity starts; otherwise views left by an earlier test
 * could be reused.
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.junit.Test;

/** The store tab: the shop page in the shared web view, after the shop login by token. */
public class StoreTest extends AppTestCase {

    @Test
    public void storeTabLogsInToTheShopWithTheEmailGiven() throws Exception {
        signUp("9876517301", false);
        AppPreference.putInt("wizard_completed", 7, context);
        HomeActivity.shopTabView = null;
        HomeActivity.webView = null;
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // storeUrl is stored only after a server reply, so the test waits for it before selecting
        // the tab.
        waitUntil("store address", () -> AppPreference.getString("storeUrl", context) != null);
        String storeUrl = AppPreference.getString("storeUrl", context);
        assertEquals(server.url() + "/m/page/store", storeUrl);

        // Without an email the store asks for one
        home.tabLayout.getTabAt(2).select();
        // Tab 2 is the store; the user signed up without an email, so the email_alert dialog
        // appears.
        runFor(300);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("storeTab"));
        View alert = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("email_alert")).getView();
        screenshot(home, "email-alert");
        ((EditText) alert.findViewById(R.id.email_edit_text)).setText("shopper@mail.example");
        // notification_text_view acts as the dialog's confirm button and saves the entered email
        // into the session.
        alert.findViewById(R.id.notification_text_view).performClick();
        assertEquals("shopper@mail.example", session.getEmailId());

        // Next time the shop login (174) finds no account, signs up (175) and loads the page with its cookie
        home.onFragmentInteraction("storeTab", null);
        // The cookie appears only after the shop replies, so the test waits for it before checking
        // shop_session and the URL loaded in the web view.
        waitUntil("shop cookie", () -> CookieManager.getInstance().getCookie(storeUrl) != null);
        assertTrue(CookieManager.getInstance().getCookie(storeUrl).contains("shop_session="));
        assertEquals(storeUrl, shadowOf(HomeActivity.webView).getLastLoadedUrl());
        screenshot(home, "store");
    }
}
