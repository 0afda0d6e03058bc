/*
 * Binds the settings_types labels through SettingsAdapter, passing isGlobal on so that only
 * non-global scopes get the leading global entry.
 */
package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Notification types 0-5 (TV field type)
 */
public final class SettingsAdapterAppTypes extends SettingsAdapter {

	public SettingsAdapterAppTypes(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_types, isGlobal);
	}
}
