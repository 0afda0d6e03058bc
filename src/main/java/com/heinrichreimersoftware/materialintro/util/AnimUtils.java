package com.heinrichreimersoftware.materialintro.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import de.zenrotec.firenotifications.google.R;

/**
 * Animation helpers. The shake resource is loaded anew on every call, and the view plays it once.
 */
public final class AnimUtils {

    public static Interpolator interpolator;

    /**
     * <p>Plays a little shake animation</p>
     *
     * @param context      The current activity
     * @param viewToShake  The view to shake
     */
    public static void applyShakeAnimation(Context context, View viewToShake) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);

        viewToShake.startAnimation(animation);
    }
}
