/*
 * Static last page of the meal-plan tutorial pager: it only inflates the imgintro9 layout.
 * MealPlanTutorial's adapter returns it for index 4 and above.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;

public class MealPlanIntro5 extends Fragment {
	 @Override
	 public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  View v = inflater.inflate(R.layout.imgintro9, container, false);
	  return v;
	 }
	}
