/*
 * Holds one integer screen image identifier, set in the constructor and changeable through its
 * setter.
 */
package com.jalvotia.models.tos;

public class goalItem {
    public int screenImg;

    public goalItem(int img) {
        this.screenImg = img;
    }

    public int getScreenImg() {
        return screenImg;
    }

    public void setScreenImg(int screenImg) {
        this.screenImg = screenImg;
    }
}
