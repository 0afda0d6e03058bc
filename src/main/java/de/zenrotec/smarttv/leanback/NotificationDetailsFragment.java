package de.zenrotec.smarttv.leanback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.DetailsFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.DetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.DetailsOverviewSharedElementHelper;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityCompat;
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

		backgroundManager = BackgroundManager.a(getActivity());
		backgroundManager.a(getActivity().getWindow());
		backgroundDrawable = getResources().getDrawable(R.drawable.ic_action_globe);
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		notification = NotificationRecord.loadById(getActivity().getIntent().getIntExtra("notification", 0), getActivity());

		if (notification == null)
			if (NotificationWindow.shownNotification != null)
				notification = NotificationWindow.shownNotification;

		if (notification != null) {
			presenterSelector = new ClassPresenterSelector();
			rowsAdapter = new ArrayObjectAdapter(presenterSelector);
			a(rowsAdapter);

			final DetailsOverviewRow row1 = new DetailsOverviewRow(notification);
			row1.a(false);

			if (notification.getImage() != null)
				row1.a(getActivity(), notification.getImage());
			else if (notification.icon != null)
				row1.a(getActivity(), notification.icon);
			else
				row1.a(getResources().getDrawable(R.drawable.ic_launcher));

			rowsAdapter.a(row1);

			final DetailsOverviewRowPresenter detailsPresenter = new DetailsOverviewRowPresenter(new NotificationTextPresenter());
			detailsPresenter.c_3 = getResources().getColor(R.color.selected_background);
			detailsPresenter.d_3 = true;
			detailsPresenter.e_3 = true;

			// Shared element transition for the "hero" image
			final Activity activity = getActivity();
			if (detailsPresenter.f == null)
				detailsPresenter.f = new DetailsOverviewSharedElementHelper();
			final DetailsOverviewSharedElementHelper sharedElementHelper = detailsPresenter.f;
			if (activity == null && !TextUtils.isEmpty("hero") || activity != null && TextUtils.isEmpty("hero"))
				throw new IllegalArgumentException();
			if (activity != sharedElementHelper.b_3 || !TextUtils.equals("hero", sharedElementHelper.d)) {
				if (sharedElementHelper.b_3 != null)
					ActivityCompat.setEnterSharedElementCallback(sharedElementHelper.b_3, null);
				sharedElementHelper.b_3 = activity;
				sharedElementHelper.d = "hero";
				ActivityCompat.setEnterSharedElementCallback(sharedElementHelper.b_3, sharedElementHelper);
				ActivityCompat.postponeEnterTransition(sharedElementHelper.b_3);
				new Handler().postDelayed(new DetailsOverviewSharedElementHelper.a(sharedElementHelper), 5000L);
			}

			presenterSelector.a(DetailsOverviewRow.class, detailsPresenter);

			presenterSelector.a(ListRow.class, new ListRowPresenter());

			final NoOpListener listener = new NoOpListener();
			if (T != listener) {
				T = listener;
				if (P != null)
					P.a(listener);
			}
		} else
			startActivity(new Intent(getActivity(), MainActivityLeanBack.class));

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	final class NoOpListener implements OnItemViewClickedListener {

		@Override
		public void a(final Presenter.ViewHolder itemViewHolder, final Object item, final RowPresenter.ViewHolder rowViewHolder, final Object row) {
		}
	}

}
