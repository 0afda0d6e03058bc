/*
 * Backs a Leanback row with notifications from the database. The constructor installs
 * NotificationCursorMapper and starts a background query at once. When the query completes, the
 * task hands the cursor to deliverCursor on the main thread. A missing or empty result is
 * announced through a NO_NOTIFICATIONS property change.
 */
package de.zenrotec.smarttv.leanback;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.Presenter;

import de.zenrotec.smarttv.notifications.NotificationHelper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NotificationsLoader extends CursorObjectAdapter {

    private final Context context;
    private AsyncTask<?, ?, ?> loadTask;

    /**
     * doInBackground runs the query off the main thread and only stores the cursor. onPostExecute
     * then passes that cursor to the owner on the main thread.
     */
    static final class LoadNotificationsTask extends AsyncTask {
        protected final void onPostExecute(Object result) {
            owner.deliverCursor(cursor);
        }

        protected final Object doInBackground(Object[] params) {
            cursor = NotificationHelper.init(context).getDatabaseHelper().queryNotifications();
            return null;
        }

        protected final void onPreExecute() {
        }

        private Cursor cursor;
        private final Context context;
        private final NotificationsLoader owner;

        private LoadNotificationsTask(NotificationsLoader owner, Context context) {
            this.context = context;
            this.owner = owner;
        }

    }

    public NotificationsLoader(Presenter presenter, Context context) {
        super(presenter);
        setMapper(new NotificationCursorMapper());
        this.context = context;
        // Each loader gets its own pool of at most two threads with a fair queue of two. Because
        // the core size is zero, idle threads end after one minute.
        loadTask = new LoadNotificationsTask(this, context).executeOnExecutor(new ThreadPoolExecutor(0, 2, 1L, TimeUnit.MINUTES, new ArrayBlockingQueue(2, true)), new Void[0]);
    }

    public final void deliverCursor(Cursor cursor) {
        try {
            // Clearing loadTask marks the load as finished. A null cursor keeps the current one
            // instead of clearing the adapter. Exceptions are swallowed.
            loadTask = null;
            if (cursor != null) {
                changeCursor(cursor);
            }

            if (cursor == null || cursor.getCount() == 0) {
                NotificationHelper.getInstance().firePropertyChange("NO_NOTIFICATIONS", null);
            }
        } catch (Exception e) {
        }
    }
}
