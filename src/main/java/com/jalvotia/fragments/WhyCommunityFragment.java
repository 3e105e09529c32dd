/*
 * Displays one community testimonial: a name, a text and an optional profile picture taken from
 * the fragment arguments. The texts are set in Lato, the picture is loaded with Glide, and the
 * screen name is reported on each resume.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

public class WhyCommunityFragment extends Fragment {
    public Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_why_community, container, false);
        try {

            context = getContext();
            Typeface font = ResourcesCompat.getFont(context, R.font.lato_regular);
            String name = "", content = "", profilePic = "";
            Bundle args = getArguments();
            // Missing arguments or missing keys leave the matching value as an empty string.
            if (args != null) {
                if (args.containsKey("content")) {
                    content = args.getString("content");
                }
                if (args.containsKey("name")) {
                    name = args.getString("name");
                }
                if (args.containsKey("profile_pic")) {
                    profilePic = args.getString("profile_pic");
                }
            }
            CircleImageView profileImageView = rootView.findViewById(R.id.profile_image_view);
            TextView topText = rootView.findViewById(R.id.name_text_view);
            topText.setTypeface(font, Typeface.NORMAL);
            TextView bottomText = rootView.findViewById(R.id.content_text_view);
            bottomText.setTypeface(font, Typeface.NORMAL);
            topText.setText(name);
            bottomText.setText(content);
            // The picture loads only for a non-empty value, so the image view keeps its layout
            // default otherwise.
            if (profilePic != null && !profilePic.isEmpty()) {
                Glide.with(context).load(profilePic).into(profileImageView);
            }

        }catch (Exception e){
            // Errors are only printed, so the inflated view is still returned, possibly only
            // partly filled.
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WhyCommunityFragment");
    }
}
