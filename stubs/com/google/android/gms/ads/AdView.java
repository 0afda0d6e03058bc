/*
 * Stand-in for Google Mobile Ads' banner AdView (not served by any registry).
 * It is an empty view: it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    // destroy
    public void c() {
    }
}
