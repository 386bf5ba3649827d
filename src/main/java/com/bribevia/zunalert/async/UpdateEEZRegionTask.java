/*
 * Turns one EEZ region on or off on the server for a list of vessels, on behalf of a settings
 * fragment. The constructor registers the task in TaskManager. doInBackground collects the vessel
 * ids and calls QueryApiAction.setEEZRegionData with the user id from the domain's session
 * preferences. onPostExecute and onCancelled both unregister the task and stop the fragment's
 * refresh indicator, and a failed update also shows a toast.
 */
package com.bribevia.zunalert.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.settings.ZuntrackSettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class UpdateEEZRegionTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TASK_TYPE = "zunalert_query_vessel_positions";

    private final ArrayList<ParcelableVesselEntry> vessels;
    private final int                              regionId;
    private final boolean                          newState;

    private final ZuntrackSettingsFragment parent;
    private final SessionManager           session;

    public UpdateEEZRegionTask(ZuntrackSettingsFragment parent,
                               ArrayList<ParcelableVesselEntry> vesselList,
                               int regionId, boolean newState) {
        TaskManager.addTask(TASK_TYPE, this);
        session = SessionManager.getDefaultInstance();
        this.parent = parent;
        vessels = vesselList;
        this.regionId = regionId;
        this.newState = newState;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final Activity activity = parent.getActivity();
        // A detached fragment yields false, which onPostExecute treats as a failed update.
        if (activity != null) {
            final SharedPreferences prefs = activity.getSharedPreferences(session.getDomain() +
                                                                          "_session",
                                                                          Context.MODE_PRIVATE);
            // If no user id was saved, -1 is sent to the server as is.
            final int user_id = prefs.getInt("user-id", -1);

            // Only the ids are sent. The list is presized to the vessel count, so an empty vessel
            // list sends an empty id list.
            List<Integer> vesselIds = new ArrayList<>(vessels.size());
            for (ParcelableVesselEntry vessel : vessels)
                vesselIds.add(vessel.id);

            return QueryApiAction.getDefaultInstance()
                                 .setEEZRegionData(user_id, vesselIds, regionId, newState);
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        TaskManager.removeTask(TASK_TYPE, this);
        // Runs before the toast check, so the indicator stops whether or not the update succeeded.
        parent.setRefreshing(false);
        // The context check keeps a detached fragment from raising the toast.
        if (!success && parent.getContext() != null)
            Toast.makeText(parent.getContext(), R.string.error_updating_eez_settings,
                           Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCancelled() {
        // Cancellation also clears the refresh indicator, since no result will arrive to clear it.
        TaskManager.removeTask(TASK_TYPE, this);
        parent.setRefreshing(false);
    }
}
