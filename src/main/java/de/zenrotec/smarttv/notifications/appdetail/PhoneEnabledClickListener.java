/*
 * Writes the phone enabled switch's state to shared preferences under "phone_enabled" on each
 * click, reading the switch after it has toggled.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

final class PhoneEnabledClickListener implements View.OnClickListener
{

    final AppDetailFragment fragment;
    final SharedPreferences preferences;
    final Switch toggle;

    PhoneEnabledClickListener(AppDetailFragment fragment, SharedPreferences preferences, Switch toggle)
    {
        this.fragment = fragment;
        this.preferences = preferences;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view)
    {
        android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("phone_enabled", toggle.isChecked());
        // commit writes synchronously on the calling thread, so the value is stored before onClick
        // returns.
        editor.commit();
    }
}
