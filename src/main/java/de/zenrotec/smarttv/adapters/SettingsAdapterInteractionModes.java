package de.zenrotec.smarttv.adapters;

import android.content.Context;

import de.zenrotec.firenotifications.google.R;

/**
 * Interaction modes: 1 is sent as interrupt=1, the window does not take the remote control
 */
public final class SettingsAdapterInteractionModes extends SettingsAdapter {

	public SettingsAdapterInteractionModes(final Context context, final boolean isGlobal) {
		super(context, R.array.settings_interaction_modes, isGlobal);
	}
}
