/*
 * Fills the spinner with the settings_widths labels; when isGlobal is false, width n appears at
 * position n+1, behind the global entry.
 */
package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Window widths 0-4 (TV field width)
 */
public final class SettingsAdapterAppWidths extends SettingsAdapter {

	public SettingsAdapterAppWidths(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_widths, isGlobal);
	}
}
