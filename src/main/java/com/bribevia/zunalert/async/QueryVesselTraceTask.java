/*
 * Fetches the recorded track of one vessel off the UI thread and redraws it on a Google map. The
 * constructor registers the task with TaskManager under TASK_TYPE. doInBackground reads the user
 * id from the domain's session preferences and asks QueryApiAction for the trace. onPostExecute
 * unregisters the task, then replaces the polyline and markers held in MapFragment's static
 * traceLine and tracePoints, so each run discards whatever the previous run drew.
 */
package com.bribevia.zunalert.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.data.VesselData;
import com.bribevia.zunalert.views.MapFragment;

import java.util.ArrayList;
import java.util.List;

public class QueryVesselTraceTask extends AsyncTask<Void, Void, ArrayList<VesselData>> {

    public static final String TASK_TYPE = "zunalert_query_vessel_trace";

    private final GoogleMap map;
    private final int      isnImeiId;
    private final String   isn;
    private final int      vesselId;

    private final MapFragment    parent;
    private final SessionManager session;

    public QueryVesselTraceTask(GoogleMap map, int isnImeiId, String isn, int vesselId,
                                MapFragment parent) {
        TaskManager.addTask(TASK_TYPE, this);
        session = SessionManager.getDefaultInstance();
        this.map = map;
        this.isnImeiId = isnImeiId;
        this.isn = isn;
        this.vesselId = vesselId;
        this.parent = parent;
    }

    @Override
    protected ArrayList<VesselData> doInBackground(Void... params) {
        // Without an attached activity there are no preferences to read, so an empty list is
        // returned. onPostExecute still clears the old trace and then draws an empty line.
        final FragmentActivity activity = parent.getActivity();
        if (activity != null) {
            final SharedPreferences prefs = activity.getSharedPreferences(session.getDomain() +
                                                                          "_session",
                                                                          Context.MODE_PRIVATE);
            // If no user id was saved for this domain, -1 is passed on to the API.
            final int user_id = prefs.getInt("user-id", -1);

            return QueryApiAction.getDefaultInstance().getVesselTrace(user_id, isnImeiId,
                                                                      isn, vesselId);
        }
        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(final ArrayList<VesselData> vesselDatas) {
        TaskManager.removeTask(TASK_TYPE, this);

        // Remove the previous line if it exists.
        if (MapFragment.traceLine != null) {
            MapFragment.traceLine.remove();
            MapFragment.traceLine = null;
        }

        // Remove old markers as well, going to recreate them
        for (Marker tracePoint : MapFragment.tracePoints) {
            tracePoint.remove();
        }
        MapFragment.tracePoints.clear();

        List<LatLng> path = new ArrayList<>();
        // Each entry adds one vertex in list order, so the line follows the order the API
        // returned.
        for (VesselData vesselData : vesselDatas) {
            path.add(vesselData.coords);
        }
        MapFragment.traceLine = map.addPolyline(new PolylineOptions()
                                                        .addAll(path)
                                                        .width(3)
                                                        .color(Color.YELLOW)
                                                        .geodesic(true));

        // Hide markers if zoom is too low
        boolean showMarkers = map.getCameraPosition().zoom >= 7.0f;

        // Walks from the last entry down to index 1. With 4 entries, markers are made for indices
        // 3, 2 and 1, and index 0 appears only as a polyline vertex.
        for (int idx = vesselDatas.size() - 1; idx > 0; --idx) {
            // Add the new markers on the previous trace
            if (parent.getContext() != null) {
                MapFragment.tracePoints.add(map.addMarker(
                        vesselDatas.get(idx).getMarker(parent.getContext())
                                   .visible(showMarkers)));
            }
        }
    }

}
