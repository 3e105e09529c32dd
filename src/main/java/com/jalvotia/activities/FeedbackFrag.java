/*
 * Collects a feedback category, a reason within that category and optional free text, saving every
 * choice to AppPreference as it is made so that an unsent draft comes back when the screen is
 * opened again. The type spinner drives the reason spinner: each type selection swaps in the
 * matching reason list and decides whether the reason spinner is active. Submitting checks the
 * stored choices, marks the feedback as sent, asks Utility to run the "feedbackUpload" sync when
 * online, and then leaves the screen.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;

/**
 * Fragment for collecting user feedback.
 */

public class FeedbackFrag extends TrackedFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {

    /**
     * Index 0 is a prompt, not a real category; onClick refuses to submit while the stored type
     * still equals it.
     */
    public final String[] feedbackTypeArr = new String[]{"This feedback is about...", "Overall experience", "Coach/Counselor", "App", "Meal plan"};
    /**
     * feedBackOpt0 pairs with the prompt at feedbackTypeArr index 0, and feedBackOpt1 to
     * feedBackOpt4 pair with types 1 to 4. Each real list ends with "Others", which onClick treats
     * as needing free text.
     */
    public final String[] feedBackOpt0 = new String[]{"Please select the above option"};
    public final String[] feedBackOpt1 = new String[]{"I am loving it!", "I am not getting the results I was expecting", "I am not feeling too well since I started", "I don't like the Possible foods", "Others"};
    public final String[] feedBackOpt2 = new String[]{"My coach is great!", "I have issues with my coach", "I don't get the right kind of support", "Others"};
    public final String[] feedBackOpt3 = new String[]{"I love the app!", "I find it too difficult to use", "App is crashing", "I find it too intrusive", "I don't see my meal plans, or logs", "Others"};
    public final String[] feedBackOpt4 = new String[]{"I am loving it!", "It is difficult to follow", "I want more options", "Don't want plans to change so frequently", "I feel hungry", "Others"};
    /**
     * Filled in onCreateView so that get(i) returns the reason list for type index i; the draft
     * restore and onItemSelected both look up reasons this way.
     */
    public final ArrayList<String[]> fbOptionsList = new ArrayList<String[]>();
    public Spinner spinnerFeedBackType, spinnerFeedBackOption;
    /**
     * Replaced whenever the type changes, so it holds the list currently shown in
     * spinnerFeedBackOption.
     */
    public ArrayAdapter<String> fbOptionAdapter;
    public EditText edtCustomFeedback;

    public void onResume() {
        super.onResume();
        Utility.setScreenName("FeedbackFrag");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_newfeedback, container, false);

        spinnerFeedBackType = view.findViewById(R.id.spinner_feedback_type);
        spinnerFeedBackOption = view.findViewById(R.id.spinner_feedback_option);
        Button tvFBSubmit = view.findViewById(R.id.tv_feedback_submit);
        edtCustomFeedback = view.findViewById(R.id.edt_custom_feedback);

        // Added in type order, so list position equals type index; e.g. type 2 "Coach/Counselor"
        // maps to feedBackOpt2.
        fbOptionsList.add(feedBackOpt0);
        fbOptionsList.add(feedBackOpt1);
        fbOptionsList.add(feedBackOpt2);
        fbOptionsList.add(feedBackOpt3);
        fbOptionsList.add(feedBackOpt4);

        ArrayAdapter<String> fbTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, feedbackTypeArr);
        // The reason spinner starts with the single placeholder entry until a real type is chosen.
        fbOptionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, feedBackOpt0);

        spinnerFeedBackType.setAdapter(fbTypeAdapter);
        spinnerFeedBackOption.setAdapter(fbOptionAdapter);

        fbTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fbOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerFeedBackType.setOnItemSelectedListener(this);
        // The reason spinner gets no listener yet, so its own first selection event cannot
        // overwrite the saved option index. onItemSelected attaches the listener once a real type
        // is selected.
        spinnerFeedBackOption.setOnItemSelectedListener(null);

        tvFBSubmit.setOnClickListener(this);
        edtCustomFeedback.addTextChangedListener(this);

        // Debug dump of the saved draft and the sent flag.
        Log.d("svd", AppPreference.getString("feedback_type", getActivity()) + " " + AppPreference.getString("feedback_option", getActivity()) + " " + AppPreference.getString("feedback_CUSTOM", getActivity()) + " " + AppPreference.getBoolean("feedback_SENT", getActivity()));

        // A draft is restored only while no feedback has been submitted; after a submit the
        // spinners open on their prompts.
        if (!AppPreference.getBoolean("feedback_SENT", getActivity())) {

            // A stored index of -1 is treated as nothing saved. Selecting the saved type also
            // makes the spinner call onItemSelected, which sees the same stored index and
            // re-selects the saved reason.
            if (AppPreference.getInt("feedback_type_indx", getActivity()) != -1) {
                spinnerFeedBackType.setSelection(AppPreference.getInt("feedback_type_indx", getActivity()));
            }

            if (AppPreference.getInt("feedback_option_indx", getActivity()) != -1) {
                // Builds the reason list from the saved type index, so the saved option index
                // points into the right array; e.g. type 3 with option 2 shows "App is crashing".
                fbOptionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, fbOptionsList.get(AppPreference.getInt("feedback_type_indx", getActivity())));
                spinnerFeedBackOption.setAdapter(fbOptionAdapter);
                spinnerFeedBackOption.setSelection(AppPreference.getInt("feedback_option_indx", getActivity()));
            } else {
                // With no saved reason, the placeholder stays selected and the reason spinner
                // stays inactive.
                spinnerFeedBackOption.setSelection(0);
                spinnerFeedBackOption.setSelected(false);
                spinnerFeedBackOption.setClickable(false);
            }

            // Restoring the text fires afterTextChanged, which writes the same value back.
            if (null != (AppPreference.getString("feedback_CUSTOM", getActivity())) && !AppPreference.getString("feedback_CUSTOM", getActivity()).equals("")) {
                String cstm_fb = AppPreference.getString("feedback_CUSTOM", getActivity());
                edtCustomFeedback.setText(cstm_fb);
            }

        }

        return view;

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_feedback_submit:
                // Validation reads the stored preferences rather than the spinners, because
                // onItemSelected writes them on every selection. The type must exist and differ
                // from the prompt.
                if (AppPreference.getString("feedback_type", getActivity()) != null && !AppPreference.getString("feedback_type", getActivity()).equals(feedbackTypeArr[0])) {

                    // Any reason whose text is "Others", ignoring case, needs free text; every
                    // other reason may be submitted with an empty box.
                    if (AppPreference.getString("feedback_option", getActivity()).equalsIgnoreCase("others")) {
                        if (edtCustomFeedback.getText().toString().equals("")) {
                            Toast.makeText(getActivity(), getString(R.string.please_write_remark), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.please_select_any_reason), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saves the final text directly, although afterTextChanged already stores each
                // edit.
                AppPreference.putString("feedback_CUSTOM", edtCustomFeedback.getText().toString(), getActivity());

                Toast.makeText(getActivity(), getString(R.string.sharing_your_feedback), Toast.LENGTH_SHORT).show();
                // Hides the keyboard only when some view has focus, since the window token comes
                // from that view.
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                // The sent flag is set before the online check, so the draft is not restored next
                // time even when the device is offline and only the offline message is shown.
                AppPreference.putBoolean("feedback_SENT", true, getActivity());
                if (!Utility.isOffline(getActivity())) {
                    Utility.syncDataService("feedbackUpload");
                } else {
                    try {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The screen closes in both the online and the offline case.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                break;


        }
    }

    /**
     * Handles both spinners. The reason spinner only reaches this method while a real type is
     * selected, because its listener is removed otherwise.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

        Spinner spin = (Spinner) parent;

        if (spin == spinnerFeedBackType) {

            // The loop matches only when position is a valid type index, so it acts as a bounds
            // check before the arrays are indexed.
            for (int i = 0; i < feedbackTypeArr.length; i++) {

                if (i == position) {

                    // The previous type index is read before it is overwritten, so the code can
                    // tell a re-selection, such as the restore in onCreateView, from a change of
                    // type.
                    int feedbackTypeIndx = AppPreference.getInt("feedback_type_indx", getActivity());

                    AppPreference.putInt("feedback_type_indx", position, getActivity());

                    AppPreference.putString("feedback_type", feedbackTypeArr[position], getActivity());

                    // A new adapter resets the reason spinner to the first entry of the new list.
                    fbOptionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, fbOptionsList.get(position));
                    spinnerFeedBackOption.setAdapter(fbOptionAdapter);


                    // Same type as before, so the saved reason is re-selected; e.g. stored type 3
                    // with option 2 re-selects "App is crashing". On a real change of type the
                    // saved option index is not applied.
                    if (feedbackTypeIndx == position) {
                        spinnerFeedBackOption.setSelection(AppPreference.getInt("feedback_option_indx", getActivity()));
                    }

                    // A real type activates the reason spinner and attaches the listener, so later
                    // reason choices are saved.
                    if (position != 0) {
                        spinnerFeedBackOption.setClickable(true);
                        spinnerFeedBackOption.setSelected(true);
                        spinnerFeedBackOption.setOnItemSelectedListener(this);
                    } else {
                        // The prompt type stores option index 0 and feedBackOpt0[0], the
                        // placeholder text, so no reason from an earlier type survives. The reason
                        // spinner is then disabled and its listener removed.
                        AppPreference.putInt("feedback_option_indx", position, getActivity());
                        AppPreference.putString("feedback_option", fbOptionsList.get(position)[position], getActivity());
                        spinnerFeedBackOption.setClickable(false);
                        spinnerFeedBackOption.setSelected(false);
                        spinnerFeedBackOption.setOnItemSelectedListener(null);
                    }
                    break;
                }
            }
        } else if (spin == spinnerFeedBackOption) {

            // Stores both the index, which restores the selection later, and the displayed text,
            // which onClick compares with "others".
            AppPreference.putInt("feedback_option_indx", position, getActivity());

            AppPreference.putString("feedback_option", spin.getSelectedItem().toString(), getActivity());

        }

    }

    /**
     * Required by the listener interface; nothing changes when nothing is selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void afterTextChanged(Editable edtble) {

        // Saves on every edit, so the free text survives leaving the screen before submitting.
        AppPreference.putString("feedback_CUSTOM", edtble.toString(), getActivity());
    }


    /**
     * Unused TextWatcher callbacks; all saving happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


}
