/*
 * Hosts the phone app's top-level screens in one fragment container and routes drawer picks,
 * options-menu entries and Back to them. Drawer picks arrive as DRAWER_ITEM_CLICKED events from
 * the NotificationHelper instance it subscribes to. They pass through selectItem and, for screens,
 * reach showFragment, which empties the back stack, swaps the container and records selectedItem
 * for the drawer adapter. A back-stack listener keeps the drawer indicator, title and options menu
 * in step with whether a detail screen is open. Subclasses supply the wizard, settings, purchase
 * and ad behaviour.
 */
package de.zenrotec.smarttv.notifications;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.adapter.DrawerAdapter;
import de.zenrotec.smarttv.notifications.appdetail.AppDetailFragment;
import de.zenrotec.smarttv.notifications.appdetail.ApplicationsFragment;
import de.zenrotec.smarttv.notifications.fragments.AboutDialogFragment;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;
import de.zenrotec.smarttv.notifications.fragments.NotificationDetailFragment;
import de.zenrotec.smarttv.notifications.fragments.OverviewFragment;
import de.zenrotec.smarttv.notifications.list.NotificationsFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The phone's main screen: a drawer with the main menu, the selected screen in the fragment container
 * and the ad banner below it. Detail screens (app settings, notification details) are pushed on the
 * back stack and leave it with Back or Home.
 */
public abstract class MainActivity extends AppCompatActivity implements PropertyChangeListener {

	/**
	 * Ids of the three scope entries of the options menu; onOptionsItemSelected tells them apart
	 * from android.R.id.home and from the toggle's items.
	 */
	private static final int MENU_GLOBAL_SETTINGS = 1;
	private static final int MENU_PHONE_SETTINGS = 2;
	private static final int MENU_SMS_SETTINGS = 3;

	// Drawer entry of the screen shown, marked by DrawerAdapter
	public static int selectedItem = 0;

	/**
	 * Cleared whenever the back stack becomes empty, so after a return to a top-level screen both
	 * are null.
	 */
	public static AppDetailFragment appDetailFragment = null;
	public static NotificationDetailFragment detailFragment = null;

	public ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private DrawerAdapter drawerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored fragments already need the activity
		DreamFragment.mainActivity = this;
		// Done before super.onCreate, which restores fragments, so those fragments already find
		// the helper set up and the language applied.
		NotificationHelper.init(this);
		NotificationHelper.setActivity(this);
		NotificationHelper.applyLanguage(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		mDrawerList = (ListView) findViewById(R.id.listViewDrawer);
		drawerAdapter = new DrawerAdapter(this, R.layout.listitem_drawer, getResources().getStringArray(R.array.drawer_items));
		mDrawerList.setAdapter(drawerAdapter);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// A detail screen disables the drawer indicator; leaving it enables it again
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				boolean topLevel = getFragmentManager().getBackStackEntryCount() == 0;
				if (topLevel) {
					appDetailFragment = null;
					detailFragment = null;
				}
				mDrawerToggle.setDrawerIndicatorEnabled(topLevel);
				updateTitle();
				invalidateOptionsMenu();
			}
		});

		NotificationHelper.getInstance().addListener(this);

		// Only a fresh start shows the overview; after recreation the fragment manager brings the
		// container back itself, and just the title is set again.
		if (savedInstanceState == null)
			showFragment(0, new OverviewFragment());
		else
			updateTitle();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		DreamFragment.mainActivity = this;
		NotificationHelper.setActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The scopes that no app stands for, not while a detail screen is shown
		if (mDrawerToggle == null || mDrawerToggle.isDrawerIndicatorEnabled()) {
			menu.add(Menu.NONE, MENU_GLOBAL_SETTINGS, 1, R.string.global_settings);
			menu.add(Menu.NONE, MENU_PHONE_SETTINGS, 2, R.string.phone_settings);
			menu.add(Menu.NONE, MENU_SMS_SETTINGS, 3, R.string.sms_settings);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With a detail screen open the indicator is off, so Home means up and pops the detail
		// instead of reaching the toggle.
		if (item.getItemId() == android.R.id.home && !mDrawerToggle.isDrawerIndicatorEnabled()) {
			closeDetail();
			return true;
		}

		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;

		if (item.getItemId() == MENU_GLOBAL_SETTINGS) {
			showSettingsDetail("GLOBAL");
			return true;
		} else if (item.getItemId() == MENU_PHONE_SETTINGS) {
			showSettingsDetail("PHONE");
			return true;
		} else if (item.getItemId() == MENU_SMS_SETTINGS) {
			showSettingsDetail("SMS");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then leaves a detail screen, and only on a top-level
		// screen with the drawer shut falls through to the default handling.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawer(mDrawerList);
		else if (getFragmentManager().getBackStackEntryCount() > 0)
			closeDetail();
		else
			super.onBackPressed();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("DRAWER_ITEM_CLICKED".equals(event.getPropertyName())) {
			final int position = (Integer) event.getNewValue();
			// Fragment changes belong on the main thread; runOnUiThread runs the pick at once when
			// already there and posts it from any other thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectItem(position);
				}
			});
		}
	}

	/**
	 * Opens what a drawer entry stands for, in DrawerAdapter's order
	 */
	protected void selectItem(int position) {
		// Positions 0-2 swap the screen, 3 and 5 go to the subclass, 4 and 6 open dialogs; any
		// other value only closes the drawer.
		if (position == 0)
			showFragment(position, new OverviewFragment());
		else if (position == 1)
			showFragment(position, new ApplicationsFragment());
		else if (position == 2)
			showFragment(position, new NotificationsFragment());
		else if (position == 3)
			openSettings();
		else if (position == 4) {
			// show can throw, for example once the activity's state has been saved; the dialog is
			// then skipped without notice.
			RateDialogFragment rateDialog = new RateDialogFragment();
			rateDialog.activity = this;
			try {
				rateDialog.show(getFragmentManager(), "fragment_rate_dialog");
			} catch (Exception e) {
			}
		} else if (position == 5)
			openWizard(false);
		else if (position == 6) {
			AboutDialogFragment aboutDialog = new AboutDialogFragment();
			try {
				aboutDialog.show(getSupportFragmentManager(), "fragment_about_dialog");
			} catch (Exception e) {
			}
		}

		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void showFragment(int position, DreamFragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();

		// A new screen from the menu replaces any detail screen
		if (fragmentManager.getBackStackEntryCount() > 0)
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit();

		selectedItem = position;
		drawerAdapter.notifyDataSetChanged();
		setTitle(fragment.getFragmentTitle());

		// Every screen but the overview asks for an interstitial: picking Notifications (2) calls
		// loadInterstitialAd, while picking Overview (0) does not.
		if (position > 0)
			loadInterstitialAd();
	}

	private void closeDetail() {
		// Pops asynchronously; the back-stack listener then restores the indicator, title and
		// menu.
		getFragmentManager().popBackStack();
	}

	private void updateTitle() {
		Fragment current = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (current instanceof DreamFragment)
			setTitle(((DreamFragment) current).getFragmentTitle());
	}

	private void showSettingsDetail(String scope) {
		// Leaves pushing the detail to the current screen, with scope GLOBAL, PHONE or SMS and no
		// app; if that screen is not a DreamFragment, the entry does nothing.
		Fragment current = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (current instanceof DreamFragment)
			((DreamFragment) current).showAppDetail(scope, null);
	}

	public void startPurchase() {
		purchasePremium();
	}

	public void openDeviceSetup(boolean deviceMode) {
		openWizard(deviceMode);
	}

	public abstract void openWizard(boolean deviceMode);

	public abstract void openSettings();

	public abstract boolean purchasePremium();

	public abstract void initAds();

	public abstract void loadInterstitialAd();
}
