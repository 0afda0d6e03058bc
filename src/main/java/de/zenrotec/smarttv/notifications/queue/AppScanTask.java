/*
 * UI-thread follow-up to the application scan. TaskManager updates the applications in the
 * background; then execute records the scan as complete and fires the refresh and finished events.
 */
package de.zenrotec.smarttv.notifications.queue;

import android.app.Activity;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;

public final class AppScanTask extends Task{

	public AppScanTask(String tag, Priority priority) {
		super(tag, priority);
	}

	@Override
	public final void execute(Activity activity) {
		PreferencesHelper.init(activity).putBoolean("appscan_complete", true);

		NotificationHelper.getInstance().firePropertyChange("REFRESH_APPLICATIONSVIEW", null);

		NotificationHelper.getInstance().firePropertyChange("REFRESH_FINISHED", null);

	}

}
