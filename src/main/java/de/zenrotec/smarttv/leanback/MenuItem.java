package de.zenrotec.smarttv.leanback;

import android.graphics.drawable.Drawable;

/**
 * An entry of the "Info" row: a card with a title, a text and an image that starts an action.
 */
public final class MenuItem {
	public final String title;
	public final String contentText;
	public final String subtitle;
	public final Drawable image;
	public final String action;

	/**
	 * Stores the references as given. None of them is checked for null.
	 */
	public MenuItem(String title, String contentText, String subtitle, Drawable image, String action) {
		this.title = title;
		this.contentText = contentText;
		this.subtitle = subtitle;
		this.image = image;
		this.action = action;
	}
}
