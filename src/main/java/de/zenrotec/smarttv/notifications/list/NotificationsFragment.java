/*
 * Hosts the notification list screen and keeps it in step with events from NotificationHelper.
 * onCreateView registers the fragment as a listener and builds the list with a
 * NotificationListAdapter; onDestroyView unregisters it. Events can be fired from worker threads,
 * so propertyChange moves each reaction onto the UI thread. SEND_MESSAGE and
 * REFRESH_NOTIFICATIONSSVIEW reload the adapter, and EMPTY_NOTIFICATIONS sets the empty view's
 * text.
 */
package de.zenrotec.smarttv.notifications.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class NotificationsFragment extends DreamFragment implements PropertyChangeListener {

	private View rootView;
	private NotificationListAdapter adapter;
	private ListView listView;
	public boolean hasScrolled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered here and removed in onDestroyView, so events reach the fragment only while
		// its views exist.
		NotificationHelper.getInstance().addListener(this);

		rootView = inflater.inflate(
				R.layout.fragment_notifications, container, false);

		listView = (ListView) rootView
				.findViewById(R.id.ListViewNotifications);

		// The empty mappings leave all row binding to the adapter's own bindView.
		String[] from = {};
		int[] to = { };

		adapter = new NotificationListAdapter(getActivity(),R.layout.listitem_notifications, null,from, to,0, getActivity(),this,listView);

		listView.setAdapter(adapter);

		TextView emptyView = (TextView) rootView.findViewById(R.id.textViewEmptyView);

		// The list shows the empty view only while the adapter has no rows.
		if (emptyView != null)
			listView.setEmptyView(emptyView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,  int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final String getFragmentTitle()
	{
		return mainActivity.getString(R.string.notifications);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("EMPTY_NOTIFICATIONS".equals(event.getPropertyName()))
		{
			mainActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					// Replaces the layout's default empty text once the load reports zero rows.
					TextView emptyView = (TextView) rootView.findViewById(R.id.textViewEmptyView);
					emptyView.setText(getMainActivity().getString(R.string.no_notifications_since_installation));
			    }
			});
		}

		if ("SEND_MESSAGE".equals(event.getPropertyName()))
		{
			mainActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	adapter.reload();
			    }
			});
		}

		if ("REFRESH_NOTIFICATIONSSVIEW".equals(event.getPropertyName()))
		{
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.reload();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		NotificationHelper.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
