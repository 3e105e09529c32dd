/*
 * Shows one of two plate pages: a text in the Lato Regular font above an image. The integer
 * "position" argument picks the page, and position 0 or a missing argument gives the first plate.
 */
package com.jalvotia.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class PlatesFragment extends Fragment {

    public Typeface latoRegularTypeface;

    public PlatesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plates, container, false);

        // Defaults to 0 when there are no arguments or no "position" key.
        int position = 0;

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("position")) {
                position = bundle.getInt("position");
            }
        }

        // The font is loaded from resources on every view creation.
        latoRegularTypeface = ResourcesCompat.getFont(getContext(), R.font.lato_regular);

        TextView textView = view.findViewById(R.id.content_text_view);
        textView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        ImageView imageView = view.findViewById(R.id.content_image_view);

        // Only 0 selects the first plate; any other value, such as 1, 5 or -1, shows the second.
        if(position == 0) {
            textView.setText(R.string.plate1);
            imageView.setImageResource(R.drawable.plate1);
        } else {
            textView.setText(R.string.plate2);
            imageView.setImageResource(R.drawable.plate2);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name through Utility each time the fragment resumes.
        Utility.setScreenName("PlatesFragment");
    }
}
