/*
 * Shows one speaker's photo, name and description, chosen by the integer "id" argument. Id 1
 * selects the speaker_3 resources, id 2 selects the speaker_4 resources, and the name and
 * description get the bold and regular Lato fonts.
 */
package com.jalvotia.fragments;

import android.content.Context;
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

public class SpeakersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speakers, container, false);

        Context context = getContext();
        Typeface latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);

        // Defaults to 0 when there are no arguments or no "id" key, which matches no case below.
        int id = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                id = bundle.getInt("id");
            }
        }

        ImageView speakersImageView = view.findViewById(R.id.speakers_image_view);
        TextView nameTextView = view.findViewById(R.id.name_text_view);
        TextView descriptionTextView = view.findViewById(R.id.description_text_view);

        nameTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        descriptionTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        // Ids map to resource numbers offset by two (1 to speaker 3, 2 to speaker 4). Any other id
        // leaves the image and both texts as the layout defines them.
        switch (id) {
            case 1:
                speakersImageView.setImageResource(R.drawable.speaker3);
                nameTextView.setText(R.string.speaker_3_name);
                descriptionTextView.setText(R.string.speaker_3_desc);
                break;
            case 2:
                speakersImageView.setImageResource(R.drawable.speaker4);
                nameTextView.setText(R.string.speaker_4_name);
                descriptionTextView.setText(R.string.speaker_4_desc);
                break;
        }

        return view;
    }

}
