/*
 * Builds a dialog that explains how to use points: it inflates the points-redeem layout, styles
 * the hosting dialog window, sets Lato fonts on a heading and three point lines, and dismisses
 * itself when the close icon is tapped.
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

import com.jalvotia.controllers.R;

public class PointsRedeemFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_points_redeem, container, false);
        final Context context = getContext();
        final Typeface latoBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        final Typeface latoRegular = ResourcesCompat.getFont(context, R.font.lato_regular);


        // getDialog() can return null, for example when the fragment is not shown as a dialog, so
        // the window styling is skipped in that case and the content still inflates.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // A transparent background inset by 24 pixels on every side keeps the layout away
                // from the screen edges, and 0.65 on the 0-to-1 dim scale darkens what lies behind
                // the dialog.
                final ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
                final InsetDrawable insetDrawable = new InsetDrawable(d, 24);
                window.setBackgroundDrawable(insetDrawable);
                window.setDimAmount(0.65f);
            }
        }

        final ImageView closeImageView = view.findViewById(R.id.close_image_view);
        // Tapping the close icon only dismisses the dialog; no result is passed back.
        closeImageView.setOnClickListener(v -> dismiss());

        final TextView howToUseTextView = view.findViewById(R.id.how_to_use_text_view);
        howToUseTextView.setTypeface(latoBold, Typeface.BOLD);

        final TextView point1TextView = view.findViewById(R.id.points1_text_view);
        point1TextView.setTypeface(latoRegular, Typeface.NORMAL);

        final TextView point2TextView = view.findViewById(R.id.points2_text_view);
        point2TextView.setTypeface(latoRegular, Typeface.NORMAL);

        final TextView point3TextView = view.findViewById(R.id.points3_text_view);
        point3TextView.setTypeface(latoRegular, Typeface.NORMAL);
        return view;
    }
}
