/*
 * Stand-in for material-intro's NavigationPolicy (not served by any registry).
 */
package com.heinrichreimersoftware.materialintro.app;

public interface a {
    // canGoBackward / canGoForward at the given position
    boolean a(int position);
}
