package com.heinrichreimersoftware.materialintro.a;

import androidx.fragment.app.Fragment;

// A slide whose fragment is handed over by the adapter
public interface b extends c {
    void a(Fragment fragment);
}
