/*
 * Shows one habit's statistics in a title-less dialog, taken from a JSON string passed as the
 * "habitDetails" argument. onCreateView sends a set of analytics properties and binds the views.
 * It then fills them from the parsed object and wires the done button to close the dialog.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class HabitsDetailsDialogFragment extends DialogFragment {

	public TextView currentActivityScore,overAllActivityScore,currentCompleted,currentSkipped,habitTitleTxt;
	public Button closeBtn;
	public String habitDetails;
	/**
	 * Parsed from habitDetails; kept as a field but only read inside onCreateView.
	 */
	public JSONObject habitDetailsJson;
	

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				View rootView = getActivity().getLayoutInflater().inflate(
						R.layout.habit_details_layout, container, false);

		Utility.setFirebaseProperties(getActivity(), "MEAL_SCREEN", "HABIT_DETAILS", "HABIT_DETAILS", "PAID_USER");

		habitTitleTxt =(TextView) rootView.findViewById(R.id.habitTitleTxt);
		currentActivityScore=(TextView) rootView.findViewById(R.id.forHabitTxtValue);
		overAllActivityScore=(TextView) rootView.findViewById(R.id.forAllHabitTxtValue);
		currentCompleted=(TextView) rootView.findViewById(R.id.completedTxtValue);
		currentSkipped=(TextView) rootView.findViewById(R.id.skippedTxtValue);
		closeBtn=(Button) rootView.findViewById(R.id.doneButton);
		if(getArguments()!=null )
		{
			habitDetails=getArguments().getString("habitDetails");
			try {
				 // Text that is not valid JSON throws a JSONException, which is printed and leaves
				 // the views with their layout text.
				 habitDetailsJson=new JSONObject(habitDetails);
				habitTitleTxt.setText(habitDetailsJson.optString("habitName"));
				// optDouble gives NaN for a missing key and Math.round(NaN) is 0, so a missing
				// score shows "0 %"; a value of 72.6 shows "73 %".
				currentActivityScore.setText(Math.round(habitDetailsJson.optDouble("current_Habit"))+" %");
				if(habitDetailsJson.optString("overall_Habit")!=null && ""!=habitDetailsJson.optString("overall_Habit")){	overAllActivityScore.setText(Math.round(habitDetailsJson.optDouble("overall_Habit"))+" %"); }else{ overAllActivityScore.setText("0 %"); }
				// Counts are shown as raw strings; optString returns an empty string for a missing
				// key.
				currentCompleted.setText(habitDetailsJson.optString("completed_Habit"));
				currentSkipped.setText(habitDetailsJson.optString("skipped_Habit"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
		}
		
		closeBtn.setOnClickListener(v -> {
            // Dismisses only while a dialog exists, since getDialog() returns null otherwise.
            if(getDialog()!=null)
            {
            getDialog().dismiss();
            }
        });
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utility.setScreenName("HabitsDetailsDialogFragment");

	}
	

}
