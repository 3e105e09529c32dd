/*
 * Shows a city picker dialog that lists ClientConstants.CITIES and narrows the list as the user
 * types in the search box. A choice is reported through the static SelectedCityListener: the done
 * icon sends the typed text, and a tapped row sends that row's city name. Either way the keyboard
 * is hidden and the dialog is dismissed. Callers are expected to build the dialog with
 * newLocationDialogInstance, because that is where the callback gets set.
 */
package com.jalvotia.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.shared.client.ClientConstants;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class LocationFragment extends DialogFragment {
    public EditText edtCitySearch;
    public ArrayAdapter adapter;
    /**
     * Static, so every instance reports to the listener passed to the most recent
     * newLocationDialogInstance call.
     */
    public static SelectedCityListener mCallback;
    public final ArrayList<String> cityNames = new ArrayList<>();

    public interface SelectedCityListener {
        void onCitySelected(String cityName);
    }

    public LocationFragment() {
    }

    /**
     * Sets only the static callback before returning the new instance; the title argument is not
     * stored.
     */
    public static LocationFragment newLocationDialogInstance(SelectedCityListener selectedCityListener, String title) {
        LocationFragment f = new LocationFragment();
        mCallback = selectedCityListener;

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        ListView lvCity = view.findViewById(R.id.lv_city);
        edtCitySearch = view.findViewById(R.id.edt_city_search);
        ImageView imvDone = view.findViewById(R.id.imv_city_done);
        ImageView location_clear = view.findViewById(R.id.location_clear);

        imvDone.setVisibility(View.VISIBLE);
        cityNames.addAll(Arrays.asList(ClientConstants.CITIES));

        // The adapter holds cityNames itself, and its filter works on that list.
        lvCity.setAdapter(adapter = new ArrayAdapter(getActivity(), R.layout.search_list_items, R.id.tv_city_name, cityNames));


        edtCitySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // ArrayAdapter's built-in filter runs off the UI thread and keeps items where the
                // whole text or any word starts with the typed prefix, ignoring case. For example,
                // "san" keeps "San Jose" and "North Santa".
                adapter.getFilter().filter(s, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {

                    }
                });
            }
        });



        // Reports the raw typed text, which may be empty or a name that is not in the list.
        imvDone.setOnClickListener(v -> {
            if (edtCitySearch.getText() != null) {
                String searchText = edtCitySearch.getText().toString();
                mCallback.onCitySelected(searchText);
            } else {
                mCallback.onCitySelected("");
            }
            // Hiding the keyboard is wrapped so that a failure there still reaches dismiss().
            try{
                Utility.hideKeyboard(getActivity());
            }catch (Exception e){
                e.printStackTrace();
            }
            dismiss();
        });

        lvCity.setOnItemClickListener((parent, view1, position, id) -> {
            // Reads the name from the tapped row's TextView rather than indexing cityNames,
            // because after filtering, position refers to the filtered list, not the full one.
            TextView selectedCityView = view1.findViewById(R.id.tv_city_name);
            mCallback.onCitySelected(selectedCityView.getText().toString());
            try{
                Utility.hideKeyboard(getActivity());
            }catch (Exception e){
                e.printStackTrace();
            }
            dismiss();
        });


        location_clear.setOnClickListener(v -> edtCitySearch.setText(""));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("LocationFragment");
    }

}
