/*
 * Checks the power-mode alarms under Robolectric. Boot and time-change broadcasts to
 * AlarmManagerReceiver set or cancel the alarm with request code 123. Firing that alarm through
 * AlarmReceiver sets the daily alarm with code 456 and starts the keep-awake service. Helpers find
 * a scheduled alarm by request code, find the service's task thread sleeping in runLoop by
 * scanning all thread stacks, and search Robolectric's log. keepAwakeAlarms walks the whole cycle
 * with Wi-Fi reported as connected and the test's TV side on 127.0.0.1.
 */
package de.zenrotec.smarttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import de.zenrotec.host.Host;
import de.zenrotec.smarttv.server.service.BackgroundService;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerReceiverTest {

    /**
     * Several alarms are scheduled at once, so each one is matched by the request code of its
     * PendingIntent; returns the first match, or null.
     */
    private static ScheduledAlarm alarm(ShadowAlarmManager alarms, int requestCode) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        return null;
    }

    /** The thread of the service's task while it sleeps in its loop, or null. */
    private static Thread sleepingWakeTask() {
        // Skips the frames of Thread itself at the top of each stack; the first frame below them
        // must be runLoop. Example: [Thread.sleep, runLoop, …] gives i = 1, a match; a stack with
        // runLoop on top gives i = 0, no match.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = entry.getValue();
            int i = 0;
            while (i < stack.length && stack[i].getClassName().equals(Thread.class.getName()))
                i++;
            if (i > 0 && i < stack.length && stack[i].getMethodName().equals("runLoop"))
                return entry.getKey();
        }
        return null;
    }

    @Test
    public void keepAwakeAlarms() {
        Host host = new Host();
        // Start is one minute ago, cut to the full minute, and the end is an hour later, so the
        // current time lies within the restricted hours.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -1);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("setup_complete", true)
                .putBoolean("power_mode", true).putBoolean("restrict_days", true).putString("DEVICES", "127.0.0.1")
                .putLong("start_time", start.getTimeInMillis()).putLong("end_time", start.getTimeInMillis() + 3600000).commit();
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        host.startService(new Intent(host.app, BackgroundService.class));

        // On boot: the alarm for the start of the restricted hours (passed today, so tomorrow)
        new AlarmManagerReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm first = alarm(alarms, 123);
        // Today's start has passed, so the receiver schedules it for tomorrow; the times are
        // compared to the second.
        start.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(start.getTimeInMillis() / 1000, first.triggerAtTime / 1000);

        // The alarm goes off: the service is restarted and the daily alarm set for 19:00
        Intent fired = shadowOf(first.operation).getSavedIntent();
        // The alarm's saved intent targets AlarmReceiver and is delivered here by hand, as the
        // system would deliver it.
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        new AlarmReceiver().onReceive(host.app, fired);
        Calendar daily = Calendar.getInstance();
        // The daily alarm must fall at hour 19 and lie in the future.
        assertEquals(19, hourOf(alarm(alarms, 456).triggerAtTime));
        assertTrue(alarm(alarms, 456).triggerAtTime > daily.getTimeInMillis());
        host.pump();
        assertNotNull(host.services.get(BackgroundAwakeService.class.getName()));

        // Within the restricted hours: wake lock held and the TV asked, then the next alarm in 15 minutes
        Thread task = null;
        // Waits up to 200 × 50 ms for the task to sleep in its loop; by then it has taken the wake
        // lock and reached the device.
        for (int i = 0; i < 200 && (task = sleepingWakeTask()) == null; i++)
            host.run(50);
        assertNotNull(task);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("SyncWakeLock", shadowOf(wakeLock).getTag());
        assertTrue(logged("Device reachable"));
        // Time is taken before the interrupt; the next alarm must fall more than 14 and at most 15
        // minutes later, with one second of slack.
        long now = System.currentTimeMillis();
        // Interrupting the sleeping task ends its loop, and the wake lock must then be released.
        task.interrupt();
        for (int i = 0; i < 100 && wakeLock.isHeld(); i++)
            host.run(50);
        assertFalse(wakeLock.isHeld());
        // setPowerModeAlarm cancels the old alarm before it sets the new one
        for (int i = 0; i < 100 && (alarm(alarms, 123) == null || alarm(alarms, 123) == first); i++)
            host.run(50);
        long next = alarm(alarms, 123).triggerAtTime;
        assertTrue(next > now + 14 * 60000 && next <= now + 15 * 60000 + 1000);
    }

    /**
     * Reads the hour in the JVM's default time zone, the same one Calendar.getInstance uses in the
     * test.
     */
    private static int hourOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Needs an exact match with the whole log message.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.equals(message))
                return true;
        return false;
    }

    @Test
    public void powerModeOffCancelsTheAlarm() {
        Host host = new Host();
        // With only power_mode on, a time-zone change schedules exactly one alarm; once it is off,
        // a time change leaves none.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("power_mode", true).commit();
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        new AlarmManagerReceiver().onReceive(host.app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(1, alarms.getScheduledAlarms().size());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("power_mode", false).commit();
        new AlarmManagerReceiver().onReceive(host.app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
