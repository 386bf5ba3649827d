/*
 * Loads the current user's recent notifications on a background thread and adds them to the
 * notification list fragment's adapter on the UI thread. The task registers with TaskManager under
 * TASK_TYPE when the background work starts, and removes itself when it completes or is cancelled,
 * so both endings need that removal. After filling the list it sets the activity background
 * according to whether the list has any entries, then turns off the refresh and progress
 * indicators.
 */
package com.bribevia.zunalert.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bribevia.zunalert.NotificationListEntry;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.views.NotificationListFragment;

import java.util.ArrayList;

public class ListNotificationsTask extends AsyncTask<Void, Void, ArrayList<NotificationListEntry>> {

    public static final String TASK_TYPE = "zunalert_list_notifications";

    private final SessionManager session;
    private final NotificationListFragment parent;

    public ListNotificationsTask(SessionManager session, NotificationListFragment parent) {
        this.session = session;
        this.parent = parent;
    }

    @Override
    protected ArrayList<NotificationListEntry> doInBackground(Void... voids) {
        // Registration happens on the worker thread, not in the constructor, so the task is
        // tracked only once it actually runs.
        TaskManager.addTask(TASK_TYPE, this);

        if (parent.getActivity() != null) {
            // The user id is read from preferences named after the session domain plus "_session".
            // When no id is stored, -1 is passed on.
            SharedPreferences prefs = parent.getActivity().getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE);
            int userId = prefs.getInt("user-id", -1);
            // notificationId is read from the fragment when the task runs, not when it is
            // constructed.
            return SessionManager.getDefaultInstance().getRecentNotifications(userId, parent.notificationId);
        }

        // With no attached activity nothing is fetched, but the empty list still reaches
        // onPostExecute, which resets the indicators.
        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(ArrayList<NotificationListEntry> notificationListEntries) {
        TaskManager.removeTask(TASK_TYPE, this);

        // Entries are appended to whatever the adapter already holds.
        for (NotificationListEntry entry : notificationListEntries) {
            parent.adapter.add(entry);
        }

        if (parent.getActivity() != null) {
            ImageView backgroundImageView = parent.getActivity().findViewById(R.id.activity_background);
            // An empty adapter shows background_image and any other count shows login_bg_img. The
            // check uses the adapter's total count, not just this batch.
            if (parent.adapter.getItemCount() == 0) {
                backgroundImageView.setImageResource(R.drawable.background_image);
            } else {
                backgroundImageView.setImageResource(R.drawable.login_bg_img);
            }
        }

        parent.setRefreshing(false);
        parent.showProgress(false);
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
        parent.setRefreshing(false);
        parent.showProgress(false);
    }
}
