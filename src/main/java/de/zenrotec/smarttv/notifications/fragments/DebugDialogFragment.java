/*
 * Debug dialog opened from the about dialog. One button empties the NotificationProcessor's
 * records and log entries. Another posts a system notification titled with the current time. A
 * checkbox turns logging to file on or off, saving the choice both in preferences and in the
 * static NotificationHelper.logToFile flag, and on Android 6 or later it asks for storage write
 * permission when turned on.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.NotificationProcessor;
import de.zenrotec.smarttv.notifications.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DebugDialogFragment extends DialogFragmentBase
{
	public static int debugLevel = 1;

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_debug, null);

		v.findViewById(R.id.textViewLogEntries);

		Button clearButton = (Button) v.findViewById(R.id.buttondebug1);
		clearButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public final void onClick(View view)
			{
				NotificationProcessor processor = NotificationProcessor.getInstance(getHostActivity());
				// Both lists live on the processor singleton, so clearing them here affects every
				// screen reading them; System.gc only requests a collection.
				processor.records.clear();
				processor.logEntries.clear();
				System.gc();
			}
		});

		// A 24-hour time such as 14:05:09 is appended to the test title, so repeated tests can be
		// told apart.
		final SimpleDateFormat vDateFormat = new SimpleDateFormat("HH:mm:ss");

		final Button notifyButton = (Button) v.findViewById(R.id.buttondebug2);
		notifyButton.setOnClickListener(new Button.OnClickListener()
		{
			public final void onClick(View v)
			{
			// Tapping the notification relaunches the host activity's own class.
			final PendingIntent vPendingIntent = PendingIntent.getActivity(getHostActivity(), 0, new Intent(getHostActivity(), getHostActivity().getClass()), 0);
				// On Android 8 and later the notification appears only if a channel with the id
				// "default" exists.
				Notification noti = new NotificationCompat.Builder(getHostActivity(), "default")
						.setContentTitle(getHostActivity().getString(R.string.testmessage) + vDateFormat.format(new Date()))
						.setContentText(getHostActivity().getString(R.string.if_you_see_this_message_everything_is_working_)).setSmallIcon(R.drawable.ic_launcher)
						.setContentIntent(vPendingIntent).build();

				NotificationManager notificationManager = (NotificationManager) getHostActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 1 means each test replaces the previous test notification instead
				// of stacking.
				notificationManager.notify(1, noti);
			}
		});

		CheckBox checkBoxLogToFile = (CheckBox) v.findViewById(R.id.checkBoxLogToFile);
		checkBoxLogToFile.setChecked(NotificationHelper.logToFile);
		checkBoxLogToFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
			{
				// The flag is written to preferences as well as the static field, so the choice
				// outlasts the process.
				PreferencesHelper.getInstance().putBoolean("logToFile", isChecked);
				NotificationHelper.logToFile = isChecked;

				if (isChecked)
				{
					// Runtime permission requests exist only from Android 6 (M); older versions
					// grant storage at install.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						try
						{
							NotificationHelper.init(getHostActivity());
							NotificationHelper.requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, getHostActivity());
						} catch (Exception e)
						{

						}
				}
			}
		});

		return (new AlertDialog.Builder(getHostActivity()).setTitle("Debug").setView(v).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
		@Override
		public final void onClick(DialogInterface dialog, final int id)
		{

		}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	{
		@Override
		public final void onClick(DialogInterface dialog, final int id)
		{
			// Cancel cancels the dialog, while OK simply dismisses it through the default button
			// behaviour.
			dialog.cancel();

		}
		})).create();
	}

}
