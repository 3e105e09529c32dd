/*
 * Shows a list of drawable resource ids as swipeable image pages, one image per page.
 * instantiateItem inflates a page layout, sets its image and adds it to the container. The page
 * view itself is returned as the page key, so isViewFromObject matches by equality and destroyItem
 * removes that same view. Pages are narrower than the pager, and no state is saved or restored.
 */
package com.jalvotia.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.jalvotia.controllers.R;

import java.util.ArrayList;

public class ChallengeImageAdapter extends PagerAdapter {


    public Context context;
    /**
     * Drawable resource ids, one per page; the reference is kept as passed, so its size is the
     * page count.
     */
    public ArrayList<Integer> IMAGES;
    public LayoutInflater inflater;

    public ChallengeImageAdapter(Context context, ArrayList<Integer> IMAGES) {
        this.context = context;
        this.IMAGES=IMAGES;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return IMAGES.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflated without attaching (false) because the view is added to the container explicitly
        // below.
        View imageLayout = inflater.inflate(R.layout.challenge_images, view, false);
        final ImageView imageHere=(ImageView)imageLayout.findViewById(com.facebook.R.id.image);
        imageHere.setImageResource(IMAGES.get(position));
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills three quarters of the pager width, so part of the next page shows beside
        // the current one.
        float nbPages=0.75f;
        return (nbPages);
    }

}
