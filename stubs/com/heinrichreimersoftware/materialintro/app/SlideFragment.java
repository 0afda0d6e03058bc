/*
 * Stand-in for material-intro's SlideFragment (not served by any registry).
 */
package com.heinrichreimersoftware.materialintro.app;

import androidx.fragment.app.Fragment;

public class SlideFragment extends Fragment {
}
