/*
 * Shows a dialog that offers a video or a message alert, built from the fragment's arguments, and
 * records whether the user watched or closed it. onCreateView reads the arguments, picks one of
 * two layouts and binds the about text, thumbnail, title and button. The thumbnail and button lead
 * to showVideoPage; the close icon records a cancel. showVideoPage picks one of three
 * destinations, and only the default one records "watch" and starts HomeVideoActivity.
 * saveVideoAlertFeedback stores the feedback through saveAnswer only when a question id was
 * supplied, and saveAnswer saves an Answer locally and asks for a sync when online.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.Date;

import org.json.JSONObject;

public class VideoAlertFragment extends DialogFragment {

    /**
     * Created in onCreateView and later read by saveAnswer, so feedback saved before the view is
     * created would pass a null session.
     */
    public SessionManager session;
    public String videoId;
    public String smallThumbnailUrl;
    public String videoAbout;
    /**
     * Stays 0 when the argument is missing, and 0 makes saveVideoAlertFeedback store nothing.
     */
    public int questionId = 0;
    public String videoTitle;
    public String videoUrl;
    public String videoButton;
    public Boolean isNutriAlert = false;
    /**
     * Set in onAttach and cleared in onDetach, so showVideoPage's listener branches depend on the
     * fragment still being attached.
     */
    public FragmentInteractionListener homeScreenListener;

    public VideoAlertFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // A color of 0 is fully transparent, and the 40 pixel inset on every side
                    // leaves a transparent margin around the dialog's content.
                    ColorDrawable back = new ColorDrawable(0);
                    InsetDrawable inset = new InsetDrawable(back, 40);
                    window.setBackgroundDrawable(inset);
                }
            }

            session = new SessionManager(TWApp.appContext);
            // Each key is read only when present, so a missing key leaves its field at null, 0 or
            // false.
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                if (bundle.containsKey("videoID"))
                    videoId = bundle.getString("videoID");
                if (bundle.containsKey("videoThumbnailUrl"))
                    smallThumbnailUrl = bundle.getString("videoThumbnailUrl");
                if (bundle.containsKey("videoAbout"))
                    videoAbout = bundle.getString("videoAbout");
                if (bundle.containsKey("questionId"))
                    questionId = getArguments().getInt("questionId");
                if (bundle.containsKey("VideoTitle"))
                    videoTitle = bundle.getString("VideoTitle");
                if (bundle.containsKey("VideoUrl"))
                    videoUrl = bundle.getString("VideoUrl");
                if (bundle.containsKey("VIDEO_BUTTON"))
                    videoButton = bundle.getString("VIDEO_BUTTON");
                if (bundle.containsKey("isnutrialert"))
                    isNutriAlert = bundle.getBoolean("isnutrialert");
            }
            // Both layouts are looked up with the same view ids below, and the two screens differ
            // only in their layout resource.
            if (isNutriAlert) {
                rootView = inflater.inflate(R.layout.fragment_msg_alert, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_video_alert, container, false);
            }
            TextView aboutText = rootView.findViewById(R.id.about_text_view);
            // A null or empty about string keeps whatever text the layout defines.
            if (videoAbout != null && !videoAbout.isEmpty())
                aboutText.setText(videoAbout);

            ImageView thumbnailImage = rootView.findViewById(R.id.video_image_view);
            // The placeholder shows while Glide loads the image; an invalid URL skips loading and
            // shows the same drawable directly.
            if (Utility.isValidUrl(smallThumbnailUrl)) {
                Glide.with(getContext())
                        .load(smallThumbnailUrl)
                        .placeholder(R.drawable.home_tutorial_image)
                        .into(thumbnailImage);
            } else {
                thumbnailImage.setImageResource(R.drawable.home_tutorial_image);
            }
            TextView watchNow = rootView.findViewById(R.id.watch_now_text_view);
            if (Utility.isNotNull(videoTitle)) {
                watchNow.setText(videoTitle);
            } else {
                // INVISIBLE rather than GONE keeps the title's space in the layout.
                watchNow.setVisibility(View.INVISIBLE);
            }
            thumbnailImage.setOnClickListener(v -> {
                showVideoPage();
            });

            ImageView cancel = rootView.findViewById(R.id.imageView_close);
            cancel.setOnClickListener(v -> {
                // The analytics event and the "cancel" feedback are recorded before dismiss, while
                // the fragment still has its activity and context.
                Utility.setFirebaseProperties(getActivity(), "FREE_CONSULT_SCREEN", "INAPP_CLOSED", "INAPP_CLOSED", "FREE_USER");
                saveVideoAlertFeedback("cancel");
                dismiss();
            });


            Button watchButton = rootView.findViewById(R.id.watch_now_button);
            if (Utility.isNotNull(videoButton)) {
                watchButton.setText(videoButton);
            }
            // Logs the watch event and then uses the same routing as a thumbnail tap, which logs
            // nothing.
            watchButton.setOnClickListener(v -> {


                Utility.setFirebaseProperties(getActivity(), "FREE_CONSULT_SCREEN", "INAPP_WATCH", "INAPP_WATCH", "FREE_USER");
                showVideoPage();

            });

        } catch (Exception e) {
            // Any failure above leaves rootView null or partly bound; the toast is skipped when
            // the fragment has no context.
            if (getContext() != null)
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * When offline the dialog stays open with a toast. Otherwise it is dismissed before routing,
     * and the match is case-insensitive, so a videoUrl of "psychology" also takes the first
     * branch.
     */
    public final void showVideoPage() {
        if (Utility.isOffline(getContext())) {
            Toast.makeText(getContext(), getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
        } else {
            dismiss();
            if ("Psychology".equalsIgnoreCase(videoUrl)) {//for psychology
                homeScreenListener.onFragmentInteraction("Psychology");
            } else if (Utility.isNotNull(videoTitle) && videoTitle.equalsIgnoreCase("Become Nutri-Literate")) {
                // The preference is written before the listener is told to open the course page.
                AppPreference.putBoolean("nutricourse",true,getContext());
                homeScreenListener.onFragmentInteraction("coursePage",null);
            }else {
                // Only this branch records "watch" feedback; the two listener branches save
                // nothing.
                saveVideoAlertFeedback("watch");
                Intent homeVideoIntent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                // With no URL the activity is started without the "url" extra.
                if (Utility.isNotNull(videoUrl)) {
                    homeVideoIntent.putExtra("url", videoUrl);
                }
                startActivity(homeVideoIntent);
            }

        }
    }

    /**
     * With action "cancel", the saved answer is a JSON object of four keys: videoId, clickedOn set
     * to "cancel", usertype "free" and from "videoInApp".
     */
    public final void saveVideoAlertFeedback(String action) {
        JSONObject answer = new JSONObject();
        if (questionId != 0) {
            try {
                answer.put("videoId", videoId);
                answer.put("clickedOn", action);
                answer.put("usertype", "free");
                answer.put("from", "videoInApp");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached even if a put failed, in which case the stored JSON holds only the keys
            // added before the failure.
            saveAnswer(answer.toString(), questionId, session);
        }
    }

    public final void saveAnswer(String answer, Integer questionId,
                                 SessionManager session) {

        Answer ans = new Answer();
        ans.setAnswer(answer);
        // The record is saved with its sent flag false and the current time; uploading is left to
        // the sync service requested below.
        ans.setSentFlag(false);
        ans.setQuestionId(questionId);
        ans.setTimeStamp(new Date());
        String workingDate = session.getWorkingDate();
        if (workingDate != null && !workingDate.isEmpty()) {
            // The session's working date is day-first and is stored as year-first; an empty or
            // unparseable value leaves fordate unset.
            Date date = Utility.stringToDate("dd-MM-yyyy", workingDate);
            if (date != null) {
                ans.setFordate(Utility.dateToString_yyyy_MM_dd(date));
            }
        }
        ans.setClientId(session.getClientId());
        ans.save();
        // When offline the answer stays in local storage and no sync is requested.
        if (!Utility.isOffline(getContext())) {
            Utility.syncDataService("answerUpload");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting context must implement FragmentInteractionListener; if it does not, the
            // rethrown ClassCastException aborts the attach.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement onDashBoardJalvotiaListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeScreenListener = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("VideoAlertFragment");
    }

}
