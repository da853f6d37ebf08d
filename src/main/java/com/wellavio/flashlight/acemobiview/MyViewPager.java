/*
 * A ViewPager that adds no behaviour: its one constructor hands the context and layout attributes
 * to the base class.
 */
package com.wellavio.flashlight.acemobiview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's mode pager.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
