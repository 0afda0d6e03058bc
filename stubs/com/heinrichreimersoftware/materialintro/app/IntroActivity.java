/*
 * Stand-in for material-intro's IntroActivity (not served by any registry), under the
 * obfuscated names the wizard calls. It does the paging: Next and Back move the pager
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

import java.util.ArrayList;
import java.util.List;

import de.zenrotec.firenotifications.google.R;

public class IntroActivity extends FragmentActivity {
    // pager
    public ViewPager b_3;
    // buttonBack
    public View c_3;
    // adapter
    public com.heinrichreimersoftware.materialintro.a.d d_3;
    // position
    public int e_3 = 0;
    // fullscreen
    public boolean f_3 = false;
    // buttonCtaVisible
    public boolean g_3 = false;
    // buttonBackFunction: 1 back, 2 skip
    public int h_3 = 1;
    // buttonCtaTintMode
    public int i = 0;
    // navigationPolicy
    public a j_2;
    // navigationBlockedListeners
    public List<Object> k_2 = new ArrayList<>();
    // buttonCtaLabel
    public CharSequence l;
    // buttonCtaLabelRes
    public int m = 0;

    private TextSwitcher buttonCta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_activity_intro);

        b_3 = findViewById(R.id.mi_pager);
        c_3 = findViewById(R.id.mi_button_skip);
        buttonCta = findViewById(R.id.mi_button_cta);

        d_3 = new com.heinrichreimersoftware.materialintro.a.d(getSupportFragmentManager());
        b_3.setAdapter(d_3);
        b_3.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                e_3 = position;
                g();
            }
        });

        findViewById(R.id.mi_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
            }
        });
        c_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b();
            }
        });
        e();
    }

    @Override
    public void onBackPressed() {
        if (e_3 > 0)
            b();
        else
            super.onBackPressed();
    }

    // nextSlide
    public void a() {
        if (a(e_3).g()) {
            if (e_3 < d_3.getCount() - 1)
                b_3.setCurrentItem(e_3 + 1, true);
            else
                finish();
        }
    }

    // previousSlide
    public void b() {
        if (e_3 > 0 && a(e_3).h())
            b_3.setCurrentItem(e_3 - 1, true);
    }

    // getSlide
    public com.heinrichreimersoftware.materialintro.a.c a(int position) {
        return d_3.a(position);
    }

    // finishIfNeeded
    protected boolean c() {
        if (d_3.getCount() > 0 && e_3 >= d_3.getCount()) {
            finish();
            return true;
        }
        return false;
    }

    // updateTaskDescription
    protected void d() {
    }

    // updateButtonCta
    protected void e() {
        com.heinrichreimersoftware.materialintro.a.c slide = e_3 < d_3.getCount() ? a(e_3) : null;
        CharSequence label = null;
        View.OnClickListener listener = null;
        if (slide instanceof com.heinrichreimersoftware.materialintro.a.a
                && ((com.heinrichreimersoftware.materialintro.a.a) slide).a() != null) {
            com.heinrichreimersoftware.materialintro.a.a ctaSlide = (com.heinrichreimersoftware.materialintro.a.a) slide;
            label = ctaSlide.b() != null ? ctaSlide.b() : ctaSlide.c() != 0 ? getString(ctaSlide.c()) : null;
            listener = ctaSlide.a();
        }
        buttonCta.setVisibility(label != null ? View.VISIBLE : View.GONE);
        for (int index = 0; index < buttonCta.getChildCount(); index++) {
            ((android.widget.Button) buttonCta.getChildAt(index)).setText(label);
            buttonCta.getChildAt(index).setOnClickListener(listener);
        }
    }

    // updateButtonBackPosition
    protected void f() {
    }

    // updateScrollPositions: the background of the current slide
    protected void g() {
        if (e_3 < d_3.getCount())
            findViewById(R.id.mi_frame).setBackgroundColor(ContextCompat.getColor(this, a(e_3).e()));
        e();
    }

    // updateButtonNextDrawable
    protected void h() {
    }

    // updateButtonBackDrawable
    protected void i() {
    }

    // lockSwipeIfNeeded
    public void j() {
    }
}
