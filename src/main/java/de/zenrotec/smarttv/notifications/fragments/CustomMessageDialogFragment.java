/*
 * Lets the user compose a test notification. Spinners choose the type, duration, position and
 * interaction mode, and the send button packs those choices, the typed text, the app name and the
 * launcher icon into a NotificationConfig for NotificationHelper.sendTestMessageWithText. On dream
 * devices the interaction rows are hidden, but the interaction spinner's selection is still read
 * when sending.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.server.model.NotificationConfig;

public final class CustomMessageDialogFragment extends DialogFragmentBase
{
	private static int sharedCounter = 0;

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_custommessage, null);

		final Spinner spinnerNotificationType = (Spinner) v.findViewById(R.id.spinner_notification_type);
		final Spinner spinnerDuration = (Spinner) v.findViewById(R.id.spinner_duration);
		final Spinner spinnerPosition = (Spinner) v.findViewById(R.id.spinner_position);
		final Spinner spinnerInteraction = (Spinner) v.findViewById(R.id.spinner_interaction_mode);
		final TableRow tableRowInteraction = (TableRow) v.findViewById(R.id.tableRowInteraction);
		final TableRow tableRowInteractionSpinner = (TableRow) v.findViewById(R.id.tableRowInteractionSpinner);
		final EditText editTextMsg = (EditText) v.findViewById(R.id.editTextCustom);

		// Index 9 is preselected, and after the +1 mapping below it is sent as duration 10.
		spinnerDuration.setSelection(9);

		// init must run before the static isDreamDevice check.
		NotificationHelper.init(getHostActivity());
		if (NotificationHelper.isDreamDevice())
		{
			tableRowInteraction.setVisibility(View.GONE);
			tableRowInteractionSpinner.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity())
				.setTitle(getAppResources().getString(R.string.send_custom_message))
				.setView(v)
				.setCancelable(true)
				.setPositiveButton(R.string.custom_send, new DialogInterface.OnClickListener()
	{
					@Override
					public final void onClick(DialogInterface dialog, final int id)
		{
							NotificationConfig config = new NotificationConfig();
							// The app's display name, not a real package name, goes into
							// packageName.
							config.packageName = getAppResources().getString(R.string.app_name);
							// The spinner indices start at 0 while the config values start at 1,
							// so the first entry of each spinner becomes 1.
							config.appType = spinnerNotificationType.getSelectedItemPosition() + 1;
							config.setDuration(Integer.valueOf(spinnerDuration.getSelectedItemPosition() + 1));
							config.setInteraction(Integer.valueOf(spinnerInteraction.getSelectedItemPosition() + 1));
							config.setPosition(Integer.valueOf(spinnerPosition.getSelectedItemPosition() + 1));
							config.icon = getAppResources().getDrawable(R.drawable.ic_launcher);
							NotificationHelper.sendTestMessageWithText(config, editTextMsg.getText().toString());

						}
					});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
					@Override
					public final void onClick(DialogInterface dialog, final int id)
					{
						dismiss();

					}
				});

		return builder.create();
	}
}
