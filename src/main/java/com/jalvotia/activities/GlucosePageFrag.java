/*
 * Lists each distinct meal type found in the GLUCOSE_GRAPH table in a spinner. Picking one builds
 * a GlucoseGraphView with that meal type under the "value" argument and swaps it into the child
 * graph container through startNewFragment. The add button forwards "GlucoseFrag" to the host's
 * FragmentInteractionListener when Utility.isOffline reports false, and shows a no-network toast
 * otherwise. The listener is set in onAttach and cleared in onDetach.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class GlucosePageFrag extends TrackedFragment {
    public FragmentInteractionListener mListener;
    public Fragment newFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_glucose, container, false);
        SQLiteDatabase sqlDb=((TWApp) TWApp.appContext).getSQLiteDatabase();
        final List<String> glucoseMessList = new ArrayList<String>();

        // DISTINCT gives each meal type once, and with no ORDER BY the spinner follows whatever
        // order SQLite returns. An empty table leaves the spinner empty.
        Cursor cursor = sqlDb.rawQuery("SELECT distinct(MEAL_TYPE) FROM GLUCOSE_GRAPH", null);
        if (cursor != null){
            while (cursor.moveToNext()){
                glucoseMessList.add(cursor.getString(0));
            }
            cursor.close();
        }

        ArrayAdapter<String> glucosMessSpinner = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, glucoseMessList);
        final Spinner spinnerValue = view.findViewById(R.id.glucoseSpinner);

        Button addGlucose = view.findViewById(R.id.addGlucose);
        addGlucose.setOnClickListener((View v)->{
            if (!Utility.isOffline(TWApp.appContext)) {
                mListener.onFragmentInteraction("GlucoseFrag");
            }else{
                Toast.makeText(TWApp.appContext, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        });

        // A Spinner with items reports its initial selection after layout, so the graph for the
        // first meal type appears without a tap.
        spinnerValue.setAdapter(glucosMessSpinner);
        spinnerValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Despite its name, fromDate holds the selected meal type text, which the graph
                // fragment receives under the key "value".
                String fromDate = spinnerValue.getItemAtPosition(position).toString();
                newFragment= new GlucoseGraphView();
                Bundle bundle = new Bundle();
                bundle.putString("value",fromDate);
                newFragment.setArguments(bundle);
                startNewFragment(newFragment);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    /**
     * Every graph goes into the container under the same tag, so the lookup finds the graph being
     * shown, and it is removed in the same transaction as the replace. Because each call adds a
     * back stack entry, picking three meal types in turn leaves three entries, and Back steps
     * through the earlier graphs.
     */
    public final void startNewFragment(Fragment newFragment) {
        Fragment fragment;
        fragment = getChildFragmentManager().findFragmentByTag("GlucoseGraphFrag");

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.containerGlucoseGraph, newFragment, "GlucoseGraphFrag");
        fragmentTransaction.addToBackStack(null);
        if (fragment!=null){
            fragmentTransaction.detach(fragment);
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentInteractionListener, or attaching fails
            // with a ClassCastException.
            mListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onGlucose.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops this fragment's reference to the activity once it is
        // detached.
        mListener = null;
    }
}
