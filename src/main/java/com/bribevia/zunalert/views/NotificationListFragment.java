/*
 * Shows a pull-to-refresh list of notification entries in a RecyclerView, loaded by
 * ListNotificationsTask against the default SessionManager instance. onCreate reads an optional
 * "notificationId" argument and builds the adapter, whose row holders get details enabled only
 * when no id was given. onCreateView attaches that adapter to the list, adds a layout manager and
 * divider, and wires the swipe listener. onResume cancels any running notification task, empties
 * the adapter and starts a fresh load. The adapter and refreshLayout fields come from
 * BaseListFragment, so onCreate must create the adapter before the view and resume callbacks use
 * it.
 */
package com.bribevia.zunalert.views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bribevia.zunalert.ListAdapter;
import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.NotificationListEntry;
import com.bribevia.zunalert.OnCreateViewHolderListener;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.async.ListNotificationsTask;

public class NotificationListFragment
        extends BaseListFragment<NotificationListEntry,
        NotificationListEntry.NotificationListEntryViewHolder>
{
    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("RECENT_CHANGES", "Triggering refresh event");

        // Cancels any running task of the same type, so the task started below is the only
        // notification load left running for this list.
        if (TaskManager.count(ListNotificationsTask.TASK_TYPE) > 0)
            TaskManager.abortRunningTasks(ListNotificationsTask.TASK_TYPE);

        // The spinner is shown and the adapter emptied before the task starts, so the list holds
        // only rows from this load.
        setRefreshing(true);
        adapter.clear();
        new ListNotificationsTask(SessionManager.getDefaultInstance(), this).execute((Void) null);
    }

    /**
     * The empty Bundle keeps getArguments() in onCreate non-null; getString then returns null,
     * which turns row details on.
     */
    public static NotificationListFragment newInstance()
    {
        NotificationListFragment fragment = new NotificationListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The id is stored under the key "notificationId" that onCreate reads back, and a non-null id
     * turns row details off.
     */
    public static NotificationListFragment newInstance(String notificationId)
    {
        NotificationListFragment fragment = new NotificationListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("notificationId", notificationId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Null means list mode with row details enabled; set only in onCreate from the arguments.
     */
    public String notificationId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set, which both factory methods do.
        notificationId = getArguments().getString("notificationId");

        // Final so the anonymous listener can capture it; for example newInstance() gives null and
        // so true, while newInstance("42") gives false.
        final boolean detailsEnabled = (notificationId == null);
        adapter = new ListAdapter<>();
        adapter.setOnCreateViewHolderListener(new OnCreateViewHolderListener<NotificationListEntry.NotificationListEntryViewHolder>()
        {
            @Override
            public NotificationListEntry.NotificationListEntryViewHolder createViewHolder(ViewGroup parent, int viewType)
            {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View view = layoutInflater.inflate(R.layout.fragment_notification_list_row, parent, false);

                return new NotificationListEntry.NotificationListEntryViewHolder(view, detailsEnabled);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(layoutInflater, container, savedInstanceState);

        // Only a MainActivity host gets the drawer indicator on and the up arrow off.
        if (getActivity() != null && getActivity() instanceof MainActivity)
        {
            ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        setRefreshing(true);

        // The layout must contain a RecyclerView with id android.R.id.list, or this lookup and the
        // calls after it fail.
        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setAdapter(adapter);

        // Installed only when the list has no layout manager yet; if the divider drawable lookup
        // returns null, the decoration keeps its default drawable.
        if (recyclerView.getLayoutManager() == null)
        {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    recyclerView.getContext(), linearLayoutManager.getOrientation());
            Drawable dividerDrawable = ResourcesCompat
                    .getDrawable(getResources(), R.drawable.transparent_divider, getContext().getTheme());
            if (dividerDrawable != null)
                dividerItemDecoration.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        setRefreshEnabled(true);
        // Swipe-to-refresh repeats the clear-and-load of onResume but does not cancel tasks
        // already running.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Log.d("RECENT_CHANGES", "Triggering refresh event");

                setRefreshing(true);
                adapter.clear();
                new ListNotificationsTask(SessionManager.getDefaultInstance(), NotificationListFragment.this).execute((Void) null);
            }
        });

        // Shows the bottom navigation if the host activity's layout has one.
        View nav = getActivity().findViewById(R.id.bottom_navigation);
        if (nav != null)
            nav.setVisibility(View.VISIBLE);

        // If a notification task is still counted as running when the view is rebuilt, another
        // load is started for this new view.
        if (TaskManager.count(ListNotificationsTask.TASK_TYPE) > 0)
            new ListNotificationsTask(SessionManager.getDefaultInstance(), this).execute((Void) null);
        return view;
    }


}
