package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's component base (no registry serves the library), written from the
 * app's calls: a chart part that can be switched off.
 */
public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
