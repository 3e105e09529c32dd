package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (no registry serves the library), written from the
 * app's calls: the app only switches it off and gives it no text, so the charts draw none.
 */
public class Description extends ComponentBase {
}
