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
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        NotificationHelper.getInstance().addListener(this);
        rootView = layoutinflater.inflate(R.layout.fragment_applications, viewgroup, false);
        listView = (ListView)rootView.findViewById(R.id.ListViewApplications);
        adapter = new AppCursorAdapter(mainActivity, R.layout.listitem_applications, null, new String[0], new int[0], 0, mainActivity, this, listView);
        listView.setAdapter(adapter);
        TextView textview = (TextView)rootView.findViewById(R.id.textViewEmptyView);
        if(textview != null)
            listView.setEmptyView(textview);
        listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

            @Override
            public final void onScroll(AbsListView abslistview, int i, int j, int k)
            {
            }

            @Override
            public final void onScrollStateChanged(AbsListView abslistview, int i)
            {
            }
        });
        searchField = (EditText)rootView.findViewById(R.id.editTextQuickSearch);
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public final void afterTextChanged(Editable editable)
            {
            }

            @Override
            public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            @Override
            public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                try
                {
                    if(searchField != null && searchField.getText() != null)
                    {
                        AppCursorAdapter appcursoradapter = adapter;
                        String s = searchField.getText().toString();
                        appcursoradapter.query = s;
                        if(!appcursoradapter.loading)
                        {
                            AppCursorAdapter.LoadApplicationsTask loadapplicationstask = new AppCursorAdapter.LoadApplicationsTask(appcursoradapter, appcursoradapter.context, s);
                            java.util.concurrent.Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                            loadapplicationstask.executeOnExecutor(executor, new Void[0]);
                        }
                    }
                }
                catch(Exception exception) { }
            }
        });
        if(searchField != null && searchField.getText() != null)
        {
            searchField.setText("");
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
    }

    @Override
    public final String getFragmentTitle()
    {
        return mainActivity.getString(R.string.applications);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        if("REFRESH_APPLICATIONSVIEW".equals(propertychangeevent.getPropertyName()))
        {
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    View view = rootView;
                    if(NotificationHelper.getInstance().getDatabaseHelper() != null)
                    {
                        try
                        {
                            if(searchField != null && searchField.getText() != null)
                            {
                                searchField.setText("");
                            }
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
        NotificationHelper.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public final void showAppDetail(String s, ListView listview)
    {
        super.showAppDetail(s, listview);
        if(searchField != null && searchField.getText() != null)
        {
            searchField.setText("");
        }
    }
}
