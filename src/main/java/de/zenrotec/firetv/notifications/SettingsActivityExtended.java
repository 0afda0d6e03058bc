/*
 * Settings screen that runs the inherited setup first and then applies the app's light theme to
 * itself.
 */
package de.zenrotec.firetv.notifications;

import android.os.Bundle;

import de.zenrotec.smarttv.notifications.SettingsActivity;

public class SettingsActivityExtended extends SettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(de.zenrotec.firenotifications.google.R.style.Theme_ZenroTec_Light);
    }
}
