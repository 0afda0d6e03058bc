/*
 * Shared helper for an Android TV notification app: a lazily created singleton plus static
 * utilities, all reading static state set by init, setContext and setActivity (application
 * context, current activity, cached flavour flags taken from the app_version_code string). Most
 * static methods resolve their context through getActivity, so an activity or context should be
 * registered with init or setActivity before settings, test notifications or logging are used.
 * Test notifications are built as NotificationRecord objects from stored preferences and queued on
 * TaskManager as MessageTask items, while sendNotification hands its arguments straight to
 * NotificationWindow. Network helpers fetch plain URLs, parse SSDP replies, read the ARP table and
 * open authenticated HTTP or HTTPS connections that isDeviceReachable uses to probe configured
 * devices. log writes to logcat with a tag chosen by flavour and, when enabled in preferences,
 * also to a size-limited file.
 */
package de.zenrotec.smarttv.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.AlarmManagerReceiver;
import de.zenrotec.smarttv.BackgroundAwakeService;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.notifications.fragments.DataPolicyDialogFragment;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;
import de.zenrotec.smarttv.notifications.queue.MessageTask;
import de.zenrotec.smarttv.notifications.queue.Task;
import de.zenrotec.smarttv.notifications.queue.TaskManager;
import de.zenrotec.smarttv.server.model.NotificationConfig;
import de.zenrotec.smarttv.server.model.NotificationRecord;
import de.zenrotec.smarttv.server.service.NotificationWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.time.FastDateFormat;

public class NotificationHelper {

    /**
     * Pattern gives day.month. hour:minute:second in a German locale; FastDateFormat instances are
     * immutable, so one static formatter can be shared between threads.
     */
    private static final FastDateFormat timestampFormat = FastDateFormat.getInstance(
            "dd.MM. HH:mm:ss", new Locale("de"));
    /**
     * Reloaded from the "logToFile" preference on every init call, and log calls init first, so
     * toggling the preference takes effect on the next log line.
     */
    public static boolean logToFile = false;
    /**
     * Fallback context assigned by init, setContext and loadLicenseHtml; getDatabaseHelper and
     * getAppVersionCode use it when no activity is at hand, and getAppVersionCode checks it before
     * the activity.
     */
    private static Context appContext = null;
    /**
     * Both stay null until log first writes to file; they are then configured once and reused for
     * the life of the process.
     */
    private static org.apache.log4j.Logger logger = null;
    private static de.mindpipe.android.logging.log4j.LogConfigurator fileLogger = null;
    private static NotificationHelper instance;
    private static Activity currentActivity;
    private static Activity defaultActivity;
    /**
     * Tri-state caches of the flavour checks: null means not yet determined, so the version string
     * is read again on the next call until a context is available.
     */
    private static Boolean dreamDevice = null;
    private static Boolean nfDevice = null;
    private static Boolean atvDevice = null;
    private static Boolean ftvDevice = null;
    /**
     * Cleared at the start of every isDeviceReachable call and set to true only when the device
     * answers with the "Version 1.0.0" text.
     */
    public static boolean updateNeeded = false;
    NotificationDatabase databaseHelper = null;
    /**
     * Caches theme attribute id to resolved drawable resource id, so each attribute is resolved
     * against the theme active at its first lookup.
     */
    private final Map<Integer, Integer> attrResourceIds = new HashMap<>();
    /**
     * Caches color resource id to color value; filled only while the current activity is a
     * MainActivity.
     */
    private final Map<Integer, Integer> colorResourceIds = new HashMap<>();
    /**
     * Copy-on-write so firePropertyChange can iterate a stable snapshot while listeners are added
     * or removed concurrently, without ConcurrentModificationException.
     */
    protected final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set to true by every openConnection call so the default Authenticator it installs returns
     * credentials at most once per call and null afterwards.
     */
    private boolean authPending;
    /**
     * Protocol name passed to SSLContext.getInstance; openConnection switches it to "TLS" for good
     * after the first failure with "SSL".
     */
    private String sslProtocol = "SSL";

    /**
     * Private so the shared instance comes only from getInstance or init.
     */
    private NotificationHelper() {
    }

    /**
     * Creates the shared instance on first use; unlike init it registers no context and does not
     * touch logToFile.
     */
    public static NotificationHelper getInstance() {
        if (instance == null)
            instance = new NotificationHelper();

        return instance;
    }

    /**
     * Creates the instance if needed, stores a non-null context as appContext and, when that
     * context is an Activity, also as the current activity. A null context changes neither field.
     */
    public static NotificationHelper init(Context context) {
        if (instance == null)
            instance = new NotificationHelper();

        if (context != null) {
            appContext = context;
            if (context instanceof Activity)
                currentActivity = (Activity) context;
        }

        // Any exception while reading the preference is ignored and leaves logToFile at its
        // previous value.
        try {
            logToFile = PreferencesHelper.init(context).getBoolean("logToFile", false);
        } catch (Exception e) {
        }

        return instance;
    }

    /**
     * Appends the exception's toString and its message, so the message usually appears twice in
     * the line.
     */
    public static void logError(String message, Exception e) {
        log(message + " - Exception: " + e.toString() + " " + e.getMessage());
    }

    /**
     * Empty or null messages are dropped before any context or preference work is done.
     */
    public static void log(String disp) {

        if ((disp == null) || (disp.length() == 0))
            return;

        // Re-registers the current activity (no change when null) and reloads logToFile before the
        // flavour checks, which need a context to read the version string.
        init(getActivity());

        // The first matching flavour picks the logcat tag: dream, then Android TV, then Fire TV,
        // otherwise the generic tag.
        if (isDreamDevice())
            Log.i("dreamNotifications", disp);
        else {
            init(getActivity());
            if (isAtvDevice())
                Log.i("androidTVNotifications", disp);
            else {
                init(getActivity());
                if (isFtvDevice())
                    Log.i("fireTVNotifications", disp);
                else
                    Log.i("Notifications", disp);
            }
        }

        if (logToFile) {
            try {
                // The file logger is configured lazily on the first file write and only once;
                // later preference changes to the flavour do not rename the file.
                if (fileLogger == null) {
                    fileLogger = new de.mindpipe.android.logging.log4j.LogConfigurator();

                    // Configure
                    init(getActivity());
                    String filename = "Notifications.log";
                    if (isDreamDevice())
                        filename = "dreamNotifications.log";
                    // Writes into the public Downloads directory, so the log file stays readable
                    // outside the app.
                    fileLogger.setFileName(Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            + File.separator + filename);
                    fileLogger.setRootLevel(org.apache.log4j.Level.DEBUG);
                    // Caps the file at 1048576 bytes (1 MiB) before log4j rolls it over.
                    fileLogger.setMaxFileSize(1048576L);

                    // Init
                    fileLogger.configure();

                    logger = org.apache.log4j.Logger.getLogger(NotificationHelper.class);
                }

                // Any failure while configuring or writing is swallowed so logging never throws
                // into callers.
                if (logger != null)
                    logger.info(disp);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Keeps at most one listener per concrete class: an equal listener already present is ignored,
     * otherwise any listener of the same class is removed before the new one is added. Walking
     * backwards keeps indices valid while removing.
     */
    public final synchronized void addListener(PropertyChangeListener listener) {
        if (!this.listeners.contains(listener)) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i).getClass().equals(listener.getClass())) {
                    listeners.remove(i);
                }
            }
            this.listeners.add(listener);
        }
    }

    public final synchronized void removeListener(PropertyChangeListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Delivers the event synchronously on the calling thread; wrapping the loop in a Runnable that
     * is run directly only changes what the event reports as its source.
     */
    public final synchronized void firePropertyChange(final String name,
                                                      final Object value) {
        (new Runnable() {
            @Override
            public void run() {
                for (PropertyChangeListener l : listeners) {
                    // Each listener gets its own event whose source is the anonymous Runnable, not
                    // this helper, and whose old value is always null.
                    l.propertyChange(new PropertyChangeEvent(this, name, null,
                            value));
                }
            }
        }).run();
    }

    /**
     * Recreates the database helper lazily, preferring the current activity over appContext;
     * returns null when neither is available, so callers must handle null.
     */
    public final NotificationDatabase getDatabaseHelper() {
        if (databaseHelper == null) {
            log("DatabaseHelper was null, recreating it");
            if (getActivity() != null) {
                log("DatabaseHelper was null, recreating it (activity)");
                databaseHelper = new NotificationDatabase(getActivity());
            } else if (appContext != null) {
                log("DatabaseHelper was null, recreating it (context)");
                databaseHelper = new NotificationDatabase(appContext);
            }
        }
        return databaseHelper;
    }

    /**
     * Resolves a theme attribute to a drawable through the current activity; returns null when no
     * activity is set or when resolution fails, for instance when the attribute is missing and the
     * cached id is 0.
     */
    public final Drawable getAttrDrawable(int id) {

        try {
            if (currentActivity != null) {
                if (!attrResourceIds.containsKey(id)) {
                    Theme theme = currentActivity.getTheme();
                    // obtainStyledAttributes with a one-element array yields index 0 for the
                    // requested attribute; 0 is stored when it has no resource.
                    TypedArray ta = theme.obtainStyledAttributes(new int[]{id});
                    attrResourceIds.put(id, ta.getResourceId(0, 0));
                }
                return currentActivity.getResources().getDrawable(attrResourceIds.get(id));
            }
        } catch (Exception e) {
            log("Resource ID not found " + id);
        }

        return null;
    }

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Prefers the activity registered last and falls back to defaultActivity; may return null.
     */
    public static Activity getActivity() {

        if (currentActivity == null)
            return defaultActivity;

        return currentActivity;
    }

    /**
     * Defaults to enabled both when the preference is absent and when reading it throws.
     */
    public static boolean isGlobalEnabled() {
        try {
            return PreferencesHelper.init(getActivity()).getBoolean("global_enabled", true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Same defaulting as isGlobalEnabled: absent or unreadable means enabled.
     */
    public static boolean isPhoneEnabled() {
        try {
            return PreferencesHelper.init(getActivity()).getBoolean("phone_enabled", true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns true when notifications may be shown: always when "restrict_days" is off or any step
     * fails, otherwise only inside the stored start/end window, compared by hour and minute of the
     * day.
     */
    public static boolean isWithinRestrictedHours() {
        try {
            // Check if restricted hours are enabled
            if (!PreferencesHelper.init(getActivity()).getBoolean(
                    "restrict_days", false)) {
                return true;
            }

            // Otherwise check whether we are within the interval
            Long startDate = PreferencesHelper.init(getActivity())
                    .getLong(
                            "start_time",
                            NotificationDatabase.getTimeFormat()
                                    .parse("19:00").getTime());
            Long endDate = PreferencesHelper.init(getActivity())
                    .getLong(
                            "end_time",
                            NotificationDatabase.getTimeFormat()
                                    .parse("00:00").getTime());

            // Only HOUR_OF_DAY and MINUTE of the stored millis are used, so the date part of
            // start_time and end_time does not matter.
            Calendar currentDate = GregorianCalendar.getInstance();
            Calendar startCalendar = GregorianCalendar.getInstance();
            Calendar endCalendar = GregorianCalendar.getInstance();
            startCalendar.setTimeInMillis(startDate);
            endCalendar.setTimeInMillis(endDate);

            // Minutes since midnight, e.g. 20:15 becomes 20 * 60 + 15 = 1215.
            int currentMinutes = currentDate.get(Calendar.HOUR_OF_DAY) * 60
                    + currentDate.get(Calendar.MINUTE);
            int startDateMinutes = startCalendar.get(Calendar.HOUR_OF_DAY) * 60
                    + startCalendar.get(Calendar.MINUTE);
            int endDateMinutes = endCalendar.get(Calendar.HOUR_OF_DAY) * 60
                    + endCalendar.get(Calendar.MINUTE);

            // A window that does not cross midnight, e.g. 08:00-17:00 (480-1020): 1215 is outside,
            // so the method falls through to false.
            if (endDateMinutes > startDateMinutes) {
                if ((currentMinutes >= startDateMinutes)
                        && (currentMinutes < endDateMinutes))
                    return true;
            } else {
                // Window crossing midnight or equal bounds, e.g. defaults 19:00-00:00 give start
                // 1140 and end 0: 1215 >= 1140 is inside, 10:00 (600) is outside. Equal start and
                // end make every minute match.
                if ((currentMinutes >= startDateMinutes)
                        || (currentMinutes < endDateMinutes))
                    return true;
            }
        } catch (Exception e) {
            // If anything fails, treat it as within the interval
            return true;
        }

        return false;
    }

    /**
     * Writes through the default SharedPreferences of the current activity; commit persists
     * synchronously before returning.
     */
    public static void setGlobalEnabled(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(
                        getActivity()).edit();
        editor.putBoolean(
                "global_enabled", value);
        editor.commit();
    }

    /**
     * Returns 0 and logs when the current activity is not a MainActivity; otherwise the color is
     * looked up once and served from the cache afterwards.
     */
    public final int getWizardColor(int id) {
        if ((currentActivity != null) && (currentActivity instanceof MainActivity)) {

            if (!colorResourceIds.containsKey(id)) {
                colorResourceIds.put(id, currentActivity.getResources()
                        .getColor(id));
            }
            return colorResourceIds.get(id);

        }

        log("ERROR getColorResourceID for id " + id
                + " can not be fulfilled because not Mainactivity");
        return 0;
    }

    /**
     * Uses the stored "language_id" when present; otherwise picks German or Italian when the
     * device language matches and English for all others, and stores that choice so later calls
     * skip detection.
     */
    public static void applyLanguage(Activity activity) {

        // Load selected language
        String language = PreferencesHelper.init(activity).getString("language_id", "");

        if ((language == null) || (language.length() == 0)) {

            // Otherwise: Use default if supported

            String deviceLang = Locale.getDefault().getLanguage();
            if ("de".equalsIgnoreCase(deviceLang))
                language = "de";
            else if ("it".equalsIgnoreCase(deviceLang))
                language = "it";
            else
                language = "en";
            PreferencesHelper.getInstance().putString("language_id", language);

        }

        // Set locale
        Locale locale = new Locale(language);
        // Sets the JVM default locale as well as the activity resources, so string formatting and
        // resource lookups agree; the fresh Configuration carries only the locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * Restarts the process only when the current activity is a MainActivity or
     * WizardActivityMaterial; otherwise it just logs why it did nothing.
     */
    public static void restartApp() {

        Activity currentActivity = getActivity();

        if (currentActivity != null) {
            if ((currentActivity instanceof MainActivity) || (currentActivity instanceof WizardActivityMaterial)) {
                Intent mStartActivity = currentActivity.getIntent();
                // The flag is added to the activity's own intent before it is copied below, so the
                // copied intent carries FLAG_ACTIVITY_CLEAR_TOP too.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int mPendingIntentId = 0;
                // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code 0, so
                // repeated restarts schedule only one relaunch.
                PendingIntent mPendingIntent = PendingIntent.getActivity(currentActivity,
                        mPendingIntentId, new Intent(currentActivity.getIntent()),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
                // The relaunch is scheduled 200 ms ahead so the alarm survives the process exit on
                // the next line.
                mgr.set(AlarmManager.RTC,
                        System.currentTimeMillis() + 200, mPendingIntent);

                // Ends the process at once; nothing after this call runs.
                System.exit(2);
            } else
                log("Restart cancelled, not right activity");
        } else
            log("Restart cancelled, no activity");
    }

    /**
     * Opens the system notification-listener settings using the given activity or, if null, the
     * current one.
     */
    public static boolean openNotificationSettings(Activity activity) {

        if (activity == null)
            activity = currentActivity;

        if (activity != null) {
            try {

                Intent intent = new Intent(
                        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                activity.startActivity(intent);

            } catch (Exception e) {
                log("Exception while setting up Notificationservice "
                        + e.getMessage());
                return false;
            }
        }

        // True when an activity was found and startActivity did not throw; false when no activity
        // exists or launching failed.
        return activity != null;

    }

    /**
     * Determines if the service with the given class name is running.
     */
    private static boolean isServiceRunning(String serviceClassName) {

        // Needs both a class name and a current activity; otherwise it logs and reports the
        // service as not running.
        if ((serviceClassName != null) && (currentActivity != null)) {
            final ActivityManager activityManager = (ActivityManager) currentActivity
                    .getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                // Scans every running service (no limit) and matches on the service component's
                // class name only.
                final List<RunningServiceInfo> services = activityManager
                        .getRunningServices(Integer.MAX_VALUE);

                for (RunningServiceInfo runningServiceInfo : services) {

                    if (serviceClassName.equals(runningServiceInfo.service
                            .getClassName())) {
                        return true;
                    }
                }
            }
        }

        log("Service enabled? KitKat not running, expected: "
                + serviceClassName);
        return false;
    }

    /**
     * Returns the trimmed text between the first "<tag>" and the first "</tag>" after it, or null
     * when either is missing.
     */
    public static String extractTagValue(String text, String tag) {
        String result = null;

        if ((text != null) && (text.contains("<" + tag + ">"))) {
            // Skips the tag plus its two bracket characters, e.g. text "<a> x </a>" with tag "a"
            // leaves " x </a>", and the result is "x".
            String rest = text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2);
            if (rest.contains("</" + tag + ">"))
                result = rest.substring(0,
                        rest.indexOf("</" + tag + ">")).trim();
        }

        return result;
    }

    /**
     * Performs a GET and returns the whole body, or null for a null request or any failure; the
     * timeout in milliseconds applies to connecting and to each read.
     */
    public static String fetchUrl(String fullRequest, int timeout) {
        if (fullRequest != null) {

            HttpURLConnection urlConnection = null;
            String response = null;
            try {
                log("GetContent: " + fullRequest);
                URL url = new URL(fullRequest);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.connect();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                StringBuffer total = new StringBuffer();
                String line;
                // Lines are appended without separators, so a multi-line body comes back as one
                // line.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }

                response = total.toString();

            } catch (Exception e) {
                // The connection is still closed in finally, and null is returned because response
                // was never assigned.
                logError("Exception in getContent", e);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return response;
        }
        return null;
    }

    /**
     * Accepts only a reply whose status line starts with "HTTP/1.1 200 OK" and that carries an
     * "st" header; returns its non-blank "location" header, otherwise null.
     */
    public static String parseSsdpLocation(DatagramPacket packet) {

        SsdpResponse response;
        try {
            // Decodes only the packet's filled region, given by offset and length, with the
            // platform default charset.
            response = new SsdpResponse(new String(packet.getData(),
                    packet.getOffset(), packet.getLength()));

            if ((response.statusLine == null)
                    || (!response.statusLine.startsWith("HTTP/1.1 200 OK"))
                    || (response.getHeader("st") == null))
                return null;

            String location = response.getHeader("location");

            if ((location == null) || (location.trim().length() == 0))
                return null;

            log("LOCATION: " + location);

            return location;

        } catch (Exception e) {
        }

        // Any parsing exception falls through to null.
        return null;
    }

    /**
     * Finds the MAC for an IPv4 address by probing the host for up to 1000 ms and then reading the
     * kernel ARP table; returns null for a null ip, an unreachable host, no matching row or a
     * value not shaped like six two-character groups.
     */
    public static String getMacAddress(String ip) throws IOException {

        if (ip == null)
            return null;

        InetAddress address = InetAddress.getByName(ip);

        if ((address != null) && (address.isReachable(1000))) {

            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(
                        "/proc/net/arp"));
                String line;
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        // Columns are separated by runs of spaces; column 0 holds the IP address
                        // and column 3 the hardware address. The header row never matches an IP,
                        // so it is skipped.
                        String[] fields = line.split(" +");
                        if (fields != null && fields.length >= 4) {
                            if (ip.equals(fields[0])) {
                                String macAddress = fields[3];
                                // Only the shape is checked: any six groups of two characters
                                // joined by colons pass.
                                if (!macAddress.matches("..:..:..:..:..:.."))
                                    return null;

                                return macAddress;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * none exists or enumeration fails.
     */
    public static String getLocalIpAddress() {
        try {
            String result = null;

            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }

            return result;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Logs the query and the result around isServiceRunning, which requires a current activity.
     */
    public static boolean isServiceEnabled(String className) {
        log("Service enabled? " + className);
        boolean enabled = getInstance().isServiceRunning(className);
        log("Service enabled: " + enabled);

        return enabled;
    }

    // Asks the system to bind the notification listener again, e.g. after it was stopped
    public static void refreshListeners(Context context) {
        try {
            // requestRebind exists from API 24 (Android N); on older versions nothing is
            // requested, and failures are only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                NotificationListenerService.requestRebind(new ComponentName(context, getListenerName(context)));
        } catch (Exception e) {
            logError("refreshListeners", e);
        }
    }

    /**
     * Replaces appContext without touching the current activity or logToFile.
     */
    public static void setContext(Context context) {
        appContext = context;

    }

    /**
     * Forwards all styling arguments unchanged to NotificationWindow.addNotification, with
     * duration 0 replaced by 5.
     */
    public static void sendNotification(Context context, String title,
                                        String appName, int notificationID, Bitmap messageIconBitmap,
                                        int duration, int offset, int borderWidth, boolean isDimming,
                                        int borderColor, int backgroundColor, Bitmap appIconBitmap,
                                        int effectType, String actionURL, int fontSize) {
        log("Sending notification with title: " + title);

        if (duration == 0)
            duration = 5;

        NotificationWindow.addNotification(context, notificationID, title, appName,
                messageIconBitmap, duration, offset, borderWidth, isDimming,
                borderColor, backgroundColor, appIconBitmap, effectType, actionURL, fontSize);

    }

    /**
     * Builds a test notification from the "global_*" preferences, which hold numbers as strings; a
     * non-numeric stored value makes Integer.valueOf throw NumberFormatException. A registered
     * activity is required because the texts are read through getActivity.
     */
    public static void sendTestNotification(Context context) {

        int offset = Integer
                .valueOf(PreferencesHelper.init(getActivity())
                        .getString("global_position", "0")).intValue();

        NotificationRecord item = new NotificationRecord();
        item.category = 1;
        item.icon = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.ic_launcher);
        item.subtitle = getActivity().getString(R.string.testmessage);
        item.key = context.getString(R.string.app_name);
        item.text = getActivity().getString(
                R.string.if_you_see_this_message_everything_is_working_);
        item.position = offset;
        item.size = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("global_appwidth", "0"));
        item.duration = Integer.valueOf(PreferencesHelper.init(
                getActivity()).getString("global_duration", "7"));
        item.color = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("global_color", "0"));
        item.colorTrans = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("global_color_trans", "0"));
        item.style = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("global_apptype", "0"));
        item.fontSize = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("global_fontsize", "0"));

        String strInt = PreferencesHelper.init(getActivity())
                .getString("global_interaction", "0");
        // Interaction "1" means muted; any other value leaves the message interactive.
        if ("1".equals(strInt))
            item.muted = true;
        else
            item.muted = false;
        item.expanded = true;

        // Appending a random UUID gives every test task a distinct name, so repeated tests never
        // share one.
        TaskManager.getInstance(getActivity()).addTask(
                new MessageTask(getActivity().getString(R.string.testmessage)
                        + UUID.randomUUID().toString(),
                        Task.Priority.NORMAL, item));
    }

    /**
     * Phone preferences store values one-based, so each is reduced by one, e.g. the default
     * duration "8" becomes 7 and the default position "1" becomes 0.
     */
    public static void sendPhoneTestNotification(Context context) {

        NotificationRecord item = new NotificationRecord();
        item.category = 1;
        item.icon = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.phone);
        item.subtitle = getActivity().getString(R.string.incoming_call);
        item.key = context.getString(R.string.app_name);
        item.text = getActivity().getString(
                R.string.if_you_see_this_message_everything_is_working_);
        item.position = Integer.valueOf(
                PreferencesHelper.init(getActivity()).getString(
                        "phone_position", "1")) - 1;
        item.size = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("phone_appwidth", "1")) - 1;
        item.duration = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("phone_duration", "8")) - 1;
        item.color = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("phone_color", "1")) - 1;
        item.colorTrans = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("phone_color_trans", "1")) - 1;
        item.fontSize = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("phone_fontsize", "1")) - 1;
        item.style = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("phone_apptype", "1")) - 1;

        String strInt = PreferencesHelper.init(getActivity())
                .getString("phone_interaction", "1");
        // Muted only when the stored interaction is "2", since 2 - 1 == 1; a non-numeric value
        // throws NumberFormatException.
        if (Integer.valueOf(strInt) - 1 == 1)
            item.muted = true;
        else
            item.muted = false;
        item.expanded = true;

        TaskManager.getInstance(getActivity()).addTask(
                new MessageTask(getActivity().getString(R.string.testmessage)
                        + UUID.randomUUID().toString(),
                        Task.Priority.NORMAL, item));
    }

    /**
     * Uses the "sms_*" preferences, which are zero-based like the global ones, with the phone icon
     * and incoming-call subtitle; muted only when interaction is "1".
     */
    public static void sendSmsTestNotification(Context context) {

        NotificationRecord item = new NotificationRecord();
        item.category = 1;
        item.icon = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.phone);
        item.subtitle = getActivity().getString(R.string.incoming_call);
        item.key = context.getString(R.string.app_name);
        item.text = getActivity().getString(
                R.string.if_you_see_this_message_everything_is_working_);
        item.position = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("sms_position", "0"));
        item.size = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("sms_appwidth", "0"));
        item.duration = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("sms_duration", "7"));
        item.color = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("sms_color", "0"));
        item.colorTrans = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("sms_color_trans", "0"));
        item.fontSize = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("sms_fontsize", "0"));
        item.style = Integer.valueOf(PreferencesHelper.init(getActivity())
                .getString("sms_apptype", "0"));

        String strInt = PreferencesHelper.init(getActivity())
                .getString("sms_interaction", "0");
        if ("1".equals(strInt))
            item.muted = true;
        else
            item.muted = false;
        item.expanded = true;

        TaskManager.getInstance(getActivity()).addTask(
                new MessageTask(getActivity().getString(R.string.testmessage)
                        + UUID.randomUUID().toString(),
                        Task.Priority.NORMAL, item));
    }

    /**
     * Builds a test record from a per-app NotificationConfig, using the package name as subtitle
     * and key; interaction 1 means muted.
     */
    public static void sendTestMessage(NotificationConfig config) {
        log("Sending test message with position: " + config.getPosition()
                + " duration: " + config.getDuration() + " type: "
                + config.getAppType());

        NotificationRecord item = new NotificationRecord();
        item.category = 1;
        item.icon = config.getIconBitmap();
        item.subtitle = config.packageName;
        item.key = config.packageName;
        item.text = getActivity().getString(
                R.string.if_you_see_this_message_everything_is_working_);
        item.position = config.getPosition();
        item.duration = config.getDuration();
        item.color = config.getColor();
        item.colorTrans = config.getColorTrans();
        item.style = config.getAppType();
        item.expanded = true;
        item.fontSize = config.getFontSize();

        if (config.getInteraction() == 1)
            item.muted = true;
        else
            item.muted = false;

        TaskManager.getInstance(getActivity()).addTask(
                new MessageTask(getActivity().getString(R.string.testmessage)
                        + UUID.randomUUID().toString(),
                        Task.Priority.NORMAL, item));
    }

    /**
     * Same as sendTestMessage except that the caller supplies the body text.
     */
    public static void sendTestMessageWithText(NotificationConfig config,
                                               String testMessageText) {
        log("Sending test message with position: " + config.getPosition()
                + " duration: " + config.getDuration() + " type: "
                + config.getAppType());

        NotificationRecord item = new NotificationRecord();
        item.category = 1;
        item.icon = config.getIconBitmap();
        item.subtitle = config.packageName;
        item.key = config.packageName;
        item.text = testMessageText;
        item.position = config.getPosition();
        item.duration = config.getDuration();
        item.color = config.getColor();
        item.colorTrans = config.getColorTrans();
        item.style = config.getAppType();
        item.expanded = true;
        item.fontSize = config.getFontSize();

        if (config.getInteraction() == 1)
            item.muted = true;
        else
            item.muted = false;

        TaskManager.getInstance(getActivity()).addTask(
                new MessageTask(getActivity().getString(R.string.testmessage)
                        + UUID.randomUUID().toString(),
                        Task.Priority.NORMAL, item));
    }

    public static String getServiceName(Context context) {
        return context.getString(R.string.service_name);
    }

    public static String getListenerName(Context context) {
        return context.getString(R.string.listener_name);
    }

    /**
     * Returns the display height in pixels, preferring the hidden getRawHeight method found by
     * reflection and falling back to Display.getSize when it is missing or the call fails; returns
     * 0 for a null activity.
     */
    public static int getScreenHeight(Activity activity) {
        if (activity != null) {
            WindowManager windowManager = activity.getWindowManager();
            Class displayClass = Display.class;
            Method method = null;

            try {
                method = displayClass.getMethod("getRawHeight");
            } catch (Exception e) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                return size.y;
            }

            Integer realHeight;
            try {
                // The reflective call returns an Integer that is unboxed on return.
                realHeight = (Integer) method.invoke(windowManager.getDefaultDisplay());
            } catch (Exception e) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                return size.y;
            }
            return realHeight;
        }

        return 0;
    }

    private static String buildServerUrl(boolean https, String server,
                                         String port) {

        if (https) {

            if (server.toLowerCase().startsWith("http://"))
                server = "https://" + server.substring("http://".length());
            else if (!server.toLowerCase().startsWith("https://"))
                server = "https://" + server;
        } else {
            if (!server.toLowerCase().startsWith("http://"))
                server = "http://" + server;
        }

        if (https) {

            String portStr = (port.length() == 0 ? "443" : port);
            return server + ":" + portStr;

        } else {

            return server + ":" + port;
        }
    }

    /**
     * Opens, but does not connect, an HTTP or HTTPS connection with Basic authentication; returns
     * null for a blank server or on any exception. relativeUrl must be non-null.
     */
    public final HttpURLConnection openConnection(String relativeUrl,
                                                  boolean https, final String username, final String password,
                                                  final String server, String port) {
        if ((server != null) && (server.trim().length() > 0)) {
            try {

                // Guarantees exactly one slash between host:port and the path, e.g. "dn" becomes
                // "/dn".
                if (!relativeUrl.startsWith("/"))
                    relativeUrl = "/" + relativeUrl;

                java.net.HttpURLConnection httpURLConnection = null;
                HttpsURLConnection usedConnection = null;

                if (https) {

                    // Certificates and host names are checked as the platform checks them
                    TrustManager[] trustManagers = new TrustManager[]{new PlatformTrustManager(this)};

                    HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier(this);

                    // Try the current protocol first, fall back to TLS
                    try {
                        // Both the socket factory and the hostname verifier are installed as
                        // process-wide defaults, so they also apply to every HttpsURLConnection
                        // opened elsewhere afterwards.
                        SSLContext sc = SSLContext.getInstance(sslProtocol);
                        sc.init(null, trustManagers, new SecureRandom());
                        HttpsURLConnection.setDefaultSSLSocketFactory(sc
                                .getSocketFactory());
                        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

                    } catch (Exception e) {
                        // The fallback persists in the field, so later calls go straight to "TLS";
                        // if that fails too, the previous defaults stay in place.
                        sslProtocol = "TLS";
                        try {
                            SSLContext sc = SSLContext.getInstance(sslProtocol);
                            sc.init(null, trustManagers, new SecureRandom());
                            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                                    .getSocketFactory());
                            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                        } catch (Exception e2) {
                        }
                    }

                    usedConnection = (HttpsURLConnection) new URL(buildServerUrl(true,
                            server, port) + relativeUrl).openConnection();
                    // Connect within 5 s but allow up to 90 s for reads; isDeviceReachable
                    // shortens the read timeout afterwards.
                    usedConnection.setConnectTimeout(5000);
                    usedConnection.setReadTimeout(90000);
                } else {
                    httpURLConnection = (HttpURLConnection) new URL(
                            buildServerUrl(false, server, port) + relativeUrl)
                            .openConnection();
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(90000);
                }

                log("Calling URL: "
                        + buildServerUrl(https, server, port)
                        + relativeUrl);

                // getBytes uses the platform default charset, so non-ASCII credentials depend on
                // the device setting.
                String userpass = username + ":" + password;
                byte[] authEncBytes = org.apache.commons.net.util.Base64.encodeBase64(userpass
                        .getBytes());
                String authString = new String(authEncBytes);

                // Authenticator.setDefault is JVM-wide; the flag makes this one answer a challenge
                // once and return null afterwards, so a wrong password is not retried endlessly.
                authPending = true;
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (authPending) {
                            authPending = false;
                            return new PasswordAuthentication(username, password
                                    .toCharArray());
                        }
                        return null;
                    }
                });

                // The explicit Authorization header is sent preemptively, so the Authenticator is
                // only consulted if the server still challenges.
                if (https) {
                    usedConnection.setRequestProperty("Authorization", "Basic "
                            + authString);
                    return usedConnection;
                } else {
                    httpURLConnection.setRequestProperty("Authorization",
                            "Basic " + authString);
                    return httpURLConnection;
                }

            } catch (Exception e) {
                log("Error while handling answer"
                        + e.getClass() + " " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * True when app_version_code equals "dn"; an empty code (no context yet) returns false without
     * caching, so a later call can still decide.
     */
    public static boolean isDreamDevice() {
        if (dreamDevice == null) {
            if (getAppVersionCode(R.string.app_version_code).length() == 0)
                return false;

            dreamDevice = "dn"
                    .equals(getAppVersionCode(R.string.app_version_code));
        }

        return dreamDevice;
    }

    /**
     * Resolves the host and probes reachability for up to 2000 ms; any exception is logged and
     * reported as unreachable.
     */
    public static boolean isReachableFast(String ipAddress) {
        try {
            log("isReachableFast: " + ipAddress);
            InetAddress address = InetAddress.getByName(ipAddress);
            return address.isReachable(2000);
        } catch (Exception e) {
            logError("Exception in isReachableFast: " + ipAddress, e);
        }
        return false;
    }

    /**
     * Same caching as isDreamDevice, matching the code "nf".
     */
    public static boolean isNfDevice() {
        if (nfDevice == null) {
            if (getAppVersionCode(R.string.app_version_code).length() == 0)
                return false;

            nfDevice = "nf"
                    .equals(getAppVersionCode(R.string.app_version_code));
        }

        return nfDevice;
    }

    /**
     * Same caching as isDreamDevice, matching the code "atv".
     */
    public static boolean isAtvDevice() {
        if (atvDevice == null) {
            if (getAppVersionCode(R.string.app_version_code).length() == 0)
                return false;

            atvDevice = "atv".equals(getAppVersionCode(R.string.app_version_code));
        }

        return atvDevice;
    }

    /**
     * Same caching as isDreamDevice, matching the code "ftv".
     */
    private static boolean isFtvDevice() {
        if (ftvDevice == null) {
            if (getAppVersionCode(R.string.app_version_code).length() == 0)
                return false;

            ftvDevice = "ftv".equals(getAppVersionCode(R.string.app_version_code));
        }

        return ftvDevice;
    }

    /**
     * Returns true only when a device answers as expected; every exception, including a null
     * connection, ends in false. Sets updateNeeded when the device reports the old version.
     */
    public final boolean isDeviceReachable(String ip) {

        updateNeeded = false;

        try {

            if (!NotificationHelper.isDreamDevice()) {
                log("dreamNotifications FALSE");

                // "DEVICES" holds semicolon-separated hosts, e.g. "a;b" gives two entries; an
                // empty value gives a single empty entry.
                String ips = PreferencesHelper.getInstance().getString("DEVICES",
                        "");
                String[] devices = ips.split(";");

                // With no ip, each configured device is polled in order and the first exact "OK"
                // from port 7676 "/available" wins; with an ip, only that host is asked.
                if (ip == null) {
                    for (int i = 0; i < devices.length; i++) {
                        if ("OK".equals(getInstance().fetchUrl(
                                "http://" + devices[i] + ":7676/available", 5000))) {
                            log("Device reachable");
                            return true;
                        }
                    }
                } else
                    return "OK".equals(getInstance().fetchUrl(
                            "http://" + ip + ":7676/available", 5000));

            } else {
                log("dreamNotifications TRUE");

                String port = PreferencesHelper.getInstance().getString(
                        "edittext_port_internal", "80");
                boolean https = PreferencesHelper.getInstance().getBoolean(
                        "check_https_internal", false);
                String user = PreferencesHelper.getInstance().getString(
                        "edittext_user_internal", "");
                String pwd = PreferencesHelper.getInstance().getString(
                        "edittext_password_internal", "");
                boolean useAccount = PreferencesHelper.getInstance().getBoolean(
                        "check_useauthentication_internal", false);
                // Credentials are blanked when authentication is off, so openConnection sends an
                // empty user and password.
                if (!useAccount) {
                    user = "";
                    pwd = "";
                }

                String ips = PreferencesHelper.getInstance().getString("DEVICES",
                        "");
                String[] devices = ips.split(";");

                // Without an explicit ip only the first configured device is tried.
                String ipStr = ip == null ? devices[0] : ip;

                HttpURLConnection connection = getInstance().openConnection(
                        "/dn", https, user, pwd, ipStr, port);

                try {
                    // Overrides the 90 s read timeout set by openConnection so the probe gives up
                    // after 5 s.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);

                    // Read answer
                    InputStream stream = connection.getInputStream();
                    int n = 0;
                    char[] buffer = new char[1024];
                    StringBuilder sb = new StringBuilder();

                    try {
                        // try to parse this as UTF-8
                        InputStreamReader reader = new InputStreamReader(
                                stream, "UTF-8");
                        while (-1 != (n = reader.read(buffer, 0, buffer.length)))
                            sb.append(buffer, 0, n);

                        // "Version 1.0.0" counts as reachable but outdated and returns false with
                        // updateNeeded set; 1.0.1 and 1.0.2 return true; any other body falls
                        // through to false.
                        if (sb.toString().contains("Version 1.0.0")) {
                            updateNeeded = true;
                            log("Device reachable - Update needed");
                            return false;
                        } else if (sb.toString().contains("Version 1.0.1")
                                || sb.toString().contains("Version 1.0.2")) {
                            log("Device reachable");
                            return true;
                        }
                    } catch (Exception e) {
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                } finally {
                    // Runs after the stream is closed and on every return path inside the try.
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Like the non-dream branch of isDeviceReachable but for one host with a 1000 ms timeout and
     * without touching updateNeeded.
     */
    public static boolean isDeviceAvailable(String ip) {
        return "OK".equals(getInstance().fetchUrl(
                "http://" + ip + ":7676/available", 1000));
    }

    /**
     * Replaces character code 138 with a space and removes codes 135 and 134; null passes through
     * unchanged.
     */
    public static String stripSpecialChars(String text) {
        if (text != null) {
            text = text.replace(Character.toString((char) 138), " ");
            text = text.replace(Character.toString((char) 135), "");
            text = text.replace(Character.toString((char) 134), "");
        }

        return text;
    }

    /**
     * Reads app_version_code from appContext, then the current activity, then
     * DreamFragment.mainActivity, and returns an empty string when none exists; the argument does
     * not change which string is read.
     */
    private static String getAppVersionCode(int resource) {

        if (appContext != null) {
            return appContext.getString(R.string.app_version_code);
        }

        if (currentActivity != null) {
            return currentActivity.getString(R.string.app_version_code);
        }

        if (DreamFragment.mainActivity != null) {
            return DreamFragment.mainActivity
                    .getString(R.string.app_version_code);
        }

        return "";
    }

    /**
     * Returns true when no request is needed (below API 23, null activity or already granted) and
     * false after asking; the answer arrives later in onRequestPermissionsResult with request code
     * 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestPermissionIfNeeded(String permissionName, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = 0;

            if (activity != null) {
                permission = activity.checkSelfPermission(permissionName);

                if (permission == PackageManager.PERMISSION_DENIED) {

                    activity.requestPermissions(new String[]{permissionName}, 0);

                    return false;

                    // Handle the result in Activity#onRequestPermissionsResult(int,
                    // String[], int[])
                }
            }
        }

        return true;
    }

    /**
     * Asks for both permissions on API 23+ whenever an activity is given, without checking their
     * current state; returns false after asking, true otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestPermissions(String permission_read, String permission_write, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null) {
                activity.requestPermissions(new String[]{permission_read, permission_write}, 0);

                return false;

                // Handle the result in Activity#onRequestPermissionsResult(int,
                // String[], int[])
            }
        }

        return true;
    }

    /**
     * Returns true if the permission is currently denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(String permission, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 or without an activity this reports not denied (false).
            if (activity != null)
                return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;

        }
        return false;
    }

    /**
     * Schedules an RTC_WAKEUP alarm, choosing the most exact call the platform offers.
     */
    public static void scheduleAlarm(AlarmManager alarmManager, Date scheduled, PendingIntent pendingIntent, int requestCode) {

        log("Setting alarm " + requestCode + " to: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(scheduled));

        // API 23+ may fire in Doze, API 19+ fires exactly, and older versions use set, whose
        // timing was already exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduled.getTime(), pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduled.getTime(), pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduled.getTime(), pendingIntent);
    }

    /**
     * Uses the stored start_time when it is set and restricted hours are on; otherwise schedules
     * one minute from now. The "power_mode" flag is passed along to AlarmManagerReceiver.
     */
    public static void scheduleNextAlarm(Context context) {
        long alarmTime = PreferencesHelper.init(context).getLong("start_time", 0);

        if ((alarmTime == 0) || (!PreferencesHelper.init(context).getBoolean("restrict_days", false))) {

            // Schedule one minute
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.add(Calendar.MINUTE, 1);

            alarmTime = calendar.getTimeInMillis();
        }

        AlarmManagerReceiver.setPowerModeAlarm(context, PreferencesHelper.init(context).getBoolean("power_mode", false), alarmTime);
    }

    public static void restartBackgroundService(Context context) {
        Intent backgroundServiceIntent = new Intent(context, BackgroundAwakeService.class);

        // Stopping first makes the service run onCreate again instead of only receiving another
        // start command.
        context.stopService(new Intent(context, BackgroundAwakeService.class));
        context.startService(backgroundServiceIntent);
    }

    /**
     * Maps a stored position index to an offset: 0-5 scale by ten (3 gives 30), 6-10 give 100-500
     * in steps of 100, and values above 10 become negative tens (13 gives -30); null gives 0.
     */
    public static int positionToValue(Integer value) {
        if (value == null)
            return 0;

        if (value <= 5)
            return value * 10;
        else if (value == 6)
            return 100;
        else if (value == 7)
            return 200;
        else if (value == 8)
            return 300;
        else if (value == 9)
            return 400;
        else if (value == 10)
            return 500;
        else if (value > 10)
            return (value - 10) * 10 * -1;

        return 0;
    }

    /**
     * Converts dp to pixels with the system density and truncates, e.g. 25 dp at density 1.5 gives
     * 37.5, returned as 37.
     */
    public static int getIconSizePx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads a raw HTML resource, fills the "REPLACE" div style with cssDiv and, for premium
     * builds, cuts the premium block; IOExceptions are rethrown wrapped in IllegalStateException.
     */
    public final String loadLicenseHtml(Context context, int rawResource, String cssDiv, boolean premiumVersion) throws IOException {

        appContext = context;

        BufferedReader inRaw = null;
        try {
            final InputStream eulaStream = context.getResources().openRawResource(rawResource);
            if (eulaStream != null) {
                inRaw = new BufferedReader(new InputStreamReader(eulaStream));
                String html = readAll(inRaw);
                String htmlOut = html.replace("<div style=\"REPLACE\">", "<div style=\"" + cssDiv + "\">");

                String premiumStart = "<PREMIUM>";
                String premiumEnd = "</PREMIUM>";
                // Removes from the first "<PREMIUM>" through the first "</PREMIUM>" inclusive;
                // only one block is cut, and nothing is cut unless both markers exist.
                if (premiumVersion && htmlOut.contains(premiumStart) && htmlOut.contains(premiumEnd))
                    htmlOut = htmlOut.substring(0, htmlOut.indexOf(premiumStart)) + htmlOut.substring(htmlOut.indexOf(premiumEnd) + premiumEnd.length());

                return htmlOut;

            } else
                throw new IOException("Error opening license file.");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (inRaw != null) {
                try {
                    inRaw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Every line, including the last, gets the system line separator appended.
     */
    private static String readAll(BufferedReader reader)
            throws IOException {
        StringBuilder fileContents = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        String line;
        while ((line = reader.readLine()) != null) {
            fileContents.append(line).append(lineSeparator);
        }
        return fileContents.toString();
    }

    /**
     * DemoChecker is initialised before its premium flag is read so the dialog shows the current
     * state; failures while showing the dialog are ignored.
     */
    public static void showDataPolicyDialog(AppCompatActivity activity) {
        DataPolicyDialogFragment frag = new DataPolicyDialogFragment();
        frag.activity = activity;
        DemoChecker.initialize();
        frag.premium = DemoChecker.isPremium();

        try {
            frag.show(activity.getSupportFragmentManager(), "fragment_data_dialog");
        } catch (Exception e) {
        }
    }

    /**
     * Consent defaults to false until setDataPolicyConsent stores it under "data_policy_consent".
     */
    public final boolean isDataPolicyConsented(Context activity) {
        return PreferencesHelper.init(activity).getBoolean("data_policy_consent", false);
    }

    public final void setDataPolicyConsent(Context activity, boolean consent) {
        PreferencesHelper.init(activity).putBoolean("data_policy_consent", consent);
    }
}
