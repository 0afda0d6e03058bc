/*
 * Turns a posted Android Notification into a NotificationRecord for the TV side, with its texts,
 * icons, image and actions. The constructor calls detectViewIds, which on platforms older than
 * KitKat builds sample notifications whose text views hold marker strings, inflates their layouts
 * and stores the platform's view ids in the int fields through mapViewIds. parseNotification reads
 * the texts out of the notification's RemoteViews, keyed by those stored ids, through
 * fillNotificationFromViews, and then applies text, ticker and app label fallbacks.
 * parseNotificationExtras instead reads the extras bundle and picks images from extras, falling
 * back to a stored app logo. The id fields are written only during construction and are read by
 * every later parse.
 */
package de.zenrotec.smarttv.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.zenrotec.smarttv.server.model.NotificationRecord.Action;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance holds the view ids detected for the current platform, so it can be reused for any
 * number of notifications once constructed.
 */
public final class NotificationParser {

	// Icon
	private int iconViewId = 0;
	/**
	 * Each id stays 0 until mapViewIds finds a TextView showing its marker text. On KitKat and
	 * newer, detectViewIds does nothing, so every id keeps the value 0.
	 */
	private int titleViewId = 0;
	private int textViewId = 0;
	private int infoViewId = 0;
	private int subTextViewId = 0;
	private int summaryViewId = 0;
	private int contentTitleViewId = 0;
	private int bigTitleViewId = 0;
	private int bigTextViewId = 0;
	private int messageViewId = 0;
	/**
	 * The ten line ids come from the inbox style sample, whose lines carry the markers "10" to
	 * "19" in order.
	 */
	private int line1ViewId = 0;
	private int line2ViewId = 0;
	private int line3ViewId = 0;
	private int line4ViewId = 0;
	private int line5ViewId = 0;
	private int line6ViewId = 0;
	private int line7ViewId = 0;
	private int line8ViewId = 0;
	private int line9ViewId = 0;
	private int line10ViewId = 0;

	/**
	 * Used for package manager lookups, layout inflation and building the sample notifications.
	 */
	private final Context context;

	/**
	 * Detection runs once per instance, so construction does layout inflation work on older
	 * platforms.
	 */
	public NotificationParser(Context context) {
		this.context = context;

		detectViewIds();
	}

	/**
	 * Works in a fixed order: icons, actions, text from the normal view, text from the big view,
	 * then text and info reconciliation, then fallbacks. Callers must handle a null result.
	 */
	public final NotificationRecord parseNotification(Notification notification, String lastPostedAppPackage,
			int categoryId, String categoryName) {
		NotificationRecord rec = new NotificationRecord();

		Bitmap smallIcon = null;
		Resources res = null;
		ApplicationInfo app = null;
		PackageInfo packageInfo = null;
		try {
			// If any of the three lookups throws, the catch nulls res and packageInfo. A later
			// lookup that failed leaves app null.
			res = context.getPackageManager().getResourcesForApplication(lastPostedAppPackage);

			packageInfo = context.getPackageManager().getPackageInfo(lastPostedAppPackage, 0);
			app = context.getPackageManager().getApplicationInfo(lastPostedAppPackage, 0);

		} catch (PackageManager.NameNotFoundException e) {
			res = null;
			packageInfo = null;
		}

		// Icons are decoded only when both the posting app's resources and its package info were
		// found. Otherwise thumbnail and icon stay unset.
		if ((res != null) && (packageInfo != null)) {
			try {
				// notification.icon is a resource id inside the posting app, so it must be decoded
				// against that app's Resources, not this app's.
				smallIcon = BitmapFactory.decodeResource(res, notification.icon);
			} catch (Exception e) {
				// Falls back to the app icon below
			}

			try {
				rec.icon = BitmapFactory.decodeResource(res, packageInfo.applicationInfo.icon);
			} catch (Exception e) {
				NotificationHelper.log("Exception parsing1: " + e.getMessage());
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError is an Error and not an Exception, so it needs its own catch to
				// keep a large app icon from ending the parse.
				NotificationHelper.log("Exception parsing2: " + e.getMessage());
			}
			// The thumbnail prefers the notification's small icon and otherwise uses the app icon,
			// which may itself be null.
			if (smallIcon != null) {
				rec.thumbnail = smallIcon;
			} else {
				rec.thumbnail = rec.icon;
			}
		}

		rec.createdAt = System.currentTimeMillis();
		rec.contentIntent = notification.contentIntent;

		rec.level = 1;
		rec.label = lastPostedAppPackage;

		// Actions are only read on Jelly Bean and newer. On older platforms rec.actions is left as
		// the record created it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			rec.actions = getNotificationActions(context, notification, lastPostedAppPackage);
		}

		// Cleared before the view pass, because fillNotificationFromViews writes only the values
		// it finds.
		rec.text = null;
		rec.subtitle = null;

		// Mode "all" joins every inbox line. The big view pass that follows overwrites whatever it
		// finds. Without a big view, the same content view is simply parsed twice.
		fillNotificationFromViews(notification.contentView, rec, "all");

		// Parse Bigviews if available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			fillNotificationFromViews(
					notification.bigContentView == null ? notification.contentView : notification.bigContentView, rec,
					"all");
		}

		// Info is moved into text when text is missing, or when text is empty and info is not. For
		// example, text "" with info "3 new" becomes text "3 new" with info null. When text is
		// null, info moves over even if it is null.
		if ((rec.getText(false) == null)
				|| (rec.getText(false).equals("") && ((rec.getInfo() != null) && !rec.getInfo().equals("")))) {
			rec.text = rec.getInfo();
			rec.info = null;
		}

		// Drops info when it repeats the text, so the same string is not shown twice.
		if (rec.getText(false) != null) {
			if (rec.getInfo() != null) {
				if (rec.getText(false).toString().equals(rec.getInfo().toString())) {
					// Both are the same, delete info
					rec.info = null;
				}
			}
		}

		// Fallbacks
		if (rec.getText(false) == null) {
			// The ticker text is the first fallback when neither view produced any text.
			if (notification.tickerText != null) {
				rec.text = notification.tickerText.toString();
			}
		}

		if (rec.getText(false) == null) {
			// packageInfo is non-null only if getApplicationInfo also succeeded, because a failure
			// there would have nulled packageInfo. So app is set whenever this branch runs.
			if (packageInfo != null) {
				rec.subtitle = context.getPackageManager().getApplicationLabel(app).toString();
			} else {
				rec.subtitle = lastPostedAppPackage;
			}
		}

		// At least some text is required
		if ((rec.getSubtitle() == null) && (rec.getText(false) == null)) {
			return null;
		}

		// The caller's category id and name override anything derived above. The category name
		// becomes the title.
		rec.category = categoryId;
		rec.title = categoryName;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// colorValue carries the notification priority on Jelly Bean and newer, and 0
			// otherwise.
			rec.colorValue = notification.priority;
		} else {
			rec.colorValue = 0;
		}

		return rec;

	}

	/**
	 * Parse a Notification according to the new EXTRA constants.
	 *
	 * @param notification
	 *            the notification to parse
	 * @param tryAppIcon
	 *            whether the large icon extras are read as well
	 *
	 * @return a TV friendly notification.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	NotificationRecord parseNotificationExtras(Notification notification, String lastPostedAppPackage, int categoryId,
			String categoryName, boolean tryAppIcon) {
		// Text comes only from the extras bundle. Icons come from the posting app's resources,
		// then from large icon extras, then from a stored logo. Unlike parseNotification, this
		// never returns null.
		NotificationRecord rec = new NotificationRecord();

		Object title = NotificationCompat.getExtras(notification).get(Notification.EXTRA_TITLE);
		Object subTitle = NotificationCompat.getExtras(notification).get(Notification.EXTRA_SUB_TEXT);
		// Subtitle prefers EXTRA_TITLE, then EXTRA_SUB_TEXT, else the empty string, so it is never
		// null.
		rec.subtitle = title != null ? title.toString() : subTitle != null ? subTitle.toString() : "";

		Object textLines = NotificationCompat.getExtras(notification).get(Notification.EXTRA_TEXT_LINES);
		Object text = NotificationCompat.getExtras(notification).get(Notification.EXTRA_TEXT);
		Object subText = NotificationCompat.getExtras(notification).get(Notification.EXTRA_SUB_TEXT);

		Object bigText = notification.extras != null ? notification.extras.get(Notification.EXTRA_BIG_TEXT) : null;

		StringBuffer chars = new StringBuffer();

		// Each text line is followed by a newline, and EXTRA_TEXT is used only when there are no
		// lines. Sub text is appended last without a newline. For example, lines {"a","b"} with
		// sub text "s" give "a\nb\ns".
		if ((textLines != null) && ((textLines instanceof CharSequence) || (textLines instanceof CharSequence[]))) {
			if (textLines instanceof CharSequence[]) {
				for (CharSequence line : (CharSequence[]) textLines) {
					chars.append(line + "\n");
				}
			} else if (textLines instanceof CharSequence) {
				chars.append(textLines + "\n");
			}
		} else if (text != null) {
			chars.append(text.toString() + "\n");
		}

		if (subText != null) {
			chars.append(subText.toString());
		}

		// Big text replaces everything gathered above. With big text "B", the example above
		// becomes just "B".
		if (bigText != null) {
			chars = new StringBuffer();
			chars.append(bigText);
		}

		rec.text = chars.toString();

		rec.category = categoryId;
		rec.title = categoryName;
		rec.createdAt = System.currentTimeMillis();
		rec.colorValue = 0;
		rec.level = 1;
		rec.label = lastPostedAppPackage;

		// The outer catch covers decode failures. A missing package is logged separately and
		// leaves thumbnail and icon unset for the fallbacks below.
		try {
			Resources res = null;
			PackageInfo packageInfo = null;

			try {
				res = context.getPackageManager().getResourcesForApplication(lastPostedAppPackage);

				packageInfo = context.getPackageManager().getPackageInfo(lastPostedAppPackage, 0);
			} catch (PackageManager.NameNotFoundException e) {
				NotificationHelper.logError("Exception image 1", e);
			}

			if ((res != null) && (packageInfo != null)) {
				// The small icon resource becomes the thumbnail, and the app icon is used when it
				// decodes to null.
				rec.thumbnail = BitmapFactory.decodeResource(res, notification.icon);

				rec.icon = BitmapFactory.decodeResource(res, packageInfo.applicationInfo.icon);

				if (rec.thumbnail == null) {
					rec.thumbnail = rec.icon;
				}
			}
		} catch (Exception e) {
			NotificationHelper.logError("Exception image 2", e);
		}

		// Once EXTRA_PICTURE supplies the image, EXTRA_LARGE_ICON is ignored entirely, both as
		// image and as icon.
		boolean haltPictureSearch = false;

		// 0) Try extra pictures first
		Object extraPicture = notification.extras.get(Notification.EXTRA_PICTURE);
		if ((extraPicture != null) && (extraPicture instanceof Bitmap)) {
			rec.setImage((Bitmap) extraPicture);
			NotificationHelper.log("Found EXTRA_PICTURE");
			haltPictureSearch = true;
		}

		// 1) Try Android reserved tags
		if (tryAppIcon) {
			// EXTRA_LARGE_ICON_BIG takes the icon slot first. EXTRA_LARGE_ICON then becomes the
			// image if a big icon was found, or the icon otherwise.
			boolean foundBigIcon = false;

			// 0a) EXTRA_LARGE_ICON_BIG, have a priority over EXTRA_LARGE_ICON
			Object icon = notification.extras.get(Notification.EXTRA_LARGE_ICON_BIG);

			if ((icon != null) && (icon instanceof Bitmap)) {
				rec.icon = (Bitmap) icon;
				NotificationHelper.log("Found EXTRA_LARGE_ICON_BIG");
				foundBigIcon = true;
			}

			Object picture = notification.extras.get(Notification.EXTRA_LARGE_ICON);
			if ((picture != null) && (picture instanceof Bitmap) && !haltPictureSearch) {
				if (foundBigIcon) {
					rec.setImage((Bitmap) picture);
					NotificationHelper.log("Found EXTRA_LARGE_ICON Image");
				} else {
					rec.icon = (Bitmap) picture;
					NotificationHelper.log("Found EXTRA_LARGE_ICON Icon");
				}
			}
		}

		// With no icon yet, a logo stored for the record label replaces the thumbnail when
		// present. The icon then mirrors the thumbnail, which may still be null.
		if (rec.icon == null) {
			NotificationHelper.log("Fallback app icon");

			Bitmap updatedLogo = NotificationHelper.init(context).getDatabaseHelper()
					.getAppLogo(rec.getLabel());
			if (updatedLogo != null) {
				rec.thumbnail = updatedLogo;
			}

			rec.icon = rec.thumbnail;
		}

		return rec;
	}

	/**
	 * Reads the notification's "actions" field by reflection and copies each entry's icon id,
	 * title and intent. Any exception stops the loop but keeps the actions already collected. The
	 * result is always an array, empty when nothing was read.
	 */
	private static Action[] getNotificationActions(Context context, Notification notification,
			final String lastPostedAppPackage) {
		Class<?> notificationClass = notification.getClass();
		Action[] actionArray = null;
		ArrayList<Action> actions = new ArrayList<NotificationRecord.Action>();

		try {
			Field actionField = notificationClass.getDeclaredField("actions");

			Object[] notificationActions = null;

			if (actionField != null) {
				actionField.setAccessible(true);

				notificationActions = (Object[]) actionField.get(notification);
			}

			if (notificationActions != null) {
				for (int a = 0; a < notificationActions.length; a++) {
					Action ac = new NotificationRecord.Action();
					// Each action's icon id is stored in actionCode and also decoded against the
					// posting app's resources.
					Class<?> actionClass = Class.forName("android.app.Notification$Action");
					ac.actionCode = actionClass.getDeclaredField("icon").getInt(notificationActions[a]);
					// A null title makes toString throw, and the outer catch then ends collection
					// with the actions gathered so far.
					ac.label = actionClass.getDeclaredField("title").get(notificationActions[a]).toString();
					ac.intent = (PendingIntent) actionClass.getDeclaredField("actionIntent")
							.get(notificationActions[a]);

					try {
						ac.icon = BitmapFactory.decodeResource(
								context.getPackageManager().getResourcesForApplication(lastPostedAppPackage),
								ac.actionCode);
					} catch (PackageManager.NameNotFoundException e) {
						// A missing package only drops the icon; the action itself is still added.
						ac.icon = null;
					}

					actions.add(ac);
				}
			}

		} catch (Exception e) {
		}
		// Sized from the list, so the returned array is never null.
		actionArray = new Action[actions.size()];
		actions.toArray(actionArray);
		return actionArray;
	}

	/**
	 * Reads the view texts into a map keyed by view id, then derives title, text and info from the
	 * detected ids. Only non-null results are written into rec, so a second call layers over the
	 * first.
	 */
	private void fillNotificationFromViews(RemoteViews contentView, NotificationRecord rec, String labelMode) {
		HashMap<Integer, String> mContentValues;
		ViewGroup container = null;
		String title = null;
		String info = null;
		String text = null;
		boolean inflated;

		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null contentView or a failed inflation lands in the catch. The reflection path
			// then gets the same view, and for null its own catch returns an empty map, leaving
			// rec unchanged.
			container = (ViewGroup) inflater.inflate(contentView.getLayoutId(), null);
			// reapply replays the notification's stored set calls onto the fresh layout. Without
			// it, the views would show only the layout's defaults.
			contentView.reapply(context.getApplicationContext(), container);
			inflated = true;
		} catch (Exception e) {
			inflated = false;
		}

		if (inflated) {
			mContentValues = collectTextFromViews(container);
		} else {
			mContentValues = collectTextFromReflection(contentView);
		}

		// An empty map leaves title, text and info null, so nothing is written to rec.
		if (mContentValues.size() > 0) {
			String bigText = null, bigTextAlt = null, lastLine = null, line1 = null, line2 = null, line3 = null,
					line4 = null, line5 = null, line6 = null, line7 = null, line8 = null, line9 = null, line10 = null;

			Map<Integer, String> map = mContentValues;

			// Big text has priority
			if (map.containsKey(bigTextViewId)) {
				bigText = map.get(bigTextViewId);
			}

			// The title id wins over the content title id, which wins over the message id.
			if (map.containsKey(titleViewId)) {
				title = map.get(titleViewId);
			} else if (map.containsKey(contentTitleViewId)) {
				title = map.get(contentTitleViewId);
			} else if (map.containsKey(messageViewId)) {
				title = map.get(messageViewId);
			}

			if (map.containsKey(line1ViewId)) {
				line1 = map.get(line1ViewId);
				if (line1.equals("")) {
					line1 = null;
				} else {
					bigTextAlt = line1;
				}
			}

			if (map.containsKey(line2ViewId)) {
				line2 = map.get(line2ViewId);
				if (line2.equals("")) {
					line2 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line2).toString();
					lastLine = line2;
				}
			}

			if (map.containsKey(line3ViewId)) {
				line3 = map.get(line3ViewId);
				if (line3.equals("")) {
					line3 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line3).toString();
					lastLine = line3;
				}
			}

			if (map.containsKey(line4ViewId)) {
				line4 = map.get(line4ViewId);
				if (line4.equals("")) {
					line4 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line4).toString();
					lastLine = line4;
				}
			}

			if (map.containsKey(line5ViewId)) {
				line5 = map.get(line5ViewId);
				if (line5.equals("")) {
					line5 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line5).toString();
					lastLine = line5;
				}
			}

			if (map.containsKey(line6ViewId)) {
				line6 = map.get(line6ViewId);
				if (line6.equals("")) {
					line6 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line6).toString();
					lastLine = line6;
				}
			}

			if (map.containsKey(line7ViewId)) {
				line7 = map.get(line7ViewId);
				if (line7.equals("")) {
					line7 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line7).toString();
					lastLine = line7;
				}
			}

			if (map.containsKey(line8ViewId)) {
				line8 = map.get(line8ViewId);
				if (line8.equals("")) {
					line8 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line8).toString();
					lastLine = line8;
				}
			}

			if (map.containsKey(line9ViewId)) {
				line9 = map.get(line9ViewId);
				if (line9.equals("")) {
					line9 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line9).toString();
					lastLine = line9;
				}
			}

			if (map.containsKey(line10ViewId)) {
				line10 = map.get(line10ViewId);
				if (line10.equals("")) {
					line10 = null;
				} else {
					bigTextAlt = TextUtils.concat(bigTextAlt, "\n", line10).toString();
					lastLine = line10;
				}
			}

			if (labelMode.equals("first")) {
				text = line1;
			} else if (labelMode.equals("last")) {
				text = lastLine;
			} else {
				text = bigTextAlt;
			}

			// Non-empty big text becomes the text, and the line-derived text is kept as info.
			if ((bigText != null) && !bigText.equals("")) {
				info = text;
				text = bigText;
			}

			// Sub text fills info only when nothing else did and it is not empty.
			if (info == null) {
				if (map.containsKey(subTextViewId)) {
					String subText = map.get(subTextViewId);
					if (!subText.equals("")) {
						info = subText;
					}
				}
			}
		}

		if (title != null) {
			rec.subtitle = title;
		}

		if (text != null) {
			rec.text = text;
		}

		if (info != null) {
			rec.info = info;
		}
	}

	/**
	 * Use Java reflection to read the current content from the view.
	 *
	 * @param contentView
	 *            the remote views to read
	 *
	 * @return HashMap with text set to that view.
	 */
	private static HashMap<Integer, String> collectTextFromReflection(RemoteViews contentView) {
		// Reads the RemoteViews' private mActions list and keeps only ReflectionAction entries,
		// taking their type, value and the viewId declared on the Action superclass. Only types 10
		// and 9 are stored. A later action for the same viewId overwrites an earlier one, and any
		// exception returns the map built so far.
		HashMap<Integer, String> mContentValues = new HashMap<Integer, String>();

		try {
			ArrayList<?> actions = null;

			Field actionField = contentView.getClass().getDeclaredField("mActions");

			if (actionField != null) {
				actionField.setAccessible(true);
				actions = (ArrayList<?>) actionField.get(contentView);
			}

			if (actions != null) {
				for (Object action : actions) {
					boolean correctClass = false;

					// The exact class name is compared, so subclasses of ReflectionAction are
					// skipped.
					correctClass = action.getClass().getName().equals("android.widget.RemoteViews$ReflectionAction");

					if (correctClass) {
						Class<?> c = action.getClass();
						Class<?> superC = Class.forName("android.widget.RemoteViews$Action");

						Field methField = c.getDeclaredField("methodName");
						Field typeField = c.getDeclaredField("type");
						Field valField = c.getDeclaredField("value");
						Field viewField = superC.getDeclaredField("viewId");

						methField.setAccessible(true);
						typeField.setAccessible(true);
						valField.setAccessible(true);
						viewField.setAccessible(true);

						methField.get(action);
						int type = typeField.getInt(action);
						Object value = valField.get(action);
						int viewId = viewField.getInt(action);

						if (type == 10) {
							// TEXT
							CharSequence txt = ((CharSequence) value);

							mContentValues.put(viewId, txt.toString());
						} else if (type == 9) {
							// STRING
							String txt = (String) value;

							mContentValues.put(viewId, txt);
						}
					}
				}
			}

		} catch (Exception e) {

		}

		return mContentValues;
	}

	/**
	 * Read the text content from the views of an inflated notification layout.
	 *
	 * @param container
	 *            the inflated layout
	 *
	 * @return HashMap<Integer, String> with text set to that view.
	 */
	private HashMap<Integer, String> collectTextFromViews(ViewGroup container) {
		// Each detected id is looked up in the inflated layout, and only TextViews are recorded.
		// Fields sharing one id, such as several left at 0, hit the same view and write the same
		// key. iconViewId is not read here.
		HashMap<Integer, String> mContentValues = new HashMap<Integer, String>();
		View view = null;

		view = container.findViewById(titleViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(titleViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(textViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(textViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(infoViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(infoViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(subTextViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(subTextViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(summaryViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(summaryViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(contentTitleViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(contentTitleViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(bigTitleViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(bigTitleViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(bigTextViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(bigTextViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(messageViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(messageViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line1ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line1ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line2ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line2ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line3ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line3ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line4ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line4ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line5ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line5ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line6ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line6ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line7ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line7ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line8ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line8ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line9ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line9ViewId, ((TextView) view).getText().toString());
		}

		view = container.findViewById(line10ViewId);
		if ((view != null) && (view instanceof TextView)) {
			mContentValues.put(line10ViewId, ((TextView) view).getText().toString());
		}

		return mContentValues;
	}

	/**
	 * Runs only below KitKat. A builder sets title "1", text "2", info "3" and sub text "4", and
	 * the inflated content view is scanned so that each marker names the platform id of its view.
	 * On Jelly Bean and newer, the same builder is reused for a big text sample (summary "5", big
	 * title "6", big text "7", title "8") and an inbox sample (title "9", lines "10" to "19").
	 * Later scans overwrite ids whose markers appear again.
	 */
	private void detectViewIds() {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String t1 = "1", t2 = "2", t3 = "3", t4 = "4", t5 = "5";

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default").setContentTitle(t1)
					.setContentText(t2).setContentInfo(t3).setSubText(t4);
			Notification notification = builder.build();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup container;

			// Without a content view nothing is mapped, and every id stays 0.
			if (notification.contentView != null) {
				container = (ViewGroup) inflater.inflate(notification.contentView.getLayoutId(), null);
				// reapply puts the marker strings into the inflated TextViews. Without it, no text
				// would match and no id would be recorded.
				notification.contentView.reapply(context, container);

				mapViewIds(container);

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

					String t6 = "6", t7 = "7", t8 = "8";

					bigTextStyle.setSummaryText(t5);

					bigTextStyle.setBigContentTitle(t6);
					bigTextStyle.bigText(t7);
					// Title "8" in the big text sample fills contentTitleViewId, because the big
					// view shows its own title marker "6" separately.
					builder.setContentTitle(t8);
					builder.setStyle(bigTextStyle);

					notification = builder.build();

					detectBigViewIds(notification);

					String t10 = "10", t11 = "11", t12 = "12", t13 = "13", t14 = "14", t15 = "15", t16 = "16", t17 = "17", t18 = "18", t19 = "19";

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(t6);
					// The inbox sample's title "9" fills messageViewId.
					builder.setContentTitle("9");
					inboxStyle.setSummaryText(t5);
					String[] events = new String[] { t10, t11, t12, t13, t14, t15, t16, t17, t18, t19 };
					for (int i = 0; i < events.length; i++) {
						inboxStyle.addLine(events[i]);
					}
					builder.setStyle(inboxStyle);

					notification = builder.build();

					detectBigViewIds(notification);
				}
			}
		}
	}

	/**
	 * Requires bigContentView to be non-null. It inflates and fills that layout, then maps its ids
	 * into the same fields as the content view scan.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void detectBigViewIds(Notification notification) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup container = (ViewGroup) inflater.inflate(notification.bigContentView.getLayoutId(), null);

		notification.bigContentView.reapply(context, container);

		mapViewIds(container);
	}

	/**
	 * This goes recursively through the layout and writes the view ids of the named fields.
	 *
	 * @param container
	 *            the inflated layout to scan
	 */
	private void mapViewIds(ViewGroup container) {
		// Walks the tree depth first. Nested groups are recursed into, TextViews are matched by
		// exact marker text, and unmatched text is ignored. Any ImageView with a drawable sets
		// iconViewId, so the last one visited wins.
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof ViewGroup) {
				final ViewGroup group = (ViewGroup) child;

				mapViewIds(group);

			} else if (child instanceof TextView) {
				TextView tx = (TextView) child;
				String text = tx.getText().toString();
				int id = child.getId();

				if (text.equals("1")) {
					titleViewId = id;
				} else if (text.equals("2")) {
					textViewId = id;
				} else if (text.equals("3")) {
					infoViewId = id;
				} else if (text.equals("4")) {
					subTextViewId = id;
				} else if (text.equals("5")) {
					summaryViewId = id;
				} else if (text.equals("6")) {
					bigTitleViewId = id;
				} else if (text.equals("7")) {
					bigTextViewId = id;
				} else if (text.equals("8")) {
					contentTitleViewId = id;
				} else if (text.equals("9")) {
					messageViewId = id;
				} else if (text.equals("10")) {
					line1ViewId = id;
				} else if (text.equals("11")) {
					line2ViewId = id;
				} else if (text.equals("12")) {
					line3ViewId = id;
				} else if (text.equals("13")) {
					line4ViewId = id;
				} else if (text.equals("14")) {
					line5ViewId = id;
				} else if (text.equals("15")) {
					line6ViewId = id;
				} else if (text.equals("16")) {
					line7ViewId = id;
				} else if (text.equals("17")) {
					line8ViewId = id;
				} else if (text.equals("18")) {
					line9ViewId = id;
				} else if (text.equals("19")) {
					line10ViewId = id;
				}
			} else if (child instanceof ImageView) {
				ImageView img = (ImageView) child;

				if (img.getDrawable() != null) {
					iconViewId = child.getId();
				}
			}
		}
	}
}
