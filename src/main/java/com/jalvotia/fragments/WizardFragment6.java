/*
 * Shows one step of a setup wizard that collects workout habits, travel frequency, average sleep,
 * profession, marital status and number of children. onCreateView fills four spinners from
 * localized string arrays and also loads English copies of the same arrays. It then restores
 * earlier answers from AppPreference, accepting either an "index@text" pair or a bare English
 * value. Spinner picks, text edits (keyed by the field that last gained focus) and marital taps
 * are written to preferences as they happen. The next button checks travel, profession and marital
 * status, then either flags the answers for later sync when offline or runs SyncWizard, which
 * syncs in the background and moves on to WizardFragment7.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.Utility;

public class WizardFragment6 extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, TextWatcher, View.OnFocusChangeListener {
    public Spinner spinnerWorkout, spinnerTravel, spinnerSleep, spinnerProfession;
    public EditText edtWorkoutMin, edtWorkoutTime, edtChildren;
    public TextView tvMarriedYes, tvMarriedNo;
    public LinearLayout llWorkoutVal;
    public ProgressDialog pd;
    public SyncWizard wizard;
    /**
     * Empty until a marital choice is restored or tapped, then "MARRIED" or "SINGLE"; while empty,
     * Next shows a toast and stops.
     */
    public String oMarried = "";
    /**
     * Decides which preference key afterTextChanged writes: 1 for workout minutes, 2 for workouts
     * per week, 3 for children. It stays 0 until an edit field gains focus, and 0 writes nothing.
     */
    public int edtFocusIndex;
    public FrameLayout flChild;
    /**
     * English versions of the displayed arrays, read by the same index as the spinner position, so
     * stored and validated values do not depend on the UI language; each must line up entry for
     * entry with its localized array.
     */
    public String[] enWorkOutTypeArr, enTravelArr, enSleepArr, enProfessionArr;
    /**
     * English "select one" label; Next compares the English spinner values against it to detect
     * that no real choice was made.
     */
    private String enSelectOne = "";

    public WizardFragment6() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_wizard6, container, false);
        Utility.hideKeyboard(getActivity());
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait");
        if (getActivity() instanceof WizardActivity) {
            ((WizardActivity) getActivity()).setToolBarTitle(Utility.setWizardText(6));
        }

        // Stores 7 under "current_wizard" each time this view is created.
        AppPreference.putInt("current_wizard", 7, getActivity());

        String[] workoutArr = getResources().getStringArray(R.array.workout_arr);
        String[] travelArr = getResources().getStringArray(R.array.travel_arr);
        String[] sleepArr = getResources().getStringArray(R.array.avg_sleep_arr);
        String[] professionArr = getResources().getStringArray(R.array.profession_arr);

        // The context obtained for "en" is used only to read the English arrays and label below;
        // the spinners still display the localized arrays read above.
        Context mContext = LocaleHelper.setLocale(getContext(), "en");
        enWorkOutTypeArr = mContext.getResources().getStringArray(R.array.workout_arr);
        enTravelArr = mContext.getResources().getStringArray(R.array.travel_arr);
        enSleepArr = mContext.getResources().getStringArray(R.array.avg_sleep_arr);
        enProfessionArr = mContext.getResources().getStringArray(R.array.profession_arr);
        enSelectOne = mContext.getResources().getString(R.string.select_one);
        TextView tvNext = view.findViewById(R.id.btn_next);
        TextView tvBack = view.findViewById(R.id.btn_back);
        TextView tvTravel = view.findViewById(R.id.tv_travel);
        TextView tvMarried = view.findViewById(R.id.tv_married);
        TextView tvProfession = view.findViewById(R.id.tv_profession);
        flChild = view.findViewById(R.id.fl_child);

        tvMarried.setText(Utility.getAsteriskIcon(getString(R.string.married)));
        tvMarriedYes = view.findViewById(R.id.tv_married_yes);
        tvMarriedNo = view.findViewById(R.id.tv_married_no);

        llWorkoutVal = view.findViewById(R.id.ll_workout_values);
        spinnerWorkout = view.findViewById(R.id.spinner_workout);
        spinnerTravel = view.findViewById(R.id.spinner_travel);
        spinnerSleep = view.findViewById(R.id.spinner_sleep);
        spinnerProfession = view.findViewById(R.id.spinner_profession);

        edtWorkoutMin = view.findViewById(R.id.edt_workout_min);
        edtWorkoutTime = view.findViewById(R.id.edt_workout_time);
        edtChildren = view.findViewById(R.id.edt_children);

        ArrayAdapter<String> adaptorWorkout = customizeSpinner(workoutArr);
        ArrayAdapter<String> adaptorTravel = customizeSpinner(travelArr);
        ArrayAdapter<String> adaptorSleep = customizeSpinner(sleepArr);
        ArrayAdapter<String> adaptorProfession = customizeSpinner(professionArr);

        spinnerWorkout.setAdapter(adaptorWorkout);
        spinnerTravel.setAdapter(adaptorTravel);
        spinnerSleep.setAdapter(adaptorSleep);
        spinnerProfession.setAdapter(adaptorProfession);

        tvNext.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        tvTravel.setText(Utility.getAsteriskIcon(getString(R.string.how_often_you_travel)));
        tvProfession.setText(Utility.getAsteriskIcon(getString(R.string.profession)));
        tvMarriedYes.setOnClickListener(this);
        tvMarriedNo.setOnClickListener(this);
        // Spinners also report their initial selection once laid out, so each restored selection
        // is written back through onItemSelected in index@text form.
        spinnerWorkout.setOnItemSelectedListener(this);
        spinnerTravel.setOnItemSelectedListener(this);
        spinnerSleep.setOnItemSelectedListener(this);
        spinnerProfession.setOnItemSelectedListener(this);
        edtWorkoutMin.addTextChangedListener(this);
        edtWorkoutTime.addTextChangedListener(this);
        edtChildren.addTextChangedListener(this);

        edtWorkoutMin.setOnFocusChangeListener(this);
        edtWorkoutTime.setOnFocusChangeListener(this);
        edtChildren.setOnFocusChangeListener(this);

        // Hidden by default; the restore step below shows it only for a stored "@" value.
        llWorkoutVal.setVisibility(View.GONE);

        // A stored workout is either "index@text", as written by onItemSelected, or a bare value
        // compared case-insensitively with the English array after three uppercase constant names
        // are mapped to their English labels.
        String wOut = AppPreference.getString("workout", getActivity());
        if (wOut != null && !wOut.equals("null")) {
            if (!wOut.contains("@")) {
                for (int i = 0; i < workoutArr.length; i++) {
                    if (wOut.equalsIgnoreCase("RUNNING_JOGGING")) {
                        wOut = "Running/Jogging";
                    }
                    if (wOut.equalsIgnoreCase("AEROBICS_DANCE"))
                        wOut = "Aerobics/Dance";
                    if (wOut.equalsIgnoreCase("ALMOST_NO_WORKOUT"))
                        wOut = "Almost no workout";
                    if (enWorkOutTypeArr[i].equalsIgnoreCase(wOut)) {
                        spinnerWorkout.setSelection(i);
                        if (wOut.equals(enWorkOutTypeArr[0]) && wOut.equals(enWorkOutTypeArr[1])) {
                            llWorkoutVal.setVisibility(View.VISIBLE);
                        } else {
                            llWorkoutVal.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            } else {
                // The part before "@" is parsed as the spinner position, so "3@xyz" selects
                // position 3; that prefix must be an integer, or parseInt throws.
                String[] tmp = wOut.split("@");
                spinnerWorkout.setSelection(Integer.parseInt(tmp[0]));
                llWorkoutVal.setVisibility(View.VISIBLE);
            }
        } else {
            llWorkoutVal.setVisibility(View.GONE);

        }

        String wTravel = AppPreference.getString("travel", getActivity());
        if (wTravel != null && !wTravel.equals("null")) {
            if (!wTravel.contains("@")) {
                // A bare travel value must match an English entry exactly, case included; the
                // first match wins.
                for (int i = 0; i < enTravelArr.length; i++) {
                    if (enTravelArr[i].equals(wTravel)) {
                        spinnerTravel.setSelection(i);
                        break;
                    }
                }
            } else {
                String[] tmp = wTravel.split("@");
                spinnerTravel.setSelection(Integer.parseInt(tmp[0]));
            }
        }
        String avgSleep = AppPreference.getString("avgSleep", getActivity());
        if (avgSleep != null && !avgSleep.equals("null")) {
            if (avgSleep.contains("@")) {
                String[] tmp = avgSleep.split("@");
                spinnerSleep.setSelection(Integer.parseInt(tmp[0]));
            } else {
                // A bare sleep value is trimmed and compared without case; there is no break, so
                // if several entries matched, the last one would be selected.
                for (int i = 0; i < enSleepArr.length; i++) {
                    if (avgSleep.trim().equalsIgnoreCase(enSleepArr[i]))
                        spinnerSleep.setSelection(i);
                }
            }
        }
        String profession = AppPreference.getString("profession", getActivity());
        if (profession != null && !profession.equals("null")) {
            if (!profession.contains("@")) {
                for (int i = 0; i < enProfessionArr.length; i++) {
                    if (enProfessionArr[i].equals(profession)) {
                        spinnerProfession.setSelection(i);
                        break;
                    }
                }
            } else {
                String[] tmp = profession.split("@");
                spinnerProfession.setSelection(Integer.parseInt(tmp[0]));
            }
        }

        // On a fresh instance edtFocusIndex is 0, so the afterTextChanged calls triggered by these
        // setText calls store nothing.
        if (AppPreference.getString("workoutMin", getActivity()) != null && !AppPreference.getString("workoutMin", getActivity()).equals("null"))
            edtWorkoutMin.setText(AppPreference.getString("workoutMin", getActivity()));

        if (AppPreference.getString("workoutWeek", getActivity()) != null && !AppPreference.getString("workoutWeek", getActivity()).equals("null"))
            edtWorkoutTime.setText(AppPreference.getString("workoutWeek", getActivity()));


        String gender = AppPreference.getString("gender", getActivity());
        String children = AppPreference.getString("children", getActivity());

        // The children field is hidden only for "MALE" and shown for any other non-empty gender;
        // with no stored gender it keeps the layout's default visibility.
        if (gender != null && !gender.equals("null") && !gender.equals("")) {
            if (gender.equals("MALE"))
                flChild.setVisibility(View.GONE);
            else
                flChild.setVisibility(View.VISIBLE);
        }
        if (children != null && !children.equals("null")) {

            edtChildren.setText(AppPreference.getString("children", getActivity()));
        }


        // A stored value of "MARRIED" (any case) highlights yes; any other non-"null" value
        // highlights no and is treated as "SINGLE".
        if (AppPreference.getString("MARRIED", getActivity()) != null && !AppPreference.getString("MARRIED", getActivity()).equals("null")) {

            if (AppPreference.getString("MARRIED", getActivity()).equalsIgnoreCase("MARRIED")) {
                tvMarriedYes.setTextColor(Color.parseColor("#F48120"));
                oMarried = "MARRIED";
            } else {
                tvMarriedNo.setTextColor(Color.parseColor("#F48120"));
                oMarried = "SINGLE";
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                WizardFragment5 wizardFragment5 = new WizardFragment5();
                getActivity().getSupportFragmentManager().beginTransaction().replace(
                        R.id.wizards_container, wizardFragment5, "wizard5").addToBackStack(null).commit();
                break;
            case R.id.btn_next:
                // Stores 7 as "wizard_completed_to_be_sent" when "wizard_no_fromm_server" is 7,
                // and 6 for any other value.
                if (AppPreference.getInt("wizard_no_fromm_server",
                        getActivity()) != 7) {
                    AppPreference.putInt("wizard_completed_to_be_sent",
                            6, getActivity());
                } else {
                    AppPreference.putInt("wizard_completed_to_be_sent",
                            7, getActivity());
                }
                // Reading the English entry at the selected position lets the checks below compare
                // against enSelectOne in any UI language.
                String selectedProfession = enProfessionArr[spinnerProfession.getSelectedItemPosition()];
                String selectedTravel = enTravelArr[spinnerTravel.getSelectedItemPosition()];
                // The text fields are saved before validation, so they persist even when Next is
                // rejected.
                AppPreference.putString("workoutMin", edtWorkoutMin.getText().toString(), getActivity());
                AppPreference.putString("workoutWeek", edtWorkoutTime.getText().toString(), getActivity());
                // A hidden children field is saved as "0", not whatever text it holds.
                if (flChild.getVisibility() == View.VISIBLE) {
                    AppPreference.putString("children", edtChildren.getText().toString(), getActivity());
                } else {
                    AppPreference.putString("children", "0", getActivity());
                }

                // Checks run in order: travel, then profession, then marital status; only the
                // first failure is reported.
                if (!selectedTravel.equals("") && !selectedTravel.equals(enSelectOne)) {
                    if (!selectedProfession.equals("") && !selectedProfession.equals(enSelectOne)) {
                        if (oMarried.equals("")) {
                            Toast.makeText(getActivity(), "Married type is mandatory", Toast.LENGTH_SHORT).show();
                        } else {

                            // onPostExecute sets wizard to null, and an AsyncTask can be executed
                            // only once, so a fresh task is built for each run.
                            if (wizard == null) {
                                Log.d("SyncWizard ", "SyncWizard was null");
                                wizard = new SyncWizard();
                            }

                            // When offline, the answers are only flagged with "sync_wizard" and
                            // the wizard advances without syncing.
                            if (Utility.isOffline(getActivity())) {
                                AppPreference.putBoolean("sync_wizard", true, getActivity());
                                launchFragments();
                            } else {

                                // Repeated taps while a sync is running do not start a second
                                // execution of the same task.
                                if (wizard.getStatus() != AsyncTask.Status.RUNNING) {
                                    Log.d("SyncWizard ", "SyncWizard");
                                    wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), "Profession type is mandatory", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Travel value is mandatory", Toast.LENGTH_SHORT).show();

                }
                break;


            case R.id.tv_married_yes:
                // Each marital tap saves the choice at once and swaps the highlight color between
                // the two options.
                AppPreference.putString("MARRIED", "MARRIED", getActivity());
                oMarried = "MARRIED";
                tvMarriedYes.setTextColor(Color.parseColor("#F48120"));
                tvMarriedNo.setTextColor(Color.parseColor("#000000"));
                break;

            case R.id.tv_married_no:
                AppPreference.putString("MARRIED", "SINGLE", getActivity());
                oMarried = "SINGLE";
                tvMarriedNo.setTextColor(Color.parseColor("#F48120"));
                tvMarriedYes.setTextColor(Color.parseColor("#000000"));
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        Spinner spinner = (Spinner) adapterView;
        if (spinner == spinnerWorkout) {
            // Choosing the English entry containing "Almost no workout" or "Select" hides the
            // workout fields and clears their stored values; any other entry shows them.
            if (enWorkOutTypeArr[spinnerWorkout.getSelectedItemPosition()].contains("Almost no workout") || enWorkOutTypeArr[spinnerWorkout.getSelectedItemPosition()].contains("Select")) {
                llWorkoutVal.setVisibility(View.GONE);
                AppPreference.putString("workoutMin", "", getActivity());
                AppPreference.putString("workoutWeek", "", getActivity());
            } else {
                llWorkoutVal.setVisibility(View.VISIBLE);
            }
            // Stored as position, "@", then the English text; for position 2 this is "2@" followed
            // by enWorkOutTypeArr[2]. This is the form the restore code in onCreateView parses.
            AppPreference.putString("workout", position + "@" + enWorkOutTypeArr[spinner.getSelectedItemPosition()], getActivity());
        } else if (spinner == spinnerTravel) {
            AppPreference.putString("travel", position + "@" + enTravelArr[spinner.getSelectedItemPosition()], getActivity());
        } else if (spinner == spinnerSleep) {
            AppPreference.putString("avgSleep", position + "@" + enSleepArr[spinner.getSelectedItemPosition()], getActivity());
        } else if (spinner == spinnerProfession) {
            AppPreference.putString("profession", position + "@" + enProfessionArr[spinner.getSelectedItemPosition()], getActivity());
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // All three edit fields share this watcher, so the field that last gained focus decides
        // which key receives the new text.
        switch (edtFocusIndex) {
            case 1:
                AppPreference.putString("workoutMin", editable.toString(), getActivity());
                break;
            case 2:
                AppPreference.putString("workoutWeek", editable.toString(), getActivity());
                break;
            case 3:
                AppPreference.putString("children", editable.toString(), getActivity());
                break;
            default:
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Only gaining focus updates the index; losing focus leaves it pointing at the last
        // focused field.
        if (b) {
            switch (view.getId()) {
                case R.id.edt_workout_min:
                    edtFocusIndex = 1;
                    break;
                case R.id.edt_workout_time:
                    edtFocusIndex = 2;
                    break;
                case R.id.edt_children:
                    edtFocusIndex = 3;
                    break;
                default:

            }
        }
    }


    /**
     * Wraps an array in an adapter whose closed spinner view uses 14sp text with the
     * spinner_text_color list, and whose dropdown rows use a white background, 16sp half_black
     * text and left, vertically centered gravity.
     */
    public final ArrayAdapter<String> customizeSpinner(String[] arr) {
        ArrayAdapter<String> adapterWorkout = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, arr) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextSize(14);
                tv.setTextColor(getResources().getColorStateList(R.color.spinner_text_color));
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                view.setBackgroundColor(Color.WHITE);
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColorStateList(R.color.half_black));
                tv.setTextSize(16);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                return view;
            }
        };

        return adapterWorkout;
    }

    /**
     * commitAllowingStateLoss lets this run from onPostExecute even after the activity has saved
     * its state. Any exception, such as getActivity() returning null after the fragment is
     * detached, is only printed.
     */
    public final void launchFragments() {
        WizardFragment7 frg7 = new WizardFragment7();
        try {
            getActivity().getSupportFragmentManager().beginTransaction().replace(
                    R.id.wizards_container, frg7, "wizard7").addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the answer sync off the UI thread. It uses the enclosing fragment's progress dialog and
     * activity, and it is created only from onClick.
     */
    public class SyncWizard extends AsyncTask<Void, Void, Void> {
        private SyncWizard() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Runs on a background thread and passes the fragment's current activity to the sync.
            Utility.syncWizardAnswers(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Dismisses the dialog, clears the task reference so the next Next tap builds a new
            // task, then moves on to step seven.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(aVoid);
            wizard = null;
            launchFragments();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name each time the fragment resumes.
        Utility.setScreenName("WizardFragment6");
    }
}
