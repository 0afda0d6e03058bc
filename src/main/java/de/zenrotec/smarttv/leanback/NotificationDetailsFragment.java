/*
 * Details screen for one notification. onCreate loads the record by the id in the launching
 * intent, falling back to NotificationWindow.shownNotification, and builds one DetailsOverviewRow
 * that shows the record's image and, through NotificationTextPresenter, its texts. The row
 * presenter joins the "hero" shared element transition started from MainFragment's card click.
 * When no record is found it starts MainActivityLeanBack instead and sets no adapter.
 */
package de.zenrotec.smarttv.leanback;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.DetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.zenrotec.smarttv.server.service.NotificationWindow;

/*
 * Details screen showing a single notification.
 */
public class NotificationDetailsFragment extends DetailsFragment {

	private ArrayObjectAdapter		 rowsAdapter;
	private ClassPresenterSelector						 presenterSelector;
	private BackgroundManager				backgroundManager;

	private Drawable							backgroundDrawable;

	private DisplayMetrics						displayMetrics;

	private NotificationRecord notification;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		backgroundManager = BackgroundManager.getInstance(getActivity());
		backgroundManager.attach(getActivity().getWindow());
		backgroundDrawable = getResources().getDrawable(R.drawable.ic_action_globe);
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// A missing extra yields id 0.
		notification = NotificationRecord.loadById(getActivity().getIntent().getIntExtra("notification", 0), getActivity());

		// Falls back to the notification currently shown by NotificationWindow when loading by id
		// finds nothing.
		if (notification == null)
			if (NotificationWindow.shownNotification != null)
				notification = NotificationWindow.shownNotification;

		if (notification != null) {
			presenterSelector = new ClassPresenterSelector();
			rowsAdapter = new ArrayObjectAdapter(presenterSelector);
			setAdapter(rowsAdapter);

			final DetailsOverviewRow overviewRow = new DetailsOverviewRow(notification);
			// Small icons keep their own size and are not stretched to fill the image area.
			overviewRow.setImageScaleUpAllowed(false);

			// Image priority is the same as on the cards: the record's image, then its icon, but
			// here the launcher icon replaces an empty image.
			if (notification.getImage() != null)
				overviewRow.setImageBitmap(getActivity(), notification.getImage());
			else if (notification.icon != null)
				overviewRow.setImageBitmap(getActivity(), notification.icon);
			else
				overviewRow.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));

			rowsAdapter.add(overviewRow);

			final DetailsOverviewRowPresenter detailsPresenter = new DetailsOverviewRowPresenter(new NotificationTextPresenter());
			detailsPresenter.setBackgroundColor(getResources().getColor(R.color.selected_background));
			detailsPresenter.setStyleLarge(true);

			// Shared element transition for the "hero" image
			detailsPresenter.setSharedElementEnterTransition(getActivity(), "hero");

			presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);

			presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

			setOnItemViewClickedListener(new NoOpListener());
		} else
			startActivity(new Intent(getActivity(), MainActivityLeanBack.class));

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clicks on the details screen do nothing.
	 */
	final class NoOpListener implements OnItemViewClickedListener {

		@Override
		public void onItemClicked(final Presenter.ViewHolder itemViewHolder, final Object item, final RowPresenter.ViewHolder rowViewHolder, final Row row) {
		}
	}

}
