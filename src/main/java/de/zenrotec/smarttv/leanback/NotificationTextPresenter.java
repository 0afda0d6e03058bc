package de.zenrotec.smarttv.leanback;

import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;

import de.zenrotec.smarttv.server.model.NotificationRecord;

public final class NotificationTextPresenter extends AbstractDetailsDescriptionPresenter {
	@Override
	public void a(final AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, final Object item) {

		final NotificationRecord notification = (NotificationRecord) item;
		if (notification == null)
			return;
		viewHolder.a.setText(notification.getSubtitle());
		viewHolder.b.setText(notification.formatTimestamp(""));
		viewHolder.c.setText(notification.getText(false));
	}
}
