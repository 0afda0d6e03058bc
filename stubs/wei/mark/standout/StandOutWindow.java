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

import wei.mark.standout.b.b;

public abstract class StandOutWindow extends Service {

    // The windows that are shown, by class and id
    public static final WindowCache l = new WindowCache();
    // The window that has the focus
    public static b m = null;

    private WindowManager windowManager;

    // getParams
    public abstract StandOutLayoutParams a(int id);

    // getAppName
    public abstract String a();

    // createAndAttachView
    public abstract void a(FrameLayout frame);

    // onKeyEvent: true when the window handled the key
    public boolean a(int id, b window, KeyEvent event) {
        return false;
    }

    // getPersistentNotificationIntent
    public Intent c(int id) {
        return null;
    }

    // getShowAnimation
    public Animation d() {
        return null;
    }

    // getHideAnimation
    public Animation e() {
        return null;
    }

    // getCloseAnimation
    public Animation f() {
        return null;
    }

    // getPersistentNotificationTitle
    public String b() {
        return a();
    }

    // getFlags
    public int b(int id) {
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
        for (b window : l.windows(getClass()))
            close(window.id);
        super.onDestroy();
    }

    // Creates the window if needed, adds it to the screen and gives it the focus
    public final b show(int id) {
        b window = i(id);
        if (window == null) {
            window = new b(this, id);
            a(window);
            windowManager.addView(window, a(id));
            l.put(id, getClass(), window);
        }
        g(id);
        return window;
    }

    public final void close(int id) {
        b window = i(id);
        if (window != null) {
            windowManager.removeView(window);
            l.remove(id, getClass());
            if (m == window)
                m = null;
        }
    }

    // getWindow
    public final b i(int id) {
        return l.get(id, getClass());
    }

    // focus: the window takes the keys
    public final boolean g(int id) {
        b window = i(id);
        if (window == null)
            return false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.updateViewLayout(window, params);
        window.requestFocus();
        m = window;
        return true;
    }

    // unfocus: the keys go to the app below
    public final boolean h(int id) {
        b window = i(id);
        if (window == null)
            return false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.updateViewLayout(window, params);
        if (m == window)
            m = null;
        return true;
    }

    // getFocusedWindow
    public static b j() {
        return m;
    }

    public final void update(b window, WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(window, params);
    }

    public static final class WindowCache {
        private final Map<String, b> windows = new HashMap<>();

        // isCached
        public synchronized boolean a(int id, Class<?> cls) {
            return windows.containsKey(cls.getName() + '/' + id);
        }

        synchronized b get(int id, Class<?> cls) {
            return windows.get(cls.getName() + '/' + id);
        }

        synchronized void put(int id, Class<?> cls, b window) {
            windows.put(cls.getName() + '/' + id, window);
        }

        synchronized void remove(int id, Class<?> cls) {
            windows.remove(cls.getName() + '/' + id);
        }

        synchronized Iterable<b> windows(Class<?> cls) {
            java.util.List<b> list = new java.util.ArrayList<>();
            for (Map.Entry<String, b> entry : windows.entrySet())
                if (entry.getKey().startsWith(cls.getName() + '/'))
                    list.add(entry.getValue());
            return list;
        }
    }

    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH | FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            x = xpos;
            y = ypos;
        }
    }
}
