/*
 * Runs a chat screen between the user and a coach. Stored chat messages are shown from the local
 * Sugar ORM table, refreshed over HTTP, and live messages travel over a WebSocket that is opened
 * in onResume and closed in onPause. Text and attachment links are sent as JSON built by
 * ChatMessageUtility. A picked attachment is copied into an external-cache folder and handed to
 * MainController action 192, and appointment data comes from action 137; both results return
 * through UIhandler. The metadata of the newest stored message can fill up to four suggestion
 * buttons.
 */
package com.jalvotia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.welmetix.welmetix.WelmeTixApi;
import com.orm.SugarRecord;
import com.orm.query.Select;
import com.jalvotia.adapter.MessagesListAdapter;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Appointment;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.Message;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.ChatMessageUtility;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import me.grantland.widget.AutofitTextView;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskDieticianFragment extends TrackedFragment {
    /**
     * Log tag for the socket and send paths below.
     */
    public static final String TAG = AskDieticianFragment.class.getSimpleName();
    public final AlertDialogManager alert = new AlertDialogManager();
    /**
     * Display name from the session's user details; parseMessage marks an incoming message as the
     * user's own when its username equals this exactly.
     */
    public String name = null;
    /**
     * Set by startChatConnection from the session. parseMessage drops every talk message whose
     * clientId differs, so while this is still null no live message is shown.
     */
    public String clientId;
    /**
     * Read once from the arguments; the value "trial_home" hides the toolbar card. The key is
     * removed after reading, so a later onCreateView with the same arguments leaves this field as
     * it was.
     */
    public String from;
    /**
     * At most one live socket is kept: startChatConnection disconnects the old client before it
     * builds a new one.
     */
    public WebSocketClient client;
    public Context context;
    public ListView listViewMessages;
    public EditText inputMsg;
    public SessionManager session;
    public ProgressDialog prgDialog;
    public MessagesListAdapter adapter;
    /**
     * In-memory list behind the adapter. getMessages replaces it with a fresh ordered query, while
     * appendMessage adds socket messages to it without saving them.
     */
    public List<Message> listMessages;
    public ImageView attachmentImageView, removeImageView, removeFileImageView, previewImageView;
    public TextView previewTextView;
    public ProgressBar picsProgressBar, fileProgressBar;
    /**
     * Link of the uploaded attachment, set only by UIhandler case 192. It is cleared by the remove
     * buttons, by a new pick and by an immediate socket send.
     */
    public String fileUrl;
    /**
     * Request code for the file picker, matched again in onActivityResult.
     */
    public final int FILE = 1;
    /**
     * Used only for the fallback timestamp in fetchMessagesFromServerAndStartChat. Formatting and
     * then parsing drops the seconds: 14:05:37 becomes "…02:05 PM" and parses back as 14:05:00.
     */
    public SimpleDateFormat sdf;
    /**
     * Subfolder of the external cache dir. saveFile writes copies here, and clearCache empties it
     * after a successful upload.
     */
    public final String UPLOAD_DIRECTORY = "fileUpload";
    public TextView first, second, third, fourth;
    public RelativeLayout suggestionLayout;
    /**
     * Makes the suggestion buttons fill only once for metadata that has been found; onResume and
     * appendMessage set and reset it.
     */
    public Boolean msgFound = false;
    /**
     * Set true by any successful socket send. Nothing here sets it back to false, so the timeout
     * toast in sendMessageToServer only appears while no message has been sent from this fragment
     * yet.
     */
    public Boolean isMessageSent = false;
    public FragmentInteractionListener mListener;
    /**
     * True after the user removes a preview. btnSend then skips the upload-in-progress check and
     * drops fileUrl, even if an upload that finishes later sets fileUrl again. Tapping the
     * attachment icon resets it.
     */
    public boolean isRemoved;
    public UIhandler uiHandler;
    /**
     * Receives the results of MainController.processAction. It is built with the no-argument
     * Handler constructor in onCreateView, so it runs on the main thread's Looper and may touch
     * views.
     */
    public class UIhandler extends Handler {
        private UIhandler() {}

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // msg.what carries the action code given to processAction: 137 from
            // getAppointmentDetails and 192 from the attachment upload.
            switch (msg.what) {
                case 137:
                    try {
                        // The dialog shown by getAppointmentDetails is dismissed first, so failed
                        // and throwing paths close it as well.
                        if (prgDialog != null) {
                            prgDialog.dismiss();
                        }
                        Bundle bundle = msg.getData();
                        String status = bundle.getString("status");
                        // A missing status reads as null, which equalsIgnoreCase treats as a
                        // mismatch, so it ends in the server-error toast.
                        if ("success".equalsIgnoreCase(status)) {
                            // Every stored Appointment row is deleted on success. After this
                            // branch the table holds the one appointment saved below, or none.
                            if (SugarRecord.count(Appointment.class, null, null) > 0) {
                                SugarRecord.deleteAll(Appointment.class);
                            }
                            String data = bundle.getString("data");
                            if (data != null && !data.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(data);
                                // optBoolean gives false for a missing key, so an absent flag
                                // turns the feature off in the session.
                                session.setBookAppointmentAllowed(jsonObject.optBoolean("book_appointment_allowed"));
                                session.setShowAppointmentAllowed(jsonObject.optBoolean("show_appointment_allowed"));
                                session.setWalkinAppointment1Allowed(jsonObject.optBoolean("walkin_appointment_allowed"));
                                boolean isAvailable = jsonObject.optBoolean("AVAILABLE");
                                // An appointment is saved only when AVAILABLE is true and
                                // APPOINTMENT_TIME is non-empty; optString gives "" for a missing
                                // key.
                                if (isAvailable) {
                                    String time = jsonObject.optString("APPOINTMENT_TIME");
                                    if (!time.isEmpty()) {
                                        int type = jsonObject.optInt("APPOINTMENT_TYPE");
                                        int dieticianType = jsonObject.optInt("DIETICIAN_TYPE");
                                        int completed = jsonObject.optInt("DURATION");
                                        Appointment appointment = new Appointment(type, dieticianType, time, completed);
                                        appointment.save();
                                    }
                                }
                                // The listener hears "schedule" after every successful response
                                // that carries data, even when no appointment was saved.
                                if (mListener != null) {
                                    mListener.onFragmentInteraction("schedule");
                                }

                            }

                        } else {
                            Toast.makeText(context, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        // JSON parse errors and other exceptions are recorded and swallowed; the
                        // dialog was already dismissed above.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                    break;
                case 192:
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            // The data is a JSON object with status and file_url; an upload counts
                            // as done only when both check out.
                            String data = bundle.getString("data");
                            if (data != null && !data.isEmpty()) {
                                JSONObject object = new JSONObject(data);
                                String fileUrl = object.optString("file_url");
                                String status = object.optString("status");
                                if (status.equalsIgnoreCase("success") && !fileUrl.isEmpty()) {
                                    // Both progress bars are hidden whichever kind of attachment
                                    // was uploading.
                                    picsProgressBar.setVisibility(View.GONE);
                                    fileProgressBar.setVisibility(View.GONE);
                                    // The local fileUrl shadows the field, so the outer instance
                                    // is named explicitly.
                                    AskDieticianFragment.this.fileUrl = fileUrl;
                                    Toast.makeText(context, R.string.attachment_done, Toast.LENGTH_LONG).show();
                                    // Cached copies are deleted only after a successful upload. A
                                    // failed upload leaves its copy until a later success clears
                                    // the folder.
                                    clearCache(context, UPLOAD_DIRECTORY);
                                } else {
                                    picsProgressBar.setVisibility(View.GONE);
                                    fileProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                    break;

            }

        }
    }

    /**
     * Inflates the chat layout and wires all listeners. Stored messages are shown at once; the
     * network fetch with a dialog only runs when the store is empty and the device is online. The
     * socket itself is opened in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.chat_layout, container, false);
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
        context = getContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("from")) {
                from = bundle.getString("from");
                bundle.remove("from");
            }
        }
        CardView cardView = view.findViewById(R.id.toolbar_card_view);
        if ("trial_home".equalsIgnoreCase(from)) {
            cardView.setVisibility(View.GONE);
        }

        // Created here on the main thread so that processAction results can update views.
        uiHandler = new UIhandler();
        // Marks ASK_DIETICIAN notifications as seen. readNotification below then marks the trial
        // or paid action and passes that action to HomeActivity.
        readAllNotification(menuSelection.ASK_DIETICIAN.toString());
        TextView btnSend = view.findViewById(R.id.btnSend);
        first = view.findViewById(R.id.first);
        second = view.findViewById(R.id.second);
        third = view.findViewById(R.id.third);
        fourth = view.findViewById(R.id.fourth);
        inputMsg = view.findViewById(R.id.inputMsg);
        suggestionLayout = view.findViewById(R.id.suggestionLayout);
        listViewMessages = view.findViewById(R.id.list_view_messages);
        attachmentImageView = view.findViewById(R.id.attachment_image_view);
        previewImageView = view.findViewById(R.id.pics_upload_image_view);
        previewTextView = view.findViewById(R.id.file_upload_text_view);
        previewTextView.setTypeface(null, Typeface.BOLD);
        removeImageView = view.findViewById(R.id.pics_remove_image_view);
        removeFileImageView = view.findViewById(R.id.file_remove_image_view);
        picsProgressBar = view.findViewById(R.id.pic_progress_bar);
        fileProgressBar = view.findViewById(R.id.file_progress_bar);
        session = new SessionManager(getActivity());
        prgDialog = new ProgressDialog(getActivity());
        prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prgDialog.setProgress(0);
        prgDialog.setMax(100);
        prgDialog.setCancelable(false);

        HashMap<String, String> user = session.getUserDetails();
        name = user.get("name");
        // When rows exist they are shown without any network call. When the store is empty and the
        // device is offline, getMessages shows an empty list.
        listMessages = Select.from(Message.class).orderBy("TIME_STAMP").list();
        if (listMessages != null && listMessages.size() > 0) {
            getMessages();
        } else {
            if (getActivity() != null && Utility.isOffline(getActivity())) {
                //No internet conenction
                getMessages();
            } else {
                fetchMessagesFromServerAndStartChat(true);
            }
        }
        readNotification();

        if (Utility.isForFreeUser()) {
            Utility.postEventTracker("trial_coach_chat_screen", "OPEN", getContext());
        } else {
            Utility.postEventTracker("paid_coach_chat_screen", "OPEN", getContext());
        }
        AutofitTextView toolbarTitleTextView = view.findViewById(R.id.toolbar_title);
        // Tapping the toolbar title loads appointment details through action 137.
        toolbarTitleTextView.setOnClickListener(v -> getAppointmentDetails());
        ImageView hamburgerLayout = view.findViewById(R.id.hamburgerLogo);
        hamburgerLayout.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onFragmentInteraction("moreScreen");
            }
        });

        attachmentImageView.setOnClickListener(v -> {
            // isRemoved is reset so that the upload-in-progress check in btnSend applies to the
            // newly picked file.
            isRemoved = false;
            // The picker opens only when Utility.isPermission returns true.
            if (Utility.isPermission(context)) {
                chooseFile();
            }
        });

        removeImageView.setOnClickListener(v -> {
            previewImageView.setVisibility(View.GONE);
            removeImageView.setVisibility(View.GONE);
            picsProgressBar.setVisibility(View.GONE);
            previewImageView.setImageDrawable(null);
            previewImageView.setImageBitmap(null);
            // Clearing fileUrl together with setting isRemoved keeps a late upload result from
            // being sent with the next message.
            fileUrl = null;
            isRemoved = true;
        });

        removeFileImageView.setOnClickListener(v -> {
            removeFileImageView.setVisibility(View.GONE);
            previewTextView.setVisibility(View.GONE);
            fileProgressBar.setVisibility(View.GONE);
            previewTextView.setText("");
            fileUrl = null;
            isRemoved = true;
        });

        // Each suggestion sends its own text at once as a plain message with a null type and hides
        // the suggestion row. No offline or blank check applies here.
        first.setOnClickListener(v -> {
            String msg = first.getText().toString();
            String jsonObject = ChatMessageUtility.getSendMessageJSON(msg, session.getClientId(), null);
            sendMessageToServer(jsonObject);
            suggestionLayout.setVisibility(View.GONE);
        });

        second.setOnClickListener(v -> {
            String msg = second.getText().toString();
            String jsonObject = ChatMessageUtility.getSendMessageJSON(msg, session.getClientId(), null);
            sendMessageToServer(jsonObject);
            suggestionLayout.setVisibility(View.GONE);
        });

        third.setOnClickListener(v -> {
            String msg = third.getText().toString();
            String jsonObject = ChatMessageUtility.getSendMessageJSON(msg, session.getClientId(), null);
            sendMessageToServer(jsonObject);
            suggestionLayout.setVisibility(View.GONE);
        });

        fourth.setOnClickListener(v -> {
            String msg = fourth.getText().toString();
            String jsonObject = ChatMessageUtility.getSendMessageJSON(msg, session.getClientId(), null);
            sendMessageToServer(jsonObject);
            suggestionLayout.setVisibility(View.GONE);
        });

        // The send button checks a pending upload, then the network, then for blank input. It
        // sends the typed text and the attachment link as two separate messages.
        btnSend.setOnClickListener(v -> {
            String msg = inputMsg.getText().toString();
            if (!isRemoved) {
                // While a progress bar is visible the upload has not finished, so sending is
                // refused unless the attachment was removed.
                if (picsProgressBar != null && picsProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(context, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    return;
                } else if (fileProgressBar != null && fileProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(context, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                fileUrl = null;
            }
            if (!Utility.isOffline(context)) {
                // Blank text is allowed only when an attachment link is present; whitespace-only
                // text counts as blank.
                if (msg.trim().isEmpty()) {
                    if (fileUrl == null || fileUrl.isEmpty()) {
                        alert.showAlertDialog(getActivity(), "Alert", " Can't send blank Messages", false);
                        return;
                    }
                }
                // The analytics event is fire-and-forget: an exception is recorded and the send
                // still goes ahead.
                try {

                    JSONObject properties = new JSONObject();
                    properties.put("message_sent", true);
                    Utility.postNotifyVisitorEvents(getContext(), "coach_chat", properties, "10", "1");
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                String info = AppPreference.getString("USER_STATUS", context);
                if (Utility.isForFreeUser()) {
                    Utility.setFirebaseProperties(getActivity(), "COACH_SCREEN", info, "COACH_CLIENT_FREE", "MESSAGE_SENT");
                } else {
                    Utility.setFirebaseProperties(getActivity(), "COACH_SCREEN", info, "COACH_CLIENT_PAID", "MESSAGE_SENT");
                }

                // The link is copied before the text is sent, because an immediate send clears
                // fileUrl. For example, with text "hi" plus a link, the first send nulls the field
                // but this local copy still sends the link.
                String attachmentUrl = fileUrl;
                if (!msg.trim().isEmpty()) {

                    String jsonObject = ChatMessageUtility.getSendMessageJSON(msg, session.getClientId(), null);
                    sendMessageToServer(jsonObject);
                }
                if (attachmentUrl != null && !attachmentUrl.isEmpty()) {
                    // The attachment message carries the MIME type that Utility.getMimeType
                    // derives from the link. The previews are cleared whether or not the socket
                    // send went out at once.
                    String type = Utility.getMimeType(attachmentUrl);
                    String jsonObject = ChatMessageUtility.getSendMessageJSON(attachmentUrl, session.getClientId(), type);
                    sendMessageToServer(jsonObject);
                    previewImageView.setVisibility(View.GONE);
                    removeImageView.setVisibility(View.GONE);
                    previewImageView.setImageDrawable(null);
                    previewImageView.setImageBitmap(null);

                    removeFileImageView.setVisibility(View.GONE);
                    previewTextView.setVisibility(View.GONE);
                    previewTextView.setText("");
                }
            } else {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        });
        WelmeTixApi.getInstance(context).show(null, null, "AskDieticianFragment");
        return view;
    }

    /**
     * Builds the socket URL as URL_WEBSOCKET/clientId/appUserId and sends the session cookie as a
     * header. No connection is made when clientId is null or empty or when appUserId is empty. Any
     * exception is recorded and swallowed.
     */
    public final void startChatConnection() {
        clientId = session.getClientId();

        String appUserId = session.getAppUserId();
        Log.d("CHAT_IDS", clientId + " " + appUserId);
        try {
            if (clientId != null && !clientId.isEmpty()) {
                if (appUserId.isEmpty()) {
                    return;
                }
                String cookie = session.getSessionCookie();
                List<BasicNameValuePair> extraHeaders = new ArrayList<>();
                BasicNameValuePair basicNameValuePair = new BasicNameValuePair("Cookie", cookie);
                extraHeaders.add(basicNameValuePair);
                URI webSocketUrl = URI.create(Utility.URL_WEBSOCKET + "/" + clientId + "/" + appUserId);
                // The previous client is closed before the field is replaced, so only one socket
                // stays open.
                if (client != null) {
                    client.disconnect();
                }
                //Socket is connecting from here...
                client = new WebSocketClient(webSocketUrl, new WebSocketClient.Listener() {
                    @Override

                    public void onConnect() {
                        Log.e(TAG, "On Connected***! : " + "Connected");
                    }
                    // On receiving message from server
                    @Override
                    public void onMessage(String message) {
                        Log.d(TAG, String.format("Got string message! %s", message));
                        // Text frames are parsed as chat JSON by parseMessage.
                        parseMessage(message);
                    }
                    @Override
                    public void onMessage(byte[] data) {
                        Log.d(TAG, String.format("Got binary message! %s", Utility.bytesToHex(data)));
                        // Binary frames are turned into their hex text before being passed to
                        // parseMessage.
                        parseMessage(Utility.bytesToHex(data));
                    }
                    @Override
                    public void onDisconnect(int code, String reason) {
                        try {
                            if (!Utility.isOffline(context)) {
                                // When the disconnect reason is "SSL" and the device is online,
                                // the platform default trust managers are installed on
                                // WebSocketClient for later connections. No reconnect happens
                                // here.
                                if (reason.equals("SSL")) {
                                    // Use the platform's default certificate validation
                                    TrustManagerFactory trustManagerFactory =
                                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                    trustManagerFactory.init((KeyStore) null);
                                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                                    WebSocketClient.setTrustManagers(trustManagers);
                                }
                            }
                            final String message = String.format(Locale.US, session.getClientId() + "     Disconnected! Code: %d Reason: %s", code, reason);
                            Log.e(TAG, "On Disconnect ***! : " + message);

                            // A disconnect or error also closes the loading dialog, since a fetch
                            // may have left it showing.
                            if (prgDialog != null && prgDialog.isShowing()) {
                                prgDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        try {
                            Log.e(TAG, "On Error***! : " + error);

                            if (prgDialog != null && prgDialog.isShowing()) {
                                prgDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }, extraHeaders);
                client.connect();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

    }

    /**
     * Sends at once when connected, then clears the input and fileUrl. Otherwise it starts a
     * connection, waits 2000 ms and sends if connected by then, without clearing fileUrl; if still
     * not connected it only starts another attempt and the message is dropped. The Handler binds
     * to the calling thread, which is the main thread for the click listeners here.
     */
    public final void sendMessageToServer(String msg) {
        final Handler handler = new Handler();
        if (client != null && client.isConnected()) {
            client.send(msg);
            isMessageSent = true;
            inputMsg.setText("");
            fileUrl = null;
        } else {
            Log.d(TAG, "Web socket is not connected");
            startChatConnection();
            showToast("Establishing connection");
            handler.postDelayed(() -> {
                if (client != null && client.isConnected()) {
                    isMessageSent = true;
                    client.send(msg);
                    inputMsg.setText("");
                } else {
                    startChatConnection();
                }
                // The timeout toast and Crashlytics key are set only while isMessageSent is still
                // false.
                if (!isMessageSent) {
                     try {
                        FirebaseCrashlytics.getInstance().setCustomKey("Chat Exception", session.getClientId() + "," + msg);
                         showToast("Connection timeout. Please try again!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);

        }

    }
    //on receiving message from server
    public final void parseMessage(String msg) {
        // Expects JSON with kind and clientId; a missing key makes getString throw and the message
        // is ignored. A "talk" message needs username and message, has optional metadata and is
        // stamped with the time it was received. It is appended, but not saved, only when its
        // clientId equals the one this fragment connected with. For "quit", user and message are
        // joined with no separator into a toast.
        try {
            String msgSender = null, msgTxt = null;
            JSONObject jsonObject = new JSONObject(msg);
            String kind = jsonObject.getString("kind");
            String clientId = jsonObject.getString("clientId");
            if (kind.equalsIgnoreCase("talk")) {
                msgSender = jsonObject.getString("username");
                msgTxt = jsonObject.getString("message");
                String metadata = jsonObject.optString("metadata");
                boolean isSelf = msgSender.equals(name);
                Date timestamp = new Date();
                if (this.clientId != null && this.clientId.equals(clientId)) {
                    Message m = new Message(msgSender, msgTxt, isSelf, timestamp, metadata);
                    appendMessage(m);
                }

            } else if (kind.equalsIgnoreCase("quit")) {
                msgSender = jsonObject.getString("user");
                msgTxt = jsonObject.getString("message");
                showToast(msgSender + msgTxt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the first four entries of the options array fill the buttons, in order; further entries
     * are ignored. Buttons are only made visible, never hidden here: with ["Yes","No"] the first
     * two show the new text, while the third and fourth keep their earlier visibility and text.
     */
    public final void metadataCheck(String metadata) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(metadata);
            try {
                JSONArray array = jsonObject.optJSONArray("options");
                if (array != null && array.length() > 0) {
                    suggestionLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < array.length(); i++) {
                        if (i == 0) {
                            first.setVisibility(View.VISIBLE);
                            first.setText(array.getString(i));
                        } else if (i == 1) {
                            second.setVisibility(View.VISIBLE);
                            second.setText(array.getString(i));
                        } else if (i == 2) {
                            third.setVisibility(View.VISIBLE);
                            third.setText(array.getString(i));
                        } else if (i == 3) {
                            fourth.setVisibility(View.VISIBLE);
                            fourth.setText(array.getString(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // A one-shot flag: it is cleared before the appointment fetch, so the fetch runs once per
        // flag set.
        if (AppPreference.getBoolean("appointmentNotification", context)) {
            AppPreference.putBoolean("appointmentNotification", false, context);
            getAppointmentDetails();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("AskDieticianFragment");
        // The socket opens only when online; onPause closes it again.
        if (!Utility.isOffline(context)) {
            startChatConnection();
        }
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        }
        // Looks only at the newest stored message. Suggestions are filled when its metadata
        // contains "{" and they were not filled before, and a message with null metadata resets
        // the flag.
        Message message = Select.from(Message.class).orderBy("TIME_STAMP DESC").limit("1").first();
        if (message != null) {
            try {
                String metadata = message.getMetadata();
                if (metadata != null) {
                    if (metadata.contains("{") & !msgFound) {
                        metadataCheck(metadata);
                        msgFound = true;
                    }
                } else {
                    msgFound = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onPause() {
        // Refresh the local store without a dialog before the socket closes, also one still
        // connecting. onResume opens a new connection.
        fetchMessagesFromServerAndStartChat(false);
        // Disconnect failures are only printed, so onPause always reaches super.onPause.
        if (client != null) {
            try {
                client.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
        if (getActivity() != null) {
            // Replaces the MASK_ADJUST mode set in onResume with state-visible plus adjust-resize
            // for whatever screen follows.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    // Appending message to list view
    public final void appendMessage(final Message message) {
        // Runs on the UI thread, so socket callbacks can call it. The suggestions come from the
        // newest stored message, not from the incoming one, because incoming messages are not
        // saved here.
        getActivity().runOnUiThread(()  -> {
            if (listMessages == null) {
                listMessages = new ArrayList<>();
            }
            Message msg = Select.from(Message.class).orderBy("TIME_STAMP DESC").limit("1").first();
            if (msg != null) {
                try {
                    String metadata = msg.getMetadata();
                    if (metadata != null) {
                        // Unlike onResume, this branch flips the flag: starting from false with
                        // "{…}" metadata it fills the buttons and sets true; the next call takes
                        // the else branch and sets false; the call after that fills the buttons
                        // again.
                        if (metadata.contains("{") & !msgFound) {
                            metadataCheck(metadata);
                            msgFound = true;
                        } else {
                            msgFound = false;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            listMessages.add(message);
            // The adapter is created on first use; afterwards notifyDataSetChanged picks up the
            // item added to the shared list.
            if (adapter == null) {
                adapter = new MessagesListAdapter(getActivity(), listMessages);
                listViewMessages.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        });
    }
    // Show a toast message
    public final void showToast(final String text) {
        // Without an attached activity the toast is silently dropped; it is posted to the UI
        // thread so socket callbacks can use it.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
        }
    }
    /**
     * Fetches chat history and replaces the local store with it. When offline it only shows the
     * stored messages. The dialog text is always set, but the dialog is shown only when
     * progressBar is true.
     */
    public final void fetchMessagesFromServerAndStartChat(boolean progressBar) {
        if (getActivity() != null && Utility.isOffline(getActivity())) {
            getMessages();
            return;
        }
        prgDialog.setMessage("Loading messages ...");
        if (progressBar) {
            prgDialog.show();
        }
        // A fallback fires after 20000 ms and shows the stored messages if the dialog is still up.
        // Because it checks isShowing, it does nothing when the dialog was never shown or was
        // already dismissed.
        final Handler prgressDialogHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (getActivity() != null && prgDialog != null && prgDialog.isShowing()) {
                    getMessages();
                    prgDialog.dismiss();
                }
            }
        };

        final android.os.Message message = new android.os.Message();
        prgressDialogHandler.sendMessageDelayed(message, 20000);
        String clientId = session.getClientId();
        AsyncHttpClient client1 = new AsyncHttpClient();
        // Connect and response timeouts are both 20 s, matching the fallback delay above.
        client1.setTimeout(20 * 1000);
        client1.setResponseTimeout(20 * 1000);

        String cookie = session.getSessionCookie();
        if (cookie != null && !cookie.isEmpty()) {
            client1.addHeader("Cookie", cookie);
        }
        // Builds serverURI/m/getmychat/0/<clientId>/30 with Uri path segments, which encode the
        // client id.
        String url = Uri.parse(Utility.getServerURI()).buildUpon().appendPath("m")
                .appendPath("getmychat").appendPath("0")
                .appendPath(clientId).appendPath("30").build().toString();
        client1.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Every stored message is deleted before the response is saved, so the store
                // mirrors this batch; an empty array leaves it empty.
                if (SugarRecord.count(Message.class, null, null) > 0) {
                    SugarRecord.deleteAll(Message.class);
                }

                if (response != null) {
                    int max = response.length();
                    String messageStr = null;
                    JSONObject obj1 = null;

                    for (int i = 0; i < max; i++) {
                        messageStr = response.optString(i);
                        try {
                            obj1 = new JSONObject(messageStr);
                        } catch (JSONException ex) {

                            ex.printStackTrace();
                        }
                        if (obj1 != null) {
                            Message m = new Message();
                            try {

                                // TIMESTAMP is read as epoch milliseconds. The fields are assigned
                                // in order, so a missing key leaves the fields after it unset.
                                Date date = new Date(Long.parseLong(obj1.getString("TIMESTAMP")));

                                m.timeStamp = date;
                                m.fromName = obj1.getString("COMMENTED_BY");
                                m.message = obj1.getString("MESSAGE");
                                // Here isSelf compares COMMENTED_BY with session.getClientName(),
                                // ignoring case.
                                m.isSelf = session.getClientName().equalsIgnoreCase(m.fromName);
                                m.metadata = obj1.getString("METADATA");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            // Without a server timestamp the row gets the current time with
                            // seconds dropped through sdf.
                            if (m.timeStamp == null) {
                                try {
                                    m.timeStamp = sdf.parse(sdf.format(new Date()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                            // Each row is saved and the list is then reloaded from the store, so n
                            // rows cause n full queries and n new adapters.
                            m.save();
                            getMessages();
                        }
                    }
                }
                try {
                    if (prgDialog != null && prgDialog.isShowing()) {
                        prgDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                // On failure the stored messages are shown and the dialog is closed.
                getMessages();
                try {
                    if (prgDialog != null && prgDialog.isShowing()) {
                        prgDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }
    /**
     * The host activity must implement FragmentInteractionListener; otherwise the
     * ClassCastException is rethrown with a clearer message. mListener receives "schedule" and
     * "moreScreen".
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that handler results arriving after detach skip the listener; every caller
        // checks it for null.
        mListener = null;
    }

    /**
     * Reloads the whole store in ascending TIME_STAMP order into a new adapter. Socket messages
     * that were only appended and never saved leave the list here.
     */
    public final void getMessages() {
        listMessages = Select.from(Message.class).orderBy("TIME_STAMP").list();
        adapter = new MessagesListAdapter(getActivity(), listMessages);
        listViewMessages.setAdapter(adapter);
    }

    public final void readNotification() {
        try {
            // Free users map to the trial action and paid users to the regular one.
            String action = Utility.isForFreeUser() ? menuSelection.ASK_DIETICIAN_TRIAL.toString() : menuSelection.ASK_DIETICIAN.toString();
            List<GCMNotification> notifications = SugarRecord.find(GCMNotification.class, "action = ?", action);
            if (notifications != null && notifications.size() > 0) {
                for (GCMNotification notification : notifications) {
                    if (notification != null) {
                        notification.isSeen = true;
                        notification.save();
                    }
                }
                // HomeActivity is told to refresh the count for this action only when at least one
                // notification matched.
                if (getActivity() instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) getActivity();
                    homeActivity.OnNotificationReceivedCount(action);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, asks MainController for action 137 with uiHandler and shows the dialog
     * that UIhandler case 137 dismisses.
     */
    public final void getAppointmentDetails() {
        Utility.hideKeyboard(getActivity());
        MainController.getMainController().processAction(137, uiHandler, null);
        if (prgDialog != null) {
            prgDialog.setMessage("Please wait ...");
            prgDialog.show();
        }
    }

    public final void chooseFile() {
        // Opens the system picker for any openable content type; the result returns to
        // onActivityResult with request code FILE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, FILE);
    }
    // Handles the file picked by the user
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns before anything is reset, so an existing preview and fileUrl
        // are kept.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (data != null && requestCode == FILE) {
            try {
                // Any earlier preview and link are cleared first, so a rejected or failing pick
                // leaves no attachment.
                previewImageView.setImageDrawable(null);
                previewImageView.setImageBitmap(null);
                previewImageView.setVisibility(View.GONE);
                previewTextView.setText("");
                previewTextView.setVisibility(View.GONE);
                removeImageView.setVisibility(View.GONE);
                removeFileImageView.setVisibility(View.GONE);
                picsProgressBar.setVisibility(View.GONE);
                fileProgressBar.setVisibility(View.GONE);
                fileUrl = null;
                int uploadLimit = 20;
                Uri selectedFileUri = data.getData();
                String[] info = getFileName(selectedFileUri);
                // Size is in bytes: 25,165,824 / 1,048,576 = 24.0 MB, which is above the default
                // 20 and is rejected. A positive "uploadLimit" preference replaces the 20.
                double sizeOfFile = Long.parseLong(info[1]);
                double sizeInMB = sizeOfFile / (1024 * 1024);
                int max_filesize = AppPreference.getInt("uploadLimit", context);
                if (max_filesize > 0) {
                    uploadLimit = max_filesize;
                }
                if (sizeInMB > uploadLimit) { // limit in MB, 20 unless configured
                    Toast.makeText(context, R.string.max_file_size, Toast.LENGTH_LONG).show();
                    return;
                }
                String type = info[0];
                // The display name is what Utility.isImageFile receives. Images are decoded into a
                // full bitmap for the preview; other files show their name.
                if (Utility.isImageFile(type)) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedFileUri);
                    previewImageView.setVisibility(View.VISIBLE);
                    removeImageView.setVisibility(View.VISIBLE);
                    picsProgressBar.setVisibility(View.VISIBLE);
                    previewImageView.setImageBitmap(bitmap);
                } else {
                    previewTextView.setVisibility(View.VISIBLE);
                    removeFileImageView.setVisibility(View.VISIBLE);
                    fileProgressBar.setVisibility(View.VISIBLE);
                    previewTextView.setText(info[0]);
                }
                // If saveFile returns null, getAbsolutePath throws inside the upload method, whose
                // catch hides the progress bars and shows the server-error toast.
                File file = saveFile(selectedFileUri, info[0]);
                uploadFileInDigitalOcean(file, info[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public final String[] getFileName(Uri uri) throws IllegalArgumentException {
        // Reads DISPLAY_NAME and SIZE from the content provider. An empty cursor is closed and
        // raises IllegalArgumentException, which the caller catches.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
        }
        cursor.moveToFirst();
        String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        String size = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
        cursor.close();
        // Spaces become underscores: "my photo.jpg" is returned as "my_photo.jpg". Size is
        // returned as text for the caller to parse.
        return new String[]{name.replaceAll(" ", "_"), size};
    }
    //Upload file in digitalocean
    public final void uploadFileInDigitalOcean(File file, String name) {
        // Passes the cached file's path and name to MainController action 192; the result arrives
        // in UIhandler case 192, which hides the progress bars.
        try {
            Map<String, String> values = new HashMap<>();
            values.put("uploadFile", file.getAbsolutePath());
            values.put("fileName", name);
            MainController.getMainController().processAction(192, uiHandler, values);
        } catch (Exception ex) {
            // A synchronous failure undoes the upload state itself, since no handler message will
            // follow.
            picsProgressBar.setVisibility(View.GONE);
            fileProgressBar.setVisibility(View.GONE);
            Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }
    /**
     * Copies the picked content into the upload folder under the given name. It returns null when
     * the stream cannot be opened, the copy fails, an IOException occurs, or the name resolves
     * outside the folder.
     */
    public final File saveFile(Uri sourceUri, String fileName) {

        File dir = new File(context.getExternalCacheDir(), UPLOAD_DIRECTORY);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            File file = new File(dir, fileName);
            // Canonical paths are compared so that a name such as "../x" resolves outside the
            // upload folder and is refused.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return null;
            }
            file.createNewFile();
            InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
            if (inputStream != null) {
                boolean isFile = copyToFile(inputStream, file);
                if (isFile) {
                    return file;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Replaces destFile with the stream's bytes and returns false on any IOException. The input
     * stream is left open.
     */
    public final boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            if (destFile.exists()) {
                destFile.delete();
            }
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[4096];
                int len;
                // Copies in 4096-byte chunks until read returns -1.
                while ((len = inputStream.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // Flush, fd sync and close run even if the copy throws; a sync failure is only
                // printed.
                out.flush();
                try {
                    out.getFD().sync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    //Clear Cache
    public final void clearCache(Context context, String folderName) {
        try {
            File dir = new File(context.getExternalCacheDir(), folderName);
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (File filePath : files) {
                        filePath.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as readNotification but for the given action. It passes null to
     * OnNotificationReceivedCount and records exceptions to Crashlytics.
     */
    public final void readAllNotification(String type) {
        try {
            List<GCMNotification> notifications = SugarRecord.find(GCMNotification.class, "action = ?", type);
            if (notifications != null && notifications.size() > 0) {
                for (GCMNotification notification : notifications) {
                    if (notification != null) {
                        notification.isSeen = true;
                        notification.save();
                    }
                }
                if (getActivity() instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) getActivity();
                    homeActivity.OnNotificationReceivedCount(null);
                }
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }
}
