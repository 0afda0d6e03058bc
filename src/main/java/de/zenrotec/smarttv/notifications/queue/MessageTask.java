/*
 * Carries a notification for TaskManager, which fires SEND_MESSAGE for it and waits out its
 * duration. execute shows an empty long toast only when shown is true.
 */
package de.zenrotec.smarttv.notifications.queue;

import android.app.Activity;
import android.widget.Toast;

import de.zenrotec.smarttv.server.model.NotificationRecord;

public final class MessageTask extends Task {

	NotificationRecord notification;

	public MessageTask(String tag, Priority priority, NotificationRecord notification) {
		super(tag, priority);
		this.notification = notification;
	}

	@Override
	public final void execute(Activity activity) {
		if (shown)
			// Show toast
			Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
	}

}
