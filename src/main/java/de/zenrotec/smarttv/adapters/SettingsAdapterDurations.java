/*
 * Lists the settings_durations labels in a spinner; with isGlobal false, the first duration sits
 * at position 1 and position 0 means global.
 */
package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Display durations in seconds (TV field duration)
 */
public final class SettingsAdapterDurations extends SettingsAdapter {

	public SettingsAdapterDurations(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_durations, isGlobal);
	}
}
