/*
 * Tests DreamConnection's power-state query and the phone's upload connection against a local
 * NanoHTTPD server that plays the receiver. setUp writes that server's host and port into the
 * default preferences. Each test calls getPowerState while the server records every request path
 * and query, so the order of requests can be asserted. The server's standby and session fields are
 * changed between calls to steer its answers. The HTTPS test swaps in a server with an unsigned
 * certificate and sets the JVM trust store for part of its run.
 */
package de.zenrotec.smarttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.preference.PreferenceManager;

import de.zenrotec.host.Host;
import de.zenrotec.smarttv.notifications.NotificationHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DreamConnectionTest {

    /** Stand-in receiver (OpenWebif): answers /web/powerstate and /web/session from its own state. */
    static final class Receiver extends NanoHTTPD {
        /**
         * volatile because NanoHTTPD answers on its own threads while the test changes these
         * fields.
         */
        volatile boolean standby;
        /** When set, /web/* answers 412 unless the request carries this session id. */
        volatile String session;
        /**
         * Holds path plus query of each request; the list is thread-safe because server threads
         * add to it while the test reads it.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();

        Receiver() throws IOException {
            this(null);
        }

        /** Over HTTPS when given the factory of its certificate. */
        Receiver(SSLServerSocketFactory https) throws IOException {
            // Port 0 lets the system pick a free port, which is read back through
            // getListeningPort.
            super("127.0.0.1", 0);
            if (https != null)
                makeSecure(https, null);
            start();
        }

        @Override
        public Response serve(IHTTPSession request) {
            String query = request.getQueryParameterString();
            requests.add(request.getUri() + (query == null || query.isEmpty() ? "" : "?" + query));
            // The session path answers whatever the session state is, so a client can fetch the id
            // after a 412.
            if ("/web/session".equals(request.getUri()))
                return newFixedLengthResponse(Response.Status.OK, "text/xml",
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<e2sessionid>" + session + "</e2sessionid>");
            // With a session set, every other path without the matching sessionid gets 412, before
            // the unknown-path check.
            if (session != null && !session.equals(request.getParms().get("sessionid")))
                return newFixedLengthResponse(Response.Status.PRECONDITION_FAILED, MIME_PLAINTEXT, "");
            if (!"/web/powerstate".equals(request.getUri()))
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            // The standby flag is written between tabs and newlines inside e2instandby.
            return newFixedLengthResponse(Response.Status.OK, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<e2powerstate>\n\t<e2instandby>\n\t\t" + standby + "\t\n\t</e2instandby>\n</e2powerstate>\n");
        }
    }

    private Host host;
    private Receiver receiver;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        receiver = new Receiver();
        // Host and port point DreamConnection at the local server; the NotificationHelper is
        // initialised so send can use it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("setup_complete", true)
                .putString("edittext_host_internal", "127.0.0.1")
                .putString("edittext_port_internal", "" + receiver.getListeningPort()).commit();
        NotificationHelper.init(host.app);
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void powerStateOfTheReceiver() {
        assertEquals(PowerState.ONLINE, DreamConnection.getInstance().getPowerState());
        // Exactly one plain power-state request is made when no session is required.
        assertEquals(Arrays.asList("/web/powerstate"), receiver.requests);
    }

    @Test
    public void receiverInStandbyIsStandby() {
        receiver.standby = true;
        assertEquals(PowerState.STANDBY, DreamConnection.getInstance().getPowerState());
    }

    @Test
    public void noHostOrNoAnswerIsOffline() {
        // An empty host gives OFFLINE without any request; a stopped server also gives OFFLINE.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("edittext_host_internal", "").commit();
        assertEquals(PowerState.OFFLINE, DreamConnection.getInstance().getPowerState());
        assertEquals(0, receiver.requests.size());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("edittext_host_internal", "127.0.0.1").commit();
        receiver.stop();
        assertEquals(PowerState.OFFLINE, DreamConnection.getInstance().getPowerState());
    }

    @Test
    public void sessionIsFetchedOn412AndKept() {
        // Traced: the first power-state call gets 412, the session is fetched, and the call is
        // repeated with sessionid=4711, which is kept as session_token. The second call sends the
        // stored id at once, so only one more request is made.
        receiver.session = "4711";
        assertEquals(PowerState.ONLINE, DreamConnection.getInstance().getPowerState());
        assertEquals("4711", PreferenceManager.getDefaultSharedPreferences(host.app).getString("session_token", null));

        receiver.standby = true;
        assertEquals(PowerState.STANDBY, DreamConnection.getInstance().getPowerState());
        assertEquals(Arrays.asList("/web/powerstate", "/web/session", "/web/powerstate?sessionid=4711",
                "/web/powerstate?sessionid=4711"), receiver.requests);
    }

    /** The phone's connection for sending to the receiver. */
    private int send(String server) throws IOException {
        // Opens a connection to /dn/upload on the server's port; asking for the response code
        // makes the request take place.
        return NotificationHelper.getInstance().openConnection("/dn/upload", true, "", "", server, "" + receiver.getListeningPort()).getResponseCode();
    }

    @Test
    public void overHttpsOnlyATrustedCertificateForTheHostIsAccepted() throws IOException {
        // Replaces the plain server with an HTTPS one on a new port; check_https_internal makes
        // the client use TLS.
        receiver.stop();
        // A certificate for localhost that no CA signed
        receiver = new Receiver(NanoHTTPD.makeSSLSocketFactory("/receiver.p12", "receiver".toCharArray()));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("check_https_internal", true)
                .putString("edittext_port_internal", "" + receiver.getListeningPort()).commit();
        // The handshake fails before any request reaches serve, so both calls fail and the
        // recorded list stays empty.
        assertEquals(PowerState.OFFLINE, DreamConnection.getInstance().getPowerState());
        assertThrows(IOException.class, () -> send("127.0.0.1"));
        assertEquals(0, receiver.requests.size());

        // Using the server's own keystore as trust store makes its certificate trusted; with the
        // host named localhost the check passes and one request arrives.
        String path = getClass().getResource("/receiver.p12").getPath();
        System.setProperty("javax.net.ssl.trustStore", path);
        System.setProperty("javax.net.ssl.trustStorePassword", "receiver");
        try {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("edittext_host_internal", "localhost").commit();
            assertEquals(PowerState.ONLINE, DreamConnection.getInstance().getPowerState());
            assertEquals(1, receiver.requests.size());

            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("edittext_host_internal", "127.0.0.1").commit();
            assertEquals(PowerState.OFFLINE, DreamConnection.getInstance().getPowerState());
            assertThrows(IOException.class, () -> send("127.0.0.1"));
            assertEquals(1, receiver.requests.size());
        } finally {
            // Clearing the trust-store properties keeps later tests in the same JVM from picking
            // them up.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
