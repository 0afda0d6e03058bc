package com.heinrichreimersoftware.materialintro.a;

import androidx.fragment.app.Fragment;

// A single page of the intro
public interface c {
    Fragment d();

    int e();

    int f();

    boolean g();

    boolean h();
}
