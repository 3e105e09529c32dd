/*
 * Fifth step of a setup wizard that collects diet type, cooking, cuisine and alcohol preferences,
 * daily water intake, dislikes and allergies. onCreateView fills the spinners with localized
 * labels, then restores earlier answers from AppPreference, matching saved values against English
 * copies of the same arrays. From then on every spinner change and every edit in the focused text
 * field is written straight back to AppPreference. Next checks the three required spinners and
 * then either runs SyncWizard, which calls Utility.syncWizardAnswers and opens WizardFragment6,
 * or, when offline, sets the "sync_wizard" flag and opens WizardFragment6 at once.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.TextDrawable;
import com.jalvotia.utils.Utility;

public class WizardFragment5 extends Fragment implements View.OnClickListener,AdapterView.OnItemSelectedListener,TextWatcher,View.OnFocusChangeListener
{

    /**
     * English versions of the four spinner arrays, read from the same resources, so entry i here
     * matches entry i on screen; saved preferences use these labels, so restoring works whatever
     * the display language.
     */
    public String [] enDietTypeArr,enCookingArr,enCuisineArr,enAlcoholArr;

    /**
     * Shown by SyncWizard before its background work and dismissed when that work ends.
     */
    public ProgressDialog pd;

    /**
     * Created on the first valid Next and set back to null in onPostExecute, so each later Next
     * builds a new task, since an AsyncTask instance can be executed only once.
     */
    public SyncWizard wizard;

    public Spinner spinnerCuisine,spinnerDiet,spinnerCooking,spinnerAlcohol;

   public EditText edtDislike,edtAllergy;

    /**
     * Which text field last gained focus (0 none, 1 water intake, 2 dislikes, 3 allergies);
     * onFocusChange sets it and afterTextChanged reads it to choose the preference key.
     */
    public int edtFocusIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_wizard5,container,false);

        Utility.hideKeyboard(getActivity());

        pd=new ProgressDialog(getActivity());
        pd.setMessage("Please wait");

        // Starting at 0 means the restoring setText calls below fire afterTextChanged without
        // writing anything back.
        edtFocusIndex=0;

        if(getActivity() instanceof WizardActivity)
            ((WizardActivity)getActivity()).setToolBarTitle(Utility.setWizardText(5));

        AppPreference.putInt("current_wizard",6,getActivity());

        TextView btnNext,btnBack,txtDiet,tvCookingPrefs,tvCuisinePrefs;

        EditText edtWaterIntake;

        btnNext=(TextView) rootView.findViewById(R.id.btn_next);
        btnBack=(TextView) rootView.findViewById(R.id.btn_back);

        txtDiet=(TextView)rootView.findViewById(R.id.tv_diet);
        tvCookingPrefs=(TextView)rootView.findViewById(R.id.tv_cooking_prefs);
        tvCuisinePrefs=(TextView)rootView.findViewById(R.id.tv_cuisine_prefs);


        spinnerDiet=(Spinner)rootView.findViewById(R.id.spinner_diet);
        spinnerCooking=(Spinner)rootView.findViewById(R.id.spinner_cooking);
        spinnerCuisine=(Spinner)rootView.findViewById(R.id.spinner_cuisine);
        spinnerAlcohol=(Spinner)rootView.findViewById(R.id.spinner_alcohol);

        edtWaterIntake=(EditText)rootView.findViewById(R.id.edt_water_intake);
        edtDislike=(EditText)rootView.findViewById(R.id.edt_dislikes);
        edtAllergy=(EditText)rootView.findViewById(R.id.edt_allergy);


        String[] dietTypeArr,cookingPrefsArr,cuisineArr,alcoholArr;

        dietTypeArr=getResources().getStringArray(R.array.diet_type_items);
        ArrayAdapter<String> dietAdapter= customizeSpinner(dietTypeArr);

        cookingPrefsArr=getResources().getStringArray(R.array.cooking_prefs_arr);
        ArrayAdapter<String> cookingAdapter= customizeSpinner(cookingPrefsArr);

        cuisineArr=getResources().getStringArray(R.array.cuisine_prefs_arr);
        ArrayAdapter<String> cuisineAdapter= customizeSpinner(cuisineArr);

        alcoholArr=getResources().getStringArray(R.array.alcohol_arr);
        ArrayAdapter<String> alcoholAdapter= customizeSpinner(alcoholArr);

        // The same four arrays are read through the context returned for "en", giving labels
        // aligned by index with the localized arrays loaded above.
        Context contextEnglish=LocaleHelper.setLocale(getContext(),"en");
        enDietTypeArr=contextEnglish.getResources().getStringArray(R.array.diet_type_items);
        enCookingArr=contextEnglish.getResources().getStringArray(R.array.cooking_prefs_arr);
        enCuisineArr=contextEnglish.getResources().getStringArray(R.array.cuisine_prefs_arr);
        enAlcoholArr=contextEnglish.getResources().getStringArray(R.array.alcohol_arr);


        txtDiet.setText(Utility.getAsteriskIcon(getString(R.string.diet_type)));
        tvCookingPrefs.setText(Utility.getAsteriskIcon(getString(R.string.cooking_prefers)));
        tvCuisinePrefs.setText(Utility.getAsteriskIcon(getString(R.string.cuisine_prefers)));


        spinnerDiet.setAdapter(dietAdapter);
        spinnerCooking.setAdapter(cookingAdapter);
        spinnerCuisine.setAdapter(cuisineAdapter);
        spinnerAlcohol.setAdapter(alcoholAdapter);



        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        spinnerDiet.setOnItemSelectedListener(this);
        spinnerCooking.setOnItemSelectedListener(this);
        spinnerCuisine.setOnItemSelectedListener(this);
        spinnerAlcohol.setOnItemSelectedListener(this);

        edtWaterIntake.addTextChangedListener(this);
        edtDislike.addTextChangedListener(this);
        edtAllergy.addTextChangedListener(this);

        edtWaterIntake.setOnFocusChangeListener(this);
        edtDislike.setOnFocusChangeListener(this);
        edtAllergy.setOnFocusChangeListener(this);

        // Draws the "lts." unit text at the right end of the water intake field.
        edtWaterIntake.setCompoundDrawablesWithIntrinsicBounds(null,null,new TextDrawable("lts.", Paint.Align.RIGHT),null);



        // A saved diet value can be absent, the literal "null", a server enum name without "@", or
        // "position@label" as written by onItemSelected. Enum names are first mapped to their
        // English labels, for example "EGGETARIAN" becomes "Vegetarian + Egg", whose index in
        // enDietTypeArr is then selected; a value that matches no entry leaves the selection
        // unchanged.
        String isDietChanged=AppPreference.getString("dietType",getActivity());
        if(isDietChanged!=null&&!isDietChanged.equals("null"))
        {

            if(!isDietChanged.contains("@"))
            {// value from server: map server enum names to English labels

                String dtList;

                if(isDietChanged.equalsIgnoreCase("VEGAN_NON_DAIRY"))
                    dtList="Vegan(Non-dairy)";
                else if(isDietChanged.equalsIgnoreCase("EGGETARIAN"))
                    dtList="Vegetarian + Egg";
                else if(isDietChanged.equalsIgnoreCase("NON_VEGETARIAN"))
                    dtList="Non-vegetarian";
                else
                    dtList=isDietChanged;

                for(int i = 0; i< enDietTypeArr.length; i++)
                {
                    if(enDietTypeArr[i].equalsIgnoreCase(dtList))
                    {
                        spinnerDiet.setSelection(i);
                        break;
                    }
                }
            }
            else
            {
                // For "3@Non-vegetarian" the split gives "3", so position 3 is selected;
                // Integer.parseInt throws if the part before "@" is not a number.
                String[] dietArr=isDietChanged.split("@");
                spinnerDiet.setSelection(Integer.parseInt(dietArr[0]));

            }
        }

        // First cuisine pass: maps the two server enum names to their labels (for example "KANNAD"
        // to "KANNADA") and selects the matching English entry.
        String isCuisineChanged=AppPreference.getString("cuisine",getActivity());
        if(isCuisineChanged!=null&&!isCuisineChanged.equals("null"))
        {
            String cuisineList;

            if(isCuisineChanged.equalsIgnoreCase("WESTERN_SLASH_CONTINENTAL"))
                cuisineList="WESTERN/CONTINENTAL";
            else if(isCuisineChanged.equalsIgnoreCase("KANNAD"))
                cuisineList="KANNADA";
            else
                cuisineList=isCuisineChanged;

            for(int i=0;i< enCuisineArr.length;i++)
            {
                if(enCuisineArr[i].equalsIgnoreCase(cuisineList))
                {
                    spinnerCuisine.setSelection(i);
                    break;
                }

            }

        }

        // Cooking values are compared unchanged when they have no "@"; values with "@" restore the
        // stored position.
        String isCookingPrefsChanged=AppPreference.getString("cookingPreferences",getActivity());
        if(isCookingPrefsChanged!=null&&!isCookingPrefsChanged.equals("null"))
        {
            if(!isCookingPrefsChanged.contains("@"))
            {

                for(int i=0;i< enCookingArr.length;i++)
                {

                    if(enCookingArr[i].equalsIgnoreCase(isCookingPrefsChanged))
                    {
                        spinnerCooking.setSelection(i);
                        break;
                    }

                }
            }
            else
            {
                String[] cookingArr=isCookingPrefsChanged.split("@");
                spinnerCooking.setSelection(Integer.parseInt(cookingArr[0]));

            }
        }

        // Second cuisine pass on the same stored value: it compares the raw string with no enum
        // mapping, so a value it cannot match keeps the selection made by the first pass. Since
        // onItemSelected saves cuisine without a position, the "@" branch only applies to values
        // containing "@".
        String isCuisineChanged2=AppPreference.getString("cuisine",getActivity());
        if(isCuisineChanged2!=null&&!isCuisineChanged2.equals("null"))
        {

            if(!isCuisineChanged2.contains("@"))
            {
                for (int i=0;i< enCuisineArr.length;i++)
                {
                    if (enCuisineArr[i].equalsIgnoreCase(isCuisineChanged2)) {
                        spinnerCuisine.setSelection(i);
                        break;
                    }
                }

            }
            else
            {
                String[] cuisineArray=isCuisineChanged2.split("@");
                spinnerCuisine.setSelection(Integer.parseInt(cuisineArray[0]));

            }

        }

        // Alcohol uses the same two formats as cooking: a plain label to search for, or a position
        // before "@".
        String isAlcoholChanged=AppPreference.getString("alcohol",getActivity());
        if(isAlcoholChanged!=null&&!isAlcoholChanged.equals("null"))
        {
            if(!isAlcoholChanged.contains("@"))
            {
                for(int i=0;i< enAlcoholArr.length;i++)
                {

                    if(enAlcoholArr[i].equalsIgnoreCase(isAlcoholChanged))
                    {
                        spinnerAlcohol.setSelection(i);
                        break;
                    }

                }

            }
            else
            {
                String[] alcoholArray=isAlcoholChanged.split("@");
                spinnerAlcohol.setSelection(Integer.parseInt(alcoholArray[0]));

            }
        }

        // Text fields are filled only when a real value is stored. Spinner listeners are already
        // attached, so once the spinners are laid out their current selection reaches
        // onItemSelected and is saved again in its own format.
        if(AppPreference.getString("waterIntakeDaily", getActivity())!=null&& !AppPreference.getString("waterIntakeDaily",getActivity()).equals("null")) {
            edtWaterIntake.setText(AppPreference.getString("waterIntakeDaily",getActivity()));
        }
        if(AppPreference.getString("dislikes",getActivity())!=null&&!AppPreference.getString("dislikes",getActivity()).equals("null")) {
            edtDislike.setText(AppPreference.getString("dislikes",getActivity()));
        }
        if (AppPreference.getString("allergies", getActivity())!=null&&!AppPreference.getString("allergies", getActivity()).equals("null")) {
            edtAllergy.setText(AppPreference.getString("allergies", getActivity()));
        }


       return rootView;

    }

    @Override
    public void onClick(View view)
    {
        WizardFragment4 w4;
        switch (view.getId())
        {
            // Back replaces this step with WizardFragment4 and adds the change to the back stack.
            case R.id.btn_back:
                w4=new WizardFragment4();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, w4, "wizard4").addToBackStack(null)
                        .commit();
                break;

            case R.id.btn_next:

                // Records 7 under "wizard_completed_to_be_sent" only when "wizard_no_fromm_server"
                // is already 7, and 6 otherwise.
                int isAfterOk = AppPreference.getInt("wizard_no_fromm_server",getActivity());
                if(isAfterOk!=7)
                    AppPreference.putInt("wizard_completed_to_be_sent" ,6,getActivity() );
                else
                    AppPreference.putInt("wizard_completed_to_be_sent" ,7,getActivity() );


                // These are the localized display strings, so they are compared with
                // getString(R.string.select_one) in the current language, not with the English
                // arrays.
                String dietTypeSelected=spinnerDiet.getSelectedItem().toString();

                String cookingPrefsSelected=spinnerCooking.getSelectedItem().toString();
                String cuisinePrefsSelected=spinnerCuisine.getSelectedItem().toString();

                // Dislikes and allergies are saved before validation, so they are kept even when a
                // required spinner below is still unset.
                AppPreference.putString("dislikes",edtDislike.getText().toString(),getActivity());
                AppPreference.putString("allergies", edtAllergy.getText().toString(), getActivity());

                // Checks run in order diet, cooking, cuisine, and only the first failure shows a
                // toast. Alcohol and water intake are not required.
                if (dietTypeSelected.equals("") || dietTypeSelected.equals(getString(R.string.select_one))) {
                    Toast.makeText(getActivity(), "Diet type is mandatory", Toast.LENGTH_SHORT).show();
                } else if (cookingPrefsSelected.equals("") || cookingPrefsSelected.equals(getString(R.string.select_one))) {
                    Toast.makeText(getActivity(), "Cooking preference is mandatory", Toast.LENGTH_SHORT).show();
                } else if (cuisinePrefsSelected.equals("") || cuisinePrefsSelected.equals(getString(R.string.select_one))) {
                    Toast.makeText(getActivity(), "Cuisine preference is mandatory", Toast.LENGTH_SHORT).show();
                } else {
                    // Stops further text events from being stored until one of the fields gains
                    // focus again; a failed check above keeps the focused field saving its edits.
                    edtFocusIndex=0;

                    // wizard is null on the first valid Next and after every finished sync, since
                    // onPostExecute resets it.
                    if (wizard == null) {

                        Log.d("SyncWizard ", "SyncWizard was null");
                        wizard = new SyncWizard();
                    }

                    if (!Utility.isOffline(getActivity())) {
                        // While the task is running, a further tap on Next starts nothing new.
                        if (wizard.getStatus() != AsyncTask.Status.RUNNING) {
                            Log.d("SyncWizard ", "SyncWizard");
                            wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // When offline, the flag is stored and the user moves to the next step
                        // without a sync.
                        AppPreference.putBoolean("sync_wizard", true, getActivity());
                        launchFragments();
                    }
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // The spinner is identified by reference, and i equals spin.getSelectedItemPosition()
        // here. For example, picking position 2 in the diet spinner stores "2@" followed by
        // enDietTypeArr[2].
        Spinner spin = (Spinner) adapterView;

        // stored as "<position>@<English label>" (cuisine stores only the label)
        if(spin==spinnerDiet)
            AppPreference.putString("dietType", i+"@"+ enDietTypeArr[spin.getSelectedItemPosition()], getActivity());
        else if(spin==spinnerCooking)
            AppPreference.putString("cookingPreferences", i+"@"+ enCookingArr[spin.getSelectedItemPosition()], getActivity());
        else if(spin==spinnerAlcohol)
            AppPreference.putString("alcohol", i+"@"+ enAlcoholArr[spin.getSelectedItemPosition()], getActivity());
        else if(spin==spinnerCuisine)
            AppPreference.putString("cuisine", enCuisineArr[spin.getSelectedItemPosition()], getActivity());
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

        // Case 0 skips writing, because no field has been focused since the view was created or
        // since Next passed its checks.
        switch (edtFocusIndex)
        {
            case 0:
                break;
            case 1:
                // Water intake is saved only here, as the user types, and not again on Next.
                AppPreference.putString("waterIntakeDaily",editable.toString(),getActivity());
                break;
            case 2:
                AppPreference.putString("dislikes",editable.toString(),getActivity());
                break;
            case 3:
                AppPreference.putString("allergies", editable.toString(), getActivity());
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {

        // Only gaining focus changes the index, so after focus leaves a field the index still
        // names the last focused field until another one gains focus.
        if(b)
        {
            switch (view.getId())
            {
                case R.id.edt_water_intake:
                    edtFocusIndex=1;
                    break;
                case R.id.edt_dislikes:
                    edtFocusIndex=2;
                    break;
                case R.id.edt_allergy:
                    edtFocusIndex=3;
                    break;
            }

        }
    }

    /**
     * Builds an adapter whose closed view shows 14sp text in the spinner_text_color color list and
     * whose drop-down rows show 16sp half_black text, left-aligned and vertically centered on
     * white. Both overrides cast the row to TextView, which relies on the root of
     * android.R.layout.simple_spinner_dropdown_item being a text view.
     */
    public final ArrayAdapter<String> customizeSpinner(String[] items)
    {
        ArrayAdapter<String> adapter = new  ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, items) {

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

        return adapter;
    }

    /**
     * Replaces the container with WizardFragment6 and adds it to the back stack.
     * commitAllowingStateLoss lets the commit go through when SyncWizard finishes after the
     * activity has saved its state. Any exception, including a null getActivity() after the
     * fragment is detached, is only printed.
     */
    public final void launchFragments() {


        WizardFragment6 wizardFragment6=new WizardFragment6();
        try {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container,wizardFragment6, "wizard6").addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name every time the fragment resumes.
        Utility.setScreenName("WizardFragment5");
    }

    /**
     * onPreExecute shows the progress dialog and onPostExecute hides it, both on the UI thread.
     * doInBackground runs the sync on a THREAD_POOL_EXECUTOR thread. Only after the sync ends does
     * the task move on to WizardFragment6.
     */
    public class SyncWizard extends AsyncTask<Void,Void,Void>
    {

        /**
         * Private, so only the enclosing fragment can create the task.
         */
        private SyncWizard() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        @Override
        public Void doInBackground(Void... voids) {

            Utility.syncWizardAnswers(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            // The check stops dismiss being called on a dialog that is not showing.
            if(pd.isShowing()) {
                pd.dismiss();
            }

            super.onPostExecute(aVoid);

            // Clearing the field lets the next valid Next create a new task, since this one has
            // finished and cannot run again.
            wizard=null;
            launchFragments();
        }
    }
}
