package com.heinrichreimersoftware.materialintro.a;

import android.view.View;

// A slide that shows a button
public interface a extends c {
    CharSequence b();

    int c();

    View.OnClickListener a();
}
