package com.warkiz.widget;

/**
 * Stand-in for IndicatorSeekBar's listener (no registry serves the library), written from the
 * app's calls.
 */
public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
