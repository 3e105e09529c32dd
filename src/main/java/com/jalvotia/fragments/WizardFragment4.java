/*
 * Shows a wizard step where the user ticks medical conditions from a resource string array, each
 * row being a checkbox with two text fields for a most recent value and a dosage.
 * displayDiseaseList builds the rows and restores them from a JSON array stored under the
 * "medicalMainCondition" preference, and both onClick and onStop rebuild that JSON from the
 * checked rows. Next either runs SyncWizard, which calls Utility.syncWizardAnswers behind a
 * progress dialog and then opens WizardFragment5, or, when offline, sets "sync_wizard" and opens
 * that step at once. Checking the first row unchecks and clears every other row.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WizardFragment4 extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Container that receives each row's llChild view, so it must be found before
     * displayDiseaseList runs.
     */
    public LinearLayout llMedicalsParent;
    /**
     * Localized labels and the same array read under the English locale; both are indexed in step
     * with itemsList, so position i names the same condition in all three.
     */
    public String[] medicalConArr, enMedicalConArr;
    /**
     * One entry per row in array order; an entry's index equals the tag set on its checkbox.
     */
    public ArrayList<ListItems> itemsList;

    /**
     * Current sync task, reset to null when it finishes so a fresh one is made, since an AsyncTask
     * can only be executed once.
     */
    public SyncWizard wizard;
    public ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard4, container, false);
        Utility.hideKeyboard(getActivity());

        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait");

        if (getActivity() instanceof WizardActivity)
            ((WizardActivity) getActivity()).setToolBarTitle(Utility.setWizardText(4));

        // Records 5 under "current_wizard" whenever this screen's view is created.
        AppPreference.putInt("current_wizard", 5, getActivity());
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        medicalConArr = getActivity().getResources().getStringArray(R.array.medical_con_arr);

        // English names are stored so saved answers do not depend on the UI language
        Context context = LocaleHelper.setLocale(getContext(), "en");
        Resources resources = context.getResources();
        enMedicalConArr = resources.getStringArray(R.array.medical_con_arr);

        TextView btnNext = view.findViewById(R.id.btn_next);
        TextView btnBack = view.findViewById(R.id.btn_back);

        llMedicalsParent = view.findViewById(R.id.ll_medicals);

        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        displayDiseaseList(inflater);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_next:
                // Clearing first means that with no row checked the key simply stays cleared,
                // because the write below only happens for checked rows.
                AppPreference.clearKeyData("medicalMainCondition", getActivity());
                JSONArray medicalArray = new JSONArray();

                for (int i = 0; i < itemsList.size(); i++) {
                    ListItems items = itemsList.get(i);
                    if (items.chb.isChecked()) {
                        JSONObject medicalObj = new JSONObject();
                        try {
                            // Saves the English name at the row's index, not the label shown on
                            // the checkbox.
                            medicalObj.put("name", enMedicalConArr[i]);
                            medicalObj.put("recentValue", items.edtRecVal.getText().toString());
                            medicalObj.put("dosage", items.edtDosageVal.getText().toString());
                            medicalArray.put(medicalObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Rewrites the whole array after each checked row, so the last write holds
                        // all of them; with rows 2 and 5 checked, the first write stores one
                        // object and the second stores two.
                        AppPreference.putString("medicalMainCondition", medicalArray.toString(), getActivity());
                    }
                }
                // A server value of 7 stores 7 as the step to send; any other value stores 5.
                int wizardNo = AppPreference.getInt("wizard_no_fromm_server", getActivity());
                if (wizardNo != 7)
                    AppPreference.putInt("wizard_completed_to_be_sent", 5, getActivity());
                else
                    AppPreference.putInt("wizard_completed_to_be_sent", 7, getActivity());
                // A task exists only while a sync is pending or running, so the first tap, or a
                // tap after onPostExecute reset it, creates one.
                if (wizard == null) {
                    Log.d("SyncWizard ", "SyncWizard was null");
                    wizard = new SyncWizard();
                }
                if (!Utility.isOffline(getActivity())) {
                    // Executing a running AsyncTask again throws, so a repeated tap during a sync
                    // is ignored.
                    if (wizard.getStatus() != AsyncTask.Status.RUNNING) {
                        Log.d("SyncWizard ", "SyncWizard");
                        wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // Marks the answers as still needing a sync and moves on without waiting.
                    AppPreference.putBoolean("sync_wizard", true, getActivity());
                    this.launchFragments();
                }
                break;

            case R.id.btn_back:
                // Going back replaces this step with step 3 and keeps this step on the back stack.
                WizardFragment3 fragment3 = new WizardFragment3();

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.wizards_container, fragment3, "wizard3")
                        .addToBackStack(null)
                        .commit();

                break;
        }
    }

    @Override
    public void onStop() {
        // Saves the same JSON as Next, so ticked rows and typed values survive leaving the screen
        // by Back or any other route.
        AppPreference.clearKeyData("medicalMainCondition", getActivity());
        JSONArray medicalArray = new JSONArray();

        // itemsList is only built in onCreateView, so it can be null if that never ran.
        if (itemsList != null) {

            for (int i = 0; i < itemsList.size(); i++) {
                ListItems items = itemsList.get(i);
                if (items.chb.isChecked()) {
                    JSONObject medicalObj = new JSONObject();
                    try {
                        Log.d("medMainCon", "medMainCon count= " + i);
                        medicalObj.put("name", enMedicalConArr[i]);
                        medicalObj.put("recentValue", items.edtRecVal.getText().toString());
                        medicalObj.put("dosage", items.edtDosageVal.getText().toString());
                        medicalArray.put(medicalObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppPreference.putString("medicalMainCondition", medicalArray.toString(), getActivity());
                }
            }
        }

        Log.d("medMainCon ", "medMainCon in on onStop " + AppPreference.getString("medicalMainCondition", getActivity()));
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The tag is the row index set in displayDiseaseList.
        int pos = (int) compoundButton.getTag();
        if (b) {
            // The first option excludes all other conditions
            if (pos == 0) {
                // Each later row that was checked fires this listener again with b false, which
                // hides and clears it a second time.
                itemsList.get(pos).chb.setChecked(true);
                itemsList.get(pos).llDescrip.setVisibility(View.GONE);
                // The first row never shows its detail fields, and all other rows are emptied so
                // none of their values are saved.
                for (int pos1 = 1; pos1 < itemsList.size(); pos1++) {
                    ListItems items1 = itemsList.get(pos1);
                    if (items1 != null) {
                        items1.chb.setChecked(false);
                        items1.edtDosageVal.setText("");
                        items1.edtRecVal.setText("");
                        items1.llDescrip.setVisibility(View.GONE);
                    }
                }
            } else {
                // While the first row is checked, ticking any other row is undone at once; that
                // setChecked(false) re-enters this method with b false and clears the row.
                if (!itemsList.get(0).chb.isChecked()) {
                    itemsList.get(pos).chb.setChecked(true);
                    itemsList.get(pos).llDescrip.setVisibility(View.VISIBLE);
                    itemsList.get(pos).edtRecVal.requestFocus();
                    // Opens the keyboard on the recent value field so the user can type straight
                    // away.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(itemsList.get(pos).edtRecVal, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    itemsList.get(pos).chb.setChecked(false);
                }
            }
        } else {
            // Unchecking hides the details and empties both fields, so old values are not written
            // to the JSON.
            itemsList.get(pos).chb.setChecked(false);
            itemsList.get(pos).llDescrip.setVisibility(View.GONE);
            itemsList.get(pos).edtDosageVal.setText("");
            itemsList.get(pos).edtRecVal.setText("");
        }
    }

    public final void launchFragments() {

        // commitAllowingStateLoss keeps the transaction from throwing when the activity has
        // already saved its state, as can happen when the sync finishes while the screen is in the
        // background.
        WizardFragment5 fragment = new WizardFragment5();
        try {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.wizards_container, fragment, "wizard5")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void displayDiseaseList(LayoutInflater inflater) {
        // Holds JSON saved by an earlier visit, by Next or by onStop.
        String medicalMainCondition = AppPreference.getString("medicalMainCondition", getActivity());
        Log.d("medMainCon ", "medMainCon in on create " + medicalMainCondition);
        itemsList = new ArrayList<>();
        for (int i = 0; i < medicalConArr.length; i++) {
            // Inflated with no parent; only llChild is attached to llMedicalsParent.
            View item = inflater.inflate(R.layout.wizard_medical_condition_items, null);
            LinearLayout llChild = item.findViewById(R.id.ll_medical_child);
            LinearLayout llCondition = item.findViewById(R.id.ll_condition);
            CheckBox chb = item.findViewById(R.id.cb_medical_type);
            EditText edtRecVal = item.findViewById(R.id.edt_most_recent_val);
            EditText edtDosageVal = item.findViewById(R.id.edt_dosage_val);
            // Details stay hidden until the row is restored as checked or the user ticks it.
            llCondition.setVisibility(View.GONE);
            llChild.setTag(i);
            llCondition.setTag(i);
            chb.setTag(i);
            edtRecVal.setTag(i);
            edtDosageVal.setTag(i);
            chb.setText(medicalConArr[i]);
            // The listener is attached before restoring, so the restore's setChecked(true) also
            // runs onCheckedChanged and opens that row's fields and keyboard.
            chb.setOnCheckedChangeListener(this);
            llMedicalsParent.addView(llChild);
            ListItems items = new ListItems();
            items.chb = chb;
            items.edtDosageVal = edtDosageVal;
            items.edtRecVal = edtRecVal;
            items.llDescrip = llCondition;
            itemsList.add(items);
            // A stored literal "null" string is treated as no saved answers.
            if (medicalMainCondition != null && !medicalMainCondition.equals("null")) {

                try {
                    // The saved array is parsed again for every row and matched by English name,
                    // ignoring case; saved names not in the array restore nothing.
                    JSONArray medicalMainConditionArray = new JSONArray(medicalMainCondition);
                    for (int k = 0; k < medicalMainConditionArray.length(); k++) {
                        JSONObject obj = medicalMainConditionArray.getJSONObject(k);
                        if (obj.optString("name").equalsIgnoreCase(enMedicalConArr[i])) {
                            String recent = obj.optString("recentValue");
                            // The literal text "null" is shown as an empty field rather than as
                            // that word.
                            if (!recent.equals("null"))
                                edtRecVal.setText(recent);
                            else
                                edtRecVal.setText("");
                            String dosage = obj.optString("dosage");
                            if (!dosage.equals("null"))
                                edtDosageVal.setText(dosage);
                            else
                                edtDosageVal.setText("");
                            llCondition.setVisibility(View.VISIBLE);
                            chb.setChecked(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Views of one row, kept so the row can be read and reset by index.
     */
    public class ListItems {
        public CheckBox chb;
        public EditText edtRecVal;
        public EditText edtDosageVal;
        public LinearLayout llDescrip;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WizardFragment4");
    }


    public class SyncWizard extends AsyncTask<Void, Void, Void> {

        private SyncWizard() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before the work starts and dismissed in onPostExecute.
            pd.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs on a worker thread and passes the fragment's activity to the sync.
            Utility.syncWizardAnswers(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            super.onPostExecute(aVoid);
            // Cleared so the next tap on Next builds a new task.
            wizard = null;
            // Moves to step 5 once the sync call returns, whatever it did.
            launchFragments();
        }
    }
}
