/*
 * Runs the sleep quick-log screen. A row of icons and the previous/next labels swap in sibling
 * tracker fragments through HomeActivity.startNewFragmentNoBack. On creation the first SLEEP
 * question found in Question.listAllDescOrder() drives addOrEditExerciseAnswer, which pre-fills a
 * level seek bar and an hours spinner and wires their listeners. Each later change to either
 * control goes to saveSleepJsonValue, which writes a JSON draft to the "SLEEP_QUICK" preference.
 * The static date fields let the nested DatePickerFragment change the date that the next save
 * uses.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.Question;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepTrackerFrag extends Fragment {

    public Context context;
    public static Button btnDate;
    public boolean isChanged=false;
    /**
     * Counts spinner selection callbacks, so that the first one, fired when the spinner is
     * populated, can be told apart from user picks.
     */
    public int check;
    /**
     * Current seek bar value, kept so that a spinner change can save it together with the new
     * hours.
     */
    public int sleepLevel;
    /**
     * Static so the nested DatePickerFragment can read workingDate and overwrite dtString;
     * dtString holds the answer date as d/M/yyyy, with no zero padding.
     */
    public static String dtString, workingDate;
    public SessionManager session;
    public TextView sleepDurationTxtView;
    public IndicatorSeekBar sleepTickbar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_sleep, container, false);
        context = getContext();
        session = new SessionManager(context);
        // Sets this flag before any view wiring, on every creation of the view.
        AppPreference.putBoolean("isFromQuickLog", true, context);
        ImageView dot1 = mView.findViewById(R.id.water);
        ImageView dot2 = mView.findViewById(R.id.stress);
        ImageView dot4 = mView.findViewById(R.id.positive);
        ImageView dot3 = mView.findViewById(R.id.exercise);
        ImageView dot5 = mView.findViewById(R.id.weight);
        ImageView dot6 = mView.findViewById(R.id.sleep);
        TextView previousTextView = mView.findViewById(R.id.previous_text_view);
        previousTextView.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putBoolean("quickview", true);
            WeightTrackerAnalysis mFragment5 = new WeightTrackerAnalysis();
            mFragment5.setArguments(args);
            ((HomeActivity) getActivity()).startNewFragmentNoBack(mFragment5, "WeightTrackerAnalysis");
        });

        TextView nextTextView = mView.findViewById(R.id.next_text_view);
        nextTextView.setOnClickListener(v -> {
            PositiveOfTheDayFragment mFragment5 = new PositiveOfTheDayFragment();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(mFragment5, "positive");
        });
        // Highlights the sleep icon to mark it as the current tracker; the other icons keep their
        // default drawables.
        dot6.setImageDrawable(getResources().getDrawable(R.drawable.sleep_new_selected));

        dot3.setOnClickListener(view -> {
            ExerciseTrackerFrag mFragment3 = new ExerciseTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(mFragment3, "exercise");
        });
        dot1.setOnClickListener(view -> {
            WaterTrackerFrag mFragment4 = new WaterTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(mFragment4, "water");
        });
        dot5.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putBoolean("quickview", true);
            WeightTrackerAnalysis mFragment5 = new WeightTrackerAnalysis();
            mFragment5.setArguments(args);
            ((HomeActivity) getActivity()).startNewFragmentNoBack(mFragment5, "WeightTrackerAnalysis");
        });
        dot2.setOnClickListener(view -> {
            StressTrackerFrag mFragment5 = new StressTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(mFragment5, "stress");
        });
        dot4.setOnClickListener(view -> {
            PositiveOfTheDayFragment mFragment5 = new PositiveOfTheDayFragment();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(mFragment5, "positive");
        });
        // Only the first question whose type matches "SLEEP" (case-insensitively) is used. If none
        // matches, addOrEditExerciseAnswer is never called, and the seek bar, spinner, date button
        // and submit stay unwired.
        List<Question> listExerciseQuestion = Question.listAllDescOrder();
        if (listExerciseQuestion.size() > 0) {
            for (Question element : listExerciseQuestion) {
                if (element.getQuestionType().equalsIgnoreCase("SLEEP")) {
                    addOrEditExerciseAnswer(element, mView, session.getClientId());
                    break;
                }
            }
        }
        // The back press leaves only when Utility.isNotSubmitted reports nothing pending;
        // otherwise it shows the unsaved-changes alert. It is tied to the view lifecycle owner, so
        // the callback is dropped with this view.
        OnBackPressedCallback callback = new OnBackPressedCallback(
                true
        ) {
            @Override
            public void handleOnBackPressed() {
                if (!Utility.isNotSubmitted(context)) {
                    ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                } else {
                    Utility.submitChangeAlert(context);
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        return mView;
    }


    /**
     * Loads the saved values, binds the controls and attaches every listener; it needs the
     * inflated view and an initialised session. A draft in "SLEEP_QUICK" wins over the database:
     * the Answer row for the working date is read only when no draft exists. In the draft, the
     * outer JSON's "stringToBeInserted" holds a second JSON string with sleep_duration (hours) and
     * sleep_level (seek value), the same shape that saveSleepJsonValue writes.
     */
    public final void addOrEditExerciseAnswer(Question question,View view, String clientId) {
        String durationAgo = "", metValue = "";
        Calendar c = Calendar.getInstance();
        Date currentDate = null;
        workingDate = session.getWorkingDate();
        // The session date is in dd-MM-yyyy. If it is null or empty, currentDate stays null, and
        // the calendar below stays on today.
        if (workingDate != null && !workingDate.isEmpty()) {
            currentDate = Utility.stringToDate("dd-MM-yyyy", workingDate);

        }
        try {
            String answers = AppPreference.getString("SLEEP_QUICK", context);
            if (answers != null && !answers.isEmpty()) {
                JSONObject quickLogSleepJson = new JSONObject(answers);
                answers = quickLogSleepJson.optString("stringToBeInserted");
                JSONObject itemObject = new JSONObject(answers);
                metValue = itemObject.optString("sleep_duration");
                durationAgo = itemObject.optString("sleep_level");
            } else {
                Answer answerObj = getAnswerDetails(clientId, question.getQuestionId(), Utility.dateToString_yyyy_MM_dd(currentDate));
                if (answerObj != null) {
                    metValue = answerObj.getSleepDuration();
                    durationAgo = answerObj.getSleepLevel();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        final Button btnSubmit = view.findViewById(R.id.doneButtons);

        sleepTickbar = view.findViewById(R.id.sleeptickBar);
        sleepDurationTxtView = view.findViewById(R.id.durationTxt);

        Spinner spinner = view.findViewById(R.id.spinnerSleep);

        // Application of the Array to the Spinner
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.avg_sleep_arr_new, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
        spinner.setAdapter(spinnerArrayAdapter);

        // Example: a stored level "10" sets the progress to 10 and hides the thumb text. With no
        // stored level the bar starts at 5.
        if (durationAgo != null && !durationAgo.isEmpty()) {
            long durationAgoDbl = Long.parseLong(durationAgo);
            sleepTickbar.setProgress(durationAgoDbl);
            if (durationAgoDbl == 10 || durationAgoDbl == 1) {
                sleepTickbar.hideThumbText(true);
            } else {
                sleepTickbar.hideThumbText(false);
            }

        } else sleepTickbar.setProgress(5);

        // The stored hours become a spinner position through checkSpinnerPosition. For example,
        // "8" gives position 5, and position 5 is also the default used when nothing is stored.
        if (metValue != null && !metValue.isEmpty()) {
            spinner.setSelection(Integer.parseInt(checkSpinnerPosition(Integer.parseInt(metValue))));
        } else spinner.setSelection(5);

        // Reads the value back from the bar rather than from the stored string, so sleepLevel
        // matches what the bar actually shows.
        sleepLevel = sleepTickbar.getProgress();

        sleepTickbar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                isChanged = true;
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                sleepLevel = seekBar.getProgress();
                if (sleepLevel == 1 || sleepLevel == 10) {
                    sleepTickbar.hideThumbText(true);
                } else {
                    sleepTickbar.hideThumbText(false);
                }
                String timesValue = checkSpinnerValue(spinner.getSelectedItemPosition());
                saveSleepJsonValue(question, clientId, timesValue, sleepLevel);
            }
        });
        btnDate = view.findViewById(R.id.sleepDatePicker);
        // Touching the duration text opens the spinner's dropdown. Returning true consumes the
        // touch.
        sleepDurationTxtView.setOnTouchListener((v, event) -> {
            spinner.performClick();
            return true;
        });
        //Set the OnItemSelectedListener to our Spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                sleepDurationTxtView.setText(spinner.getSelectedItem().toString());
                String timesValue = checkSpinnerValue(spinner.getSelectedItemPosition());
                check++;
                if(check>1)
                {

                    saveSleepJsonValue(question, clientId, timesValue, sleepLevel);

                }
            }

        });
        // The button shows the working date, or today when there is none. It is built as
        // day/(month+1)/year because Calendar months start at 0.
        if (currentDate != null) {
            c.setTime(currentDate);
        }
        dtString = c.get(Calendar.DAY_OF_MONTH) + "/"
                + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
        btnDate.setText(dtString);
        // Picking a date changes only dtString and the button label. The new date takes effect the
        // next time the seek bar or spinner saves.
        btnDate.setOnClickListener(v -> {
            DatePickerFragment newFragments = new DatePickerFragment();
            newFragments.show(getChildFragmentManager(), "datePicker");

        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            // Saving requires Utility.isWeightCorrect to pass. The whole quick log is then saved
            // through Utility.commonSaveAll, and the screen is popped only when the host is
            // HomeActivity.
            @Override
            public void onClick(View v) {
                if (Utility.isWeightCorrect(context)) {
                    Utility.commonSaveAll(context);
                    if (getActivity() instanceof HomeActivity) {
                        getActivity().getSupportFragmentManager().popBackStack();

                    }
                }

            }
        });
    }

    /**
     * Inverse of checkSpinnerValue: it turns stored hours into a spinner position string. 4 maps
     * to "1" and 12 maps to "9". Every other value, 3 included, gives "0", and position 0 is the
     * 3-hour entry.
     */
    public final String checkSpinnerPosition(Integer timesValue) {
        switch (timesValue) {
            case 4:
                return "1";
            case 5:
                return "2";
            case 6:
                return "3";
            case 7:
                return "4";
            case 8:
                return "5";
            case 9:
                return "6";
            case 10:
                return "7";
            case 11:
                return "8";
            case 12:
                return "9";
            default:
                return "0";
        }
    }

    /**
     * Returns the newest Answer (by TIMESTAMP) for this client, question and date, where the date
     * is a yyyy-MM-dd string. Callers treat null as no saved answer.
     */
    public final Answer getAnswerDetails(String cientId, Integer questionId, String currentDate) {
        return Select
                .from(Answer.class)
                .where(
                        Condition.prop("CLIENTID").eq(cientId),
                        Condition.prop("QUESTIONID").eq(questionId),
                        Condition.prop("FORDATE").eq(currentDate)
                )
                .orderBy("TIMESTAMP DESC")
                .first();
    }

    /**
     * Date dialog that shares the outer class's static workingDate, dtString and btnDate. It needs
     * addOrEditExerciseAnswer to have set btnDate before it is shown.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment {

        public DatePickerDialog datePickerDialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year, month, day;
            // Opens on the working date when it parses as dd-MM-yyyy. A null or unparseable value
            // falls back to today.
            if (workingDate != null) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                try {

                    Date date = dateFormat.parse(workingDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);

                } catch (Exception e) {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
            } else {
                // Use the current date as the default date in the picker
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
            // Create a new instance of DatePickerDialog and return it
            datePickerDialog = new DatePickerDialog(getActivity(), R.style.DialogTheme, (datePicker, year1, month1, day1) -> {
                // Writes the picked date in the same unpadded d/M/yyyy form that
                // addOrEditExerciseAnswer uses, adding 1 because the picker's months start at 0.
                dtString = day1 + "/" + (month1 + 1) + "/" + year1;
                btnDate.setText(dtString);

            }, year, month, day);
            // With any current clock, the lower bound ends up three days before now. The upper
            // bound comes from Utility.getEnd applied to today.
            if (TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS) > 0) {
                if ((new Date().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)) >= 30) {
                    datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS));
                }
            } else {
                datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS));

            }
            datePickerDialog.getDatePicker().setMaxDate(Utility.getEnd(new Date()).getTime());
            return datePickerDialog;
        }


    }

    /**
     * Builds the inner JSON of hours and level, then wraps it with the existing Answer for
     * dtString's date (serialised by Gson), the question id and the date. The result replaces the
     * "SLEEP_QUICK" draft, so only the latest change is kept.
     */
    public final void saveSleepJsonValue(Question question, String clientId, String timesValue, int sleepDuration) {
        JSONObject jsonObject = new JSONObject();
        JSONObject json_obj = new JSONObject();
        try {
            jsonObject.put("sleep_duration", timesValue);
            jsonObject.put("sleep_level", sleepDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String stringToBeInserted = jsonObject.toString();
        Answer answers = null;
        Date answerDate = null;
        // dtString is parsed as dd/MM/yyyy to find any Answer already stored for that day. If
        // dtString is empty, answers and answerDate stay null.
        if (dtString != null && !dtString.isEmpty()) {
            answerDate = Utility.stringToDate("dd/MM/yyyy", dtString);
            answers = getAnswerDetails(clientId, question.getQuestionId(), Utility.dateToString_yyyy_MM_dd(answerDate));
        }
        try {
            json_obj.put("answer", new Gson().toJson(answers));
            json_obj.put("stringToBeInserted", stringToBeInserted);
            json_obj.put("questionId", String.valueOf(question.getQuestionId()));
            // If answerDate is null, this put throws inside the try. The draft is then stored
            // without a "date" key, while the keys added above remain.
            json_obj.put("date", answerDate.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppPreference.putString("SLEEP_QUICK", json_obj.toString(), context);


    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("SleepTrackerFrag");
    }

    /**
     * Maps a spinner position to hours as a string: position 0 is "3" and position 9 is "12", so
     * hours equal the position plus 3. Any position outside 0 to 9 gives "0".
     */
    public final String checkSpinnerValue(int timesValue) {
        switch (timesValue) {
            case 0:
                return "3";
            case 1:
                return "4";
            case 2:
                return "5";
            case 3:
                return "6";
            case 4:
                return "7";
            case 5:
                return "8";
            case 6:
                return "9";
            case 7:
                return "10";
            case 8:
                return "11";
            case 9:
                return "12";
            default:
                return "0";
        }
    }
}
