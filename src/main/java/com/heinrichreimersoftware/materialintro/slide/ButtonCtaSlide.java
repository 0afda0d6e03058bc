package com.heinrichreimersoftware.materialintro.slide;

import android.view.View;

// A slide that shows a button
public interface ButtonCtaSlide extends Slide {
    /**
     * The button's text. WizardPage also offers a resource form through getButtonCtaLabelRes.
     */
    CharSequence getButtonCtaLabel();

    int getButtonCtaLabelRes();

    View.OnClickListener getButtonCtaClickListener();
}
