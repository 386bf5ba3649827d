/*
 * Fetches the user's vessel list from the API in the background and adds one VesselListEntry per
 * result to the vessel list fragment's adapter. The user id is resolved once, in the constructor,
 * so the task must be created while the fragment has an activity. Otherwise the id stays -1 and no
 * request is made. TaskManager tracking starts in doInBackground and ends in onPostExecute or
 * onCancelled.
 */
package com.bribevia.zunalert.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.VesselListEntry;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.views.VesselListFragment;

import java.util.ArrayList;

public class ListVesselsTask extends AsyncTask<Void, Void, ArrayList<ParcelableVesselEntry>> {

    public static final String TASK_TYPE = "zunalert_list_notifications";

    private final SessionManager session;
    private final VesselListFragment parent;
    /**
     * This is set at construction. A value of -1 means no id was stored or there was no activity
     * at that time.
     */
    private final int userId;

    public ListVesselsTask(SessionManager session, VesselListFragment parent) {
        this.session = session;
        this.parent = parent;

        if (parent.getActivity() != null) {
            SharedPreferences prefs = parent.getActivity().getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE);
            userId = prefs.getInt("user-id", -1);
        } else {
            userId = -1;
        }
    }

    @Override
    protected ArrayList<ParcelableVesselEntry> doInBackground(Void... voids) {
        TaskManager.addTask(TASK_TYPE, this);

        if (userId != -1) {
            // The list type "all" is passed here, while QueryVesselSettingsTask passes a
            // caller-chosen type.
            return QueryApiAction.getDefaultInstance().getVesselList(userId, "all");
        }

        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(ArrayList<ParcelableVesselEntry> vesselListEntries) {
        TaskManager.removeTask(TASK_TYPE, this);

        // If the fragment was detached while loading, the results are dropped and the indicators
        // are left as they are.
        if (!parent.isAdded()) {
            return;
        }

        for (ParcelableVesselEntry entry : vesselListEntries) {
            // Each entry receives the fragment itself as well as the user id.
            parent.adapter.add(new VesselListEntry(entry, userId, parent));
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
