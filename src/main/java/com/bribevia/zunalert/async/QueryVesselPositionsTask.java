/*
 * Fetches the latest position of each of the user's vessels and redraws them as markers on the map
 * fragment's map. The markers live in MapFragment's static positionPoints list. Each run removes
 * those markers and the static tracePoints markers before adding new ones, so repeated runs
 * replace markers rather than adding more. The camera can optionally be centred on the first
 * vessel. TaskManager tracking starts in the constructor.
 */
package com.bribevia.zunalert.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.data.VesselData;
import com.bribevia.zunalert.views.MapFragment;

import java.util.ArrayList;
import java.util.List;

public class QueryVesselPositionsTask extends AsyncTask<Void, Void, List<VesselData>> {

    public static final String TASK_TYPE = "zunalert_query_vessel_positions";

    private final MapFragment parent;
    private final SessionManager session;
    /**
     * When false, the camera is left where it is.
     */
    private final boolean moveCamera;

    public QueryVesselPositionsTask(MapFragment parent) {
        // The one-argument form always allows the camera to move.
        this(parent, true);
    }

    public QueryVesselPositionsTask(MapFragment parent, boolean moveCamera) {
        TaskManager.addTask(TASK_TYPE, this);

        this.session = SessionManager.getDefaultInstance();
        this.parent = parent;
        this.moveCamera = moveCamera;
    }

    @Override
    protected List<VesselData> doInBackground(Void... voids) {
        List<VesselData> vesselDataList = new ArrayList<>();

        Activity activity = parent.getActivity();
        if (activity != null) {

            int userId = activity.getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE).getInt("user-id", -1);

            vesselDataList = QueryApiAction.getDefaultInstance().getVesselPositions(userId);
        }

        return vesselDataList;
    }

    @Override
    protected void onPostExecute(List<VesselData> vesselDataList) {
        TaskManager.removeTask(TASK_TYPE, this);
        // The camera moves only when it was requested, the fragment has no center set, and at
        // least one position arrived. It then targets the first returned vessel at zoom level 5.
        if (moveCamera && parent.center == null && vesselDataList.size() > 0) {

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(vesselDataList.get(0).coords)
                    .zoom(5f)
                    .build();
            parent.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Each marker is removed from the map before its static list is cleared, so no stale
        // Marker references are kept.
        for (Marker marker : MapFragment.positionPoints) {
            marker.remove();
        }
        MapFragment.positionPoints.clear();
        for (Marker marker : MapFragment.tracePoints) {
            marker.remove();
        }
        MapFragment.tracePoints.clear();

        for (VesselData vesselData : vesselDataList) {
            // Without a context no new marker is added, although the old markers have already been
            // cleared.
            if (parent.getContext() != null) {
                MapFragment.positionPoints.add(parent.mMap.addMarker(vesselData.getMarker(parent.getContext())));
            }
        }
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
    }
}
