package com.jalvotia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

/**
 * One pager page showing a course image chosen by position.
 */
public class CourseEnrollScreenFragment extends Fragment {

    public int position;

    public CourseEnrollScreenFragment(){

    }

    public CourseEnrollScreenFragment(int position){
        this.position = position;
        // Kept in the arguments too, so a page that the framework re-creates keeps its image.
        Bundle args = new Bundle();
        args.putInt("position", position);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_enroll_screen, container, false);
        ImageView imageView = view.findViewById(R.id.course_image_view);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
        // Positions 0 and 1 map to their own images; any other value, including out-of-range ones,
        // shows course3. A fragment built with the empty constructor and no arguments keeps position 0.
        if(position == 0){
            imageView.setBackground(getResources().getDrawable(R.drawable.course1));
        } else if(position == 1){
            imageView.setBackground(getResources().getDrawable(R.drawable.course2));
        } else {
            imageView.setBackground(getResources().getDrawable(R.drawable.course3));
        }
        return view;
    }



    @Override
    public void onResume(){
        super.onResume();
        Utility.setScreenName("CourseEnrollScreenFragment");
    }


}
