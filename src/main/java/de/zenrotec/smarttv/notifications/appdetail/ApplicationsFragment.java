/*
 * Shows the application list through a cursor adapter, with a quick-search field that reloads the
 * list as the user types. In onCreateView the fragment registers with the notification helper for
 * property changes, and in onDestroyView it removes itself, so the two calls must stay paired. A
 * REFRESH_APPLICATIONSVIEW event clears the search and swaps in a freshly queried cursor on the UI
 * thread. Clearing the search text also runs the text watcher, which may start a background load
 * with an empty query.
 */
package de.zenrotec.smarttv.notifications.appdetail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.fragments.DreamFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ApplicationsFragment extends DreamFragment
    implements PropertyChangeListener
{

    private AppCursorAdapter adapter;
    /**
     * In this class both flags are only set, to false, in the constructor; other code reads or
     * changes them through their public access.
     */
    public boolean isRefreshing;
    public boolean isSearchEnabled;
    private ListView listView;
    private View rootView;
    private EditText searchField;
    public static int sharedCount;

    public ApplicationsFragment()
    {
        isRefreshing = false;
        isSearchEnabled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Removed again in onDestroyView. Without that, the helper would keep calling
        // propertyChange on a fragment whose views are gone.
        NotificationHelper.getInstance().addListener(this);
        rootView = inflater.inflate(R.layout.fragment_applications, container, false);
        listView = (ListView)rootView.findViewById(R.id.ListViewApplications);
        // The adapter starts with a null cursor and empty column mappings, so rows appear only
        // once a load task or a refresh supplies a cursor.
        adapter = new AppCursorAdapter(mainActivity, R.layout.listitem_applications, null, new String[0], new int[0], 0, mainActivity, this, listView);
        listView.setAdapter(adapter);
        TextView emptyView = (TextView)rootView.findViewById(R.id.textViewEmptyView);
        if(emptyView != null)
            listView.setEmptyView(emptyView);
        listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }

            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
        });
        searchField = (EditText)rootView.findViewById(R.id.editTextQuickSearch);
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public final void afterTextChanged(Editable s)
            {
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Each text change recomputes the whole query from the field rather than using the
            // change range.
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count)
            {
                try
                {
                    if(searchField != null && searchField.getText() != null)
                    {
                        String query = searchField.getText().toString();
                        // The query is stored on the adapter even when no task starts, so the
                        // adapter always holds the latest text.
                        adapter.query = query;
                        // A new load starts only when the adapter is not already loading, which
                        // keeps this watcher from stacking loads while the user types.
                        if(!adapter.loading)
                        {
                            AppCursorAdapter.LoadApplicationsTask loadTask = new AppCursorAdapter.LoadApplicationsTask(adapter, adapter.context, query);
                            // Using the thread-pool executor stops this load from queuing behind
                            // other AsyncTasks on the default serial executor.
                            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                }
                catch(Exception exception) { }
            }
        });
        if(searchField != null && searchField.getText() != null)
        {
            // Runs after the watcher is attached, so onTextChanged fires and starts the first load
            // with an empty query.
            searchField.setText("");
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final String getFragmentTitle()
    {
        return mainActivity.getString(R.string.applications);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Any other property name is ignored.
        if("REFRESH_APPLICATIONSVIEW".equals(event.getPropertyName()))
        {
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    // Without a database helper the event does nothing.
                    if(NotificationHelper.getInstance().getDatabaseHelper() != null)
                    {
                        try
                        {
                            if(searchField != null && searchField.getText() != null)
                            {
                                // Clearing first drops any filter, so the refreshed list is not
                                // left with stale search text.
                                searchField.setText("");
                            }
                            // changeCursor replaces the adapter's cursor and closes the previous
                            // one.
                            adapter.changeCursor(NotificationHelper.getInstance().getDatabaseHelper().queryApplications(null));
                            return;
                        }
                        catch(Exception exception)
                        {
                            return;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView()
    {
        // Unregisters before the views are torn down, mirroring the registration in onCreateView.
        NotificationHelper.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public final void showAppDetail(String packageName, ListView listView)
    {
        super.showAppDetail(packageName, listView);
        // The search is reset after the detail opens, so the list reloads unfiltered.
        if(searchField != null && searchField.getText() != null)
        {
            searchField.setText("");
        }
    }
}
