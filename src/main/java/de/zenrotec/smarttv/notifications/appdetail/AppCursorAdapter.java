/*
 * Lists applications from a database cursor, one row each with a name, a logo or fallback button,
 * and an enabled checkbox. The constructor starts a LoadApplicationsTask that queries the database
 * helper on a worker thread and then swaps the resulting cursor into the adapter on the UI thread.
 * The first finished load also queues an AppScanTask through TaskManager, guarded by needsRefresh.
 * Tapping a row or either image button hands the row's package to the DreamFragment, and toggling
 * the checkbox writes the enabled flag back to the database.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;
import de.zenrotec.smarttv.notifications.queue.AppScanTask;
import de.zenrotec.smarttv.notifications.queue.Task;
import de.zenrotec.smarttv.notifications.queue.TaskManager;

import java.io.ByteArrayInputStream;

public final class AppCursorAdapter extends SimpleCursorAdapter
{

    String query = null;

    Activity activity = null;

    /**
     * Starts true so that the first finished load queues one AppScanTask; onPostExecute clears it,
     * so a later load on this adapter does not queue another.
     */
    boolean needsRefresh = true;

    /**
     * True from construction until the load task has delivered its cursor.
     */
    boolean loading = false;

    private final DreamFragment filter;

    private ListView listView;

    final Context context;

    public AppCursorAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to, final int flags, final Activity activity,
            final DreamFragment filter, final ListView listView)
    {
        // The adapter starts with no cursor, so the list stays empty until onPostExecute calls
        // changeCursor. The row layout is always listitem_applications, whatever layout argument
        // is passed.
        super(context, R.layout.listitem_applications, null, from, to, 0);
        this.filter = filter;
        this.listView = listView;
        this.activity = activity;
        this.context = context;

        this.loading = true;

        final LoadApplicationsTask loadAppsTask = new LoadApplicationsTask(this, context);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        // The base class first fills the views mapped by from and to; the code below then sets the
        // title, logo, checkbox and click handlers itself.
        super.bindView(view, context, cursor);

        // Holder
        final ViewHolder holder;
        // Column indices are looked up once per view and cached in the holder, so a recycled view
        // assumes the cursor's column order has not changed. getColumnIndexOrThrow throws if a
        // column is missing.
        if (view.getTag() == null)
        {
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.eventNameLabel);

            holder.nameColumn = cursor.getColumnIndexOrThrow("name");
            holder.packageColumn = cursor.getColumnIndexOrThrow("package");

            holder.leftButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);

            holder.logoColumn = cursor.getColumnIndexOrThrow("logo");

            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxAppEnabled);
            holder.enabledColumn = cursor.getColumnIndexOrThrow("enabled");

            holder.actionButton = ((Button) view.findViewById(R.id.buttonLogo));
            holder.rightButton = ((ImageButton) view.findViewById(R.id.imageButtonDetail));

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        final String packageName = cursor.getString(holder.packageColumn);

        holder.title.setText(cursor.getString(holder.nameColumn));

        final byte[] logo = cursor.getBlob(holder.logoColumn);
        // A null or empty blob shows the text button in place of the logo image button.
        if (logo != null && logo.length > 0)
        {
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(logo);
            holder.leftButton.setImageBitmap(BitmapFactory.decodeStream(inputStream));
            holder.actionButton.setVisibility(View.GONE);
            holder.leftButton.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.leftButton.setVisibility(View.GONE);
        }

        final int enabled = cursor.getInt(holder.enabledColumn);
        // The listener is detached before setChecked so that restoring a recycled view's state
        // does not fire the previous row's listener and write that row's package.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(enabled == 1);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                // Without a database helper the toggle is not stored, although the checkbox still
                // shows the new state.
                if (NotificationHelper.getInstance().getDatabaseHelper() != null)
                {
                    NotificationHelper.getInstance().getDatabaseHelper().setAppEnabled(packageName, isChecked);
                }
            }
        });

        holder.leftButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                applyFilter(packageName);
            }
        });

        holder.rightButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                applyFilter(packageName);
            }
        });

        view.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                applyFilter(packageName);
            }
        });
    }

    /**
     * Passes the package and the list view to the fragment, which shows the detail for that
     * package.
     */
    protected void applyFilter(final String packageName)
    {
        this.filter.showAppDetail(packageName, this.listView);

    }

    /**
     * The task is a static class, so it reaches the adapter only through its own field and writes
     * the adapter's loading and needsRefresh flags when it finishes.
     */
    static final class LoadApplicationsTask extends AsyncTask<Object, Object, Object>
    {
        private final Context context;
        private Cursor cursor;
        private AppCursorAdapter adapter;
        private final String query;

        LoadApplicationsTask(final AppCursorAdapter adapter, final Context context)
        {
            this(adapter, context, null);
        }

        LoadApplicationsTask(final AppCursorAdapter adapter, final Context context, final String query)
        {
            this.context = context;
            this.adapter = adapter;
            this.query = query;

        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Runs on a worker thread and only stores the cursor; the adapter is touched in
            // onPostExecute, which runs on the UI thread.
            cursor = NotificationHelper.getInstance().getDatabaseHelper().queryApplications(query);
            return null;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            adapter.loading = false;
            // changeCursor also closes the cursor the adapter held before, if any.
            adapter.changeCursor(cursor);

            if (adapter.needsRefresh)
            {
                adapter.needsRefresh = false;
                // The TaskManager is looked up with the adapter's activity.
                final TaskManager tm = TaskManager.getInstance(adapter.activity);
                tm.addTask(new AppScanTask("Updating apps", Task.Priority.NORMAL));
            }
        }

        @Override
        protected final void onPreExecute()
        {
        }
    }

}
