/*
 * Wraps the platform's hostname check behind a switch on the owning DreamConnection, so HTTPS
 * hosts pass only when both agree.
 */
package de.zenrotec.smarttv;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PlatformHostnameVerifier implements HostnameVerifier {
    // The platform's check, taken before DreamConnection installs this verifier as the default
    private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    private final DreamConnection connection;

    PlatformHostnameVerifier(DreamConnection connection) {
        this.connection = connection;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // The flag is tested first and read on every handshake, so a false value rejects every
        // host without consulting the platform verifier.
        return connection.hostVerified && platformVerifier.verify(hostname, session);
    }
}
