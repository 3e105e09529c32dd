/*
 * Inflates one fixed layout into the container without attaching it and returns it as the whole
 * view; it holds no state, reads no arguments and sets up no listeners.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;

/**
 * Fragment 2 for meal plan tutorial
 */
public class NewMealPlanTutorial2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_new_meal_plan_tutorial2, container, false);
        return rootView;
    }
}
