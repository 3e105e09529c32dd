/*
 * Shows the about screen. It sets fixed label texts and shows four link lines as HTML anchors.
 * Tapping a link opens its address inside BlogActivity, passed as the "blog_url" extra. A long
 * press on the logo swaps in InternalMasterFragment through the host activity, and each resume
 * reports the screen name to Utility.
 */
package com.jalvotia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class AboutUsFragment extends Fragment {
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);

		final TextView tv = rootView.findViewById(R.id.about_us_link);
		TextView tv_uri = rootView.findViewById(R.id.about_us_link_uri);
		TextView pv = rootView.findViewById(R.id.privacylink);
		TextView video = rootView.findViewById(R.id.videoLink);
		TextView videoUri = rootView.findViewById(R.id.videoLinkUri);
		TextView testimonial = rootView.findViewById(R.id.testLink);
		TextView testimonialUri = rootView.findViewById(R.id.testLinkUri);
		TextView pv_uri = rootView.findViewById(R.id.privacy_link_uri);
		ImageView logo = rootView.findViewById(R.id.logo_img);

		// A long press is the only way to reach InternalMasterFragment from here. The cast
		// requires the host to be HomeActivity, otherwise the press throws ClassCastException.
		// Returning true consumes the event, so no ordinary click follows.
		logo.setOnLongClickListener(v -> {
            InternalMasterFragment internalMasterFragment = new InternalMasterFragment();
            ((HomeActivity) requireActivity()).startNewFragment(internalMasterFragment, "InternalMasterFragment");
            return true;
        });
			
		// The label views are made clickable but get no listener; navigation is wired only on the
		// matching link views below.
		tv.setClickable(true);
		pv.setClickable(true);
		video.setClickable(true);
		testimonial.setClickable(true);
		pv.setText("Read our privacy policy at : ");
		tv.setText("Visit us at : ");
		video.setText("Video : ");
		testimonial.setText("Testimonials : ");
			
			
		// Html.fromHtml gives the text link styling, while the tap is handled by the listener,
		// which sends the same address to BlogActivity as the "blog_url" extra. The three links
		// below follow the same pattern, so the shown anchor and the extra must be changed
		// together.
		tv_uri.setText(Html.fromHtml("<a href='https://company.example'> company.example </a>"));
		tv_uri.setOnClickListener(v -> {
            Intent myIntent = new Intent(getActivity(), BlogActivity.class);
            myIntent.putExtra("blog_url", "https://company.example");
            startActivity(myIntent);
        });
			
			
			
		pv_uri.setText(Html.fromHtml("<a href='https://company.example/privacy-policy/'> company.example/privacy-policy </a>"));
		pv_uri.setOnClickListener(v -> {
            Intent myIntent = new Intent(getActivity(), BlogActivity.class);
            myIntent.putExtra("blog_url", "https://company.example/privacy-policy/");
            startActivity(myIntent);
        });

		videoUri.setText(Html.fromHtml("<a href='https://www.youtube.com/watch?v=dmLGIaYUbQ8'> youtube.com/watch?v=dmLGIaYUbQ8 </a>"));
		videoUri.setOnClickListener(v -> {
            Intent myIntent = new Intent(getActivity(), BlogActivity.class);
            myIntent.putExtra("blog_url", "https://www.youtube.com/watch?v=dmLGIaYUbQ8");
            startActivity(myIntent);
        });
		testimonialUri.setText(Html.fromHtml("<a href='https://company.example/success-stories'> company.example/success-stories </a>"));
		testimonialUri.setOnClickListener(v -> {
            Intent myIntent = new Intent(getActivity(), BlogActivity.class);
            myIntent.putExtra("blog_url", "https://company.example/success-stories");
            startActivity(myIntent);
        });
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including a return from BlogActivity, so the screen name is
		// reported again each time the fragment becomes visible.
		Utility.setScreenName("AboutUsFragment");
	}
	
}
