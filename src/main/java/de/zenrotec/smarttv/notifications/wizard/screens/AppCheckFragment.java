/*
 * Reads the semicolon-separated hosts saved under DEVICES, lists them, and probes each one on a
 * worker thread before refreshing the list on the UI thread. Next is accepted only once the
 * adapter counts at least one installed device.
 */
package de.zenrotec.smarttv.notifications.wizard.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.devices.DeviceAppAdapter;
import de.zenrotec.smarttv.notifications.wizard.base.SetupFragmentBase;
import de.zenrotec.smarttv.server.model.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks for each saved device whether the app on the TV answers, and shows the result.
 */
public final class AppCheckFragment extends SetupFragmentBase {
	private List<Device> devices = new CopyOnWriteArrayList<Device>();
	private DeviceAppAdapter adapter;

	public static AppCheckFragment newInstance(String key) {
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		AppCheckFragment fragment = new AppCheckFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override public int getLayoutId() {
		return R.layout.wizard_03_appcheck;
	}

	@Override public void onViewReady(View rootView) {
		final Activity activity = currentActivity();

		// The devices saved on the previous page
		final List<Device> checked = new CopyOnWriteArrayList<Device>();
		// Blank entries are skipped, so "a;;b" yields two devices and an unset preference yields
		// none.
		for (String host : PreferencesHelper.init(activity).getString("DEVICES", "").split(";")) {
			if (host.trim().length() > 0)
				checked.add(new Device("", host.trim(), ""));
		}
		// Each onViewReady swaps in a new list and adapter; the worker thread keeps its own
		// reference to this one.
		devices = checked;
		adapter = new DeviceAppAdapter(activity, R.layout.listitem_devices_app, devices);

		ListView listView = (ListView) rootView.findViewById(R.id.listViewApps);
		listView.setAdapter(adapter);

		// Ask the TVs off the UI thread, then show the result
		new Thread(new Runnable() {

			@Override public void run() {
				checkDevices(checked);

				activity.runOnUiThread(new Runnable() {

					@Override public void run() {
						// Skips the refresh when a later onViewReady has replaced the list, so a
						// stale probe never touches the newer adapter.
						if (devices == checked)
							adapter.notifyDataSetChanged();
					}

				});
			}

		}).start();
	}

	/**
	 * Marks each device as selected whose TV app answers at http://host:7676/available.
	 */
	private static void checkDevices(List<Device> devices) {
		for (Device device : devices) {
			// The flag lands in the same Device objects the adapter shows, so one notify
			// afterwards displays every result.
			device.installed = NotificationHelper.isDeviceAvailable(device.host);
			NotificationHelper.log("App on " + device.host + " available: " + device.installed);
		}
	}

	@Override public boolean onNextPressed() {
		// False both before the view exists and while no device is marked installed, so Next is
		// refused.
		return adapter != null && adapter.countInstalled() > 0;
	}
}
