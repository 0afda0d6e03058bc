package com.heinrichreimersoftware.materialintro.slide;

import androidx.fragment.app.Fragment;

// A single page of the intro
public interface Slide {
    Fragment getFragment();

    int getBackground();

    int getBackgroundDark();

    /**
     * Whether the intro may leave this slide forward. canGoBackward below does the same for
     * backward.
     */
    boolean canGoForward();

    boolean canGoBackward();
}
