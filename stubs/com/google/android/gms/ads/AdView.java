/*
 * Stand-in for Google Mobile Ads' banner AdView (not served by any registry).
 * It is an empty view: it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    // destroy
    public void c() {
    }

    // setAdUnitId
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // loadAd: no ad network stands behind it, so the banner stays empty
    public void a(AdRequest request) {
    }
}
