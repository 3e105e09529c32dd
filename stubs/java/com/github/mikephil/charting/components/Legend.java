package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (no registry serves the library), written from the app's
 * calls: below the chart, one coloured form (a box, or a line) and label per series or slice.
 */
public class Legend extends ComponentBase {

    /**
     * Only two forms exist here. MPAndroidChart's LegendForm also has NONE, EMPTY, DEFAULT and
     * CIRCLE.
     */
    public enum LegendForm {
        SQUARE, LINE
    }

    private LegendForm form = LegendForm.SQUARE;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }
}
