/*
 * Keeps the device awake and its network reachable in short bursts while power mode is on. Each
 * start command launches a WakeTask on the shared thread pool. During restricted hours the task
 * holds a partial wake lock, tries to bring Wi-Fi up, checks device reachability and waits 30
 * seconds. It then releases the locks and arms the power-mode alarm 15 minutes ahead. Outside
 * those hours it drops any lock and, if power mode is still on, arms the alarm for the stored
 * start time.
 */
package de.zenrotec.smarttv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import de.zenrotec.smarttv.notifications.BackgroundServiceClient;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.PreferencesHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;

import java.text.ParseException;
import java.util.Calendar;

public class BackgroundAwakeService extends Service
{

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    NotificationHelper.log("BackgroundAwakeService start");
    // Run in background
    new WakeTask(this, this.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    // START_STICKY asks the system to recreate the service after it is killed, which calls
    // onStartCommand again with a null intent and starts another WakeTask.
    return START_STICKY;
  }

  @Override
  public void onDestroy()
  {
    NotificationHelper.log("BackgroundAwakeService destroy");
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * Each task has its own lock fields, so separate starts of the service do not share or release
   * each other's locks.
   */
  static final class WakeTask extends AsyncTask<Void, Void, Void>
  {
    private final Service				service;
    private final Context				context;
    private PowerManager.WakeLock		wakeLock	= null;
    private android.net.wifi.WifiManager.WifiLock	wifiLock	= null;

    @Override
    protected final void onPreExecute()
    {

    }

    @Override
    protected final void onPostExecute(Void result)
    {

    }

    @Override
    protected final Void doInBackground(Void... values)
    {
      return runLoop();
    }

    private WakeTask(final Service service, final Context context)
    {
      this.service = service;
      this.context = context;
    }

    private Void runLoop()
    {
      NotificationHelper.log("BackgroundAwakeService loop");

      // Both conditions must hold: power mode set in preferences and the current time inside the
      // helper's restricted window.
      if (PreferencesHelper.init(context).getBoolean("power_mode", false) && NotificationHelper.init(context).isWithinRestrictedHours())
      {
        NotificationHelper.log("BackgroundAwakeService loop start power mode");

        // Acquire all locks
        if (wakeLock == null)
        {
          acquireWakeLock(context);
        }

        NotificationHelper.getInstance().isDeviceReachable(null);

        try
        {
          // Holds the locks for 30 seconds on this pool thread; an interrupt only shortens the
          // wait, and the locks are still released below.
          Thread.sleep(30000);
        }
        catch (InterruptedException e)
        {
        }
        // Release all locks
        releaseLocks();

        // Reset the alarm
        Calendar cal = Calendar.getInstance();
        // Example: at 22:05 this yields 22:20, and setPowerModeAlarm keeps only hour and minute,
        // so the alarm fires at the next 22:20.
        cal.add(Calendar.MINUTE, 15);
        AlarmManagerReceiver.setPowerModeAlarm(context, true, cal.getTimeInMillis());
      }
      else
      {
        // Remove locks
        if (wakeLock != null)
          releaseLocks();

        if (PreferencesHelper.init(context).getBoolean("power_mode", false))
        {
          // Reset the alarm
          try
          {
            // start_time defaults to 19:00 parsed with the database's time format, and only its
            // hour and minute are used; if parsing throws, no alarm is set on this path.
            Long startTime = PreferencesHelper.init(context).getLong("start_time", NotificationDatabase.getTimeFormat().parse("19:00").getTime());


            AlarmManagerReceiver.setPowerModeAlarm(context, PreferencesHelper.init(context).getBoolean("power_mode", false), startTime);

          }
          catch (ParseException e)
          {

          }

        }
      }

      return null;
    }

    /**
     * Releases any earlier lock first so it is not lost when the field is overwritten, then takes
     * a partial wake lock, which keeps the CPU running while the screen may be off.
     */
    private void acquireWakeLock(final Context context)
    {
      try
      {
        NotificationHelper.log("Aquiring wake lock (BackgroundAwakeService)");
        releaseLocks();
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncWakeLock");
        if (wakeLock != null && !wakeLock.isHeld())
        {
          NotificationHelper.log("Aquiring wake lock: Start  (BackgroundAwakeService)");
          wakeLock.acquire();
          NotificationHelper.log("Aquiring wake lock: Finished  (BackgroundAwakeService)");
        }
        NotificationHelper.log("Aquiring wake lock: Ready  (BackgroundAwakeService)");

        // Without a connection, try to bring the network back up
        if (!BackgroundServiceClient.isAirplaneModeOn(context))
        {
          BackgroundServiceClient.acquireWifiLock(context);
          ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connManager.getActiveNetworkInfo() != null)
          {
            NotificationHelper.log("Connected: " + connManager.getActiveNetworkInfo().isConnected());
            NotificationHelper.log("ConnectedOrConnecting: " + connManager.getActiveNetworkInfo().isConnectedOrConnecting());
          }
          wakeUpWifi(context);
        }
      }
      catch (Exception e)
      {
        NotificationHelper.log("Exception in aquireWakeLock  (BackgroundAwakeService)" + e.getMessage());
      }
    }

    /**
     * Releases and nulls each lock that is set, so a second call does nothing; if a release
     * throws, the error is logged and any lock not yet reached stays as it is.
     */
    private void releaseLocks()
    {
      NotificationHelper.log("removeWakeLock()  (BackgroundAwakeService)");
      try
      {
        if (wakeLock != null)
        {
          NotificationHelper.log("Removing wakelock  (BackgroundAwakeService)");
          wakeLock.release();
          wakeLock = null;
        }
        if (wifiLock != null)
        {
          NotificationHelper.log("Removing Wifi Lock  (BackgroundAwakeService)");
          wifiLock.release();
          wifiLock = null;
        }
      }
      catch (Exception e)
      {
        NotificationHelper.log("ERROR removing Wakelock: " + e.getMessage());
      }
    }

    /**
     * Acts only while Wi-Fi exists but is neither connected nor connecting, in two steps: enable,
     * reconnect and wait 5 seconds; then, if still down, enable, scan and wait 10 seconds. A call
     * can block about 15 seconds, and with no Wi-Fi network info both steps are skipped.
     */
    private static void wakeUpWifi(Context context)
    {
      try
      {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo != null && !networkInfo.isConnectedOrConnecting())
        {
          NotificationHelper.log("WiFi not connected or connecting. Trying to reconnect...");
          wifiManager.setWifiEnabled(true);
          wifiManager.reconnect();
          wifiManager.pingSupplicant();
          Thread.sleep(5000);
          networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (networkInfo != null && !networkInfo.isConnectedOrConnecting())
        {
          NotificationHelper.log("WiFi not connected or connecting. Starting scan...");
          wifiManager.setWifiEnabled(true);
          wifiManager.startScan();
          wifiManager.pingSupplicant();
          Thread.sleep(10000);
          networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
          if (networkInfo != null && !networkInfo.isConnectedOrConnecting())
            NotificationHelper.log("WiFi not connected or connecting.");
        }
      }
      catch (Exception e)
      {
        NotificationHelper.log("Exception wakeUpWifi " + e.getMessage());
      }
    }

  }
}
