/*
 * Shows a dimmed, inset dialog with one text row per meal plan from the "meal_plan_list" argument,
 * with grey separators between rows. Tapping a row passes that plan's original string to the
 * DataInteractionListner with "selected" and then dismisses the dialog. The listener comes only
 * from the one-argument constructor. If the fragment is built with the empty constructor, taps
 * still dismiss the dialog but report nothing.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DataInteractionListner;
import com.jalvotia.utils.Utility;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class MealDialogFragment extends DialogFragment {
    /**
     * Held only in this field and not in the arguments bundle, so an instance built through the
     * empty constructor has no listener.
     */
    public DataInteractionListner dialogDismissListner;
    public Context context;
    public List<String> mealPlanList;

    public MealDialogFragment() {
        // Required empty public constructor
    }

    public MealDialogFragment(DataInteractionListner dialogDismissListner) {
        this.dialogDismissListner = dialogDismissListner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_meal_dialog, container, false);
        context = getContext();
        ResourcesCompat.getFont(context, R.font.lato_bold);
        ResourcesCompat.getFont(context, R.font.lato_regular);

        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                // Set the background color to transparent
                ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                // The transparent background is inset by 48 pixels on every side, which leaves a
                // gap between the dialog content and the screen edges.
                window.setBackgroundDrawable(new InsetDrawable(colorDrawable, 48));
                window.setDimAmount(0.6f);

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Moves the window 200 pixels from the position its gravity gives it.
                layoutParams.y = 200;

                window.setAttributes(layoutParams);
            }
        }

        LinearLayout mealPlanLayout = view.findViewById(R.id.meal_plan_layout);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("meal_plan_list")) {
                mealPlanList = args.getStringArrayList("meal_plan_list");
            }
        }
        // A missing or empty list leaves the layout with no rows.
        if (mealPlanList != null && mealPlanList.size() > 0) {
            for (int i = 0; i < mealPlanList.size(); i++) {
                TextView textView = new TextView(context);
                // Margins are raw pixels (50 on the left, 40 above and below), while the separator
                // height is converted from 2 through Utility.convertToPixels.
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Left margin in pixels
                int leftMargin = 50;
                ((LinearLayout.LayoutParams) layoutParams).setMargins(leftMargin, 40, 0, 40);
                textView.setLayoutParams(layoutParams);
                // Only the label is rewritten: "KETO PLAN" is shown as "KETO Meal Plan", but the
                // listener still receives "KETO PLAN".
                textView.setText(mealPlanList.get(i).replace("PLAN", "Meal Plan"));
                mealPlanLayout.addView(textView);
                // The index is stored in the tag so the click handler can look up the original
                // list entry.
                textView.setTag(i);

                // Separators go only between rows, so three plans give two separators.
                if (i != mealPlanList.size() - 1) {
                    View separator = new View(context);
                    separator.setBackgroundColor(getResources().getColor(R.color.grey));
                    ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.convertToPixels(2, context));
                    separator.setLayoutParams(lp);
                    mealPlanLayout.addView(separator);
                }

                textView.setOnClickListener(v -> {
                    Object object = v.getTag();
                    if (object instanceof Integer && dialogDismissListner != null) {
                        // Reports only when the tag is an Integer and a listener exists; the
                        // dialog is dismissed in either case.
                        dialogDismissListner.getResponseData(mealPlanList.get((int) object), "selected");
                    }
                    dismiss();
                });
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("MealDialogFragment");
    }
}
