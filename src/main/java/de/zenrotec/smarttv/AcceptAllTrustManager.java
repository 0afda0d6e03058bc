package de.zenrotec.smarttv;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class AcceptAllTrustManager implements X509TrustManager {
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certs,
            String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certs,
            String authType) {
    }
}
