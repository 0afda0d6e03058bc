package de.zenrotec.smarttv;

import android.annotation.SuppressLint;

import de.zenrotec.smarttv.model.StandbyStatus;
import de.zenrotec.smarttv.parser.ElementHandler;
import de.zenrotec.smarttv.parser.SessionHandler;
import de.zenrotec.smarttv.parser.SessionInfo;
import de.zenrotec.smarttv.parser.StandbyHandler;
import de.zenrotec.smarttv.base.BaseObject;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressWarnings("unused")
@SuppressLint("DefaultLocale")
public final class DreamConnection {
	private static DreamConnection instance = null;

	public static final class Mode {
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;
		public static final int FOURTH = 4;
		public static final int FIFTH = 5;
		public static final int SIXTH = 6;

		private static final int[] VALUES = new int[] { FIRST, SECOND, THIRD,
				FOURTH, FIFTH, SIXTH };

		public static int[] getValues() {
			return VALUES.clone();
		}

		protected Mode() {
		}
	}

	// Power mode (Mode.FIRST to SIXTH) that a PlaceholderTask sends to the receiver
	public static int mode;

	public static int counter = 0;

	public static String unreachableMessage = "ENETUNREACH";
    public static String defaultValue = "";

	private final String baseUrl = null;

	private String lastError = "Unknown";
	private String lastStatus = "Unknown";
	private StringBuilder buffer = new StringBuilder();
	private String sslProtocol = "SSL";
	private boolean verbose = true;
	private boolean authPending = false;
	private SAXParser saxParser = null;

	// The HTTPS hostname verifier accepts a host only while this is set and the platform's check passes
	boolean hostVerified = false;

	private DreamConnection() {
		hostVerified = true;
		
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		try {
			saxParser = parserFactory.newSAXParser();
		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {

		}
	}

	public static DreamConnection getInstance() {
		if (instance == null)
			instance = new DreamConnection();
		return instance;
	}

	private void setError(String error) {
		lastError = error;

		if (error != null && error.length() > 0)
			NotificationHelper.log("ERROR: DreamEPGConnection " + error);
	}

	private static String buildBaseUrl(boolean https, String baseUrl, String port) {
		if (https) {
			if (baseUrl.toLowerCase().startsWith("http://")) {
				baseUrl = "https://" + baseUrl.substring("http://".length());
			} else if (!baseUrl.toLowerCase().startsWith("https://")) {
				baseUrl = "https://" + baseUrl;
			}
		} else {
			if (!baseUrl.toLowerCase().startsWith("http://"))
				baseUrl = "http://" + baseUrl;
		}
		
		if (https) {
			baseUrl = baseUrl + ":" + (port.length()==0?"443":port);
		} else {
			baseUrl = baseUrl + ":" + port;
		}

		return baseUrl;
	}


	public final List<?> requestObjects(String path, ElementHandler handler) {
		return callUrlAndGetObjects(path, handler,
                PreferencesHelper.getInstance().getBoolean("check_https_internal",false),
                PreferencesHelper.getInstance().getString("edittext_user_internal", ""),
                PreferencesHelper.getInstance().getString("edittext_password_internal", ""),
                PreferencesHelper.getInstance().getString("edittext_host_internal", ""),
                PreferencesHelper.getInstance().getString("edittext_port_internal", ""), null,
                PreferencesHelper.getInstance().getBoolean("check_useauthentication_internal",false),
                PreferencesHelper.getInstance().getString("session_token",""));
	}

	private synchronized List<?> callUrlAndGetObjects(String url, ElementHandler handler, boolean https, String user, String pass, String host, String port, BaseObject base_object, boolean use_auth, String session_id) {
		InputStream content = null;
		HttpURLConnection connection = null;

		if (host == null || host.trim().length() == 0)
			return null;

		NotificationHelper.log("callURLAndGetObjects " + url);

		try {
			if (!url.startsWith("/"))
				url = "/" + url;

            if (https) {
                TrustManager[] trustManagers = new TrustManager[] { new PlatformTrustManager() };
                HostnameVerifier hv = new PlatformHostnameVerifier(this);

                try {
                    SSLContext sc = SSLContext.getInstance(sslProtocol);
                    sc.init(null, trustManagers, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                    HttpsURLConnection.setDefaultHostnameVerifier(hv);
                } catch (Exception e) {
                    try {
                        // In case protocol is not available
                        sslProtocol = "TLS";
                        SSLContext sc = SSLContext.getInstance(sslProtocol);
                        sc.init(null, trustManagers, new SecureRandom());
                        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                        HttpsURLConnection.setDefaultHostnameVerifier(hv);
                    } catch (Exception e2) {

                    }
                }
			}

			boolean force_post = false;

			connection = openConnection(DreamConnection.buildBaseUrl(https, host, port),
                    url, session_id, force_post, use_auth, user, pass, false);

            String sessionID = session_id;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_PRECON_FAILED) {
                NotificationHelper.log("Security enabled, retrieving session ID...");
                connection.disconnect();
                connection = openConnection(DreamConnection.buildBaseUrl(https, host, port),
                        "/web/session", "", force_post, use_auth, user, pass, true, 5000, 5000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    content = new BufferedInputStream(connection.getInputStream());
                    // Parse with SAX
                    XMLReader xmlReader = saxParser.getXMLReader();
                    InputSource source = new InputSource(content);
                    ElementHandler sessionHandler = new SessionHandler("e2sessionid");
                    xmlReader.setContentHandler(sessionHandler);

                    try {
                        xmlReader.parse(source);
                        content.close();

                        List<?> objects = sessionHandler.items;

                        if (objects != null && objects.size() == 1
                                && (objects.get(0) instanceof SessionInfo)) {
                            PreferencesHelper.getInstance().putString(
                                    "session_token", ((SessionInfo) objects.get(0)).sessionId);
                            NotificationHelper.log("Session ID received");
                            sessionID = ((SessionInfo) objects.get(0)).sessionId;

                            // Try again! Now with the sessionID
                            connection.disconnect();
                            connection = openConnection(DreamConnection.buildBaseUrl(https, host, port),
                                    url, sessionID, force_post, use_auth, user, pass, false);
                        } else
                            PreferencesHelper.getInstance().putString("session_token", "");
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
            else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                NotificationHelper.log("Need to use POST");
                force_post = true;
                connection.disconnect();
                connection = openConnection(DreamConnection.buildBaseUrl(https, host, port),
                        url, sessionID, force_post, use_auth, user, pass,false);    
            }

            NotificationHelper.log("Calling URL: " + DreamConnection.buildBaseUrl(https, host, port) + url);

            content = new BufferedInputStream(connection.getInputStream());

            if (handler != null) {
                // Parse with SAX
                XMLReader xmlReader = saxParser.getXMLReader();
                InputSource source = new InputSource(content);
                xmlReader.setContentHandler(handler);

                try {
                    xmlReader.parse(source);
                    return handler.items;
                } catch (Exception e) {
                    NotificationHelper.log("Invalid XML found, trying again with cleanup!");
                }

                // Reset source
                try {
                    content.close();
                } catch (Exception e) {
                }

                connection.disconnect();
                connection = openConnection(DreamConnection.buildBaseUrl(https, host, port),
                        url, sessionID, force_post, use_auth, user, pass, false);
                content = new BufferedInputStream(connection.getInputStream());

                String xml_str = readStream(content, "UTF-8");

                // Remove characters that are not allowed in XML
                Pattern p = Pattern.compile("[^"
                        + "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD"
                        + "\ud800\udc00-\udbff\udfff"
                        + "]");

                Matcher spm = p.matcher(xml_str);
                String xml_str2 = spm.replaceAll("");
                InputSource source2 = new InputSource(new StringReader(xml_str2));

                handler.items.clear();
                xmlReader.setContentHandler(handler);
                xmlReader.parse(source2);
                return handler.items;
            } else {
                try {
                    content.close();
                } catch (Exception e) {
                }
            }

            return null;
		} catch (Exception e) {
			NotificationHelper.log("Error while handling answer"
					+ e.getClass() + " " + e.getMessage() + " URL: "
					+ url);

			try {
				setError(connection.getResponseCode() + "/" + connection.getResponseMessage()
						+ " " + e.getClass() + " " + e.getMessage());
			} catch (Exception x) {
				setError(url + " / " + e.getClass() + " " + e.getMessage());
			}

			return null;
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (Exception e) {
				}
			}
			if (connection != null)
				connection.disconnect();
		}
	}

    private HttpURLConnection openConnection(String baseUrl, String url,
            String session_id, boolean force_post, boolean use_auth, String user, String pass,
            boolean retrieve_session) throws IOException {
        return openConnection(baseUrl, url, session_id, force_post, use_auth, user, pass,
                false, 5000, 90000);
    }

	private HttpURLConnection openConnection(String baseUrl, String url,
			String session_id, boolean force_post, boolean use_auth, String user, String pass,
			boolean retrieve_session, int timeout_connect, int timeout_read) throws IOException {
		if (session_id != null && session_id.length() > 0 && !retrieve_session) {
			if (url.contains("?"))
				url = url + "&sessionid=" + session_id;
			else
				url = url + "?sessionid=" + session_id;
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(timeout_read);

		if (use_auth) {
            String userPassword = user + ":" + pass;
            byte[] encodedBytes = null;
            encodedBytes = org.apache.commons.net.util.Base64.encodeBase64(userPassword.getBytes());
            String authString = new String(encodedBytes);

            authPending = true;
            if(use_auth){
	            Authenticator.setDefault(new Authenticator() {
	    			@Override
	    			protected final PasswordAuthentication getPasswordAuthentication() {
	    				if (authPending == true) {
	    					authPending = false;
	    					return new PasswordAuthentication(user, pass.toCharArray());
	    				}
	    				return null;
	    			}
	            });
            }
			connection.setRequestProperty("Authorization", "Basic " + authString);
		}

		if (force_post) {
			connection.setRequestMethod("POST");
		}

		return connection;
	}

	private static String readStream(InputStream is, String charset) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
			StringBuilder sb = new StringBuilder();
			String line = null;
		
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			return sb.toString();
		} catch (OutOfMemoryError e) {
			NotificationHelper.log("Exception getStreamContent: Out of memory");
	
			return "";
		}  
	}

	public static String getLocalIp() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() &&  inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}

			}
		} catch (Exception ignored) {

		}

		return null;
	}

	public static String getMacAddress(String ipAddress) {
		if (ipAddress == null)
			return null;
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] split = line.split(" +");
				if (split != null && split.length >= 4) {
					String address = split[0];
					if (ipAddress.equals(address)) {
						if(split[3].matches("..:..:..:..:..:..")){
							br.close();
							return split[3];
						}
						else{
							br.close();
							return null;
						}
					}
				}
			}
		} catch (Exception e) {

		} finally {
            try {
				br.close();
			} catch (Exception e) {
			}			
		}
		return null;
	}

	public final PowerState getPowerState() {
		PowerState returnValue = PowerState.OFFLINE;

		try {
			List<?> entries = requestObjects("/web/powerstate",
					new StandbyHandler("e2powerstate"));			

			if (entries == null || entries.size() != 1)
				return returnValue;

			StandbyStatus status = (StandbyStatus) entries.get(0);

			if (status.inStandby != null) {
				if ("false".equalsIgnoreCase(status.inStandby.trim()))
					returnValue = PowerState.ONLINE;
				else
					returnValue = PowerState.STANDBY;
			}
		} catch (Exception e) {

		}

		return returnValue;
	}
}
