package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * How duplicates of an app's notifications are handled. An app setting only: position n is stored
 * as n+1 (NotificationDatabase.DuplicateMode), so it has no "use the global setting" entry.
 */
public final class SettingsAdapterDuplicates extends SettingsAdapter {

	public SettingsAdapterDuplicates(final Context context) {
		super(context, R.array.settings_duplicates, true);
	}
}
