/*
 * Asks for a host name or IP address and checks it on a background thread before adding it as a
 * device. On OK, the host is tested for availability and, failing that, for fast reachability, and
 * the result is handled back on the UI thread. An unusable host brings up an error whose Close
 * button reopens manual entry on the owning discovery fragment. An accepted host is saved to
 * preferences and placed first in that fragment's device list under a new adapter, and then the
 * wizard is refreshed.
 */
package de.zenrotec.smarttv.notifications.wizard.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.devices.DeviceListAdapter;
import de.zenrotec.smarttv.notifications.dialog.ActivityHolderFragment;
import de.zenrotec.smarttv.server.model.Device;

public final class ManualSetupDialog extends ActivityHolderFragment {
	/**
	 * The discovery fragment to report back to; its devices, adapter and wizard are updated when a
	 * host is accepted.
	 */
	DeviceDiscoveryFragment owner;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View textEntryView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_manualsetup, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.editTextIP);

		return new AlertDialog.Builder(getHostActivity()).setTitle(R.string.hostname_or_ip_address).setView(textEntryView)
				.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {
						// Relaxes the strict-mode policy of the thread handling the click so that
						// any operation is permitted.
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);

						// Surrounding whitespace is dropped, so an input of only spaces counts as
						// empty.
						final String host = editText.getText().toString().trim();
						final Activity activity = getHostActivity();

						// The TV is looked for off the UI thread, which then shows the result
						new Thread(new Runnable() {

							@Override public void run() {
								NotificationHelper.init(activity);
								final boolean available = NotificationHelper.isDeviceAvailable(host);
								NotificationHelper.init(activity);
								// A host that is already available needs no further probe; an
								// empty host counts as unreachable without probing.
								final boolean reachable = available || host.length() != 0 && NotificationHelper.isReachableFast(host);
								activity.runOnUiThread(new Runnable() {

									@Override public void run() {
										// Example: a host that is unavailable and not reachable
										// fast shows the error and stops; one that is unavailable
										// but reachable is still added.
										if (!available) {
											if (host.length() == 0 || !reachable) {
												AlertDialog.Builder builderAlert = new AlertDialog.Builder(activity);
												builderAlert.setTitle(R.string.device_not_reachable_title);
												builderAlert.setMessage(String.format(activity.getString(R.string.device_not_reachable_msg), host));

												builderAlert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

													@Override public void onClick(DialogInterface dialog, int which) {
														owner.showManualEntry();
													}

												});

												AlertDialog errorDialog = builderAlert.create();
												// Failures to show the error dialog are ignored.
												try {
													errorDialog.show();
												} catch (Exception e) {
												}
												return;
											}
										}

										if (owner != null) {
											// Remember the host and put it at the top of the device list
											PreferencesHelper.getInstance().putString("DEVICES", host);
											Device device = new Device("", host, owner.currentActivity().getString(R.string.server));
											// Index 0 puts the entered host at the top; the
											// adapter is rebuilt over the updated list before the
											// wizard refreshes.
											owner.devices.add(0, device);
											owner.adapter = new DeviceListAdapter(owner.currentActivity(), R.layout.listitem_devices, owner.devices);
											owner.currentWizard().refresh();
										}
									}

								});
							}

						}).start();
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();
	}

}
