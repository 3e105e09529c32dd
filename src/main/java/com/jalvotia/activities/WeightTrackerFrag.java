/*
 * Lets the user type a weight for a chosen day. Every keystroke is kept as a draft in the
 * "WEIGHT_QUICK" preference, and onResume restores the typed text. onCreateView derives the
 * starting date from the session's working date and writes it into static fields btnDate, dtString
 * and workingDate. The nested DatePickerFragment reads and updates those fields, so the picker
 * depends on this view having been created. The Done button calls Utility.commonSaveAll, and the
 * bottom icons switch to the other tracker screens.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WeightTrackerFrag extends Fragment {

	public final AlertDialogManager alert = new AlertDialogManager();

	/**
	 * Static so that DatePickerFragment can update the label. It points at the button of the most
	 * recently created view.
	 */
	public static Button btnDate;

	/**
	 * Day/month/year with no zero padding and months counted from 1. It is written here and by the
	 * picker, and copied into the draft on each keystroke.
	 */
	public static String dtString;
	public static String workingDate;
    public EditText etWeight;

    public interface OnWeightAddedListener {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast result is not kept; the only point is to fail at attach time when the
            // activity lacks the interface.
            OnWeightAddedListener addListener = (OnWeightAddedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement OnWeightAddedListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weight, container, false);

        View quickLog = view.findViewById(R.id.quickLog);
        quickLog.setVisibility(View.GONE);

        SessionManager session = new SessionManager(getActivity());
        workingDate = session.getWorkingDate();
        Calendar cal = Calendar.getInstance();

        // If parsing fails, d stays null, the calendar keeps the current time, and the text
        // watcher skips the database lookup.
        Date d = Utility.stringToDate("dd-MM-yyyy", workingDate);
        if (d != null)
            cal.setTime(d);

        String finalWorkingDate = null;
        btnDate  = (Button) view.findViewById(R.id.datePicker1);
        // Calendar.MONTH counts from 0, hence the +1.
        finalWorkingDate = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
                + cal.get(Calendar.YEAR);
        final String finalWorkingDate1 = finalWorkingDate;
        dtString = finalWorkingDate1;
        btnDate.setText(finalWorkingDate1);
        btnDate.setOnClickListener(v -> {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getChildFragmentManager(), "datePicker");
        });

        EditText et = view.findViewById(R.id.editText1);
        etWeight = et;

        Button btnCancel = view.findViewById(R.id.doneButton);

        // Bottom Tools
        ImageView sleep = view.findViewById(R.id.sleep);
        ImageView stress = view.findViewById(R.id.stress);
        ImageView positive = view.findViewById(R.id.positive);
        ImageView exercise = view.findViewById(R.id.exercise);
        ImageView imgWeight = view.findViewById(R.id.weight);
        ImageView water = view.findViewById(R.id.water);

        imgWeight.setImageDrawable(getResources().getDrawable(R.drawable.weight_new_selected));
        exercise.setOnClickListener(v -> {
            ExerciseTrackerFrag fragment = new ExerciseTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "exercise");
        });

        stress.setOnClickListener(v -> {
            StressTrackerFrag fragment = new StressTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "stress");
        });

        water.setOnClickListener(v -> {
            WaterTrackerFrag fragment = new WaterTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "water");
        });

        sleep.setOnClickListener(v -> {
            SleepTrackerFrag fragment = new SleepTrackerFrag();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "sleep");
        });

        positive.setOnClickListener(v -> {
            PositiveOfTheDayFragment fragment = new PositiveOfTheDayFragment();
            ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "positive");
        });

        String msg = null;
        boolean isFromQuickLog = false;

        if (getArguments() != null) {
            msg = getArguments().getString("message");
        }

        if (getArguments() != null) {
            isFromQuickLog = getArguments().getBoolean("quickview");
        }
        // onTextChanged rewrites the whole draft on every edit, including setText calls made in
        // onResume.
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Nothing is put into answerObjWeight, so stringToBeInserted is stored as "{}";
                // the typed text is carried in "anwerfield".
                JSONObject answerObjWeight = new JSONObject();
                Gson gson = new Gson();

                // Matches on the exact millisecond value of the working date d, not on the date
                // chosen in the picker. Gson stores "null" when no record matches.
                WeightRecord weightRecord = d == null ? null : Select.from(WeightRecord.class).where(
                        Condition.prop("DATE").eq(d.getTime())
                ).first();
                String actualAns = answerObjWeight.toString();
                JSONObject quickLogWeight = new JSONObject();

                try {
                    quickLogWeight.put("stringToBeInserted", answerObjWeight.toString());
                    quickLogWeight.put("anwerfield", etWeight.getText().toString());
                    // Holds dtString as it was at this keystroke, so picking a new date alone does
                    // not update the draft until the next edit.
                    quickLogWeight.put("date",dtString);
                    quickLogWeight.put("answer", gson.toJson(weightRecord));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppPreference.putString("WEIGHT_QUICK", quickLogWeight.toString(),getContext());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnCancel.setEnabled(true);
        btnCancel.setOnClickListener(v -> Utility.commonSaveAll(getContext()));

        return view;
    }


    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment {
		public DatePickerDialog dialog1;
        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year;
			int month;
			int day;

			// Reads the static workingDate left by the last onCreateView; if it is missing or
			// unparsable, the dialog opens on today.
			if(workingDate!=null){
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
				Calendar calendar = Calendar.getInstance();
				Date date = null;
				try {
					date = formatter.parse(workingDate);
					calendar.setTime(date);

					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH);
					day = calendar.get(Calendar.DAY_OF_MONTH);
				} catch (Exception e1) {
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);

				}

			}else{
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);

			}

			// Create a new instance of DatePickerDialog and return it
			dialog1 = new DatePickerDialog(getActivity(),R.style.DialogTheme, (view, year1, monthOfYear, dayOfMonth) -> {
				// monthOfYear counts from 0. Only the static string and the button change here;
				// the draft is not rewritten.
				dtString = (dayOfMonth) + "/" + (monthOfYear + 1) + "/" + year1;
				btnDate.setText(dtString);
			}, year, month, day);

			if (TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS) > 0) {

				if ((new Date().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)) >= 30) {
					// The earliest selectable day is 30 days before the current moment.
					dialog1.getDatePicker().setMinDate(
							(new Date().getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)));
				}

			} else {
				dialog1.getDatePicker().setMinDate(new Date().getTime() - -1702967296L);
			}

			// The latest selectable day is whatever Utility.getEnd returns for the current date.
			dialog1.getDatePicker().setMaxDate(Utility.getEnd(new Date()).getTime());
			return dialog1;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
        Utility.setScreenName("WeightTrackerFrag");
        // If no draft is stored, the field is left as it is. A draft with no anwerfield sets empty
        // text.
        String quickString= AppPreference.getString("WEIGHT_QUICK",getContext());
       if(quickString!=null){
           try {
               JSONObject quickStringJson = new JSONObject(quickString);
               String anwerfield  = quickStringJson.optString("anwerfield");
               // setText fires the text watcher, which rewrites the draft with the current
               // dtString. After a new onCreateView that is the working date again, replacing any
               // date the draft held.
               etWeight.setText(anwerfield);
           } catch (JSONException e) {
               e.printStackTrace();
           }
       }
	}

}
