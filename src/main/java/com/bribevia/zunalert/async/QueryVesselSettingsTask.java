/*
 * Loads vessels of the given type for the "zuntrack" session and opens the vessel configuration
 * view with them as "availableVessels". It works directly from MainActivity. It uses named
 * "zuntrack" instances of SessionManager and QueryApiAction instead of the default ones. The task
 * registers with TaskManager when constructed and unregisters in onPostExecute.
 */
package com.bribevia.zunalert.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.data.ParcelableVesselEntry;

import java.util.ArrayList;

public class QueryVesselSettingsTask extends AsyncTask<Void, Void, ArrayList<ParcelableVesselEntry>> {

    public static final String TASK_TYPE = "zunalert_query_vessel_settings";

    private final MainActivity parent;
    private final SessionManager session;
    /**
     * This is the vessel list type passed to getVesselList.
     */
    private final String type;

    public QueryVesselSettingsTask(MainActivity parent, String type) {
        TaskManager.addTask(TASK_TYPE, this);

        this.session = SessionManager.getInstance("zuntrack");
        this.parent = parent;
        this.type = type;
    }

    @Override
    protected ArrayList<ParcelableVesselEntry> doInBackground(Void... voids) {
        ArrayList<ParcelableVesselEntry> vesselEntries = new ArrayList<>();

        if (parent != null) {

            // The user id comes from the zuntrack session's preferences, and -1 is used if none is
            // stored.
            int userId = parent.getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE).getInt("user-id", -1);

            vesselEntries = QueryApiAction.getInstance("zuntrack").getVesselList(userId, type);
        }

        return vesselEntries;
    }

    @Override
    protected void onPostExecute(ArrayList<ParcelableVesselEntry> vesselEntries) {
        TaskManager.removeTask(TASK_TYPE, this);

        Bundle arguments = new Bundle();
        arguments.putString("action", "config-vessels");
        arguments.putParcelableArrayList("availableVessels", vesselEntries);

        // Unlike the settings-fragment tasks, this call passes an extra true flag along with the
        // arguments.
        parent.changeMainFragment(MainActivity.GUI.VIEW_SETTINGS, true, arguments);
    }
}
