package de.zenrotec.smarttv.leanback;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SearchOrbView;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.dialog.SettingsDialog;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferenceHelper;
import de.zenrotec.smarttv.server.AboutActivity;
import de.zenrotec.smarttv.server.MainActivityServer;
import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.psdev.licensesdialog.b$1;
import de.psdev.licensesdialog.b$2;
import de.psdev.licensesdialog.b$3;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@TargetApi(16)
public class MainFragment extends BrowseFragment implements PropertyChangeListener {

	private ArrayObjectAdapter		 rowsAdapter;
	private Drawable							backgroundDrawable;
	private DisplayMetrics						displayMetrics;
	private BackgroundManager				backgroundManager;
	private final Handler handler = new Handler();
	private static boolean pendingRefresh = false;
	private static int selectedIndex = -1;

	public MainFragment() {
		// Necessary empty constructor
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		Log.i(MainFragment.class.getSimpleName(), "onCreate");
		super.onActivityCreated(savedInstanceState);

		// Initialize notifier
		NotificationHelper.getInstance().addListener(this);

		backgroundManager = BackgroundManager.a(getHostActivity());
		backgroundManager.a(getHostActivity().getWindow());
		backgroundDrawable = getHostActivity().getResources().getDrawable(R.drawable.default_background);
		displayMetrics = new DisplayMetrics();
		getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		a(getHostActivity().getString(R.string.app_name));
		c(1);

		// Brand and search orb colors
		I = true;
		F = getHostActivity().getResources().getColor(R.color.app_primary);
		G = true;
		if (B != null)
			B.b(F);
		final int color = getHostActivity().getResources().getColor(R.color.search_opaque);
		s = new SearchOrbView.Colors(color);
		t = true;
		if (r != null)
			r.a(s);

		refreshRows();
		pendingRefresh = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!MainFragment.pendingRefresh)
			this.refreshRows();
		MainFragment.pendingRefresh = false;
	}

	final public void refreshRows() {
		buildRows(false);
		setupListeners();
	}

	@Override
	public void onDestroy() {
		// Remove notifier
		NotificationHelper.getInstance().removeListener(this);
		super.onDestroy();
	}

	private void buildRows(boolean clear) {
		if (getHostActivity() != null) {
			rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

			final Presenter cardPresenter = new CardPresenter(getHostActivity());
			final HeaderItem gridHeader = new HeaderItem(0, getHostActivity().getString(R.string.menu_notifications));
			final NotificationsLoader gridRowAdapter = new NotificationsLoader(cardPresenter, getHostActivity());
			rowsAdapter.a(new ListRow(gridHeader, gridRowAdapter));

			final HeaderItem gridHeader2 = new HeaderItem(1, getHostActivity().getString(R.string.menu_info));
			final NotificationCardPresenter presenter = new NotificationCardPresenter(getHostActivity());
			final ArrayObjectAdapter gridRowAdapter2 = new ArrayObjectAdapter(presenter);

			gridRowAdapter2.a(new MenuItem2(getHostActivity().getString(R.string.menu_about_title), "", getHostActivity().getString(R.string.menu_about), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_info_large), "ABOUT"));
			gridRowAdapter2.a(new MenuItem2(getHostActivity().getString(R.string.menu_licenses_title), "", getHostActivity().getString(R.string.menu_licenses), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_license_larg), "LICENSE"));
			gridRowAdapter2.a(new MenuItem2(getHostActivity().getString(R.string.datapolicy_menu_title1), "", getHostActivity().getString(R.string.datapolicy_menu_title2), getHostActivity()
					.getResources().getDrawable(R.drawable.ic_license_larg), "DATAPOLICY"));

			gridRowAdapter2.a(new MenuItem2(getHostActivity().getString(R.string.menu_setup_title), "", getHostActivity().getString(R.string.menu_setup), getHostActivity().getResources().getDrawable(
					R.drawable.ic_settings_applications_large), "SETTINGS"));

			gridRowAdapter2.a(new MenuItem2(getHostActivity().getString(R.string.clear_messages_title), "", getHostActivity().getString(R.string.clear_messages), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_delete_profile_large), "CLEAR"));

			gridRowAdapter2.a(new MenuItem2(getHostActivity().getString(R.string.menu_installation_title), "", getHostActivity().getString(R.string.menu_installation), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_check_circle_large), "SETUP"));

			rowsAdapter.a(new ListRow(gridHeader2, gridRowAdapter2));
			a(rowsAdapter);
		}
	}

	private void setupListeners() {
		// Setup listener
		a(new ItemClickListener());

		// empty listener
		M = new NoOpListener();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("NOTIFICATION_ADDED".equals(evt.getPropertyName())) {
			try {
				getHostActivity().runOnUiThread(new Runnable() {
					public void run() {
						MainFragment.this.refreshRows();
					}
				});
			} catch (Exception ignored) {
			}
		} else if ("NO_NOTIFICATIONS".equals(evt.getPropertyName())) {
			if (PreferenceHelper.init(getHostActivity()).getBoolean("setupStarted", false) == false) {
				PreferenceHelper.init(getHostActivity()).putBoolean("setupStarted", true);
				startActivity(new Intent(getHostActivity(), MainActivityServer.class));
			}
		}

	}

	public final Activity getHostActivity() {
		if (getActivity() != null)
			return getActivity();
		else if (NotificationHelper.getActivity() != null)
			return NotificationHelper.getActivity();
		else
			return null;
	}

	final class ItemClickListener implements OnItemViewClickedListener {
		@Override
		public void a(Presenter.ViewHolder view, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {

			if (item instanceof NotificationRecord) {
				// Selected a notification
				final NotificationRecord notification = (NotificationRecord) item;
				Log.d(MainFragment.class.getSimpleName(), "Item: " + item.toString());

				Intent intent = new Intent(getHostActivity(), DetailsActivity.class);
				intent.putExtra("notification", Integer.valueOf(notification.category));

				Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getHostActivity(), ((CustomCardView) view.s).getMainImageView(), "hero").toBundle();

				getHostActivity().startActivity(intent, bundle);
			}// Selected an entry from the "Info" row
			else if (item instanceof MenuItem2) {
				final MenuItem2 menuItem = (MenuItem2) item;
				if ("ABOUT".equals(menuItem.action)) {
					startActivity(new Intent(getHostActivity(), AboutActivity.class));
				} else if ("LICENSE".equals(menuItem.action)) {
					showLicenses(getHostActivity());
				} else if ("DATAPOLICY".equals(menuItem.action)) {
					final DataPolicyDialogFragment dataPolicyDialogFragment = new DataPolicyDialogFragment();
					dataPolicyDialogFragment.hostActivity = getHostActivity();
					try {
						dataPolicyDialogFragment.show(getFragmentManager(), "fragment_dialog02");
					} catch (Exception localException) {
						return;
					}
				} else if ("SETUP".equals(menuItem.action)) {
					startActivity(new Intent(getHostActivity(), MainActivityServer.class));
				} else if ("CLEAR".equals(menuItem.action)) {
					NotificationHelper.init(getHostActivity()).getDatabaseHelper().deleteAllNotifications();
					MainFragment.this.buildRows(true);
					MainFragment.this.setupListeners();
				} else if ("SETTINGS".equals(menuItem.action)) {
					final SettingsDialog settingsDialog = new SettingsDialog();
					settingsDialog.hostActivity = getHostActivity();
					try {
						settingsDialog.show(getFragmentManager(), "fragment_dialog02");
					} catch (Exception localException) {
						// Ignore
					}
				}
			}
		}
	}

	// Item selection listener that does nothing
	final class NoOpListener implements OnItemViewSelectedListener {

		@Override
		public void a(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
		}
	}

	public static void showLicenses(final Activity host) {
		final Notices notices = new Notices();

		notices.a(new Notice("Apache Commons Lang", "", "Copyright 2001-2016 The Apache Software Foundation", new de.psdev.licensesdialog.a.a()));
		notices.a(new Notice("Apache Commons Net", "", "Copyright 2001-2016 The Apache Software Foundation", new de.psdev.licensesdialog.a.a()));
		notices.a(new Notice("material-intro", "", "Copyright 2001-2015 The Apache Software Foundation", new de.psdev.licensesdialog.a.a()));
		notices.a(new Notice("Standout", "", "Copyright 2012 by Chris Holm", new de.psdev.licensesdialog.a.m()));
		notices.a(new Notice("NanoHttpd", "", "", new de.psdev.licensesdialog.a.l() {
			@Override
			public final String a(final Context ctx) {
				return a(ctx, de.zenrotec.firenotifications.google.R.raw.nanohttp_license);
			}

			@Override
			public final String b(final Context ctx) {
				return a(ctx, de.zenrotec.firenotifications.google.R.raw.nanohttp_license);
			}

			@Override
			public final String a() {
				return "NanoHttpd";
			}
		}));

		final de.psdev.licensesdialog.b.a dialogBuilder = new de.psdev.licensesdialog.b.a(host).a(notices);
		dialogBuilder.a = true;

		final de.psdev.licensesdialog.b licensesDialog = dialogBuilder.a();
		final WebView webView = de.psdev.licensesdialog.b.a(licensesDialog.b_3);
		webView.loadDataWithBaseURL(null, licensesDialog.d_3, "text/html", "utf-8", null);
		final AlertDialog.Builder builder;
		if (licensesDialog.f != 0) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(licensesDialog.b_3, licensesDialog.f));
		} else {
			builder = new AlertDialog.Builder(licensesDialog.b_3);
		}
		builder.setTitle(licensesDialog.c).setView(webView).setPositiveButton(licensesDialog.e_3, new b$1(licensesDialog));
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new b$2(licensesDialog));
		dialog.setOnShowListener(new b$3(licensesDialog, dialog));
		dialog.show();
	}

}
