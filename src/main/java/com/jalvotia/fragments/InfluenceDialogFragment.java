/*
 * A promotional dialog whose window has no title and a transparent background, so only the
 * inflated layout's own background shows. The close icon just dismisses it. The "take a look" text
 * first tells the listener onDialogDismiss(true) and then dismisses, which lets the caller tell
 * that action apart from a plain close. The listener is set only by the second constructor, so
 * with the no-argument constructor neither path calls back.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class InfluenceDialogFragment extends DialogFragment {

    public RelativeLayout mainLayout;
    public DialogDismissListner dialogDismissListner;

    public InfluenceDialogFragment(){

    }

    public InfluenceDialogFragment(DialogDismissListner dialogDismissListner){
        this.dialogDismissListner = dialogDismissListner;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentInteractionListener homeScreenListener = (FragmentInteractionListener) getActivity();
        SessionManager session = new SessionManager(getActivity());

        // Inflates with the host activity's inflater, so getActivity must be non-null when the
        // view is created.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_influeance, container, false);
        mainLayout = view.findViewById(R.id.mainLayout);

        TextView textTakeALook = view.findViewById(R.id.textTakeALook);
        ImageView closeImage = view.findViewById(R.id.closeImage);

        // getDialog is non-null only when the fragment is shown as a dialog, which this code
        // requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        setStyle(STYLE_NO_FRAME,
                android.R.style.Theme);

        closeImage.setOnClickListener(v -> dismiss());

        textTakeALook.setTypeface(null, Typeface.BOLD);

        textTakeALook.setOnClickListener(v -> {
            if (dialogDismissListner != null) {
                // The listener is called before dismiss, so it runs while the dialog is still
                // attached.
                dialogDismissListner.onDialogDismiss(true);
            }
            dismiss();
        });
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        //Screen name
        Utility.setScreenName("InfluenceDialogFragment");
    }

}
