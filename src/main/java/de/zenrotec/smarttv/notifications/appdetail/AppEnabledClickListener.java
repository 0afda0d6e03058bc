package de.zenrotec.smarttv.notifications.appdetail;

import android.view.View;
import android.widget.Switch;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;

final class AppEnabledClickListener implements android.view.View.OnClickListener
{

    final AppDetailFragment fragment;
    final Switch toggle;

    AppEnabledClickListener(AppDetailFragment appdetailfragment, Switch switch1)
    {
        fragment = appdetailfragment;
        toggle = switch1;
    }

    @Override
    public final void onClick(View view)
    {
        NotificationDatabase notificationdatabase = NotificationHelper.getInstance().getDatabaseHelper();
        notificationdatabase.setAppEnabled(fragment.packageName, toggle.isChecked());
    }
}
