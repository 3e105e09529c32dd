/*
 * Plays one challenge video in landscape with ExoPlayer, optionally merged with a SubRip subtitle
 * track, and records how far the viewer got. onCreateView reads the arguments, builds the player
 * and wires the close, back and subtitle controls. buildMediaSource, setDefaultSubtitle and
 * setVideoSource then load the video with the URL held in the "selectedSubtitle" preference.
 * savePlayedDuration writes progress into the day JSON stored under "challengeDay" plus
 * challengeId and reports it to MainController; UIHandler then uses the reply to drop the matching
 * entry. reset releases the player and initializePlayer rebuilds it, so each subtitle change gets
 * a fresh player.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewFragment extends Fragment {

    /**
     * videoPath stays null unless the arguments carry it, and onCreateView checks it before
     * building any media. An activityStatus of null, "null" or "lock" counts as still locked,
     * which turns on restricted controls and progress saving.
     */
    public String videoName, videoPath = null, todayDateStr, currentChallengeDateStr, activityStatus;
    /**
     * videoDuration and playedDuration are in seconds: playedDuration is turned into milliseconds
     * for seeking, and both are compared with the player position converted to seconds. A
     * challengeId of 0, the default when the argument is absent, disables progress saving and
     * restricted controls.
     */
    public int videoDuration, playedDuration, challengeId, videoId, videoAssociatedCoin, activityAssociatedCoin, currentChallengeDay;
    public PlayerView videoView;
    public SimpleExoPlayer player;
    public ProgressBar videoProgressBar;
    public LinearLayout subtileLayout;
    /**
     * Holds the day JSON last parsed by savePlayedDuration. UIHandler edits and re-saves this same
     * object when the server replies, so it stays null until a save has parsed a stored day.
     */
    public JSONObject challengeJson;
    /**
     * Language names shown in the subtitle popup, filled by setDefaultSubtitle with a trailing
     * "None". Their positions are mapped back to subtitle_details indexes when an item is picked.
     */
    public List<String> subtitleList;
    public Context context;
    /**
     * Set only by setSubtitlePopup. Close, back and end of playback dismiss it before popping the
     * fragment, so it does not outlive the view.
     */
    public PopupWindow popupWindow;
    /**
     * Kept so the same state listener can be attached again after a subtitle change replaces the
     * player.
     */
    private Player.EventListener playerListener;


    public VideoViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_video_view, container, false);

        try {
            context = getContext();
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so the string holds the month number minus one, in
            // day-month-year order.
            todayDateStr = c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);
            currentChallengeDateStr =  AppPreference.getString("currentChallengeDate", context);
            currentChallengeDay =  AppPreference.getInt("currentChallengeId", context);

            subtitleList = new ArrayList<>();
            videoView = fragmentView.findViewById(R.id.video_view);

            // Must run after videoView is found, because initializePlayer attaches the new player
            // to it. The arguments are read only afterwards, which is fine since building the
            // player does not use them.
            initializePlayer();
            OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
                @Override
                public void handleOnBackPressed() {
                    savePlayedDuration();
                    if(getActivity() instanceof HomeActivity) {
                        if(popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            };
            // Tied to the view lifecycle owner, so the callback is removed when the view is
            // destroyed. Like the close button, it saves progress first and pops the back stack
            // only when the host is HomeActivity; otherwise a back press only saves.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
             /* Get Data*/
            Bundle args = getArguments();
            // Each key is optional; a missing one leaves the field at its default of 0 or null. A
            // challengeId left at 0 later turns off saving.
            if (null != args) {
                if (args.containsKey("videoName")) {
                    videoName = args.getString("videoName");
                }
                if (args.containsKey("videoPath")) {
                    videoPath = args.getString("videoPath");
                }
                if (args.containsKey("videoDuration")) {
                    videoDuration = args.getInt("videoDuration");
                }
                if (args.containsKey("playedDuration")) {
                    playedDuration = args.getInt("playedDuration");
                }
                if (args.containsKey("activityStatus")) {
                    activityStatus = args.getString("activityStatus");
                }
                if (args.containsKey("activityCoin")) {
                    activityAssociatedCoin = args.getInt("activityCoin");
                }
                if (args.containsKey("videoCoin")) {
                    videoAssociatedCoin = args.getInt("videoCoin");
                }
                if (args.containsKey("challengeId")) {
                    challengeId = args.getInt("challengeId");
                }
                if (args.containsKey("videoId")) {
                    videoId = args.getInt("videoId");
                }
            }

            videoProgressBar = fragmentView.findViewById(R.id.video_progress_bar);
            Button closeBtn = fragmentView.findViewById(R.id.close_icon);
            // Same steps as the back callback: savePlayedDuration pauses and stores progress
            // before the fragment is popped.
            closeBtn.setOnClickListener(v -> {
                savePlayedDuration();
                if(getActivity() instanceof HomeActivity) {
                    if (null != popupWindow) {
                        popupWindow.dismiss();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            // When offline or without a path, no media source is built, so the player stays empty
            // and only a toast is shown.
            if (!Utility.isOffline(context)) {
                if (null != videoPath && !videoPath.isEmpty()) {
                    buildMediaSource(Uri.parse(videoPath), fragmentView);
                } else {
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }

            subtileLayout = fragmentView.findViewById(R.id.subtitle_layout);
            String selectedLanguage = AppPreference.getString("languageSelected", context);
            // The subtitle button is hidden for Hindi users and for the stop-calories video; that
            // video also skips setDefaultSubtitle in buildMediaSource.
            if ("Hindi".equalsIgnoreCase(selectedLanguage) || "stopCaloriesCountVideo".equalsIgnoreCase(videoName)) {
                subtileLayout.setVisibility(View.GONE);
            } else {
                subtileLayout.setVisibility(View.VISIBLE);
            }

            subtileLayout.setOnClickListener(v -> {
                // Reads the stored day JSON on every tap rather than the challengeJson field, so
                // the popup reflects the latest saved subtitle_details. No popup appears when the
                // day or its subtitle array is missing.
                String challengeJsonStr = AppPreference.getString("challengeDay" + challengeId, context);
                if (null != challengeJsonStr) {
                    try {
                        JSONObject challengeJson = new JSONObject(challengeJsonStr);
                        JSONObject videoJson = challengeJson.optJSONObject("video_details");

                        if (null != videoJson) {
                            JSONArray subtitleJsonArray = videoJson.optJSONArray("subtitle_details");
                            if (null != subtitleJsonArray) {
                                setSubtitlePopup(subtileLayout, subtitleJsonArray);
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only; the position is kept so onResume can continue from it.
        if (null != player) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("VideoViewFragment");
        // After onDestroyView the player is null, so this check skips a released player.
        if (null != player) {
            player.seekTo(player.getCurrentPosition());
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forces landscape while the fragment is visible and hides the tab layout; onStop restores
        // portrait and shows the tabs again.
        Utility.hideTabLayout(getActivity());
        if(null != getActivity()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRetainInstance(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.showTabLayout(getActivity());
        if(null != getActivity()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRetainInstance(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player along with the view, so a new onCreateView builds a fresh one
        // through initializePlayer.
        reset();
    }

    /**
     * Pauses playback and, for a challenge video whose activity was locked at open, stores the
     * position in seconds in the day JSON when it passes the stored playedDuration. It may then
     * unlock the activity and notify the challenge fragment. Any exception, including JSON errors,
     * is recorded and the rest of the save is dropped.
     */
    public final void savePlayedDuration() {
        try {
            //Save Current Duration
            if (challengeId > 0) {
                player.setPlayWhenReady(false);
                int currentDuration = (int) TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition());
                // Returns for any status other than null, "null" or "lock", so progress is
                // recorded only while the activity was locked when the screen opened.
                if (!"lock".equalsIgnoreCase(activityStatus) && null != activityStatus && !"null".equalsIgnoreCase(activityStatus)) {
                    return;
                }

                boolean isChallengeCompleted = false;
                // Only a position beyond the stored playedDuration is written. A shorter rewatch
                // leaves the stored data untouched, and isChallengeCompleted stays false.
                if (playedDuration < currentDuration) {
                    String challengeJsonStr = AppPreference.getString("challengeDay" + challengeId, context);
                    if (null != challengeJsonStr && !challengeJsonStr.isEmpty()) {
                        challengeJson = new JSONObject(challengeJsonStr);
                        JSONObject activityJson = challengeJson.optJSONObject("activity_details");
                        if (null != activityJson) {
                            // Integer percent of the video watched. For example, 270 of 300
                            // seconds gives 27000/300 = 90, which unlocks, while 269 gives 89 and
                            // does not.
                            int isCompletedPer = ((currentDuration * 100) / videoDuration);
                            if (isCompletedPer >= 90) {
                                activityJson.put("status", "unlock");
                                challengeJson.put("activity_details", activityJson);
                                isChallengeCompleted = true;
                            }
                        }

                        JSONObject videoJson = challengeJson.optJSONObject("video_details");
                        if (null != videoJson) {
                            JSONArray languageDetailsJsonArray = videoJson.optJSONArray("languages_details");
                            if (null != languageDetailsJsonArray) {
                                // Updates played_duration on the entry for the viewer's language;
                                // when there is a single entry, that entry is the one updated.
                                int arrayLength = languageDetailsJsonArray.length();
                                if (arrayLength == 1) {
                                    JSONObject languagDetailsJson = languageDetailsJsonArray.optJSONObject(0);
                                    languagDetailsJson.put("played_duration", currentDuration);
                                    languageDetailsJsonArray = new JSONArray();
                                    languageDetailsJsonArray.put(languagDetailsJson);
                                } else if (arrayLength > 1) {
                                    JSONObject languagDetailsJson;
                                    JSONObject languagDetailsJson2;
                                    String selectedLanguage = AppPreference.getString("languageSelected", context);
                                    // Falls back to the first entry when no language matches
                                    int index = 0;
                                    if (null != selectedLanguage && !selectedLanguage.isEmpty()) {
                                        for (int position = 0; position < arrayLength; position++) {
                                            // Matches when selectedLanguage contains the entry's
                                            // "languages" text. For example, "English" against
                                            // entries Hindi then English gives index 1. optString
                                            // returns "" for a missing key, and every string
                                            // contains "", so an entry without the key matches at
                                            // its position.
                                            if (selectedLanguage.contains(languageDetailsJsonArray.optJSONObject(position).optString("languages"))) {
                                                index = position;
                                                break;
                                            }
                                        }
                                    }
                                    // Both branches copy the array from its text, then write the
                                    // updated entry and one other original entry back at their old
                                    // indexes. Only the chosen entry's played_duration differs
                                    // from before.
                                    if(index == 0) {
                                        languagDetailsJson = languageDetailsJsonArray.optJSONObject(0);
                                        languagDetailsJson2 = languageDetailsJsonArray.optJSONObject(1);
                                        languagDetailsJson.put("played_duration", currentDuration);
                                        languageDetailsJsonArray = new JSONArray(languageDetailsJsonArray.toString());
                                        languageDetailsJsonArray.put(0, languagDetailsJson);
                                        languageDetailsJsonArray.put(1, languagDetailsJson2);
                                    } else {
                                        languagDetailsJson = languageDetailsJsonArray.optJSONObject(index);
                                        languagDetailsJson2 = languageDetailsJsonArray.optJSONObject(0);
                                        languagDetailsJson.put("played_duration", currentDuration);
                                        languageDetailsJsonArray = new JSONArray(languageDetailsJsonArray.toString());
                                        languageDetailsJsonArray.put(0, languagDetailsJson2);
                                        languageDetailsJsonArray.put(index, languagDetailsJson);
                                    }

                                }
                                videoJson.put("languages_details", languageDetailsJsonArray);
                                challengeJson.put("video_details", videoJson);
                                // Two progress slots exist. If the stored video_id is set and
                                // belongs to another video, this one goes into
                                // video_id1/played_duration1; otherwise video_id/played_duration
                                // is written. UIHandler clears whichever slot the reply names.
                                int videoId = challengeJson.optInt("video_id");
                                if (videoId != 0) {
                                    if (videoId != this.videoId) {
                                        challengeJson.put("video_id1", this.videoId);
                                        challengeJson.put("played_duration1", currentDuration);
                                    } else {
                                        challengeJson.put("video_id", this.videoId);
                                        challengeJson.put("played_duration", currentDuration);
                                    }
                                } else {
                                    challengeJson.put("video_id", this.videoId);
                                    challengeJson.put("played_duration", currentDuration);
                                }

                                // Saved locally before any upload, so progress is kept even when
                                // the upload is skipped offline.
                                AppPreference.putString("challengeDay" + challengeId, challengeJson.toString(), context);

                                //Upload Challenge status live only if internet is connected
                                if (!Utility.isOffline(context)) {
                                    Map<String, String> actionObj = new HashMap<>();
                                    actionObj.put("challengeId", String.valueOf(challengeId));
                                    actionObj.put("videoId", String.valueOf(this.videoId));
                                    actionObj.put("currentTime", String.valueOf(currentDuration));
                                    // Sends challengeId, videoId and seconds as strings; the reply
                                    // comes back to UIHandler under the same code 162.
                                    MainController.getMainController().processAction(162, new UIHandler(), actionObj);
                                }
                            }
                        }
                    }
                }

                // The completion steps run only with HomeActivity as host, and only when this call
                // reached the 90 percent mark on a stored activity_details.
                if (getActivity() instanceof HomeActivity) {
                    if (isChallengeCompleted) {
                        if (Utility.isForFreeUser()) {
                            Utility.postEventTracker("complete_day" + challengeId + "_video", "CLICK", context);
                        }
                        if (Utility.isForFreeUser()) {
                            if (currentChallengeDay == 2 || challengeId == currentChallengeDay) {
                                if (null != todayDateStr) {
                                    todayDateStr.equalsIgnoreCase(currentChallengeDateStr);
                                }
                            }
                        }
                        // These are stored before the tagged fragment is looked up, so the
                        // animation flag and status change apply even when no fragment has that
                        // tag.
                        AppPreference.putBoolean("isShowAnimation", true, context);
                        Utility.changeChallengeStatus(context, challengeId, "complete", "incomplete");
                        // Notify the challenge fragment that the activity is now unlocked
                        FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
                        Fragment fragmentWatchVideo = fragmentManager.findFragmentByTag("startChallengeFragment");
                        if (null != fragmentWatchVideo) {
                            Intent videoIntent = new Intent();
                            videoIntent.putExtra("activityStatus", "unlock");
                            // Calls the fragment's onActivityResult directly with request code 102
                            // and RESULT_OK; the receiving fragment must handle that code to see
                            // the unlock.
                            fragmentWatchVideo.onActivityResult(102, Activity.RESULT_OK, videoIntent);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds a player only when none exists, so a second call keeps the first. The buffer settings
     * are 50 s minimum and maximum, 1.5 s buffered before playback starts, and 5 s after a
     * rebuffer.
     */
    public final void initializePlayer() {
        if (null == player) {
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(50000, 50000, 1500, 5000).build();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            player = new SimpleExoPlayer.Builder(context).setLoadControl(loadControl).setTrackSelector(trackSelector).build();
            videoView.setPlayer(player);
        }
    }

    /**
     * Loads the video, chooses the controls by lock state, resumes or restarts, starts playback
     * and installs the state listener. setDefaultSubtitle must run before setVideoSource, because
     * setVideoSource reads the subtitle URL that setDefaultSubtitle stores.
     */
    public final void buildMediaSource(Uri uri, View fragmentView) {
        if (!"stopCaloriesCountVideo".equalsIgnoreCase(videoName)) {
            setDefaultSubtitle();
        }
        setVideoSource(uri);
        DefaultTimeBar videoTimeBar = fragmentView.findViewById(R.id.exo_progress);
        LinearLayout leftPrevious = fragmentView.findViewById(R.id.exo_prev_layout);
        LinearLayout leftRewind = fragmentView.findViewById(R.id.exo_rew_layout);
        LinearLayout centerShuffle = fragmentView.findViewById(R.id.exo_shuffle_layout);
        LinearLayout centerReplay = fragmentView.findViewById(R.id.exo_repeat_toggle_layout);
        LinearLayout rightForward = fragmentView.findViewById(R.id.exo_ffwd_layout);
        LinearLayout rightNext = fragmentView.findViewById(R.id.exo_next_layout);
        LinearLayout rightVR = fragmentView.findViewById(R.id.exo_vr_layout);

        // Restricted mode applies unless the server URI equals the literal checked here. A
        // challenge video whose activity is still locked resumes at playedDuration and hides the
        // skip, seek, shuffle, repeat and VR control groups. Its time bar also consumes every
        // touch, so it cannot be dragged.
        if (!Utility.getServerURI().equals("https://testing.example") && challengeId > 0 &&
                ("lock".equalsIgnoreCase(activityStatus)
                        || null == activityStatus || "null".equalsIgnoreCase(activityStatus))
        ) {
            player.seekTo(TimeUnit.SECONDS.toMillis(playedDuration));
            videoView.setUseController(true);
            leftPrevious.setVisibility(View.GONE);
            leftRewind.setVisibility(View.GONE);
            centerShuffle.setVisibility(View.GONE);
            centerReplay.setVisibility(View.GONE);
            rightForward.setVisibility(View.GONE);
            rightNext.setVisibility(View.GONE);
            rightVR.setVisibility(View.GONE);

            if (null != videoTimeBar) {
                try {
                    videoTimeBar.setOnTouchListener((v, event) -> {
                        v.performClick();
                        return true;
                    });
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        } else {
            videoView.setUseController(true);
            leftPrevious.setVisibility(View.VISIBLE);
            leftRewind.setVisibility(View.VISIBLE);
            centerShuffle.setVisibility(View.VISIBLE);
            centerReplay.setVisibility(View.VISIBLE);
            rightForward.setVisibility(View.VISIBLE);
            rightNext.setVisibility(View.VISIBLE);
            rightVR.setVisibility(View.VISIBLE);
            if (null != videoTimeBar) {
                try {
                    // Returning false lets the time bar handle touches itself, so dragging to seek
                    // works in unrestricted mode.
                    videoTimeBar.setOnTouchListener((v, event) -> {
                        v.performClick();
                        return false;
                    });
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        }
        // A video watched to 90 percent or more restarts from zero. For example, playedDuration
        // 280 of 300 gives 93 and seeks to 0, overriding the resume seek above. A videoDuration of
        // zero skips this check.
        if (videoDuration > 0) {
            int isCompletedPer = ((playedDuration * 100) / videoDuration);
            if (isCompletedPer >= 90) {
                player.seekTo(0);
            }
        }
        videoView.setKeepScreenOn(true);
        player.setPlayWhenReady(true);
        // The listener is stored in playerListener as it is added, so the subtitle switch can
        // attach it to the replacement player.
        player.addListener(playerListener = new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        videoProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        videoProgressBar.setVisibility(View.GONE);
                        break;
                    // Reaching the end saves progress and leaves the screen the same way the close
                    // button does.
                    case Player.STATE_ENDED:
                        savePlayedDuration();
                        if (getActivity() instanceof HomeActivity) {
                            if (null != popupWindow) {
                                popupWindow.dismiss();
                            }
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        break;
                }

            }

        });
    }

    /**
     * Shows the language list 500 pixels above the anchor and, on a pick, rebuilds the player with
     * the chosen subtitle from the start. The names come from subtitleList while the URLs come
     * from subtitleJsonArray, so positions line up with array indexes when every array entry is an
     * object.
     */
    public final void setSubtitlePopup(View view, JSONArray subtitleJsonArray) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.subtitle_popup, null);

        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

        popupWindow = new PopupWindow(popupView, width, height);
        popupWindow.showAsDropDown(view, 0, - 500);

        Button closeButton = popupView.findViewById(R.id.close_icon);
        ListView subtitleListView = popupView.findViewById(R.id.subtitle_list_view);
        // Set up the ListView
        ArrayAdapter<String> subtitleListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, subtitleList);
        subtitleListView.setAdapter(subtitleListAdapter);


        subtitleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The order matters: the old player is released, a new one is attached to
                // videoView, the saved listener is re-added, and the chosen URL is stored before
                // setVideoSource reads it.
                popupWindow.dismiss();
                reset();
                initializePlayer();
                if (null != playerListener) {
                    player.addListener(playerListener);
                }
                String language = "", subtitleUrl = "";
                // Picking the trailing "None" gives a position equal to the array length.
                // optJSONObject then returns null, an empty URL is stored, and the video plays
                // without subtitles.
                JSONObject subtitleJson = subtitleJsonArray.optJSONObject(position);
                if (null != subtitleJson) {
                    language = subtitleJson.optString("language");
                    subtitleUrl = subtitleJson.optString("subtitle_url");
                }
                AppPreference.putString("selectedSubtitle", subtitleUrl, context);
                setVideoSource(Uri.parse(videoPath));
               if (null != player) {
                    player.seekTo(0);
                    player.setPlayWhenReady(true);
                }
                Map<String, String> actionObj = new HashMap<>();
                actionObj.put("language", language);
                // Reports the chosen language with action code 189; the language is empty for
                // "None". UIHandler's switch has no case for 189.
                MainController.getMainController().processAction(189, new UIHandler(), actionObj);

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }


    /**
     * Fills subtitleList and settles the "selectedSubtitle" preference from the day JSON before
     * setVideoSource reads it. Parse errors are recorded and leave the preference as it was.
     */
    public final void setDefaultSubtitle() {
        String challengeJsonStr = AppPreference.getString("challengeDay" + challengeId, context);
        JSONArray subtitleJsonArray = null;
        String selectedSubtitle = "";
        try {
            if (null != challengeJsonStr && !challengeJsonStr.isEmpty()) {
                JSONObject challengeJson = new JSONObject(challengeJsonStr);
                JSONObject videoJson = challengeJson.optJSONObject("video_details");
                if (null != videoJson) {
                    selectedSubtitle = videoJson.optString("selected_subtitles");
                    subtitleJsonArray = videoJson.optJSONArray("subtitle_details");
                    // With zero or one subtitle no names are added, so the popup then lists
                    // nothing.
                    if (null != subtitleJsonArray && subtitleJsonArray.length() > 1) {
                        for (int index = 0; index < subtitleJsonArray.length(); index++) {
                            JSONObject subtitleJson = subtitleJsonArray.optJSONObject(index);
                            if (null != subtitleJson) {
                                subtitleList.add(subtitleJson.optString("language"));
                            }
                        }
                        subtitleList.add("None");
                    }
                }
            }

            String savedSubtitle = AppPreference.getString("selectedSubtitle", context);
            // A saved URL that is not one of this video's subtitles is not kept.
            boolean savedForThisVideo = false;
            if (null != savedSubtitle && null != subtitleJsonArray) {
                for (int index = 0; index < subtitleJsonArray.length(); index++) {
                    JSONObject subtitleJson = subtitleJsonArray.optJSONObject(index);
                    if (null != subtitleJson && savedSubtitle.equals(subtitleJson.optString("subtitle_url"))) {
                        savedForThisVideo = true;
                        break;
                    }
                }
            }
            // An empty saved value is neither cleared here nor null, so the else branch re-stores
            // it and no default language is picked. A "None" choice therefore persists across
            // openings.
            if (null != savedSubtitle && !savedSubtitle.isEmpty() && !savedForThisVideo) {
                AppPreference.putString("selectedSubtitle", "", context);
                savedSubtitle = null;
            }
            // With no saved choice, the URL whose language equals the day's "selected_subtitles"
            // is stored. If nothing matches, the preference is left as it is.
            if (null == savedSubtitle && (null != subtitleJsonArray && subtitleJsonArray.length() > 0)) {
                for (int index = 0; index < subtitleJsonArray.length(); index++) {
                    JSONObject subtitleJson = subtitleJsonArray.optJSONObject(index);
                    if (null != subtitleJson) {
                        String language = subtitleJson.optString("language");
                        if (selectedSubtitle.equalsIgnoreCase(language)) {
                            String subtitleUrl = subtitleJson.optString("subtitle_url");
                            AppPreference.putString("selectedSubtitle", subtitleUrl, context);
                            break;
                        }
                    }
                }
            } else {
                AppPreference.putString("selectedSubtitle", savedSubtitle, context);
            }
            String selectedLanguage = AppPreference.getString("languageSelected", context);
            // For Hindi, the subtitle is cleared whatever was chosen above.
            if ("Hindi".equalsIgnoreCase(selectedLanguage)) {
                AppPreference.putString("selectedSubtitle", "", context);
            }

        } catch (JSONException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds a progressive source for the video and a SubRip single-sample source labelled "en"
     * for the stored URL, merges them and prepares the player. addMediaSource appends to the
     * playlist; both callers use a player that has no earlier source.
     */
    public final void setVideoSource(Uri uri) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this.context).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)), bandwidthMeter);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, Format.NO_VALUE, "en");
        String selectedSubtitleUrl = AppPreference.getString("selectedSubtitle", context);

        MediaSource subtitleSource;
        if (null != selectedSubtitleUrl && !selectedSubtitleUrl.isEmpty()) {
            subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(selectedSubtitleUrl), textFormat, C.TIME_UNSET);
        } else {
            subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(""), textFormat, C.TIME_UNSET);
        }
        MediaSource mergedSource = new MergingMediaSource(mediaSource, subtitleSource);
        player.addMediaSource(mergedSource);
        player.prepare();
    }

    /**
     * Leaves player null, which makes onPause and onResume skip it and lets initializePlayer build
     * a new one.
     */
    public void reset() {
        if (null != player) {
            player.release();
            player = null;
        }
    }

    /**
     * Receives replies from MainController. It is built without a Looper argument, so it runs on
     * the looper of the thread that creates it.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(final Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // Compares the reply's video_id with both progress slots in challengeJson, removes
                // the matching slot's id and duration, and re-saves the day. If neither slot
                // matches, the JSON is saved unchanged; a null challengeJson skips everything.
                case 162:
                    try {
                        Bundle responseBundle = message.getData();
                        if (null != responseBundle) {
                            String responseJsonStr = responseBundle.getString("data");
                            if (null != responseJsonStr && !responseJsonStr.isEmpty()) {
                                JSONObject responseJson = new JSONObject(responseJsonStr);
                                int videoId = responseJson.optInt("video_id");
                                if (null != challengeJson) {
                                    if (videoId == challengeJson.optInt("video_id")) {
                                        challengeJson.remove("video_id");
                                        challengeJson.remove("played_duration");
                                    } else if (videoId == challengeJson.optInt("video_id1")) {
                                        challengeJson.remove("video_id1");
                                        challengeJson.remove("played_duration1");
                                    }
                                    AppPreference.putString("challengeDay" + challengeId, challengeJson.toString(), context);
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
}
