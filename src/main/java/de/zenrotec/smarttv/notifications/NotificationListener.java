package de.zenrotec.smarttv.notifications;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Receives the notifications of the phone and hands each one to the NotificationProcessor.
 */
public class NotificationListener extends NotificationListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.init(this);

        // The client service sends what the processor accepts
        startService(new Intent(this, BackgroundServiceClient.class));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        NotificationProcessor.getInstance(this).processNotification(notification.getPackageName(), notification.getNotification(), this,
                notification.getId());
    }
}
