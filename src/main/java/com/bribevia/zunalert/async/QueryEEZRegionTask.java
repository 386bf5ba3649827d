/*
 * Fetches the EEZ region data for the first of the given vessels, then opens the settings view
 * with that data, the vessels and the action "config-vessels-allowed-eez". The task registers with
 * TaskManager in its constructor and unregisters when it finishes or is cancelled.
 */
package com.bribevia.zunalert.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.data.EEZRegionData;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.settings.ZuntrackSettingsFragment;

import java.util.ArrayList;

public class QueryEEZRegionTask extends AsyncTask<Void, Void, ArrayList<EEZRegionData>> {

    public static final String TASK_TYPE = "zunalert_query_vessel_positions";

    private final ZuntrackSettingsFragment parent;
    private final SessionManager session;
    private final ArrayList<ParcelableVesselEntry> vessels;

    public QueryEEZRegionTask(ZuntrackSettingsFragment parent, ArrayList<ParcelableVesselEntry> vessels) {
        // Tracking starts at construction, unlike the list tasks, which register in
        // doInBackground.
        TaskManager.addTask(TASK_TYPE, this);

        this.session = SessionManager.getDefaultInstance();
        this.parent = parent;
        this.vessels = vessels;
    }

    @Override
    protected ArrayList<EEZRegionData> doInBackground(Void... voids) {
        ArrayList<EEZRegionData> regionDataList = new ArrayList<>();

        Activity activity = parent.getActivity();
        // Only the first vessel's id is queried. With an empty vessel list or no activity, the
        // region list stays empty.
        if (activity != null && vessels.size() > 0) {

            int userId = activity.getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE).getInt("user-id", -1);

            regionDataList = QueryApiAction.getDefaultInstance().getEEZRegionData(userId, vessels.get(0).id);
        }

        return regionDataList;
    }

    @Override
    protected void onPostExecute(ArrayList<EEZRegionData> regionDataList) {
        TaskManager.removeTask(TASK_TYPE, this);

        Bundle arguments = new Bundle();
        arguments.putString("action", "config-vessels-allowed-eez");
        // The region list goes into the bundle as a Serializable, and the vessels go in as a
        // parcelable list.
        arguments.putSerializable("eez", regionDataList);
        arguments.putParcelableArrayList("vessels", vessels);

        // The settings view opens even when the query returned nothing, and in that case it
        // receives an empty region list.
        parent.changeMainFragment(MainActivity.GUI.VIEW_SETTINGS, arguments);
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
    }


}
