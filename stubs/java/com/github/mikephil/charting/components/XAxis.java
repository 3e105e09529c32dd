package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis (no registry serves the library), written from the app's
 * calls: labels above or below the plot, the outer ones kept inside it on request.
 */
public class XAxis extends AxisBase {

    /**
     * Only TOP and BOTTOM exist here. MPAndroidChart also offers BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
