/*
 * Stand-in for material-intro's IntroActivity (not served by any registry), with the
 * members the wizard calls. It does the paging: Next and Back move the pager
 * through setCurrentItem, the CTA button runs the slide's listener, and the activity
 * finishes after the last slide.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.slide.ButtonCtaSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;
import com.heinrichreimersoftware.materialintro.slide.SlideAdapter;

import java.util.ArrayList;
import java.util.List;

import de.zenrotec.firenotifications.google.R;

public class IntroActivity extends FragmentActivity {
    public ViewPager pager;
    public View buttonBack;
    public SlideAdapter adapter;
    public int position = 0;
    public boolean fullscreen = false;
    public boolean buttonCtaVisible = false;
    // 1 back, 2 skip
    public int buttonBackFunction = 1;
    public int buttonCtaTintMode = 0;
    public NavigationPolicy navigationPolicy;
    public List<Object> navigationBlockedListeners = new ArrayList<>();
    public CharSequence buttonCtaLabel;
    public int buttonCtaLabelRes = 0;

    private TextSwitcher buttonCta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_activity_intro);

        pager = findViewById(R.id.mi_pager);
        buttonBack = findViewById(R.id.mi_button_skip);
        buttonCta = findViewById(R.id.mi_button_cta);

        adapter = new SlideAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                IntroActivity.this.position = position;
                updateScrollPositions();
            }
        });

        findViewById(R.id.mi_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlide();
            }
        });
        // Always pages back, whatever buttonBackFunction holds; in material-intro the skip setting
        // skips the remaining slides instead.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousSlide();
            }
        });
        updateButtonCta();
    }

    @Override
    public void onBackPressed() {
        if (position > 0)
            previousSlide();
        else
            super.onBackPressed();
    }

    public void nextSlide() {
        if (getSlide(position).canGoForward()) {
            if (position < adapter.getCount() - 1)
                pager.setCurrentItem(position + 1, true);
            else
                finish();
        }
    }

    public void previousSlide() {
        if (position > 0 && getSlide(position).canGoBackward())
            pager.setCurrentItem(position - 1, true);
    }

    public Slide getSlide(int position) {
        return adapter.getSlide(position);
    }

    protected boolean finishIfNeeded() {
        if (adapter.getCount() > 0 && position >= adapter.getCount()) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Does nothing in this stub; the library sets the task description shown in recent apps from
     * the current slide.
     */
    protected void updateTaskDescription() {
    }

    protected void updateButtonCta() {
        Slide slide = position < adapter.getCount() ? getSlide(position) : null;
        CharSequence label = null;
        View.OnClickListener listener = null;
        if (slide instanceof ButtonCtaSlide
                && ((ButtonCtaSlide) slide).getButtonCtaClickListener() != null) {
            ButtonCtaSlide ctaSlide = (ButtonCtaSlide) slide;
            label = ctaSlide.getButtonCtaLabel() != null ? ctaSlide.getButtonCtaLabel() : ctaSlide.getButtonCtaLabelRes() != 0 ? getString(ctaSlide.getButtonCtaLabelRes()) : null;
            listener = ctaSlide.getButtonCtaClickListener();
        }
        buttonCta.setVisibility(label != null ? View.VISIBLE : View.GONE);
        for (int index = 0; index < buttonCta.getChildCount(); index++) {
            ((android.widget.Button) buttonCta.getChildAt(index)).setText(label);
            buttonCta.getChildAt(index).setOnClickListener(listener);
        }
    }

    protected void updateButtonBackPosition() {
    }

    // Shows the background of the current slide
    protected void updateScrollPositions() {
        if (position < adapter.getCount())
            findViewById(R.id.mi_frame).setBackgroundColor(ContextCompat.getColor(this, getSlide(position).getBackground()));
        updateButtonCta();
    }

    protected void updateButtonNextDrawable() {
    }

    protected void updateButtonBackDrawable() {
    }

    /**
     * Empty here, so no per-slide swipe lock is set; the library locks swiping in a direction
     * whose canGoForward or canGoBackward check fails.
     */
    public void lockSwipeIfNeeded() {
    }
}
