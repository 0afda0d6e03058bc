package de.zenrotec.smarttv.notifications.appdetail;

import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;

final class ColorSelectedListener implements android.widget.AdapterView.OnItemSelectedListener
{

    final AppDetailFragment fragment;

    ColorSelectedListener(AppDetailFragment appdetailfragment)
    {
        fragment = appdetailfragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l)
    {
        if(fragment.config.isGlobal())
        {
            PreferencesHelper.init(AppDetailFragment.getAppContext()).putString("global_color", (new StringBuilder()).append("").append(i).toString());
        } else
        if(fragment.config.isPhone())
        {
            PreferencesHelper.init(AppDetailFragment.getAppContext()).putString("phone_color", (new StringBuilder()).append("").append(i).toString());
        } else
        if(fragment.config.isSms())
        {
            PreferencesHelper.init(AppDetailFragment.getAppContext()).putString("sms_color", (new StringBuilder()).append("").append(i).toString());
        } else
        if(NotificationHelper.getInstance().getDatabaseHelper() != null)
        {
            NotificationDatabase notificationdatabase = NotificationHelper.getInstance().getDatabaseHelper();
            String s = fragment.packageName;
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("color", Integer.valueOf(i));
            notificationdatabase.database.beginTransaction();
            notificationdatabase.database.update("applications", contentvalues, "package = ?", new String[] { s });
            notificationdatabase.database.setTransactionSuccessful();
            notificationdatabase.database.endTransaction();
            fragment.config.setColor(Integer.valueOf(i));
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterview)
    {
    }
}
