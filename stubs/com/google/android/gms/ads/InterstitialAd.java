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

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        pendingRequest = request;
    }

    // a pending request ends without an ad
    public void setAdListener(AdListener listener) {
        if (pendingRequest != null && listener != null) {
            pendingRequest = null;
            listener.onAdFailedToLoad(AdListener.ERROR_CODE_NO_FILL);
        }
    }
}
