package de.zenrotec.smarttv.server;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.leanback.MainActivityLeanBack;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The TV's HTTP API on port 7676, the overlay that shows each notification, and the history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvServerTest {

    private static final String[][] ICON = { { "filename", "icon.png" } };

    /** The TV program, started from its launcher with the data policy accepted. */
    private static Host tv() {
        Host host = new Host();
        PreferencesHelper.init(host.app).putBoolean("data_policy_consent", true);
        PreferencesHelper.getInstance().putBoolean("setupStarted", true);
        host.launch(Intent.CATEGORY_LEANBACK_LAUNCHER);
        return host;
    }

    /** The overlay window (StandOut's frame). */
    public static View overlay() {
        for (View window : Host.windows())
            if (window instanceof wei.mark.standout.ui.Window)
                return window;
        throw new AssertionError("No overlay");
    }

    private static WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) overlay().getLayoutParams();
    }

    /** Waits until the overlay shows these texts (or nothing, for ""). */
    private static void awaitOverlay(Host host, String texts) {
        for (int i = 0; i < 100 && !texts.equals(Host.texts(overlay())); i++)
            host.run(50);
        assertEquals(texts, Host.texts(overlay()));
    }

    private static List<String> savedTitles() {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = NotificationHelper.getInstance().getDatabaseHelper().queryNotifications()) {
            while (cursor.moveToNext())
                titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    @Test
    public void httpApiShowsWhatThePhoneSends() throws Exception {
        Host host = tv();
        assertEquals("OK", TvHttp.get("/available"));
        assertEquals("1", TvHttp.get("/about"));

        TvHttp.post("/", new String[][] { { "type", "0" }, { "title", "Anna" }, { "msg", "Lunch?<br>At 12" }, { "duration", "7" },
                { "fontsize", "0" }, { "position", "0" }, { "width", "0" }, { "bkgcolor", "#607d8b" }, { "transparency", "0" },
                { "offset", "0" }, { "offsety", "0" }, { "app", "Mail" }, { "force", "true" } },
                new String[][] { { "filename", "icon.png" }, { "filename2", "image.png", "1000x900" } });
        awaitOverlay(host, "Anna\nLunch?\nAt 12\n");
        try (Cursor cursor = NotificationHelper.getInstance().getDatabaseHelper().queryNotifications()) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Anna", cursor.getString(cursor.getColumnIndex("title")));
            assertEquals("Lunch?\nAt 12", cursor.getString(cursor.getColumnIndex("details")));
            assertEquals("Mail", cursor.getString(cursor.getColumnIndex("app")));
            assertTrue(cursor.getBlob(cursor.getColumnIndex("logo")).length > 0);
            // scaled into the 800x500 box, to its height
            byte[] image = cursor.getBlob(cursor.getColumnIndex("image"));
            android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length);
            assertEquals(556 + "x" + 500, saved.getWidth() + "x" + saved.getHeight());
        }

        assertEquals("OK", TvHttp.get("/show?title=Query&msg=Fields&duration=1"));
        assertEquals(2, savedTitles().size());
        // a request that fails is answered as an error
        assertThrows(java.io.IOException.class, () -> TvHttp.get("/show?title=Late&msg=Soon&duration=soon"));
    }

    @Test
    public void requestsWithoutParamsOrFilesShowNothing() throws Exception {
        Host host = tv();
        assertEquals("No params given", TvHttp.get("/show"));
        assertEquals("", TvHttp.post("/", new String[][] { { "title", "No icon" }, { "msg", "Text" } }, new String[0][]));
        host.run(200);
        assertEquals(0, savedTitles().size());
        assertEquals("", Host.texts(overlay()));
    }

    @Test
    public void overlayShowsEachNotificationInTurnAndHidesItAfterItsDuration() throws Exception {
        Host host = tv();
        PreferencesHelper.getInstance().putBoolean("wakeup", true);
        TvHttp.post("/", new String[][] { { "title", "First" }, { "msg", "One" }, { "duration", "1" } }, ICON);
        // an icon that is no image: the text is shown without it
        TvHttp.post("/", new String[][] { { "title", "Second" }, { "msg", "Two" }, { "duration", "1" } }, new String[][] { { "filename", "icon.png", "no image" } });
        awaitOverlay(host, "First\nOne\n");
        int layoutListeners = globalLayoutListeners();
        awaitOverlay(host, "Second\nTwo\n");
        assertEquals(layoutListeners, globalLayoutListeners());
        awaitOverlay(host, "");
        assertEquals(1, params().width);
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void overlayAppliesStyleColourTransparencyFontWidthPositionAndOffsets() throws Exception {
        Host host = tv();
        TvHttp.post("/", new String[][] { { "title", "Styled" }, { "msg", "Hidden in style 1" }, { "type", "1" }, { "bkgcolor", "#4CAF50" },
                { "transparency", "3" }, { "fontsize", "3" }, { "width", "4" }, { "position", "3" }, { "offset", "2" }, { "offsety", "12" },
                { "duration", "1" } }, ICON);
        awaitOverlay(host, "Styled\n");
        View frame = overlay();
        ColorDrawable background = (ColorDrawable) frame.findViewById(R.id.linearLayoutMain).getBackground();
        assertEquals(host.app.getColor(R.color.color_notification_color1) & 0xffffff, background.getColor() & 0xffffff);
        assertEquals(128, background.getAlpha());
        TextView title = frame.findViewById(R.id.textViewTitle);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, host.app.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
        assertEquals(800, params().width);
        assertEquals(50 + 20, params().x);
        assertEquals(50 - 20, params().y);

        TvHttp.post("/", new String[][] { { "title", "Icon only" }, { "msg", "" }, { "type", "3" }, { "bkgcolor", "unknown" }, { "position", "4" },
                { "duration", "1" } }, ICON);
        awaitOverlay(host, "");
        awaitOverlay(host, "");
        for (int i = 0; i < 40 && params().width != 150; i++)
            host.run(50);
        assertEquals(150, params().width);
        assertEquals(1920 / 2 - 275, params().x);
        assertEquals(View.GONE, overlay().findViewById(R.id.textViewTitle).getVisibility());
        assertEquals(host.app.getColor(R.color.color_notification_window_notrans) & 0xffffff,
                ((ColorDrawable) overlay().findViewById(R.id.linearLayoutMain).getBackground()).getColor() & 0xffffff);
    }

    @Test
    public void okOnAnInterruptingOverlayOpensItsDetailsAndBackDismisses() throws Exception {
        Host host = tv();
        TvHttp.post("/", new String[][] { { "title", "Door" }, { "msg", "Ring" }, { "interrupt", "1" } }, ICON);
        awaitOverlay(host, "Door\nRing\n");
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        host.pump();
        Activity details = host.activities.get(host.activities.size() - 1);
        assertEquals("de.zenrotec.smarttv.leanback.DetailsActivity", details.getClass().getName());
        assertEquals(savedId(), details.getIntent().getIntExtra("notification", 0));
        awaitOverlay(host, "");

        TvHttp.post("/", new String[][] { { "title", "Door" }, { "msg", "Again" }, { "interrupt", "1" } }, ICON);
        awaitOverlay(host, "Door\nAgain\n");
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        awaitOverlay(host, "");
        assertFalse(host.activities.get(host.activities.size() - 1) instanceof MainActivityLeanBack);
    }

    @Test
    public void shownNotificationsAreSavedUnlessSavingIsOffAndListedOnTheMainScreen() throws Exception {
        Host host = tv();
        TvHttp.post("/", new String[][] { { "title", "Kept" }, { "msg", "1" }, { "duration", "1" } }, ICON);
        host.run(300);
        androidx.leanback.widget.ObjectAdapter row = ((androidx.leanback.widget.ListRow) ((de.zenrotec.smarttv.leanback.MainFragment) host.activities.get(0)
                .getFragmentManager().findFragmentById(R.id.main_browse_fragment)).getAdapter().get(0)).getAdapter();
        assertEquals("Kept", ((de.zenrotec.smarttv.server.model.NotificationRecord) row.get(0)).getSubtitle());

        PreferencesHelper.getInstance().putBoolean("save_messages", false);
        TvHttp.post("/", new String[][] { { "title", "Not kept" }, { "msg", "2" }, { "duration", "1" } }, ICON);
        awaitOverlay(host, "Not kept\n2\n");
        assertEquals(java.util.Arrays.asList("Kept"), savedTitles());
    }

    @Test
    public void beyondTheMaximumCountTheOldestNotificationIsDeleted() throws Exception {
        Host host = tv();
        PreferencesHelper.getInstance().putInt("max_message_count", 1);
        for (String title : new String[] { "One", "Two", "Three" }) {
            TvHttp.post("/", new String[][] { { "title", title }, { "msg", "" }, { "duration", "1" } }, ICON);
            Thread.sleep(1100); // timestamps have whole seconds
        }
        assertEquals(java.util.Arrays.asList("Three"), savedTitles());
    }

    @Test
    public void theOverlayPlaysTheSoundOfTheSettingsAtItsVolumeForItsDuration() throws Exception {
        Host host = tv();
        android.net.Uri sound = android.net.Uri.parse("content://media/internal/audio/media/7");
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(host.app, sound),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30000, 0));
        PreferencesHelper.getInstance().putString("ringtone", sound.toString());
        PreferencesHelper.getInstance().putInt("ringtone_volume", 50);
        PreferencesHelper.getInstance().putInt("ringtone_duration", 0);
        TvHttp.post("/", new String[][] { { "title", "Ding" }, { "msg", "" }, { "duration", "5" } }, ICON);
        awaitOverlay(host, "Ding\n");

        java.lang.reflect.Field field = de.zenrotec.smarttv.server.service.NotificationWindow.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        android.media.MediaPlayer player = (android.media.MediaPlayer) field.get(null);
        assertTrue(player.isPlaying());
        assertEquals(0.5f, org.robolectric.Shadows.shadowOf(player).getLeftVolume(), 0.001f);
        host.run(1700);
        assertNull(field.get(null));
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(player).getState());
        assertEquals("Ding\n", Host.texts(overlay()));
    }

    /** The count of global layout listeners on the overlay's message view. */
    private static int globalLayoutListeners() throws Exception {
        java.lang.reflect.Field field = android.view.ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(overlay().findViewById(R.id.textViewMessage).getViewTreeObserver());
        java.lang.reflect.Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    private static int savedId() {
        try (Cursor cursor = NotificationHelper.getInstance().getDatabaseHelper().queryNotifications()) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("_id"));
        }
    }
}
