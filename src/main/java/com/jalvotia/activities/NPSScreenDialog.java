/*
 * Shows a rating dialog where a SeekArc picks a score from 0 to 10 over two stacked 270-degree pie
 * charts: a grey outer ring labelled 0 to 10 and a thin inner ring coloured by score band. Each
 * slider change stores the score in selectedValue, swaps the prompt text and emoji for that band,
 * and recolours one outer slice through setSliceBackground. setSliceBackground edits the colour
 * list that setData creates, so setData must run first. Submitting a score above zero saves it as
 * JSON in an unsent Answer record and starts an upload when online. Cancelling before submitting
 * saves an empty answer instead.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.triggertrap.seekarc.SeekArc;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NPSScreenDialog extends DialogFragment {

    /**
     * Read from the "questionId" argument in onCreateView; stays 0 if the argument is absent, and
     * is stored on every saved Answer.
     */
    public int questionId;
    /**
     * Slice labels for the outer ring, indexed by slice position, so label i sits on slice i.
     */
    public final String[] numberArray = new String[]{
            "0", "1", "2",
            "3", "4", "5",
            "6", "7", "8",
            "9", "10"
    };
    public Button buttonSubmit;
    public ImageView imageViewClose;
    public EditText editTextAnswer;
    public PieDataSet dataSet;
    public PieDataSet innerDataSet;
    public SeekArc seekArc;
    public PieChart mOuterCircle;
    public PieChart mInnerCircle;
    public ArrayList<Integer> colorsArray;
    public ArrayList<Integer> colorsArrayInnerCircle;

    public ImageView emoji;
    public TextView textViewQuestion;
    public TextView textHeading;
    public String selectedQuestion;
    public CardView cardView;


    /**
     * Starting colour of each of the 11 outer slices, all the same grey that setSliceBackground
     * uses for unselected slices.
     */
    public int[] color = {
            Color.rgb(209, 208, 206), Color.rgb(209, 208, 206),
            Color.rgb(209, 208, 206), Color.rgb(209, 208, 206),
            Color.rgb(209, 208, 206), Color.rgb(209, 208, 206),
            Color.rgb(209, 208, 206), Color.rgb(209, 208, 206),
            Color.rgb(209, 208, 206), Color.rgb(209, 208, 206),
            Color.rgb(209, 208, 206)
    };

    /**
     * Fixed colours of the inner ring by slice: indices 0-3, 4-6, 7-8 and 9-10 take the same four
     * colours that onProgressChanged uses for its four score bands.
     */
    public int[] innerCircleColorArray = {
            Color.rgb(157, 57, 62), Color.rgb(157, 57, 62),
            Color.rgb(157, 57, 62), Color.rgb(157, 57, 62),
            Color.rgb(169, 64, 69), Color.rgb(169, 64, 69),
            Color.rgb(169, 64, 69), Color.rgb(222, 168, 47),
            Color.rgb(222, 168, 47), Color.rgb(138, 197, 65),
            Color.rgb(138, 197, 65)
    };

    /**
     * Latest slider value; 0 both before any change and for a chosen 0, and onSubmitClick rejects
     * both the same way.
     */
    public int selectedValue = 0;
    /**
     * Set by onSubmitClick just before saving, so a later cancel does not save a second, empty
     * answer.
     */
    private boolean answerSubmitted = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentInteractionListener fragmentInteractionListener = (FragmentInteractionListener) getActivity();

        SessionManager sessionManager = new SessionManager(getActivity());
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January gives a month part of 0; day and month are not
        // zero-padded.
        String dateValue = calendar.get(Calendar.DATE) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
        // Written each time the view is created, so it marks the day the dialog was last shown.
        AppPreference.putString("npsAlertDate", dateValue, getContext());

        View view = getActivity().getLayoutInflater().inflate(R.layout.nps_dialog, container, false);

        mOuterCircle = view.findViewById(R.id.outerCircle);
        mInnerCircle = view.findViewById(R.id.innerCircle);
        imageViewClose = view.findViewById(R.id.image_view_close);
        textViewQuestion = view.findViewById(R.id.text_view_question);
        editTextAnswer = view.findViewById(R.id.edit_text_ans);
        emoji = view.findViewById(R.id.emoji);
        buttonSubmit = view.findViewById(R.id.button_submit);
        textHeading = view.findViewById(R.id.textHeading);
        cardView = view.findViewById(R.id.cardView);
        seekArc = view.findViewById(R.id.seekArc);
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                int detractorFillColor = Color.rgb(157, 57, 62);
                int neutralFillColor = Color.rgb(169, 64, 69);
                int passiveFillColor = Color.rgb(222, 168, 47);
                int promoterFillColor = Color.rgb(138, 197, 65);
                // The band chosen below depends only on progress: 0-3, 4-6, 7-8, and 9 or more.
                selectedValue = progress;
                if (progress == 0 || progress <= 3) {
                    textViewQuestion.setText(getString(R.string.question_0_to_3));
                    selectedQuestion = getString(R.string.question_0_to_3);
                    // For example, progress 5 falls in the second band, so slice 5 takes the
                    // neutral colour and every other slice turns grey.
                    setSliceBackground(selectedValue, detractorFillColor);
                    emoji.setImageResource(R.drawable.ic_rating_1_3);
                } else if (progress == 4 || progress <= 6) {
                    textViewQuestion.setText(getString(R.string.question_4_to_6));
                    selectedQuestion = getString(R.string.question_4_to_6);
                    setSliceBackground(selectedValue, neutralFillColor);
                    emoji.setImageResource(R.drawable.ic_rating_4_6);
                } else if (progress == 7 || progress == 8) {
                    textViewQuestion.setText(getString(R.string.question_7_to_8));
                    selectedQuestion = getString(R.string.question_7_to_8);
                    setSliceBackground(selectedValue, passiveFillColor);
                    emoji.setImageResource(R.drawable.ic_rating_7_8);
                } else {
                    textViewQuestion.setText(getString(R.string.question_9_to_11));
                    selectedQuestion = getString(R.string.question_9_to_11);
                    setSliceBackground(selectedValue, promoterFillColor);
                    emoji.setImageResource(R.drawable.ic_rating_9_10);
                }


            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });
        textHeading.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.setCardBackgroundColor(Color.WHITE);
        cardView.setRadius(50);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        // configure pie chart
        mOuterCircle.getDescription().setEnabled(false);

        // enable hole and configure
        mOuterCircle.setCenterTextSize(10);
        // MPAndroidChart hole radii are percentages of the chart radius; 75 here against 95 on the
        // inner chart leaves the inner chart as a thin band.
        mOuterCircle.setHoleRadius(75);
        mOuterCircle.setTransparentCircleRadius(60);

        Legend l = mOuterCircle.getLegend();
        l.setEnabled(false);

        // A 270-degree sweep starting at 135 degrees (clockwise from three o'clock) ends at 405,
        // leaving the 90-degree gap centred at the bottom; each of the 11 equal slices spans about
        // 24.5 degrees.
        mOuterCircle.setMaxAngle(270f);
        mOuterCircle.setRotationAngle(135f);
        mOuterCircle.setRotationEnabled(false);

        mInnerCircle.getDescription().setEnabled(false);
        // Touch is off for the inner ring only; the outer chart stays touchable but cannot be
        // rotated.
        mInnerCircle.setTouchEnabled(false);
        mInnerCircle.setCenterTextSize(10);
        mInnerCircle.setHoleRadius(95);
        mInnerCircle.setTransparentCircleRadius(0);

        Legend legend = mInnerCircle.getLegend();
        legend.setEnabled(false);

        mInnerCircle.setMaxAngle(270f);
        mInnerCircle.setRotationAngle(135f);
        mInnerCircle.setRotationEnabled(false);

        // Must run after both charts are configured and before any slider change, because
        // setSliceBackground writes into the colour list built here.
        setData();

        editTextAnswer.setOnTouchListener((v, event) -> {
            if (v.getId() == R.id.edit_text_ans) {
                // Stops parent views from taking the gesture while the finger is on the text box,
                // so the box can scroll its own text; ACTION_UP gives control back.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            // Returning false lets the EditText still handle the touch itself.
            return false;
        });

        buttonSubmit.setOnClickListener(v -> {
            Utility.postEventTracker("nps_given", "CLICK", getContext());

            onSubmitClick();

        });


        imageViewClose.setOnClickListener(v -> {
            Utility.postEventTracker("nps_skipped", "CLICK", getContext());
            // dismiss() does not trigger the dialog's cancel callback, so closing with this button
            // skips onCancel and saves no empty answer; only cancelling, such as with back, does.
            getDialog().dismiss();
        });
        Bundle args = getArguments();
        if (args != null && args.containsKey("questionId")) {
            this.questionId = args.getInt("questionId");
        }


        return view;
    }

    /**
     * Builds 11 entries of equal value 27, so every slice gets the same share of the 270-degree
     * sweep, and the same entry list backs both rings.
     */
    public final void setData() {
        ArrayList<PieEntry> parties = new ArrayList<>();
        colorsArray = new ArrayList<>();
        colorsArrayInnerCircle = new ArrayList<>();


        for (int i = 0; i <= 10; i++) {
            // i runs 0 to 10 and numberArray has 11 items, so the modulo leaves i unchanged.
            parties.add(new PieEntry(27, numberArray[i % numberArray.length]));
            colorsArray.add(color[i]);
            colorsArrayInnerCircle.add(innerCircleColorArray[i]);
        }


        dataSet = new PieDataSet(parties, "");
        dataSet.setDrawIcons(false);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);
        // setSliceBackground later edits colorsArray in place and only invalidates the chart, so
        // recolouring relies on this data set still using this same list.
        dataSet.setColors(colorsArray);

        innerDataSet = new PieDataSet(parties, "");
        innerDataSet.setDrawIcons(false);
        innerDataSet.setIconsOffset(new MPPointF(0, 40));
        innerDataSet.setSelectionShift(5f);
        innerDataSet.setColors(colorsArrayInnerCircle);


        PieData data = new PieData(dataSet);
        PieData innerData = new PieData(innerDataSet);

        data.setValueFormatter(new DefaultValueFormatter(0));
        data.setValueTextSize(11f);
        // Colour 0 is fully transparent, so the inner ring's values and labels (see
        // setEntryLabelColor(0) below) are never visible; the outer chart turns values off and
        // shows only its black 0-10 labels.
        data.setValueTextColor(0);


        innerData.setValueFormatter(new DefaultValueFormatter(0));
        innerData.setValueTextSize(11f);
        innerData.setValueTextColor(0);

        data.setDrawValues(false);

        mOuterCircle.setData(data);
        mOuterCircle.setEntryLabelColor(Color.BLACK);
        mOuterCircle.setEntryLabelTextSize(15);

        mOuterCircle.highlightValues(null);
        mOuterCircle.invalidate();

        mInnerCircle.setData(innerData);
        mInnerCircle.setEntryLabelColor(0);
        mInnerCircle.invalidate();

    }


    /**
     * Colours slice progress with fillColor and resets every other slice to grey, so at most one
     * slice is highlighted; a progress outside 0-10 leaves all slices grey. It also makes the
     * emoji and submit button visible.
     */
    public final void setSliceBackground(int progress, int fillColor) {
        int notFillColor = Color.rgb(209, 208, 206);
        emoji.setVisibility(View.VISIBLE);
        buttonSubmit.setVisibility(View.VISIBLE);
        for (int i = 0; i <= 10; i++) {
            if (i == progress) {
                colorsArray.set(progress, fillColor);
                mOuterCircle.invalidate();
            } else {
                colorsArray.set(i, notFillColor);
                mOuterCircle.invalidate();
            }
        }
    }

    public final void onSubmitClick() {
        SessionManager sessionManager = new SessionManager(getActivity());


        // A score of 0 counts as no rating and only shows the prompt toast.
        if (selectedValue <= 0) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_rate), Toast.LENGTH_SHORT).show();

        } else {
            // Switches the dialog to a thank-you state by hiding the charts, slider, text box,
            // heading and button and reusing the question text for the message.
            mOuterCircle.setVisibility(View.GONE);
            mInnerCircle.setVisibility(View.INVISIBLE);
            editTextAnswer.setVisibility(View.INVISIBLE);
            textHeading.setVisibility(View.INVISIBLE);
            buttonSubmit.setVisibility(View.INVISIBLE);
            emoji.setImageResource(R.drawable.ic_thumbs_up);
            seekArc.setVisibility(View.GONE);
            textViewQuestion.setVisibility(View.VISIBLE);
            textViewQuestion.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            textViewQuestion.setText(Html.fromHtml("<html><body><big><b>Thank You!</b></big><br> we appreciate <br> your valuable feedback </body><html>"));
            // For a score of 8, the stored answer string is {"ratingcount":8}.
            JSONObject obj_ans = new JSONObject();
            try {
                obj_ans.put("ratingcount", selectedValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utility.hideKeyboard(getActivity());
            answerSubmitted = true;
            saveAnswer(obj_ans.toString(), questionId, sessionManager);

        }
    }


    /**
     * Saves one Answer locally with sentFlag false and the current time, then either asks the sync
     * service to run "answerUpload" or shows the offline message.
     */
    public final void saveAnswer(String answer, int questionId, SessionManager sessionManager) {

        Answer ansObj = new Answer();

        ansObj.setAnswer(answer);
        ansObj.setSentFlag(false);
        ansObj.setQuestionId(questionId);
        ansObj.setTimeStamp(new Date());
        String workingDate = sessionManager.getWorkingDate();
        // The working date is read as dd-MM-yyyy and reformatted; when it is empty or cannot be
        // parsed, fordate is left unset.
        if (workingDate != null && !workingDate.isEmpty()) {
            Date newdate = Utility.stringToDate("dd-MM-yyyy", workingDate);
            if (newdate != null) {
                String fordate = Utility.dateToString_yyyy_MM_dd(newdate);
                ansObj.setFordate(fordate);
            }
        }


        ansObj.setClientId(sessionManager.getClientId());
        ansObj.save();
        if (!Utility.isOffline(getContext())) {
            Utility.syncDataService("answerUpload");
        } else {
            try {
                // Any exception from showing the offline toast is caught and printed, so the
                // answer already saved above is kept.
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // a dialog cancelled before a rating is submitted is stored as an empty answer
        if (!answerSubmitted) {
            saveAnswer("", questionId, new SessionManager(getActivity()));
        }
        super.onCancel(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("NPSScreenDialog");
    }

}
