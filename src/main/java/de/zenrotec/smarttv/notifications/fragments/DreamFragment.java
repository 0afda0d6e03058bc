/*
 * Base for the main screens, able to open an app's detail view. The static mainActivity must be
 * set before showAppDetail is called. showAppDetail disables the drawer indicator, replaces
 * fragmentContainer with a new AppDetailFragment tagged "DETAIL_APP" on the back stack, so Back
 * returns to the calling screen, stores that fragment in MainActivity.appDetailFragment and
 * refreshes the options menu. Any exception, including an unset mainActivity, is only logged.
 */
package de.zenrotec.smarttv.notifications.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.widget.ListView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.MainActivity;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.appdetail.AppDetailFragment;

/**
 * abstract base class for the app's fragments, able to open the app detail view
 */
public abstract class DreamFragment extends Fragment{

	public static MainActivity mainActivity;
	
	@SuppressLint("ResourceType") 
	public void showAppDetail( String packageName, ListView lv) {
		try {
			// The drawer indicator is switched off before the transaction so that the detail view
			// shows without the drawer toggle.
			mainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);

			if (lv != null)
				lv.getId();

			FragmentTransaction transaction = mainActivity.getFragmentManager().beginTransaction();

			mainActivity.getFragmentManager().findFragmentByTag("DETAIL_APP");
			AppDetailFragment detailFragment = new AppDetailFragment();
			detailFragment.packageName = packageName;
			MainActivity.appDetailFragment = detailFragment;

			transaction.replace(R.id.fragmentContainer, detailFragment, "DETAIL_APP");
			// Because the transaction is on the back stack, Back pops the detail view and restores
			// the previous fragment.
			transaction.addToBackStack(null);

			transaction.commit();

			mainActivity.invalidateOptionsMenu();

		} catch (Exception e) {
			NotificationHelper.log("ERROR: DreamFragment.showDetailViewApplications");
		}
	}
	
	public abstract String getFragmentTitle();
	
	public static MainActivity getMainActivity() {
		return mainActivity;
	}
}
