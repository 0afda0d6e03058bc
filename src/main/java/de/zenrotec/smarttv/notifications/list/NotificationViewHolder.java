package de.zenrotec.smarttv.notifications.list;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Views and cursor column indexes of one row of the notification history, kept in the row's tag
 */
public final class NotificationViewHolder {

	public TextView eventNameLabel;
	public TextView packageLabel;
	public TextView eventAfterLabel;
	public TextView timeStampView;

	public ImageButton logoButton;
	public ImageButton detailButton;

	public int idIndex;
	public int titleIndex;
	public int appIndex;
	public int logoIndex;
	public int imageIndex;
	public int contentIndex;
	public int tagIndex;
	public int packageIndex;
	public int timestampIndex;
	public int notifiedIndex;
	public int detailsIndex;
}
