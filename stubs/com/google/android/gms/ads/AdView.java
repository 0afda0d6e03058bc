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

    public void destroy() {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // no ad network stands behind it, so the banner stays empty
    public void loadAd(AdRequest request) {
    }
}
