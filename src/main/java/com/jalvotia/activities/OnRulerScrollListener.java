package com.jalvotia.activities;

/** on ruler scroll listener */
public interface OnRulerScrollListener {

    /**called when we scroll*/
    void onRulerScroll();
}
