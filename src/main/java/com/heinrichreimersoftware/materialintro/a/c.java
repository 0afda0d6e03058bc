package com.heinrichreimersoftware.materialintro.a;

import android.support.v4.app.Fragment;

// A single page of the intro
public interface c {
    Fragment d();

    int e();

    int f();

    boolean g();

    boolean h();
}
