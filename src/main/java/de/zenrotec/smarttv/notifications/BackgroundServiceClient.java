/*
 * Runs as a sticky service that listens to NotificationHelper property changes. An
 * EVENT_NOTIFICATION record gets its display settings from per-app values or global preferences
 * and is queued as a MessageTask. A SEND_MESSAGE record is sent to each configured device on its
 * own NotificationSenderThread, and the static jobGroups map ties each thread's group id to its
 * job id. THREAD_FINISHED events remove entries and count successes until no thread of a job
 * remains; the record is then saved and a success or failure event fired.
 */
package de.zenrotec.smarttv.notifications;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.queue.MessageTask;
import de.zenrotec.smarttv.notifications.queue.Task;
import de.zenrotec.smarttv.notifications.queue.TaskManager;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackgroundServiceClient extends Service implements PropertyChangeListener {

    /**
     * These are static so the locks outlive any one service instance. Null means not held, and
     * releaseLocks resets them to null.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static WifiManager.WifiLock wifiLock = null;
    /**
     * Maps the group id of each running sender thread to the job id of the send it belongs to. An
     * entry is removed when its thread reports THREAD_FINISHED.
     */
    private static Map<String, String> jobGroups = new HashMap<>();
    /**
     * Counts successful threads per job id. A job with no success never gets a key, and that
     * absence is how a finished job is judged to have failed.
     */
    private static Map<String, Integer> groupSuccessCounts = new HashMap<>();
    private final IBinder binder = new LocalBinder();

    /**
     * Only the first call after releaseLocks creates and acquires a lock; later calls return at
     * once. The first call also switches Wi-Fi on and logs the lock state and the current SSID.
     */
    public synchronized static void acquireWifiLock(Context context) {
        if (wifiLock == null) {
            WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "SyncWifiLock");
            wifiLock.acquire();
            mgr.setWifiEnabled(true);
            NotificationHelper.log("WIFILock held: " + (wifiLock != null ? wifiLock.isHeld() : "") + " (BackgroundServiceClient)");
            NotificationHelper.log("WIFI enabled: " + mgr.isWifiEnabled());
            if (mgr.getConnectionInfo() != null) {
                NotificationHelper.log("WIFI connection: " + mgr.getConnectionInfo().getSSID());
            }
        }

    }

    /**
     * Returns true if the nag message should be sent: not premium, demo version and
     * not yet sent within the current hour.
     */
    @SuppressLint("SimpleDateFormat")
    private static boolean shouldShowNag() {
        // A premium user returns here before nagdate is touched.
        if (PreferencesHelper.getInstance().getBoolean("premium", false))
            return false;

        try {
            Calendar date = GregorianCalendar.getInstance();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH");
            String now = simpleDateformat.format(date.getTime());

            String prefsDate = PreferencesHelper.getInstance().getString("nagdate", null);

            // The current hour is stored before the check, so the method returns true at most once
            // per hour string. For example, if hour 14 is stored and it is now hour 15, the method
            // returns true and stores hour 15; a second call in hour 15 finds the two equal and
            // returns false.
            PreferencesHelper.getInstance().putString("nagdate", now);

            DemoChecker.getInstance();
            if (DemoChecker.isDemoVersion() && !now.equals(prefsDate))
                return true;

        } catch (Exception e) {

        }

        // An exception while reading or writing preferences also ends here, so the nag is skipped.
        return false;
    }

    /**
     * Once created, the lock is not renewed until releaseLocks clears it. A PARTIAL_WAKE_LOCK
     * keeps the CPU running while the screen may be off.
     */
    public synchronized static void acquireWakeLock(Context context) {
        NotificationHelper.log("Aquiring wake lock");
        if (BackgroundServiceClient.wakeLock == null) {

            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncWakeLock");
            if (wakeLock != null && !wakeLock.isHeld()) {
                NotificationHelper.log("Aquiring wake lock: Start");
                wakeLock.acquire();
                NotificationHelper.log("Aquiring wake lock: Finished");
            }
            NotificationHelper.log("Aquiring wake lock: Ready");
        }
    }

    /**
     * The locks are released in order, wake lock first, and an exception is logged rather than
     * thrown.
     */
    public synchronized static void releaseLocks() {
        NotificationHelper.log("removeWakeLock()");
        try {

            if (wakeLock != null) {
                NotificationHelper.log("Removing wakelock");
                wakeLock.release();
                wakeLock = null;
            }

            if (wifiLock != null) {
                NotificationHelper.log("Removing Wifi Lock");
                wifiLock.release();
                wifiLock = null;
            }

        } catch (Exception e) {
            NotificationHelper.log("ERROR removing Wakelock: " + e.getMessage());
        }
    }

    /**
     * From API 17 the method reads Settings.Global, and before that the Settings.System key. A
     * failed read is logged and treated as airplane mode off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception e) {
            NotificationHelper.log("Exception inisAirplaneModeOn" + e.getMessage());
            return false;
        }
    }

    /**
     * This method blocks its caller. It tries up to two recovery rounds, first a reconnect with a
     * 5 second wait and then a scan with a 10 second wait, and re-reads the Wi-Fi NetworkInfo
     * after each, so the caller can be held for about 15 seconds.
     */
    public static void wakeUpWifi(Context context) {
        // wake up WIFI
        try {
            NetworkInfo wifi = null;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Only a known Wi-Fi interface that is neither connected nor connecting triggers
            // recovery. A null NetworkInfo skips both rounds.
            if (wifi != null && !wifi.isConnectedOrConnecting()) {
                NotificationHelper.log("WiFi not connected or connecting. Trying to reconnect...");
                wifiManager.setWifiEnabled(true);
                wifiManager.reconnect();
                wifiManager.pingSupplicant();
                Thread.sleep(5000);
                wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }

            if (wifi != null && !wifi.isConnectedOrConnecting()) {
                NotificationHelper.log("WiFi not connected or connecting. Starting scan...");
                wifiManager.setWifiEnabled(true);
                wifiManager.startScan();
                wifiManager.pingSupplicant();
                Thread.sleep(10000);
                wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (wifi != null && !wifi.isConnectedOrConnecting())
                    NotificationHelper.log("WiFi not connected or connecting.");
            }
        } catch (Exception e) {
            NotificationHelper.log("Exception wakeUpWifi " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        NotificationHelper.log("BackgroundServiceClient start");

        NotificationHelper.getInstance().addListener(this);

        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationHelper.log("BackgroundServiceClient destroy");

        NotificationHelper.getInstance().removeListener(this);

        // Clearing the static maps drops the tracking of all pending sends, and the locks are
        // released along with them.
        groupSuccessCounts.clear();
        jobGroups.clear();
        releaseLocks();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("EVENT_NOTIFICATION"
                .equals(evt.getPropertyName())) {
            // A record is handled only when a database helper exists and the record's label is
            // enabled as an app.
            if (NotificationHelper.init(this).getDatabaseHelper() != null) {
                NotificationRecord record = (NotificationRecord) evt.getNewValue();
                if (NotificationHelper.init(this).getDatabaseHelper().isAppEnabled(record.getLabel())) {
                    // App specific configuration found, use this

                    int appType = NotificationHelper.init(this).getDatabaseHelper().getType(record.getLabel());
                    // Per-app values use 0 to mean "not set, use the global preference" and
                    // otherwise store the real value plus one. For example, a stored type of 3
                    // gives style 2, while 0 falls back to global_apptype. Duration, width, color,
                    // transparency and position follow the same scheme, and Integer.valueOf throws
                    // NumberFormatException if a global preference is not numeric.
                    if (appType == 0)
                        record.style = Integer.valueOf(PreferencesHelper.init(this).getString("global_apptype", "0"));
                    else
                        record.style = appType - 1;

                    Integer duration = NotificationHelper.getInstance().getDatabaseHelper().getDuration(record.getLabel());
                    // With no per-app duration, the fallback is global_duration, which defaults to
                    // 7 when unset.
                    if (duration == null || duration == 0)
                        record.duration = Integer.valueOf(PreferencesHelper.init(this).getString("global_duration", "7"));
                    else
                        record.duration = duration - 1;

                    Integer width = NotificationHelper.getInstance().getDatabaseHelper().getWidth(record.getLabel());
                    if (width == null || width == 0)
                        record.size = Integer.valueOf(PreferencesHelper.init(this).getString("global_appwidth", "0"));
                    else
                        record.size = width - 1;

                    Integer color = NotificationHelper.getInstance().getDatabaseHelper().getColor(record.getLabel());
                    if (color == null || color == 0)
                        record.color = Integer.valueOf(PreferencesHelper.init(this).getString("global_color", "0"));
                    else
                        record.color = color - 1;

                    Integer trans = NotificationHelper.getInstance().getDatabaseHelper().getTransparency(record.getLabel());
                    if (trans == null || trans == 0)
                        record.colorTrans = Integer.valueOf(PreferencesHelper.init(this).getString("global_color_trans", "0"));
                    else
                        record.colorTrans = trans - 1;

                    Integer position = NotificationHelper.getInstance().getDatabaseHelper().getPosition(record.getLabel());
                    if (position == null || position == 0)
                        record.position = Integer.valueOf(PreferencesHelper.init(this).getString("global_position", "0"));
                    else
                        record.position = position - 1;

                    // Interaction mode "1" mutes the record, and any other value, including the
                    // default "0", sets muted to false.
                    String interactionMode = PreferencesHelper.init(this).getString("global_interaction", "0");
                    if ("1".equals(interactionMode))
                        record.muted = true;
                    else
                        record.muted = false;

                    // App enablement is checked again along with the global switch and the
                    // allowed-hours check. Only when all three pass is the record queued at NORMAL
                    // priority; otherwise the skip is logged.
                    if (NotificationHelper.getInstance().getDatabaseHelper().isAppEnabled(record.getLabel()) && NotificationHelper.getInstance().isGlobalEnabled()
                            && NotificationHelper.getInstance().isWithinRestrictedHours()) {
                        TaskManager taskManager = TaskManager.getInstance(this);
                        taskManager.addTask(new MessageTask("Notification ID: " + record.category + record.getSubtitle(), Task.Priority.NORMAL, record));

                    } else
                        NotificationHelper.log("Skipping because not enabled " + record.getLabel());
                }
            }
        } else if ("SEND_MESSAGE"
                .equals(evt.getPropertyName())) {
            NotificationHelper.log("BackgroundserviceClient received message");

            NotificationRecord record = (NotificationRecord) evt.getNewValue();
            // Nothing is sent until setup_complete is true.
            if (PreferencesHelper.init(getApplicationContext()).getBoolean(
                    "setup_complete", false)) {

                // DEVICES holds the target addresses separated by semicolons. One sender thread is
                // started per entry, all under one new job id, and the number of entries is passed
                // as the device count.
                String[] ips = PreferencesHelper.getInstance()
                        .getString("DEVICES", "")
                        .split(";");

                String jobId = UUID.randomUUID().toString();

                NotificationHelper.log("Creating async jobs: " + ips.length + " Group ID " + jobId);
                for (int i = 0; i < ips.length; i++) {
                    startSendJob(ips[i], record, ips.length, jobId);
                }
            }

        } else if ("THREAD_FINISHED".equals(evt
                .getPropertyName())) {
            @SuppressWarnings("unchecked")
            List<Object> result = (List<Object>) evt.getNewValue();
            // The event payload is a list holding the job id, group id, success flag and record,
            // in that order.
            String jobId = (String) result.get(0);
            String groupId = (String) result.get(1);
            Boolean isSuccess = (Boolean) result.get(2);
            NotificationRecord note = (NotificationRecord) result.get(3);

            // The finished group is removed first, so the scan below sees only threads that are
            // still running.
            jobGroups.remove(groupId);

            if (isSuccess) {
                // For example, if three devices are sent to and two succeed, the count for the job
                // is 2 once the third thread reports.
                if (groupSuccessCounts.containsKey(jobId)) {
                    groupSuccessCounts.put(jobId, groupSuccessCounts.get(jobId) + 1);
                } else {
                    groupSuccessCounts.put(jobId, 1);
                }
            }

            // The job is finished when no remaining group maps to its job id. The scan walks every
            // entry, so its cost grows with the number of running threads across all jobs.
            boolean groupFinished = true;
            for (Map.Entry<String, String> jobGroup : jobGroups.entrySet()) {
                if (jobGroup.getValue().equals(jobId)) {
                    groupFinished = false;
                    break;
                }
            }

            if (groupFinished) {
                NotificationHelper.log("Group ID finished" + jobId + " Success Count: " + groupSuccessCounts.get(jobId));

                // Save the notification once all jobs of the group are done
                NotificationHelper.getInstance().getDatabaseHelper().saveNotifications(Arrays.asList(note));

                // The bitmaps are dropped after saving and before listeners receive the record.
                note.icon = null;
                note.setImage(null);

                // A key exists only if at least one thread succeeded, so one success among several
                // devices counts as success for the whole job.
                if (groupSuccessCounts.containsKey(jobId)) {
                    NotificationHelper.getInstance().firePropertyChange("MESSAGE_SENT_SUCCESS", note);

                    // The nag goes out as a separate job with its own job id, so its completion
                    // comes back through this same branch. There shouldShowNag returns false
                    // within the same hour, which prevents a repeat.
                    if (shouldShowNag()) {

                        String[] ips = PreferencesHelper.getInstance().getString("DEVICES", "")
                                .split(";");

                        String newJobId = UUID.randomUUID().toString();

                        for (int i = 0; i < ips.length; i++) {
                            NotificationHelper.init(getApplicationContext());
                            // On dream devices each nag send first waits 20 seconds, which blocks
                            // the thread that delivered the event.
                            if (NotificationHelper.isDreamDevice()) {
                                try {
                                    Thread.sleep(20 * 1000);
                                } catch (InterruptedException e) {
                                    // silent
                                }
                            }

                            // The nag record uses the package name as label and the app name as
                            // key, has a duration of 20 and is marked expanded.
                            NotificationRecord newNote = new NotificationRecord();
                            newNote.label = getPackageName();
                            newNote.key = getString(R.string.app_name);
                            newNote.subtitle = getString(R.string.nagmessage_title);
                            newNote.duration = 20;
                            newNote.text = getString(R.string.nagmessage_msg);
                            newNote.icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                            newNote.expanded = true;
                            startSendJob(ips[i], newNote, ips.length, newJobId);
                        }
                    }

                } else {
                    NotificationHelper.getInstance().firePropertyChange("MESSAGE_SENT_FAILED", note);
                }
                // The success count is removed once its job has finished, so the map holds only
                // jobs still in progress.
                groupSuccessCounts.remove(jobId);
            }
        }
    }

    /**
     * The group id is put into jobGroups before the thread starts, so even a thread that finishes
     * at once reports a group that is already tracked.
     */
    private void startSendJob(String ip, NotificationRecord record, int deviceCount, String jobId) {
        String groupId = UUID.randomUUID().toString();

        NotificationSenderThread senderThread = new NotificationSenderThread(ip, record, getApplicationContext(), groupId, deviceCount, jobId);
        jobGroups.put(groupId, jobId);
        senderThread.start();

    }

    /**
     * The Binder returned by onBind carries no methods of its own.
     */
    public final class LocalBinder extends Binder {

    }
}
