package de.zenrotec.smarttv.notifications.appdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.Phone;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsFragmentTest {
    private final Host host = new Host();

    @After
    public void stop() {
        Phone.stop(host);
    }

    static MainActivity applications(Host host, boolean premium) {
        Phone.install(host, "com.whatsapp", "WhatsApp");
        Phone.install(host, "org.example.mail", "Mail");
        MainActivity main = Phone.start(host, premium);
        Phone.drawer(main, "Applications");
        Phone.await(host, "WhatsApp");
        return main;
    }

    @Test
    public void theScannedAppsAreListedSwitchedAndOpened() {
        MainActivity main = applications(host, true);
        String screen = Phone.screen();
        assertTrue(screen, screen.indexOf("Mail") < screen.indexOf("Notifications for Fire TV"));
        assertTrue(screen, screen.indexOf("Notifications for Fire TV") < screen.indexOf("WhatsApp"));

        android.widget.ListView list = main.findViewById(R.id.ListViewApplications);
        list.getChildAt(0).findViewById(R.id.checkBoxAppEnabled).performClick();
        assertFalse(NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled("org.example.mail"));

        Phone.click("WhatsApp");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AppDetailFragment);
        assertEquals("App settings", main.getTitle().toString());
        assertTrue(Phone.screen().contains("WhatsApp"));
    }

    /** Picks an entry of the main screen's options menu. */
    static void menu(MainActivity main, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                main.onOptionsItemSelected(menu.getItem(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOptionsMenuOpensTheSettingsOfTheScopesWithoutAnApp() {
        MainActivity main = Phone.start(host, true);
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        for (String scope : new String[] { "Global settings", "Phone call settings", "SMS settings" }) {
            menu(main, scope);
            assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AppDetailFragment);
            assertTrue(Phone.screen().contains(scope));
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theQuickSearchListsTheAppsWhoseNameStartsWithTheText() {
        MainActivity main = applications(host, true);
        ((EditText) main.findViewById(R.id.editTextQuickSearch)).setText("wh");
        for (int i = 0; i < 100 && Phone.screen().contains("Mail"); i++)
            host.run(50);
        String screen = Phone.screen();
        assertTrue(screen.contains("WhatsApp"));
        assertFalse(screen.contains("Mail"));
        assertFalse(screen.contains("Notifications for Fire TV"));
    }
}
