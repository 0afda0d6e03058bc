/*
 * An Android service that owns the notification web server and displays the records it publishes.
 * onStartCommand binds the server and starts its listener thread only when no live one exists. It
 * then registers itself as a NotificationHelper listener, runs in the foreground and initializes
 * the notification window. propertyChange handles SHOW_NOTIFICATION events: it numbers each
 * record, optionally stores it in the database, then sends it for display.
 */
package de.zenrotec.smarttv.server.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.server.MainActivityServer;
import de.zenrotec.smarttv.server.http.HttpServer;
import de.zenrotec.smarttv.server.http.ListenerRunnable;
import de.zenrotec.smarttv.server.http.NotificationWebService;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class BackgroundService extends Service implements PropertyChangeListener
{
	/**
	 * Static, so it outlives service instances within the process; the start check uses it to
	 * avoid binding the port twice.
	 */
	private static NotificationWebService webService;
	/**
	 * Incremented for each notification, then replaced by the database id when the record is
	 * saved.
	 */
	public static int notificationCount = 0;

	/**
	 * Reflects the autoCancel flag of the most recent notification.
	 */
	public static boolean demoMode = false;

	public BackgroundService()
	{

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		NotificationHelper.log("BackgroundService start");

		// Start the webservice unless it is already running
		if (webService == null || !(webService.serverSocket != null && webService.listenerThread != null
				&& !webService.serverSocket.isClosed() && webService.listenerThread.isAlive()))
		{
			// Reached when there is no server, its socket is missing or closed, or its listener
			// thread is not alive.
			NotificationHelper.log("Starting webservice");
			MainActivityServer.appContext = getApplicationContext();
			webService = new NotificationWebService(this);
			HttpServer server = webService;
			try
			{
				server.serverSocket = new ServerSocket();
				// Binds to hostname when set, otherwise to the port on all interfaces. If binding
				// fails, the socket is closed, so the next start passes the check above and
				// retries.
				server.serverSocket.bind(server.hostname != null ? new InetSocketAddress(server.hostname, server.port) : new InetSocketAddress(server.port));
				server.listenerThread = new Thread(new ListenerRunnable(server));
				// A daemon thread does not keep the process alive on its own.
				server.listenerThread.setDaemon(true);
				server.listenerThread.setName("NanoHttpd Main Listener");
				server.listenerThread.start();
				NotificationHelper.log("Webservice started");
			}
			catch (Exception e)
			{
				NotificationHelper.log("Exception in httpd start " + e.getMessage());
				HttpServer.safeClose(server.serverSocket);
			}
		}

		PreferencesHelper.init(this);

		// Register listener
		NotificationHelper.init(this).addListener(this);

		// Run in the foreground with an ongoing notification
		Intent notificationIntent = new Intent(this, MainActivityServer.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification notification = new NotificationCompat.Builder(this, "default").setContentTitle(getString(R.string.app_name))
		.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher).setOngoing(true).build();

		// Promotes the service to the foreground with the ongoing notification built above.
		startForeground(123, notification);

		// Initialize the window manually
		try
		{
			if (!NotificationWindow.dialogVisible)
			{
				NotificationWindow.initDialog(this);
			}
		}
		catch (Exception e)
		{
			NotificationHelper.log("Exception init dialog " + e.getMessage());
		}

		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		NotificationHelper.log("BackgroundService destroy");

		// Without this, the destroyed instance would keep receiving notification events.
		NotificationHelper.init(this).removeListener(this);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("SHOW_NOTIFICATION"))
		{
			NotificationHelper.log("Received notification request in Backgroundservice");

			NotificationRecord message = (NotificationRecord) evt.getNewValue();

			try
			{
				List<NotificationRecord> items = new ArrayList<NotificationRecord>();

				notificationCount++;
				// For example, with a count of 4 the record gets category 5; if it is saved, the
				// database id replaces both.
				message.category = notificationCount;

				if (PreferencesHelper.init(this).getBoolean("save_messages", true))
				{
					try
					{
						items.add(message);
						// Saving is on by default, and up to 20 messages are kept unless the
						// preferences say otherwise; both values are passed to addNotification.
						int maxCount = PreferencesHelper.init(this).getInt("max_message_count", 20);

						message.category = (int) NotificationHelper.init(getApplicationContext()).getDatabaseHelper().addNotification(message, maxCount);
						notificationCount = message.category;

					}
					catch (Exception e)
					{
						NotificationHelper.logError("Exception while saving notification", e);
					}
				}

				demoMode = message.autoCancel;
			}
			catch (Exception e)
			{
				NotificationHelper.logError("Exception in BackgroundService", e);
			}

			NotificationHelper.init(getApplicationContext());
			// Runs even if saving failed, using the current count as the notification id.
			NotificationHelper.sendNotification(getApplicationContext(), message.getSubtitle(), message.getText(false), notificationCount, message.icon,
					message.duration, message.position, message.style, message.muted, message.color, message.colorTrans, message.getImage(), message.size,
					message.getKey(), message.fontSize);
		}

	}
}
