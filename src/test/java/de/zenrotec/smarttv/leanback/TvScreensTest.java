/*
 * Exercises the TV side's leanback screens under TV qualifiers, 960 × 540 dp in landscape. Tests
 * launch the activity for the leanback launcher category through Host, reach MainFragment by its
 * id, and read the adapters of its rows. Cards are found by walking the view tree for a
 * CustomCardView with the given title, then clicked to check which activity or dialog follows.
 * launchWithHistory stores consent and two notifications, with the first backdated, so ordering,
 * the info row's actions, saved settings, clearing, setup and paging through details can be
 * checked.
 */
package de.zenrotec.smarttv.leanback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.server.AboutActivity;
import de.zenrotec.smarttv.server.MainActivityServer;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvScreensTest {

    private static MainFragment mainFragment(Activity activity) {
        return (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    /**
     * Row 0 holds the notifications and row 1 the info menu.
     */
    private static ObjectAdapter row(Activity activity, int index) {
        return ((ListRow) mainFragment(activity).getAdapter().get(index)).getAdapter();
    }

    /** The TV's launcher, with the data policy accepted and two saved notifications, the first one older. */
    private static Activity launchWithHistory(Host host) {
        // Stored consent keeps the data-policy dialog from appearing on launch.
        PreferencesHelper.init(host.app).putBoolean("data_policy_consent", true);
        PreferencesHelper.getInstance().putBoolean("setupStarted", true);
        NotificationDatabase database = NotificationHelper.init(host.app).getDatabaseHelper();
        for (String title : new String[] { "Older", "Newer" }) {
            NotificationRecord record = new NotificationRecord();
            record.subtitle = title;
            record.text = "Text of " + title;
            database.addNotification(record, 20);
        }
        // Backdates the notification added first, so the second one counts as newer.
        database.database.execSQL("UPDATE notifications SET timestamp = '2020-01-01 10:00:00' WHERE title = 'Older'");
        Activity activity = host.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Gives the screen 300 ms to load its rows and cards.
        host.run(300);
        return activity;
    }

    /**
     * Fails with the missing title, so a broken lookup says which card was wanted.
     */
    private static CustomCardView card(Activity activity, String title) {
        List<CustomCardView> cards = new ArrayList<>();
        find(activity.getWindow().getDecorView(), cards);
        for (CustomCardView card : cards)
            if (title.equals(String.valueOf(card.getTitleText())))
                return card;
        throw new AssertionError("No card " + title);
    }

    /**
     * Depth-first walk that collects each CustomCardView and does not descend into one.
     */
    private static void find(View view, List<CustomCardView> cards) {
        if (view instanceof CustomCardView)
            cards.add((CustomCardView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), cards);
    }

    @Test
    public void startCreatesChannelAndServerAndAsksForTheDataPolicyUntilAccepted() throws Exception {
        Host host = new Host();
        Activity activity = host.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);

        // The channel "default" must exist, and the server must accept connections on port 7676;
        // the socket throws otherwise.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("default"));
        new Socket("127.0.0.1", 7676).close();
        // The data-policy dialog is shown under the tag fragment_dialog02; its positive button
        // stores consent.
        DialogFragment policy = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_dialog02");
        ((AlertDialog) policy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(PreferencesHelper.getInstance().getBoolean("data_policy_consent", false));

        // A second launch after consent shows no policy dialog and instead asks the overlay
        // settings for a result with overlayRequestCode.
        Activity again = host.startActivity(new Intent(host.app, MainActivityLeanBack.class));
        assertNull(again.getFragmentManager().findFragmentByTag("fragment_dialog02"));
        // Without the right to draw overlays, the system's screen for it is asked for
        ShadowActivity.IntentForResult overlay = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(MainActivityLeanBack.overlayRequestCode, overlay.requestCode);
    }

    @Test
    public void rowsListTheNotificationsNewestFirstAndTheInfoRow() {
        Host host = new Host();
        Activity activity = launchWithHistory(host);

        ObjectAdapter notifications = row(activity, 0);
        // Newest first: Newer at index 0, Older at index 1.
        assertEquals(2, notifications.size());
        assertEquals("Newer", ((NotificationRecord) notifications.get(0)).getSubtitle());
        assertEquals("Text of Older", ((NotificationRecord) notifications.get(1)).getText(false));
        assertEquals("Newer", card(activity, "Newer").getTitleText());
        View image = card(activity, "Newer").findViewById(R.id.main_image);
        // Selecting a card widens its image to the selected width; deselecting restores the
        // default.
        card(activity, "Newer").setSelected(true);
        assertEquals(CardPresenter.defaultSelectedWidth, image.getLayoutParams().width);
        card(activity, "Newer").setSelected(false);
        assertEquals(CardPresenter.defaultWidth, image.getLayoutParams().width);
        ObjectAdapter info = row(activity, 1);
        // The info row's actions must come in exactly this order.
        String[] actions = { "ABOUT", "LICENSE", "DATAPOLICY", "SETTINGS", "CLEAR", "SETUP" };
        for (int i = 0; i < actions.length; i++)
            assertEquals(actions[i], ((MenuItem) info.get(i)).action);
        // the card's image fades in: it is drawn at full strength
        assertEquals(255, card(activity, "About").getMainImageView().getImageAlpha());
    }

    @Test
    public void infoRowOpensAboutLicensesDataPolicySettingsClearAndSetup() {
        Host host = new Host();
        Activity activity = launchWithHistory(host);

        card(activity, "About").performClick();
        host.pump();
        // The activity just started is the last one in host.activities.
        Activity about = host.activities.get(host.activities.size() - 1);
        assertTrue(about instanceof AboutActivity);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());

        card(activity, "Licenses").performClick();
        host.pump();
        // Licenses opens a plain dialog rather than an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        card(activity, "Data policy").performClick();
        host.pump();
        // The policy dialog uses the same tag as the settings dialog, so it is dismissed before
        // Settings is opened.
        DialogFragment policy = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_dialog02");
        assertTrue(policy.getDialog().isShowing());
        policy.dismiss();

        card(activity, "Settings").performClick();
        host.pump();
        AlertDialog settings = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_dialog02")).getDialog();
        ((Spinner) settings.findViewById(R.id.spinner_count)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinner_volume)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.spinner_duration)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.checkBoxSaveMessages)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.checkBoxDisableScreensaver)).setChecked(true);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        assertEquals(10, prefs.getInt("max_message_count", 0));
        assertEquals(100, prefs.getInt("ringtone_volume", 0));
        assertEquals(2, prefs.getInt("ringtone_duration", 0));
        assertFalse(prefs.getBoolean("save_messages", true));
        assertTrue(prefs.getBoolean("wakeup", false));
        assertNull(prefs.getString("ringtone", null));

        // Clear empties the database and the notifications row.
        card(activity, "Clear").performClick();
        host.run(300);
        assertEquals(0, NotificationHelper.getInstance().getDatabaseHelper().queryNotifications().getCount());
        assertEquals(0, row(activity, 0).size());

        card(activity, "Setup").performClick();
        host.run(300);
        Activity setup = host.activities.get(host.activities.size() - 1);
        assertTrue(setup instanceof MainActivityServer);
        TextView address = setup.findViewById(R.id.textViewIP);
        // The address line shows only when a local network address exists, and its last line is
        // then that address.
        java.net.InetAddress lan = MainActivityServer.findLocalAddress();
        assertEquals(lan != null, address.isShown());
        if (lan != null)
            assertTrue(address.getText().toString().endsWith("\n" + lan.getHostAddress()));
    }

    @Test
    public void aCardOpensItsDetailsWhereLeftAndRightGoToThePreviousAndNextNotification() {
        Host host = new Host();
        Activity activity = launchWithHistory(host);
        // The category field is what is passed to the details screen as the "notification" extra.
        int newer = ((NotificationRecord) row(activity, 0).get(0)).category;
        int older = ((NotificationRecord) row(activity, 0).get(1)).category;

        card(activity, "Newer").performClick();
        host.pump();
        Activity details = host.activities.get(host.activities.size() - 1);
        assertTrue(details instanceof DetailsActivity);
        assertEquals(newer, details.getIntent().getIntExtra("notification", 0));
        assertEquals("Newer", ((NotificationRecord) ((androidx.leanback.widget.DetailsOverviewRow) ((NotificationDetailsFragment) details.getFragmentManager()
                .findFragmentById(R.id.details_fragment)).getAdapter().get(0)).getItem()).getSubtitle());

        // Right opens the next, older notification and finishes the current screen; Left then
        // returns to the newer one.
        details.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        host.pump();
        Activity next = host.activities.get(host.activities.size() - 1);
        assertEquals(older, next.getIntent().getIntExtra("notification", 0));
        assertTrue(details.isFinishing());

        next.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        host.pump();
        assertEquals(newer, host.activities.get(host.activities.size() - 1).getIntent().getIntExtra("notification", 0));
    }
}
