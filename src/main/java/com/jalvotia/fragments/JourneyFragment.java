/*
 * A dialog that shows a progress message about the user's journey and a button for updating
 * weight. The progress percentage comes from the "journey_progress" argument the first time, and
 * from saved state after that, which onSaveInstanceState writes. The message depends on the
 * "activedays" preference: 15 or more days shows the percentage, while fewer days, or no value,
 * shows a congratulations string. The weight button asks the host listener to open "weight" and
 * then closes the dialog; errors there and in parsing are sent to Crashlytics.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

public class JourneyFragment extends DialogFragment {
    public FragmentInteractionListener homeScreenListener;
    public Context context;
    /**
     * Percentage shown in the message; kept across recreation through onSaveInstanceState.
     */
    private int journeyProgress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_journey, container, false);

        context = getContext();

        Typeface latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent background inset by 40 pixels on each side leaves a margin round
                // the content, and the rest of the screen is dimmed to 0.4.
                window.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 40));
                window.setDimAmount(0.4f);
            }
        }
        // The saved value is read first, and an argument that is still present overrides it.
        if (savedInstanceState != null)
            journeyProgress = savedInstanceState.getInt("journey_progress", journeyProgress);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("journey_progress")) {
            // The key is removed from the fragment's own arguments. The value is kept in the
            // fragment's saved state, so a recreated view shows it again.
            journeyProgress = bundle.getInt("journey_progress");
            // Remove the progress argument after reading it
            bundle.remove("journey_progress");
        }

        // Set message
        String activeDays = AppPreference.getString("activedays", TWApp.appContext);
        String message = "";
        if (activeDays != null && !activeDays.isEmpty()) {
            try {
                // For example activedays "20" and progress 40 give "You have completed 40% of your
                // healthy journey. " followed by the update-weight string. A non-numeric value
                // throws, which is recorded, and the message stays empty.
                if (Integer.parseInt(activeDays) >= 15)
                    message = "You have completed " + journeyProgress + "% of your healthy journey. " + getResources().getString(R.string.kindly_update_your_weight);
                else
                    message = getResources().getString(R.string.congratulations_starting_your_journey);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        } else {
            message = getResources().getString(R.string.congratulations_starting_your_journey);
        }

        // Find views
        TextView messageTextView = view.findViewById(R.id.message_text_view);
        messageTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        messageTextView.setText(message);
        ImageView closeImageView = view.findViewById(R.id.close_image_view);
        TextView weightTextView = view.findViewById(R.id.weight_text_view);
        weightTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);

        // Set onClickListener
        closeImageView.setOnClickListener(v -> dismiss());
        // If the listener call throws, the exception is recorded and the dismiss after it is
        // skipped, so the dialog stays open.
        weightTextView.setOnClickListener(v -> {
            try {
                if (homeScreenListener != null)
                    homeScreenListener.onFragmentInteraction("weight");
                dismiss();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {

            // Fails fast with a ClassCastException if the host does not implement
            // FragmentInteractionListener.
            this.homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onDashBoardJalvotiaListener.");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the progress under the same key that onCreateView reads back, so a recreated
        // dialog shows it even though the argument was removed.
        outState.putInt("journey_progress", journeyProgress);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.homeScreenListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Screen name
        Utility.setScreenName("JourneyFragment");
    }
}
