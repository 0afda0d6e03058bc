/*
 * Builds the settings dialog, in which spinners choose the message count, notification sound,
 * volume and sound duration, and two check boxes set the save_messages and wakeup flags. When the
 * dialog opens, each control is preselected from stored preferences. The OK button writes every
 * control back through PreferencesHelper and then stops any preview sound. Picking a sound plays
 * it as a preview, and each spinner's label turns yellow while the spinner has focus and white
 * otherwise. The ringtone adapter is the shared state linking the sound spinner, the preview and
 * the saved value.
 */
package de.zenrotec.smarttv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.adapter.RingtoneAdapter;
import de.zenrotec.smarttv.notifications.BaseDialogFragment;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.server.service.NotificationWindow;

import java.util.Map;

public final class SettingsDialog extends BaseDialogFragment {

    /**
     * Created while the dialog is built and read again in the OK handler to turn the selected
     * sound item into a Uri.
     */
    private RingtoneAdapter ringtoneAdapter;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		final View view = inflater.inflate(R.layout.fragment_dialog_settings, null);
		
		final Spinner spinnerCount = (Spinner) view.findViewById(R.id.spinner_count);
		final Spinner spinnerSound = (Spinner) view.findViewById(R.id.spinner_sound);
		final Spinner spinnerVolume = (Spinner) view.findViewById(R.id.spinner_volume);
		final Spinner spinnerDuration = (Spinner) view.findViewById(R.id.spinner_duration);
		
		final TextView textCount = (TextView) view.findViewById(R.id.textCount);
		final TextView textSound = (TextView) view.findViewById(R.id.textSound);
		final TextView textVolume = (TextView) view.findViewById(R.id.textVolume);
		final TextView textDuration = (TextView) view.findViewById(R.id.textDuration);
		final CheckBox saveMessagesBox = (CheckBox) view.findViewById(R.id.checkBoxSaveMessages);
		final CheckBox disableScreensaverBox = (CheckBox) view.findViewById(R.id.checkBoxDisableScreensaver);
	
		// Each entry is parsed as an int when matching the stored count, so the array must hold
		// only numeric strings or Integer.valueOf throws.
		final String[] values = getSafeResources().getStringArray(R.array.spinner_values_count);
		
		
		
		AlertDialog dialog = new AlertDialog.Builder(getHostActivity())
		.setTitle(R.string.menu_setup)
		.setView(view)
		.setCancelable(true)
		// Add action buttons
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int id) {
				// Spinner items are strings, so the chosen count is parsed back to an int before
				// it is stored.
				PreferencesHelper.init(getActivity()).putInt("max_message_count", Integer.valueOf((String) spinnerCount.getSelectedItem()));
				PreferencesHelper.init(getActivity()).putBoolean("save_messages", saveMessagesBox.isChecked());
				PreferencesHelper.init(getActivity()).putBoolean("wakeup", disableScreensaverBox.isChecked());
				PreferencesHelper.init(getActivity()).putInt("ringtone_volume", (spinnerVolume.getSelectedItemPosition() + 1) * 25);
				PreferencesHelper.init(getActivity()).putInt("ringtone_duration", spinnerDuration.getSelectedItemPosition());
				
				// The selected item is the lookup key in the adapter's map; a null Uri stores a
				// null ringtone.
				final Uri path = ringtoneAdapter.ringtones.get(spinnerSound.getSelectedItem());
				if (path == null)
					PreferencesHelper.init(getHostActivity()).putString("ringtone", null);
				else
					PreferencesHelper.init(getHostActivity()).putString("ringtone", path.toString());
				
				// Ends any preview started by the sound spinner's selection listener.
				NotificationWindow.stopSound();
			}
		})
		
		.create();
		
		
		// Finds the index of the stored count among the spinner values, with 20 as the default; if
		// no entry matches, index 3 is selected instead.
		int maxCount = PreferencesHelper.init(getHostActivity()).getInt("max_message_count", 20);
		boolean found = false;
		int i = 0;
		for (String value : values) {
			// Integer.valueOf is unboxed here, so the comparison is numeric.
			if (Integer.valueOf(value) == maxCount) {
				found = true;
				break;
			}
			i++;
		}

		if (found)
			spinnerCount.setSelection(i);
		else
			spinnerCount.setSelection(3);
		
		ringtoneAdapter = new RingtoneAdapter(getHostActivity());
		spinnerSound.setAdapter(ringtoneAdapter);
		
		final String ringtone = PreferencesHelper.init(getHostActivity()).getString("ringtone", null);
		spinnerSound.setSelection(ringtoneAdapter.getPosition(ringtone));
		
		
		spinnerCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					textCount.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
				else
					textCount.setTextColor(getHostActivity().getResources().getColor(R.color.white));
				
			}
		});
		
		spinnerSound.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					textSound.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
				else
					textSound.setTextColor(getHostActivity().getResources().getColor(R.color.white));
				
			}
		});
		
		spinnerSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Position 0 has no sound; otherwise take the ringtone at that position
				Uri path = null;
				// Walks the map's entries to the one at the same index as the selected position,
				// e.g. position 2 takes the third entry in iteration order.
				if (position != 0) {
					int index = 0;
					for (Map.Entry<String, Uri> entry : ringtoneAdapter.ringtones.entrySet()) {
						if (index == position) {
							path = entry.getValue();
							break;
						}
						index++;
					}
				}
				if (path != null)
					NotificationWindow.playNotificationSound(getHostActivity(), path);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		// Inverse of the mapping on save, e.g. stored 75 gives 75 / 25 - 1 = 2, and the default 25
		// gives position 0.
		spinnerVolume.setSelection(PreferencesHelper.init(getHostActivity()).getInt("ringtone_volume", 25) / 25 - 1);
		spinnerDuration.setSelection(PreferencesHelper.init(getHostActivity()).getInt("ringtone_duration", 0));
		
		// When nothing is stored, saving messages defaults to on and wakeup defaults to off.
		saveMessagesBox.setChecked(PreferencesHelper.init(getActivity()).getBoolean("save_messages", true));
		disableScreensaverBox.setChecked(PreferencesHelper.init(getActivity()).getBoolean("wakeup", false));
		
		spinnerVolume.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					textVolume.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
				else
					textVolume.setTextColor(getHostActivity().getResources().getColor(R.color.white));
				
			}
		});
		
		spinnerDuration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					textDuration.setTextColor(getHostActivity().getResources().getColor(R.color.yellow));
				else
					textDuration.setTextColor(getHostActivity().getResources().getColor(R.color.white));
				
			}
		});
		
		// The listeners attached after create() still apply, because they act on the views already
		// placed in the dialog.
		return dialog;
    }

}
