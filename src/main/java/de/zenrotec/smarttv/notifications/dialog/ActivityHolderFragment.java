/*
 * Dialog fragment whose getHostActivity returns the activity field when set, otherwise the
 * attached activity.
 */
package de.zenrotec.smarttv.notifications.dialog;

import android.app.Activity;
import android.app.DialogFragment;

public class ActivityHolderFragment extends DialogFragment {
	private Activity activity = null;

	public final Activity getHostActivity() {
		if (activity == null)
			return getActivity();
		else
			return activity;
	}

}
