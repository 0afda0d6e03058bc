package de.zenrotec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part under Robolectric: it starts the launcher activity the way the
 * launcher does, runs the main looper, starts the activities and services the app starts,
 * and reads and draws the windows on the screen.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    public final Map<String, Service> services = new HashMap<>();

    /**
     * A new Host for each test: the app keeps its state in static fields, which outlive
     * Robolectric's application between tests, so they are set back first.
     */
    public Host() {
        reset();
        // Objects the app leaves unclosed are then not reported by CloseGuard.
        dalvik.system.CloseGuard.setEnabled(false);
    }

    /** Sets back the app's static state: singletons, caches, the overlay and the TV's server. */
    public static void reset() {
        // Order matters: the server's socket, its open connections and the hide timer are closed
        // while the fields still reach them. The loops below set those fields to null, after which
        // the port and the timer thread would live on into the next test.
        try {
            Object server = field("de.zenrotec.smarttv.server.service.BackgroundService", "webService");
            if (server != null) {
                ((java.net.ServerSocket) server.getClass().getField("serverSocket").get(server)).close();
                // Closes over a copy of the set, since the set may change while its sockets are
                // being closed.
                for (Object socket : ((java.util.Set<?>) field("de.zenrotec.smarttv.server.http.HttpServer", "openConnections", server)).toArray())
                    ((java.net.Socket) socket).close();
            }
            // A live timer would otherwise fire into the next test's state.
            Object timer = field("de.zenrotec.smarttv.server.service.NotificationWindow", "hideTimer");
            if (timer != null)
                ((java.util.Timer) timer).cancel();
            ((java.util.Collection<?>) field("de.zenrotec.smarttv.server.service.NotificationWindow", "pendingQueue")).clear();
            ((Map<?, ?>) field("de.zenrotec.smarttv.notifications.wizard.WizardPage$WizardPageFactory", "sFragmentCache")).clear();
            for (String name : new String[] { "jobGroups", "groupSuccessCounts" })
                ((Map<?, ?>) field("de.zenrotec.smarttv.notifications.BackgroundServiceClient", name)).clear();
            ((Map<?, ?>) field("wei.mark.standout.StandOutWindow$WindowCache", "windows", field("wei.mark.standout.StandOutWindow", "sWindowCache"))).clear();
        } catch (Exception e) {
            // A renamed or retyped field fails here at once, instead of letting old state leak
            // into a test.
            throw new IllegalStateException(e);
        }
        // Each row is the class name, then its static fields to set to null. Every class must load
        // and every field must exist, or set() throws.
        String[][] fields = {
                { "de.zenrotec.smarttv.notifications.PreferencesHelper", "instance", "prefs" },
                { "de.zenrotec.smarttv.notifications.NotificationHelper", "instance", "appContext", "currentActivity", "defaultActivity", "logger", "fileLogger" },
                { "de.zenrotec.smarttv.server.service.NotificationWindow", "currentNotification", "shownNotification", "rootView", "instance", "hideTimer", "appContext", "mediaPlayer" },
                { "de.zenrotec.smarttv.server.service.BackgroundService", "webService" },
                { "de.zenrotec.smarttv.server.MainActivityServer", "appContext" },
                { "wei.mark.standout.StandOutWindow", "sFocusedWindow" },
                { "de.zenrotec.smarttv.notifications.NotificationProcessor", "instance" },
                { "de.zenrotec.smarttv.notifications.queue.TaskManager", "instance" },
                { "de.zenrotec.smarttv.notifications.DemoChecker", "instance" },
                { "de.zenrotec.firetv.notifications.PremiumBilling", "instance" },
                { "de.zenrotec.smarttv.DreamConnection", "instance" },
                { "de.zenrotec.smarttv.notifications.BackgroundServiceClient", "wakeLock", "wifiLock" },
                { "de.zenrotec.smarttv.notifications.fragments.DreamFragment", "mainActivity" },
                { "de.zenrotec.smarttv.notifications.MainActivity", "appDetailFragment", "detailFragment" },
                { "de.zenrotec.smarttv.notifications.fragments.NotificationDetailFragment", "sharedNotification" },
                { "de.zenrotec.smarttv.notifications.WizardActivityMaterial", "model", "instance" },
                { "de.zenrotec.smarttv.notifications.wizard.base.FragmentFactory", "activity" } };
        // Index 0 is the class name, so the fields start at 1.
        for (String[] type : fields)
            for (int i = 1; i < type.length; i++)
                set(type[0], type[i], null);
        // Same layout as above; these fields are set to false.
        String[][] values = {
                { "de.zenrotec.smarttv.notifications.NotificationHelper", "logToFile" },
                { "de.zenrotec.smarttv.server.service.NotificationWindow", "dialogVisible", "sizeInitialized", "listenerAdded", "layoutInProgress" },
                { "de.zenrotec.smarttv.server.service.BackgroundService", "demoMode" },
                { "de.zenrotec.smarttv.leanback.MainFragment", "pendingRefresh" } };
        for (String[] type : values)
            for (int i = 1; i < type.length; i++)
                set(type[0], type[i], false);
        // Field.set unboxes the Integer 0 for primitive fields and widens it, so it also fits a
        // long field.
        for (String name : new String[] { "rightOffset", "bottomOffset" })
            set("de.zenrotec.smarttv.server.service.NotificationWindow", name, 0);
        set("de.zenrotec.smarttv.server.service.BackgroundService", "notificationCount", 0);
        set("de.zenrotec.smarttv.notifications.MainActivity", "selectedItem", 0);
        set("de.zenrotec.smarttv.notifications.fragments.AboutDialogFragment", "clickCount", 0);
        // Tests never search the real network: the discovery's M-SEARCH goes to this machine
        set("de.zenrotec.smarttv.notifications.wizard.screens.DeviceDiscoveryFragment", "ssdpAddress", "127.0.0.1");
    }

    /**
     * For static fields, so there is no owner.
     */
    private static Object field(String type, String name) throws ReflectiveOperationException {
        return field(type, name, null);
    }

    /**
     * getDeclaredField looks only at the named class, not at its superclasses. The owner is null
     * for a static field.
     */
    private static Object field(String type, String name, Object owner) throws ReflectiveOperationException {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Only for static fields: the owner passed is always null.
     */
    private static void set(String type, String name, Object value) {
        try {
            Field field = Class.forName(type).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the manifest names for MAIN and the category. */
    public Activity launch(String category) {
        // setPackage limits the match to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName());
        // This is null when the manifest names no activity for the category, and the next line
        // then throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = startActivity(intent);
        // Starts whatever the launched activity asked for before returning it.
        pump();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public Activity startActivity(Intent intent) {
        try {
            // The intent must name its component; pump() resolves implicit ones before calling
            // here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Kept in start order, so the last element is the newest activity; callers rely on
            // this.
            activities.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service once, then hands it each start command. */
    @SuppressWarnings("unchecked")
    public Service startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        try {
            // Keyed by class name: a later start of the same service reuses the instance and only
            // delivers onStartCommand again.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                services.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The start id is the number of services created so far, so repeated starts of one service
        // all get the same id.
        service.onStartCommand(intent, 0, services.size());
        return service;
    }

    /** Runs the main looper and starts what the app asked to start, until nothing is left. */
    public void pump() {
        ShadowApplication shadow = shadowOf(app);
        boolean started = true;
        // Loops until a round starts nothing, since a started component can post work or start
        // others.
        while (started) {
            shadowOf(Looper.getMainLooper()).idle();
            started = false;
            Intent next;
            while ((next = shadow.getNextStartedService()) != null) {
                if (next.getComponent() == null)
                    continue; // another app's service, such as the store's billing
                startService(next);
                started = true;
            }
            while ((next = shadow.getNextStartedActivity()) != null) {
                // Screens of other apps (settings, permission requests) are not played here
                ComponentName target = next.getComponent() != null ? next.getComponent() : next.resolveActivity(app.getPackageManager());
                if (target == null || !target.getPackageName().equals(app.getPackageName()))
                    continue;
                startActivity(next.setComponent(target));
                started = true;
            }
        }
    }

    /** Lets the given time pass for the app's threads and for the main looper's clock. */
    public void run(long millis) {
        // Steps of 50 ms: the real sleep lets background threads run while the looper's clock
        // moves the same amount. run(120) takes three steps, so 150 ms pass.
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and stops early, with less time passed than asked.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pump();
        }
    }

    /** The root views of the windows on the screen, bottom first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            // mViews is hidden. It is copied so that windows added or removed later do not change
            // the returned list.
            return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that a window shows, one per line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws a window into a PNG file. */
    public static void save(View view, File file) {
        // A view not yet laid out has no size, and a zero-sized bitmap cannot be created, so
        // nothing is saved then.
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file needs a parent directory; a bare file name has none.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
