/*
 * Shows a title-less dialog with a fixed English HTML explanation of the health $ account and its
 * rules, a close icon that dismisses it, and a screen-name report on each resume.
 */
package com.jalvotia.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class WhatisHdBalance extends DialogFragment {
    /**
     * Rendered through Html.fromHtml, so the br and b tags become line breaks and bold text; it is
     * held in this field rather than taken from string resources.
     */
    public String text = "<b>What is Health $ Account? </b> <br> <br>Like you save money in your bank account, you can save your health $ in your Health Account. It is a perfect way for you to keep track of how healthy you are eating on a cumulative basis. You should aim at maximizing your savings, at least not go in a negative zone. And the most important thing is that you should not lie to app to increase your balance.</br></br><br> <br>By saving 300 health $, you can sponsor lunch for a poor kid in a school. So, by eating healthy, you are not just helping yourself but also helping a kid get educated.</br></br> <br> <br><b>Rules</b></br></br><br><br>1. You need to click on “Finish My Day” to transfer your savings for that day to your account.</br></br> <br>2. You can transfer at max $30 every day, so you do not have an incentive to starve.</br><br>3. Even if you have lot of money in your health account does not mean, you can spend all of them in a day.</br><br>4. If you do not finish your day, you get a penalty of $20 every day.</br>";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before content is added to the window, which is
        // why this call comes before inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.what_is_hdbalance, container, false);
        TextView textView = view.findViewById(R.id.tv_text);
        ImageView closeImage = view.findViewById(R.id.imageView_close);
        textView.setText(Html.fromHtml(text));
        closeImage.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WhatisHdBalance");
    }

}
