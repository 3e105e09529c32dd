/*
 * Third step of the questionnaire, asking which weight-loss methods were tried before, with the
 * same structure as the first two. It offers a localized multiple-choice list whose rows map by
 * index to English labels and a free-text field, and saves to AppPreference under pastTried and
 * methodsToWlOther on every change. On entry, saved answers check their rows, and unmatched ones
 * fill the text field only when no free text was saved. Next records the completed step, keeps
 * only recognised answers, then syncs or flags a pending sync before launchFragments opens
 * WizardFragment4. Back returns to WizardFragment2.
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
import androidx.fragment.app.FragmentTransaction;

import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.Utility;

import java.util.HashSet;
import java.util.Set;

/**
 * Wizard step asking the user which weight loss methods they tried in the past.
 */

public class WizardFragment3 extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    public ProgressDialog pd;
    public ListView lvLoseWeight;
    public EditText edtOtherPastTry;
    /**
     * English labels of the checked rows; replaced by the saved set when one exists.
     */
    public Set<String> triedList;
    public String[] loseWeightArr;
    /**
     * Row i shows loseWeightArr[i] and is saved as enLoseWeightArr[i], so the two arrays must
     * match in length and order.
     */
    public String[] enLoseWeightArr;
    /**
     * Recognised answers kept by Next; created once per view, so repeated presses add to it.
     */
    public Set<String> finalSelectedList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_wizard3, container, false);

        Utility.hideKeyboard(getActivity());
        triedList = new HashSet<>();
        finalSelectedList = new HashSet<>();
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait");



        if (getActivity() instanceof WizardActivity) {
            ((WizardActivity) getActivity()).setToolBarTitle(Utility.setWizardText(3));
        }


        // Stores 4 under current_wizard whenever this view is built.
        AppPreference.putInt("current_wizard", 4, getActivity());

        loseWeightArr = getActivity().getResources().getStringArray(
                R.array.past_tried_arr);

        // English labels are what gets stored, whatever the UI language
        enLoseWeightArr = LocaleHelper.setLocale(getContext(), "en").getResources()
                .getStringArray(
                        R.array.past_tried_arr);




        TextView btnNext = rootView.findViewById(R.id.btn_next);

        TextView btnBack = rootView.findViewById(R.id.btn_back);

        lvLoseWeight = rootView.findViewById(R.id.lv_weight_lose_try);
        edtOtherPastTry = rootView.findViewById(R.id.edt_other_weight_lose_try);

        // Multiple-choice mode keeps each row's checked state in the ListView, which onItemClick
        // reads after a tap.
        lvLoseWeight.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvLoseWeight.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                loseWeightArr));

        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        lvLoseWeight.setOnItemClickListener(this);

        StringBuilder stringBuilder = new StringBuilder();

        if (AppPreference.getStringSet("pastTried", getActivity()) != null &&
                !AppPreference.getStringSet("pastTried", getActivity()).equals("null")) {

            // Later clicks in onItemClick edit the set obtained here.
            triedList = AppPreference.getStringSet("pastTried", getActivity());

            boolean newval = false;
            if (triedList != null && triedList.size() > 0){
                for (String word : triedList) {
                    word = word.trim();

                    // The trimmed saved word is compared with each English label, ignoring case;
                    // newval is true only when every label was tried without a match. Example:
                    // saved {"Keto", "Fasting"} with labels ["Fasting"] checks row 0 and collects
                    // "Keto".
                    for (int i = 0; i < enLoseWeightArr.length; i++) {
                        if (word.equalsIgnoreCase(enLoseWeightArr[i])){
                            lvLoseWeight.setItemChecked(i,true);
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

        String otherCases = AppPreference.getString("methodsToWlOther",
                getActivity());

        // Unlike WizardFragment2, saved free text wins outright: unmatched answers appear only
        // when no text was saved, or when the saved text is empty or "null".
        if (otherCases != null && !otherCases.equals("null") && !otherCases.equals("")){
            edtOtherPastTry.setText(otherCases);
        }else {
            edtOtherPastTry.setText(stringBuilder.toString());
        }

        // Attached after the field is filled, so only later edits, and Next, save the text.
        edtOtherPastTry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                AppPreference.putString("methodsToWlOther",s.toString(), getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:

                // Back rebuilds WizardFragment2 and adds it to the back stack with a plain
                // commit().
                Fragment fragment = new WizardFragment2();
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.wizards_container, fragment,
                                "wizard2").addToBackStack(null).commit();
                break;

            case R.id.btn_next:

                // Written before the sync starts: 7 when wizard_no_fromm_server holds 7, otherwise
                // 4.
                if (AppPreference.getInt("wizard_no_fromm_server", getActivity()) != 7) {
                    AppPreference.putInt("wizard_completed_to_be_sent", 4,
                            getActivity());
                } else {
                    AppPreference.putInt("wizard_completed_to_be_sent", 7,
                            getActivity());
                }

                // Saved explicitly so text restored on entry but never edited is stored too.
                AppPreference.putString("methodsToWlOther",edtOtherPastTry.getText().toString(), getActivity());

                // Keeps only entries matching an English label, ignoring case and outer spaces, in
                // the label's own spelling; everything else is dropped from pastTried.
                for (String word : triedList) {
                    word = word.trim();
                    for (String aWordsToSkip : enLoseWeightArr) {
                        if (word.equalsIgnoreCase(aWordsToSkip)) {
                            finalSelectedList.add(aWordsToSkip.trim());
                        }
                    }
                }
                AppPreference.putStringSet("pastTried", finalSelectedList, getActivity());

                // An AsyncTask runs only once, so a new task is built after the last one cleared
                // this field. The RUNNING check stops a repeated tap from starting a parallel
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
                    // Offline, only the sync_wizard flag is set and navigation goes ahead at once.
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
     * Uploads the saved answers in the background with pd shown, then clears wizard and opens the
     * next step.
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
            // Cleared so the next press builds a new task.
            wizard = null;
            launchFragments();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The ListView has toggled the row before this listener runs; the trimmed English label at
        // that position is added or removed, and the set is saved at once.
        if (lvLoseWeight.isItemChecked(position)) {
            triedList.add(enLoseWeightArr[position].trim());
        } else {
            triedList.remove(enLoseWeightArr[position].trim());
        }

        AppPreference.putStringSet("pastTried", triedList,
                getActivity());
    }

    /**
     * Opens WizardFragment4 on the back stack. commitAllowingStateLoss avoids the exception a
     * plain commit throws once state is saved, and the try/catch prints and swallows any failure,
     * including the one raised when a detached fragment's getActivity() is null.
     */
    public final void launchFragments() {

        Fragment newFragment = new WizardFragment4();
        try {
            FragmentTransaction transaction = getActivity()
                    .getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.wizards_container, newFragment, "wizard4")
                    .addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this step's name each time it becomes visible.
        Utility.setScreenName("WizardFragment3");
    }
}
