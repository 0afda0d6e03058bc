/*
 * Holds one notification's content, display settings and images, with null-safe getters that
 * substitute empty strings. Several text getters strip one trailing newline from the stored field
 * itself. getText, getPreview and getSummary then cut the text to different lengths. Large images
 * are shrunk to fit 800 by 500 when set or read, and loadById rebuilds a record from the
 * notifications table.
 */
package de.zenrotec.smarttv.server.model;

import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import de.zenrotec.smarttv.leanback.NotificationCursorMapper;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class NotificationRecord {

	public static final class Action {

		public PendingIntent intent;

		public Bitmap icon;

		public String label;

		public int actionCode;

	}

	public String title;

	public String text;

	public String subtitle;

	public String info;

	public String key;

	private static int instanceCount;

	public Bitmap icon;

	public Bitmap thumbnail;

	private Bitmap largeImage;

	public String label;

	public Date date;

	public long createdAt;

	private boolean dismissed = false;

	private boolean hidden = false;

	public Action[] actions = null;

	/**
	 * Style 5 is the only value for which getText shortens the text.
	 */
	public int style = 0;

	public int level;

	public boolean expanded = false;

	public boolean autoCancel = false;

	public int colorValue;

	private boolean pinned = false;

	public int duration = 7;

	/**
	 * Selects the length limit returned by getTextLimit.
	 */
	public int size = 0;

	public boolean muted = false;

	public boolean silent;

	public int position;

	public int category;

	public int[] targetIds;

	public int priority;

	public boolean active;

	public boolean outdated;

	public int color = -1;

	public int fontSize = -1;

	public int colorTrans = -1;

	public boolean visible = false;

	/**
	 * Chooses which duplicate rule NotificationKey.matches applies to this record.
	 */
	public int type = NotificationDatabase.DuplicateMode.DEFAULT_STYLE;

	public int instanceNumber;

	public PendingIntent contentIntent;

	/**
	 * createdAt takes the construction time in milliseconds since the epoch, which formatTimestamp
	 * later renders.
	 */
	public NotificationRecord() {
		// The instance number is the count before this instance was created
		this.instanceNumber = NotificationRecord.instanceCount;
		NotificationRecord.instanceCount += 1;
		Date now = new Date();
		this.createdAt = now.getTime();
	}

	/**
	 * Returns the mapped record for the row whose _id equals id, or null when there is no row or
	 * any exception occurs; every cursor obtained is closed.
	 */
	public static NotificationRecord loadById(Integer id, Context context) {

		try {
			NotificationDatabase helper = NotificationHelper.init(context).getDatabaseHelper();
			String query = "_id = " + id;
			Cursor cur = helper.database.query("notifications", null, query, null, null, null, null);

			if (cur != null && !cur.isAfterLast()) {
				try {
					cur.moveToFirst();
					return NotificationCursorMapper.toNotification(cur);
				}
				finally {
					cur.close();
				}
			}
			else if (cur != null)
				cur.close();
		}
		catch (Exception e) {
		}

		return null;
	}

	public final String getTitle() {
		if (this.title == null) {
			return "";
		}
		return this.title;
	}

	/**
	 * With adjustLength and style 5, text longer than getTextLimit is cut to ten characters under
	 * the limit: at size 1 the limit is 25, so a 60-character text returns its first 15
	 * characters.
	 */
	public final String getText(boolean adjustLength) {
		if (this.text == null) {
			return "";
		}

		// Only one trailing newline is removed per call, and the field itself is rewritten, so
		// later getters and toString see the trimmed text.
		if (this.text.endsWith("\n")) {
			this.text = this.text.substring(0, this.text.length() - 1);
		}

		if (!adjustLength || this.style != 5 || this.text.length() <= this.getTextLimit()) {
			return this.text;
		}
		else {
			// Cut long texts to the size-dependent limit
			if (this.text.length() > 10) {
				return this.text.substring(0, this.getTextLimit() - 10);
			}
			else {
				return this.text.substring(0, this.getTextLimit());
			}
		}
	}

	public final String getPreview() {
		if (this.text == null) {
			return "";
		}

		if (this.text.endsWith("\n")) {
			this.text = this.text.substring(0, this.text.length() - 1);
		}

		// A 500-character text becomes its first 400 characters plus "...", 403 in all.
		if (this.text.length() > 400) {
			// Cut long texts to max 400 chars
			return this.text.substring(0, 400) + "...";
		}
		else {
			return this.text;
		}
	}

	public final String getSummary() {
		if (this.text == null) {
			return "";
		}

		if (this.text.endsWith("\n")) {
			this.text = this.text.substring(0, this.text.length() - 1);
		}

		// "Hello world!" has 12 characters, so it becomes "Hello worl...".
		if (this.text.length() > 10) {
			// Cut long texts to max 10 chars
			return this.text.substring(0, 10) + "...";
		}
		else {
			return this.text;
		}
	}

	public final String getSubtitle() {
		if (this.subtitle == null) {
			return "";
		}
		if (this.subtitle.endsWith("\n")) {
			this.subtitle = this.subtitle.substring(0, this.subtitle.length() - 1);
		}
		return this.subtitle;
	}

	public final String getInfo() {
		if (this.info == null) {
			return "";
		}
		return this.info;
	}

	public final String getLabel() {
		if (this.label == null) {
			return "";
		}
		return this.label;
	}

	/**
	 * Unlike the other getters, this stores the empty string back into key.
	 */
	public final String getKey() {
		if (this.key == null) {
			this.key = "";
		}
		return this.key;
	}

	/**
	 * Images wider than 800 or taller than 500 are replaced by a scaled copy that fits both
	 * limits; smaller ones are kept as given.
	 */
	public final void setImage(Bitmap image) {
		this.largeImage = image;
		if (this.largeImage != null && (this.largeImage.getWidth() > 800 || this.largeImage.getHeight() > 500)) {
			NotificationHelper.log("Resizing image");
			this.largeImage = this.getScaledImage(800, 500);
		}
	}

	/**
	 * Repeats the check from setImage, so the returned bitmap fits within 800 by 500.
	 */
	public final Bitmap getImage() {
		if (this.largeImage != null && (this.largeImage.getWidth() > 800 || this.largeImage.getHeight() > 500)) {
			NotificationHelper.log("Resizing image");
			this.largeImage = this.getScaledImage(800, 500);
		}
		return this.largeImage;
	}

	/**
	 * The getters return empty strings for null fields, so a null field equals an empty one, and
	 * each comparison also trims a trailing newline from both records.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final NotificationRecord other = (NotificationRecord) obj;
		if (this.getKey() == null ? other.getKey() != null : !this.getKey().equals(other.getKey())) {
			return false;
		}
		if (this.getSubtitle() == null ? other.getSubtitle() != null : !this.getSubtitle().equals(other.getSubtitle())) {
			return false;
		}
		if (this.getText(false) == null ? other.getText(false) != null : !this.getText(false).equals(other.getText(false))) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same three getters as equals, so equal records produce equal hashes.
	 */
	@Override
	public final int hashCode() {
		int hash = 3;
		hash = (53 * hash) + (this.getKey() != null ? this.getKey().hashCode() : 0);
		hash = (53 * hash) + (this.getSubtitle() != null ? this.getSubtitle().hashCode() : 0);
		hash = (53 * hash) + (this.getText(false) != null ? this.getText(false).hashCode() : 0);
		return hash;
	}

	/**
	 * Formats createdAt as day.month. hour:minute in the default locale and time zone, then
	 * appends suffix; a createdAt of 0 or a formatting failure gives an empty string.
	 */
	public final String formatTimestamp(String suffix) {
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. HH:mm");

		try {
			if (this.createdAt != 0) {
				return sdf.format(new Date(this.createdAt)) + suffix;
			}
		}
		catch (Exception e) {
		}

		return "";
	}

	@Override
	public final String toString() {
		return this.instanceNumber + "/" + this.category + "/" + this.title + "/" + this.text + "/" + this.subtitle + "/" + this.info + "/" + this.key + "/" + this.icon + "/" + this.thumbnail + "/" + this.createdAt + "/" + this.label + "/" + this.dismissed;
	}

	/**
	 * Size 1 maps to 25, 2 to 30, 3 to 45 and 4 to 50; any other size, including the default 0,
	 * maps to 40.
	 */
	public final int getTextLimit() {
		return this.size == 1 ? 25 : this.size == 2 ? 30 : this.size == 3 ? 45 : this.size == 4 ? 50 : 40;
	}

	/**
	 * Scales the icon so its longer side equals size, keeping the aspect ratio; a 64x32 icon at
	 * size 48 gets the factor 0.75 and becomes 48x24, while smaller icons are enlarged.
	 */
	public final Bitmap getScaledIcon(int size) {
		if (this.icon != null) {
			final float scaleFactor = Math.min(((float) size) / this.icon.getWidth(), ((float) size) / this.icon.getHeight());
			final int targetWidth = Math.round(this.icon.getWidth() * scaleFactor);
			final int targetHeight = Math.round(this.icon.getHeight() * scaleFactor);
			return Bitmap.createScaledBitmap(this.icon, targetWidth, targetHeight, true);
		}
		else {
			return null;
		}
	}

	public final Bitmap getScaledImage(int width, int height) {
		if (this.largeImage != null) {

			// This first pass fits the image in a width-by-width square, and it can enlarge small
			// images: 400x200 at width 800 becomes 800x400.
			float scaleFactor = Math.min(((float) width) / this.largeImage.getWidth(), ((float) width) / this.largeImage.getHeight());
			int targetWidth = Math.round(this.largeImage.getWidth() * scaleFactor);
			int targetHeight = Math.round(this.largeImage.getHeight() * scaleFactor);

			// A result still taller than height is refitted: 1000x2000 first becomes 400x800, then
			// the factor min(0.25, 0.8) gives 250x500.
			if (height > 0 && targetHeight > height) {
				scaleFactor = Math.min(((float) height) / this.largeImage.getHeight(), ((float) width) / this.largeImage.getWidth());
				targetWidth = Math.round(this.largeImage.getWidth() * scaleFactor);
				targetHeight = Math.round(this.largeImage.getHeight() * scaleFactor);
			}

			return Bitmap.createScaledBitmap(this.largeImage, targetWidth, targetHeight, true);
		}
		else {
			return null;
		}
	}

}
