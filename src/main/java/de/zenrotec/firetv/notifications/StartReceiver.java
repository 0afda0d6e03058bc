/*
 * Boot receiver. After ACTION_BOOT_COMPLETED it gives NotificationHelper the context, obtains its
 * database helper, and starts BackgroundServiceClient unless it already appears among the running
 * services. Any other broadcast is ignored.
 */
package de.zenrotec.firetv.notifications;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zenrotec.smarttv.notifications.BackgroundServiceClient;
import de.zenrotec.smarttv.notifications.NotificationHelper;

public class StartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			NotificationHelper.log("Received client message after boot");

			NotificationHelper.getInstance();
			NotificationHelper.setContext(context);
			NotificationHelper.getInstance().getDatabaseHelper();

			// Check background service
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			boolean isRunning = false;
			String className = BackgroundServiceClient.class.getName();
			// Integer.MAX_VALUE puts no cap on how many running services are listed, so a running
			// instance is not missed because of a limit.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (className.equals(service.service.getClassName())) {
					isRunning = true;
					break;
				}
			}
			if (!isRunning) {
				Intent myService = new Intent(context, BackgroundServiceClient.class);
				context.startService(myService);
			}
		}
	}
}
