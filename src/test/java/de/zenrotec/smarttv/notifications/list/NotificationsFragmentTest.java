/*
 * Robolectric test of the notification history and its detail page. notify fires a mail record
 * into NotificationHelper and polls until the history table has one more row, so each call returns
 * after its record is stored. The test then checks newest-first order, the detail page, sending
 * again, and disabling and enabling the app.
 */
package de.zenrotec.smarttv.notifications.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.Phone;
import de.zenrotec.smarttv.server.model.NotificationRecord;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    private final Host host = new Host();

    @After
    public void stop() {
        Phone.stop(host);
    }

    /** A notification of the mail app, as the listener hands it on; it is saved once its send ends. */
    private void notify(String subject) {
        NotificationRecord mail = new NotificationRecord();
        mail.label = "org.example.mail";
        mail.key = "Mail";
        mail.subtitle = subject;
        mail.text = subject + " text";
        // The row count before firing is the baseline the loop waits to see change, for up to 200
        // slices of 50.
        int count = NotificationHelper.getInstance().getDatabaseHelper().queryNotifications().getCount();
        NotificationHelper.getInstance().firePropertyChange("EVENT_NOTIFICATION", mail);
        for (int i = 0; i < 200 && NotificationHelper.getInstance().getDatabaseHelper().queryNotifications().getCount() == count; i++)
            host.run(50);
    }

    @Test
    public void theHistoryListsTheSentNotificationsNewestFirstAndItsDetailActsOnOne() {
        // no TV answers: the sends fail, and are kept in the history all the same
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEVICES", "127.0.0.1").commit();
        Phone.install(host, "org.example.mail", "Mail");
        MainActivity main = Phone.start(host, true);
        Phone.drawer(main, "Notifications");
        // Waiting for the empty-history text means the list is shown before any record is added.
        Phone.await(host, main.getString(R.string.no_notifications_since_installation));
        notify("First");
        // Lets more than a second pass between the two records so their times differ and the order
        // is decided.
        host.run(1100);
        notify("Second");

        // Opening the entry again lists the records stored since it was first shown.
        Phone.drawer(main, "Notifications");
        Phone.await(host, "Second");
        String screen = Phone.screen();
        assertTrue(screen, screen.indexOf("Second") < screen.indexOf("First"));

        Phone.click("Second");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof de.zenrotec.smarttv.notifications.fragments.NotificationDetailFragment);
        assertEquals("Details", main.getTitle().toString());
        assertTrue(Phone.screen().contains("Second text"));

        NotificationRecord again = Phone.send(host, () -> Phone.click(main.getString(R.string.send_again)));
        assertEquals("Second", again.getSubtitle());

        Phone.click(main.getString(R.string.disable_notifications_for_this_app));
        assertFalse(NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled("org.example.mail"));
        // The toast joins the disabled text and the app label with a space.
        assertEquals(main.getString(R.string.disabled_notifications) + " Mail", ShadowToast.getTextOfLatestToast());
        Phone.click(main.getString(R.string.enable_notifications_for_this_app));
        assertTrue(NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled("org.example.mail"));
    }
}
