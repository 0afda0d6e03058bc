/*
 * Validates server chains by building a default trust manager backed by the platform's trusted CAs
 * on each call. The client check does nothing, and no accepted issuers are reported.
 */
package de.zenrotec.smarttv.notifications;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager
{
	final NotificationHelper helper;

	PlatformTrustManager(NotificationHelper helper)
	{
		this.helper = helper;
	}
	@Override
	public final X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}		
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {}		
	// The server's certificate must chain to one of the platform's trusted CAs
	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		TrustManagerFactory factory;
		try
		{
			factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trusted certificates.
			factory.init((KeyStore) null);
		}
		catch (GeneralSecurityException e)
		{
			// A setup failure such as a missing algorithm is rethrown as CertificateException, so
			// the handshake fails.
			throw new CertificateException(e);
		}
		((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
	}
}
