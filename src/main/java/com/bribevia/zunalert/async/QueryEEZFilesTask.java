/*
 * Asks the API for the EEZ file URLs of the current user and session domain, then starts one
 * LoadKmlLayoutTask per URL to draw each file on the map fragment's map. Registration with
 * TaskManager happens in the constructor, before execute is called. Removal happens on completion
 * or cancellation.
 */
package com.bribevia.zunalert.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.views.MapFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class QueryEEZFilesTask extends AsyncTask<Void, Void, ArrayList<String>> {

    public static final String TASK_TYPE = "zunalert_query_eez_files_task";

    private final MapFragment parent;
    private final SessionManager session;

    public QueryEEZFilesTask(MapFragment parent) {
        TaskManager.addTask(TASK_TYPE, this);

        this.session = SessionManager.getDefaultInstance();
        this.parent = parent;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        ArrayList<String> eezFiles = new ArrayList<>();

        Activity activity = parent.getActivity();
        if (activity != null) {

            int userId = activity.getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE).getInt("user-id", -1);

            // The session domain is sent along with the user id. Without an activity the list
            // stays empty and no layers are loaded.
            eezFiles = QueryApiAction.getDefaultInstance().getEEZFilesData(userId, session.getDomain());
        }

        return eezFiles;
    }

    @Override
    protected void onPostExecute(ArrayList<String> eezFiles) {
        TaskManager.removeTask(TASK_TYPE, this);

        for (String fileUrl : eezFiles) {

            try {
                // A URL without "?" gets a random v parameter, so each run requests a distinct
                // address. For example, a URL ending in .kml becomes .kml?v= followed by a random
                // long. URLs that already have a query are used unchanged.
                new LoadKmlLayoutTask(parent.mMap,
                        new URL(fileUrl + (fileUrl.contains("?") ? "" : "?v=" + (new Random().nextLong()))),
                        parent).execute((Void) null);
            } catch (MalformedURLException e) {
                // A malformed URL skips only that file, and the remaining files are still loaded.
                Log.e("KML_ERROR", Log.getStackTraceString(e));
            }

        }

    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
    }
}
