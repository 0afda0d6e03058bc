/*
 * Base for the app's dialog fragments. getHostActivity prefers an explicitly assigned activity,
 * then the attached one, else null; getAppResources takes that host's resources, falling back to
 * the fragment's own on a null host or exception.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.app.Activity;
import android.content.res.Resources;
import androidx.fragment.app.DialogFragment;

public class DialogFragmentBase extends DialogFragment {
	public Activity activity = null;

	public final Activity getHostActivity() {
		if (activity == null) {
			if (getActivity() != null) {
				return getActivity();
			}
			
			return null;
		} else
			return activity;
	}

	public final Resources getAppResources() {
		try {
			if (getHostActivity() != null)
				return getHostActivity().getResources();
			else
				return getResources();
		} catch (Exception e) {
			return getResources();
		}
	}
}
