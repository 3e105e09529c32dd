/*
 * First step of the questionnaire. It shows a localized multiple-choice list of reasons for weight
 * gain and a free-text field, restores earlier answers from AppPreference, and saves each change
 * at once. List clicks keep reasonsList matched to the checked rows, using the English label at
 * the same index. The text field is saved on every edit. Next keeps only answers that equal an
 * English label, stores them, then syncs through SyncWizard when online or flags a pending sync
 * when offline; both paths end in launchFragments, which opens WizardFragment2, while Skip leaves
 * for HomeActivity.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.Utility;

import java.util.HashSet;
import java.util.Set;

/**
 * Wizard step asking the user why they gained weight.
 */

public class WizardFragment1 extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Multiple-choice list whose checked rows are the selected reasons; rows are checked from
     * saved answers in onCreateView and read back in onItemClick.
     */
    public ListView lvGainedWeight;
    /**
     * Shown while SyncWizard runs and dismissed before the next step opens.
     */
    public ProgressDialog pd;
    /**
     * English labels of the checked rows; starts empty and is replaced by the saved set when one
     * exists.
     */
    public Set<String> reasonsList;
    public EditText edtWeightGainOtherCause;
    /**
     * Answers kept by Next, that is only reasonsList entries equal to an English label; created
     * once per view, so repeated Next presses add to it.
     */
    public Set<String> finalSelectedList;

    /**
     * Row i shows gainWeightArr[i] but is saved as enGainWeightArr[i], so both arrays must have
     * the same length and order.
     */
    public String[] gainWeightArr, enGainWeightArr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_wizard1, container, false);

        Utility.hideKeyboard(getActivity());
        pd = new ProgressDialog(getActivity());
        reasonsList = new HashSet<>();
        finalSelectedList = new HashSet<>();
        pd.setMessage("Please wait");

        // Stores 2 under current_wizard whenever this view is built; Skip overwrites it with 1.
        AppPreference.putInt("current_wizard", 2, getActivity());

        if (getActivity() instanceof WizardActivity) {
            ((WizardActivity) getActivity()).setToolBarTitle(Utility.setWizardText(1));
        }

        gainWeightArr = getActivity().getResources().getStringArray(
                R.array.gained_weight_arr);

        // English labels are what gets stored, whatever the UI language
        enGainWeightArr = LocaleHelper.setLocale(getContext(), "en").getResources()
                .getStringArray(
                        R.array.gained_weight_arr);

        TextView btnNext = rootView.findViewById(R.id.btn_next);

        TextView btnBack = rootView.findViewById(R.id.btn_back);

        // On this first step the back button acts as Skip, handled in onClick under R.id.btn_back.
        btnBack.setText(getString(R.string.skip));

        lvGainedWeight = (ListView) rootView
                .findViewById(R.id.lv_weight_reasons);
        edtWeightGainOtherCause = rootView.findViewById(R.id.edt_other_weight_cause);

        // Multiple-choice mode lets the ListView keep each row's checked state, which onItemClick
        // reads after a tap.
        lvGainedWeight.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvGainedWeight.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                gainWeightArr));

        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        lvGainedWeight.setOnItemClickListener(this);

        StringBuilder stringBuilder = new StringBuilder();

        if (AppPreference.getStringSet("weightGainCause", getActivity()) != null &&
                !AppPreference.getStringSet("weightGainCause", getActivity()).equals("null")) {

            // Later clicks in onItemClick add to and remove from the set obtained here.
            reasonsList = AppPreference.getStringSet("weightGainCause", getActivity());
            boolean newval = false;
            if (reasonsList != null && reasonsList.size() > 0) {
                for (String word : reasonsList) {
                    word = word.trim();
                    // The trimmed saved word is compared with each English label, ignoring case;
                    // newval ends false on a match and true once every label has been tried.
                    // Example: saved {"Stress", "pizza"} with labels ["Stress", "Age"] checks row
                    // 0 for Stress, while pizza misses both and is collected below.
                    for (int i = 0; i < enGainWeightArr.length; i++) {
                        if (word.equalsIgnoreCase(enGainWeightArr[i])) {
                            lvGainedWeight.setItemChecked(i, true);
                            newval = false;
                            break;
                        }
                        newval = true;
                    }
                    // collect saved values that match no known option
                    if (newval) {
                        if (stringBuilder.toString().equals("")) {
                            stringBuilder = new StringBuilder(word);
                        } else {
                            stringBuilder.append(", ").append(word);
                        }
                    }
                }
            }
        }

        // A literal "null" string is treated like a missing value and leaves the field empty.
        String weightGainOther =AppPreference.getString("weightGainOtherCause", getActivity());
        if (weightGainOther != null && !weightGainOther.equals("null")){
            edtWeightGainOtherCause.setText(weightGainOther);
        }

        // The watcher is attached after the saved text is restored, so setText above does not
        // write it back; every later edit is stored at once.
        edtWeightGainOtherCause.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                AppPreference.putString("weightGainOtherCause", s.toString(), getActivity());
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:

                // Skip resets the stored step to 1 and starts HomeActivity with CLEAR_TASK and
                // NEW_TASK, so the existing task is cleared; finish() then ends this activity
                // right away.
                AppPreference.putInt("current_wizard", 1, getActivity());
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().finish();

                break;

            case R.id.btn_next:

                // Saved explicitly so that text the user never edited is still stored.
                AppPreference.putString("weightGainOtherCause", edtWeightGainOtherCause.getText().toString(), getActivity());

                // Example: reasonsList {" stress", "pizza"} with an English label "Stress" gives
                // finalSelectedList {"Stress"}; the label's own spelling is stored and unknown
                // entries are dropped.
                for (String word : reasonsList) {
                    word = word.trim();
                    for (String aWordsToSkip : enGainWeightArr) {
                        if (word.equalsIgnoreCase(aWordsToSkip)) {
                            finalSelectedList.add(aWordsToSkip.trim());
                        }
                    }
                }

                AppPreference.putStringSet("weightGainCause", finalSelectedList,
                        getActivity());

                // An AsyncTask can run only once, so onPostExecute clears this field and a fresh
                // task is built here on the next press. The RUNNING check stops a second tap from
                // starting another sync while one is in flight.
                if (wizard == null) {
                    Log.d("SyncWizard ", "SyncWizard was null");
                    wizard = new SyncWizard();
                }

                if (!Utility.isOffline(getActivity())) {
                    if (wizard.getStatus() != AsyncTask.Status.RUNNING) {
                        Log.d("SyncWizard ", "SyncWizard");
                        wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // Offline, the sync is only flagged under sync_wizard and the user moves on
                    // without waiting.
                    AppPreference.putBoolean("sync_wizard", true,
                            getActivity());
                    launchFragments();
                }
                break;
        }
    }

    /**
     * Current sync task, or null before the first press and after each sync finishes.
     */
    public SyncWizard wizard;

    /**
     * Uploads the stored answers through Utility.syncWizardAnswers in the background, with pd
     * covering the wait, then opens the next step.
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
        public Void doInBackground(Void... params) {
            Utility.syncWizardAnswers(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(aVoid);
            // Cleared before navigating so the next press builds a new task.
            wizard = null;
            launchFragments();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The ListView has already toggled the row when this listener runs, so the checked state
        // is the new one; the English label at that position is added or removed and the whole set
        // is saved.
        if (lvGainedWeight.isItemChecked(position)) {
            reasonsList.add(enGainWeightArr[position]);
        } else {
            reasonsList.remove(enGainWeightArr[position]);
        }

        AppPreference.putStringSet("weightGainCause", reasonsList,
                getActivity());
    }

    /**
     * Writes 7 to wizard_completed_to_be_sent when wizard_no_fromm_server holds 7, otherwise 2; in
     * this step it runs only after the sync finished or was flagged offline.
     */
    public final void launchFragments() {

        if (AppPreference.getInt("wizard_no_fromm_server", getActivity()) != 7) {
            AppPreference.putInt("wizard_completed_to_be_sent", 2,
                    getActivity());
        } else {
            AppPreference.putInt("wizard_completed_to_be_sent", 7,
                    getActivity());
        }

        Fragment newFragment = new WizardFragment2();
        // The sync can finish after the fragment is detached, when getActivity() is null, so
        // navigation is skipped then; commitAllowingStateLoss avoids the exception a plain commit
        // throws after the activity has saved its state.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wizards_container, newFragment, "wizard2").addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this step's name each time it becomes visible.
        Utility.setScreenName("WizardFragment1");
    }
}
