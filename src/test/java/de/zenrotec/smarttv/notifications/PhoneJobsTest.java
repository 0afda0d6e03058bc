/*
 * Checks the phone's jobs besides forwarding, under Robolectric with native graphics so that
 * Bitmap compression produces real PNG bytes. tvAndPhone starts the TV's BackgroundService and the
 * phone's BackgroundServiceClient directly on a new Host. It records the name of every
 * NotificationHelper event and keeps each SHOW_NOTIFICATION record in arrival order, and
 * awaitShown advances the host until the expected number of records has been shown. The other
 * tests use a bare Host and reach the code through the launcher, a share intent, a boot broadcast,
 * a purchase result or direct helper calls.
 */
package de.zenrotec.smarttv.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;


import de.zenrotec.firetv.notifications.MainActivityExtendedGoogle;
import de.zenrotec.firetv.notifications.StartActivity;
import de.zenrotec.firetv.notifications.StartReceiver;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.fragments.CustomMessageDialogFragment;
import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.zenrotec.smarttv.server.service.BackgroundService;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's other jobs: sharing an image, test messages, the purchase check, the start at boot, the log file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneJobsTest {

    /**
     * The same product id that Phone.paidStore reports as owned.
     */
    private static final String SKU = "de.zenrotec.firenotifications.google.premium.entitlement";

    private final List<NotificationRecord> shown = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** The TV's server and the phone's client service running, set up to send to 127.0.0.1. */
    private Host tvAndPhone() {
        Host host = new Host();
        PreferencesHelper prefs = PreferencesHelper.init(host.app);
        prefs.putBoolean("setup_complete", true);
        prefs.putString("DEVICES", "127.0.0.1");
        host.startService(new Intent(host.app, BackgroundService.class));
        host.startService(new Intent(host.app, BackgroundServiceClient.class));
        NotificationHelper.getInstance().addListener((PropertyChangeListener) event -> {
            events.add(event.getPropertyName());
            if ("SHOW_NOTIFICATION".equals(event.getPropertyName()))
                shown.add((NotificationRecord) event.getNewValue());
        });
        return host;
    }

    private void awaitShown(Host host, int count) {
        for (int i = 0; i < 200 && shown.size() < count; i++)
            host.run(50);
        // The count must be exact, so one record too many fails just as one that never arrives;
        // the wait is at most 200 steps of 50 ms.
        assertEquals(count, shown.size());
    }

    @Test
    public void aSharedImageIsSentToTheTv() throws Exception {
        Host host = tvAndPhone();
        PreferencesHelper.getInstance().putBoolean("premium", true);
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(host.app.getCacheDir(), "shared.png");
        // A 100 x 100 PNG written to the cache directory and shared by a file URI, as another app
        // would share an image.
        Files.write(file.toPath(), png.toByteArray());
        Uri uri = Uri.fromFile(file);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).setPackage(host.app.getPackageName());
        // Limited to this package, the share intent must resolve to StartActivity, which takes
        // image sends.
        ComponentName target = share.resolveActivity(host.app.getPackageManager());
        assertEquals(StartActivity.class.getName(), target.getClassName());
        Activity start = host.startActivity(share.setComponent(target));
        // StartActivity finishes at once after announcing the send with a toast; the image reaches
        // the TV later.
        assertTrue(start.isFinishing());
        assertEquals("Sending the image to the TV", ShadowToast.getTextOfLatestToast());

        awaitShown(host, 1);
        assertEquals("Image", shown.get(0).getSubtitle());
        assertNotNull(shown.get(0).getImage()); // Robolectric's MediaStore gives every image as 100 x 100
    }

    @Test
    public void theTestMessageAndACustomMessageReachTheTv() {
        Host host = tvAndPhone();
        PreferencesHelper.getInstance().putBoolean("premium", true);
        MainActivityExtendedGoogle main = main(host);

        // Sends the built-in test message, which is shown with a fixed subtitle and text.
        NotificationHelper.sendTestNotification(main);
        awaitShown(host, 1);
        assertEquals("Test message", shown.get(0).getSubtitle());
        assertEquals("If you see this message, everything is working!", shown.get(0).getText(false));

        CustomMessageDialogFragment custom = new CustomMessageDialogFragment();
        custom.show(main.getSupportFragmentManager(), "fragment_custom_dialog");
        // Pumps so the dialog fragment creates its AlertDialog before the test looks up the text
        // field.
        host.pump();
        AlertDialog dialog = (AlertDialog) custom.getDialog();
        ((android.widget.EditText) dialog.findViewById(de.zenrotec.firenotifications.google.R.id.editTextCustom)).setText("Dinner is ready");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitShown(host, 2);
        assertEquals("Dinner is ready", shown.get(1).getText(false));
    }

    /** The phone program started from the launcher: StartActivity opens the main screen. */
    private static MainActivityExtendedGoogle main(Host host) {
        host.launch(Intent.CATEGORY_LAUNCHER);
        // Index 1 is the main screen, after StartActivity at index 0.
        return (MainActivityExtendedGoogle) host.activities.get(1);
    }

    @Test
    public void withoutAStoreThePurchaseShowsThatTheStoreIsNotAvailable() {
        Host host = new Host();
        MainActivityExtendedGoogle main = main(host);
        boolean prompted = false;
        // Without premium and without a store, launching shows a Full version prompt; the loop
        // looks for it among all dialogs shown so far.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            prompted |= shown.isShowing() && "Full version".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()));
        assertTrue(prompted);

        main.purchasePremium();
        // No billing service is bound to this host, so the purchase ends in a Store not available
        // dialog and premium stays off.
        assertEquals("Store not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(PreferencesHelper.getInstance().getBoolean("premium", false));
    }

    @Test
    public void aStoreThatReportsThePurchaseOrAPurchaseResultSetsPremium() {
        Host host = new Host();
        // Registered before the launch, so the billing bind made while starting finds the stub
        // store.
        Phone.paidStore(host);
        NotificationHelper.init(host.app).addListener((PropertyChangeListener) event -> events.add(event.getPropertyName()));
        host.launch(Intent.CATEGORY_LAUNCHER);
        // The launch alone reads the owned purchase, sets premium and fires BUY_COMPLETE.
        assertTrue(PreferencesHelper.getInstance().getBoolean("premium", false));
        assertTrue(events.contains("BUY_COMPLETE"));

        PreferencesHelper.getInstance().putBoolean("premium", false);
        MainActivityExtendedGoogle main = (MainActivityExtendedGoogle) host.activities.get(1);
        // With premium cleared again, a successful purchase result sets it once more. The result
        // carries request code 1001, response code 0 and data naming the SKU.
        main.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + SKU + "\"}"));
        assertTrue(PreferencesHelper.getInstance().getBoolean("premium", false));
    }

    @Test
    public void withoutPremiumTheTvIsToldItIsADemoAndNaggedAtMostOnceAnHour() {
        Host host = tvAndPhone();
        NotificationRecord first = new NotificationRecord();
        first.subtitle = "Anna";
        first.label = "com.example.chat";
        // Fired straight at the helper, bypassing the notification listener.
        NotificationHelper.getInstance().firePropertyChange("EVENT_NOTIFICATION", first);
        awaitShown(host, 2);
        assertTrue(shown.get(0).autoCancel);
        // Without premium the record is shown with autoCancel set, followed by a second record,
        // the demo notice.
        assertEquals("Notifications for Fire TV", shown.get(1).getSubtitle());

        NotificationRecord second = new NotificationRecord();
        second.subtitle = "Bob";
        second.label = "com.example.chat";
        NotificationHelper.getInstance().firePropertyChange("EVENT_NOTIFICATION", second);
        awaitShown(host, 3);
        // A further second of host time brings no new notice for the second record, so the count
        // stays at three.
        host.run(1000);
        assertEquals(3, shown.size());
    }

    @Test
    public void afterBootTheClientServiceStarts() {
        Host host = new Host();
        // Delivers the boot broadcast straight to StartReceiver; after the pump, the client
        // service is running under its class name.
        new StartReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        assertTrue(host.services.containsKey(BackgroundServiceClient.class.getName()));
    }

    @Test
    public void withLogToFileTheLogGoesToTheLogFile() throws Exception {
        Host host = new Host();
        // logToFile is set before NotificationHelper.init, and the line must land in
        // Notifications.log in the public Downloads directory.
        PreferencesHelper.init(host.app).putBoolean("logToFile", true);
        NotificationHelper.init(host.app);
        NotificationHelper.log("Log line for the file");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Notifications.log");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Log line for the file"));
    }
}
