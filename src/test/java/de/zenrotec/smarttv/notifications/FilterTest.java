/*
 * Checks under Robolectric which notifications the phone passes on. phone() initialises
 * PreferencesHelper and NotificationHelper on a new Host and collects every EVENT_NOTIFICATION
 * record the helper fires; only after that does it build the listener with ForwardTest.listener.
 * Each test builds notifications with ForwardTest.posted and feeds them to onNotificationPosted
 * through post(). The record count tells whether the call forwarded anything, and preference keys
 * and a database row switch the rules between posts.
 */
package de.zenrotec.smarttv.notifications;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.ContentValues;
import android.service.notification.StatusBarNotification;

import de.zenrotec.firetv.notifications.GoogleNotificationListener;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the phone decides which notifications it forwards. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Copy-on-write, so records added by whichever thread fires the event can be read here without
     * locking.
     */
    private final List<NotificationRecord> forwarded = new CopyOnWriteArrayList<>();
    private Host host;
    private GoogleNotificationListener listener;
    private PreferencesHelper prefs;

    @Before
    public void phone() {
        host = new Host();
        prefs = PreferencesHelper.init(host.app);
        NotificationHelper.init(host.app).addListener((PropertyChangeListener) event -> {
            if ("EVENT_NOTIFICATION".equals(event.getPropertyName()))
                forwarded.add((NotificationRecord) event.getNewValue());
        });
        listener = ForwardTest.listener(host);
    }

    private boolean post(String pkg, int id, String title, String text) {
        return post(ForwardTest.posted(host, pkg, id, title, text, null));
    }

    private boolean post(StatusBarNotification notification) {
        // Counts only records added before onNotificationPosted returns, so anything forwarded
        // later, such as a held notification, does not make this true.
        int before = forwarded.size();
        listener.onNotificationPosted(notification);
        return forwarded.size() > before;
    }

    @Test
    public void aNotificationIsForwardedOnceAndAgainOnlyUnderAnotherId() {
        assertTrue(post("com.example.chat", 1, "Anna", "Hi"));
        assertEquals("com.example.chat", forwarded.get(0).getLabel());
        // The same package, id and content a second time is not forwarded again. Id 2 is
        // forwarded, but id 3 with an empty title and text is not.
        assertFalse(post("com.example.chat", 1, "Anna", "Hi"));
        assertTrue(post("com.example.chat", 2, "Anna", "Hi"));
        assertFalse(post("com.example.chat", 3, "", ""));
    }

    @Test
    public void ongoingNotificationsOnlyWithShowSticky() {
        StatusBarNotification ongoing = ForwardTest.posted(host, "com.example.music", 1, "Song", "Playing", null);
        ongoing.getNotification().flags |= Notification.FLAG_ONGOING_EVENT;
        assertFalse(post(ongoing));
        prefs.putBoolean("show_sticky", true);
        // The same id posted again after the blocked try still forwards, so a post that was not
        // forwarded does not count as seen for the duplicate check.
        assertTrue(post(ongoing));
    }

    @Test
    public void theGlobalSwitchAndAnAppDisabledInTheDatabaseStopForwarding() {
        prefs.putBoolean("global_enabled", false);
        assertFalse(post("com.example.chat", 1, "Anna", "Hi"));
        prefs.putBoolean("global_enabled", true);

        ContentValues app = new ContentValues();
        app.put("package", "com.example.chat");
        app.put("enabled", 0);
        // A row with enabled 0 blocks only its own package, as the post from com.example.other
        // shows.
        NotificationHelper.getInstance().getDatabaseHelper().database.insert("applications", null, app);
        assertFalse(post("com.example.chat", 1, "Anna", "Hi"));
        assertTrue(post("com.example.other", 1, "Anna", "Hi"));
    }

    @Test
    public void restrictedHoursForwardOnlyWithinTheirInterval() {
        prefs.putBoolean("restrict_days", true);
        setHours(1, 2);
        assertFalse(post("com.example.chat", 1, "Anna", "Hi"));
        // Worked example at 10:00: setHours(1, 2) gives 11:00 to 12:00, which excludes now;
        // setHours(-1, 1) gives 09:00 to 11:00, which includes it.
        setHours(-1, 1);
        assertTrue(post("com.example.chat", 1, "Anna", "Hi"));
    }

    /** start_time and end_time hold the time of day in millis, these hours from now. */
    private void setHours(int start, int end) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, start);
        PreferencesHelper.getEditor().putLong("start_time", time.getTimeInMillis()).commit();
        // Adds end - start because time already stands start hours ahead; with start 1 and end 2
        // it moves one more hour.
        time.add(Calendar.HOUR_OF_DAY, end - start);
        PreferencesHelper.getEditor().putLong("end_time", time.getTimeInMillis()).commit();
    }

    @Test
    public void whatsAppAndMailSummariesAreDropped() {
        assertFalse(post("com.whatsapp", 1, "WhatsApp", "3 new messages"));
        assertFalse(post("com.whatsapp", 2, "Family @ Home", "Anna: Hi"));
        assertFalse(post("com.google.android.gm", 3, "2 new messages", "anna@example.com"));
    }
}
