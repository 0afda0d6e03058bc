package com.heinrichreimersoftware.materialintro.slide;

import androidx.fragment.app.Fragment;

// A slide whose fragment is handed over by the adapter
public interface RestorableSlide extends Slide {
    /**
     * SlideAdapter calls this with the fragment the pager actually instantiated.
     */
    void setFragment(Fragment fragment);
}
