/*
 * Second step of the questionnaire, built like WizardFragment1 but for the biggest challenges in
 * losing weight. It offers a localized multiple-choice list backed by English labels and a
 * free-text field, and saves each change to AppPreference at once. On entry, saved answers that
 * match a label check their rows, and those that match none are shown in the text field together
 * with any saved free text. Next records the completed step, keeps only recognised answers, then
 * syncs through SyncWizard or flags a pending sync offline before launchFragments opens
 * WizardFragment3. Back returns to WizardFragment1.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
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

import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.Utility;

import java.util.HashSet;
import java.util.Set;

/**
 * Wizard step asking the user about their biggest challenges in losing weight.
 */

public class WizardFragment2 extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    public ProgressDialog pd;
    public ListView lvLoseWeightChallenges;
    /**
     * English labels of the checked rows, plus any unmatched saved entries until Next filters them
     * out.
     */
    public Set<String> challengsList;
    public EditText edtLoseWeightOtherChallenges;
    /**
     * Row i displays loseWeightChallengesArr[i] but is saved as enLoseWeightChallengesArr[i]; both
     * arrays must have the same length and order.
     */
    public String[] loseWeightChallengesArr;
    public String[] enLoseWeightChallengesArr;
    /**
     * Recognised answers kept by Next; created once per view, so repeated presses add to it.
     */
    public Set<String> finalSelectedList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_wizard2, container, false);

        Utility.hideKeyboard(getActivity());
        challengsList = new HashSet<>();
        finalSelectedList = new HashSet<>();
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait");



        if (getActivity() instanceof WizardActivity) {
            ((WizardActivity) getActivity()).setToolBarTitle(Utility.setWizardText(2));
        }


        // Stores 3 under current_wizard whenever this view is built.
        AppPreference.putInt("current_wizard", 3, getActivity());

        loseWeightChallengesArr = getActivity().getResources().getStringArray(
                R.array.loose_weight_challenge_arr);

        // English labels are what gets stored, whatever the UI language
        enLoseWeightChallengesArr = LocaleHelper.setLocale(getContext(), "en").getResources()
                .getStringArray(
                        R.array.loose_weight_challenge_arr);




        TextView btnNext = rootView.findViewById(R.id.btn_next);

        TextView btnBack = rootView.findViewById(R.id.btn_back);

        lvLoseWeightChallenges = rootView.findViewById(R.id.lv_weight_lose_challenges);
        edtLoseWeightOtherChallenges = rootView.findViewById(R.id.edt_other_challenges);

        // Multiple-choice mode keeps each row's checked state in the ListView, which onItemClick
        // reads after a tap.
        lvLoseWeightChallenges.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvLoseWeightChallenges.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                loseWeightChallengesArr));

        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        lvLoseWeightChallenges.setOnItemClickListener(this);

        StringBuilder stringBuilder = new StringBuilder();

        if (AppPreference.getStringSet("biggestChallenges", getActivity()) != null &&
                !AppPreference.getStringSet("biggestChallenges", getActivity()).equals("null")) {

            // Later clicks in onItemClick edit the set obtained here.
            challengsList = AppPreference.getStringSet("biggestChallenges", getActivity());

            boolean newval = false;
            if (challengsList != null && challengsList.size() > 0){
                for (String word : challengsList) {
                    word = word.trim();

                    // The trimmed saved word is compared with each English label, ignoring case. A
                    // match checks that row and clears newval; a word that matches none leaves
                    // newval true and is collected below.
                    for (int i = 0; i < enLoseWeightChallengesArr.length; i++) {
                        if (word.equalsIgnoreCase(enLoseWeightChallengesArr[i])){
                            lvLoseWeightChallenges.setItemChecked(i,true);
                            newval = false;
                            break;
                        }
                        newval = true;
                    }
                    // collect saved values that match no known option
                    if (newval){
                        // The first unmatched word starts the text and later ones follow after ",
                        // ".
                        if (stringBuilder.toString().equals("")){
                            stringBuilder = new StringBuilder(word);
                        }else {
                            stringBuilder.append(", ").append(word);
                        }
                    }
                }
            }
        }

        String otherCases = AppPreference.getString("weightLoseOtherChallenges",
                getActivity());

        // Unmatched saved answers and the saved free text are merged into one field. Example:
        // unmatched "pizza" and saved text "travel" give "pizza, travel"; with no saved text the
        // field shows "pizza", and with neither it is empty. A literal "null" counts as no text.
        if (otherCases != null && !otherCases.equals("null") && !otherCases.equals("")){
            if (!stringBuilder.toString().equals("")){
                stringBuilder.append(", ").append(otherCases);
                edtLoseWeightOtherChallenges.setText(stringBuilder.toString());
            }else {
                edtLoseWeightOtherChallenges.setText(otherCases);
            }
        }else {
            edtLoseWeightOtherChallenges.setText(stringBuilder.toString());
        }

        // Attached after the field is filled, so the merged text is stored only on the next edit
        // or when Next is pressed.
        edtLoseWeightOtherChallenges.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                AppPreference.putString("weightLoseOtherChallenges",s.toString(), getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:

                // Back rebuilds WizardFragment1 and adds the transaction to the back stack, using
                // plain commit() unlike launchFragments.
                Fragment fragment = new WizardFragment1();
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.wizards_container, fragment,
                                "wizard1").addToBackStack(null).commit();
                break;

            case R.id.btn_next:

                // Unlike WizardFragment1, the completed-step value is written here, before the
                // sync starts: 7 when wizard_no_fromm_server holds 7, otherwise 3.
                if (AppPreference.getInt("wizard_no_fromm_server", getActivity()) != 7) {
                    AppPreference.putInt("wizard_completed_to_be_sent", 3,
                            getActivity());
                } else {
                    AppPreference.putInt("wizard_completed_to_be_sent", 7,
                            getActivity());
                }

                // Saved explicitly so text restored on entry but never edited is stored as well.
                AppPreference.putString("weightLoseOtherChallenges",edtLoseWeightOtherChallenges.getText().toString(), getActivity());

                // Only entries equal to an English label, ignoring case and outer spaces, survive,
                // in the label's own spelling; free-text entries shown in the field are dropped
                // from the set.
                for (String word : challengsList) {
                    word = word.trim();
                    for (String aWordsToSkip : enLoseWeightChallengesArr) {
                        if (word.equalsIgnoreCase(aWordsToSkip)) {
                            finalSelectedList.add(aWordsToSkip.trim());
                        }
                    }
                }

                AppPreference.putStringSet("biggestChallenges", finalSelectedList,
                        getActivity());

                // An AsyncTask runs only once; the task clears this field when done, so a new one
                // is built here. The RUNNING check stops a second tap from starting a parallel
                // sync.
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
                    // Offline, the sync is only flagged under sync_wizard and the user moves on at
                    // once.
                    AppPreference.putBoolean("sync_wizard", true,
                            getActivity());
                    launchFragments();
                }
                break;

            default:
                break;
        }
    }

    public SyncWizard wizard;

    /**
     * Uploads the saved answers through Utility.syncWizardAnswers off the main thread, showing pd
     * meanwhile, then opens the next step.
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

            // Any exception while dismissing the dialog or navigating is printed and swallowed; in
            // that case the next step is not opened.
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                super.onPostExecute(aVoid);
                wizard = null;

                launchFragments();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row's checked state has already been toggled when this runs; the trimmed English
        // label at that position is added or removed, and the set is saved at once.
        if (lvLoseWeightChallenges.isItemChecked(position)) {
            challengsList.add(enLoseWeightChallengesArr[position].trim());
        } else {
            challengsList.remove(enLoseWeightChallengesArr[position].trim());
        }

        AppPreference.putStringSet("biggestChallenges", challengsList,
                getActivity());
    }

    /**
     * Opens WizardFragment3 on the back stack. It is skipped when the fragment is no longer
     * attached, and commitAllowingStateLoss avoids the exception a plain commit throws after state
     * is saved.
     */
    public final void launchFragments() {

        Fragment fragment = new WizardFragment3();

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wizards_container, fragment, "wizard3").addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this step's name each time it becomes visible.
        Utility.setScreenName("WizardFragment2");
    }
}
