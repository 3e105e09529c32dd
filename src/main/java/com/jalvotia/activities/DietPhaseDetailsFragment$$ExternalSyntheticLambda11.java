/*
 * Click listener that captures fourteen values when it is created. On each click it passes them,
 * in the same order and followed by the clicked View, to
 * DietPhaseDetailsFragment.$r8$lambda$qcA6ksYtBHRJ5jkMW0PhvKtJGmU, which does the actual work.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.view.View;

import com.jalvotia.utils.CustomTracker;

public final /* synthetic */ class DietPhaseDetailsFragment$$ExternalSyntheticLambda11 implements View.OnClickListener {
    /**
     * The fields are final and set once, so every click forwards the values captured at creation.
     */
    public final /* synthetic */ DietPhaseDetailsFragment f$0;
    public final /* synthetic */ Context f$1;
    public final /* synthetic */ Integer f$10;
    public final /* synthetic */ Integer f$11;
    public final /* synthetic */ CustomTracker f$12;
    public final /* synthetic */ boolean f$13;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Integer f$4;
    public final /* synthetic */ Float f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ Long f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ String f$9;

    /**
     * Parameters are stored in declaration order into f$0 through f$13. The boxed Integer, Float
     * and Long values are not checked, so a null is forwarded unchanged.
     */
    public /* synthetic */ DietPhaseDetailsFragment$$ExternalSyntheticLambda11(DietPhaseDetailsFragment dietPhaseDetailsFragment, Context context, String str, Object obj, Integer num, Float f, String str2, Long l, String str3, String str4, Integer i, Integer i2, CustomTracker customTracker, boolean z) {
        this.f$0 = dietPhaseDetailsFragment;
        this.f$1 = context;
        this.f$2 = str;
        this.f$3 = obj;
        this.f$4 = num;
        this.f$5 = f;
        this.f$6 = str2;
        this.f$7 = l;
        this.f$8 = str3;
        this.f$9 = str4;
        this.f$10 = i;
        this.f$11 = i2;
        this.f$12 = customTracker;
        this.f$13 = z;
    }

    @Override
    public final void onClick(View view) {
        // This argument order must match the target method. Adding or reordering a captured value
        // means changing the constructor, the fields and this call together.
        DietPhaseDetailsFragment.$r8$lambda$qcA6ksYtBHRJ5jkMW0PhvKtJGmU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
