/*
 * Shows stress and motivation sliders for the session's working date and lets the user switch to
 * the other tracker screens through HomeActivity. When the view is built, it finds the first
 * STRESS question and calls addOrEditExerciseAnswer. That method fills the sliders from a pending
 * "STRESS_QUICK" draft in preferences, or else from the stored Answer for that client, question
 * and date. Each finished drag rewrites the draft, and Done saves through Utility.commonSaveAll.
 * The static btnDate, dtString and workingDate are shared with the nested DatePickerFragment, so
 * addOrEditExerciseAnswer must run before the picker opens.
 */
package com.jalvotia.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class StressTrackerFrag extends Fragment {
    /**
     * Static so the static nested DatePickerFragment can write the picked date onto it; it is
     * assigned in addOrEditExerciseAnswer.
     */
    public static Button btnDate;
    /**
     * isStress and isMotivation become true on the first touch of each slider; Done reads them to
     * decide whether to ask for confirmation.
     */
    public boolean isStress = false;
    public boolean isMotivation = false;
    /**
     * stressLevel and motivationLevel are read from the sliders after prefill and updated whenever
     * a drag stops.
     */
    public int stressLevel;
    public int motivationLevel;
    /**
     * Written into the draft under "answer"; it stays null unless dtString already held a value
     * when addOrEditExerciseAnswer ran.
     */
    public Answer stressAnswer = null;
    /**
     * The shown date is built as day/month/year with no zero padding, so day 5 of the third month
     * gives "5/3/" followed by the year.
     */
    public static String dtString;

    public Context context;
    public SessionManager session;
    /**
     * Copied from the session in addOrEditExerciseAnswer and read by the picker in dd-MM-yyyy
     * form.
     */
    public static String workingDate;

    /**
     * Dialog opened from btnDate; it starts on workingDate, or today, and writes the chosen day to
     * dtString and the button text.
     */
    public static class DatePickerFragment extends DialogFragment
    {
        public DatePickerDialog dialog1;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Today's fields are the defaults, used when workingDate is null or can't be parsed.
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            if (workingDate != null){
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                try {
                    Date date = sdf.parse(workingDate);
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(date);
                    year = cal1.get(Calendar.YEAR);
                    month = cal1.get(Calendar.MONTH);
                    day = cal1.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
            }

            // DatePickerDialog reports months from zero, so picking the third month gives month1
            // 2, shown as 3.
            dialog1 = new DatePickerDialog(getActivity(),R.style.DialogTheme, (view, year1, month1, day1) -> {
                month1 = month1+1;
                // Only the static text changes; workingDate and the loaded answer are not touched
                // by a pick.
                dtString = day1 + "/" + month1 + "/" + year1;
                btnDate.setText(dtString);

            }, year, month, day);

            // Only the last three days can be picked
            if (TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS) > 0){
                // The 30-day span is 2,592,000,000 ms, so the outer test passes; the lower bound
                // then becomes now minus three days, 259,200,000 ms.
                long startDate = new Date().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS);
                if (startDate >= 30){
                    dialog1.getDatePicker().setMinDate(new Date().getTime()
                            - TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS));
                }
            } else {
                // The same three-day bound in raw arithmetic: 3*24*60*60*1000 = 259,200,000, which
                // still fits in an int.
                dialog1.getDatePicker().setMinDate(new Date().getTime() - 3 * 24 * 60 * 60 * 1000);
            }

            // The upper bound is whatever Utility.getEnd returns for the current moment.
            dialog1.getDatePicker().setMaxDate(Utility.getEnd(new Date()).getTime());

            return dialog1;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Builds the screen, wires navigation, prefills the sliders and registers back handling.
        View view = inflater.inflate(R.layout.fragment_stress, container, false);
        context = getContext();
        session = new SessionManager(context);
        // Set on every view creation.
        AppPreference.putBoolean("isFromQuickLog", true, context);

        ImageView water  = view.findViewById(R.id.water);
        ImageView sleep  = view.findViewById(R.id.sleep);
        ImageView postivity  = view.findViewById(R.id.positive);
        ImageView exercise  = view.findViewById(R.id.exercise);
        ImageView weight  = view.findViewById(R.id.weight);
        ImageView stress  = view.findViewById(R.id.stress);

        // The header text opens the same positive screen as the positivity icon, and the next link
        // is hidden on this screen.
        TextView stressUnderHeader = view.findViewById(R.id.previous_text_view);
        stressUnderHeader.setOnClickListener(v -> {
            PositiveOfTheDayFragment fragment = new PositiveOfTheDayFragment();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "positive");
        });
        TextView stressNext = view.findViewById(R.id.next_text_view);
        stressNext.setVisibility(View.GONE);

        // Marks the stress icon as the current tracker.
        stress.setImageDrawable(getResources().getDrawable(R.drawable.stress_new_selected));

        // Each icon replaces this screen through startNewFragmentNoBack with its own tag.
        exercise.setOnClickListener(v -> {
            ExerciseTrackerFrag fragment = new ExerciseTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "exercise");
        });
        water.setOnClickListener(v -> {
            WaterTrackerFrag fragment = new WaterTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "water");
        });
        sleep.setOnClickListener(v -> {
            SleepTrackerFrag fragment = new SleepTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "sleep");
        });
        postivity.setOnClickListener(v -> {
            PositiveOfTheDayFragment fragment = new PositiveOfTheDayFragment();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "positive");
        });
        weight.setOnClickListener(v -> {
            // The weight screen is opened with the quickview flag set to true.
            Bundle bundle = new Bundle();
            bundle.putBoolean("quickview", true);
            Fragment fragment = new WeightTrackerAnalysis();
            fragment.setArguments(bundle);
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "WeightTrackerAnalysis");
        });

        // Only the first STRESS question in list order is wired; if there is none, the sliders,
        // date button and Done keep no listeners.
        List<Question> tlQuestions = Question.listAllDescOrder();
        if (tlQuestions.size() > 0) {
            for (Question tlQuestion : tlQuestions) {
                if (tlQuestion.getQuestionType().equalsIgnoreCase("STRESS")) {
                    addOrEditExerciseAnswer(tlQuestion, view, session.getClientId());
                    break;
                }
            }
        }

        // Tied to the view lifecycle; while changes are unsubmitted, back shows an alert instead
        // of popping the back stack.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (Utility.isNotSubmitted(context)) {
                    Utility.submitChangeAlert(context);
                } else {
                    ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        return view;
    }

    /**
     * Loads the saved levels, sets up the date button and slider listeners, and wires Done; the
     * sliders write drafts that Done later saves.
     */
    public final void addOrEditExerciseAnswer(Question tlQuestion, View view, String clientId){
        Answer answer;
        String stressValue = "", motivationValue = "";
        Date date = null;

        // With a null or empty working date, date stays null and the calendar below keeps today.
        workingDate = session.getWorkingDate();
        if (workingDate != null && !workingDate.isEmpty()) {
            date = Utility.stringToDate("dd-MM-yyyy", workingDate);
        }

        try {
            // A pending draft takes precedence over the stored answer. The inner levels object is
            // stored as a string under stringToBeInserted, so it is parsed twice.
            String jsonData = AppPreference.getString("STRESS_QUICK", context);
            if (jsonData != null && !jsonData.isEmpty()) {
                JSONObject jsonObject = new JSONObject(jsonData);
                String converted = jsonObject.optString("stringToBeInserted");
                JSONObject jsonObject1 = new JSONObject(converted);
                stressValue = jsonObject1.optString("stress_level");
                motivationValue = jsonObject1.optString("motivation_level");
            } else {
                answer = getAnswerDetails(clientId, tlQuestion.getQuestionId(),
                        Utility.dateToString_yyyy_MM_dd(date));
                if (answer != null) {
                    stressValue = answer.getStressLevel();
                    motivationValue = answer.getMotivationLevel();
                }
            }
        } catch (Exception e) {
            // Any failure, such as malformed draft JSON, is recorded; the values stay empty, so
            // both sliders fall back to 5.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }

        IndicatorSeekBar stressTicketBar = view.findViewById(R.id.stressTickbar);
        IndicatorSeekBar motivationTickSeekBar = view.findViewById(R.id.motivationtickBar);
        Button doneButton = view.findViewById(R.id.doneButtons);
        btnDate = view.findViewById(R.id.datePicker1);

        if (stressValue != null && !stressValue.isEmpty()) {
            // A non-numeric value throws NumberFormatException here, outside the try above.
            long slevel = Long.parseLong(stressValue);
            stressTicketBar.setProgress(slevel);
            // Thumb text is hidden only at the ends: 10 or 1 hides it, 7 shows it.
            stressTicketBar.hideThumbText(slevel == 10 || slevel == 1);
        } else {
            stressTicketBar.setProgress(5);
        }

        if (motivationValue != null && !motivationValue.isEmpty()) {
            long mlevel = Long.parseLong(motivationValue);
            motivationTickSeekBar.setProgress(mlevel);
            motivationTickSeekBar.hideThumbText(mlevel == 10 || mlevel == 1);
        } else {
            motivationTickSeekBar.setProgress(5);
        }

        // Since dtString is static, it is non-empty only after an earlier setup or pick; then
        // stressAnswer is looked up for the working date.
        if (dtString != null && !dtString.isEmpty()) {
            Utility.stringToDate("dd/MM/yyyy", dtString);
            stressAnswer = getAnswerDetails(clientId, tlQuestion.getQuestionId(),
                    Utility.dateToString_yyyy_MM_dd(date));
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Overwrites any earlier pick with the working date: day 5 with zero-based month 2 gives
        // "5/3/" plus the year.
        dtString = day + "/" + month + "/" + year;
        btnDate.setText(dtString);
        btnDate.setOnClickListener(v -> {
            DatePickerFragment dialogFragment = new DatePickerFragment();
            dialogFragment.show(getChildFragmentManager(), "datePicker");
        });

        // Captured after prefill so Done can report untouched values.
        stressLevel = stressTicketBar.getProgress();
        motivationLevel = motivationTickSeekBar.getProgress();
        stressTicketBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
            } // Get called when seeking

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                // Records that the user touched the stress slider.
                isStress = true;
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Stores the new level and rebuilds the draft with both current levels; Gson
                // writes a null stressAnswer as "null".
                StressTrackerFrag.this.stressLevel = seekBar.getProgress();
                stressTicketBar.hideThumbText(StressTrackerFrag.this.stressLevel == 1 ||
                        StressTrackerFrag.this.stressLevel == 10);
                JSONObject jsonConverted = new JSONObject();
                String convertedString = null;
                Gson gson = new Gson();
                try {
                    jsonConverted.put("stress_level", StressTrackerFrag.this.stressLevel);
                    jsonConverted.put("motivation_level", StressTrackerFrag.this.motivationLevel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                convertedString = jsonConverted.toString();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("stringToBeInserted", convertedString);
                    jsonObject.put("answer", gson.toJson(stressAnswer));
                    jsonObject.put("questionId", String.valueOf(tlQuestion.getQuestionId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Replaces the whole draft, which addOrEditExerciseAnswer reads back on the next
                // visit.
                AppPreference.putString("STRESS_QUICK", jsonObject.toString(), context);

            }
        });

        motivationTickSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
            } // Get called when seeking

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                // Records that the user touched the motivation slider.
                isMotivation = true;
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Mirrors the stress listener and also reapplies the stress thumb visibility
                // before rewriting the draft.
                int progress = seekBar.getProgress();
                StressTrackerFrag.this.motivationLevel = progress;
                motivationTickSeekBar.hideThumbText(StressTrackerFrag.this.motivationLevel == 1 ||
                        StressTrackerFrag.this.motivationLevel == 10);
                stressTicketBar.hideThumbText(StressTrackerFrag.this.stressLevel == 1 ||
                        StressTrackerFrag.this.stressLevel == 10);
                JSONObject jsonConverted = new JSONObject();
                String convertedString = null;
                Gson gson = new Gson();
                try {
                    jsonConverted.put("stress_level", StressTrackerFrag.this.stressLevel);
                    jsonConverted.put("motivation_level", StressTrackerFrag.this.motivationLevel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                convertedString = jsonConverted.toString();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("stringToBeInserted", convertedString);
                    jsonObject.put("answer", gson.toJson(stressAnswer));
                    jsonObject.put("questionId", String.valueOf(tlQuestion.getQuestionId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppPreference.putString("STRESS_QUICK", jsonObject.toString(), context);
            }

        });

        // Saves, asking first when either slider was never touched.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public String alertMsg = "";

            @Override
            public void onClick(View v) {
                // With both untouched, both levels are shown; with one untouched, only that level
                // is shown, in bold through Html.fromHtml.
                if (!isStress || !isMotivation) {
                    if (!isStress && !isMotivation) {
                        alertMsg = "Your selected stress and motivation level is" + " " + "<b>" + stressLevel + "</b>" + "" + " & " + "<b>" + motivationLevel + "</b>" + ", is it correct?";
                    } else if (!isStress) {
                        alertMsg = "Your selected stress level is" + " " + "<b>" + stressLevel + "</b>" + ", is it correct?";
                    } else if (!isMotivation) {
                        alertMsg = "Your selected motivation level is" + "<b> " + motivationLevel + "</b>" + ", is it correct?";
                    }
                    new AlertDialog.Builder(context)
                            .setTitle("Confirmation")
                            .setMessage(Html.fromHtml(alertMsg))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // Saving goes ahead only when Utility.isWeightCorrect passes;
                                // otherwise the dialog closes and the screen stays.
                                if (Utility.isWeightCorrect(context)) {
                                    Utility.commonSaveAll(context);
                                    // The back stack is popped only when the host is HomeActivity.
                                    if (getActivity() instanceof HomeActivity)
                                        getActivity().getSupportFragmentManager().popBackStack();

                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                } else {
                    // With both sliders touched, saving happens without confirmation, under the
                    // same weight check.
                    if (Utility.isWeightCorrect(context)) {
                        Utility.commonSaveAll(context);
                        if (getActivity() instanceof HomeActivity)
                            getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the newest row by TIMESTAMP for the client, question and date string; callers treat
     * null as no saved answer.
     */
    public final Answer getAnswerDetails(String clientId, Integer queId, String date) {
        return Select.from(Answer.class)
                .where(Condition.prop("CLIENTID").eq(clientId),
                        Condition.prop("QUESTIONID").eq(queId),
                        Condition.prop("FORDATE").eq(date))
                .orderBy("TIMESTAMP DESC")
                .first();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name on every resume.
        Utility.setScreenName("StressTrackerFrag");
    }

}
