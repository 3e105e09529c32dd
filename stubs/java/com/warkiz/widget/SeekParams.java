package com.warkiz.widget;

/**
 * Stand-in for IndicatorSeekBar's seek report (no registry serves the library), written from the
 * app's calls: the bar that moves and where it is.
 */
public class SeekParams {

    /**
     * Only the bar, the whole progress and fromUser are carried here, whereas the library's report
     * also gives progressFloat, thumbPosition and tickText.
     */
    public IndicatorSeekBar seekBar;
    public int progress;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
