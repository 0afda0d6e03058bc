/*
 * Hands every hostname check to the HttpsURLConnection default verifier, which a static field
 * captures when this class is first initialized. Because the capture happens first, installing an
 * instance as the default afterwards does not make verify call itself.
 */
package de.zenrotec.smarttv.notifications;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PlatformHostnameVerifier implements HostnameVerifier
{
	// The platform's check, taken before NotificationHelper installs this verifier as the default
	private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	final NotificationHelper helper;

	PlatformHostnameVerifier(NotificationHelper helper)
	{
		this.helper = helper;
	}

	@Override
	public final boolean verify(String hostname, SSLSession session)
	{
		return platformVerifier.verify(hostname, session);
	}
}
