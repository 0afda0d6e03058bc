package de.zenrotec.smarttv.notifications.appdetail;

import android.widget.CompoundButton;

import de.zenrotec.smarttv.notifications.PreferencesHelper;

final class WhatsAppGroupCheckedListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    final AppDetailFragment fragment;

    WhatsAppGroupCheckedListener(AppDetailFragment appdetailfragment)
    {
        fragment = appdetailfragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        PreferencesHelper.init(AppDetailFragment.getAppContext()).putBoolean("whatsappgroup", flag);
    }
}
