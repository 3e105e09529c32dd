/*
 * Inflates the imgintro10 layout with no other logic; HealthDollarTutorial's slider shows it as
 * the last of its five pages, at position 4.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;

public class HealthDollarIntro5 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.imgintro10, container, false);
    }
}
