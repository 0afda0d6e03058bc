/*
 * Robolectric tests of the main activity's Applications screen and of the app settings page its
 * rows open. Each test calls applications to install two packages, start the activity in premium
 * or demo mode, open the Applications drawer entry and wait for WhatsApp, then acts through views,
 * spinners and the options menu. Results are read back from the applications table through column,
 * from the default shared preferences, and from the record Phone.send returns for a notification
 * the action triggers. Each test gets its own Host, which stop passes to Phone.stop afterwards.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.Phone;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.server.model.NotificationRecord;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsFragmentTest {
    private final Host host = new Host();

    /**
     * Eight spinners with the preference key suffixes and table columns they write; every check
     * sets all of them to one position, so the arrays are checked as a whole rather than pair by
     * pair, and the duplicates spinner is handled on its own.
     */
    private static final int[] SPINNERS = { R.id.spinner_notification_type, R.id.spinner_notification_width, R.id.spinner_duration,
            R.id.spinner_position, R.id.spinner_interaction_mode, R.id.spinner_color, R.id.spinner_color_trans, R.id.spinner_fontsize };
    private static final String[] KEYS = { "apptype", "appwidth", "duration", "position", "interaction", "color", "color_trans", "fontsize" };
    private static final String[] COLUMNS = { "type", "width", "duration", "position", "interaction", "color", "transp", "fontsize" };

    @After
    public void stop() {
        Phone.stop(host);
    }

    /**
     * Both packages are installed before the activity starts, and the wait for WhatsApp means
     * callers find the list already shown.
     */
    private MainActivity applications(boolean premium) {
        Phone.install(host, "com.whatsapp", "WhatsApp");
        Phone.install(host, "org.example.mail", "Mail");
        MainActivity main = Phone.start(host, premium);
        Phone.drawer(main, "Applications");
        Phone.await(host, "WhatsApp");
        return main;
    }

    /** Picks an entry of the main screen's options menu. */
    private static Menu menu(MainActivity main, String title) {
        // Runs pending main-looper work first, such as a fragment change queued by a back press,
        // so the menu is built for the screen now shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The PopupMenu, with no anchor, only supplies an empty Menu for onCreateOptionsMenu to
        // fill.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        // Each item whose title matches is selected, compared with contentEquals because titles
        // are CharSequences; with no match nothing is selected and the menu is still returned for
        // the caller to count.
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                main.onOptionsItemSelected(menu.getItem(i));
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static void select(MainActivity main, int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Idling runs the work the selection posts to the main looper, so the stored value is in
        // place before the caller reads the database or preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int column(String packageName, String column) {
        Cursor c = NotificationHelper.getInstance().getDatabaseHelper().database
                .query("applications", new String[] { column }, "package = ?", new String[] { packageName }, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    @Test
    public void theScannedAppsAreListedSwitchedAndOpened() {
        MainActivity main = applications(true);
        String screen = Phone.screen();
        // indexOf over the whole screen text checks that the labels appear in alphabetical order:
        // Mail, then the app's own entry, then WhatsApp.
        assertTrue(screen, screen.indexOf("Mail") < screen.indexOf("Notifications for Fire TV"));
        assertTrue(screen, screen.indexOf("Notifications for Fire TV") < screen.indexOf("WhatsApp"));

        ((ListView) main.findViewById(R.id.ListViewApplications)).getChildAt(0).findViewById(R.id.checkBoxAppEnabled).performClick();
        assertFalse(NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled("org.example.mail"));

        Phone.click("WhatsApp");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AppDetailFragment);
        assertEquals("App settings", main.getTitle().toString());
        assertTrue(Phone.screen().contains("WhatsApp"));
    }

    @Test
    public void theQuickSearchListsTheAppsWhoseNameStartsWithTheText() {
        MainActivity main = applications(true);
        ((EditText) main.findViewById(R.id.editTextQuickSearch)).setText("wh");
        // Polls up to 100 times, 50 at a time on the host, until Mail drops out; the lowercase
        // "wh" still matches WhatsApp.
        for (int i = 0; i < 100 && Phone.screen().contains("Mail"); i++)
            host.run(50);
        String screen = Phone.screen();
        assertTrue(screen.contains("WhatsApp"));
        assertFalse(screen.contains("Mail"));
        assertFalse(screen.contains("Notifications for Fire TV"));
    }

    @Test
    public void theSettingsAreSavedToTheAppOrThroughTheOptionsMenuToTheScopesPreferences() {
        MainActivity main = applications(true);
        Phone.click("WhatsApp");
        for (int spinner : SPINNERS)
            select(main, spinner, 2);
        select(main, R.id.spinner_duplicates, 2);
        // Position 2 is stored as 2 in each of the eight columns, while the duplicates spinner at
        // position 2 stores 3.
        for (String column : COLUMNS)
            assertEquals(column, 2, column("com.whatsapp", column));
        assertEquals(3, column("com.whatsapp", "duplicates"));

        main.findViewById(R.id.switchAppEnabled).performClick();
        assertFalse(NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled("com.whatsapp"));
        ((CheckBox) main.findViewById(R.id.checkBoxWhatsAppGroup)).setChecked(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertTrue(prefs.getBoolean("whatsappgroup", false));

        // The sent record carries one less than the stored positions: duration column 2 gives
        // duration 1, since entry 0 is the global-setting entry.
        NotificationRecord sent = Phone.send(host, () -> Phone.click(main.getString(R.string.send_test_message)));
        assertEquals("WhatsApp", sent.getSubtitle());
        assertEquals(1, sent.duration);

        String[] scopes = { "global", "phone", "sms" };
        String[] titles = { "Global settings", "Phone call settings", "SMS settings" };
        // Each pass goes back and opens the next scope through the three-item options menu;
        // spinners at position 1 are saved as the string "1" under scope, underscore and key, e.g.
        // "sms_fontsize", and the switch writes false under the scope plus "_enabled".
        for (int s = 0; s < scopes.length; s++) {
            main.onBackPressed();
            assertEquals(3, menu(main, titles[s]).size());
            assertTrue(Phone.screen().contains(titles[s]));
            for (int spinner : SPINNERS)
                select(main, spinner, 1);
            for (String key : KEYS)
                assertEquals(scopes[s] + "_" + key, "1", prefs.getString(scopes[s] + "_" + key, null));
            main.findViewById(R.id.switchAppEnabled).performClick();
            assertFalse(prefs.getBoolean(scopes[s] + "_enabled", true));
        }
    }

    @Test
    public void anAppsSpinnersStartWithTheGlobalSettingAndEntryNIsOptionNMinus1() {
        MainActivity main = applications(true);
        Phone.click("Mail");
        Spinner duration = main.findViewById(R.id.spinner_duration);
        String[] options = main.getResources().getStringArray(R.array.settings_durations);
        // The app's spinner has one extra leading entry, so entry 3 shows options[2].
        assertEquals(options.length + 1, duration.getCount());
        assertEquals("Use the global setting", duration.getItemAtPosition(0));
        assertEquals(options[2], duration.getItemAtPosition(3));
        select(main, R.id.spinner_duration, 3);
        select(main, R.id.spinner_position, 2);
        assertEquals(3, column("org.example.mail", "duration"));

        // a notification of the app, as the listener hands it on
        NotificationRecord mail = new NotificationRecord();
        mail.label = "org.example.mail";
        mail.subtitle = "New mail";
        // Fired with the package as label, the record uses the app's settings: duration entry 3
        // gives option 2 and position entry 2 gives option 1.
        NotificationRecord sent = Phone.send(host, () -> NotificationHelper.getInstance().firePropertyChange("EVENT_NOTIFICATION", mail));
        assertEquals(2, sent.duration);
        assertEquals(1, sent.position);

        // Entry 0 puts the app back on the global setting, so the next send takes the global
        // duration.
        select(main, R.id.spinner_duration, 0);
        main.onBackPressed();
        menu(main, "Global settings");
        duration = main.findViewById(R.id.spinner_duration);
        // The global spinner has no extra entry, so entry and option index match: entry 4 is
        // options[4] and the send carries duration 4.
        assertEquals(options.length, duration.getCount());
        assertEquals(options[4], duration.getItemAtPosition(4));
        select(main, R.id.spinner_duration, 4);
        assertEquals(4, Phone.send(host, () -> NotificationHelper.getInstance().firePropertyChange("EVENT_NOTIFICATION", mail)).duration);
    }

    @Test
    public void aScanThatFailsAtAnAppsIconEndsItsTransaction() {
        MainActivity main = applications(true);
        Phone.install(host, "org.example.color", "Color");
        shadowOf(host.app.getPackageManager()).setApplicationIcon("org.example.color", new ColorDrawable(Color.RED));
        NotificationDatabase database = NotificationHelper.getInstance().getDatabaseHelper();
        database.updateApplications(main);
        // Only checks that no transaction is left open once the rescan returns, whatever happened
        // at the ColorDrawable icon.
        assertFalse(database.database.inTransaction());
    }

    @Test
    public void theDemoLocksEverySpinnerAtItsFirstEntry() {
        MainActivity main = applications(false);
        Phone.click("WhatsApp");
        for (int spinner : SPINNERS) {
            assertFalse(main.findViewById(spinner).isEnabled());
            assertEquals(0, ((Spinner) main.findViewById(spinner)).getSelectedItemPosition());
        }
        assertFalse(main.findViewById(R.id.spinner_duplicates).isEnabled());
    }
}
