/*
 * Gives dialog fragments one way to reach their host: an explicitly assigned activity wins,
 * otherwise the attached one, and resources come from that host when there is one.
 */
package de.zenrotec.smarttv.notifications;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Resources;

/**
 * Base class for fragments
 */
public class BaseDialogFragment extends DialogFragment {

    public Activity activity;

    public final Activity getHostActivity() {
        if (this.activity == null && this.getActivity() != null)
            return this.getActivity();
        else
            return this.activity;
    }

    /**
     * Any exception while reading the host's resources falls through to the fragment's own
     * getResources.
     */
    public final Resources getSafeResources() {
        try {
            // Use the owner context first if possible

            if (this.getHostActivity() != null)
                return this.getHostActivity().getResources();
        } catch (Exception ex) {

        }

        return this.getResources();
    }

}
