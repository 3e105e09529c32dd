package com.welmetix.welmetix.center;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One entry of the notification centre. The view fields are set by the list that shows it.
 */
public class NotificationsListDetails {
    public String nid, type, actionExtra, actionParams;
    public ArrayList<String> gifImagesUrl = new ArrayList<>();
    public ArrayList<String> sliderImagesUrl = new ArrayList<>();
    public ArrayList<String> sliderTarget = new ArrayList<>();
    public ArrayList<String> sliderTargetValue = new ArrayList<>();
    public ArrayList<Bitmap> sliderBitMapList = new ArrayList<>();
    public ImageView thumbnail, gifImageView;
    public AnimationDrawable animationDrawable;
}
