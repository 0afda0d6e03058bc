/*
 * Robolectric tests of the main screen's purchase prompt, its start-up with premium, the gating of
 * its ads and the handling of a reported purchase. Each test drives a Host through the Phone
 * helpers and is torn down with Phone.stop. The preferences written before launch choose the
 * state: setup_complete, premium and data_policy_consent.
 */
package de.zenrotec.firetv.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.BackgroundServiceClient;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityExtendedGoogleTest {
    /**
     * JUnit creates one instance per test method, so every test gets its own Host with its own
     * recorded activities and services.
     */
    private final Host host = new Host();

    @After
    public void stop() {
        Phone.stop(host);
    }

    @Test
    public void withoutPremiumThePurchasePromptClosesTheMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("setup_complete", true).commit();
        Activity main = Phone.launch(host);
        assertTrue(host.activities.get(0).isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("firetv", false));
        assertEquals(MainActivityExtendedGoogle.class, main.getClass());
        // Without premium the main screen stays open and shows the purchase message; only pressing
        // OK finishes it.
        assertTrue(Phone.screen().contains(main.getString(R.string.purchase_msg)));
        assertFalse(main.isFinishing());

        Phone.click("OK");
        assertTrue(main.isFinishing());
    }

    @Test
    public void withPremiumTheMainScreenStartsTheClientOpensTheWizardAndShowsTheOverview() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("premium", true).commit();
        Activity main = Phone.launch(host);
        assertTrue(host.services.containsKey(BackgroundServiceClient.class.getName()));
        assertFalse(main.isFinishing());
        assertEquals("Overview", main.getTitle().toString());
        assertTrue(Phone.screen().contains("Send a test message"));
        // The wizard is the third activity recorded for this launch, and it is started without a
        // device extra.
        Activity wizard = host.activities.get(2);
        assertEquals(WizardActivityExtended.class, wizard.getClass());
        assertNull(wizard.getIntent().getStringExtra("device"));
    }

    @Test
    public void theBannerAndTheInterstitialComeOnlyAfterTheConsentOfAnUnpaidUser() {
        MainActivityExtendedGoogle main = (MainActivityExtendedGoogle) Phone.start(host, false);
        ViewGroup banner = main.findViewById(R.id.adViewLayout);
        // Before consent the banner layout is hidden, and visiting Applications creates no
        // interstitial.
        assertEquals(View.GONE, banner.getVisibility());
        Phone.drawer(main, "Applications");
        assertNull(main.interstitialAd);

        NotificationHelper.showDataPolicyDialog(main);
        // Idling the main looper runs the queued work, so the dialog is on screen before Accept is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Phone.click("Accept");
        // After Accept the banner layout is shown with an AdView as its first child, and the next
        // drawer visit creates the interstitial.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        Phone.drawer(main, "Notifications");
        assertNotNull(main.interstitialAd);
    }

    @Test
    public void thePurchaseTheStoreReportsRemovesTheAds() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("setup_complete", true)
                .putBoolean("data_policy_consent", true).commit();
        // The paid store is set up before the launch, so the purchase is reported during start-up;
        // premium must then be stored, and the banner, its layout and the buy row must be gone.
        Phone.paidStore(host);
        host.launch(Intent.CATEGORY_LAUNCHER);
        // The main screen is the second activity recorded, after the one at index 0.
        MainActivityExtendedGoogle main = (MainActivityExtendedGoogle) host.activities.get(1);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("premium", false));
        assertNull(main.adView);
        assertEquals(View.GONE, main.findViewById(R.id.adViewLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tableRowStatusBuy).getVisibility());
    }
}
