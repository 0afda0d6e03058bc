package de.zenrotec.smarttv.notifications;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager
{
	final NotificationHelper helper;

	TrustAllManager(NotificationHelper helper)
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
	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) {}
}
