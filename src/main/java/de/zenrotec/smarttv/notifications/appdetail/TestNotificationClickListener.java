package de.zenrotec.smarttv.notifications.appdetail;

import android.content.Context;
import android.view.View;

import de.zenrotec.smarttv.notifications.NotificationHelper;

final class TestNotificationClickListener implements android.view.View.OnClickListener
{

    final AppDetailFragment fragment;

    TestNotificationClickListener(AppDetailFragment appDetailFragment)
    {
        fragment = appDetailFragment;
    }

    @Override
    public final void onClick(View view)
    {
        if(fragment.config.isGlobal())
            NotificationHelper.sendTestNotification((Context) AppDetailFragment.getAppContext());
        else
        if(fragment.config.isPhone())
            NotificationHelper.sendPhoneTestNotification((Context) AppDetailFragment.getAppContext());
        else
        if(fragment.config.isSms())
            NotificationHelper.sendSmsTestNotification(AppDetailFragment.getAppContext());
        else
            NotificationHelper.sendTestMessage(fragment.config);
    }
}
