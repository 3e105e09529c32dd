/*
 * Adds nothing of its own: both constructors only pass their arguments to HeightWrappingViewPager,
 * so all measuring and paging behaviour comes from that class.
 */
package com.jalvotia.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same wrap-content ViewPager under the name the appointment slot pages use.
 */
public class WrapContentViewPager extends HeightWrappingViewPager {

    public WrapContentViewPager(Context context) {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
