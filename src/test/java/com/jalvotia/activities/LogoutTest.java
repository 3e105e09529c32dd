/*
 * Checks logout from the More menu. The path is: sign up, store one unsent weight, open the
 * hamburger, open the profile card's view-profile link, then choose the logout row in the general
 * submenu. On confirm, the test expects the weight uploaded, local data and session cleared, and
 * LoginActivity started. When the server address is unreachable, it expects the weight and the
 * session kept. openItem is the shared navigation step, matching rows by item id across both menu
 * item types.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;

import com.jalvotia.activities.login.LoginActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.MoreActionContent;
import com.jalvotia.models.tos.MoreActionProfile;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** Log out from the More menu: the pending uploads go up, the local data goes, login opens. */
public class LogoutTest extends AppTestCase {

    /** Clicks the row of the menu screen whose item id is given (or the view in it). */
    private void openItem(HomeActivity home, String tag, int listId, String itemId, int viewId) {
        // Waits until the tagged fragment exists and is resumed, so its list view is laid out and
        // holds items.
        waitUntil(tag, () -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
                && home.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        AbsListView list = home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are either profile or content menu items, and each type keeps its own id field;
            // any other item type fails the cast.
            String id = item instanceof MoreActionProfile.MoreActionItem ? ((MoreActionProfile.MoreActionItem) item).id
                    : ((MoreActionContent.MoreActionItem) item).id;
            if (itemId.equals(id)) {
                // A viewId of 0 clicks the whole row. Otherwise a row view is built and the given
                // child is clicked, as for the view-profile link inside the card.
                if (viewId == 0) {
                    list.performItemClick(null, i, i);
                } else {
                    list.getAdapter().getView(i, null, list).findViewById(viewId).performClick();
                }
                return;
            }
        }
        // An id that matches no row fails the test with the id and the screen tag in the message.
        throw new AssertionError("no " + itemId + " in " + tag);
    }

    /** Signs up with the wizard done and an unsent weight, and opens the logout question from the More menu. */
    private JSONObject openLogoutWithAPendingWeight(String mobile) throws Exception {
        JSONObject client = signUp(mobile, false);
        AppPreference.putInt("wizard_completed", 1, context);
        WeightRecord weight = new WeightRecord();
        weight.date = new Date();
        weight.weight = 71.5f;
        // An unsent weight stays pending, which gives the logout something to upload.
        weight.sentFlag = false;
        weight.save();

        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.id.hamburgerLogo).performClick();
        // The view-profile link on the card opens the submenu tagged general, where the logout row
        // lives.
        openItem(home, "moreScreen", R.id.list, "Edit profile", R.id.view_profile_text_view);
        openItem(home, "general", android.R.id.list, "logout", 0);
        return client;
    }

    @Test
    public void logoutSendsPendingDataClearsAndOpensLogin() throws Exception {
        JSONObject client = openLogoutWithAPendingWeight("9876500002");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("login", () -> {
            // Checked on the application's shadow, so the test sees LoginActivity being started
            // from whichever context logout uses.
            Intent next = shadowOf((Application) context).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The stub server records uploaded weights on the client object under syncWeights, so one
        // entry means the pending weight went up.
        assertEquals(1, client.getJSONArray("syncWeights").length());
        assertEquals(0, SugarRecord.count(WeightRecord.class));
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void logoutWhoseUploadFailsKeepsTheDataAndTheSession() throws Exception {
        openLogoutWithAPendingWeight("9876500003");
        // Drains the syncs started by sign-up and launch first, so none of them uploads the weight
        // before the address is broken.
        finishSyncs();
        // the server can't be reached while the data goes up
        session.editor.putString("server_uri", "http://127.0.0.1:1").commit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishSyncs();

        // The closing of the shared wait dialog marks the end of the failed attempt; only then are
        // the kept weight and session checked.
        waitUntil("wait dialog closed", () -> !AlertDialogManager.pd.isShowing());
        assertEquals(1, SugarRecord.count(WeightRecord.class));
        assertTrue(session.isLoggedIn());
    }
}
