/*
 * Main browse screen with two rows: one of notification cards filled by NotificationsLoader and
 * one info row of fixed menu entries. It registers with NotificationHelper as a property change
 * listener, rebuilds the rows when a NOTIFICATION_ADDED event arrives, and opens the setup screen
 * on the first NO_NOTIFICATIONS event. Clicks are routed by item type and, for menu entries, by
 * the entry's action string. The static pendingRefresh flag lets the first onResume skip the
 * rebuild that onActivityCreated has just done.
 */
package de.zenrotec.smarttv.leanback;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.core.app.ActivityOptionsCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.dialog.SettingsDialog;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.server.AboutActivity;
import de.zenrotec.smarttv.server.MainActivityServer;
import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.psdev.licensesdialog.LicensesDialog;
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
	/**
	 * Static, so it is shared by every instance; true only between the first build in
	 * onActivityCreated and the next onResume.
	 */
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

		backgroundManager = BackgroundManager.getInstance(getHostActivity());
		backgroundManager.attach(getHostActivity().getWindow());
		backgroundDrawable = getHostActivity().getResources().getDrawable(R.drawable.default_background);
		displayMetrics = new DisplayMetrics();
		getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		setTitle(getHostActivity().getString(R.string.app_name));
		setHeadersState(HEADERS_ENABLED);

		// Brand and search orb colors
		setHeadersTransitionOnBackEnabled(true);
		setBrandColor(getHostActivity().getResources().getColor(R.color.app_primary));
		final int color = getHostActivity().getResources().getColor(R.color.search_opaque);
		setSearchAffordanceColors(new SearchOrbView.Colors(color));

		// Example order: onActivityCreated builds the rows and sets the flag, the following
		// onResume sees true and skips, then resets it, so every later resume does rebuild.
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

	/**
	 * Listeners are set again after each rebuild, because buildRows installs a new adapter each
	 * time.
	 */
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

	/**
	 * Each call makes new adapters and replaces the whole row set, so a rebuild reloads the
	 * notification row from scratch; with no host activity it does nothing.
	 */
	private void buildRows(boolean clear) {
		if (getHostActivity() != null) {
			rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

			final Presenter cardPresenter = new CardPresenter(getHostActivity());
			final HeaderItem gridHeader = new HeaderItem(0, getHostActivity().getString(R.string.menu_notifications));
			// The notification row uses CardPresenter for its cards, and header ids 0 and 1 keep
			// the two rows apart.
			final NotificationsLoader gridRowAdapter = new NotificationsLoader(cardPresenter, getHostActivity());
			rowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));

			final HeaderItem infoHeader = new HeaderItem(1, getHostActivity().getString(R.string.menu_info));
			final NotificationCardPresenter presenter = new NotificationCardPresenter(getHostActivity());
			final ArrayObjectAdapter infoRowAdapter = new ArrayObjectAdapter(presenter);

			// The last argument is the action key that ItemClickListener matches, and the order of
			// these adds is the order of the entries on screen.
			infoRowAdapter.add(new MenuItem(getHostActivity().getString(R.string.menu_about_title), "", getHostActivity().getString(R.string.menu_about), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_info_large), "ABOUT"));
			infoRowAdapter.add(new MenuItem(getHostActivity().getString(R.string.menu_licenses_title), "", getHostActivity().getString(R.string.menu_licenses), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_license_larg), "LICENSE"));
			infoRowAdapter.add(new MenuItem(getHostActivity().getString(R.string.datapolicy_menu_title1), "", getHostActivity().getString(R.string.datapolicy_menu_title2), getHostActivity()
					.getResources().getDrawable(R.drawable.ic_license_larg), "DATAPOLICY"));

			infoRowAdapter.add(new MenuItem(getHostActivity().getString(R.string.menu_setup_title), "", getHostActivity().getString(R.string.menu_setup), getHostActivity().getResources().getDrawable(
					R.drawable.ic_settings_applications_large), "SETTINGS"));

			infoRowAdapter.add(new MenuItem(getHostActivity().getString(R.string.clear_messages_title), "", getHostActivity().getString(R.string.clear_messages), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_delete_profile_large), "CLEAR"));

			infoRowAdapter.add(new MenuItem(getHostActivity().getString(R.string.menu_installation_title), "", getHostActivity().getString(R.string.menu_installation), getHostActivity().getResources()
					.getDrawable(R.drawable.ic_check_circle_large), "SETUP"));

			rowsAdapter.add(new ListRow(infoHeader, infoRowAdapter));
			setAdapter(rowsAdapter);
		}
	}

	private void setupListeners() {
		// Setup listener
		setOnItemViewClickedListener(new ItemClickListener());

		// empty listener
		setOnItemViewSelectedListener(new NoOpListener());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("NOTIFICATION_ADDED".equals(evt.getPropertyName())) {
			try {
				// Events may arrive off the UI thread, so the rebuild is posted to it; any
				// exception, such as a missing host activity, is dropped.
				getHostActivity().runOnUiThread(new Runnable() {
					public void run() {
						MainFragment.this.refreshRows();
					}
				});
			} catch (Exception ignored) {
			}
		} else if ("NO_NOTIFICATIONS".equals(evt.getPropertyName())) {
			// The setupStarted preference makes this launch happen at most once while the
			// preference stays true.
			if (PreferencesHelper.init(getHostActivity()).getBoolean("setupStarted", false) == false) {
				PreferencesHelper.init(getHostActivity()).putBoolean("setupStarted", true);
				startActivity(new Intent(getHostActivity(), MainActivityServer.class));
			}
		}

	}

	/**
	 * Falls back to the activity stored by NotificationHelper when the fragment is not attached,
	 * and returns null when neither exists.
	 */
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
		public void onItemClicked(Presenter.ViewHolder view, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

			if (item instanceof NotificationRecord) {
				// Selected a notification
				final NotificationRecord notification = (NotificationRecord) item;
				Log.d(MainFragment.class.getSimpleName(), "Item: " + item.toString());

				Intent intent = new Intent(getHostActivity(), DetailsActivity.class);
				// NotificationDetailsFragment reads this extra with getIntExtra and passes it to
				// NotificationRecord.loadById.
				intent.putExtra("notification", notification.category);

				// The card's main image is shared under the name "hero", which the details screen
				// uses for its enter transition; the cast holds because CardPresenter builds
				// CustomCardView cards.
				Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getHostActivity(), ((CustomCardView) view.view).getMainImageView(), "hero").toBundle();

				getHostActivity().startActivity(intent, bundle);
			}// Selected an entry from the "Info" row
			else if (item instanceof MenuItem) {
				final MenuItem menuItem = (MenuItem) item;
				if ("ABOUT".equals(menuItem.action)) {
					startActivity(new Intent(getHostActivity(), AboutActivity.class));
				} else if ("LICENSE".equals(menuItem.action)) {
					showLicenses(getHostActivity());
				} else if ("DATAPOLICY".equals(menuItem.action)) {
					final DataPolicyDialogFragment dataPolicyDialogFragment = new DataPolicyDialogFragment();
					dataPolicyDialogFragment.activity = getHostActivity();
					try {
						dataPolicyDialogFragment.show(getFragmentManager(), "fragment_dialog02");
					} catch (Exception e) {
						// If the dialog cannot be shown the click is dropped without notice.
						return;
					}
				} else if ("SETUP".equals(menuItem.action)) {
					startActivity(new Intent(getHostActivity(), MainActivityServer.class));
				} else if ("CLEAR".equals(menuItem.action)) {
					// The stored notifications are deleted first, then the rows are rebuilt, so
					// the notification row reloads empty.
					NotificationHelper.init(getHostActivity()).getDatabaseHelper().clearNotifications();
					MainFragment.this.buildRows(true);
					MainFragment.this.setupListeners();
				} else if ("SETTINGS".equals(menuItem.action)) {
					final SettingsDialog settingsDialog = new SettingsDialog();
					settingsDialog.activity = getHostActivity();
					try {
						settingsDialog.show(getFragmentManager(), "fragment_dialog02");
					} catch (Exception e) {
						// Ignore
					}
				}
			}
		}
	}

	// Item selection listener that does nothing
	final class NoOpListener implements OnItemViewSelectedListener {

		@Override
		public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
		}
	}

	/**
	 * Builds the notice list for the licenses dialog and shows it with the app's own license
	 * included.
	 */
	public static void showLicenses(final Activity host) {
		final Notices notices = new Notices();

		notices.addNotice(new Notice("Apache Commons Lang", "", "Copyright 2001-2016 The Apache Software Foundation", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
		notices.addNotice(new Notice("Apache Commons Net", "", "Copyright 2001-2016 The Apache Software Foundation", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
		notices.addNotice(new Notice("material-intro", "", "Copyright 2001-2015 The Apache Software Foundation", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
		notices.addNotice(new Notice("Standout", "", "Copyright 2012 by Chris Holm", new de.psdev.licensesdialog.licenses.MITLicense()));
		// This license type reads both its summary and its full text from the same raw resource.
		notices.addNotice(new Notice("NanoHttpd", "", "", new de.psdev.licensesdialog.licenses.License() {
			@Override
			public final String readSummaryTextFromResources(final Context ctx) {
				return getContent(ctx, de.zenrotec.firenotifications.google.R.raw.nanohttp_license);
			}

			@Override
			public final String readFullTextFromResources(final Context ctx) {
				return getContent(ctx, de.zenrotec.firenotifications.google.R.raw.nanohttp_license);
			}

			@Override
			public final String getName() {
				return "NanoHttpd";
			}

			@Override
			public final String getVersion() {
				return "";
			}

			@Override
			public final String getUrl() {
				return "";
			}
		}));

		final LicensesDialog.Builder dialogBuilder = new LicensesDialog.Builder(host).setNotices(notices);
		dialogBuilder.setIncludeOwnLicense(true);
		dialogBuilder.setThemeResourceId(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);

		dialogBuilder.build().show();
	}

}
