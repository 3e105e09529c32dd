/*
 * Fragment returning R.layout.fragment_new_trial_page4, inflated unattached for the framework to
 * place in the container; it carries no state or logic of its own.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;

public class TrialPageIntro4 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_trial_page4, container,
                false);
    }
}
