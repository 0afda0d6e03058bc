/*
 * Saves the chosen width from a spinner, routed by configuration kind. Global, phone and SMS
 * configurations write the position as a string preference. Any other configuration updates the
 * width column of the package's row in the applications table inside a transaction. After that
 * update, the same position is copied into the config's placeholder field. The stored value is the
 * spinner index, so reordering the spinner's items changes what stored numbers mean.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;

final class AppWidthSelectedListener implements AdapterView.OnItemSelectedListener
{

    final AppDetailFragment fragment;

    AppWidthSelectedListener(AppDetailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Only the first matching kind of global, phone or SMS is written.
        if(fragment.config.isGlobal())
        {
            // Position 0 becomes the string "0" under the global width key.
            PreferencesHelper.init(AppDetailFragment.getAppContext()).putString("global_appwidth", String.valueOf(position));
        } else
        if(fragment.config.isPhone())
        {
            PreferencesHelper.init(AppDetailFragment.getAppContext()).putString("phone_appwidth", String.valueOf(position));
        } else
        if(fragment.config.isSms())
        {
            PreferencesHelper.init(AppDetailFragment.getAppContext()).putString("sms_appwidth", String.valueOf(position));
        } else
        if(NotificationHelper.getInstance().getDatabaseHelper() != null)
        {
            NotificationDatabase dbHelper = NotificationHelper.getInstance().getDatabaseHelper();
            ContentValues values = new ContentValues();
            values.put("width", position);
            dbHelper.database.beginTransaction();
            dbHelper.database.update("applications", values, "package = ?", new String[] { fragment.packageName });
            dbHelper.database.setTransactionSuccessful();
            dbHelper.database.endTransaction();
            // The width is kept in the field named placeholder, and it is set only after the row
            // update.
            fragment.config.placeholder = position;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
}
