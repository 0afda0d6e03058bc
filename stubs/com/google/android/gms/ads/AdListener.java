/*
 * Stand-in for Google Mobile Ads' AdListener (not served by any registry).
 * No ad network stands behind the stand-ins, so every load ends in onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public static final int ERROR_CODE_NO_FILL = 3;

    public void onAdFailedToLoad(int errorCode) {
    }
}
