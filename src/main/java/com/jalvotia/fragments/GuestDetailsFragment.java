/*
 * Collects weight and height (picked from a spinner of feet-and-inch labels) during the wizard,
 * saves them to AppPreference, sends them as MainController action 132, then opens
 * WelcomeBmiFragment. onCreateView fills the weight box and spinner from saved preferences through
 * setHeight. onItemSelected keeps hFt, hIn and heInCm in step with the spinner, and getBMIDetails
 * validates the input and saves those values. UIHandler stores the raw reply to action 132 under
 * "bmidetails". onStart hides the WizardActivity toolbar and onStop refills it with a newly
 * inflated toolbar layout.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GuestDetailsFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    public Spinner spinnerHeight;
    public EditText edtWeight;
    public Context context;
    /**
     * Feet and inch digits taken from the selected spinner label, plus the height in centimetres
     * computed from them; onItemSelected writes them and getBMIDetails reads them.
     */
    public String hFt,hIn;
    public float heInCm;
    public UIHandler uiHandler;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate(R.layout.fragment_guest_details, container, false);
        try {
            context = getContext();
            uiHandler = new UIHandler();
            edtWeight = rootView.findViewById(R.id.weight);
            TextView txtViewBMI = rootView.findViewById(R.id.view_bmi_text_view);
            spinnerHeight = rootView.findViewById(R.id.spinner_height);
            spinnerHeight.setOnItemSelectedListener(this);

            String weight = AppPreference.getString("weight", context);
            // A missing or empty value, or the literal text "null", leaves the weight box empty.
            if ( weight != null && !weight.equals("null") && !weight.equals("")) {
                edtWeight.setText(weight);
            }

            String[] heightArr = getResources().getStringArray(R.array.height_arr);
            ArrayAdapter<String> heightAdapter = customizeSpinner(heightArr);
            spinnerHeight.setAdapter(heightAdapter);
            // Row 12 is only a default; setHeight may replace it with a row taken from saved data.
            spinnerHeight.setSelection(12);
            setHeight(heightArr);

            txtViewBMI.setOnClickListener(v -> getBMIDetails());
            OnBackPressedCallback callback   = new OnBackPressedCallback(true ) {
                @Override
                public void handleOnBackPressed() {
                    requireActivity().finish();
                }
            };
            // Back on this screen finishes the whole activity; the callback is removed with the
            // view lifecycle.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return rootView;
    }

    public final ArrayAdapter<String> customizeSpinner(String[] items) {
        // One item layout serves both the closed spinner and its dropdown: the closed view uses
        // 18sp half_black text, and dropdown rows use black text on white, left-aligned.
        return new ArrayAdapter<String>(context,  android.R.layout.simple_spinner_dropdown_item,items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setTextSize(18f);
                tv.setTextColor(getResources().getColorStateList(R.color.half_black));
                return v;
            }
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                view.setBackgroundColor(Color.WHITE);
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColorStateList(R.color.Black));
                tv.setTextSize(18f);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                return view;
            }
        };
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        try {
            Spinner spinner = (Spinner) parent;
            // Child 0 is the closed spinner's displayed view; turning it black overrides the
            // half_black set in getView.
            if (parent.getChildAt(0) != null) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
            }
            if (spinner == spinnerHeight) {
                // The index is saved so setHeight can fall back to it when no height is stored.
                AppPreference.putInt("spinner_height", pos,context);
                String height = spinner.getSelectedItem().toString();
                // The first character of the first token is the feet digit. The inches are two
                // characters when the second token is four long, such as "10in", and one character
                // otherwise. For example, "5ft 10in" gives 5×30.48 + 10×2.54 = 177.8 cm. A label
                // with no space, such as "6ft", gives 0 inches and 182.88 cm. A label containing
                // "S" leaves the previous values unchanged.
                if (height.contains(" ")) {
                    String[] feetArr = height.split(" ");
                    hFt = String.valueOf(feetArr[0].charAt(0));
                    if ( feetArr[1].length() == 4) {
                        hIn = feetArr[1].substring(0, 2);
                    } else {
                        hIn = String.valueOf(feetArr[1].charAt(0));
                    }
                    heInCm = (float) (Float.parseFloat(hFt) * 30.48) + (float) (Float.parseFloat(hIn) * 2.54);
                }else if(!height.contains("S")){
                    hFt = String.valueOf(height.charAt(0));
                    hIn = "0";
                    heInCm = (float) (Float.parseFloat(hFt) * 30.48) + (float) (Float.parseFloat(hIn) * 2.54);
                }


            }
        } catch (Exception e) {
            // A parse failure is only printed, so hFt, hIn and heInCm keep their earlier values.
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The reply is stored unparsed, and only while the fragment still has an activity.
            if (msg.what == 132) {
                if (getActivity() != null) {
                    Bundle bundle = msg.getData();
                    String result = bundle.getString("data");
                    AppPreference.putString("bmidetails", result, context);
                }
            }
        }
    }

    /**
     * Picks the spinner row from saved data in this order: a non-zero "heightInCm"; otherwise the
     * "height" text; otherwise a saved "spinner_height" index other than -1; otherwise row 12. The
     * first label equal to the built text, ignoring case, is selected; if none matches, the
     * current row stays.
     */
    public final void setHeight(String[] heightArray) {
        double totalHeightCm = AppPreference.getFloat("heightInCm", context);
        if ( totalHeightCm != 0) {
            // centimetres to feet
            float heightInFeet = (float) (totalHeightCm * 0.0328084);

            // Inches are rounded half up. For example, 170 cm is 5.577 ft, which gives feet 5 and
            // 6.93 inches, rounded up to 7, so the text is "5ft 7in".
            int feet = (int) heightInFeet;
            float remainingInches = (heightInFeet-feet)*12;
            int inches = (int) remainingInches;

            double decimalPart = remainingInches - inches;
            if (decimalPart >= 0.5) {
                inches += 1;
            }

            String result;
            // Zero inches produce a feet-only label such as "6ft".
            if (remainingInches > 0.0f && inches > 0) {
                result = feet+"ft"+" "+inches+"in";
            } else {
                result = feet+"ft";
            }
            for (int i = 0; i < heightArray.length; i++) {
                if (result.equalsIgnoreCase(heightArray[i])) {
                    spinnerHeight.setSelection(i);
                    break;
                }
            }
        } else {
            String height = AppPreference.getString("height", context);
            if (height  != null && !height.equals("null") && !height.equals("")) {
                // "height" holds feet and inches joined by a dot, as getBMIDetails writes it (for
                // example "5.10" or "5.7"). Text not in digit-dot-digit form goes through
                // Float.parseFloat, so "5" becomes "5.0".
                String result = height.trim().matches("\\d+\\.\\d+") ? height.trim() : String.valueOf(Float.parseFloat(height));
                String[] heightArr = result.split("\\.");
                // Worked cases: "5.10" gives "5ft 10in", because "10" is exempt from dropping its
                // trailing zero; "5.70" drops the zero and gives "5ft 7in"; "5.7" gives "5ft 7in";
                // "5.0" gives "5ft".
                if (heightArr[1] !=null && heightArr[1].length() >= 2) {
                    String heightString = heightArr[1].substring(0,2);
                    if (heightString.trim().charAt(1) == '0' && !heightString.equals("10")) {
                        result = heightArr[0]+"ft"+" "+heightString.trim().charAt(0)+"in";
                    } else {
                        result = heightArr[0]+"ft"+" "+heightString+"in";
                    }

                } else {
                    if (!Objects.requireNonNull(heightArr[1]).equals("0")) {
                        result = heightArr[0]+"ft"+" "+heightArr[1]+"in";

                    }else{
                        result = heightArr[0]+"ft";

                    }
                }

                for (int i = 0; i < heightArray.length; i++) {
                    if (result.equalsIgnoreCase(heightArray[i])) {
                        spinnerHeight.setSelection(i);
                        break;
                    }
                }
            } else {
                // A stored index of -1 falls back to row 12.
                if (AppPreference.getInt("spinner_height", context) != -1) {
                    spinnerHeight.setSelection(AppPreference.getInt("spinner_height",context));
                } else {
                    spinnerHeight.setSelection(12);
                }
            }
        }
    }

    /**
     * Checks in this order: the height label must not be empty or "Select", the weight must not be
     * empty, and the weight must be between 30 and 220 inclusive. A lone "." is read as 0, so it
     * fails the range check. Only when all checks pass is anything saved, sent or navigated.
     */
    public final void getBMIDetails() {
        float weight = 0.0f;
        String getHeight = spinnerHeight.getSelectedItem().toString();
        String getWeight = edtWeight.getText().toString();
        if(!getWeight.equals("")){
            if (getWeight.equals(".")) {
                getWeight = "0.0";
            }
            weight = Float.parseFloat(getWeight);
        }

        if(getHeight.equals("") || getHeight.equals("Select")){
            Toast.makeText(context, "Height is required", Toast.LENGTH_SHORT).show();
        }else if(getWeight.equals("") || getWeight.trim().length() == 0){
            Toast.makeText(context,"Weight is required", Toast.LENGTH_SHORT).show();
        }else if (weight < 30 || weight > 220) {
            Toast.makeText(context, R.string.weight_range,Toast.LENGTH_SHORT).show();
        } else {
            // The saved height is built from the hFt and hIn that onItemSelected last set, not
            // parsed again from the current label.
            AppPreference.putString("height", hFt+"."+hIn, context);
            AppPreference.putFloat("heightInCm",heInCm,context);
            AppPreference.putString("weight", edtWeight.getText().toString(), context);

            try {
                Map<String, Object> data = new HashMap<>();
                data.put("weight", edtWeight.getText().toString());
                // Reads back the value just written, so the server receives the same
                // feet-dot-inches text, such as "5.10".
                data.put("height", AppPreference.getString("height", context));
                MainController.getMainController().processAction(132, uiHandler, data);
                AppPreference.putInt("wizard_completed", 1, context);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Fragment fragment = new WelcomeBmiFragment();
                    AppPreference.putInt("current_wizard", 0, context);
                    // commitAllowingStateLoss lets the replacement go ahead even after the
                    // activity has saved its state, but the change can then be lost if the state
                    // is restored.
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, fragment, "welcomeBmi").addToBackStack(null).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host is cast to WizardActivity, so this fragment can only run inside that activity.
        // The toolbar stays hidden while this screen is started.
        ViewGroup toolBar =  ((WizardActivity)getActivity()).getToolBar();
        if(toolBar!=null) {
            toolBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The toolbar comes back with its children replaced by a newly inflated
        // toolbar_custom_view_layout, so any views it held before are not restored.
        ViewGroup toolBar =  ((WizardActivity)getActivity()).getToolBar();
        if(toolBar!=null) {
            View staticToolbarHome = getActivity().getLayoutInflater().inflate(R.layout.toolbar_custom_view_layout, null);
            toolBar.removeAllViews();
            toolBar.addView(staticToolbarHome);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("GuestDetailsFragment");
    }

}
