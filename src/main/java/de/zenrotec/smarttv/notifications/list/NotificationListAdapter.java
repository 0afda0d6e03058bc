/*
 * Shows stored notifications in a list and opens a detail screen for a tapped row. The adapter
 * starts with no cursor; LoadCursorTask queries the database on a worker thread and passes the
 * result back through updateCursor on the UI thread. updateCursor swaps the cursor in and fires
 * EMPTY_NOTIFICATIONS when nothing came back. bindView fills each row from the cursor, builds a
 * NotificationRecord from the same row, and wires clicks to showDetail, which replaces the
 * fragment container with a NotificationDetailFragment. reload repeats the load after the data
 * changes.
 */
package de.zenrotec.smarttv.notifications.list;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;
import de.zenrotec.smarttv.notifications.fragments.NotificationDetailFragment;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NotificationListAdapter extends SimpleCursorAdapter {

	private Context context;
	private final Activity activity;
	private final DreamFragment fragment;
	private ListView listView;
	private boolean loaded = false;

	public NotificationListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, Activity activity, DreamFragment fragment, ListView listView) {
		// The layout and cursor arguments are not passed on: the super call always uses
		// listitem_notifications and starts with no cursor, so the list stays empty until
		// LoadCursorTask delivers one.
		super(context, R.layout.listitem_notifications, null, from, to, 0);


		// Kept so that reload can start a new LoadCursorTask with the same context.
		this.context = context;
		this.fragment = fragment;
		this.activity = activity;
		this.listView = listView;

		LoadCursorTask loadCursorTask = new LoadCursorTask(this, context);

		// Pool with no core threads and at most two, whose idle threads end after one minute, and
		// a fair queue for two waiting tasks. Only this first load uses it; reload goes through
		// AsyncTask's default executor.
		final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 2, 1, TimeUnit.MINUTES, new ArrayBlockingQueue(2, true));
		loadCursorTask.executeOnExecutor(pool);
	}

	@Override
	public final void bindView(final View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		NotificationViewHolder holder;

		// Column indexes and views are looked up once and cached in the view's tag
		if (view.getTag() == null) {

			holder = new NotificationViewHolder();
			holder.eventNameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			holder.packageLabel = (TextView) view.findViewById(R.id.packageLabel);
			holder.eventAfterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
			holder.timeStampView = (TextView) view.findViewById(R.id.timeStamp);

			// The cached indexes are reused for every later cursor bound into this view, so each
			// cursor given to the adapter must have its columns in the same order; a missing
			// column makes getColumnIndexOrThrow throw IllegalArgumentException.
			holder.idIndex = cursor.getColumnIndexOrThrow("_id");
			holder.titleIndex = cursor.getColumnIndexOrThrow("title");
			holder.appIndex = cursor.getColumnIndexOrThrow("app");
			holder.logoButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			holder.logoIndex = cursor.getColumnIndexOrThrow("logo");
			holder.imageIndex = cursor.getColumnIndexOrThrow("image");
			holder.contentIndex = cursor.getColumnIndexOrThrow("content");
			holder.tagIndex = cursor.getColumnIndexOrThrow("tag");
			holder.packageIndex = cursor.getColumnIndexOrThrow("package");
			holder.timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
			holder.notifiedIndex = cursor.getColumnIndexOrThrow("notified");
			holder.detailsIndex = cursor.getColumnIndexOrThrow("details");
			holder.detailButton = (ImageButton) view.findViewById(R.id.imageButtonDetail);

			view.setTag(holder);
		} else {
			holder = (NotificationViewHolder) view.getTag();
		}

		// The app column goes to the event name label and the title column to the package label; a
		// null value shows as empty text.
		final String newPackage = cursor.getString(holder.appIndex);
		final String label = cursor.getString(holder.titleIndex);

		holder.eventNameLabel.setText(newPackage != null ? newPackage : "");
		holder.packageLabel.setText(label != null ? label : "");

		try
		{
			// A notified value of exactly 1 appends " OK" to the shown time; any other value adds
			// nothing.
			boolean notified = cursor.getInt(holder.notifiedIndex) == 1;

			String status = "";

			if (notified)
				status = " OK";

			// The stored timestamp is parsed with the database timestamp pattern and formatted
			// again with the German date format. If it does not match the pattern, the
			// ParseException skips the update and the label keeps its previous text.
			String germanTimestamp = NotificationDatabase.getGermanDateFormat().format(org.apache.commons.lang3.time.DateUtils
					.parseDate(cursor.getString(holder.timestampIndex), NotificationDatabase.getTimestampFormat().getPattern())) + status;
			holder.timeStampView.setText(germanTimestamp);
		}
		catch (ParseException pe)
		{
			// Do nothing
		}

		String summary = cursor.getString(holder.detailsIndex);

		holder.eventAfterLabel.setText(summary);

		final NotificationRecord notification = new NotificationRecord();

		// The logo blob is preferred. A null or empty logo falls back to the image blob, and when
		// both are empty the logo button is hidden.
		byte[] bitmapdata = cursor.getBlob(holder.logoIndex);

		if (bitmapdata == null || bitmapdata.length == 0)
			bitmapdata = cursor.getBlob(holder.imageIndex);

		Bitmap bitmap = null;

		if (bitmapdata != null && bitmapdata.length >0)
		{
			ByteArrayInputStream bris = new ByteArrayInputStream(bitmapdata);
			// BitmapFactory returns null for bytes it cannot decode, which leaves the button
			// visible with no image.
			bitmap = BitmapFactory.decodeStream(bris);
			holder.logoButton.setImageBitmap(bitmap);
			holder.logoButton.setVisibility(View.VISIBLE);
			notification.icon = bitmap;
		}
		else
			holder.logoButton.setVisibility(View.GONE);

		// The record maps columns onto differently named fields: title to subtitle, app to key,
		// details to text, content to info, package to label, tag to title, and the row _id to
		// priority. showDetail hands this record to the detail screen.
		notification.subtitle = cursor.getString(holder.titleIndex);
		notification.key = cursor.getString(holder.appIndex);
		notification.text = cursor.getString(holder.detailsIndex);
		notification.info = cursor.getString(holder.contentIndex);
		notification.label = cursor.getString(holder.packageIndex);
		notification.title = cursor.getString(holder.tagIndex);
		notification.icon = bitmap;
		cursor.getString(holder.timestampIndex);
		notification.priority = cursor.getInt(holder.idIndex);

		// Listeners are set again on every bind, so a recycled row view always opens the record of
		// the row it currently shows. The logo, the detail button and the whole row all do the
		// same thing.
		holder.logoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDetail(notification);
			}
		});

		holder.detailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDetail(notification);
			}
		});

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDetail(notification);
			}
		});
	}

	/**
	 * Turns off the drawer indicator, then swaps in a new detail fragment tagged DETAIL. The
	 * record is stored both on the fragment instance and in the static sharedNotification, and the
	 * fragment is published in MainActivity.detailFragment.
	 */
	protected final void showDetail(NotificationRecord notification)
	{
		try
		{
			DreamFragment.getMainActivity().mDrawerToggle.setDrawerIndicatorEnabled(false);

			if (listView != null)
				listView.getId();

			FragmentTransaction transaction = DreamFragment.getMainActivity().getFragmentManager().beginTransaction();
			DreamFragment.getMainActivity().getFragmentManager().findFragmentByTag("DETAIL");

			NotificationDetailFragment detailFragment = new NotificationDetailFragment();
			NotificationDetailFragment.sharedNotification = notification;
			detailFragment.notification = notification;
			MainActivity.detailFragment = detailFragment;

			transaction.replace(R.id.fragmentContainer, detailFragment, "DETAIL");
			// Adding the transaction to the back stack lets Back return to the list.
			transaction.addToBackStack(null);
			transaction.commit();

			// Rebuilds the options menu so it matches the detail screen.
			DreamFragment.getMainActivity().invalidateOptionsMenu();
		}
		catch (Exception e)
		{
			// Any exception while switching screens is only logged.
			NotificationHelper.log("ERROR: DreamFragment.showDetailViewNotifications " + e.getMessage());
		}
	}

	/**
	 * changeCursor closes the previous cursor. Exceptions from the swap are swallowed and the
	 * count check still runs. A null cursor counts as zero, so a missing database also fires
	 * EMPTY_NOTIFICATIONS, which NotificationsFragment turns into its no-notifications text.
	 */
	public final void updateCursor(Cursor newCursor)
	{
		try
		{
			changeCursor(newCursor);
		}
		catch (Exception e)
		{

		}

		int count = newCursor != null ? newCursor.getCount() : 0;

		NotificationHelper.log("Count: " + count);

		if (count == 0)
			NotificationHelper.getInstance().firePropertyChange("EMPTY_NOTIFICATIONS", null);
	}

	/**
	 * Each call starts a fresh task because an AsyncTask can run only once. execute uses
	 * AsyncTask's default executor, unlike the constructor's pool.
	 */
	public final void reload() {
		final LoadCursorTask loadCursorTask = new LoadCursorTask(this, context);

		loadCursorTask.execute();
	}

	/**
	 * The query runs in doInBackground, off the UI thread. The cursor is kept in a field until
	 * onPostExecute, which runs on the UI thread, where the adapter may be changed.
	 */
	static final class LoadCursorTask extends AsyncTask<Object,Object,Object> {

		private NotificationListAdapter adapter;
		private Cursor cursor;

		private final Context context;

		private LoadCursorTask(NotificationListAdapter adapter, Context context){
			this.context = context;
			this.adapter = adapter;
		}

		@Override
		protected void onPostExecute(final Object ignore){
			this.adapter.updateCursor(cursor);
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Object doInBackground(final Object... args) {
			// Without a database helper the cursor stays null and the adapter reports an empty
			// list.
			if (NotificationHelper.getInstance().getDatabaseHelper() != null) {

				NotificationHelper.log("NotificationListViewAdapter Start Cursor");
				cursor = NotificationHelper.getInstance().getDatabaseHelper().queryNotifications();
				NotificationHelper.log("NotificationListViewAdapter End Cursor");
			}
			return null;
		}
	}
}
