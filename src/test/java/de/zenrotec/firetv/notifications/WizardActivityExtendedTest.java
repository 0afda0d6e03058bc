/*
 * Drives the phone's setup wizard under Robolectric, with a Host standing in for the system and
 * this app's own TV side reached on 127.0.0.1. Each test first calls start, which writes the
 * preferences and launches the activity. It then steps through slides with next, reads the visible
 * slide with page, waits for asynchronous results with awaitPage, and checks blocked steps with
 * assertRefused. The tests cover the full six-slide walk, the data-policy gate, and the two-slide
 * TV-only wizard that waits until the TV app answers.
 */
package de.zenrotec.firetv.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextSwitcher;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.wizard.screens.DeviceDiscoveryFragment;
import de.zenrotec.smarttv.server.service.BackgroundService;

/** The setup wizard as the phone user walks it; the TV is this app's own TV side on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityExtendedTest {
    /**
     * Both fields are set anew by start, so every helper below only works after start has run.
     */
    private Host host;
    private WizardActivityExtended wizard;

    /** Past the first setup, with the language stored, as the rules require (else System.exit). */
    private SharedPreferences start(String devices, boolean tvOnly) {
        // A fresh Host each time; commit writes the preferences at once, so they are in place
        // before the activity reads them during startup.
        host = new Host();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        prefs.edit().putBoolean("setup_complete", true).putString("language_id", "en").putString("DEVICES", devices).commit();
        // Points the device search at loopback, where the test's own TV side listens.
        DeviceDiscoveryFragment.ssdpAddress = "127.0.0.1";
        Intent intent = new Intent(host.app, WizardActivityExtended.class);
        // The "device" extra selects the TV-only wizard, which has two slides instead of six, as
        // the tests assert.
        wizard = (WizardActivityExtended) host.startActivity(tvOnly ? intent.putExtra("device", "yes") : intent);
        // Lets the activity finish starting before any slide is read.
        host.pump();
        return prefs;
    }

    private String page() {
        // Collects every text in the fragment of the current slide, so checks match whatever that
        // slide shows.
        return Host.texts(wizard.getSlide(wizard.position).getFragment().getView());
    }

    private void next() {
        wizard.findViewById(R.id.mi_button_next).performClick();
    }

    private void awaitPage(String text) {
        // Polls up to 100 times with 50 ms runs, about five seconds, because device lists and
        // install checks arrive asynchronously; the final assert prints the page on failure.
        for (int i = 0; i < 100 && !page().contains(text); i++)
            host.run(50);
        assertTrue(page(), page().contains(text));
    }

    private void assertRefused(int page) {
        // A refused step shakes the Next button; after pumping, the position must be unchanged and
        // the wizard still open.
        assertNotNull("Next shakes", wizard.findViewById(R.id.mi_button_next).getAnimation());
        host.pump();
        assertEquals(page, wizard.position);
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void fullWizardWalksFromWelcomeToTheMainScreen() {
        // Two stored devices, so the device slide lists both and the second can be unticked later.
        SharedPreferences prefs = start("127.0.0.1;127.0.0.2", false);
        // The background service is the TV side that the install check reaches.
        host.startService(new Intent(host.app, BackgroundService.class));
        shadowOf(host.app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS");

        assertEquals(6, wizard.adapter.getCount());
        assertTrue(page(), page().contains("English"));
        next();
        host.pump();
        assertEquals(1, wizard.position);
        List<String> events = new ArrayList<>();
        // Records the property name of each helper event, so the click on the call-to-action
        // button can be seen as a purchase request.
        NotificationHelper.getInstance().addListener(event -> events.add(event.getPropertyName()));
        ((TextSwitcher) wizard.findViewById(R.id.mi_button_cta)).getCurrentView().performClick();
        assertTrue(events.contains("PURCHASE_REQUESTED"));
        // Ticking consent is required; without it Next is refused on this slide, as
        // dataPolicyMustBeAcceptedToGoOn shows.
        wizard.findViewById(R.id.checkBoxWizardDataPolicy).performClick();
        next();
        host.pump();
        assertEquals(2, wizard.position);
        // On this slide Skip goes back one step, from 2 to 1.
        wizard.findViewById(R.id.mi_button_skip).performClick();
        host.pump();
        assertEquals(1, wizard.position);
        next();
        // Two clicks move from slide 1 to 3, since slide 2 lets Next pass at once.
        next();
        host.pump();
        assertEquals(3, wizard.position);
        awaitPage("127.0.0.2");
        ((ListView) wizard.findViewById(R.id.listViewDevices)).getChildAt(1).findViewById(R.id.checkBoxDeviceEnabled).performClick();
        next();
        host.pump();
        assertEquals(4, wizard.position);
        assertEquals("127.0.0.1", prefs.getString("DEVICES", null));
        awaitPage(host.app.getString(R.string.installed));
        next();
        host.pump();
        assertEquals(5, wizard.position);
        assertTrue(page(), page().contains(host.app.getString(R.string.service_disabled)));
        next();
        // The notification-listener slide refuses Next while the listener is not reported as
        // running.
        assertRefused(5);
        wizard.findViewById(R.id.buttonSetup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
        // There the user lets the system run the notification listener
        ActivityManager.RunningServiceInfo listener = new ActivityManager.RunningServiceInfo();
        listener.service = new ComponentName(host.app, GoogleNotificationListener.class);
        // Reports GoogleNotificationListener as a running service, so the next attempt to pass the
        // slide succeeds.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(listener));
        next();
        shadowOf(Looper.getMainLooper()).idle();

        // Finishing opens the main screen and leaves consent and the language stored.
        assertTrue(wizard.isFinishing());
        assertEquals(MainActivityExtendedGoogle.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("data_policy_consent", false));
        assertEquals("en", prefs.getString("language_id", null));
    }

    @Test
    public void dataPolicyMustBeAcceptedToGoOn() {
        // No devices are needed here; the test only passes the language slide and then presses
        // Next on the policy slide without ticking it.
        SharedPreferences prefs = start("", false);
        next();
        host.pump();
        next();
        assertRefused(1);
        // The refusal message appears in the topmost window, the last one in the list.
        assertTrue(Host.texts(Host.windows().get(Host.windows().size() - 1)).contains(host.app.getString(R.string.need_datapolicy_msg)));
        assertFalse(prefs.getBoolean("data_policy_consent", false));
    }

    @Test
    public void tvOnlyWizardChecksTheTvAppBeforeItFinishes() {
        start("127.0.0.1", true);
        // The TV-only wizard has two slides, and the first lists the stored device.
        assertEquals(2, wizard.adapter.getCount());
        assertTrue(page(), page().contains("127.0.0.1"));
        next();
        host.pump();
        assertEquals(1, wizard.position);
        awaitPage(host.app.getString(R.string.app_notinstalled_title));
        host.run(300); // the check of 127.0.0.1 is refused at once
        next();
        assertRefused(1);

        // With the TV side now running, going back and forward again repeats the check, which then
        // reports the app as installed.
        host.startService(new Intent(host.app, BackgroundService.class));
        wizard.onBackPressed();
        host.pump();
        next();
        awaitPage(host.app.getString(R.string.installed));
        next();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        // The TV-only wizard closes without starting another activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
