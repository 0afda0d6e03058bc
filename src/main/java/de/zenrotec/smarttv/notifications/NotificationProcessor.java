/*
 * Decides which incoming notifications to show and hands each shown one to NotificationHelper as
 * an EVENT_NOTIFICATION property change. One shared instance parses each notification into a
 * NotificationRecord, filters it, and merges it into the pending queue. Most records are posted at
 * once, but records from two packages are marked silent and posted by a one-second timer once they
 * are more than five seconds old. The timer stops when the queue empties. Each posted record
 * leaves a NotificationKey in records, which the duplicate and rate checks read and prune.
 */
package de.zenrotec.smarttv.notifications;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import de.zenrotec.smarttv.server.model.NotificationKey;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NotificationProcessor {

	/**
	 * Created on the first getInstance call. Later calls ignore their Context, so the parser keeps
	 * the first one.
	 */
	private static NotificationProcessor instance;
	private NotificationParser parser;
	static Timer timer;
	/**
	 * Set by each processNotification call and read by the timer task when it posts delayed
	 * records.
	 */
	Context context;

	/**
	 * Keys of posted records. isDuplicate drops keys older than a day and uses the rest for its
	 * rate and duplicate checks.
	 */
	public CopyOnWriteArrayList<NotificationKey> records = new CopyOnWriteArrayList<NotificationKey>();
	public CopyOnWriteArrayList<NotificationRecord> pending = new CopyOnWriteArrayList<NotificationRecord>();
	public CopyOnWriteArrayList<String> logEntries = new CopyOnWriteArrayList<String>();
	/**
	 * True while a timer run is flushing, so an overlapping run returns at once.
	 */
	boolean flushing = false;

	private NotificationProcessor(Context context) {
		parser = new NotificationParser(context);
	}

	public static NotificationProcessor getInstance(Context context) {
		if (instance == null) {
			NotificationHelper.log("Getting new instance of NotificationProcessor");
			instance = new NotificationProcessor(context);
		}

		return instance;
	}

	public final void processNotification(String packageName,
			Notification notification, Context context, int notificationId) {
		try {
			// A notification counts as sticky if either the no-clear bit or the ongoing bit is
			// set. Sticky ones are dropped unless show_sticky is on, and it defaults to false.
			boolean ongoing = (notification.flags & Notification.FLAG_NO_CLEAR) == Notification.FLAG_NO_CLEAR
					|| (((notification.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT));

			if (ongoing && !PreferencesHelper.init(context).getBoolean("show_sticky", false))
				return;

			boolean useNiceIcon = PreferencesHelper.init(context).getBoolean(
					"use_nice_icon", true);

			NotificationRecord record;
			if (notification != null) {
				// From KitKat on, text is read from the extras bundle, and that parser honours
				// use_nice_icon. Older versions use the legacy parser, which takes no icon option.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					record = parser.parseNotificationExtras(
							notification, packageName, notificationId, null, useNiceIcon);
				} else {
					record = parser.parseNotification(
							notification, packageName, notificationId, null);
				}
			} else {
				record = null;
			}

			this.context = context;

			// Set type
			record.type = NotificationHelper.init(context).getDatabaseHelper()
					.getDuplicateMode(record.getLabel());

			// A record that is not expanded must pass shouldDisplay. A rejected record loses its
			// icon and image and is neither queued nor posted.
			if (!record.expanded && !shouldDisplay(context, record, true)) {
				record.icon = null;
				record.setImage(null);
				return;
			}

			// The record is queued even when it is posted below. The timer removes it after five
			// seconds and posts it again only if it has become silent, for example by taking a
			// merged image.
			mergeIntoQueue(record);

			// These two packages are not posted here. Their records wait for the timer, and each
			// merged repeat restarts the five-second wait by resetting createdAt.
			if (!"com.whatsapp".equalsIgnoreCase(packageName)
					&& !"com.netatmo.camera".equalsIgnoreCase(packageName)) {
				record.getLabel();
				postNotification(context, record.createdAt, record);
			} else
				record.silent = true;
			
			/**
			 * Record for each pending notification the IDs of other pending
			 * notifications from the same app
			 */
			for (NotificationRecord delayed : pending)
			{
				// For example, pending records A (label x, category 1), B (x, 2) and C (y, 3) get
				// targetIds [2], [1] and null.
				List<Integer> ids = new ArrayList<Integer>();
				for (NotificationRecord other : pending)
				{
					if (other.category != delayed.category && other.getLabel().equals(delayed.getLabel()))
					{
						ids.add(other.category);
					}
				}
				int[] ret = null;
				// No IDs if there are no other notifications from the same app
				if (ids.size() > 0)
				{
					ret = new int[ids.size()];
					for (int k = 0; k < ids.size(); k++)
					{
						ret [k] = ids.get(k);
					}
				}
				
				// isDuplicate later treats a stored key that matches any of these categories as a
				// duplicate of this record.
				delayed.targetIds = ret;
				
			}
		} catch (Exception e) {
			NotificationHelper.log("Exception" + e.getMessage());
		}
	}

	/**
	 * A pending entry with the same category, label, subtitle and text absorbs the new record.
	 * Otherwise the record is appended. The method is synchronized so that an add cannot fall
	 * between the timer's empty check and its cancel, which would leave the record with no timer
	 * to flush it.
	 */
	private synchronized void mergeIntoQueue(NotificationRecord record) {
		boolean added = false;
		for (int i = pending.size() - 1; i >= 0; i--) {
			if (pending.get(i).category == record.category
					&& pending.get(i).getLabel().equals(record.getLabel())
					&& pending.get(i).getSubtitle().equals(record.getSubtitle())
					&& pending.get(i).getText(false).equals(record.getText(false))) {
				NotificationHelper.log("Notification with same ID "
						+ record.category + " found. Merging.");
				pending.get(i).createdAt = System.currentTimeMillis();
				added = true;
				// Copy big picture
				if (pending.get(i).getImage() == null && record.getImage() != null) {
					// Taking an image marks the entry silent, so the timer posts it again with the
					// picture.
					pending.get(i).setImage(
							record.getImage());
					pending.get(i).silent = true;
					NotificationHelper.log("Notification with same ID "
							+ record.category + " found. Merging image.");
				}
			}
		}
		if (!added)
			pending.add(record);

		// Timer not initialized yet
		if (timer == null) {
			// Runs every second after a first delay of one second, until a run finds the queue
			// empty.
			try {
				timer = new Timer();
				TimerTask flushTask = new TimerTask() {

					@Override
					public void run() {
						// Skip if a previous run is still flushing
						if (flushing)
							return;
						try {
							flushing = true;
							List<NotificationRecord> done = new ArrayList<NotificationRecord>();
							if (pending.size() > 10)
								NotificationHelper.log("NotificationDelayedQueue: " + String.valueOf(pending));
							// A record is due once createdAt is more than 5000 ms in the past. At
							// now = 20000, a record created at 14000 is due and one created at
							// 16000 waits.
							for (NotificationRecord r : pending) {
								// 5 secs
								if (r.createdAt < System.currentTimeMillis()
										- (1000 * 5)) {
									try {
										// If not posted directly
										if (r.silent) {
											r.getLabel();
											postNotification(
													context,
													r.createdAt,
													r);
										}
										// Due records are removed whether or not this run posted
										// them, because non-silent ones were already posted
										// directly.
										done.add(r);
									} catch (InterruptedException e) {
										NotificationHelper.logError(
												"InterruptExeception", e);
									}
								}
							}
							for (int i = pending.size() - 1; i >= 0; i--) {
								if (done.contains(pending.get(i))) {
									pending.remove(i);
								}
							}
							// Not while mergeIntoQueue adds a record that relies on this timer
							synchronized (NotificationProcessor.this) {
								// Clearing timer lets the next mergeIntoQueue start a fresh one.
								if (pending.size() == 0) {
									flushing = false;
									if (timer != null)
										timer.cancel();
									timer = null;
								}
							}
						} finally {
							// The flag is reset even if posting threw, so later runs are not
							// skipped.
							flushing = false;
						}
					}
				};
				// 1 seconds
				timer.schedule(flushTask, 1000, 1000);
			} catch (Exception e) {
				NotificationHelper.log("Timer exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Posts a record only if it is expanded or passes shouldDisplay without logging. A posted
	 * record gets its label, a date from timeOffset, an app-name key when the database helper
	 * exists, and a NotificationKey in records before the event fires.
	 */
	public final void postNotification(Context context,
			long timeOffset, NotificationRecord notification)
			throws InterruptedException {
		if (notification == null) {
			NotificationHelper.log("Notification data is null");
			return;
		}
		if ((notification.expanded || shouldDisplay(context, notification, false))) {

			notification.label = notification.getLabel();

			notification.date = new Date(timeOffset);

			if (NotificationHelper.getInstance()
					.getDatabaseHelper() != null) {
				notification.key = NotificationHelper.getInstance().getDatabaseHelper()
						.getAppName(notification.label);
			} else {
				notification.key = notification.label;
			}
			// The key keeps the category, texts, label, createdAt, targetIds and whether an image
			// exists, so later duplicate checks can match against it.
			NotificationKey record = new NotificationKey(notification.category,
					notification.getSubtitle(), notification.getText(false),
					notification.getInfo(), notification.getLabel(),
					notification.createdAt,
					notification.targetIds,
					notification.getImage() != null);
			// Save local notification
			records.add(record);
			if ("de.spiegel.android.app.spon".equals(notification.label)
					|| "com.netbiscuits.kicker".equals(notification.label)) {
				NotificationHelper.log("Delaying SPON/Kicker for 5 seconds");
				// Blocks the calling thread for five seconds, whether that is the
				// processNotification caller or the timer. An interrupt propagates as the declared
				// InterruptedException.
				Thread.sleep(5000);
			}
			NotificationHelper.getInstance().firePropertyChange(
					"EVENT_NOTIFICATION", notification);
		} else {
			// isDuplicate also prunes old keys, so this call changes records before the image and
			// icon are cleared.
			if (isDuplicate(notification)) {
				notification.setImage(null);
				notification.icon = null;
				return;
			}
			notification.setImage(null);
			notification.icon = null;
		}
	}

	private boolean shouldDisplay(Context context,
			NotificationRecord item, boolean logDecision) {
		// Mail notices with a new-message subtitle, mail records with category 0, and two fixed
		// subtitle phrases from the messenger package are rejected first. Any other record is
		// shown only if it is neither a duplicate nor empty, its app is enabled, notifications are
		// globally enabled and isWithinRestrictedHours holds.
		boolean display = false;

		// Mail notice
		if (item != null && isMailApp(item.getLabel()) && item.getSubtitle() != null
				&& (item.getSubtitle().contains("neue Nachricht") || item.getSubtitle().contains("new message")))
			return false;

		// No id for mail apps
		if (item != null && isMailApp(item.getLabel()) && item.category == 0)
			return false;

		// WhatsApp Text
		if (item != null && "com.whatsapp".equalsIgnoreCase(item.getLabel()) && item.getSubtitle() != null
				&& (item.getSubtitle().contains("k\u00f6nntest neue Nachrichten haben") || item.getSubtitle().contains("\u00dcberpr\u00fcfe auf neue"))) {
			return false;
		}
		boolean duplicated = isDuplicate(item);
		boolean empty = isEmptyNotification(item);

		if (!duplicated
				&& !empty
				&& NotificationHelper
						.init(context)
						.getDatabaseHelper()
						.isAppEnabled(
								item.getLabel())
				&& NotificationHelper.init(context).isGlobalEnabled()
				&& NotificationHelper.getInstance().isWithinRestrictedHours()) {
			display = true;
			// logDecision is true only from processNotification, so the second check made in
			// postNotification writes no log.
			if (logDecision)
				NotificationHelper.log("ADDING notification "
					+ item.category + " / " + item.getSubtitle() + " / "
					+ item.getSummary());
		} else {
			if (logDecision)
			NotificationHelper.log("SKIPPING notification "
					+ item.category + " / " + item.getSubtitle() + " / "
					+ item.getSummary() + " REASON: Duplicated " + duplicated
					+ "/ Empty: " + empty);
		}

		return display;
	}

	private static boolean isMailApp(String pkg) {
		return "com.google.android.gm".equalsIgnoreCase(pkg)
				|| "com.google.android.apps.inbox".equalsIgnoreCase(pkg);
	}

	/**
	 * A record is empty when both its subtitle and its text are null or only whitespace.
	 */
	private static boolean isEmptyNotification(NotificationRecord record) {
		return (record.getSubtitle() == null || record.getSubtitle().trim().length() == 0)
				&& (record.getText(false) == null || record.getText(false)
						.trim().length() == 0);
	}

	/**
	 * Drops keys older than 24 hours and, when more than 500 remain, the earliest one added. It
	 * then reports spam, a summary, a key matching the item's category, or a key matching one of
	 * its targetIds. Any exception is logged and gives false.
	 */
	private boolean isDuplicate(NotificationRecord item) {
		try {
		boolean found = false;
		Calendar dayAgo = GregorianCalendar.getInstance();
		dayAgo.add(Calendar.MINUTE, -1 * 24 * 60);

		Calendar minuteAgo = GregorianCalendar.getInstance();
		minuteAgo.add(Calendar.MINUTE, -1);

		// Clean up old items
		for (int i = records.size() - 1; i >= 0; i--) {
			if (records.get(i).timestamp < dayAgo.getTimeInMillis())
				records.remove(i);
		}
		if (records.size() > 500)
			records.remove(0);

		// Check spam
		int counter = 0;
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i).packageName.equals(item.getLabel())) {
				NotificationKey key = records.get(i);
				Date check = new Date(key.timestamp);

				if (check.after(minuteAgo.getTime())) {
					counter++;
				}
			}
		}

		// Eleven or more keys from this label within the last minute count as spam, while ten
		// still pass.
		if (counter > 10) {
			NotificationHelper.log("Ignoring more than 10 notifications/minute in queue from: "
					+ item.getLabel());
			found = true;
			return found;
		}

		// Search for duplicate
		if (isWhatsAppSummary(item)) {
			NotificationHelper.log("Duplicate notification WhatsApp summary: "
					+ item.getSubtitle());
			found = true;
			return found;
		}

		for (int i = 0; i < records.size(); i++) {
			if (records.size() > i
					&& item.getLabel().equals(
							records.get(i).packageName) && records.get(i).matches(item, item.category)) {
				NotificationHelper.log("Duplicate notification from: "
						+ item.getSubtitle());
				found = true;
				return found;
			}
		}
		if (item.targetIds != null)
			for (int id : item.targetIds)
			{
				for (int i = 0; i < records.size(); i++) {
					if (records.size() > i
							&& item.getLabel().equals(
									records.get(i).packageName) && records.get(i).matches(item, id)) {
						NotificationHelper.log("Duplicate notification because IDs are same from: "
								+ item.getSubtitle());
						found = true;
						return found;
					}
				}
			}
		} catch (Exception e)
		{
			NotificationHelper.log("Exception " +e.getMessage());

		}

		return false;
	}

	/**
	 * Checks only the messenger package. A subtitle equal to the fixed web-session title always
	 * counts as a summary, and the other checks apply only when whatsappgroup is off.
	 */
	private boolean isWhatsAppSummary(NotificationRecord item) {
		if (!item.getLabel().equals("com.whatsapp"))
			return false;

		if ("WhatsApp Web".equalsIgnoreCase(item.getSubtitle()))
			return true;

		boolean groups = PreferencesHelper.getInstance().getBoolean("whatsappgroup",
				false);
		if (!groups) {
			// WhatsApp summary as subtitle
			if ("WhatsApp".equalsIgnoreCase(item.getSubtitle())) {
				NotificationHelper.log("Skipping WhatsApp summary because of title WhatsApp: "
						+ item.getText(false));
				return true;
			}

			// WhatsApp summary as group
			if (item.getSubtitle() != null
					&& item.getSubtitle().contains(" @ ")) {
				NotificationHelper
						.log("Skipping WhatsApp summary because of group separator "
								+ item.getSubtitle() + "/" + item.getText(false));
				return true;
			}

			// WhatsApp combined summary
			List<String> cache = new ArrayList<String>();
			for (int i = 0; i < records.size(); i++) {
				if (records.size() > i
						&& "com.whatsapp".equals(records.get(i).packageName)) {
					cache.add(records.get(i).body);
				}
			}

			String combined = "";
			// Builds suffixes from the newest stored body backwards, with newlines and spaces
			// stripped. A match spanning two or more bodies marks a summary. For bodies hi, ok and
			// yes, the text "ok yes" matches okyes at j=1 and is skipped, while "yes" matches only
			// the newest body and is kept.
			for (int j = cache.size() - 1; j >= 0; j--) {
				combined = cache.get(j).replace("\n", "").replace(" ", "")
						+ combined;
				if (item.getText(false).replace("\n", "").replace(" ", "")
						.equals(combined)) {
					if (j < cache.size() - 1) {
						NotificationHelper
								.log("Skipping WhatsApp summary because of combined value: "
										+ item.getText(false));
						return true;
					}
				}
			}
		}

		return false;
	}
}
