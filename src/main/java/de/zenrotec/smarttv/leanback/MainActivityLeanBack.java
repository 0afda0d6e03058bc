/*
 * Entry activity that sets up shared notification state: it stores itself as currentContext, opens
 * the database helper, creates a silent low-importance channel on Android O and later, saves the
 * screen size to preferences, starts BackgroundService if it is not running and initialises the
 * notification window. The launching intent, and any later one delivered through onNewIntent, goes
 * through handleIntent. That method either schedules a close through finishPending, which
 * onPostCreate carries out, or opens DetailsActivity for a matching notification. Finally the
 * activity asks for overlay permission and shows the data policy dialog when consent is missing.
 */
package de.zenrotec.smarttv.leanback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;

import java.lang.reflect.Method;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.zenrotec.smarttv.server.service.BackgroundService;
import de.zenrotec.smarttv.server.service.NotificationWindow;

public class MainActivityLeanBack extends Activity {

	/**
	 * Request code that links the overlay settings screen to onActivityResult.
	 */
	public static int overlayRequestCode = 1234;
	/**
	 * Static reference to the most recently created instance, passed to
	 * NotificationWindow.initDialog.
	 */
	public static Context currentContext;

	private boolean finishPending = false;
	private Intent lastIntent = null;
	/**
	 * Instance field, so it is false in each new instance. Creating a channel again with the same
	 * id does not produce a second channel.
	 */
	private boolean notificationChannelCreated = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NotificationHelper.log("Starting up Leanback activity");
		currentContext = this;

		NotificationHelper.init(this).getDatabaseHelper();

		NotificationHelper.setActivity(this);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !notificationChannelCreated) {
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String NOTIFICATION_CHANNEL_ID = "default";

			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel.
			notificationChannel.setDescription(getString(R.string.app_name));
			// A null sound keeps notifications on this channel silent.
			notificationChannel.setSound(null, null);

			mNotificationManager.createNotificationChannel(notificationChannel);

			notificationChannelCreated = true;
		}

		// Write infos about screen
		PreferencesHelper.getInstance(this).putInt("screen_width", getScreenWidth());
		PreferencesHelper.getInstance(this).putInt("screen_height", getScreenHeight());

		// Start the service if it is not running
		if (!isServiceRunning()) {
			NotificationHelper.log("Starting service");
			startService(new Intent(this, BackgroundService.class));
		}

		if (!NotificationWindow.dialogVisible) {
			NotificationWindow.initDialog(MainActivityLeanBack.currentContext);
		}

		// Check parameter
		if (handleIntent(getIntent())) {
			setContentView(R.layout.activity_main_leanback);
		} else {
			finish();
		}

		checkOverlayPermission();

		// Ask for the data policy if it has not been accepted yet
		if (!NotificationHelper.init(this).isDataPolicyConsented(this)) {
			DataPolicyDialogFragment alert = new DataPolicyDialogFragment();
			alert.activity = this;
			try {
				// If showing the dialog fails, the failure is ignored, and consent is checked
				// again on the next create.
				alert.show(getFragmentManager(), "fragment_dialog02");
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		NotificationHelper.log("On new intent");
		handleIntent(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Perform a finish requested while handling the intent
		if (finishPending) {
			NotificationHelper.log("Postcreate finish");
			finishPending = false;
			finish();
		}
	}

	private boolean handleIntent(Intent intent) {
		if (intent != null) {
			NotificationHelper.log("Handle intent");
			// Check if exit
			if ("yes".equals(intent.getStringExtra("CloseFire"))) {
				// Finish delayed
				NotificationHelper.log("Handle intent finishing (Fire)");
				finishPending = true;
				return true;
			}

			// Unlike CloseFire, which returns true and keeps the layout until onPostCreate
			// finishes the activity, Close returns false, so onCreate finishes the activity at
			// once.
			if ("yes".equals(intent.getStringExtra("Close"))) {
				// Finish delayed
				NotificationHelper.log("Handle intent finishing");
				finishPending = true;
				return false;
			}

			try {
				// Check if this comes from a notification
				int id = intent.getIntExtra("notification", -1);
				NotificationHelper.log("Received intent with id " + id);
				NotificationRecord not = NotificationRecord.loadById(id, this);
				// When no record loads for the id, the notification currently shown by the window
				// is used instead.
				if (not == null && NotificationWindow.shownNotification != null) {
					not = NotificationWindow.shownNotification;
				}

				if (not != null) {
					NotificationHelper.log("Show notification");
					// Intent does not override equals, so this is an identity check: handling the
					// same Intent object again does not open the details screen a second time.
					if (!intent.equals(lastIntent)) {
						Intent myIntent = new Intent(this, DetailsActivity.class);
						myIntent.putExtra("notification", not.category);
						this.lastIntent = intent;
						startActivity(myIntent);
					}
				}
			} catch (Exception ex) {
				NotificationHelper.logError("Exception", ex);
			}
		} else {
			NotificationHelper.log("Empty intent");
		}

		return true;
	}

	private int getScreenWidth() {
		// Defaults to 1920 if the display cannot be read. The getRawWidth method is tried by
		// reflection first, and if it is missing or fails, Display.getSize supplies the width.
		int width = 1920;
		try {
			Display display = getWindowManager()
					.getDefaultDisplay();
			try {
				Method getRawWidth = Display.class
						.getMethod("getRawWidth");
				width = (Integer) getRawWidth.invoke(display);
			} catch (Exception ie) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			}
		} catch (Exception e) {
		}
		return width;
	}

	private int getScreenHeight() {
		// Same fallback order as getScreenWidth, with 1080 as the default.
		int height = 1080;
		try {
			Display display = getWindowManager()
					.getDefaultDisplay();
			try {
				Method getRawHeight = Display.class
						.getMethod("getRawHeight");
				height = (Integer) getRawHeight.invoke(display);
			} catch (Exception ie) {
				Point size = new Point();
				display.getSize(size);
				height = size.y;
			}
		} catch (Exception e) {
		}
		return height;
	}

	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Matches running services by class name. On newer Android versions getRunningServices
		// lists only the caller's own services, which is enough for this check.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BackgroundService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Checks whether this app may draw overlays
	private boolean checkOverlayPermission() {
		try {
			// On Marshmallow and later, check the settings
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {

				// Permit to draw overlays
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				// Opens the system overlay settings page for this package. The activity carries on
				// without waiting for the user's choice.
				startActivityForResult(intent, overlayRequestCode);

				return false;
			}
		} catch (Exception ex) {
			NotificationHelper.logError("Exception ", ex);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the overlay permission dialog
		if (requestCode == overlayRequestCode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					return;
				}
			}
		}
	}

}
