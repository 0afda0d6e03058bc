/*
 * Handles both scheduled alarms: it sets up the helpers, restarts the background service and then
 * re-arms the daily alarm.
 */
package de.zenrotec.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;

public class AlarmReceiver extends BroadcastReceiver
{

  private Context	context	= null;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    this.context = context;
    NotificationHelper.init(context);

    NotificationHelper.log("Alarmreceiver starting");

    PreferencesHelper.init(context);

    // Errors from the service restart are caught, so the daily alarm below is still re-armed.
    try
    {
      NotificationHelper.log("Starting service BackgroundService from AlarmReceiver");
      NotificationHelper.init(context);
      NotificationHelper.restartBackgroundService(context);
    }
    catch (Exception e)
    {
      NotificationHelper.log("ERROR: Alarmreceiver " + e.getMessage());
    }

    // Set next daily alarm
    AlarmManagerReceiver.scheduleDailyAlarm(context);

  }
}
