package de.zenrotec.smarttv.notifications.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.firetv.notifications.WizardActivityExtended;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.Phone;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.server.service.BackgroundService;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {
    private final Host host = new Host();

    @After
    public void stop() {
        Phone.stop(host);
    }

    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.statusTextLine2)).getText().toString();
    }

    @Test
    public void theStatusFollowsTheTvAndItsRowsActOnIt() {
        // Committed before start, so the first status already names the address.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEVICES", "127.0.0.1").commit();
        MainActivity main = Phone.start(host, true);
        for (int i = 0; i < 100 && status(main).isEmpty(); i++)
            host.run(50);
        assertEquals("TV not set up: 127.0.0.1", status(main));
        assertFalse(Phone.screen().contains("Buy the ad-free version"));

        // the TV comes up: the next refresh finds it at :7676/available
        host.startService(new Intent(host.app, BackgroundService.class));
        // Up to 300 slices for the connection, three times the wait allowed for the first status.
        for (int i = 0; i < 300 && !status(main).startsWith("TV connected"); i++)
            host.run(50);
        assertEquals("TV connected: 127.0.0.1", status(main));

        Phone.click("Send a test message");
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++)
            host.run(50);
        assertEquals(main.getString(R.string.testmessage_sent), ShadowToast.getTextOfLatestToast());

        Switch enabled = main.findViewById(R.id.switchGlobalEnabled);
        assertTrue(enabled.isChecked());
        enabled.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("global_enabled", true));

        Phone.click("TV connected: 127.0.0.1");
        Intent wizard = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WizardActivityExtended.class.getName(), wizard.getComponent().getClassName());
        // Tapping the connected status opens the wizard with device "yes".
        assertEquals("yes", wizard.getStringExtra("device"));
    }

    @Test
    public void theSwitchLiftsTheRestrictedHoursAndTheRowsOpenSettingsAndPurchase() throws Exception {
        long now = System.currentTimeMillis();
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm");
        // The window starts two hours (7200000 ms) and ends three hours (10800000 ms) from now,
        // cut to HH:mm and parsed with the app's time format; at 22:30 it runs 00:30 to 01:30, so
        // the current time lies outside it whatever the clock says.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("restrict_days", true).putBoolean("global_enabled", false)
                .putLong("start_time", NotificationDatabase.getTimeFormat().parse(time.format(now + 7200000)).getTime())
                .putLong("end_time", NotificationDatabase.getTimeFormat().parse(time.format(now + 10800000)).getTime()).commit();
        MainActivity main = Phone.start(host, false);
        Switch enabled = main.findViewById(R.id.switchGlobalEnabled);
        assertFalse(enabled.isChecked());
        assertTrue(Phone.screen().contains("Outside the restricted hours"));

        // Turning the switch on asks first; Yes both lifts the restriction and enables
        // notifications.
        enabled.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.click("Yes");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("restrict_days", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("global_enabled", false));
        assertTrue(enabled.isChecked());

        Phone.click("Notification access is not enabled");
        Phone.click("Continue");
        // Continue starts two activities in this order: the permission request, then the
        // notification listener settings.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());

        Phone.click("Buy the ad-free version");
        assertTrue(Phone.screen().contains("Store not available"));
    }
}
