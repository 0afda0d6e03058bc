/*
 * Stand-in for material-intro's swipe-blocking pager (not served by any registry). The intro
 * pages only through IntroActivity's Next and Back, so that each slide's check runs first:
 * swipes do not page.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeBlockableViewPager extends ViewPager {

    public SwipeBlockableViewPager(Context context) {
        super(context);
    }

    public SwipeBlockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
