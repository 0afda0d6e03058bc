/*
 * Robolectric tests of dialogs the main activity opens: the Info dialog with its hidden debug
 * dialog, licenses and data policy, the data policy choices, the custom message and the rating
 * dialog. Each test starts the activity through Phone.start with premium on or off, taps texts
 * with Phone.click and checks fragments by tag, shared preferences, posted notifications, started
 * intents or log lines.
 */
package de.zenrotec.smarttv.notifications.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.NotificationProcessor;
import de.zenrotec.smarttv.notifications.Phone;
import de.zenrotec.smarttv.server.model.NotificationKey;
import de.zenrotec.smarttv.server.model.NotificationRecord;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {
    private final Host host = new Host();

    @After
    public void stop() {
        Phone.stop(host);
    }

    @Test
    public void aboutShowsTheVersionItsLinksAndAfterFiveTapsTheDebugDialog() {
        MainActivity main = Phone.start(host, true);
        Phone.drawer(main, "Info");
        // Five taps on the version line open the debug dialog, found afterwards by its fragment
        // tag.
        for (int i = 0; i < 5; i++)
            Phone.click("1.0 (Premium)");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_debug_dialog"));

        // A record is added first so that clearing has something to remove.
        NotificationProcessor.getInstance(main).records.add(new NotificationKey(1, "", "", "", "", 0, null, false));
        Phone.click(main.getString(R.string.debug_clear_records));
        assertTrue(NotificationProcessor.getInstance(main).records.isEmpty());
        Phone.click(main.getString(R.string.debug_local_notification));
        assertEquals(1, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        Phone.click(main.getString(R.string.debug_log_to_file));
        assertTrue(NotificationHelper.logToFile);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("logToFile", false));
        // logToFile is static and outlives this test, so it is reset here to keep later tests in
        // the same process from inheriting it.
        NotificationHelper.logToFile = false;

        Phone.click("Licenses");
        // The newest window is the licenses dialog, checked by the start of its text.
        assertTrue(Host.texts(Host.windows().get(Host.windows().size() - 1)).startsWith("Notices"));
        Phone.click("Close");
        Phone.drawer(main, "Info");
        Phone.click("Data policy");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_data_dialog"));
    }

    @Test
    public void theDataPolicyIsAcceptedDeclinedOrBoughtAway() {
        MainActivity main = Phone.start(host, false);
        NotificationHelper.showDataPolicyDialog(main);
        shadowOf(Looper.getMainLooper()).idle();
        // Declining does not end the flow: after OK the Accept button is still reached, and
        // accepting stores the consent.
        Phone.click("Decline");
        Phone.click("OK");
        Phone.click("Accept");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("data_policy_consent", false));

        NotificationHelper.showDataPolicyDialog(main);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.click(main.getString(R.string.buy_adfree));
        assertTrue(Phone.screen().contains("Store not available"));
    }

    @Test
    public void theCustomMessageSendsTheTypedText() {
        MainActivity main = Phone.start(host, true);
        Phone.click("Send a custom message");
        ((EditText) Host.windows().get(Host.windows().size() - 1).findViewById(R.id.editTextCustom)).setText("Dinner is ready");
        NotificationRecord sent = Phone.send(host, () -> Phone.click("Send"));
        assertEquals("Dinner is ready", sent.getText(false));
    }

    @Test
    public void rateOpensTheStoreFromFourStarsAndOtherwiseAsksToContactUs() {
        MainActivity main = Phone.start(host, true);
        // Four stars, then three, each through Feedback, Rate and Yes.
        for (float stars : new float[] { 4, 3 }) {
            Phone.drawer(main, "Feedback");
            ((RatingBar) Host.windows().get(Host.windows().size() - 1).findViewById(R.id.ratingBar)).setRating(stars);
            Phone.click("Rate");
            Phone.click("Yes");
        }
        // The first started activity is the store view for the premium link, which comes from the
        // four-star pass.
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.premium_link), store.getDataString());
        // The three-star pass starts no activity; after 200 of host time the log is searched for
        // the queued contact task, with |= keeping any hit across all log lines.
        host.run(200);
        boolean queued = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            queued |= item.msg.contains("Adding task Contact");
        assertTrue(queued);
    }
}
