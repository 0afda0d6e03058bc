package com.heinrichreimersoftware.materialintro.a;

import android.support.v4.app.Fragment;

// A slide whose fragment is handed over by the adapter
public interface b extends c {
    void a(Fragment fragment);
}
