/*
 * Supplies a page view by inflating a fixed layout with attachToRoot false, so the container only
 * supplies layout parameters and the fragment manager attaches the returned view itself.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;

/**
 * Second of the five meal plan tutorial pages; it only inflates imgintro6.
 */
public class MealPlanIntro2 extends Fragment {
	@Override
	 public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  View v = inflater.inflate(R.layout.imgintro6, container, false);
	  return v;
	 }
}
