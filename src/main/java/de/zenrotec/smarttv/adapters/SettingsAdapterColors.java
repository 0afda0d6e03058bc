/*
 * Supplies the settings_colors labels to SettingsAdapter; isGlobal decides whether a global entry
 * shifts every colour down by one position.
 */
package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Background colours, in the order of spinner_notification_color_values
 */
public final class SettingsAdapterColors extends SettingsAdapter {

	public SettingsAdapterColors(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_colors, isGlobal);
	}
}
