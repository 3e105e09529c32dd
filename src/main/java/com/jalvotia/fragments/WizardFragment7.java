/*
 * Runs the last wizard step, which shows the user's current weight and BMI and asks for a target
 * weight, a target duration and a commitment level. The current weight comes from the latest
 * stored weight record. The BMI also needs the stored height, and computing it fills the healthy
 * weight range labels. Each edit and spinner choice is written to preferences at once, and
 * onCreateView restores those values when the view is built. After the first layout pass,
 * interpretBMI slides the BMI indicator along the scale. Done checks the form and marks the wizard
 * complete. Online, it runs SyncWizard, which opens the end screen when it finishes; offline, it
 * sets a sync flag and opens the end screen directly.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.orm.query.Select;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.TextDrawable;
import com.jalvotia.utils.Utility;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WizardFragment7 extends Fragment implements View.OnClickListener,TextWatcher,AdapterView.OnItemSelectedListener{
    public EditText edtTarget;
    /**
     * English copies of the two spinner arrays, so stored and compared values are the same
     * whatever the display language is.
     */
    public String[] enTargetDurationArr;
    public String[] enCommitmentArr;
    public Spinner spinnerDuration;
    public Spinner spinnerCommit;
    public TextView lv1, lv2,sep1;
    /**
     * Stays 0 when there are no weight records.
     */
    public double userCurWeight = 0;
    /**
     * Stays 0 when there is no stored height or it can't be parsed.
     */
    public float userCurBmi;
    public TextView tvMinWeight,tvMaxWeight;
    public ProgressDialog pd;
    /**
     * Holds a single task that is reused; onPostExecute clears it so the next Done builds a new
     * one, because an AsyncTask can only be executed once.
     */
    public SyncWizard wizard;
    public LinearLayout rlCurrentBmiIndicator;

    public WizardFragment7() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater lf = getActivity().getLayoutInflater();
        View view =  lf.inflate(R.layout.fragment_wizard7, container, false);

        Utility.hideKeyboard(getActivity());

        if (getActivity() instanceof WizardActivity){
            ((WizardActivity) getActivity()).setToolBarTitle(Utility.setWizardText(7));
        }
        // Stores the step marker 8 when the screen opens; a Done tap later overwrites it with 1.
        AppPreference.putInt("current_wizard",8, getActivity());


        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait");

        // The records are sorted by ascending date, so the last one holds the latest date. The
        // loop keeps the weight of the last record with that date. For example, day-1 70 kg and
        // day-5 72 kg give 72.
        List<WeightRecord> wtRecords = Select.from(WeightRecord.class).list();
        Collections.sort(wtRecords, new dateComparator());
        if (wtRecords.size()>0) {
            Date latest = wtRecords.get(wtRecords.size() - 1).date;
            for (int i = 0; i<wtRecords.size();i++) {
                if(latest.equals(wtRecords.get(i).date)){
                    userCurWeight = wtRecords.get(i).weight.floatValue();
                }
            }
        }

        String[] targetDurationArr = getResources().getStringArray(R.array.target_duration);
        String[] commitArr = getResources().getStringArray(R.array.target_commitment);

        // An English-locale context loads the same arrays again. The localized arrays fill the
        // spinners and the English ones are read by the same index, so both resources must list
        // their items in the same order.
        Context ctxt = LocaleHelper.setLocale(getContext(), "en");
        enTargetDurationArr = ctxt.getResources().getStringArray(R.array.target_duration);
        enCommitmentArr = ctxt.getResources().getStringArray(R.array.target_commitment);


        TextView tvNext = view.findViewById(R.id.btn_next);
        tvNext.setText(getString(R.string.done));
        TextView tvBack = view.findViewById(R.id.btn_back);

        TextView tvCurrBmi = view.findViewById(R.id.tv_current_bmi);
        rlCurrentBmiIndicator = view.findViewById(R.id.rl_current_bmi_indicator);

        TextView yv1 = view.findViewById(R.id.yv1);
        TextView yv2 = view.findViewById(R.id.yv2);
        TextView gv1 = view.findViewById(R.id.gv1);
        lv1 = view.findViewById(R.id.lv1);
        lv2 = view.findViewById(R.id.lv2);
        sep1 = view.findViewById(R.id.sep1);
        tvMinWeight = view.findViewById(R.id.tv_min_weight);
        tvMaxWeight = view.findViewById(R.id.tv_max_weight);
        TextView tvTarget = view.findViewById(R.id.tv_target_weight);
        TextView tvDuration = view.findViewById(R.id.tv_weight_duration);
        TextView tvCommitment = view.findViewById(R.id.tv_commitment);
        TextView tvCurrWeight = view.findViewById(R.id.tv_current_weight);


        edtTarget = view.findViewById(R.id.edt_target);
        spinnerDuration = view.findViewById(R.id.spinner_duration);
        spinnerCommit = view.findViewById(R.id.spinner_commitment);


        tvTarget.setText(Utility.getAsteriskIcon(getString(R.string.your_target)));
        tvDuration.setText(Utility.getAsteriskIcon(getString(R.string.my_target_duration)));
        tvCommitment.setText(Utility.getAsteriskIcon(getString(R.string.how_commmited_are_you)));

        tvNext.setOnClickListener(this);

        tvBack.setOnClickListener(this);
        edtTarget.addTextChangedListener(this);

        spinnerDuration.setOnItemSelectedListener(this);
        spinnerCommit.setOnItemSelectedListener(this);

        spinnerDuration.setAdapter(customizeSpinner(targetDurationArr));

        spinnerCommit.setAdapter(customizeSpinner(commitArr));

        // calculateBMI also sets tvMinWeight and tvMaxWeight. If the height has no '.' or a part
        // isn't numeric, it throws, the BMI stays 0 and the range labels stay unset.
        String height1 = AppPreference.getString("height", getActivity());
        if ( height1 != null ) {
            try {
                userCurBmi =  calculateBMI(userCurWeight, AppPreference.getString("height", getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        // %n adds a line separator after the one-decimal BMI in the label.
        tvCurrBmi.setText("Current BMI "+String.format("%.1f%n", userCurBmi));
        // With the pattern "##.00", 72.5 shows as "72.50", and a weight of 0 shows as ".00".
        DecimalFormat decimalFormat = new DecimalFormat("##.00");
        String userCurrentWt = decimalFormat.format(userCurWeight);
        tvCurrWeight.setText("Current Weight "+userCurrentWt);

        edtTarget.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("kgs.", Paint.Align.RIGHT), null);
        
        // The duration is stored as "position@text". Only the position is restored, and only when
        // it is 9 or less.
        if( AppPreference.getString("targetDuration", getActivity()) != null &&
                !AppPreference.getString("targetDuration", getActivity()).equals("null")  ){
            String[] durationArr = AppPreference.getString("targetDuration", getActivity()).split("@");
            int duration = Integer.parseInt(durationArr[0]);
            if (duration<=9) {
                spinnerDuration.setSelection(duration);
            }
        }

        // The commitment can be stored as plain English text, matched against enCommitmentArr, or
        // as "position@text", from which only the position is used.
        String commitLevel = AppPreference.getString("commitmentLevel", getActivity());
        if (commitLevel != null && !commitLevel.equals("null")) {
            if (!commitLevel.contains("@")) {
                for (int i = 0;i<enCommitmentArr.length;i++) {
                    if (enCommitmentArr[i].equals(commitLevel)) {
                        spinnerCommit.setSelection(i);
                        break;
                    }
                }
            } else {
                String[] commitLevelArr = AppPreference.getString("commitmentLevel", getActivity()).split("@");
                int commitLvl = Integer.parseInt(commitLevelArr[0]);
                spinnerCommit.setSelection(commitLvl);
            }
        }

        if( AppPreference.getString("weightTarget", getActivity()) != null &&
                !AppPreference.getString("weightTarget", getActivity()).equals("null")  ){
            // Setting the text fires afterTextChanged, which writes the same value back to
            // preferences.
            edtTarget.setText(AppPreference.getString("weightTarget", getActivity()));
        }

        // Waits for layout so that lv1.getX() and lv2.getX() return real positions. The listener
        // removes itself, so the indicator is placed only once.
        rlCurrentBmiIndicator.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rlCurrentBmiIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Rounds to one decimal with Locale.US so that Float.valueOf can parse the
                        // dot. Float.valueOf ignores the trailing separator from %n. The rounding
                        // is what lets the exact 18.5 and 24.9 checks match, for example 24.94
                        // becomes 24.9.
                        interpretBMI(Float.valueOf(String.format(Locale.US, "%.1f%n", userCurBmi)));
                    }
                });


        return view;
    }

    /**
     * The height string is read as "feet.inches" and turned into metres. For "5.8": 5×0.3048 +
     * 8×0.0254 = 1.7272 m, and 70 kg / 1.7272² ≈ 23.5. "5.1" means 1 inch, while ten inches is
     * written "5.10".
     */
    public final float calculateBMI(double weight, String height) {

        String[] arr = height.split("\\.");
        float ft = (float) (Float.parseFloat(arr[0]) * 0.3048);
        float in = (float) (Float.parseFloat(arr[1]) * 0.0254);
        float mHeight = ft+in;
        calMinWeight(mHeight);
        calMaxWeight(mHeight);
        float computedBmi = (float) ( weight / (mHeight * mHeight ));

        return computedBmi;
    }

    /**
     * Places the indicator relative to lv1 (the 18.5 mark) and lv2 (the 24.9 mark), with more
     * pixels per BMI unit near the marks. Below 18.5 it moves left of lv1, between the marks it
     * moves left of lv2, and above 24.9 it moves right of lv2.
     */
    public final void interpretBMI(float computedBMI) {

        if (computedBMI == 18.5f ){
            float pos = lv2.getX();
            sep1.setGravity(Gravity.LEFT);
            rlCurrentBmiIndicator.setX((pos));
            return;
        } else if (computedBMI == 24.9f){
            float pos = lv2.getX();
            float offset = 18f;
            sep1.setGravity(Gravity.LEFT);
            rlCurrentBmiIndicator.setX((pos+offset));
            return;

        }

        // A BMI of 0 (no data) lands here: diff 18.5 × 10 puts the indicator 185 px left of lv1.
        // For 17.0: diff 1.5 × 15 = 22.5 px left.
        if (computedBMI < 18.5) {
            float diff = (float)( 18.5-computedBMI);

            float mOffset ;
            if (diff <=2) {
                mOffset = diff * 15.0f;
            } else {
                mOffset = diff * 10.0f;
            }
            float pos = lv1.getX()-mOffset;
            sep1.setGravity(Gravity.LEFT);
            rlCurrentBmiIndicator.setX((pos));
        } else if (computedBMI>18.5 && computedBMI<24.9) {
            // For 22.0: diff 2.9 × 20 = 58 px left of lv2.
            float diff = (float)(24.9-computedBMI);
            float mOffset ;
            if (diff <= 3) {
                mOffset = diff * 20.0f;
            } else {
                mOffset = diff * 10.0f;
            }
            float pos = lv2.getX()-mOffset;
            sep1.setGravity(Gravity.LEFT);
            rlCurrentBmiIndicator.setX((pos));

        } else if (computedBMI>24.9) { // overweight
            // For 27.4: diff 2.5 × 20 puts it 50 px right of lv2. This else-if branch is reached
            // only when diff is 7 up to 10, because smaller values are caught first.
            float diff = (float)(computedBMI-24.9);
            float mOffset ;
            float position = lv2.getX();
            if (diff< 0.5) {
                mOffset = diff * 100;
                position+=mOffset;
            } else if (diff < 1) {
                mOffset = diff * 50;
                position+=mOffset;
            } else if(diff<3){
                mOffset = diff * 20;
                position+=mOffset;
            } else if ( diff > 3 && diff < 7) {
                mOffset = diff * 10;
                position+=mOffset;
            } else if ( diff > 3 && diff < 10) {
                mOffset = diff * 7;
                position+=mOffset;
            } else if ( diff >= 10) {

                // At 10 or more above 24.9, the separator is reset to 1 px wide and height75 tall.
                // The indicator is then pinned to the screen width minus 400 px, or minus 200 px
                // on screens 800 px wide or narrower.
                LinearLayout.LayoutParams params = new
                        LinearLayout.LayoutParams(1, (int) getActivity().getResources()
                        .getDimension(R.dimen.height75));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                sep1.setLayoutParams(params);

                int screenSize = getActivity().getResources().getDisplayMetrics().widthPixels;
                if (screenSize > 800) {
                    position = screenSize-400;
                } else {
                    position = screenSize-200;
                }

            }

            rlCurrentBmiIndicator.setX(position);

        }

    }


    /**
     * Shows the progress dialog, runs Utility.syncWizardAnswers off the main thread, then
     * dismisses the dialog and opens the end screen.
     */
    public class SyncWizard extends AsyncTask<Void,Void,Void>{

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

            if ( pd.isShowing() ) {
                pd.dismiss();
            }
            super.onPostExecute(aVoid);
            wizard = null;
            launchFragments();
        }
    }

    /**
     * The lowest healthy weight is 18.5 × height². For 1.7272 m: 2.983 × 18.5 ≈ 55.2, shown
     * truncated as "55".
     */
    public final void calMinWeight(float mHeight) {

        float minWeight = (mHeight*mHeight)*18.5f;
        Log.d("Low weight= ", " Low weight= "+minWeight);

        tvMinWeight.setText((int)minWeight+"");

    }

    /**
     * The highest healthy weight is 24.9 × height², ≈ 74.3 for 1.7272 m, shown as "74".
     */
    public final void calMaxWeight(float mHeight) {

        float maxWeight = (mHeight*mHeight)*24.9f;
        Log.d("Max weight= ", " Max weight= "+maxWeight);

        tvMaxWeight.setText((int)maxWeight+"");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                // Back replaces this step with WizardFragment6 and adds the move to the back
                // stack.
                WizardFragment6 medicalFragment = new WizardFragment6();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container,
                        medicalFragment, "wizard6").addToBackStack(null).commit();
                break;
            case R.id.btn_next:
                String edtVal = edtTarget.getText().toString();
                String strTargetDuration = enTargetDurationArr[spinnerDuration.getSelectedItemPosition()];
                // Both values are English strings taken by the selected position, so the checks
                // below don't depend on the UI language.
                String strCommitValue = enCommitmentArr[spinnerCommit.getSelectedItemPosition()];

                // Written before any check, so even a rejected tap changes current_wizard.
                AppPreference.putInt("current_wizard",1, getActivity());

                float mTargetWeight = 0;

                // Text that can't be parsed becomes 0, which then fails the 30–200 check below.
                if( !edtVal.equals("") ) {
                    try {
                        mTargetWeight = Float.parseFloat(edtVal);
                    } catch (NumberFormatException e) {
                        mTargetWeight = 0;
                    }
                }


                // The checks run in order and only the first failure shows a message: empty
                // target, commitment placeholder, duration "Select", then the range. For example,
                // "25" gets past the first three and fails the range check.
                if (edtVal.equals("")) {
                  Toast.makeText(getActivity(), getString(R.string.please_enter_your_target_weight), Toast.LENGTH_SHORT).show();
                }
               else  if (strCommitValue.equals("") || strCommitValue.equals(LocaleHelper.setLocale(getContext(), "en").getString(R.string.select_one))) {
                    Toast.makeText(getActivity(),"Please select one commitment.",Toast.LENGTH_SHORT).show();

                }else if (strTargetDuration.equals("") || strTargetDuration.equals("Select")) {
                    Toast.makeText(getActivity(),"Please select target duration.",Toast.LENGTH_SHORT).show();
                } else if (mTargetWeight<30 || mTargetWeight>200) {
                    Toast.makeText(getActivity(),getString(R.string.target_weight_should_be_between_30_to_200),Toast.LENGTH_SHORT).show();
                } else {
                    AppPreference.putInt("wizard_completed",7, getActivity());
                    AppPreference.putInt("wizard_completed_to_be_sent",7,getActivity());

                    if ( wizard == null ) {
                        Log.d("SyncWizard ","SyncWizard was null");
                        wizard = new SyncWizard();
                    }

                    if ( !Utility.isOffline(getActivity()) ) {
                        // Guards against taps while the task is running, because executing the
                        // same task a second time throws.
                        if( wizard.getStatus() != AsyncTask.Status.RUNNING) {
                            Log.d("SyncWizard ","SyncWizard");
                            wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Offline, a flag is saved for a later sync and the end screen opens at
                        // once.
                        AppPreference.putBoolean("sync_wizard",true,getActivity());
                        launchFragments();
                    }

                }
                break;
        }
    }

    /**
     * Builds the end screen with the title and message from msgForWizardComplete. It is also
     * called from onPostExecute, possibly after the state is saved or the fragment is detached.
     * The null check and commitAllowingStateLoss cover those cases.
     */
    public final void launchFragments() {
        Fragment wEnd = new FragmentWizardEnd();
        Bundle bundle = new Bundle();
        msgForWizardComplete(bundle);
        wEnd.setArguments(bundle);
        if(getActivity()!=null)
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container,
                    wEnd, "wizardEnd").addToBackStack(null)
                    .commitAllowingStateLoss();
    }

    /**
     * If the stored wizard_no_fromm_server equals 7, the bundle gets the "done" title and message;
     * any other value gets the "patience" texts. Exceptions are only logged, so the bundle may be
     * left partly filled.
     */
    public final void msgForWizardComplete(Bundle bundle){

        try {
            if(getActivity() != null){
                if (AppPreference.getInt("wizard_no_fromm_server",getActivity()) != 7) {
                    bundle.putString("title",getString(R.string.patience_thanks));
                    bundle.putString("msg",getString(R.string.patience_text));
                } else {
                    bundle.putString("title",getResources().getString(R.string.done_new));
                    bundle.putString("msg",getResources().getString(R.string.thanks_for_your_time));
                }
                if(getActivity() instanceof WizardActivity) {
                    ((WizardActivity) getActivity()).setToolBarTitle(getResources().getString(R.string.thanks));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the choice as "position@EnglishText", the format onCreateView parses back.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spin = (Spinner)parent;

        if (spin==spinnerDuration) {

            AppPreference.putString("targetDuration", position+"@"+enTargetDurationArr[spinnerDuration
                    .getSelectedItemPosition()], getActivity());

        } else if (spin==spinnerCommit) {

            AppPreference.putString("commitmentLevel",position+"@"+ enCommitmentArr[spinnerCommit
                    .getSelectedItemPosition()], getActivity());

        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every edit is saved as raw text, including an empty string.
     */
    @Override
    public void afterTextChanged(Editable s) {

        AppPreference.putString("weightTarget",s.toString(),getActivity());
    }

    /**
     * The closed spinner shows 14sp text in the spinner text color. The dropdown rows have a white
     * background, 16sp half-black text and left, vertically centered gravity.
     */
    public final ArrayAdapter<String> customizeSpinner(String arr[]) {

        return new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item,arr) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = ((TextView) v);
                tv.setTextSize(14);
                tv.setTextColor(getResources().getColorStateList(R.color.spinner_text_color));
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                v.setBackgroundColor(Color.WHITE);

                TextView tv = ((TextView) v);
                tv.setTextColor(getResources().getColorStateList(R.color.half_black));
                tv.setTextSize(16);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                return v;
            }
        };

    }
    /**
     * Orders records by ascending date; onCreateView relies on the latest date being last.
     */
    public class dateComparator implements Comparator<WeightRecord> {

        @Override
        public int compare(WeightRecord left, WeightRecord right) {
            return left.date.compareTo(right.date);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WizardFragment7");
    }
}
