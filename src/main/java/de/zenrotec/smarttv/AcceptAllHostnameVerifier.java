package de.zenrotec.smarttv;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {
    private final DreamConnection connection;

    AcceptAllHostnameVerifier(DreamConnection connection) {
        this.connection = connection;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return connection.hostVerified;
    }
}
