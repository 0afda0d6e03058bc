/*
 * Drives the phone's main screen through its navigation drawer and settings with Robolectric,
 * using the Phone helpers to start it past setup and to press views by their text. After each
 * click the paused main looper is idled, so fragment transactions, list rebinds and dialogs take
 * effect before the checks. The checks cover which fragment fills the container, the title and the
 * marking of the selected drawer row, and up and back from an app's detail screen. They also cover
 * the preference keys the settings screen writes, and stop() pauses every MainActivity after each
 * test.
 */
package de.zenrotec.smarttv.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.firetv.notifications.SettingsActivityExtended;
import de.zenrotec.firetv.notifications.WizardActivityExtended;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.appdetail.AppDetailFragment;
import de.zenrotec.smarttv.notifications.appdetail.ApplicationsFragment;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.notifications.fragments.OverviewFragment;
import de.zenrotec.smarttv.notifications.list.NotificationsFragment;

/**
 * JUnit creates a new instance per test, so each test gets its own Host from the field
 * initialiser.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    @After
    public void stop() {
        Phone.stop(host);
    }

    private static View entry(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        // The drawer's rows exist only after the queued layout runs. getChildAt counts visible
        // children, so a position matches a row only while the list is scrolled to its top.
        shadowOf(Looper.getMainLooper()).idle();
        return drawer.getChildAt(position);
    }

    private Object open(MainActivity main, int position) {
        entry(main, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the container's fragment after the click; for entries that start an activity or
        // show a dialog, the callers ignore it.
        return main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private String started() {
        // Each call takes the next started intent off the queue; the suffix marks intents that
        // carry a device extra.
        Intent next = shadowOf(host.app).getNextStartedActivity();
        return next.getComponent().getClassName() + (next.hasExtra("device") ? " device" : "");
    }

    @Test
    public void theDrawerOpensItsEntriesAndMarksTheSelectedOne() {
        MainActivity main = Phone.start(host, true);
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        assertEquals(7, drawer.getAdapter().getCount());
        String[] labels = { "Overview", "Applications", "Notifications", "Settings", "Feedback", "Help", "Info" };
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], ((TextView) entry(main, i).findViewById(R.id.textViewMenuEntry)).getText().toString());

        assertTrue(open(main, 1) instanceof ApplicationsFragment);
        assertEquals("Applications", main.getTitle().toString());
        TextView marked = entry(main, 1).findViewById(R.id.textViewMenuEntry);
        assertEquals(main.getResources().getColor(R.color.colorDrawerSelected), marked.getCurrentTextColor());
        // Masks with BOLD so that a bold-italic face would also pass.
        assertEquals(Typeface.BOLD, marked.getTypeface().getStyle() & Typeface.BOLD);
        // The unselected Overview row must not use the selected colour.
        assertFalse(main.getResources().getColor(R.color.colorDrawerSelected)
                == ((TextView) entry(main, 0).findViewById(R.id.textViewMenuEntry)).getCurrentTextColor());

        assertTrue(open(main, 2) instanceof NotificationsFragment);
        assertEquals("Notifications", main.getTitle().toString());
        assertTrue(open(main, 0) instanceof OverviewFragment);
        assertEquals("Overview", main.getTitle().toString());

        // Settings and Help start activities, and Feedback adds a rate dialog to the framework
        // FragmentManager. Info adds an about dialog to the support one, and its version text
        // shows the premium start.
        open(main, 3);
        assertEquals(SettingsActivityExtended.class.getName(), started());
        open(main, 4);
        assertNotNull(main.getFragmentManager().findFragmentByTag("fragment_rate_dialog"));
        open(main, 5);
        assertEquals(WizardActivityExtended.class.getName(), started());
        open(main, 6);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_about_dialog"));
        assertTrue(Phone.screen().contains("1.0 (Premium)"));
    }

    @Test
    public void homeAndBackLeaveADetailScreenAndBringTheDrawerIndicatorBack() {
        // Installed before the start, so the app scan finds it and the Applications list can show
        // Mail.
        Phone.install(host, "org.example.mail", "Mail");
        MainActivity main = Phone.start(host, true);
        Phone.drawer(main, "Applications");
        Phone.await(host, "Mail");
        // Two rounds: the first leaves the detail screen with the home item, the second with back.
        // Both must restore the list, the drawer indicator and the title.
        for (int press = 0; press < 2; press++) {
            Phone.click("Mail");
            assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AppDetailFragment);
            assertFalse(main.mDrawerToggle.isDrawerIndicatorEnabled());
            assertEquals("App settings", main.getTitle().toString());
            if (press == 0)
                main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            else
                main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ApplicationsFragment);
            assertTrue(main.mDrawerToggle.isDrawerIndicatorEnabled());
            assertEquals("Applications", main.getTitle().toString());
        }
        main.onBackPressed();
        // Back on the top-level list finishes the activity.
        assertTrue(main.isFinishing());
    }

    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Clicks every row whose preference has the key; an unknown key clicks nothing and fails
        // only at the later assertions.
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey()))
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSettingsEntryOpensTheScreenThatStoresTheKeysTheForwardingReads() throws Exception {
        MainActivity main = Phone.start(host, true);
        Phone.drawer(main, "Settings");
        host.pump();
        // The settings screen is the last activity the host started, and it must be the extended
        // subclass.
        SettingsActivity settings = (SettingsActivity) host.activities.get(host.activities.size() - 1);
        assertEquals(SettingsActivityExtended.class, settings.getClass());
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++)
            keys.add(((Preference) settings.getListView().getAdapter().getItem(i)).getKey());
        // The rows must appear exactly in this order, so a new or moved preference fails here.
        assertEquals(List.of("show_sticky", "use_nice_icon", "restrict_days", "start_time", "end_time", "power_mode",
                "global_offset", "global_offset_y"), keys);

        // The default shared preferences, where the settings screen stores the values the
        // forwarding reads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        tap(settings, "show_sticky");
        tap(settings, "use_nice_icon");
        tap(settings, "restrict_days");
        // Each default passed is the opposite of the expected value, so a key that was never
        // written fails. use_nice_icon starts checked, and the tap clears it.
        assertTrue(prefs.getBoolean("show_sticky", false));
        assertFalse(prefs.getBoolean("use_nice_icon", true));
        assertTrue(prefs.getBoolean("restrict_days", false));

        tap(settings, "end_time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored end time is the millis that NotificationDatabase's time format gives for
        // 21:30, and the summary shows the same text.
        assertEquals(NotificationDatabase.getTimeFormat().parse("21:30").getTime(), prefs.getLong("end_time", 0));
        assertEquals("21:30", settings.findPreference("end_time").getSummary().toString());

        tap(settings, "power_mode");
        assertTrue(prefs.getBoolean("power_mode", false));
        // Turning on power mode also schedules an alarm.
        assertNotNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        tap(settings, "global_offset_y");
        AlertDialog offsets = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the item at position 2 stores the string "2".
        offsets.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", prefs.getString("global_offset_y", null));
    }
}
