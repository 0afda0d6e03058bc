/*
 * Backs the window position spinner with settings_positions; non-global scopes get the five
 * positions at 1-5, after the global entry at 0.
 */
package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Window positions 0-4 (TV field position)
 */
public final class SettingsAdapterPositions extends SettingsAdapter {

	public SettingsAdapterPositions(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_positions, isGlobal);
	}
}
