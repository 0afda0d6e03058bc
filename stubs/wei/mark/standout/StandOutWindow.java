/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout, not served by any
 * registry), under the names NotificationWindow calls. It does the work the overlay relies on:
 * it adds the window to the WindowManager as an overlay, sizes, moves, focuses and unfocuses
 * it, and removes it.
 */
package wei.mark.standout;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.ui.Window;

/**
 * Keeps overlay windows in a static cache keyed by the service's class name and id. onStartCommand
 * handles three actions: a SHOW or RESTORE intent calls show, which builds the window only when
 * the cache lacks it, adds it to the WindowManager and then focuses it, while a CLOSE intent
 * removes the window and drops it from the cache. focus and unfocus clear or set
 * FLAG_NOT_FOCUSABLE and track the single focused window. onDestroy closes every window cached
 * under this class.
 */
public abstract class StandOutWindow extends Service {

    // The windows that are shown, by class and id
    public static final WindowCache sWindowCache = new WindowCache();
    // The window that has the focus
    public static Window sFocusedWindow = null;

    private WindowManager windowManager;

    public abstract StandOutLayoutParams getParams(int id);

    public abstract String getAppName();

    public abstract void createAndAttachView(FrameLayout frame);

    // True when the window handled the key
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return false;
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public Animation getShowAnimation() {
        return null;
    }

    public Animation getHideAnimation() {
        return null;
    }

    public Animation getCloseAnimation() {
        return null;
    }

    public String getPersistentNotificationTitle() {
        return getAppName();
    }

    public int getFlags(int id) {
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int id = intent.getIntExtra("id", 0);
            String action = intent.getAction();
            if ("SHOW".equals(action) || "RESTORE".equals(action))
                show(id);
            else if ("CLOSE".equals(action))
                close(id);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Window window : sWindowCache.windows(getClass()))
            close(window.id);
        super.onDestroy();
    }

    // Creates the window if needed, adds it to the screen and gives it the focus
    public final Window show(int id) {
        Window window = getWindow(id);
        if (window == null) {
            window = new Window(this, id);
            createAndAttachView(window);
            windowManager.addView(window, getParams(id));
            sWindowCache.put(id, getClass(), window);
        }
        focus(id);
        return window;
    }

    public final void close(int id) {
        Window window = getWindow(id);
        if (window != null) {
            windowManager.removeView(window);
            sWindowCache.remove(id, getClass());
            if (sFocusedWindow == window)
                sFocusedWindow = null;
        }
    }

    public final Window getWindow(int id) {
        return sWindowCache.get(id, getClass());
    }

    // The window takes the keys
    public final boolean focus(int id) {
        Window window = getWindow(id);
        if (window == null)
            return false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.updateViewLayout(window, params);
        window.requestFocus();
        sFocusedWindow = window;
        return true;
    }

    // The keys go to the app below
    public final boolean unfocus(int id) {
        Window window = getWindow(id);
        if (window == null)
            return false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.updateViewLayout(window, params);
        if (sFocusedWindow == window)
            sFocusedWindow = null;
        return true;
    }

    public static Window getFocusedWindow() {
        return sFocusedWindow;
    }

    public final void update(Window window, WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(window, params);
    }

    public static final class WindowCache {
        private final Map<String, Window> windows = new HashMap<>();

        public synchronized boolean isCached(int id, Class<?> cls) {
            return windows.containsKey(cls.getName() + '/' + id);
        }

        synchronized Window get(int id, Class<?> cls) {
            return windows.get(cls.getName() + '/' + id);
        }

        synchronized void put(int id, Class<?> cls, Window window) {
            windows.put(cls.getName() + '/' + id, window);
        }

        synchronized void remove(int id, Class<?> cls) {
            windows.remove(cls.getName() + '/' + id);
        }

        synchronized Iterable<Window> windows(Class<?> cls) {
            java.util.List<Window> list = new java.util.ArrayList<>();
            for (Map.Entry<String, Window> entry : windows.entrySet())
                if (entry.getKey().startsWith(cls.getName() + '/'))
                    list.add(entry.getValue());
            return list;
        }
    }

    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH | FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            x = xpos;
            y = ypos;
        }
    }
}
