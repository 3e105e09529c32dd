/*
 * Shows an achievement image downloaded from a URL in the fragment arguments and lets the user
 * share it. onCreateView reads the "imageUrl" and "type_id" arguments into fields, has Glide fill
 * the image view, and wires up the share button. The click handler later reads typeId and the
 * image view's current drawable, so a share uses whatever image Glide has put in the view by the
 * time of the tap.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class AchievementShareFragment extends Fragment {

    public Context context;
    public String imageUrl;
    public String typeId;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.achievement_images, container, false);
        try {
            // Missing arguments or missing keys leave imageUrl and typeId null.
            final Bundle bundle = this.getArguments();
            if (bundle != null) {
                if (bundle.containsKey("imageUrl")) {
                    imageUrl = bundle.getString("imageUrl");
                }
                if (bundle.containsKey("type_id")) {
                    typeId = bundle.getString("type_id");
                }
            }
            context = getActivity();
            final ImageView imageView = v.findViewById(R.id.achievement_img);
            Button button = v.findViewById(R.id.share_button);

            // DiskCacheStrategy.NONE skips Glide's disk cache, so the image is fetched again each
            // time the view is created; the placeholder shows until it arrives.
            Glide.with(this).load(imageUrl)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.video_default_image))
                    .into(imageView);

            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v1 -> {
                try {

                    // A tap does nothing when Utility.isPermission returns false.
                    boolean permissionCheck = Utility.isPermission(context);
                    if (permissionCheck){
                        try {
                            Utility.postEventTracker("share_achievement", typeId, context);
                            // The cast expects a BitmapDrawable in the view; any other drawable
                            // throws ClassCastException after the event has already been posted,
                            // and the inner catch only prints it, so nothing is shared and
                            // Crashlytics gets no report.
                            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();
                            Utility.shareAchievementPics(context, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Passes this screen's name to Utility on every resume, including returns from other
        // screens.
        Utility.setScreenName("AchievementShareFragment");
    }

}
