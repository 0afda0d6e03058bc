/*
 * Builds the main status screen. It shows a global enable switch, notification-service and TV
 * status rows, test and custom-message rows, and a buy row. refreshStatus configures the switch on
 * the UI thread and starts at most one StatusLoader. The loader computes the service and TV state
 * on a thread pool and hands them to updateStatusIcons, which draws the icons and clears loadTask
 * so the next refresh can start a new loader. onResume starts a five-second RefreshTimerTask that
 * repeats refreshStatus, and onPause cancels it. Every row click briefly tints its row, using a
 * RestoreColorTask to reset the colour after 500 ms.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.DemoChecker;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.MainActivityExtended;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.queue.AppScanTask;
import de.zenrotec.smarttv.notifications.queue.Task;
import de.zenrotec.smarttv.notifications.queue.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;

/**
 * An overview fragment showing the current notification status.
 */
public class OverviewFragment extends DreamFragment implements PropertyChangeListener {

	private View rootView;
	public boolean pendingRefresh = false;
	public boolean serviceRunning = false;
	/**
	 * Non-null while a StatusLoader is in flight; it is reset in updateStatusIcons and
	 * onDestroyView, which keeps overlapping refreshes from launching parallel loaders.
	 */
	private StatusLoader loadTask;
	/**
	 * Repeating timer owned by the resumed state: it is created in onResume and cancelled and
	 * nulled in onPause.
	 */
	private Timer refreshTimer;
	/**
	 * Instance flag, so the demo info is shown at most once per fragment instance, not once per
	 * app run.
	 */
	private boolean startupDone = false;
	public static int activeCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Needed for the BUY_COMPLETE event handled in propertyChange; onDestroyView removes it
		// again.
		NotificationHelper.getInstance().addListener(this);

		rootView = inflater.inflate(R.layout.fragment_main, container, false);

		// Called right after inflation because refreshStatus and its loader need rootView to be
		// set.
		refreshStatus();

		ImageButton imageView = (ImageButton) rootView.findViewById(R.id.imageButtonStatusNotificationService);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shared click pattern: tint the row, then schedule RestoreColorTask on a new
				// Timer after 500 ms; any exception while tinting is ignored, and the setup dialog
				// still opens.
				final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusNotificationService);
				try {
				ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					Timer t = new Timer();
					t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
				} catch (Exception e) {
				}
				showSetupDialog();
			}

		});
		imageView = (ImageButton) rootView.findViewById(R.id.imageButtonDetail1);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusNotificationService);
				try {
					ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					Timer t = new Timer();
					t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
				} catch (Exception e) {
				}
				showSetupDialog();
			}

		});

		TableRow tview = (TableRow) rootView.findViewById(R.id.tableRowStatusNotificationService);
		tview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusNotificationService);
				try {
					ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					Timer t = new Timer();
					t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
				} catch (Exception e) {
				}
				showSetupDialog();
			}

		});

		// Test button
		imageView = (ImageButton) rootView.findViewById(R.id.imageButtonTest);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusTest);
				try {
					ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					Timer t = new Timer();
					t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
				} catch (Exception e) {
				}
				// The row tint is independent of this call; the test notification is sent even if
				// tinting failed.
				NotificationHelper.sendTestNotification(getMainActivity());
			}

		});

		tview = (TableRow) rootView.findViewById(R.id.tableRowStatusTest);
		tview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusTest);
				try {
					ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					Timer t = new Timer();
					t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
				} catch (Exception e) {
				}
				NotificationHelper.sendTestNotification(getMainActivity());
			}

		});

		// Custom message button
		imageView = (ImageButton) rootView.findViewById(R.id.imageButtonCustomMessage);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusCustomMessage);
				try {
					ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					Timer t = new Timer();
					t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
				} catch (Exception e) {
				}
				// A new dialog fragment is created per click, and failures from show are ignored.
				CustomMessageDialogFragment messageDialog = new CustomMessageDialogFragment();
				try {
					messageDialog.show(getMainActivity().getSupportFragmentManager(), "fragment_custom_dialog");
				} catch (Exception e) {
				}
			}

		});

		tview = (TableRow) rootView.findViewById(R.id.tableRowStatusCustomMessage);
		tview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusCustomMessage);
				try {
					ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					Timer t = new Timer();
					t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
				} catch (Exception e) {
				}
				CustomMessageDialogFragment messageDialog = new CustomMessageDialogFragment();
				try {
					messageDialog.show(getMainActivity().getSupportFragmentManager(), "fragment_custom_dialog");
				} catch (Exception e) {
				}
			}

		});

		ImageButton imageView3 = (ImageButton) rootView.findViewById(R.id.imageButtonStatusTV);
		// The icon, the detail arrow and the whole row share one listener, so all three open
		// device setup.
		imageView3.setOnClickListener(deviceSetupListener);

		imageView3 = (ImageButton) rootView.findViewById(R.id.imageButtonDetail2);
		imageView3.setOnClickListener(deviceSetupListener);

		TableRow trSetup = (TableRow) rootView.findViewById(R.id.tableRowStatusLineTV);
		trSetup.setOnClickListener(deviceSetupListener);

		imageView3 = (ImageButton) rootView.findViewById(R.id.imageButtonBuy);
		imageView3.setOnClickListener(buyListener);

		trSetup = (TableRow) rootView.findViewById(R.id.tableRowStatusBuy);
		trSetup.setOnClickListener(buyListener);

		// Only hides the buy row; propertyChange runs it again once a purchase completes.
		updateBuyVisibility();


		DemoChecker.getInstance();
		if (DemoChecker.isDemoVersion()) {
			if (!startupDone) {
			((MainActivityExtended) mainActivity).showDemoInfo();
			startupDone = true;
		}
		}

		// The flag is set right after queuing, so the app scan is queued only the first time the
		// flag is absent.
		if (!PreferencesHelper.init(mainActivity).getBoolean("appsloaded", false)) {
			NotificationHelper.log("Updating apps");

			// Update Apps
			Task task = new AppScanTask("Updating apps", Task.Priority.NORMAL);
			TaskManager.getInstance(mainActivity).addTask(task);
			PreferencesHelper.init(mainActivity).putBoolean("appsloaded", true);
		}

		// Merge global offset
		if (!PreferencesHelper.init(mainActivity).getBoolean("offsetmerged", false)) {
			// One-time copy of the global_offset value into global_offset_y, guarded by the
			// offsetmerged flag.
			PreferencesHelper.init(mainActivity).putBoolean("offsetmerged", true);
			PreferencesHelper.init(mainActivity).putString("global_offset_y", PreferencesHelper.init(mainActivity).getString("global_offset", "0"));
		}


		return rootView;
	}

	public void refreshStatus() {
		// May be called from the refresh timer thread, so all view work is posted to the UI
		// thread; the loader check below runs on the calling thread.
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					PreferenceManager.getDefaultSharedPreferences(getActivity());
				} catch (Exception exc) {

				}
				NotificationHelper.init(getMainActivity());
				boolean globalEnabled = NotificationHelper.isGlobalEnabled();
				NotificationHelper.init(getMainActivity());
				final boolean withinTimeframe = NotificationHelper.isWithinRestrictedHours();

				final TextView titleView = (TextView) rootView.findViewById(R.id.textViewTitle);

				final Switch enabledSwitch = (Switch) rootView.findViewById(R.id.switchGlobalEnabled);
				// The switch shows on only when both the global flag and the hours check are true.
				enabledSwitch.setChecked(globalEnabled && withinTimeframe);

				if (withinTimeframe)
					titleView.setText(R.string.title_show_notifications);
				else
					titleView.setText(R.string.disabled_timeframe);

				// Enable switch toggle
				enabledSwitch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When the hours check was false, toggling does not change the global flag
						// directly; it asks whether to clear the day restriction.
						if (!withinTimeframe) {
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle(getResources().getString(R.string.disable_restriction_title));
							alert.setMessage(getResources().getString(R.string.disable_restriction_msg));
							alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Confirming clears restrict_days, turns the global flag on
									// and runs refreshStatus again so the view re-evaluates.
									PreferencesHelper.init(getMainActivity()).putBoolean("restrict_days", false);
									NotificationHelper.getInstance().setGlobalEnabled(true);
									enabledSwitch.setChecked(true);
									titleView.setText(R.string.title_show_notifications);
									refreshStatus();
								}
							});
							alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Declining resets the switch the user had just toggled.
									enabledSwitch.setChecked(false);
								}
							});
							AlertDialog dialog = alert.create();
							try {
								dialog.show();
							} catch (Exception exc) {
							}
						} else {
							// Inside the allowed hours, the switch's new checked state is saved as
							// the global flag.
							NotificationHelper.getInstance().setGlobalEnabled(enabledSwitch.isChecked());
						}
					}

				});

			}

		});

		// Skipped while a previous loader has not yet reached updateStatusIcons.
		if (loadTask == null) {
			loadTask = new StatusLoader(this, getActivity());
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getFragmentTitle() {
		return mainActivity.getString(R.string.overview);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only BUY_COMPLETE is handled; it may arrive off the UI thread, hence the post.
		if ("BUY_COMPLETE".equals(evt.getPropertyName())) {
			mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateBuyVisibility();
				}

			});
		}
	}

	protected void updateBuyVisibility() {
		DemoChecker.getInstance();
		// Hides the buy row and its divider in the full version; nothing here ever makes them
		// visible again.
		if (DemoChecker.isFullVersion()) {
			TableRow tv = (TableRow) rootView.findViewById(R.id.tableRowStatusBuy);
			tv.setVisibility(View.GONE);
			TableRow divider = (TableRow) rootView.findViewById(R.id.tableRowDivider5);
			divider.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		NotificationHelper.getInstance().removeListener(this);

		if (loadTask != null) {
			// Cancelling the AsyncTask means onPostExecute is not called, so updateStatusIcons
			// does not run after the view is gone.
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update the status icons
		refreshStatus();

		// Start refresh timer
		try {
			// Cancelling any earlier timer first keeps repeated resumes from stacking timers.
			if (refreshTimer != null)
				refreshTimer.cancel();
			refreshTimer = new Timer();
			// The first tick comes 5 s after resume and then every 5 s, each calling
			// refreshStatus.
			refreshTimer.schedule(new RefreshTimerTask(this), 5000, 5000);
		} catch (Exception exc) {
			NotificationHelper.log("Timer exception: " + exc.getMessage());
		}
	}

	public void showSetupDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getResources().getString(R.string.notification_setup_title));
		alert.setMessage(getResources().getString(R.string.notification_setup_msg));
		alert.setPositiveButton(R.string.continue2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				// The error dialog appears only when opening the notification settings reports
				// failure; its text depends on the SDK level.
				if (!NotificationHelper.getInstance().openNotificationSettings(getMainActivity())) {
					// Create the dialog for the error message
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getResources().getString(R.string.notification_setup_title));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						alert.setMessage(getResources().getString(R.string.notification_setup_error_kitkat));
					else
						alert.setMessage(getResources().getString(R.string.notification_setup_error));
					alert.setPositiveButton(R.string.close, null);
					AlertDialog dialog = alert.create();
					try {
						dialog.show();
					} catch (Exception exc) {
					}
				}

				NotificationHelper.init(getMainActivity());
				// The contact and phone-state permissions are requested after Continue whether or
				// not the settings opened.
				NotificationHelper.requestPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, getMainActivity());
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	public static void openDeviceSetup(Activity activity) {
		// Does nothing for activities that are not a MainActivity.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).openDeviceSetup(true);
		}

	}

	private View.OnClickListener deviceSetupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusLineTV);
			try {
				ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
				Timer t = new Timer();
				t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
			} catch (Exception e) {
			}
			openDeviceSetup(getActivity());
		}
	};

	private View.OnClickListener buyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final TableRow ftr = (TableRow) rootView.findViewById(R.id.tableRowStatusBuy);
			try {
				ftr.setBackgroundColor(getResources().getColor(R.color.button_pressed));
				Timer t = new Timer();
				t.schedule(new RestoreColorTask(OverviewFragment.this, ftr), 500L);
			} catch (Exception e) {
			}
			openPurchase();
		}
	};

	public void openPurchase() {
		if (mainActivity != null)
			mainActivity.startPurchase();
	}

	/**
	 * Static nested class holding explicit references to the fragment and activity; the two
	 * booleans are written in doInBackground and read in onPostExecute, which AsyncTask runs in
	 * that order.
	 */
	static final class StatusLoader extends AsyncTask<Object, Object, Object> {

		private final Activity activity;
		private OverviewFragment fragment;
		private boolean serviceEnabled;
		private boolean tvConnected;

		private StatusLoader(OverviewFragment fragment, Activity activity) {
			this.activity = activity;
			this.fragment = fragment;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on AsyncTask.THREAD_POOL_EXECUTOR, so the listener refresh and the device check
			// stay off the UI thread.
			NotificationHelper.getInstance();
			NotificationHelper.init(activity);
			NotificationHelper.refreshListeners(activity);
			NotificationHelper.init(activity);
			serviceEnabled = NotificationHelper.isServiceEnabled(NotificationHelper.getListenerName(activity));
			tvConnected = NotificationHelper.getInstance().isDeviceReachable(null);
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object updateValue) {

			// onPostExecute runs on the UI thread, so the fragment can update its views directly.
			fragment.updateStatusIcons(serviceEnabled, tvConnected);

		}
	}

	public void updateStatusIcons(boolean serviceEnabled, boolean tvConnected) {

		try {
			// Icons and texts change only after setup_complete is set; otherwise the screen keeps
			// its layout defaults.
			if (PreferencesHelper.getInstance().getBoolean("setup_complete", false)) {

				ImageButton imageView = (ImageButton) rootView.findViewById(R.id.imageButtonStatusNotificationService);
				TextView tv = (TextView) rootView.findViewById(R.id.statusTextLine1);
				if (serviceEnabled) {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.status_enabled));
					tv.setText(R.string.status_service_setup_ok);
				} else {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.status_disabled));
					tv.setText(R.string.status_service_setup);
				}

				ImageButton imageView3 = (ImageButton) rootView.findViewById(R.id.imageButtonStatusTV);
				TextView tv2 = (TextView) rootView.findViewById(R.id.statusTextLine2);
				if (tvConnected) {
					imageView3.setImageDrawable(getResources().getDrawable(R.drawable.status_enabled));

					// DEVICES is split on ';': a single entry such as "A" is appended to the
					// status text, while "A;B" gives two entries and the text without a name.
					String devices = PreferencesHelper.getInstance().getString("DEVICES", "");
					String[] selectedDevices = devices.split(";");
					if (selectedDevices.length == 1) {
						tv2.setText(getResources().getString(R.string.status_tv_connected) + ": " + selectedDevices[0]);
					} else {
						tv2.setText(R.string.status_tv_connected);
					}

				} else {
					imageView3.setImageDrawable(getResources().getDrawable(R.drawable.status_disabled));
					String devices = PreferencesHelper.getInstance().getString("DEVICES", "");
					String[] selectedDevices = devices.split(";");
					if (selectedDevices.length == 1) {
						tv2.setText(getResources().getString(R.string.status_tv_not_setup) + ": " + selectedDevices[0]);
					} else {
						tv2.setText(R.string.status_tv_not_setup);
					}

					// Show hint only on non-Dream devices
					NotificationHelper.init(mainActivity);
					// The IP hint appears once; the ip_hint flag is stored before showing, and
					// only when the device is not a Dream device.
					if (!NotificationHelper.isDreamDevice() && !PreferencesHelper.init(mainActivity).getBoolean("ip_hint", false)) {
						PreferencesHelper.init(mainActivity).putBoolean("ip_hint", true);
						androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(mainActivity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
						b.setTitle(R.string.ip_hint_title);
						b.setMessage(R.string.ip_hint_msg);
						b.setPositiveButton(R.string.ok, null);
						Dialog dialog = b.create();
						dialog.show();
					}
				}
			}
		} catch (Exception exc) {
		}
		// Placed after the try block so loadTask is cleared even when drawing throws, letting the
		// next refreshStatus start a new loader.
		loadTask = null;

	}

	@Override
	public void onPause() {
		try {
			// Stops the periodic refresh while paused; onResume creates a new timer.
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Exception exc) {
		}
		super.onPause();
	}

}
