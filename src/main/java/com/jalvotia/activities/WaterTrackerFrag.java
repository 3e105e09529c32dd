/*
 * Shows a circular gauge of the litres of water logged for the session's working date, and lets
 * the user move the amount in 0.25 steps, from 0 up to 7. onCreateView picks the first WATER
 * question from the descending question list and hands it to addWaterQuestion. That method seeds
 * waterInputFloat from the "WATER_QUICK" preference draft if one exists, and otherwise from the
 * newest stored Answer for that client, date and question. Each plus or minus tap redraws the
 * gauge and label through setWaterAdded and rewrites the draft through saveWaterTracking. The Done
 * button and back handling rely on Utility's shared unsaved-change checks and save.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.Question;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class WaterTrackerFrag extends TrackedFragment {
    public CircularProgressBar waterProgressBar;
    public SessionManager session;
    /**
     * Current amount in litres. The seeding code and both tap handlers write it; saveWaterTracking
     * and the initial label read it.
     */
    public float waterInputFloat = 0;

    /**
     * Stays null when the draft preference was found, because the database lookup only runs in the
     * else branch. saveWaterTracking then stores Gson's "null" as the draft's answer.
     */
    public Answer waterAnswer;
    public Question tlQuestion;
    public Context context;
    public TextView alreadyAddedTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.add_water, container, false);
        context = getContext();
        session = new SessionManager(context);
        AppPreference.putBoolean("isFromQuickLog", true,context);
        // Only the first WATER question in listAllDescOrder's order is used. If no question
        // matches, addWaterQuestion never runs: no listeners are wired and tlQuestion stays null.
        List<Question> questions = Question.listAllDescOrder();
            if (questions.size() > 0) {
                for (Question tl : questions) {
                    if (tl.getQuestionType().equalsIgnoreCase("WATER")) {
                        addWaterQuestion(tl, myView, session.getClientId());
                        break;
                    }
                }
            }

        // Registered against the view lifecycle owner, so the callback is dropped when this view
        // is destroyed.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With unsubmitted changes, the alert is shown and the fragment stays on screen;
                // otherwise the host's back stack is popped.
                if (Utility.isNotSubmitted(context)) {
                    Utility.submitChangeAlert(context);
                } else {
                    ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                }
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);

        return myView;
    }

    public final void addWaterQuestion(Question tl, View view, String clientId) {
        tlQuestion = tl;
        Button doneButtons = view.findViewById(R.id.doneButtons);
        doneButtons.setVisibility(View.VISIBLE);
        String workingDate = session.getWorkingDate();
        // The session stores dd-MM-yyyy, but FORDATE is queried as yyyy-MM-dd. An unparsable date
        // becomes "", so the query then only matches rows with an empty FORDATE.
        Date myDate = Utility.stringToDate("dd-MM-yyyy", workingDate);
        workingDate = myDate!= null ?Utility.dateToString_yyyy_MM_dd(myDate) : "";
        alreadyAddedTextView =  view.findViewById(R.id.already_added_text_view);
        alreadyAddedTextView.setTypeface(null, Typeface.BOLD);
        waterProgressBar = view.findViewById(R.id.water_progress_bar);
        // The gauge's full mark is 2.5 litres, while the counter itself can reach 7.
        waterProgressBar.setProgressMax(2.5F);


        try {
            // A pending draft takes priority, and the stored Answer is then never queried. The
            // draft holds a nested JSON string under stringToBeInserted, whose "answer" is the
            // amount, in the same shape saveWaterTracking writes.
            String quickLogWater = AppPreference.getString("WATER_QUICK", context);
            if(quickLogWater!=null&&!quickLogWater.isEmpty()){
                JSONObject quickLogWaterJson = new JSONObject(quickLogWater);
                String  answerObjWater= quickLogWaterJson.optString("stringToBeInserted");
                JSONObject answerObjWaterObj= new JSONObject(answerObjWater);
                String ansWer = answerObjWaterObj.optString("answer");
                if(!ansWer.isEmpty()){
                   waterInputFloat = Float.parseFloat(ansWer);
                }
            }else {
                // Newest row by TIMESTAMP among those matching client, working date and question
                // id.
                waterAnswer = Select.from(Answer.class).where(
                        Condition.prop("CLIENTID").eq(clientId),
                        Condition.prop("FORDATE").eq(workingDate),
                        Condition.prop("QUESTIONID").eq(tlQuestion.getQuestionId())
                ).orderBy("TIMESTAMP DESC")
                        .first();

                if (waterAnswer != null) {
                    String answerObj = waterAnswer.getAnswer();
                    if (answerObj != null && !answerObj.isEmpty()) {
                        JSONObject answerObjJson = new JSONObject(answerObj);
                        String ansWer = answerObjJson.optString("answer");
                        if (!ansWer.isEmpty()) {
                            waterInputFloat = Float.parseFloat(ansWer);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any JSON, number-format or query failure above ends here. It is reported and setup
            // continues with waterInputFloat unchanged, normally 0.
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }catch (Exception exception){
                FirebaseCrashlytics.getInstance().recordException(exception);
                exception.printStackTrace();
            }
        }
        waterProgressBar.setProgress(waterInputFloat);
        view.findViewById(R.id.minus_image_view).setOnClickListener(v -> {
            // Allowed only above 0, so 0.25 steps down to 0 and further taps do nothing, not even
            // a save.
            if (waterInputFloat > 0) {
                waterInputFloat = waterInputFloat - 0.25F;
                waterProgressBar.setProgress(waterInputFloat);
                setWaterAdded(alreadyAddedTextView,waterInputFloat);
                // Every change rewrites the draft at once, so reopening the screen restores the
                // amount from the preference rather than the database.
                saveWaterTracking();
            }
        });
        view.findViewById(R.id.plus_image_view).setOnClickListener(v -> {
            // 6.75 may still step up to 7.0. At 7 the tap only shows a toast.
            if (waterInputFloat < 7) {
                waterInputFloat = waterInputFloat + 0.25F;
                waterProgressBar.setProgress(waterInputFloat);
                setWaterAdded(alreadyAddedTextView,waterInputFloat);
                saveWaterTracking();
            } else {
                Toast.makeText(context, getString(R.string.you_can_not_add_more_water), Toast.LENGTH_SHORT).show();
            }
        });
        setWaterAdded(alreadyAddedTextView,waterInputFloat);

        // Bottom Tools
        ImageView sleep = view.findViewById(R.id.sleep);
        ImageView stress = view.findViewById(R.id.stress);
        ImageView positive = view.findViewById(R.id.positive);
        ImageView weight = view.findViewById(R.id.weight);
        ImageView exercise = view.findViewById(R.id.exercise);
        ImageView imgWater = view.findViewById(R.id.water);
        imgWater.setImageDrawable(getResources().getDrawable(R.drawable.water_new_selected));
        // Previous
        TextView prev = view.findViewById(R.id.previous_text_view);
        // Previous goes to the exercise tracker. Next, and the weight icon, open
        // WeightTrackerAnalysis with quickview set.
        prev.setOnClickListener(v -> {
            ExerciseTrackerFrag fragment = new ExerciseTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "exercise");
        });
        // Next
        TextView next = view.findViewById(R.id.next_text_view);
         next.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("quickview", true);
            WeightTrackerAnalysis fragment = new WeightTrackerAnalysis();
            fragment.setArguments(bundle);
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "WeightTrackerAnalysis");
        });
        exercise.setOnClickListener(v -> {
            ExerciseTrackerFrag fragment = new ExerciseTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "exercise");
        });
        sleep.setOnClickListener(v -> {
            SleepTrackerFrag fragment = new SleepTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "sleep");
        });
        weight.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("quickview", true);
            WeightTrackerAnalysis fragment = new WeightTrackerAnalysis();
            fragment.setArguments(bundle);
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "WeightTrackerAnalysis");
        });
        stress.setOnClickListener(v -> {
            StressTrackerFrag fragment = new StressTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "stress");
        });
        positive.setOnClickListener(v -> {
            PositiveOfTheDayFragment fragment = new PositiveOfTheDayFragment();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "positive");
        });
        doneButtons.setOnClickListener(v ->  {
            // If the weight check fails, nothing happens here. The back stack is popped only after
            // saving, and only when hosted by HomeActivity.
            if (Utility.isWeightCorrect(context)) {
                Utility.commonSaveAll(context);
                if (getActivity() instanceof HomeActivity)
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    /**
     * Builds {"answer": amount, "unit": "Lts."}. It then stores that as a string under
     * stringToBeInserted, together with the serialised waterAnswer and the question id, in
     * "WATER_QUICK", replacing any earlier draft.
     */
    public final void saveWaterTracking() {
        JSONObject answerObjWater = new JSONObject();
        Gson gson = new Gson();
        try {
            // US symbols keep the decimal point a dot, so parseFloat accepts the output. In a
            // comma locale, 1.75 would format as "1,75" and parseFloat would throw, leaving
            // "answer" unset.
            DecimalFormat df2 = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
            answerObjWater.put("answer", Float.parseFloat(df2.format(waterInputFloat)));
            answerObjWater.put("unit", "Lts.");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        JSONObject quickWaterLog = new JSONObject();
        try {
            quickWaterLog.put("stringToBeInserted", answerObjWater.toString());
            quickWaterLog.put("answer", gson.toJson(waterAnswer));
            // Needs tlQuestion, which only addWaterQuestion sets.
            quickWaterLog.put("questionId", String.valueOf(tlQuestion.getQuestionId()));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        AppPreference.putString("WATER_QUICK", quickWaterLog.toString(), context);

    }

    /**
     * The parameter shadows the field. String.valueOf(2.0f) gives "2.0", shown as "2 Ltr"; 1.75
     * gives "1.75 Ltr".
     */
    public final void setWaterAdded(TextView displayTextView, float waterInputFloat) {
        String strWaterVal = String.valueOf(waterInputFloat);
        String displayMessage = "";
        if(strWaterVal.contains(".0")){
            displayMessage =strWaterVal.replace(".0","")+" Ltr" ;
        }else {
            displayMessage =strWaterVal+" Ltr" ;
        }
        displayTextView.setText(displayMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WaterTrackerFrag");
    }

}
