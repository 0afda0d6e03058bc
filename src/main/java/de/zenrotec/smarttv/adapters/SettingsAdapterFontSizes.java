/*
 * Uses the settings_fontsizes labels: isGlobal true puts sizes 0-3 at positions 0-3, while false
 * shifts them to positions 1-4.
 */
package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Font sizes 0-3 (TV field fontsize)
 */
public final class SettingsAdapterFontSizes extends SettingsAdapter {

	public SettingsAdapterFontSizes(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_fontsizes, isGlobal);
	}
}
