/*
 * Shows the settings_transparencies labels; for a non-global scope, transparency 0 sits at
 * position 1, after the global entry at 0.
 */
package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Background transparencies 0-5 (TV field transparency)
 */
public final class SettingsAdapterColorsTrans extends SettingsAdapter {

	public SettingsAdapterColorsTrans(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_transparencies, isGlobal);
	}
}
