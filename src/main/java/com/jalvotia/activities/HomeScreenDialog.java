/*
 * Shows a popup from fragment arguments, with an optional title, text and remote background image,
 * and records how the user answered it as a locally saved Answer. onCreateView reads the bundle
 * and builds a JSON payload for the REFER_FRIENDS and COMMUNITY actions. It then wires the image
 * tap and the two close buttons, and every one of these paths calls saveAnswer, which stores an
 * Answer for questionId and starts an upload when the device is online. The fields action,
 * questionId, session and ansJsonObject are set in onCreateView because the click listeners and
 * onCancel run later and read them.
 */
package com.jalvotia.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.Date;

import org.json.JSONObject;

public class HomeScreenDialog extends DialogFragment {
    /**
     * Compared case-insensitively with REFER_FRIENDS and COMMUNITY to choose between the JSON
     * payload and a plain string answer; stays null when the argument is absent, which the
     * null-tolerant equalsIgnoreCase calls handle.
     */
    public String action;
    public SessionManager session;
    public Context context;
    public int questionId;
    /**
     * Built in onCreateView and gets a "status" key only at the moment the user taps or closes, so
     * the saved JSON says which of the two happened.
     */
    public JSONObject ansJsonObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tips_home_popup, container, false);
        try {
            context = getContext();
            session = new SessionManager(context);

            // Every key is optional, and a missing key leaves the default set just above: empty
            // strings, zeros and false.
            Bundle bundle = getArguments();
            boolean isImage = false;
            String imageUrl = "",content = "", title = "", from="";
            int wtLossMoreThan = 0, rating = 0, activeDays = 0;
            float avgWtLoss = 0.0f, actualWtLoss = 0.0f;
            if (bundle != null) {
                if (bundle.containsKey("isImage")) {
                    isImage = bundle.getBoolean("isImage");
                }
                if (bundle.containsKey("imageUrl")) {
                    imageUrl = bundle.getString("imageUrl");
                }
                if (bundle.containsKey("action")) {
                    action = bundle.getString("action");
                }
                if (bundle.containsKey("questionId")) {
                    questionId = bundle.getInt("questionId");
                }
                if (bundle.containsKey("title")) {
                    title = bundle.getString("title");
                }
                if (bundle.containsKey("content")) {
                    content = bundle.getString("content");
                }
                if (bundle.containsKey("from")) {
                    from = bundle.getString("from");
                }
                if (bundle.containsKey("wt_loss_more_than")) {
                    wtLossMoreThan = bundle.getInt("wt_loss_more_than");
                }
                if (bundle.containsKey("avg_wt_loss")) {
                    avgWtLoss = bundle.getFloat("avg_wt_loss");
                }
                if (bundle.containsKey("actual_wt_loss")) {
                    actualWtLoss = bundle.getFloat("actual_wt_loss");
                }
                if (bundle.containsKey("rating")) {
                    rating = bundle.getInt("rating");
                }
                if (bundle.containsKey("active_days")) {
                    activeDays = bundle.getInt("active_days");
                }
            }
            // Always created so the listeners can use it, but only filled for the two JSON
            // actions; other actions save a plain string instead.
            ansJsonObject = new JSONObject();
            // The weight figures, rating, active days and source are copied into the payload so
            // they are saved together with the user's response.
            if ("REFER_FRIENDS".equalsIgnoreCase(action) || "COMMUNITY".equalsIgnoreCase(action)) {
                ansJsonObject.put("wt_loss_more_than", wtLossMoreThan);
                ansJsonObject.put("avg_wt_loss", Utility.DecimalUptoOneDigit(avgWtLoss));
                ansJsonObject.put("actual_wt_loss", Utility.DecimalUptoOneDigit(actualWtLoss));
                ansJsonObject.put("rating", rating);
                ansJsonObject.put("active_days", activeDays);
                ansJsonObject.put("from", from);
            }

            TextView contentTxt = view.findViewById(R.id.contentTxt);
            // Hidden when the text is null or empty, so an image-only popup shows no empty text
            // area.
            if (null != content && !content.isEmpty()) {
                contentTxt.setVisibility(View.VISIBLE);
            } else {
                contentTxt.setVisibility(View.GONE);
            }

            TextView title_msg = view.findViewById(R.id.title_msg);
            Button closeIcon = view.findViewById(R.id.close_icon);
            Button closeIcon1 = view.findViewById(R.id.close_icon1);
            // Exactly one of the two close buttons is visible: close_icon goes with a visible
            // title, close_icon1 is used when there is no title.
            if (null != title && !title.isEmpty()) {
                title_msg.setVisibility(View.VISIBLE);
                title_msg.setText(title);
                closeIcon1.setVisibility(View.GONE);
                closeIcon.setVisibility(View.VISIBLE);
            } else {
                title_msg.setVisibility(View.GONE);
                closeIcon.setVisibility(View.GONE);
                closeIcon1.setVisibility(View.VISIBLE);
            }
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        // FLAG_DIM_BEHIND is set but the dim amount is 0, so the screen behind the popup is not
        // darkened.
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.f);
        }
        // Asks for a window without a title bar, then shows the dialog.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        }
            ImageView backgroundImg = view.findViewById(R.id.backgroundImg);
            contentTxt.setText(content);

            if (isImage) {
                backgroundImg.setVisibility(View.VISIBLE);
                try {
                    RequestOptions requestOptions = new RequestOptions();
                    // Stops Glide from keeping the image in its disk cache, so the image is loaded
                    // from imageUrl again instead of being read from disk.
                    requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
                    requestOptions.getDiskCacheStrategy();
                    Glide
                            .with(this)
                            .applyDefaultRequestOptions(requestOptions)
                            .load(imageUrl)
                            .into(backgroundImg);
                } catch (Exception e) {
                    // A failed image load is only recorded; the popup still opens with the image
                    // view visible.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else {
                backgroundImg.setVisibility(View.GONE);
            }
            //Adjust bounds for the refer, community and task dialogs so the background image displays properly
            boolean adjustViewBounds = ("REFER_FRIENDS".equalsIgnoreCase(action) || "COMMUNITY".equalsIgnoreCase(action)
                    || (null != from && from.equalsIgnoreCase("task")));
            backgroundImg.setAdjustViewBounds(adjustViewBounds);
            // A tap does something only when the host is HomeActivity. With any other host nothing
            // is saved and the dialog stays open. For the JSON actions the saved status is
            // "click"; for other actions the action string itself is the answer.
            backgroundImg.setOnClickListener(v -> {
                try {
                    if (getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).notificationSelected(action, true);
                        if ("REFER_FRIENDS".equalsIgnoreCase(action) || "COMMUNITY".equalsIgnoreCase(action)){
                            ansJsonObject.put("status", "click");
                            saveAnswer(ansJsonObject.toString(), questionId, session);
                        } else {
                            saveAnswer(action, questionId, session);
                        }
                        dismiss();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });
            // Closing saves status "close" for the JSON actions, or an empty answer for others,
            // which keeps it apart from a tap, where the action string is saved.
            closeIcon.setOnClickListener(v -> {
                try {
                    if ("REFER_FRIENDS".equalsIgnoreCase(action) || "COMMUNITY".equalsIgnoreCase(action)){
                        ansJsonObject.put("status", "close");
                        saveAnswer(ansJsonObject.toString(), questionId, session);
                    } else {
                        saveAnswer("", questionId, session);
                    }
                    dismiss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });
            // Same close handling as close_icon, for the button shown when there is no title.
            closeIcon1.setOnClickListener(v -> {
                try {
                    if ("REFER_FRIENDS".equalsIgnoreCase(action) || "COMMUNITY".equalsIgnoreCase(action)){
                        ansJsonObject.put("status", "close");
                        saveAnswer(ansJsonObject.toString(), questionId, session);
                    } else {
                        saveAnswer("", questionId, session);
                    }
                    dismiss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds an Answer marked unsent and timestamped now. Its for-date comes from the session's
     * working date, converted from dd-MM-yyyy to the yyyy-MM-dd form. If the working date is empty
     * or fails to parse, the for-date is left unset and the answer is saved anyway.
     */
    public final void saveAnswer(String selectedAnswer, int questionId, SessionManager session) {
        try {
            Answer ans = new Answer();
            ans.setAnswer(selectedAnswer);
            ans.setSentFlag(false);

            ans.setQuestionId(questionId);
            ans.setTimeStamp(new Date());
            String selectedDate = session.getWorkingDate();
            if (selectedDate != null && !selectedDate.isEmpty()) {
                Date date = Utility.stringToDate("dd-MM-yyyy", selectedDate);
                if (date != null)
                    ans.setFordate(Utility.dateToString_yyyy_MM_dd(date));
            }
            ans.setClientId(session.getClientId());
            ans.save();
            // context is set only in onCreateView. When it is null the answer is still saved but
            // no upload is started and no message is shown.
            if (context != null) {
                // When online, the answerUpload sync is started. When offline, only a toast is
                // shown and the answer stays in local storage.
                if (!Utility.isOffline(context)) {
                    Utility.syncDataService("answerUpload");
                } else {
                    try {
                        Toast.makeText(context, context.getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Runs when the dialog is cancelled by the back key or a tap outside it, and saves the same
     * "close" answer as the buttons. The buttons call dismiss(), which does not cancel the dialog,
     * so a button press does not save a second answer here.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        try {
            if ("REFER_FRIENDS".equalsIgnoreCase(action) || "COMMUNITY".equalsIgnoreCase(action)){
                ansJsonObject.put("status", "close");
                saveAnswer(ansJsonObject.toString(), questionId, session);
            } else {
                saveAnswer("", questionId, session);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the current screen name each time the popup comes to the foreground.
        Utility.setScreenName("HomeScreenDialog");
    }

}
