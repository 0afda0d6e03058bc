/*
 * Holds notification display settings for one scope and resolves each one against stored
 * preferences. Each per-config setting uses 0 to mean unset and otherwise holds the chosen value
 * plus one. A getter returns the global preference when the scope is GLOBAL or the field is 0.
 * Otherwise it returns the phone or SMS preference for those scopes, or the field minus one for
 * any other scope. The setters map null to 0, setKind derives a default kind from the scope, and
 * getIconBitmap turns the icon drawable into a bitmap fitted to 96 pixels.
 */
package de.zenrotec.smarttv.server.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.zenrotec.smarttv.notifications.PreferencesHelper;

public final class NotificationConfig {

	public String packageName = "";

	public String name;

	public Drawable icon;

	public String scope;

	public Intent intent;

	public int appType = 0;

	public int placeholder = 0;

	/**
	 * Nonzero by default, so a config with any other scope resolves to 7 - 1 = 6 until setDuration
	 * changes it; the preference fallbacks default to "7" instead.
	 */
	public Integer duration = 7;

	public Integer color = 0;

	public Integer colorTrans = 0;

	public Integer interaction = 0;

	public Integer fontSize = 0;

	public Integer kind = null;

	public Integer position = 0;

	/**
	 * Returns null without an icon; any bitmap not exactly 96 by 96 is rescaled, so a 48x48 icon
	 * is enlarged to 96x96 and a 192x128 one shrunk to 96x64.
	 */
	public final Bitmap getIconBitmap() {
		if (icon != null) {
			Bitmap b = NotificationConfig.drawableToBitmap(icon);
			if (b != null && (b.getWidth() != 96 || b.getHeight() != 96)) {
				b = NotificationConfig.scaleBitmap(b, 96);
			}

			return b;
		}

		return null;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new ARGB_8888
	 * bitmap of its intrinsic size, with bounds covering the whole canvas so it fills it.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return b;
	}

	private static Bitmap scaleBitmap(Bitmap bitmap, int size) {
		try {
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final float scaleWidth = 96.0F / width;
			final float scaleHeight = 96.0F / height;
			// Taking the smaller ratio keeps the aspect ratio and fits both sides within 96: for
			// 192x128 the ratios are 0.5 and 0.75, so 0.5 gives 96x64.
			final float scaleFactor = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;
			final Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			// Non-positive sizes return the input unchanged, and any exception while scaling also
			// falls through to return the unscaled input.
			if (width <= 0 || height <= 0) {
				return bitmap;
			}
			final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			BitmapDrawable bmd = new BitmapDrawable(result);
			result.getWidth();
			result.getHeight();

			return bmd.getBitmap();
		}
		catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * Scope strings are compared case-sensitively, so "global" is not treated as GLOBAL.
	 */
	public final boolean isGlobal() {
		return "GLOBAL".equals(this.scope);
	}

	public final boolean isPhone() {
		return "PHONE".equals(this.scope);
	}

	public final boolean isSms() {
		return "SMS".equals(this.scope);
	}

	public final int getAppType() {
		// A phone or SMS scope reaches its own preference only when the field is nonzero, because
		// a 0 field already selects the global key; a stored string that is not a decimal integer
		// makes Integer.valueOf throw NumberFormatException.
		if (this.isGlobal() || this.appType == 0) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"global_apptype", "0"));
		}
		else if (this.isPhone()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"phone_apptype", "0"));
		}
		else if (this.isSms()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"sms_apptype", "0"));
		}

		// The stored value is offset by one so that 0 can mean unset: a field of 3 yields 2.
		return this.appType - 1;
	}

	public final int getDuration() {
		if (this.isGlobal() || this.duration == 0) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"global_duration", "7"));
		}
		else if (this.isPhone()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"phone_duration", "7"));
		}
		else if (this.isSms()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"sms_duration", "7"));
		}

		return this.duration - 1;
	}

	public final int getColor() {
		if (this.isGlobal() || this.color == 0) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString("global_color", "0"));
		}
		else if (this.isPhone()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"phone_color", "0"));
		}
		else if (this.isSms()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"sms_color", "0"));
		}

		return this.color - 1;
	}

	public final int getColorTrans() {
		if (this.isGlobal() || this.colorTrans == 0) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"global_color_trans", "0"));
		}
		else if (this.isPhone()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"phone_color_trans", "0"));
		}
		else if (this.isSms()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"sms_color_trans", "0"));
		}

		return this.colorTrans - 1;
	}

	/**
	 * Null becomes 0, which sends getDuration to the global preference; setPosition,
	 * setInteraction, setColor and setColorTrans follow the same rule.
	 */
	public final void setDuration(Integer duration) {
		if (duration == null) {
			this.duration = 0;
		}
		else {
			this.duration = duration;
		}
	}

	public final int getPosition() {
		if (this.isGlobal() || this.position == 0) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"global_position", "0"));
		}
		else if (this.isPhone()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"phone_position", "0"));
		}
		else if (this.isSms()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"sms_position", "0"));
		}

		return this.position - 1;
	}

	public final void setPosition(Integer position) {
		if (position == null) {
			this.position = 0;
		}
		else {
			this.position = position;
		}
	}

	public final void setInteraction(Integer interaction) {
		if (interaction == null) {
			this.interaction = 0;
		}
		else {
			this.interaction = interaction;
		}
	}

	@SuppressWarnings("boxing")
	public final int getInteraction() {
		if (this.isGlobal() || this.interaction == 0) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"global_interaction", "0"));
		}
		else if (this.isPhone()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"phone_interaction", "0"));
		}
		else if (this.isSms()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"sms_interaction", "0"));
		}

		return this.interaction - 1;
	}

	@SuppressWarnings("boxing")
	public final int getFontSize() {
		if (this.isGlobal() || this.fontSize == 0) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString(
					"global_fontsize", "0"));
		}
		else if (this.isPhone()) {
			return Integer
					.valueOf(PreferencesHelper.getInstance().getString("phone_fontsize", "0"));
		}
		else if (this.isSms()) {
			return Integer.valueOf(PreferencesHelper.getInstance().getString("sms_fontsize", "0"));
		}

		return this.fontSize - 1;
	}

	public final void setColor(Integer color) {
		if (color == null) {
			this.color = 0;
		}
		else {
			this.color = color;
		}
	}

	public final void setColorTrans(Integer colorTrans) {
		if (colorTrans == null) {
			this.colorTrans = 0;
		}
		else {
			this.colorTrans = colorTrans;
		}
	}

	/**
	 * Null or 0 picks a default from the scope: a case-insensitive match on the first package
	 * string gives 3, on the second gives 2, and anything else, including a null scope, gives 1.
	 */
	public final void setKind(Integer kind) {
		if (kind == null || kind == 0) {
			if ("com.ringapp".equalsIgnoreCase(this.scope)) {
				this.kind = 3;
			}
			else if ("com.whatsapp".equalsIgnoreCase(this.scope)) {
				this.kind = 2;
			}
			else {
				this.kind = 1;
			}
		}
		else {
			this.kind = kind;
		}
	}

}
