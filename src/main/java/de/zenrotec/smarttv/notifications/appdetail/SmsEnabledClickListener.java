package de.zenrotec.smarttv.notifications.appdetail;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

final class SmsEnabledClickListener implements android.view.View.OnClickListener
{

    final AppDetailFragment fragment;
    final SharedPreferences preferences;
    final Switch toggle;

    SmsEnabledClickListener(AppDetailFragment appdetailfragment, SharedPreferences sharedpreferences, Switch switch1)
    {
        fragment = appdetailfragment;
        preferences = sharedpreferences;
        toggle = switch1;
    }

    @Override
    public final void onClick(View view)
    {
        android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sms_enabled", toggle.isChecked());
        editor.commit();
    }
}
