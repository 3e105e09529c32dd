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
 * First of the five meal plan tutorial pages; it only inflates imgintro5.
 */
public class MealPlanIntro1 extends Fragment {
	@Override
	 public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  View v = inflater.inflate(R.layout.imgintro5, container, false);
	  return v;
	 }
}
