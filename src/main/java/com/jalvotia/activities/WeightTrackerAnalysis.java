/*
 * Shows a weight-progress screen: a line chart of stored WeightRecord rows, weight-loss and
 * active-day figures, an optional quick-entry form for one day's weight, a paged strip of dated
 * progress photos and a video player. onCreateView wires everything and must run first, because
 * the static fields it fills (context, btnDate, workingDate, dtString, uiHandler, picsProgressBar)
 * are read by the static dialog fragments and by saveTransformationJourney. Photos are files in
 * the app's external user_pics folder, named by date; they are picked, dated, saved and then
 * uploaded through MainController action 143, and missing ones are fetched by DownloadTask.
 * UIhandler receives messages 143, 144 and 145 on the main thread and rebuilds the pager or swaps
 * in a returned video link. Preference flags make the picture and video requests run once, and
 * they are cleared again on failure so that a later opening retries.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.UserPicsFragment;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.MyMarkerView;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as chart gesture and selection listener and as a dialog-dismiss listener; only
 * onChartGestureEnd and onDialogDismiss do any work, and the other callbacks are empty.
 */
public class WeightTrackerAnalysis extends TrackedFragment implements OnChartGestureListener, OnChartValueSelectedListener, DialogDismissListner {

    /**
     * Request codes passed to startActivityForResult by takePhoto and checked again in
     * onActivityResult.
     */
    public final int GALLERY = 1;
    public final int CAMERA = 2;
    /**
     * Static and set in onCreateView, so the static nested fragments and static methods can reach
     * it; each newly created view overwrites it.
     */
    public static Context context;
    /**
     * Working date from SessionManager in "dd-MM-yyyy" form; it seeds the weight date picker and
     * the quick-entry date label.
     */
    public static String workingDate;
    public static Button btnDate;
    /**
     * Date chosen for quick entry as day/month/year without zero padding; it is copied into the
     * WEIGHT_QUICK draft on the next keystroke in the weight field.
     */
    public static String dtString;

    public LineChart lineChart;
    public Button btnConfirm;
    public ImageView weightTutorial;
    public EditText etWeight;
    public TextView nextTextView, previousTextView;
    /**
     * Static so that the static saveTransformationJourney can hand it to MainController.
     */
    public static UIhandler uiHandler;
    public ViewPager pictureViewPager;
    public ProgressBar videoProgressBar;
    /**
     * Static for the same reason as uiHandler; saveTransformationJourney shows it before an
     * upload.
     */
    public static ProgressBar picsProgressBar;
    public TextView videoTextView;
    public Button makeVideoButton;
    public Button shareVideoButton;
    public JCVideoPlayerStandard videoView;
    public Timer timer;
    public final long DELAY_MS = 6000;//delay in milliseconds before task is to be executed
    /**
     * Interval between automatic page turns of the picture pager, after the first DELAY_MS wait.
     */
    public final long PERIOD_MS = 6000;
    public String videoUrl;
    /**
     * Index of the next page the timer will show; it wraps back to 0 once it equals the picture
     * count.
     */
    public int currentPicsPage = 0;
    /**
     * "yyyy-MM-dd" parser for the date part of photo file names; dateComparator depends on it, so
     * it must be set before any picture list is sorted.
     */
    public SimpleDateFormat sdf;

    /**
     * Callback the host activity must implement; it runs when the add button in the stats area is
     * tapped.
     */
    public interface OnWeightAddRequestedListener {
        void OnWeightAddedRequested();
    }

    /**
     * Assigned in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    public OnWeightAddRequestedListener mListener;

    public WeightTrackerAnalysis() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_weight_analysis, container, false);
        // Setup sits inside one try block, so a failure part-way is reported to Crashlytics and
        // the partly wired view is still returned.
        try {
            context = getContext();
            boolean isFromQuickView = false;
            if (getArguments() != null) {
                // The "quickview" argument marks an opening from the quick log; when it is absent
                // or false, only free users get the entry form.
                isFromQuickView = getArguments().getBoolean("quickview");
            }
            // Sets the player library's flag that its Wi-Fi tip has already been shown.
            JCVideoPlayer.WIFI_TIP_DIALOG_SHOWED = true;
            sdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
            TextView weight_log_table_view = mView.findViewById(R.id.weight_log_table_view);
            lineChart = mView.findViewById(R.id.chart);
            weightTutorial = mView.findViewById(R.id.weight_tutorial_img);
            ScrollView mainScrollView = mView.findViewById(R.id.main_scroll_view);
            ImageView indicationImageView = mView.findViewById(R.id.indication_image_view);
            LinearLayout transformationPicsLayout = mView.findViewById(R.id.transformation_pics_layout);
            LinearLayout addWeightLayout = mView.findViewById(R.id.add_weight_layout);
            LinearLayout llEnterWeight = mView.findViewById(R.id.llEnterWeight);
            View quickView = mView.findViewById(R.id.quickLog);
            btnDate = mView.findViewById(R.id.datePicker1);
            etWeight = mView.findViewById(R.id.editText1);
            btnConfirm = mView.findViewById(R.id.doneButtons);
            previousTextView = mView.findViewById(R.id.previous_text_view);
            nextTextView = mView.findViewById(R.id.next_text_view);
            // Free users and quick-view openings keep the entry form; the preference records that
            // entry happened through the quick log.
            if (Utility.isForFreeUser() || isFromQuickView) {
                AppPreference.putBoolean("isFromQuickLog", true, context);
                OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back press either shows the submit prompt, when Utility.isNotSubmitted
                        // reports true, or pops this fragment off the host's back stack.
                        if (Utility.isNotSubmitted(context))
                            Utility.submitChangeAlert(context);
                        else
                            ((HomeActivity) context).getSupportFragmentManager().popBackStack();

                    }
                };
                // Registered against the view lifecycle owner, so the callback is dropped together
                // with this view.
                requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
            } else {
                // Other users only see the stats and add area; the date button, weight field,
                // confirm button and previous/next links are hidden.
                quickView.setVisibility(View.GONE);
                addWeightLayout.setVisibility(View.VISIBLE);
                llEnterWeight.setVisibility(View.GONE);
                btnDate.setVisibility(View.GONE);
                btnConfirm.setVisibility(View.GONE);
                etWeight.setVisibility(View.GONE);
                previousTextView.setVisibility(View.GONE);
                nextTextView.setVisibility(View.GONE);
            }
            SessionManager sessionManager = new SessionManager(getActivity());
            workingDate = sessionManager.getWorkingDate();
            // setSaveAll reads workingDate, btnDate, etWeight and btnConfirm, so it must come
            // after those lookups and the SessionManager read.
            setSaveAll();
            // Needs previousTextView and nextTextView, which are looked up above.
            setQuickViewLayout(mView);
            pictureViewPager = mView.findViewById(R.id.picture_view_pager);
            makeVideoButton = mView.findViewById(R.id.make_video_button);
            shareVideoButton = mView.findViewById(R.id.share_video_button);
            picsProgressBar = mView.findViewById(R.id.pics_progress_bar);
            videoProgressBar = mView.findViewById(R.id.video_progress_bar);
            videoView = mView.findViewById(R.id.video_view);
            TextView takePictureTextView = mView.findViewById(R.id.click_your_pics_text_view);
            takePictureTextView.setTextColor(getResources().getColor(R.color.Black));
            takePictureTextView.setTypeface(null, Typeface.BOLD);
            TextView pictureTextView = mView.findViewById(R.id.picture_text_view);
            pictureTextView.setTextColor(getResources().getColor(R.color.Black));
            pictureTextView.setTypeface(null, Typeface.BOLD);
            videoTextView = mView.findViewById(R.id.video_text_view);
            videoTextView.setTextColor(getResources().getColor(R.color.Black));
            videoTextView.setTypeface(null, Typeface.BOLD);
            // With no stored link, the sample video plays and the share button is greyed; a stored
            // link from an earlier reply plays instead.
            videoUrl = AppPreference.getString("transformationVideoUrl", context);
            if (videoUrl == null || videoUrl.isEmpty()) {
                videoTextView.setText(R.string.sample_video);
                shareVideoButton.setBackgroundResource(R.drawable.btn_unavailable);
                shareVideoButton.setTextColor(getResources().getColor(R.color.grey_color));
                showUserVideo("https://videos.example/TransformationSampleVideo/transformation_sample_video.mp4", false);
            } else {
                videoTextView.setText(R.string.your_video);
                shareVideoButton.setBackgroundResource(R.drawable.btn_orrange_new);
                shareVideoButton.setTextColor(getResources().getColor(R.color.white));
                showUserVideo(videoUrl, false);
            }
            // Created before the requests below pass it to MainController.
            uiHandler = new UIhandler();

            // The tutorial overlay appears only on the first opening; the flag is saved at once,
            // so it is not shown again even if never tapped.
            if (!AppPreference.getBoolean("weighttut", getContext())) {
                weightTutorial.setVisibility(View.VISIBLE);
                AppPreference.putBoolean("weighttut", true, getContext());
                weightTutorial.setOnClickListener(view -> {
                    weightTutorial.setVisibility(View.GONE);
                    mainScrollView.smoothScrollTo(0, videoView.getBottom() + 600);
                });
            } else {
                weightTutorial.setVisibility(View.GONE);
            }

            // Opens the server's weight summary page for this client in BlogActivity; when
            // offline, only a toast is shown.
            weight_log_table_view.setOnClickListener(view -> {
                try {
                    if (!Utility.isOffline(getActivity())) {
                        Intent intent = new Intent(getActivity(), BlogActivity.class);
                        intent.putExtra("blog_url", Utility.getServerURI() + "/m/clientweightsummery/" + sessionManager.getClientId());
                        startActivity(intent);
                    } else
                        Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
            // setVideoView, setMakeVideo, setPictureViewAdapter and setShareVideo below all use
            // views looked up earlier, so they have to follow those lookups.
            setIndicationView(indicationImageView, mainScrollView, isFromQuickView);
            showWeightChart();
            addWeightShowStats(mView);
            Button clickPictureButton = mView.findViewById(R.id.click_picture_button);
            clickPictureButton.setOnClickListener(view -> showPictureDialog());
            setVideoView();
            setMakeVideo();
            setPictureViewAdapter();
            setShareVideo();
            boolean shouldReturn = false;
            // The picture list is requested only while the flag is false; the flag is set before
            // the request, and UIhandler or DownloadTask clear it on failure. When offline,
            // shouldReturn records that the toast was already shown, so the video check does not
            // show a second one.
            if (!AppPreference.getBoolean("isTransformationPicsDownloaded", context)) {
                if (!Utility.isOffline(context)) {
                    AppPreference.putBoolean("isTransformationPicsDownloaded", true, context);
                    if (picsProgressBar != null)
                        picsProgressBar.setVisibility(View.VISIBLE);
                    MainController.getMainController().processAction(144, uiHandler, null);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                    shouldReturn = true;
                }
            }
            // The video link is fetched once in the same way; UIhandler clears isVideoUrlReceived
            // when the reply is missing or fails.
            if (!AppPreference.getBoolean("isVideoUrlReceived", context)) {
                if (!Utility.isOffline(context)) {
                    AppPreference.putBoolean("isVideoUrlReceived", true, context);
                    videoProgressBar.setVisibility(View.VISIBLE);
                    MainController.getMainController().processAction(145, uiHandler, null);
                } else if (!shouldReturn)
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }
            // play the video when scrolled to the bottom, pause it when scrolled away
            mainScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                try {
                    // diff is how far the content's bottom lies below the visible area, e.g. child
                    // bottom 3000, height 1800, scrollY 1150 gives 50, which is within the 100 px
                    // threshold.
                    View view = mainScrollView.getChildAt(mainScrollView.getChildCount() - 1);
                    int diff = (view.getBottom() - (mainScrollView.getHeight() + mainScrollView.getScrollY()));
                    if (diff <= 100) {
                        // Near the bottom, the start button is clicked only when currentState is
                        // 0, 5 or 6; away from the bottom it is clicked only when currentState is
                        // 3.
                        if (videoView.currentState != 7 && (videoView.currentState == 0 || videoView.currentState == 5 || videoView.currentState == 6))
                            videoView.startButton.performClick();
                    } else if (videoView.currentState == 3)
                        videoView.startButton.performClick();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return mView;
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Any gesture other than a single tap clears the highlight, so the marker stays visible
        // only after a tap.
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
            lineChart.highlightValues(null);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Builds the chart from every WeightRecord by laying out one x slot per calendar day from five
     * days before the oldest record onward, plotting a point only on days that have a record and
     * labelling every slot.
     */
    public final void showWeightChart() {
        lineChart.setOnChartGestureListener(this);
        lineChart.setOnChartValueSelectedListener(this);
        lineChart.setDrawGridBackground(false);

        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);
        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.custom_marker_view);
        mv.setChartView(lineChart);
        lineChart.setMarker(mv);


        // Animates the x direction over 2000 ms each time the chart is built.
        lineChart.animateX(2000);

        XAxis xl = lineChart.getXAxis();
        xl.setAvoidFirstLastClipping(false);
        // x starts at slot 0, which matches index 0 of the label list built below.
        xl.setAxisMinimum(0);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis yAxisLeft = lineChart.getAxisLeft();
        yAxisLeft.setInverted(false);
        // A floor of 30 applies only when there are no records; otherwise both axes are reset from
        // the oldest weight.
        yAxisLeft.setAxisMinimum(30);

        YAxis yAxisRight = lineChart.getAxisRight();
        yAxisRight.setEnabled(true);
        yAxisRight.setAxisMinimum(30);

        ArrayList<Entry> vals1 = new ArrayList<Entry>();
        final List<String> monthval = new ArrayList<String>();
        // Ordered by DATE, so index 0 is the oldest record and the last index the newest.
        final List<WeightRecord> weightLogTOs = Select.from(WeightRecord.class).orderBy("DATE").list();
        if (weightLogTOs != null && weightLogTOs.size() > 0) {
            // The day span from Utility.getDateDiff is raised to 1 when it is zero or negative, so
            // a single record still gets a short axis.
            long daysDiff = Utility.getDateDiff(weightLogTOs.get(weightLogTOs.size() - 1).date, weightLogTOs.get(0).date, TimeUnit.DAYS);
            if (daysDiff <= 0) {
                daysDiff = 1;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(weightLogTOs.get(0).date);
            // Both axes start 20 below the oldest weight, e.g. a first weight of 80 gives a floor
            // of 60.
            yAxisLeft.setAxisMinimum(weightLogTOs.get(0).weight - 20);
            yAxisRight.setAxisMinimum(weightLogTOs.get(0).weight - 20);
            // With a span of 3, the loop runs 3 + 11 = 14 times: slot 0 is five days before the
            // oldest record, slot 5 is the oldest record's day and slot 13 is eight days after it.
            cal.add(Calendar.DATE, -5);
            for (int i = 0; i < 10 + daysDiff + 1; i++) {
                for (int j = 0; j < weightLogTOs.size(); j++) {
                    // Matching uses Date.equals on the exact timestamp, so a record is plotted
                    // only if it lies a whole number of days from the oldest record's time; the
                    // break keeps the first of duplicates.
                    if (cal.getTime().equals(weightLogTOs.get(j).date)) {
                        Entry first = new Entry(i, weightLogTOs.get(j).weight);
                        vals1.add(first);
                        break;
                    }
                }
                // A label is added for every slot, even without a point, so a label's index always
                // equals its x value.
                Date tempDate = cal.getTime();
                int day_of_month = Utility.getDayofMonth(tempDate);
                int month = Utility.getMonth(tempDate);
                String dayMonth = day_of_month + "-" + (Utility.montharr[month]);
                monthval.add(dayMonth);
                cal.add(Calendar.DATE, 1);
            }
            LineDataSet set1 = new LineDataSet(vals1, " Your weight");
            set1.setColor(getActivity().getResources().getColor(R.color.actionbar_text));
            set1.setCircleColor(getActivity().getResources().getColor(R.color.yellow));
            set1.setLineWidth(1.5f);
            set1.setDrawValues(false);
            // The x value is cast to int and used as an index into monthval, giving labels of day
            // number, a dash and the entry from Utility.montharr.
            xl.setValueFormatter(new IAxisValueFormatter() { // function for setting strings in x axis
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int FloatNo = (int) value;
                    String monthname = monthval.get(FloatNo);
                    return monthname;

                }
            });
            LineData data = new LineData(set1);
            lineChart.setData(data);
            Legend l = lineChart.getLegend();
            l.setForm(Legend.LegendForm.LINE);
            // Redraws with the new data set; when there are no records, the chart keeps no data.
            lineChart.invalidate();
        }
    }

    /**
     * Fills the day count and weight-change labels and wires the add button to the host callback.
     */
    public final void addWeightShowStats(View mView) {
        float weightloss = 00.0f;
        List<WeightRecord> wTOs = Select.from(WeightRecord.class).orderBy("DATE").list();
        if (wTOs != null && wTOs.size() > 0) {
            float firstweight = 00.0f, lastweight = 00.0f;
            // Free users measure from the "weight" preference instead of the oldest record; when
            // the preference is missing or "null", the change stays 0.
            if (Utility.isForFreeUser()) {
                String weightStr = AppPreference.getString("weight", context);
                if (weightStr != null && !weightStr.isEmpty() && !weightStr.equals("null")) {
                    // A lone "." is turned into "0.0" so parseFloat does not fail on it.
                    if (weightStr.equals(".")) weightStr = "0.0";
                    firstweight = Float.parseFloat(weightStr);
                    lastweight = wTOs.get(wTOs.size() - 1).weight;
                    // e.g. a stored weight of 82.5 and a newest record of 79.0 give 3.5; a gain
                    // gives a negative value.
                    weightloss = firstweight - lastweight;
                }
            } else {
                firstweight = wTOs.get(0).weight;
                lastweight = wTOs.get(wTOs.size() - 1).weight;
                weightloss = firstweight - lastweight;
            }
        }

        int totalDays = 0;
        try {
            // Whole days between the oldest and newest record; with no records the get call
            // throws, the exception is caught, and totalDays stays 0.
            totalDays = (int) TimeUnit.DAYS.convert(wTOs.get(wTOs.size() - 1).date.getTime() - wTOs.get(0).date.getTime(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvDaysValue = mView.findViewById(R.id.tvDaysValue);
        // A stored "activedays" value takes precedence over the count worked out from the records.
        String activeDays = AppPreference.getString("activedays", TWApp.appContext);
        if (activeDays != null) {
            tvDaysValue.setText("" + activeDays);
        } else {
            tvDaysValue.setText("" + totalDays);
        }


        TextView tvWeightLossValue = mView.findViewById(R.id.tvWeightLossValue);
        // One decimal at most, e.g. 3.46 shows as "3.5" and 2.0 as "2".
        DecimalFormat df = new DecimalFormat("#.#");
        String weightlossstring = df.format(weightloss);

        tvWeightLossValue.setText(weightlossstring);

        ImageButton ibAdd = mView.findViewById(R.id.ibAdd);
        ibAdd.setOnClickListener(view -> {
            // Relies on mListener, which is only set while the fragment is attached.
            mListener.OnWeightAddedRequested();
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host does not implement the callback, rethrowing with a message
            // naming the required interface.
            mListener = (OnWeightAddRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement OnWeightAddRequestedListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Offers gallery or camera only when Utility.isPermission passes and the device is online,
     * because the chosen photo is uploaded afterwards; without permission nothing happens.
     */
    public final void showPictureDialog() {
        if (Utility.isPermission(context)) {
            if (!Utility.isOffline(context)) {
                AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
                pictureDialog.setTitle(context.getString(R.string.select_action));
                String[] pictureDialogItems = {
                        context.getString(R.string.select_photo_from_gallery),
                        context.getString(R.string.capture_photo_from_camera)};
                pictureDialog.setItems(pictureDialogItems,
                        (dialog, which) -> {
                            // Item 0 is the gallery choice and item 1 the camera choice, matching
                            // the order of pictureDialogItems.
                            switch (which) {
                                case 0:
                                    takePhoto(true);
                                    break;
                                case 1:
                                    takePhoto(false);
                                    break;
                            }
                        });
                pictureDialog.show();
            } else
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens ImagePickerActivity with a locked 1000:1600 crop and a 1000×1500 size cap; the picker
     * option is 1 for gallery and 0 for camera, and the request code tells the two apart on
     * return.
     */
    public final void takePhoto(boolean isGallery) {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1000);
        intent.putExtra("aspect_ratio_Y", 1600);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1500);
        if (isGallery) {
            intent.putExtra("image_picker_option", 1);
            startActivityForResult(intent, GALLERY);
        } else {
            intent.putExtra("image_picker_option", 0);
            startActivityForResult(intent, CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves nothing to process.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (data != null && (requestCode == GALLERY || requestCode == CAMERA)) {
            try {
                // The picker returns the image Uri in the "path" extra; the bitmap is loaded and
                // then dated through PicsDatePickerFragment, and any failure is only printed.
                Uri uri = data.getParcelableExtra("path");
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                setPicsDate(bitmap, "Select the date of picture");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Holds the picked bitmap until the user chooses the photo's date, then saves it under that
     * date and starts the upload.
     */
    public static class PicsDatePickerFragment extends DialogFragment {
        public Bitmap mBitmap;
        public Context mContext;

        @SuppressLint("ValidFragment")
        public PicsDatePickerFragment(Bitmap bitmap, Context context) {
            mBitmap = bitmap;
            mContext = context;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year, month, day;
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            // The toast uses the outer static context, so it depends on onCreateView having run.
            Toast toast = Toast.makeText(context, R.string.picture_replace_same_day, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            DatePickerDialog dialog = new DatePickerDialog(mContext, R.style.DialogTheme, (view, year1, monthOfYear, dayOfMonth) -> {
                // The month is zero-based, hence the +1; no zero padding is added, so day 5 of
                // month index 2 gives a name such as year-3-5.png.
                String date = year1 + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                String fileName = date + ".png";
                // Choosing a date that already has a photo reuses its file name, so the new
                // picture replaces the old file; when saving fails, the path is null and no upload
                // is made.
                String savePicPath = savePicsFromDevice(mBitmap, fileName);
                saveTransformationJourney(savePicPath, fileName);
            }, year, month, day);
            // Future dates cannot be picked.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            dialog.setTitle(R.string.select_the_date_of_picture);
            // A bold text view on a light yellow background replaces the dialog's title.
            TextView ll = new TextView(context);
            ll.setLayoutParams(new RelativeLayout.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));
            ll.setPadding(10, 10, 10, 10);
            ll.setGravity(Gravity.CENTER);
            ll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            ll.setText(R.string.select_the_date_of_picture);
            ll.setTextColor(getResources().getColor(R.color.Black));
            ll.setTypeface(ll.getTypeface(), Typeface.BOLD);
            ll.setBackgroundColor(getResources().getColor(R.color.yellow_light));
            dialog.setCustomTitle(ll);
            return dialog;
        }
    }

    /**
     * Writes the bitmap into user_pics under the given name, creating the folder when needed, and
     * returns the file's absolute path, or null after any failure; the bitmap is encoded as JPEG
     * at quality 100.
     */
    public static String savePicsFromDevice(Bitmap finalBitmap, String fileName) {
        try {
            File myDir = new File(context.getExternalFilesDir(null), "user_pics");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            File file = new File(myDir, fileName);
            // createNewFile does nothing for an existing file, and the output stream then
            // truncates it, so a same-name save overwrites.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitMapData = bos.toByteArray();
            fos.write(bitMapData);

            fos.close();
            return file.getAbsolutePath();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null bitmap is ignored; otherwise the date picker is shown as a child dialog.
     */
    public final void setPicsDate(Bitmap bitmap1, String msg) {
        if (bitmap1 != null) {
            new PicsDatePickerFragment(bitmap1, context).show(getChildFragmentManager(), "datePicker");
        }
    }

    /**
     * Lists every file in user_pics as a PictureData holding its path and name-derived date,
     * sorted newest first; any exception is logged and the entries gathered so far are returned.
     */
    public final List<PictureData> getPicsList(Context context) {
        List<PictureData> picsList = new ArrayList<>();
        try {
            File myDir = new File(context.getExternalFilesDir(null), "user_pics");
            if (myDir.exists()) {
                File[] files = myDir.listFiles();
                for (File fObj : files) {
                    String name = fObj.getName();
                    // split takes a regular expression, and for a name of the form <date>.png the
                    // first piece is the date part.
                    String date = name.split(".png")[0];
                    picsList.add(new PictureData(fObj.getAbsolutePath(), date));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Sorting is skipped for zero or one entry.
        if (picsList.size() > 1) {
            Collections.sort(picsList, new dateComparator());
        }

        return picsList;
    }

    /**
     * Orders pictures newest first by parsing both dates with the fragment's sdf.
     */
    public class dateComparator implements Comparator<PictureData> {
        private dateComparator() {
        }

        public int compare(PictureData a1, PictureData a2) {
            try {
                // Compares the second date to the first for descending order; a name that fails to
                // parse makes the pair compare equal.
                return sdf.parse(a2.date).compareTo(sdf.parse(a1.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Rebuilds the pager from the current files, refreshes the make-video button look and restarts
     * the auto-advance timer; it runs after each download, upload reply and refreshing dialog
     * dismissal.
     */
    public final void setPictureViewAdapter() {
        List<PictureData> pictureList = getPicsList(context);
        pictureViewPager.setAdapter(new PictureImageAdapter(getChildFragmentManager(), pictureList));
        setMakeVideoBtnBackground();
        /*After setting the adapter use the timer */
        final Handler handler = new Handler();
        final Runnable Update = () -> {
            // With three pictures the pages shown run 0, 1, 2, 0, 1 and so on.
            if (currentPicsPage == pictureList.size()) {
                currentPicsPage = 0;
            }
            pictureViewPager.setCurrentItem(currentPicsPage++, true);
        };
        // Cancelling the previous timer keeps repeated rebuilds from stacking several page-turning
        // threads.
        if (timer != null) {
            timer.cancel();
        }
        // The Timer thread may not touch views, so each tick posts Update to the handler created
        // here on the calling main thread.
        timer = new Timer(); // This will create a new Thread
        timer.schedule(new TimerTask() { // task to be scheduled
            @Override
            public void run() {
                handler.post(Update);
            }
        }, DELAY_MS, PERIOD_MS);
    }

    /**
     * One photo: the absolute file path and the date taken from its file name.
     */
    public class PictureData {
        public final String imagePath;
        public final String date;

        public PictureData(String imagePath, String date) {
            this.imagePath = imagePath;
            this.date = date;
        }
    }

    /**
     * Feeds the photo list to the pager as UserPicsFragment pages, passing each one its path and
     * date.
     */
    public class PictureImageAdapter extends FragmentStatePagerAdapter {
        public final List<PictureData> picsList;

        public PictureImageAdapter(FragmentManager fm, List<PictureData> picsList) {
            super(fm);
            this.picsList = picsList;
        }

        @Override
        public Fragment getItem(int position) {
            // The page is given this fragment, and its arguments carry "imagePath" and "date" only
            // when the position is in range.
            Fragment fragment = new UserPicsFragment(WeightTrackerAnalysis.this);
            try {
                if (picsList != null && picsList.size() > position) {
                    Bundle bundle = new Bundle();
                    PictureData data = picsList.get(position);
                    if (data != null) {
                        bundle.putString("imagePath", data.imagePath);
                        bundle.putString("date", data.date);
                        fragment.setArguments(bundle);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes a third of the pager width, so three photos are visible at once.
            return 0.333f;
        }

        @Override
        public int getCount() {
            return picsList != null ? picsList.size() : 0;
        }
    }

    /**
     * Deletes every file in user_pics whose name contains the given text, so a date that is part
     * of another name removes both files.
     */
    public final void deleteFile(String fileName, Context context) {
        try {
            File myDir = new File(context.getExternalFilesDir(null), "user_pics");
            if (myDir.exists()) {
                File[] files = myDir.listFiles();
                for (File fObj : files) {
                    String name = fObj.getName();
                    if (name.contains(fileName)) {
                        fObj.delete();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shares the video link as plain text through a chooser; without a link, a toast says the
     * video is not available.
     */
    public final void setShareVideo() {
        shareVideoButton.setOnClickListener(view -> {
            Utility.postEventTracker("share_transformation_video", "CLICK", context);
            if (videoUrl != null && !videoUrl.isEmpty()) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The "_videoLink_" placeholder in the client message is replaced with the link; a
                // missing message is sent as it is.
                String message = Utility.getClientMessages().get("share_transformation_video");
                if (message != null && !message.isEmpty()) {
                    message = message.replace("_videoLink_", videoUrl);
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_with_friends_and_family)));
            } else {
                Toast.makeText(context, R.string.video_not_available, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests a new video only with at least 5 photos and a Utility.calculateWeightLoss result of
     * at least 5, e.g. 6 photos and a loss of 4.8 are refused; this matches the rule in
     * setMakeVideoBtnBackground.
     */
    public final void setMakeVideo() {
        makeVideoButton.setOnClickListener(view -> {
            List<PictureData> pictureList = getPicsList(context);
            if (pictureList.size() < 5 || Utility.calculateWeightLoss() < 5) {
                Toast.makeText(context, R.string.make_video_text, Toast.LENGTH_LONG).show();
            } else {
                if (!Utility.isOffline(context)) {
                    // Reuses action 145, whose reply UIhandler handles by storing and playing the
                    // returned link.
                    MainController.getMainController().processAction(145, uiHandler, null);
                    videoProgressBar.setVisibility(View.VISIBLE);
                } else
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Date picker for quick weight entry; it reads the static workingDate and writes the static
     * dtString and btnDate.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment {

        public DatePickerDialog dialog1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //get Current Date

            int year, month, day;
            Calendar mCalendar = Calendar.getInstance();
            year = mCalendar.get(Calendar.YEAR);
            month = mCalendar.get(Calendar.MONTH);
            day = mCalendar.get(Calendar.DAY_OF_MONTH);

            // workingDate is parsed as "dd-MM-yyyy"; when parsing fails, the picker opens on
            // today.
            if (workingDate != null) {
                SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                try {
                    Date date = myFormat.parse(workingDate);
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                    // keep the current date
                }
            }

            dialog1 = new DatePickerDialog(getActivity(), R.style.DialogTheme, (view, year1, month1, day1) -> {
                // Stored as day/month/year without padding, the same form setSaveAll uses, and
                // shown on the date button.
                String bdate = day1 + "/" + (month1 + 1) + "/" + year1;
                dtString = bdate;
                btnDate.setText(bdate);

            }, year, month, day);
            // Limits the picker to the last 30 days, measured from now.
            if (TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS) > 0) {
                long oneMonthDiff = new Date().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS);
                if (oneMonthDiff >= 30)
                    dialog1.getDatePicker().setMinDate(new Date().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS));

            } else
                dialog1.getDatePicker().setMinDate(new Date().getTime() - (long) -1702967296);

            // The latest choosable moment is Utility.getEnd of the current date.
            dialog1.getDatePicker().setMaxDate(Utility.getEnd(new Date()).getTime());
            return dialog1;
        }
    }

    //this handler is used for UI purpose
    @SuppressLint("HandlerLeak")
    public class UIhandler extends Handler {
        private UIhandler() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 145: {
                    if (getActivity() == null) {
                        break;
                    }
                    videoProgressBar.setVisibility(View.GONE);
                    Bundle b = msg.getData();
                    try {
                        // A reply without both "data" and "status" counts as a server error and
                        // clears the flag so the next opening requests the link again.
                        if (b == null || !b.containsKey("data") || !b.containsKey("status")) {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            AppPreference.putBoolean("isVideoUrlReceived", false, context);
                            break;
                        }
                        String result = b.getString("data");
                        String status = b.getString("status");
                        // Two levels of status are checked: the bundle's "status" and the "status"
                        // inside the JSON; only a success at both levels stores the URL in
                        // preferences and plays it.
                        if ("success".equalsIgnoreCase(status) && result != null && !result.isEmpty()) {
                            JSONObject resultObject = new JSONObject(result);
                            status = resultObject.optString("status");
                            if ("success".equalsIgnoreCase(status)) {
                                String url = resultObject.optString("url");
                                AppPreference.putString("transformationVideoUrl", url, context);
                                videoUrl = url;
                                videoTextView.setText(R.string.your_video);
                                shareVideoButton.setBackgroundResource(R.drawable.btn_orrange_new);
                                shareVideoButton.setTextColor(getResources().getColor(R.color.white));
                                showUserVideo(url, true);
                            }
                        } else {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            AppPreference.putBoolean("isVideoUrlReceived", false, context);
                        }
                    } catch (Exception e) {
                        AppPreference.putBoolean("isVideoUrlReceived", false, context);
                        e.printStackTrace();
                    }
                    break;
                }

                case 144: {
                    if (getActivity() == null) {
                        break;
                    }
                    Bundle b = msg.getData();
                    if (b != null && b.containsKey("data")) {
                        try {
                            String result = b.getString("data");
                            String status = b.getString("status");
                            if (result != null && !result.isEmpty() && ("success".equalsIgnoreCase(status))) {
                                // The map links each date to its URL, and the list keeps the dates
                                // in reply order for the download arguments.
                                Map<String, String> picsUrlPathMap = new HashMap<>();
                                List<String> picsUrlList = new ArrayList<>();
                                JSONArray resultArray = new JSONArray(result);
                                if (resultArray.length() > 0) {
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject jobj = resultArray.optJSONObject(i);
                                        if (jobj != null) {
                                            String dateVal = jobj.optString("for_date");
                                            String picsUrlPath = jobj.optString("pic_url");
                                            if (dateVal != null && !dateVal.isEmpty() && picsUrlPath != null && !picsUrlPath.isEmpty()) {
                                                picsUrlPathMap.put(dateVal, picsUrlPath);
                                                picsUrlList.add(dateVal);
                                            }
                                        }
                                    }
                                } else if (picsProgressBar != null) {
                                    picsProgressBar.setVisibility(View.GONE);
                                }
                                if (!picsUrlPathMap.isEmpty() && !picsUrlList.isEmpty()) {
                                    List<PictureData> pictureList = getPicsList(context);
                                    if (!pictureList.isEmpty()) {
                                        // download only the dates not yet stored on the device
                                        boolean containDate;
                                        List<String> vUrlList = new ArrayList<>();
                                        // e.g. server dates A, B and C with local photo A leave B
                                        // and C to download; dates are compared ignoring case with
                                        // the file-name dates.
                                        for (int i = 0; i < picsUrlList.size(); i++) {
                                            containDate = false;
                                            for (int j = 0; j < pictureList.size(); j++) {
                                                if (picsUrlList.get(i).equalsIgnoreCase(pictureList.get(j).date)) {
                                                    containDate = true;
                                                    break;
                                                }
                                            }
                                            if (!containDate) {
                                                vUrlList.add(picsUrlList.get(i));
                                            }
                                        }
                                        if (!vUrlList.isEmpty())
                                            new DownloadTask(picsUrlPathMap).execute(vUrlList.toArray(new String[0]));
                                        // When every date is already stored, no download starts.
                                        break;
                                    } else {
                                        // With no local photos, every listed date is downloaded.
                                        new DownloadTask(picsUrlPathMap).execute(picsUrlList.toArray(new String[0]));
                                    }
                                }
                            } else {
                                // A failed or empty reply hides the progress bar and clears the
                                // flag so the next opening asks again.
                                if (picsProgressBar != null)
                                    picsProgressBar.setVisibility(View.GONE);
                                AppPreference.putBoolean("isTransformationPicsDownloaded", false, context);
                            }
                        } catch (Exception e) {
                            if (picsProgressBar != null)
                                picsProgressBar.setVisibility(View.GONE);
                            AppPreference.putBoolean("isTransformationPicsDownloaded", false, context);
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 143: {
                    if (getActivity() == null) {
                        break;
                    }
                    // Upload reply: "data" carries the status and "for_date" names the local file;
                    // on failure that file is deleted so the strip does not show an unsent photo,
                    // and the pager is rebuilt either way.
                    picsProgressBar.setVisibility(View.GONE);
                    Bundle b = msg.getData();
                    if (b != null && b.containsKey("data")) {
                        String status = b.getString("data");
                        String pathToBeDeleted = b.getString("for_date");
                        if (!"success".equalsIgnoreCase(status)) {
                            deleteFile(pathToBeDeleted, context);
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                        setPictureViewAdapter();
                    }
                    break;
                }
                default:
                    break;

            }
        }
    }

    /**
     * Downloads each requested date's photo into user_pics on a background thread, then refreshes
     * the pager on the main thread.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        public Map<String, String> picsUrlPathMap;
        /**
         * File name of the photo currently being written.
         */
        public String fileN = null;

        public DownloadTask(Map<String, String> picsUrlPathMap) {
            this.picsUrlPathMap = picsUrlPathMap;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... sUrlVal) {
            // Each argument is a date key in picsUrlPathMap; a date with no URL is skipped.
            for (String index : sUrlVal) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                File file = null;
                try {
                    String picsUrlPath = picsUrlPathMap.get(index);
                    if (picsUrlPath != null) {
                        URL url = new URL(picsUrlPath);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        // expect HTTP 200 OK, so we don't mistakenly save error report
                        // instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            continue;
                        }

                        // download the file
                        input = connection.getInputStream();
                        // Saved as <date>.png, the same naming getPicsList reads back.
                        fileN = index + ".png";
                        File myDir = new File(context.getExternalFilesDir(null), "user_pics");
                        if (!myDir.exists()) {
                            myDir.mkdirs();
                        }
                        file = new File(myDir, fileN);
                        // A date whose file path resolves outside user_pics, such as one
                        // containing "../", is skipped.
                        if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
                            file = null;
                            continue;
                        }
                        // An existing file for the same date is overwritten.
                        file.createNewFile();
                        output = new FileOutputStream(file);
                        byte data[] = new byte[4096];
                        int count;
                        // Copies in 4096-byte chunks until the stream ends.
                        while ((count = input.read(data)) != -1) {
                            // stop when the task is cancelled
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            output.write(data, 0, count);
                        }
                    }
                } catch (Exception e) {
                    // The partial file is removed and the flag cleared, so a later opening
                    // requests the picture list again.
                    if (file != null) {
                        file.delete();
                    }
                    AppPreference.putBoolean("isTransformationPicsDownloaded", false, context);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                        AppPreference.putBoolean("isTransformationPicsDownloaded", false, context);
                        FirebaseCrashlytics.getInstance().recordException(ignored);
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }
            // The result is not used; onPostExecute only rebuilds the pager.
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(String result) {
            // Hides the progress bar and rebuilds the pager so newly downloaded files appear.
            if (picsProgressBar != null)
                picsProgressBar.setVisibility(View.GONE);
            try {
                setPictureViewAdapter();
            } catch (Exception e) {
                AppPreference.putBoolean("isTransformationPicsDownloaded", false, context);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the upload of a saved photo through action 143 with the file path and its date, the
     * file name minus ".png"; a null or empty path does nothing.
     */
    public static void saveTransformationJourney(String picsPath, String fileName) {
        if (picsPath != null && !picsPath.isEmpty()) {
            Map<String, String> inputMap = new HashMap<>();
            inputMap.put("uploadFile", picsPath);
            inputMap.put("for_date", fileName.split(".png")[0]);
            picsProgressBar.setVisibility(View.VISIBLE);
            MainController.getMainController().processAction(143, uiHandler, inputMap);
        }
    }

    /**
     * Sets the placeholder image and hides the player's back button, battery and time display,
     * small back icon and title.
     */
    public final void setVideoView() {
        videoView.thumbImageView.setBackground(getResources().getDrawable(R.drawable.video_place_holder));
        videoView.backButton.setVisibility(View.GONE);
        videoView.battery_level.setVisibility(View.GONE);
        videoView.batteryTimeLayout.setVisibility(View.GONE);
        videoView.tinyBackImageView.setVisibility(View.GONE);
        videoView.titleTextView.setVisibility(View.GONE);
    }

    /**
     * Loads the URL into the player with an empty title and no fullscreen button; the "video
     * ready" toast is shown only when isLoading is true, as it is for a freshly returned link.
     */
    public final void showUserVideo(String vPath, boolean isLoading) {
        if (isLoading)
            Toast.makeText(context, R.string.video_ready, Toast.LENGTH_LONG).show();
        videoView.setUp(vPath, 0, "");
        videoView.fullscreenButton.setVisibility(View.GONE);
        videoView.autoQuitFullscreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player only when currentState is 3 or 0.
        if (videoView != null && (videoView.currentState == 3 || videoView.currentState == 0)) {
            videoView.release();
        }
    }

    @Override
    public void onDestroyView() {
        // The timer is stopped before the view goes, so no further page turns are posted to a
        // destroyed pager.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDialogDismiss(boolean shouldRefresh) {
        // A dialog reporting a change, such as a photo removal, triggers a rebuild of the strip.
        if (shouldRefresh) {
            setPictureViewAdapter();
        }
    }

    /**
     * Highlights the weight icon and wires the tracker shortcuts: previous opens water, next opens
     * sleep, and each icon opens its tracker through HomeActivity without a back-stack entry.
     */
    public final void setQuickViewLayout(View mView) {
        ImageView imgWater = mView.findViewById(R.id.water);
        ImageView imgSleep = mView.findViewById(R.id.sleep);
        ImageView imgPositive = mView.findViewById(R.id.positive);

        ImageView imgexercise = mView.findViewById(R.id.exercise);
        ImageView imgStress = mView.findViewById(R.id.stress);
        ImageView imgWeight = mView.findViewById(R.id.weight);
        imgWeight.setImageDrawable(getResources().getDrawable(R.drawable.weight_new_selected));
        previousTextView.setOnClickListener(view -> {
            WaterTrackerFrag fragment = new WaterTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "water");
        });
        nextTextView.setOnClickListener(v -> {
            SleepTrackerFrag fragment = new SleepTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "sleep");
        });

        imgexercise.setOnClickListener(v -> {
            ExerciseTrackerFrag fragment = new ExerciseTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "exercise");
        });


        imgStress.setOnClickListener(v -> {
            StressTrackerFrag fragment = new StressTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "stress");
        });


        imgWater.setOnClickListener(v -> {
            WaterTrackerFrag fragment = new WaterTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "water");
        });

        imgSleep.setOnClickListener(v -> {
            SleepTrackerFrag fragment = new SleepTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "sleep");
        });

        imgPositive.setOnClickListener(v -> {
            PositiveOfTheDayFragment fragment = new PositiveOfTheDayFragment();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "positive");
        });


    }

    /**
     * Makes the indicator blink by fading it in over 350 ms and reversing forever; tapping scrolls
     * to 600 px below the video and hides the indicator.
     */
    public final void setIndicationView(ImageView indicationImageView, ScrollView mainScrollView, boolean isFromQuickView) {
        try {
            indicationImageView.setVisibility(View.VISIBLE);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(350); //You can manage the blinking time with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            indicationImageView.startAnimation(anim);
            indicationImageView.setOnClickListener(view -> {
                mainScrollView.smoothScrollTo(0, videoView.getBottom() + 600);
                indicationImageView.clearAnimation();
                indicationImageView.setVisibility(View.GONE);
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uses the same thresholds as the make-video click (5 photos, weight loss of 5) to show the
     * button as available or greyed.
     */
    public final void setMakeVideoBtnBackground() {
        List<PictureData> pictureList = getPicsList(context);
        if (pictureList.size() < 5 || Utility.calculateWeightLoss() < 5) {
            makeVideoButton.setBackgroundResource(R.drawable.btn_unavailable);
            makeVideoButton.setTextColor(getResources().getColor(R.color.grey_color));
        } else {
            makeVideoButton.setBackgroundResource(R.drawable.btn_orrange_new);
            makeVideoButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Restores the quick-entry draft, sets the date label, saves the draft on every change to the
     * weight field and wires the confirm button.
     */
    public final void setSaveAll() {
        try {
            String stringQuickSave = AppPreference.getString("WEIGHT_QUICK", getContext());
            if (stringQuickSave != null && !stringQuickSave.isEmpty()) {
                JSONObject jQuick = new JSONObject(stringQuickSave);
                // The draft keeps the weight under the key "anwerfield", which is spelled the same
                // way when it is written below.
                String weight = jQuick.optString("anwerfield");
                etWeight.setText(weight);
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        final Calendar myCalender = Calendar.getInstance();
        String today = "";
        // workingDate in "dd-MM-yyyy" form sets the date; when it is missing or unparsable, today
        // is used.
        Date d = Utility.stringToDate("dd-MM-yyyy", workingDate);
        if (d != null) {
            myCalender.setTime(d);
        }
        // e.g. day 5 of month index 2 gives "5/3/" followed by the year.
        today = myCalender.get(Calendar.DAY_OF_MONTH) + "/" + (myCalender.get(Calendar.MONTH) + 1) + "/" + myCalender.get(Calendar.YEAR);

        dtString = today;

        btnDate.setText(today);
        btnDate.setOnClickListener(view -> {
            DatePickerFragment dialogFragment = new DatePickerFragment();
            dialogFragment.show(getChildFragmentManager(), "datePicker");
        });
        etWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                JSONObject jQuick = new JSONObject();
                JSONObject jData = new JSONObject();
                Gson gson = new Gson();
                // Looks up the record whose DATE equals the working date's milliseconds; with
                // none, or no working date, Gson writes it as the text "null".
                WeightRecord weightRecord = d != null ? Select.from(WeightRecord.class).where(Condition.prop("DATE").eq(d.getTime())).first() : null;
                String jsonDataString = jData.toString();
                try {

                    // stringToBeInserted is always the text of an empty JSON object here.
                    jQuick.put("stringToBeInserted", jsonDataString);
                    jQuick.put("anwerfield", etWeight.getText().toString());
                    jQuick.put("date", dtString);
                    jQuick.put("answer", gson.toJson(weightRecord));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole draft is rewritten on each keystroke, holding the latest dtString; a
                // date change alone does not rewrite it.
                AppPreference.putString("WEIGHT_QUICK", jQuick.toString(), getContext());

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        btnConfirm.setEnabled(true);
        btnConfirm.setOnClickListener(view -> {
            // Saves only when Utility.isWeightCorrect passes, then leaves the screen when it is
            // hosted in HomeActivity.
            if (Utility.isWeightCorrect(context)) {
                Utility.commonSaveAll(getContext());
                if (getActivity() instanceof HomeActivity)
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    /**
     * This and the following gesture callbacks are required by OnChartGestureListener and do
     * nothing.
     */
    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen's name each time the fragment resumes.
        Utility.setScreenName("WeightTrackerAnalysis");
    }
}
