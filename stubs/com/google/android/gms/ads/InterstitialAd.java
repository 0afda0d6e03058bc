/*
 * Stand-in for Google Mobile Ads' InterstitialAd (not served by any registry).
 * It shows nothing: a requested ad is never filled, and its listener hears so.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdRequest pendingRequest;

    public InterstitialAd(Context context) {
    }

    // setAdUnitId
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // loadAd
    public void a(AdRequest request) {
        pendingRequest = request;
    }

    // setAdListener: a pending request ends without an ad
    public void a(AdListener listener) {
        if (pendingRequest != null && listener != null) {
            pendingRequest = null;
            listener.onAdFailedToLoad(AdListener.ERROR_CODE_NO_FILL);
        }
    }
}
