/*
 * Runs the phone and the TV side of the app in one Robolectric process and checks a posted
 * notification end to end. tvAndPhone marks consent and setup as done, stores the target hosts
 * under DEVICES, launches the leanback entry and records the name of every NotificationHelper
 * event. Tests then post through the listener and advance the Host in 50 ms steps until an
 * expected event or screen text appears. posted and listener are static, so FilterTest builds its
 * notifications and listener the same way.
 */
package de.zenrotec.smarttv.notifications;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import de.zenrotec.firetv.notifications.GoogleNotificationListener;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.server.TvServerTest;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A notification posted on the phone travels through the app to the TV side of the same app. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    /**
     * Names of all helper events seen since the listener was added, in order; copy-on-write
     * because events may be added from other threads while the test thread reads.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** The TV program running, and the phone set up to send to the given hosts. */
    private Host tvAndPhone(String devices) {
        Host host = new Host();
        PreferencesHelper prefs = PreferencesHelper.init(host.app);
        prefs.putBoolean("data_policy_consent", true);
        prefs.putBoolean("setupStarted", true);
        prefs.putBoolean("setup_complete", true);
        prefs.putString("DEVICES", devices);
        host.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        NotificationHelper.getInstance().addListener((PropertyChangeListener) event -> events.add(event.getPropertyName()));
        return host;
    }

    static StatusBarNotification posted(Host host, String pkg, int id, String title, String text, Bitmap picture) {
        Notification notification = new Notification.Builder(host.app, "default").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).build();
        // A 64 x 64 large icon filled with one colour gives the overlay a bitmap to show in its
        // icon view.
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xff0000ff);
        notification.extras.putParcelable(Notification.EXTRA_LARGE_ICON, icon);
        if (picture != null)
            notification.extras.putParcelable(Notification.EXTRA_PICTURE, picture);
        // Package and operating package are both pkg and the tag is null. The uid and user are
        // this process's, and the post time is now.
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    static GoogleNotificationListener listener(Host host) {
        GoogleNotificationListener listener = Robolectric.buildService(GoogleNotificationListener.class).create().get();
        // Lets the work queued while the service was created run before the caller posts to it.
        host.pump();
        return listener;
    }

    private void await(Host host, String event) {
        // Waits at most 200 steps of 50 ms, which is ten seconds of host time; the failure message
        // lists the events that did arrive.
        for (int i = 0; i < 200 && !events.contains(event); i++)
            host.run(50);
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void aPostedNotificationIsShownOnTheTvAndSavedInTheHistory() {
        Host host = tvAndPhone("127.0.0.1");
        listener(host).onNotificationPosted(posted(host, "com.example.chat", 7, "Anna", "Lunch at 12?", null));
        await(host, "MESSAGE_SENT_SUCCESS");
        // The overlay may be filled after the success event, so its text is polled for up to two
        // more seconds. The expected text is the title and the text, each followed by a newline.
        for (int i = 0; i < 40 && !"Anna\nLunch at 12?\n".equals(Host.texts(TvServerTest.overlay())); i++)
            host.run(50);
        assertEquals("Anna\nLunch at 12?\n", Host.texts(TvServerTest.overlay()));
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) TvServerTest.overlay().findViewById(
                de.zenrotec.firenotifications.google.R.id.icon)).getDrawable()).getBitmap());

        List<String> saved = new java.util.ArrayList<>();
        try (Cursor cursor = NotificationHelper.getInstance().getDatabaseHelper().queryNotifications()) {
            while (cursor.moveToNext())
                saved.add(cursor.getString(cursor.getColumnIndex("title")) + "/" + cursor.getString(cursor.getColumnIndex("details")));
        }
        // the TV's and the phone's history share this process's database
        assertEquals(saved.toString(), 2, java.util.Collections.frequency(saved, "Anna/Lunch at 12?"));
    }

    @Test
    public void aLaterBigPictureIsMergedIntoTheHeldWhatsAppNotification() {
        Host host = new Host();
        List<NotificationRecord> forwarded = new CopyOnWriteArrayList<>();
        NotificationHelper.init(host.app).addListener((PropertyChangeListener) event -> {
            if ("EVENT_NOTIFICATION".equals(event.getPropertyName()))
                forwarded.add((NotificationRecord) event.getNewValue());
        });
        GoogleNotificationListener listener = listener(host);
        listener.onNotificationPosted(posted(host, "com.whatsapp", 4, "Bob", "Photo", null));
        listener.onNotificationPosted(posted(host, "com.whatsapp", 4, "Bob", "Photo", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        // Both posts use id 4 of com.whatsapp, and neither is forwarded during the call, so the
        // notification is held.
        assertTrue(forwarded.isEmpty());
        for (int i = 0; i < 200 && forwarded.isEmpty(); i++)
            host.run(50);
        // Keeps waiting past the first record, so that a second forward of the held notification
        // would show up in the count.
        host.run(1500);
        assertEquals(1, forwarded.size());
        // Width 300 comes from the picture of the later post, not from the 64-pixel large icon, so
        // the two posts were merged into one record.
        assertEquals(300, forwarded.get(0).getImage().getWidth());
    }

    @Test
    public void withNoTvListeningTheSendFails() {
        Host host = new Host();
        PreferencesHelper.init(host.app).putBoolean("setup_complete", true);
        PreferencesHelper.getInstance().putString("DEVICES", "127.0.0.1");
        NotificationHelper.init(host.app).addListener((PropertyChangeListener) event -> events.add(event.getPropertyName()));
        listener(host).onNotificationPosted(posted(host, "com.example.chat", 7, "Anna", "Lunch at 12?", null));
        await(host, "MESSAGE_SENT_FAILED");
        assertFalse(events.contains("MESSAGE_SENT_SUCCESS"));
    }

    @Test
    public void eachTvInDevicesGetsTheNotification() {
        Host host = tvAndPhone("127.0.0.1;localhost");
        PreferencesHelper.getInstance().putBoolean("premium", true);
        List<String> shown = new CopyOnWriteArrayList<>();
        NotificationHelper.getInstance().addListener((PropertyChangeListener) event -> {
            if ("SHOW_NOTIFICATION".equals(event.getPropertyName()))
                shown.add(((NotificationRecord) event.getNewValue()).getSubtitle());
        });
        listener(host).onNotificationPosted(posted(host, "com.example.chat", 7, "Anna", "Lunch at 12?", null));
        await(host, "MESSAGE_SENT_SUCCESS");
        assertEquals(java.util.Arrays.asList("Anna", "Anna"), shown);
        assertEquals(1, java.util.Collections.frequency(events, "MESSAGE_SENT_SUCCESS"));
    }
}
