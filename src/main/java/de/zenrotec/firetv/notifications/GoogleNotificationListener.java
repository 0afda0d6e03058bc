package de.zenrotec.firetv.notifications;

import android.service.notification.StatusBarNotification;

import de.zenrotec.smarttv.notifications.NotificationListener;

/**
 * Receives posted notifications from the system and passes each one unchanged to the shared
 * NotificationListener handling.
 */
public class GoogleNotificationListener extends NotificationListener {

    /**
     * called by the system when there is a new notification
     */
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        super.onNotificationPosted(notification);
    }
}
