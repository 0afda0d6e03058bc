package de.zenrotec.smarttv.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.firetv.notifications.SettingsActivityExtended;
import de.zenrotec.firetv.notifications.WizardActivityExtended;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.appdetail.ApplicationsFragment;
import de.zenrotec.smarttv.notifications.fragments.OverviewFragment;
import de.zenrotec.smarttv.notifications.list.NotificationsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    @After
    public void stop() {
        Phone.stop(host);
    }

    private static View entry(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        shadowOf(Looper.getMainLooper()).idle();
        return drawer.getChildAt(position);
    }

    private Object open(MainActivity main, int position) {
        entry(main, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private String started() {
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
        assertEquals(Typeface.BOLD, marked.getTypeface().getStyle() & Typeface.BOLD);
        assertFalse(main.getResources().getColor(R.color.colorDrawerSelected)
                == ((TextView) entry(main, 0).findViewById(R.id.textViewMenuEntry)).getCurrentTextColor());

        assertTrue(open(main, 2) instanceof NotificationsFragment);
        assertEquals("Notifications", main.getTitle().toString());
        assertTrue(open(main, 0) instanceof OverviewFragment);
        assertEquals("Overview", main.getTitle().toString());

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
}
