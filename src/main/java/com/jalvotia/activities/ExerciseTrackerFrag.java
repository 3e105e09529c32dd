/*
 * Screen for logging one day's exercise type and duration against the question whose type is
 * "EXCERCISE". onCreateView finds that question, and addOrEdidExerciseAnswer then wires two
 * spinners, icons that switch to other tracker screens, and the done and share buttons. Each real
 * spinner choice is written into the shared jsonObject, wrapped in a per-call jsonObjectFull, and
 * stored as a draft string under the "EXERCISE_QUICK" preference; that draft takes priority over
 * the database answer when the screen reopens. Done calls Utility.commonSaveAll. Share sends
 * request 140 through MainController, and UIhandler turns the returned image bytes into a share
 * chooser.
 */
package com.jalvotia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.Question;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseTrackerFrag extends TrackedFragment {


	/**
	 * spinnerExercise1 holds the exercise type and spinnerExercise2 the duration, going by the
	 * arrays their adapters load.
	 */
	public Spinner spinnerExercise1 = null, spinnerExercise2 = null;
	/**
	 * Built from the resource arrays; getPosition on them maps a stored type or duration string
	 * back to a spinner index when restoring.
	 */
	public ArrayAdapter<CharSequence> etype_adapter, eduration_adapter;
	// counters that skip storing the first, programmatic spinner selection
	public int check1, check2;
	/**
	 * Set by the loop in onCreateView before addOrEdidExerciseAnswer runs, so questionId is
	 * normally filled.
	 */
	public Question exerciseQuestion;
	/**
	 * First taken from the "answer" fragment argument, then replaced by the database lookup for
	 * the working date.
	 */
	public Answer exerciseAnswer = null;
	public Button  shareButton, doneButtons;
	public Context context;
	public ProgressDialog progressDialog;
	public SessionManager session;
	public UIhandler uiHandler;
	/**
	 * Shared by both spinner listeners: carries "answer":"Yes" plus exercise_type and
	 * exercise_duration, so each save holds both current choices.
	 */
	public final JSONObject jsonObject = new JSONObject();
	public final Gson gson = new Gson();
	/**
	 * Assigned in onAttach and cleared in onDetach.
	 */
	public FragmentInteractionListener homeScreenListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = getActivity().getLayoutInflater().inflate(
				R.layout.add_exercise, container, false);

		context = getContext();
		session = new SessionManager(context);
		// Raised on every view creation.
		AppPreference.putBoolean("isFromQuickLog",true, context);

		uiHandler = new UIhandler(context);
		List<Question> questions = Question.listAllDescOrder();
		// Questions are scanned newest-first, and only the first "EXCERCISE" match is used; with
		// no match, nothing in addOrEdidExerciseAnswer runs, so spinners and buttons stay unwired.
		if (questions.size() > 0) {
			for (Iterator<Question> iterator = questions.iterator(); iterator
					.hasNext();) {
				Question question = iterator.next();
				if (question.getQuestionType().equalsIgnoreCase("EXCERCISE")) {
					exerciseQuestion=question;
					addOrEdidExerciseAnswer(question, rootView, session.getClientId());
					break;
				}
			}

		}


		// Back press shows the unsaved-changes alert while Utility.isNotSubmitted is true;
		// otherwise it pops the back stack. Context is assumed to be a HomeActivity.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if(Utility.isNotSubmitted(context)){
					Utility.submitChangeAlert(context);
				}else {
					((HomeActivity) context).getSupportFragmentManager().popBackStack();
				}
			}
		};

		// Bound to the view lifecycle, so the callback is dropped when this view is destroyed.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

		return rootView;
	}

	/**
	 * Sets up every view on the screen, restores the earlier choices and attaches the listeners
	 * that save drafts, submit and share.
	 */
	public final void addOrEdidExerciseAnswer(Question question, View rootView,
										 String clientId) {

		// Local but captured by the listeners; collects isEdit, questionId, the answer serialized
		// by Gson, and stringToBeInserted.
		final JSONObject jsonObjectFull = new JSONObject();

		Serializable parcelableAnswer = null;
		if (getArguments()!=null){
			parcelableAnswer=getArguments().getSerializable("answer");
		}
		// A passed-in answer marks this as an edit.
		if (parcelableAnswer != null) {
			exerciseAnswer=(Answer) parcelableAnswer;
			try {
				jsonObjectFull.put("isEdit", "true");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		spinnerExercise1 = rootView.findViewById(R.id.spinnerExercise1);
		spinnerExercise2 = (Spinner) rootView.findViewById(R.id.spinnerExercise2);

		ImageView sleep_id = rootView.findViewById(R.id.sleep);
		ImageView stress_id = rootView.findViewById(R.id.stress);
		ImageView positive = rootView.findViewById(R.id.positive);
		ImageView waterId = rootView.findViewById(R.id.water);
		ImageView weightId = rootView.findViewById(R.id.weight);
		ImageView exercise_id = rootView.findViewById(R.id.exercise);

		exercise_id.setImageDrawable(getResources().getDrawable(R.drawable.exercise_new_selected));

		TextView prev = rootView.findViewById(R.id.previous_text_view);

		prev.setVisibility(View.GONE);

		TextView nextView =  rootView.findViewById(R.id.next_text_view);

		// Both the next link and the water icon open WaterTrackerFrag; the tracker icons use
		// startNewFragmentNoBack.
		nextView.setOnClickListener(v -> {

			 WaterTrackerFrag waterTrackerFrag = new WaterTrackerFrag();

			((HomeActivity)getActivity()).startNewFragmentNoBack(waterTrackerFrag, "WaterTrackerFrag");

		});

		waterId.setOnClickListener(view -> {

			WaterTrackerFrag waterTrackerFrag = new WaterTrackerFrag();

			((HomeActivity)getActivity()).startNewFragmentNoBack(waterTrackerFrag, "WaterTrackerFrag");

		});

		weightId.setOnClickListener(v -> {
			Bundle bundle = new Bundle();
			bundle.putBoolean("quickview",true);

			WeightTrackerAnalysis weightTrackerAnalysis = new WeightTrackerAnalysis();
			weightTrackerAnalysis.setArguments(bundle);

			((HomeActivity)getActivity()	).startNewFragmentNoBack(weightTrackerAnalysis, "WeightTrackerAnalysis");

		});

		sleep_id.setOnClickListener(view -> {

			SleepTrackerFrag sleepTrackerFrag = new SleepTrackerFrag();
			((HomeActivity)getActivity()).startNewFragmentNoBack(sleepTrackerFrag, "sleep");
		});

		stress_id.setOnClickListener(view -> {

			StressTrackerFrag stressTrackerFrag = new StressTrackerFrag();

			((HomeActivity)getActivity()).startNewFragmentNoBack(stressTrackerFrag, "stress");
		});




		positive.setOnClickListener(view -> {

			PositiveOfTheDayFragment positiveOfTheDayFragment = new PositiveOfTheDayFragment();

			((HomeActivity)getActivity()	).startNewFragmentNoBack(positiveOfTheDayFragment, "positive");

		});

		doneButtons = rootView.findViewById(R.id.doneButtons);
		doneButtons.setVisibility(View.VISIBLE);
		shareButton = rootView.findViewById(R.id.share_button);
		etype_adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.exercise_type_array, android.R.layout.simple_spinner_item);
		etype_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerExercise1.setAdapter(etype_adapter);
		eduration_adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.exercise_duration_array, android.R.layout.simple_spinner_item);
		eduration_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerExercise2.setAdapter(eduration_adapter);
		try {
			jsonObject.put("answer", "Yes");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The working date is stored as dd-MM-yyyy and reformatted to yyyy-MM-dd for the FORDATE
		// query. If the lookup throws, exerciseAnswer keeps its argument value; if it returns
		// null, that value is replaced.
		Date date = Utility.stringToDate("dd-MM-yyyy", session.getWorkingDate());
		try {
			exerciseAnswer = getAnswerDetails(clientId, question.getQuestionId(),
					Utility.dateToString_yyyy_MM_dd(date));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// String.valueOf gives the text "null" if no question was set.
			jsonObjectFull.put("questionId", String.valueOf(exerciseQuestion!=null?exerciseQuestion.getQuestionId():null));
			jsonObjectFull.put("answer", gson.toJson(exerciseAnswer));
		} catch (JSONException e) {
			e.printStackTrace();
		}


		try {
			// The order of checks means an unsaved draft wins over the stored answer. Its
			// stringToBeInserted is itself a JSON string, so it is parsed a second time.
			String stringToRead = AppPreference.getString("EXERCISE_QUICK",context);
			if (stringToRead != null && !stringToRead.isEmpty()) {
				JSONObject object = new JSONObject(stringToRead);
				String stringToBeInserted = object.optString("stringToBeInserted");
				JSONObject object1 = new JSONObject(stringToBeInserted);
				String exercise_type = object1.optString("exercise_type");
				String exercise_duration = object1.optString("exercise_duration");
				spinnerExercise1.setSelection(etype_adapter.getPosition(exercise_type));
				spinnerExercise2.setSelection(eduration_adapter.getPosition(exercise_duration));
			} else {
				// With a stored answer that did exercise, its values are selected. The counters
				// stay 0, so the listener calls that setSelection triggers raise them to 1 without
				// saving.
				if (exerciseAnswer != null) {
					if (exerciseAnswer.didExercise()) {
						String exercise_type = exerciseAnswer.getExerciseType();
						String exercise_duration = exerciseAnswer.getExerciseDuration();
						spinnerExercise1.setSelection(etype_adapter.getPosition(exercise_type));
						spinnerExercise2.setSelection(eduration_adapter.getPosition(exercise_duration));
					} else {
						// No prior values: counters start at 1, so the first real choice makes the
						// count 2 and is saved as a draft at once.
						check1 = 1;
						check2 = 1;
					}
				} else {
					check1 = 1;
					check2 = 1;
				}
			}
		} catch (JSONException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		spinnerExercise1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The "select" placeholder is ignored. Otherwise stringToBeInserted is rebuilt
				// from the whole jsonObject, and the draft is stored only once check1 exceeds 1.
				if(!spinnerExercise1.getSelectedItem().toString().equalsIgnoreCase("select")) {
					try {
						jsonObject.put("exercise_type",spinnerExercise1.getSelectedItem());
						String json = jsonObject.toString();
						jsonObjectFull.put("stringToBeInserted",json);
						check1++;
						if (check1>1){
							AppPreference.putString("EXERCISE_QUICK",jsonObjectFull.toString(),context);
						}
					} catch (JSONException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Clears the type in memory only; no draft is written here.
				try {
					jsonObject.put("exercise_type", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		spinnerExercise2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Mirrors the type listener but uses check2 and records no Crashlytics report on
				// failure.
				if(!spinnerExercise2.getSelectedItem().toString().equalsIgnoreCase("select")) {
					try {
						jsonObject.put("exercise_duration",spinnerExercise2.getSelectedItem());

						String json = jsonObject.toString();
						jsonObjectFull.put("stringToBeInserted",json);
						check2++;
						if (check2 > 1) {
							AppPreference.putString("EXERCISE_QUICK", jsonObjectFull.toString(), context);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				try {
					jsonObject.put("exercise_duration", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Saving happens when both spinners have values or both are still "select". In the else
		// branch spinnerExercise1 is "select", so a duration without a type always shows the type
		// toast. Saving also needs Utility.isWeightCorrect, and the back stack is popped only
		// inside HomeActivity.
		doneButtons.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(!spinnerExercise1.getSelectedItem().toString().equalsIgnoreCase("select")) {

					if (!spinnerExercise2.getSelectedItem().toString().equalsIgnoreCase("select")){
						if (Utility.isWeightCorrect(context)) {
							Utility.commonSaveAll(context);
							if(getActivity() instanceof HomeActivity){
								getActivity().getSupportFragmentManager().popBackStack();
							}
						}
					}else{
						Toast toast= Toast.makeText(getActivity(),
								"Exercise duration not selected", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

				}else{

					if (!spinnerExercise2.getSelectedItem().toString().equalsIgnoreCase("select")){
						if (!spinnerExercise1.getSelectedItem().toString().equalsIgnoreCase("select")){
							if (Utility.isWeightCorrect(context)) {
								Utility.commonSaveAll(context);
								if(getActivity() instanceof HomeActivity){
									getActivity().getSupportFragmentManager().popBackStack();
								}
							}
						}else{
							Toast toast= Toast.makeText(getActivity(),
									"Exercise type not selected", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}else{
						if(Utility.isWeightCorrect(context)){
							Utility.commonSaveAll(context);
							if(getActivity() instanceof HomeActivity){
								getActivity().getSupportFragmentManager().popBackStack();
							}
						}
					}

				}
			}

		});

		// Share appears only when "isPostAllow" is set. Unlike done, it needs both choices made
		// and gives a toast for each missing case.
		if (AppPreference.getBoolean("isPostAllow",context)){
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					if(!spinnerExercise1.getSelectedItem().toString().equalsIgnoreCase("select")) {

						if (!spinnerExercise2.getSelectedItem().toString().equalsIgnoreCase("select")){
							shareExternal();
						}else{
							Toast toast= Toast.makeText(getActivity(),
									"Exercise duration not selected", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}

					}else{

						if (!spinnerExercise2.getSelectedItem().toString().equalsIgnoreCase("select")){
							if (!spinnerExercise1.getSelectedItem().toString().equalsIgnoreCase("select")){
								shareExternal();
							}else{
								Toast toast= Toast.makeText(getActivity(),
										"Exercise type not selected", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}else{
							Toast toast= Toast.makeText(getActivity(),
									"Exercise type and duration not selected", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}

					}
				}
			});
		}else {
			shareButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Builds the share request and saves all data before sending. The progress dialog stays up
	 * until UIhandler receives message 140.
	 */
	public final void shareExternal() {

		Utility.postEventTracker("exercise_share", "CLICK", context);
		final Map queryParams = new HashMap<>();
		String genderString = AppPreference.getString("gender", getActivity());
		// Slashes become dashes, e.g. "Walk/Run" to "Walk-Run".
		if(spinnerExercise1.getSelectedItem().toString().contains("/")){
			queryParams.put("exercise_type", spinnerExercise1.getSelectedItem().toString().replace("/","-"));
		}else{
			queryParams.put("exercise_type", spinnerExercise1.getSelectedItem());
		}

		// Only digits are kept, e.g. "30 mins" becomes "30".
		queryParams.put("exercise_duration", spinnerExercise2.getSelectedItem().toString().replaceAll("[^0-9]", ""));
		// Sends the gender's first letter lower-cased, e.g. "Male" to "m", and so needs a
		// non-empty gender preference.
		queryParams.put("gender", String.valueOf(genderString.charAt(0)).toLowerCase());
		progressDialog = ProgressDialog.show(context, "Please wait", "Loading...");
		Utility.commonSaveAll(context);
		MainController.getMainController().processAction(140, uiHandler, queryParams);
	}



	/**
	 * An inner class, so it reaches the fragment's progressDialog and getActivity.
	 */
	public class UIhandler extends Handler {

		public final Context context;

		public UIhandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 140:
					// The dialog is dismissed before the activity check, so it closes even when
					// the fragment has detached.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (getActivity() != null) {
						// A missing byte array means no share. Decoding, URI creation and the
						// chooser launch share one try, and any failure is reported to
						// Crashlytics.
						byte[] byteArray = msg.getData().getByteArray("data");

						if (byteArray != null) {
							try {
								Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
								Uri bmpUri = Utility.getUriForImage(context, bmp);
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("image/jpeg");
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Possible offer");
								shareIntent.putExtra(Intent.EXTRA_TEXT, (String) Utility.getClientMessages().get("share_exercise"));
								shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
								context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with_friends)));
							} catch (Exception e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								e.printStackTrace();
							}
						}
					}
					break;

			}
		}
	}

	public void onResume() {
		super.onResume();
		// Names this screen for tracking each time it resumes.
		Utility.setScreenName("ExerciseTrackFrag");
	}

	public void onPause() {
		super.onPause();

	}

	/**
	 * Returns the newest row by TIMESTAMP for this client, question and date; fordate must be
	 * yyyy-MM-dd to match the caller's format.
	 */
	public final Answer getAnswerDetails(String clientId, Integer questionId,
			String fordate) {
		return Select.from(Answer.class).where( Condition.prop("CLIENTID")
				.eq(clientId), Condition.prop("QUESTIONID").eq(questionId),
				Condition.prop("FORDATE").eq(fordate)).orderBy("TIMESTAMP DESC").first();

	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The host must implement FragmentInteractionListener; otherwise attaching fails with a
		// ClassCastException that carries a custom message.
		try {
			this.homeScreenListener = (FragmentInteractionListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement onDashBoardJalvotiaListener.");
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		homeScreenListener = null;
	}


}
