/*
 * Drives the dietician chat inside HomeActivity against a ChatServer started on the shared test
 * server. It covers history loading, live relay over the socket, quick replies, a socket left
 * mid-connect, blank-message refusal, attachment upload and markdown rendering. Every chat test
 * first calls signedIn, which fills client and clientId and starts chat. openChat then finds the
 * fragment by tag. stored reads what the server kept for the client, and shown reads the text each
 * adapter row renders. stopChat runs after every test but only stops a server that signedIn
 * actually started.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalvotia.adapter.MessagesListAdapter;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Message;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.ChatServer;

/** The chat with the dietician, opened from HomeActivity's chat tab, against the chat server. */
public class DieticianChatTest extends AppTestCase {

    /**
     * Set by signedIn and stopped after each test; it stays null in the markdown test, which never
     * signs in.
     */
    private ChatServer chat;
    private JSONObject client;
    private String clientId;

    @After
    public void stopChat() throws Exception {
        // markdownIsShownAsItsText never calls signedIn, so this null check keeps teardown from
        // failing there.
        if (chat != null) {
            chat.stop();
        }
    }

    private AskDieticianFragment openChat(HomeActivity home) {
        home.onFragmentInteraction("askDieticianFragment");
        // Advances the looper so the fragment transaction commits before the lookup by tag;
        // without it the assertion below would find no fragment.
        runFor(300);
        AskDieticianFragment fragment = (AskDieticianFragment) home.getSupportFragmentManager()
                .findFragmentByTag("askDieticianFragment");
        assertNotNull(fragment);
        return fragment;
    }

    private HomeActivity signedIn() throws Exception {
        client = signUp("9876500161", true);
        clientId = client.getString("CLIENT_ID");
        AppPreference.putInt("wizard_completed", 7, context);
        // Started before HomeActivity so that the chat fragment's socket has a server to connect
        // to as soon as the chat opens.
        chat = ChatServer.start(server);
        return startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
    }

    private JSONArray stored() throws Exception {
        // The server keeps a client's messages under ChatServer.MESSAGES; when nothing was sent
        // the array is absent, so an empty one is returned and length() reads 0.
        JSONArray messages = server.client(clientId).optJSONArray(ChatServer.MESSAGES);
        return messages == null ? new JSONArray() : messages;
    }

    private List<String> shown(AskDieticianFragment fragment) {
        List<String> texts = new ArrayList<>();
        // Each row is built fresh through getView with no recycled view, so the text read is what
        // the row would display after the adapter's own formatting.
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            View row = fragment.adapter.getView(i, null, fragment.listViewMessages);
            texts.add(((TextView) row.findViewById(R.id.txtMsg)).getText().toString());
        }
        return texts;
    }

    @Test
    public void historyLiveMessagesAndReply() throws Exception {
        HomeActivity home = signedIn();
        // Posted before the chat opens, so it arrives as history rather than as a live message;
        // the asterisks around the word are expected to vanish on screen.
        chat.postDieticianMessage(clientId, "Asha Rao", "Welcome! Tell me about your **breakfast**.", null);
        AskDieticianFragment fragment = openChat(home);
        // History is first written to the local Message table and then shown, so both the table
        // count and the adapter count are awaited.
        waitUntil("history stored", () -> SugarRecord.count(Message.class, null, null) == 1);
        waitUntil("history shown", () -> fragment.adapter != null && fragment.adapter.getCount() == 1);
        assertEquals("Welcome! Tell me about your breakfast.", shown(fragment).get(0));
        waitUntil("socket open", () -> fragment.client != null && fragment.client.isConnected());

        fragment.inputMsg.setText("Two eggs and toast");
        fragment.getView().findViewById(R.id.btnSend).performClick();
        // Two rows means the welcome at index 0 plus the client's own message; the server copy is
        // therefore read at index 1.
        waitUntil("message relayed", () -> fragment.adapter.getCount() == 2);
        assertEquals("", fragment.inputMsg.getText().toString());
        JSONObject sent = stored().getJSONObject(1);
        assertEquals("Two eggs and toast", sent.getString("MESSAGE"));
        assertEquals("CLIENT", sent.getString("ROLE"));

        // The reply carries two quick-reply options as its metadata; the second one is checked
        // later on the suggestion button.
        chat.postDieticianMessage(clientId, "Asha Rao", "Good. Add some *fruit*.", new JSONArray().put("Okay").put("Which fruit?"));
        waitUntil("reply shown", () -> fragment.adapter.getCount() == 3);
        assertEquals("Good. Add some fruit.", shown(fragment).get(2));
        screenshot(home, "chat");

        // Leaving the screen refreshes the stored history from the server
        home.onFragmentInteraction("homeTab");
        // Three kept rows: the welcome, the client's message and the reply.
        waitUntil("messages kept", () -> SugarRecord.count(Message.class, null, null) == 3);
        // Sorting by TIME_STAMP makes index 1 the client's message and index 2 the dietician's
        // reply.
        List<Message> kept = SugarRecord.find(Message.class, null, null, null, "TIME_STAMP", null);
        assertEquals("Two eggs and toast", kept.get(1).message);
        assertTrue(kept.get(1).isSelf);
        assertFalse(kept.get(2).isSelf);
        assertTrue(kept.get(2).metadata.contains("Which fruit?"));

        // Back on the chat the dietician's quick replies are offered
        AskDieticianFragment again = openChat(home);
        // The reopened fragment builds its suggestion bar from the last message's metadata, and
        // its second button shows the second option.
        assertEquals(View.VISIBLE, again.suggestionLayout.getVisibility());
        assertEquals("Which fruit?", again.second.getText().toString());
    }

    @Test
    public void leavingClosesTheSocketAndALateQuitIsShown() throws Exception {
        HomeActivity home = signedIn();
        // The chat is left while its socket is still connecting, and opened again
        home.onFragmentInteraction("askDieticianFragment");
        // Runs the transaction now but gives no looper time, so the socket of this first fragment
        // is still connecting when the chat is left.
        home.getSupportFragmentManager().executePendingTransactions();
        AskDieticianFragment left = (AskDieticianFragment) home.getSupportFragmentManager().findFragmentByTag("askDieticianFragment");
        home.onFragmentInteraction("homeTab");
        home.getSupportFragmentManager().executePendingTransactions();
        AskDieticianFragment fragment = openChat(home);
        waitUntil("socket open", () -> fragment.client.isConnected());
        // The fragment that was left must end up disconnected even though its connection was still
        // opening, while the new one connects.
        assertFalse(left.client.isConnected());

        // The dietician leaves just as the chat tab opens the chat anew
        chat.dieticianLeaves(clientId, "Asha Rao");
        // Polls at 20 ms for at most 250 rounds (about 5 s) until the socket thread has queued
        // work on the main looper, so the chat reopens with the leave notice still pending.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        home.onFragmentInteraction("askDieticianFragment");
        home.getSupportFragmentManager().executePendingTransactions();
        AskDieticianFragment again = (AskDieticianFragment) home.getSupportFragmentManager().findFragmentByTag("askDieticianFragment");
        waitUntil("socket open again", () -> again.client.isConnected());
        // The leave notice that arrived during the reopen must still surface as the latest toast.
        assertEquals("Asha Rao has left the chat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankMessageIsNotSent() throws Exception {
        HomeActivity home = signedIn();
        AskDieticianFragment fragment = openChat(home);
        waitUntil("socket open", () -> fragment.client != null && fragment.client.isConnected());
        // Whitespace only counts as blank: an alert is expected and nothing reaches the server.
        fragment.inputMsg.setText("   ");
        fragment.getView().findViewById(R.id.btnSend).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" Can't send blank Messages", shadowOf(alert).getMessage().toString());
        // Gives 2.5 s of looper time to any send that might be in flight, so the empty store
        // proves none was made.
        runFor(2500);
        assertEquals(0, stored().length());
    }

    @Test
    public void attachmentIsUploadedAndSent() throws Exception {
        HomeActivity home = signedIn();
        AskDieticianFragment fragment = openChat(home);
        waitUntil("socket open", () -> fragment.client != null && fragment.client.isConnected());
        // The space in the file name is expected to appear as an underscore in both the preview
        // and the upload path.
        File report = new File(context.getCacheDir(), "lab report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("%PDF-1.4 sugar 110".getBytes("UTF-8"));
        }
        Uri uri = FileProvider.getUriForFile(context, "com.jalvotia.controllers.fileprovider", report);

        fragment.attachmentImageView.performClick();
        // Tapping the attachment icon starts a GET_CONTENT picker for a result; the test answers
        // it with the FileProvider uri instead of a real picker.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("lab_report.pdf", fragment.previewTextView.getText().toString());
        // The progress bar going GONE marks the end of the upload; the server then holds the file
        // under chat/<clientId>/.
        waitUntil("file uploaded", () -> fragment.fileProgressBar.getVisibility() == View.GONE);
        assertEquals("%PDF-1.4 sugar 110", new String(server.files.get("chat/" + clientId + "/lab_report.pdf"), "UTF-8"));
        screenshot(home, "chat-attachment");

        fragment.getView().findViewById(R.id.btnSend).performClick();
        // time passes as it waits, so a send that found the socket closed gets its reconnect and retry
        waitUntil("attachment relayed", () -> {
            runFor(50);
            return fragment.adapter != null && fragment.adapter.getCount() == 1;
        });
        // The message relayed is the file's public URL under /m/chatFiles on the server, not the
        // file content; index 0 because nothing else was sent.
        assertEquals(server.url() + "/m/chatFiles/" + clientId + "/lab_report.pdf", stored().getJSONObject(0).getString("MESSAGE"));
        assertEquals(View.GONE, fragment.previewTextView.getVisibility());
    }

    @Test
    public void markdownIsShownAsItsText() {
        // Covers a heading, bold text, a link and a bullet list in one message; the row is built
        // straight from MessagesListAdapter with no activity.
        Message m = new Message("Asha Rao", "# Plan\n**Drink** water, see [the guide](https://example.com/g)\n\n- oats\n- fruit",
                false, new Date(), "");
        List<Message> list = new ArrayList<>();
        list.add(m);
        View row = new MessagesListAdapter(context, list).getView(0, null, null);
        // Expected rendering: the heading is followed by a blank line, the link keeps only its
        // text, and each list item starts with a U+2022 bullet.
        assertEquals("Plan\n\nDrink water, see the guide\n\n\u2022 oats\n\u2022 fruit",
                ((TextView) row.findViewById(R.id.txtMsg)).getText().toString());
    }
}
