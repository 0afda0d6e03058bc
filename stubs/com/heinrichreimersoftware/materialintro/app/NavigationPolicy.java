/*
 * Stand-in for material-intro's NavigationPolicy (not served by any registry).
 */
package com.heinrichreimersoftware.materialintro.app;

public interface NavigationPolicy {
    // Whether the intro may go back from the given position
    boolean canGoBackward(int position);
}
