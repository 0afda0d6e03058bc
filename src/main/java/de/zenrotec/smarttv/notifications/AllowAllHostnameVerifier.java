package de.zenrotec.smarttv.notifications;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier
{
	final NotificationHelper helper;

	AllowAllHostnameVerifier(NotificationHelper helper)
	{
		this.helper = helper;
	}

	@Override
	public final boolean verify(String hostname, SSLSession session)
	{
		return true;
	}
}
