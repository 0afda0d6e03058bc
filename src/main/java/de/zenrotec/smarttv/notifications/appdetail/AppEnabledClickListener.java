/*
 * Saves a per-application enabled flag when its switch is clicked, writing the switch's checked
 * state through the shared notification database helper under the fragment's package name.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.view.View;
import android.widget.Switch;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;

final class AppEnabledClickListener implements View.OnClickListener
{

    final AppDetailFragment fragment;
    final Switch toggle;

    AppEnabledClickListener(AppDetailFragment fragment, Switch toggle)
    {
        this.fragment = fragment;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view)
    {
        // The switch has already toggled when onClick runs, so isChecked gives the new state.
        NotificationDatabase dbHelper = NotificationHelper.getInstance().getDatabaseHelper();
        dbHelper.setAppEnabled(fragment.packageName, toggle.isChecked());
    }
}
