package de.zenrotec.smarttv.notifications.wizard.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.devices.DeviceListAdapter;
import de.zenrotec.smarttv.notifications.wizard.base.SetupFragmentBase;
import de.zenrotec.smarttv.server.model.Device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the TVs in the network by SSDP, lists them with their enabled boxes and saves the enabled ones.
 */
public final class DeviceDiscoveryFragment extends SetupFragmentBase {
	// Where the M-SEARCH is sent: the SSDP multicast group
	public static String ssdpAddress = "239.255.255.250";
	private static final int SSDP_PORT = 1900;
	// How long the replies are awaited, in ms
	private static final int SEARCH_TIME = 5000;

	/**
	 * The search thread adds to this list while the adapter reads it on the UI thread.
	 */
	public List<Device> devices = new CopyOnWriteArrayList<Device>();
	public DeviceListAdapter adapter;
	private View rootView;
	/**
	 * Set on the UI thread and cleared on the search thread, so both threads must see the current
	 * value.
	 */
	private volatile boolean searching = false;

	public static DeviceDiscoveryFragment newInstance(String key) {
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		DeviceDiscoveryFragment fragment = new DeviceDiscoveryFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Matches by host only; list entries with a null host never match.
	 */
	public static boolean containsDevice(List<Device> devices, Device device) {
		for (Device item : devices) {
			if (item.host != null && item.host.equals(device.host))
				return true;
		}
		return false;
	}

	/**
	 * Replaces every entry with the same host, not only the first.
	 */
	public static void replaceDevice(List<Device> devices, Device device) {
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).host != null && devices.get(i).host.equals(device.host))
				devices.set(i, device);
		}
	}

	@Override public int getLayoutId() {
		return R.layout.wizard_02_devicediscovery;
	}

	@Override public void onViewReady(View rootView) {
		this.rootView = rootView;

		// Saved devices are loaded only while no adapter exists. A recreated view keeps the list
		// and its checkbox states.
		if (adapter == null) {
			// The saved devices come first
			for (String host : PreferencesHelper.init(currentActivity()).getString("DEVICES", "").split(";")) {
				Device device = new Device("", host.trim(), currentActivity().getString(R.string.server));
				if (device.host.length() > 0 && !containsDevice(devices, device))
					devices.add(device);
			}
			adapter = new DeviceListAdapter(currentActivity(), R.layout.listitem_devices, devices);
		}

		ListView listView = (ListView) rootView.findViewById(R.id.listViewDevices);
		listView.setAdapter(adapter);

		// Runs each time the view is ready; startDiscovery ignores the call while a search is
		// still running.
		startDiscovery();
	}

	@Override public boolean onNextPressed() {
		// With nothing enabled, Next is refused and the saved devices stay unchanged.
		if (adapter == null || adapter.countEnabled() == 0)
			return false;

		// Save the enabled devices
		StringBuilder hosts = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).enabled) {
				if (hosts.length() > 0)
					hosts.append(";");
				hosts.append(adapter.getItem(i).host);
			}
		}
		// Saved as "a;b", the format that the loading above and AppCheckFragment split on ';'.
		PreferencesHelper.init(currentActivity()).putString("DEVICES", hosts.toString());
		return true;
	}

	@Override public void onHelp() {
		showManualEntry();
	}

	public void showManualEntry() {
		ManualSetupDialog dialog = new ManualSetupDialog();
		dialog.owner = this;
		dialog.show(currentActivity().getFragmentManager(), "ManualSetupDialog");
	}

	/**
	 * Sends the M-SEARCH off the UI thread, unless a search is still running.
	 */
	private void startDiscovery() {
		// One search at a time. The flag is cleared in finally, so a failed search doesn't block
		// later ones.
		if (searching)
			return;
		searching = true;

		new Thread(new Runnable() {

			@Override public void run() {
				try {
					search();
				} finally {
					searching = false;
				}
			}

		}).start();
	}

	/**
	 * Sends the M-SEARCH and hands each reply to handleResponse until no more replies come.
	 */
	private void search() {
		DatagramSocket socket = null;
		try {
			// SSDP lines end in CRLF and a blank line ends the request. MX 3 lets devices delay
			// their reply by up to 3 s, inside the 5 s wait.
			String request = "M-SEARCH * HTTP/1.1\r\n" + "HOST: " + ssdpAddress + ":" + SSDP_PORT + "\r\n" + "MAN: \"ssdp:discover\"\r\n" + "MX: 3\r\n" + "ST: ssdp:all\r\n" + "\r\n";
			byte[] data = request.getBytes();

			socket = new DatagramSocket();
			// Each receive blocks at most SEARCH_TIME; its timeout ends the loop once replies
			// stop.
			socket.setSoTimeout(SEARCH_TIME);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), SSDP_PORT));

			// The overall window is also SEARCH_TIME, so steady replies cannot keep the loop
			// going. The last receive can still block up to another 5 s, about 10 s in all.
			long end = System.currentTimeMillis() + SEARCH_TIME;
			while (System.currentTimeMillis() < end) {
				// A new buffer for each packet, so no packet's data is reused by the next. Replies
				// longer than 2048 bytes are cut off.
				byte[] buffer = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handleResponse(packet);
			}
		} catch (SocketTimeoutException e) {
			// No more replies
		} catch (Exception e) {
			NotificationHelper.logError("Exception in device discovery", e);
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * Handles one reply to the M-SEARCH: the host of its location is added to the devices
	 * if it is not listed yet and its TV app answers.
	 */
	private void handleResponse(DatagramPacket packet) {
		String location = NotificationHelper.parseSsdpLocation(packet);
		if (location == null)
			return;

		String host;
		try {
			// A location that isn't a URL drops the reply.
			host = new URL(location).getHost();
		} catch (Exception e) {
			return;
		}

		Device device = new Device("", host, currentActivity().getString(R.string.server));
		// Already-listed hosts are skipped before the availability check, which is a network call.
		if (host.length() == 0 || containsDevice(devices, device) || !NotificationHelper.isDeviceAvailable(host))
			return;

		devices.add(device);
		NotificationHelper.log("Device found: " + host);

		showDevices();
	}

	/**
	 * Shows the current devices in the list on the UI thread.
	 */
	private void showDevices() {
		final Activity activity = currentActivity();
		// The fragment may be detached by the time a reply arrives.
		if (activity == null)
			return;

		activity.runOnUiThread(new Runnable() {

			@Override public void run() {
				// Builds a new adapter over the same list instead of notifying the old one, so
				// onNextPressed reads the latest adapter.
				adapter = new DeviceListAdapter(activity, R.layout.listitem_devices, devices);
				if (rootView != null)
					((ListView) rootView.findViewById(R.id.listViewDevices)).setAdapter(adapter);
			}

		});
	}
}
