/*
 * Stores a check box's state as the boolean preference "whatsappgroup" each time it changes, using
 * the value passed to the callback rather than reading the button again.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.widget.CompoundButton;

import de.zenrotec.smarttv.notifications.PreferencesHelper;

final class WhatsAppGroupCheckedListener
    implements CompoundButton.OnCheckedChangeListener
{

    final AppDetailFragment fragment;

    WhatsAppGroupCheckedListener(AppDetailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        PreferencesHelper.init(AppDetailFragment.getAppContext()).putBoolean("whatsappgroup", isChecked);
    }
}
