package de.zenrotec.smarttv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.zenrotec.firenotifications.google.R;

/**
 * Spinner adapter of the labels of one notification setting. The global settings list the options
 * only, so position n is option n. Every other scope (an app, phone, SMS) starts with a "use the global
 * setting" entry: there position 0 means global and position n means option n-1.
 */
public class SettingsAdapter extends ArrayAdapter<String> {

	public SettingsAdapter(final Context context, final int labelsResource, final boolean isGlobal) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if (!isGlobal)
			add(context.getString(R.string.use_global_setting));
		addAll(context.getResources().getStringArray(labelsResource));
	}
}
