/*
 * Fills the details description: the title from the record's subtitle, the subtitle from its
 * formatted timestamp, and the body from its text, leaving the views untouched when the item is
 * null.
 */
package de.zenrotec.smarttv.leanback;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import de.zenrotec.smarttv.server.model.NotificationRecord;

public final class NotificationTextPresenter extends AbstractDetailsDescriptionPresenter {
	@Override
	protected void onBindDescription(final AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, final Object item) {

		final NotificationRecord notification = (NotificationRecord) item;
		if (notification == null)
			return;
		viewHolder.getTitle().setText(notification.getSubtitle());
		viewHolder.getSubtitle().setText(notification.formatTimestamp(""));
		viewHolder.getBody().setText(notification.getText(false));
	}
}
