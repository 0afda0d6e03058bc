/*
 * Reschedules alarms after boot and after clock or timezone changes, and arms two alarms that both
 * broadcast to AlarmReceiver: a daily 19:00 alarm and a power-mode alarm at a chosen time of day.
 * Their intents are identical, so the two are kept apart only by their PendingIntent request
 * codes, 123 and 456. Each scheduling method cancels its own earlier alarm before arming the next
 * occurrence.
 */
package de.zenrotec.smarttv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zenrotec.smarttv.notifications.NotificationHelper;

import java.util.Calendar;

public class AlarmManagerReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {

    String action = intent.getAction();

    // Alarms set through AlarmManager are cleared on reboot, so the next one must be scheduled
    // again here.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action))
    {
      NotificationHelper.log("AlarmManagerReceiver: Received boot complete event");
      // On boot, reschedule the next alarm
      NotificationHelper.init(context);
      NotificationHelper.scheduleNextAlarm(context);
    }
    else if (Intent.ACTION_TIME_CHANGED.equals(action))
    {
      NotificationHelper.log("AlarmManagerReceiver: Received time change event");
      NotificationHelper.init(context);
      // If the user changes the time, we must reschedule the next alarm
      NotificationHelper.scheduleNextAlarm(context);
    }
    else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action))
    {
      NotificationHelper.log("AlarmManagerReceiver: Received timezone change event");
      NotificationHelper.init(context);
      // If the user changes the timezone, we must reschedule the next alarm
      NotificationHelper.scheduleNextAlarm(context);
    }
  }

  /**
   * Cancels the request-code-123 alarm and, when active, re-arms it for the next occurrence of the
   * hour and minute in timestamp; the date part of timestamp is ignored, and active false only
   * cancels.
   */
  public static void setPowerModeAlarm(Context context, boolean active, long timestamp)
  {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Intent intentAlarm = new Intent(context, AlarmReceiver.class);
    PendingIntent sender = PendingIntent.getBroadcast(context, 123, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
    try
    {
      am.cancel(sender);
    }
    catch (Exception e)
    {
    }

    if (active)
    {
      Calendar cal = Calendar.getInstance();
      // Hour and minute of the alarm are taken from the timestamp
      cal.setTimeInMillis(timestamp);

      Calendar now = Calendar.getInstance();

      Calendar alarmCal = Calendar.getInstance();
      alarmCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
      alarmCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
      alarmCal.set(Calendar.SECOND, 0);
      // Example: timestamp at 07:15 and now 09:40 gives today 07:15:00, which is not after now, so
      // the alarm moves to 07:15 tomorrow; a time equal to now also moves a day.
      if (!alarmCal.after(now))
      {
        // Start alarm the next day
        alarmCal.add(Calendar.DAY_OF_YEAR, 1);
      }
      intentAlarm = new Intent(context, AlarmReceiver.class);
      // Set alarm
      sender = PendingIntent.getBroadcast(context, 123, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationHelper.scheduleAlarm(am, alarmCal.getTime(), sender, 123);
    }
  }

  /**
   * Arms the request-code-456 alarm for 19:00:00 today, or tomorrow if that time has passed;
   * AlarmReceiver calls this after each firing, which keeps the alarm repeating daily.
   */
  public static void scheduleDailyAlarm(Context context)
  {

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Intent intentAlarm = new Intent(context, AlarmReceiver.class);
    PendingIntent sender = PendingIntent.getBroadcast(context, 456, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
    try
    {
      am.cancel(sender);
    }
    catch (Exception e)
    {
    }

    Calendar now = Calendar.getInstance();

    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 19);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    if (!cal.after(now))
    {
      // Start alarm the next day
      cal.add(Calendar.DAY_OF_YEAR, 1);
    }
    intentAlarm = new Intent(context, AlarmReceiver.class);
    // Set alarm
    sender = PendingIntent.getBroadcast(context, 456, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationHelper.scheduleAlarm(am, cal.getTime(), sender, 456);

  }
}
