/*
 * Decides between paid and demo mode from the boolean "premium" preference, and whether a demo has
 * outrun its trial using the "install_date" preference that the setup wizard writes. The init
 * family loads the preferences through the notification helper's activity, and the checks read
 * them through PreferencesHelper.getInstance().
 */
package de.zenrotec.smarttv.notifications;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Check for demo.
 */
public final class DemoChecker {
    private static DemoChecker instance;

    private DemoChecker() {

    }

    public static DemoChecker getInstance() {
        if (instance == null)
            instance = new DemoChecker();
        return instance;
    }

    // Makes sure that the preferences which hold the purchase are loaded
    public static DemoChecker init() {
        // Preferences are loaded only when they are still unset and an activity is available;
        // otherwise the singleton is returned as is.
        if (PreferencesHelper.prefs == null && NotificationHelper.getActivity() != null)
            PreferencesHelper.init(NotificationHelper.getActivity());
        return getInstance();
    }

    public static DemoChecker initialize() {
        return init();
    }

    public static DemoChecker refresh() {
        return init();
    }

    public static DemoChecker check() {
        return init();
    }

    public static boolean isDemo() {
        return !isPremium();
    }

    public static boolean isDemoVersion() {
        return !isPremium();
    }

    public static boolean isFullVersion() {
        return isPremium();
    }

    public static boolean isPremium() {
        return PreferencesHelper.getInstance().getBoolean("premium",false);
    }

    @SuppressLint("SimpleDateFormat")
    public static boolean isTrialExpired() {
        if(PreferencesHelper.getInstance().getBoolean("premium",false))
        {
            return false;
        }
        try{
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String installDate = PreferencesHelper.getInstance().getString("install_date", null);
            Calendar installed = GregorianCalendar.getInstance();
            Calendar expired = GregorianCalendar.getInstance();
            // The cutoff is now minus five days, and the install date parses to the start of its
            // day. An install five days ago therefore counts as expired on that day, and one four
            // days ago does not.
            expired.add(Calendar.DAY_OF_YEAR, -5);
            // With no stored date, installed stays at now, which is never before the cutoff, so
            // the result is false; an unparsable date also ends in false.
            if (installDate != null)
            {
                installed.setTime(df.parse(installDate));
            }


            if(installed.before(expired))

            {
                return true;
            }
        }
        catch(ParseException e) {

        }
        return false;
    }

}
