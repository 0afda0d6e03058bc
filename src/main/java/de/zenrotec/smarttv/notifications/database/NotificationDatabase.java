/*
 * Stores per-app display settings and a log of received notifications in a local SQLite database.
 * The database is opened for writing once in the constructor and kept in the public database
 * field, which every instance query and update method uses. updateApplications fills the
 * applications table from the installed package list by passing batches to saveApplications.
 * Lookups by package name read one column and fall back to a default when no row exists.
 * Notifications are written by saveNotifications and addNotification and read back newest first
 * through queryNotifications, which also drives the next and previous navigation helpers.
 */
package de.zenrotec.smarttv.notifications.database;

import static de.zenrotec.smarttv.notifications.NotificationHelper.log;
import static de.zenrotec.smarttv.notifications.NotificationHelper.logError;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.server.model.NotificationConfig;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;

public final class NotificationDatabase extends SQLiteOpenHelper
{
	/** Int constants describing how duplicate notifications of an app are handled. */
	public static final class DuplicateMode
	{

		/**
		 * getDuplicateMode maps the stored duplicates column to these constants: stored 1 becomes
		 * DEFAULT_STYLE, 2 becomes WHATSAPP_STYLE and 3 becomes RING_STYLE, so stored codes and
		 * constant values differ.
		 */
		public static final int WHATSAPP_STYLE = 1;
		public static final  int DEFAULT_STYLE = 2;
		public static final  int RING_STYLE = 3;
		private static final int[] VALUES = new int[] { WHATSAPP_STYLE, DEFAULT_STYLE, RING_STYLE };

		protected DuplicateMode()
		{
		}
	}

	private static final Locale locale = new Locale("de");
	/**
	 * The pattern is fixed width with the year first, so stored timestamps sort as text in the
	 * same order as in time. The purge in saveNotifications and the "timestamp DESC" ordering both
	 * depend on that.
	 */
	private static final FastDateFormat timestampFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", locale);
	private static final FastDateFormat germanDateFormat = FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss", locale);
	private static final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm", locale);
	/**
	 * Stays null if getWritableDatabase throws in the constructor, because that failure is only
	 * logged.
	 */
	public SQLiteDatabase database;
	// Packages for which an application refresh was already triggered
	private static final List<String> attemptedPackages = new ArrayList<String>();

	public NotificationDatabase(Context context)
	{
		// SQLiteOpenHelper compares 14 with the version stored in "database.db" and, during
		// getWritableDatabase, calls onCreate for a new file or onUpgrade for an older one.
		super(context, "database.db", null, 14);
		try
		{
			database = getWritableDatabase();
		}
		catch (Exception e)
		{
			log("Error while opening database." + e.getCause());
		}
	}

	/**
	 * Reads the PNG bytes stored in the logo column of the first row for the package. Returns null
	 * when there is no row or the blob is empty, and also when BitmapFactory cannot decode the
	 * bytes.
	 */
	public Bitmap getAppLogo(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				byte blob[] = cursor.getBlob(cursor.getColumnIndex("logo"));
				if (blob != null && blob.length > 0)
					return BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Settings columns that no one has set stay NULL; notifications store their icon in logo
		// and an optional larger picture in image.
		database.execSQL("create table applications(_id integer primary key autoincrement, timestamp text, name text,package text,logo blob, enabled integer, type integer, width integer, duration integer, position integer,interaction integer, fontsize integer, duplicates integer, color integer, transp integer);");
		database.execSQL("CREATE INDEX appname_idx ON applications(name);");
		database.execSQL("create table notifications(_id integer primary key autoincrement, timestamp text, title text,details text,content text,tag text,package text,app text,logo blob, image blob, notified integer);");
		database.execSQL("CREATE INDEX notifications_idx ON notifications(timestamp);");
	}

	/**
	 * Each step is guarded only by a lower bound, so a database from any earlier version receives
	 * just the columns it lacks. For example, from version 10 the steps for versions below 11, 12
	 * and 14 run, adding duplicates, width and fontsize.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		log("DatabaseHelper: Upgrading database from version " + oldVersion + " to " + newVersion);
		if (oldVersion < 7)
			database.execSQL("ALTER TABLE applications ADD position integer");
		if (oldVersion < 8)
			database.execSQL("ALTER TABLE applications ADD interaction integer");
		if (oldVersion < 9)
			database.execSQL("ALTER TABLE applications ADD color integer");
		if (oldVersion < 10)
			database.execSQL("ALTER TABLE applications ADD transp integer");
		if (oldVersion < 11)
			database.execSQL("ALTER TABLE applications ADD duplicates integer");
		if (oldVersion < 12)
			database.execSQL("ALTER TABLE applications ADD width integer");
		if (oldVersion < 14)
			database.execSQL("ALTER TABLE applications ADD fontsize integer");
	}

	/**
	 * Writes 1 or 0 into enabled for the rows with this package; when no row exists nothing
	 * changes, and isAppEnabled keeps reporting true for that package.
	 */
	public void setAppEnabled(String app, boolean enabled)
	{
		database.beginTransaction();
		ContentValues values = new ContentValues();
		if (enabled)
			values.put("enabled", Integer.valueOf(1));
		else
			values.put("enabled", Integer.valueOf(0));
		String where = "package = ?";
		database.update("applications", values, where, new String[] { String.valueOf(app) });
		database.setTransactionSuccessful();
		database.endTransaction();
		log("Setting " + app + " to state " + enabled + " SQL: " + where);
	}

	
	/**
	 * A state of -1 disables every app and 1 enables every app. A state of 0 disables all apps,
	 * then re-enables all but four fixed system packages. Any other value commits an empty
	 * transaction.
	 */
	public void setEnabledForAll(int state)
	{
		database.beginTransaction();
		ContentValues values = new ContentValues();
		if (state == -1)
		{
			values.put("enabled", Integer.valueOf(0));
			// An empty where string makes SQLiteDatabase.update omit the WHERE clause, so every
			// row is updated.
			database.update("applications", values, "", null);
		}
		else if (state == 1)
		{
			values.put("enabled", Integer.valueOf(1));
			database.update("applications", values, "", null);
		}
		else if (state == 0)
		{
			values.put("enabled", Integer.valueOf(0));
			database.update("applications", values, "", null);
			values.put("enabled", Integer.valueOf(1));
			database.update("applications", values, "package NOT IN(\"com.android.vending\",\"com.android.providers.downloads\",\"android\",\"com.android.systemui\")", null);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	
	/**
	 * Unknown packages count as enabled; for a known package only a stored value of exactly 1
	 * counts as enabled.
	 */
	public boolean isAppEnabled(String app)
	{
		boolean ret = true;
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				ret = true;
			else
				ret = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * Runs in one transaction. It first collects the stored packages that still appear in
	 * applications (the full installed list), then deletes every other row. It then inserts a row
	 * for each config whose package is not already kept, so existing rows keep their user
	 * settings. Returns the number of rows inserted.
	 */
	private int saveApplications(List<NotificationConfig> infos, List<String> applications)
	{
		log("Save applications count: " + infos.size() + "/" + applications.size());
		database.beginTransaction();
		try
		{
			ArrayList<String> names = new ArrayList<String>();
			// The cursor is closed inside the try, so it stays open if the loop throws.
			Cursor cursor = queryApplications(null);
			cursor.moveToFirst();
			do
			{
				if (cursor.isAfterLast())
					break;
				String packageName = cursor.getString(cursor.getColumnIndex("package"));
				if (applications.contains(packageName))
					names.add(packageName);
				cursor.moveToNext();
			} while (true);
			cursor.close();
			// If no stored package is still installed, the where clause stays empty and the delete
			// below removes every row of the table.
			String where = "";
			if (names.size() > 0)
			{
				StringBuilder builder = new StringBuilder();
				String packageName;
				for (Iterator<String> iterator = names.iterator(); iterator.hasNext();)
				{
					packageName = iterator.next();
					if (builder.length() == 0)
						builder.append("\"").append(packageName).append("\"");
					else
						builder.append(",").append("\"").append(packageName).append("\"");
				}

				if ("".length() == 0)
					where = "package NOT IN (" + builder.toString() + ")";
				else
					where = " AND package NOT IN (" + builder.toString() + ")";
			}
			int deleted = database.delete("applications", where, null);
			log("Deleted applications: " + deleted);
			Date now = new Date();
			ArrayList contentValues = new ArrayList();
			Iterator<?> itr = infos.iterator();
			do
			{
				if (!itr.hasNext())
					break;
				NotificationConfig conf = (NotificationConfig)itr.next();
				// Configs with a null package are always inserted, since they can never match a
				// kept name.
				if (conf.packageName == null || !names.contains(conf.packageName))
				{
					Bitmap icon = conf.getIconBitmap();
					byte iconByte[] = null;
					if (icon != null)
					{
						java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
						icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
						iconByte = outputStream.toByteArray();
					}
					ContentValues contentValue = new ContentValues();
					// New rows get the current time, type 0 and width 0; the remaining setting
					// columns are left unset and start as NULL.
					contentValue.put("timestamp", timestampFormat.format(now));
					contentValue.put("name", conf.name);
					contentValue.put("package", conf.packageName);
					contentValue.put("logo", iconByte);
					contentValue.put("type", Integer.valueOf(0));
					contentValue.put("width", Integer.valueOf(0));
					String app = conf.packageName;
					// The comparison ignores case; these five packages start disabled and every
					// other new package starts enabled.
					if ("com.android.vending".equalsIgnoreCase(app) || "com.android.providers.downloads".equalsIgnoreCase(app) || "android".equalsIgnoreCase(app) || "com.android.systemui".equalsIgnoreCase(app) || "com.android.chrome".equalsIgnoreCase(app))
						contentValue.put("enabled", "0");
					else
						contentValue.put("enabled", "1");
					contentValues.add(contentValue);
				}
			} while (true);
			ContentValues contentValueReg;
			// All rows are inserted only after the whole list has been built, still inside the
			// same transaction as the delete.
			for (Iterator<?> iterator1 = contentValues.iterator(); iterator1.hasNext(); database.insert("applications", null, contentValueReg))
				contentValueReg = (ContentValues)iterator1.next();

			database.setTransactionSuccessful();
			return contentValues.size();
		}
		finally
		{
			database.endTransaction();
		}
	}

	/**
	 * First purges notifications older than one calendar day, then stores each record stamped with
	 * the current time. Record fields map to columns as follows: subtitle to title, text to
	 * details, info to content, label to package, title to tag and key to app. Null fields are
	 * left unset.
	 */
	public void saveNotifications(List<NotificationRecord> records)
	{
		database.beginTransaction();
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		// The cutoff is compared as text. This works because the format is fixed width and
		// big-endian, so a row stamped "...08:59:59" on the cutoff day sorts before a cutoff of
		// "...09:00:00".
		String where = "timestamp < \"" + timestampFormat.format(calendar.getTime()) + "\"";
		database.delete("notifications", where, null);
		log("Deleting notifications until: " + timestampFormat.format(calendar.getTime()));
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		NotificationRecord record;
		for (Iterator<NotificationRecord> iterator = records.iterator(); iterator.hasNext();)
		{
			record = iterator.next();
			Bitmap icon = record.icon;
			// Falls back to the thumbnail when the record has no icon; the result goes to the logo
			// column.
			if (icon == null)
				icon = record.thumbnail;
			byte iconByte[] = null;
			if (icon != null)
			{
				java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				iconByte = outputStream.toByteArray();
			}
			ContentValues contentValue = new ContentValues();
			contentValue.put("timestamp", timestampFormat.format(new Date()));
			if (record.getSubtitle() != null)
				contentValue.put("title", record.getSubtitle().toString());
			if (record.getText(false) != null)
				contentValue.put("details", record.getText(false).toString());
			if (record.getInfo() != null)
				contentValue.put("content", record.getInfo().toString());
			if (record.getLabel() != null)
				contentValue.put("package", record.getLabel().toString());
			if (record.getTitle() != null)
				contentValue.put("tag", record.getTitle().toString());
			contentValue.put("app", record.getKey());
			contentValue.put("logo", iconByte);
			contentValue.put("notified", Integer.valueOf(record.active ? 1 : 0));
			if (record.getImage() != null)
			{
				java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
				record.getImage().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				contentValue.put("image", outputStream.toByteArray());
			}
			contentValues.add(contentValue);
		}

		ContentValues contentValue;
		for (Iterator<ContentValues> iterator1 = contentValues.iterator(); iterator1.hasNext(); database.insert("notifications", null, contentValue))
			contentValue = iterator1.next();

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Keeps the table near maxCount by deleting one row before inserting one. The cursor is newest
	 * first, so moveToLast picks the oldest row. With maxCount 50 and 50 rows, one is deleted and
	 * the total stays 50. With 52 rows (for example after maxCount was lowered), only one is
	 * removed and the total stays 52.
	 */
	public long addNotification(NotificationRecord record, int maxCount)
	{
		long rowId = 0L;
		Cursor cursor = queryNotifications();
		try
		{
			int count = cursor.getCount();
			log("Notification cursor size: " + count);
			if (count >= maxCount)
			{
				// An empty cursor, as when maxCount is zero or negative, fails here and only logs;
				// the insert below still runs.
				if (cursor.moveToLast())
				{
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					log("Deleting notification " + id);
					String where = "_id = " + id;
					database.beginTransaction();
					database.delete("notifications", where, null);
					database.setTransactionSuccessful();
					database.endTransaction();
					log("Deleting notification " + id + " success.");
				}
				else
				{
					log("Cursor could not move to last");
				}
			}
		}
		catch (Exception e)
		{
			logError("Exception deleting notification", e);
		}
		finally
		{
			cursor.close();
		}
		database.beginTransaction();
		List<ContentValues> list = new ArrayList<ContentValues>();
		Bitmap icon = record.icon;
		if (icon == null)
			icon = record.thumbnail;
		byte iconByte[] = null;
		if (icon != null)
		{
			java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			iconByte = outputStream.toByteArray();
		}
		ContentValues contentValue = new ContentValues();
		contentValue.put("timestamp", timestampFormat.format(new Date()));
		if (record.getSubtitle() != null)
			contentValue.put("title", record.getSubtitle().toString());
		if (record.getText(false) != null)
			contentValue.put("details", record.getText(false).toString());
		if (record.getInfo() != null)
			contentValue.put("content", record.getInfo().toString());
		if (record.getLabel() != null)
			contentValue.put("package", record.getLabel().toString());
		if (record.getTitle() != null)
			contentValue.put("tag", record.getTitle().toString());
		contentValue.put("app", record.getKey());
		contentValue.put("logo", iconByte);
		contentValue.put("notified", Integer.valueOf(record.active ? 1 : 0));
		if (record.getImage() != null)
		{
			java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
			record.getImage().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			contentValue.put("image", outputStream.toByteArray());
		}
		list.add(contentValue);
		ContentValues contentValueReg;
		// The list holds a single entry, so rowId ends up as the id returned by that one insert,
		// which SQLiteDatabase.insert sets to -1 on failure.
		for (Iterator<ContentValues> iterator1 = list.iterator(); iterator1.hasNext(); rowId = database.insert("notifications", null, contentValueReg))
			contentValueReg = iterator1.next();

		database.setTransactionSuccessful();
		database.endTransaction();
		return rowId;
	}

	/**
	 * Returns the stored name for the package, which can be null if the row has no name. When
	 * there is no row or the query throws, it fires PACKAGENAME_NOT_FOUND and returns the package
	 * name itself. The first time for each package, it also rebuilds the applications table
	 * synchronously on the calling thread; the new name is found only on a later call.
	 */
	public String getAppName(String app)
	{
		try
		{
			String where = "package = ?";
			Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
			try
			{
				cursor.moveToFirst();
				if (!cursor.isAfterLast())
					return cursor.getString(cursor.getColumnIndex("name"));
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		catch (Exception exception) { }
		// Unknown package: notify listeners and refresh the application list once per package
		NotificationHelper.getInstance().firePropertyChange("PACKAGENAME_NOT_FOUND", app);
		if (!attemptedPackages.contains(app))
		{
			attemptedPackages.add(app);
			log("Updating because no app details found for: " + app);
			try
			{
				NotificationHelper.getInstance();
				updateApplications(NotificationHelper.getActivity());
			}
			catch (Exception e)
			{
				log("getAppNameFromPackage " + e.getMessage());
			}
		}
		return app;
	}

	/**
	 * Collects all installed package names before saving anything. Each saveApplications batch
	 * deletes rows not in that list, so passing the full list stops one batch from deleting rows
	 * inserted by an earlier batch. Each batch commits in its own transaction, so a failure part
	 * way leaves earlier batches saved.
	 */
	public void updateApplications(Activity activity)
	{
		log("updateApplications");
		try
		{
			List<NotificationConfig> configurations = new ArrayList<NotificationConfig>();
			PackageManager packageManager = activity.getPackageManager();
			List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			List<String> applicationNames = new ArrayList<String>();
			ApplicationInfo application;
			for (Iterator<ApplicationInfo> iterator = applications.iterator(); iterator.hasNext(); applicationNames.add(application.packageName))
				application = iterator.next();
			int count = 0;
			int countoverall = 0;
			for (Iterator<ApplicationInfo> iterator1 = applications.iterator(); iterator1.hasNext();)
			{
				ApplicationInfo appInfo = iterator1.next();
				count++;
				countoverall++;
				log("updateApplications: " + countoverall + "/" + applications.size() + "/" + appInfo.packageName);
				NotificationConfig configuration = new NotificationConfig();
				configuration.packageName = appInfo.packageName;
				try
				{
					// If the label lookup throws, the config keeps a null name and is still saved.
					CharSequence charSequence = packageManager.getApplicationLabel(appInfo);
					if (charSequence != null)
						configuration.name = charSequence.toString();
				}
				catch (Exception exception)
				{
					log("ERROR: ");
				}
				configuration.icon = packageManager.getApplicationIcon(appInfo);
				configuration.intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
				configurations.add(configuration);
				// Save in batches
				if (count > 20)
				{
					saveApplications(configurations, applicationNames);
					configurations.clear();
					count = 0;
				}
			}

			// Saves the final partial batch; when the total is an exact multiple of 21 nothing is
			// left and this is skipped.
			if (count > 0)
			{
				saveApplications(configurations, applicationNames);
				configurations.clear();
			}
		}
		catch (Exception e)
		{
			logError("ERROR: updateApplications", e);
		}
		catch (Error e)
		{
			log("ERROR: updateApplications");
		}
	}

	/**
	 * Returns 0 for an unknown package, the same as a stored 0, so callers cannot tell the two
	 * apart.
	 */
	public int getType(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return 0;
			return cursor.getInt(cursor.getColumnIndex("type"));
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	public int getWidth(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return 0;
			return cursor.getInt(cursor.getColumnIndex("width"));
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Unlike getType and getWidth, returns null when no row exists, letting callers tell an
	 * unknown package from a stored value; getColor, getTransparency and getPosition follow the
	 * same rule.
	 */
	public Integer getDuration(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return null;
			return Integer.valueOf(cursor.getInt(cursor.getColumnIndex("duration")));
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	public Integer getColor(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return null;
			return Integer.valueOf(cursor.getInt(cursor.getColumnIndex("color")));
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	public Integer getTransparency(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return null;
			return Integer.valueOf(cursor.getInt(cursor.getColumnIndex("transp")));
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	public Integer getPosition(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return null;
			return Integer.valueOf(cursor.getInt(cursor.getColumnIndex("position")));
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Matches names that start with search; single quotes are removed so the string literal stays
	 * closed. A null or empty search returns all rows. Results are sorted by name, and the caller
	 * must close the cursor.
	 */
	public Cursor queryApplications(String search)
	{
		String where = null;
		if (search != null && search.length() > 0)
			where = "name LIKE '" + search.replace("'", "") + "%'";
		return database.query("applications", null, where, null, null, null, "name");
	}

	/**
	 * Newest first by the text timestamp; addNotification, getNextId and getPreviousId rely on
	 * this order. The caller must close the cursor.
	 */
	public Cursor queryNotifications()
	{
		return database.query("notifications", null, null, null, null, null, "timestamp DESC");
	}

	/**
	 * FastDateFormat instances are thread-safe, so these shared static formats can be used from
	 * any thread.
	 */
	public static FastDateFormat getGermanDateFormat()
	{
		return germanDateFormat;
	}

	public static FastDateFormat getTimestampFormat()
	{
		return timestampFormat;
	}

	public static FastDateFormat getTimeFormat()
	{
		return timeFormat;
	}

	
	/**
	 * Removes every notification; AUTOINCREMENT keeps SQLite from reusing the old _id values for
	 * later rows.
	 */
	public void clearNotifications()
	{
		database.beginTransaction();
		database.delete("notifications", null, null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * A stored value of 0 means no explicit choice. In that case, and also for an unknown package
	 * or an unrecognised code, two hard-coded package names get their own style and everything
	 * else gets DEFAULT_STYLE. For example, a regular package with 0 falls through to the end and
	 * returns DEFAULT_STYLE.
	 */
	public int getDuplicateMode(String app)
	{
		String where = "package = ?";
		Cursor cursor = database.query("applications", null, where, new String[] { String.valueOf(app) }, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				int duplicates = cursor.getInt(cursor.getColumnIndex("duplicates"));
				if (duplicates == 0 && "com.whatsapp".equalsIgnoreCase(app))
					return DuplicateMode.WHATSAPP_STYLE;
				if (duplicates == 0 && "com.ringapp".equalsIgnoreCase(app))
					return DuplicateMode.RING_STYLE;
				if (duplicates == 1)
					return DuplicateMode.DEFAULT_STYLE;
				if (duplicates == 2)
					return DuplicateMode.WHATSAPP_STYLE;
				if (duplicates == 3)
					return DuplicateMode.RING_STYLE;
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		if ("com.whatsapp".equalsIgnoreCase(app))
			return DuplicateMode.WHATSAPP_STYLE;
		if ("com.ringapp".equalsIgnoreCase(app))
			return DuplicateMode.RING_STYLE;
		return DuplicateMode.DEFAULT_STYLE;
	}

	
	public Bitmap getNotificationImage(NotificationRecord notificationData)
	{

		Bitmap ret = null;
		// Uses the record's priority field as the row _id to look up; returns null when that row
		// has no image or does not exist.
		String where = "_id = " + notificationData.priority;
		Cursor cursor = database.query("notifications", null, where, null, null, null, null);
		try
		{
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				byte blob[] = cursor.getBlob(cursor.getColumnIndex("image"));
				if (blob != null && blob.length > 0)
					ret = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * Walks the newest-first list and returns the id of the row after the match, which is the next
	 * older notification. With ids in order 9, 7, 4: getNextId(7) returns 4, getNextId(4) returns
	 * 4 because nothing follows, and getNextId(5) returns 5 because no row matches.
	 */
	public int getNextId(int id)
	{
		Cursor cursor = queryNotifications();
		try
		{
			boolean found = false;
			cursor.moveToFirst();
			while( !cursor.isAfterLast()) {
				if (found)
				{
					return cursor.getInt(cursor.getColumnIndex("_id"));
				}
				if ( cursor.getInt(cursor.getColumnIndex("_id")) == id) {
					found = true;
				}
				cursor.moveToNext();
			}
			return id;
		}
		catch (Exception e)
		{
			logError("Exception gettting next id", e);
		}
		finally
		{
			cursor.close();
		}
		return id;
	}

	/**
	 * Tracks the id of the row just before the current one in the newest-first list, which is the
	 * next newer notification. With ids in order 9, 7, 4: getPreviousId(7) returns 9, and
	 * getPreviousId(9) returns 9 because previousId still holds the input.
	 */
	public int getPreviousId(int id)
	{
		Cursor cursor = queryNotifications();
		try
		{
			cursor.moveToFirst();
			int previousId = id;
			while( !cursor.isAfterLast()) {
				if (cursor.getInt(cursor.getColumnIndex("_id")) == id)
				{
					return previousId;
				}
				previousId = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.moveToNext();
			}
			// No row matched, so the input id is returned unchanged; an exception is logged and
			// also returns the input.
			return id;
		}
		catch (Exception e)
		{
			logError("Exception gettting prev id", e);
		}
		finally
		{
			cursor.close();
		}
		return id;
	}


}
