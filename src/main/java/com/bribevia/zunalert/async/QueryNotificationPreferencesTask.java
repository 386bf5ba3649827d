/*
 * Loads the notification on/off settings for a selection of vessels, then opens the settings view
 * named by newSettingsView with those settings and the vessels. The settings come from the first
 * vessel only. When more than one vessel is selected, every value is reset to false and only the
 * keys are kept. TaskManager tracking starts in the constructor and ends in onPostExecute or
 * onCancelled.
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
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.settings.ZuntrackSettingsFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryNotificationPreferencesTask extends AsyncTask<Void, Void, HashMap<String, Boolean>> {

    public static final String TASK_TYPE = "zunalert_query_notification_preferences_task";

    private final ZuntrackSettingsFragment parent;
    /**
     * This is the action string placed in the bundle, and it selects which settings screen opens.
     */
    private final String newSettingsView;
    private final SessionManager session;
    private final ArrayList<ParcelableVesselEntry> vessels;

    public QueryNotificationPreferencesTask(ZuntrackSettingsFragment parent, ArrayList<ParcelableVesselEntry> vessels, String newSettingsView) {
        TaskManager.addTask(TASK_TYPE, this);

        this.session = SessionManager.getDefaultInstance();
        this.parent = parent;
        this.vessels = vessels;
        this.newSettingsView = newSettingsView;
    }

    @Override
    protected HashMap<String, Boolean> doInBackground(Void... voids) {
        HashMap<String, Boolean> settings = new HashMap<>();

        Activity activity = parent.getActivity();
        if (activity != null && vessels.size() > 0) {

            int userId = activity.getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE).getInt("user-id", -1);

            settings = QueryApiAction.getDefaultInstance().getNotificationStateData(userId, vessels.get(0).id);

            // For example, two vessels with a returned map of {a=true, b=false} give {a=false,
            // b=false}, while a single vessel keeps its values. Overwriting values during keySet
            // iteration is allowed because no key is added or removed.
            if (vessels.size() > 1) {
                for (String key : settings.keySet()) {
                    settings.put(key, false);
                }
            }
        }

        // The map is empty when there is no activity or no vessels.
        return settings;
    }

    @Override
    protected void onPostExecute(HashMap<String, Boolean> currentSettings) {
        TaskManager.removeTask(TASK_TYPE, this);

        Bundle arguments = new Bundle();
        arguments.putString("action", newSettingsView);
        arguments.putSerializable("currentSettings", currentSettings);
        arguments.putParcelableArrayList("vessels", vessels);

        // The screen opens even when the settings map is empty.
        parent.changeMainFragment(MainActivity.GUI.VIEW_SETTINGS, arguments);
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
    }
}
