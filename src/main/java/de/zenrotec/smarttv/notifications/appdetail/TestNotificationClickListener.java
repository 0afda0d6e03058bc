/*
 * Sends a test notification that matches the kind of configuration the fragment shows.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.view.View;

import de.zenrotec.smarttv.notifications.NotificationHelper;

final class TestNotificationClickListener implements View.OnClickListener
{

    final AppDetailFragment fragment;

    TestNotificationClickListener(AppDetailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        // Checked in the order global, phone, SMS; any other configuration falls through to a test
        // message built from the fragment's config itself.
        if(fragment.config.isGlobal())
            NotificationHelper.sendTestNotification(AppDetailFragment.getAppContext());
        else
        if(fragment.config.isPhone())
            NotificationHelper.sendPhoneTestNotification(AppDetailFragment.getAppContext());
        else
        if(fragment.config.isSms())
            NotificationHelper.sendSmsTestNotification(AppDetailFragment.getAppContext());
        else
            NotificationHelper.sendTestMessage(fragment.config);
    }
}
