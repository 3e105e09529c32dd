/*
 * Dialog with no title bar showing the alert_message_dialog layout, whose only wired control is a
 * close icon that dismisses it.
 */
package com.jalvotia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class AlertMessageDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Uses the activity's inflater rather than the one passed in, so an attached activity is
        // required here.
        View v = getActivity().getLayoutInflater().inflate(R.layout.alert_message_dialog, container, false);

        ImageView imageView = v.findViewById(R.id.btn_close);
        imageView.setOnClickListener(view -> AlertMessageDialog.this.dismiss());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("AlertMessageDialog");
    }
}
