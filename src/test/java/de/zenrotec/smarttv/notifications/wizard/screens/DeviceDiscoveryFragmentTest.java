/*
 * Robolectric tests of the first page of the device wizard. start builds a fresh Host, marks setup
 * done with English, points the SSDP search at loopback, optionally starts BackgroundService as
 * the TV, and opens WizardActivityExtended with device "yes". page returns the texts of that first
 * slide. One test answers the search from a socket on port 1900; the other types addresses into
 * the manual entry dialog through enter.
 */
package de.zenrotec.smarttv.notifications.wizard.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextSwitcher;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.firetv.notifications.WizardActivityExtended;
import de.zenrotec.host.Host;
import de.zenrotec.smarttv.server.service.BackgroundService;

/** The TV setup page: SSDP discovery and manual entry; the TV is this app's own TV side on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryFragmentTest {
    private Host host;
    private WizardActivityExtended wizard;

    /** The TV-only wizard, whose first page is the TV setup, with the TV app running or not. */
    private SharedPreferences start(boolean tv) {
        // host and wizard are set only here, so each test must call start before page or enter.
        host = new Host();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        prefs.edit().putBoolean("setup_complete", true).putString("language_id", "en").commit();
        DeviceDiscoveryFragment.ssdpAddress = "127.0.0.1";
        if (tv)
            host.startService(new Intent(host.app, BackgroundService.class));
        wizard = (WizardActivityExtended) host.startActivity(new Intent(host.app, WizardActivityExtended.class).putExtra("device", "yes"));
        host.pump();
        return prefs;
    }

    private String page() {
        return Host.texts(wizard.getSlide(0).getFragment().getView());
    }

    @Test
    public void ssdpReplyFromTheTvAddsIt() throws Exception {
        // Bound before start so the search is captured; the 5000 ms timeout makes receive throw
        // instead of blocking if no search comes.
        try (DatagramSocket tv = new DatagramSocket(1900, InetAddress.getByName("127.0.0.1"))) {
            tv.setSoTimeout(5000);
            start(true);
            DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
            tv.receive(search);
            assertTrue(new String(search.getData(), 0, search.getLength()).startsWith("M-SEARCH * HTTP/1.1"));

            byte[] reply = "HTTP/1.1 200 OK\r\nST: urn:dial-multiscreen-org:service:dial:1\r\nLOCATION: http://127.0.0.1:7676/dd.xml\r\n\r\n".getBytes();
            // The reply goes out twice, yet the page lists the address once, so a repeated reply
            // adds no second entry.
            for (int i = 0; i < 2; i++)
                tv.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
            for (int i = 0; i < 100 && !page().contains("127.0.0.1"); i++)
                host.run(50);
        }
        assertEquals(host.app.getString(R.string.server) + "\n127.0.0.1\n", page());
    }

    /** Types the host, presses OK and waits for the result; true if it was there once the press was handled. */
    private boolean enter(String host) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextIP)).setText(host);
        String before = page();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // atOnce is true when the dialog was replaced or the page changed right after the press
        // and one idle, before any host time ran; the loop that follows only waits, up to 100
        // slices of 50, and does not change the result.
        boolean atOnce = ShadowAlertDialog.getLatestDialog() != dialog || !page().equals(before);
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog() == dialog && page().equals(before); i++)
            this.host.run(50);
        return atOnce;
    }

    @Test
    public void manualEntryChecksAndAddsTheTv() throws Exception {
        SharedPreferences prefs = start(false);
        ((TextSwitcher) wizard.findViewById(R.id.mi_button_cta)).getCurrentView().performClick();
        host.pump();

        // An empty host fails the check: an error dialog shows, the page stays empty and nothing
        // is saved to DEVICES.
        enter("");
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Host.texts(error.getWindow().getDecorView()).contains(host.app.getString(R.string.device_not_reachable_title)));
        assertEquals("", page());
        assertEquals(null, prefs.getString("DEVICES", null));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();

        // a TV that takes the connection and does not answer: the UI thread goes on while it is asked
        try (ServerSocket silent = new ServerSocket(7676, 50, InetAddress.getByName("127.0.0.1"))) {
            assertFalse(enter("127.0.0.1"));
        }
        // After the wait, the address is saved and listed although the socket never answered.
        assertEquals("127.0.0.1", prefs.getString("DEVICES", null));
        assertEquals(host.app.getString(R.string.server) + "\n127.0.0.1\n", page());
    }
}
