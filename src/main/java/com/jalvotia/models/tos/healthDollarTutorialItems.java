/*
 * Tutorial page data: a title, a description and an integer screen image identifier, all set by
 * the constructor; the public fields and the accessors reach the same values.
 */
package com.jalvotia.models.tos;

public class healthDollarTutorialItems{

    public String Title;
    public String Description;
    public int ScreenImg;

    /**
     * The arguments map in order to Title, Description and ScreenImg.
     */
    public healthDollarTutorialItems(String title, String description, int img) {
        this.Title = title;
        this.Description = description;
        this.ScreenImg = img;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setScreenImg(int screenImg) {
        ScreenImg = screenImg;
    }

    public String getTitle() {
        return Title;
    }

    public String getDescription() {
        return Description;
    }

    public int getScreenImg() {
        return ScreenImg;
    }
}
