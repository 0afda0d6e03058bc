package de.zenrotec.firetv.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.BackgroundServiceClient;
import de.zenrotec.smarttv.notifications.Phone;

@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {

    @Test
    public void withoutPremiumThePurchasePromptClosesTheMainScreen() {
        Host host = new Host();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("setup_complete", true).commit();
        Activity main = Phone.launch(host);

        assertTrue(host.activities.get(0).isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("firetv", false));
        assertEquals(MainActivityExtendedGoogle.class, main.getClass());
        assertTrue(Phone.screen().contains(main.getString(de.zenrotec.firenotifications.google.R.string.purchase_msg)));
        assertFalse(main.isFinishing());

        Phone.click("OK");
        assertTrue(main.isFinishing());
    }

    @Test
    public void withPremiumTheMainScreenStartsTheClientOpensTheWizardAndShowsTheOverview() {
        Host host = new Host();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("premium", true).commit();
        Activity main = Phone.launch(host);

        assertTrue(host.services.containsKey(BackgroundServiceClient.class.getName()));
        assertFalse(main.isFinishing());
        assertEquals("Overview", main.getTitle().toString());
        assertTrue(Phone.screen().contains("Send a test message"));
        Activity wizard = host.activities.get(2);
        assertEquals(WizardActivityExtended.class, wizard.getClass());
        assertNull(wizard.getIntent().getStringExtra("device"));
    }
}
