/*
 * Shows the current domain's vessels on a Google map and loads what it draws through async tasks.
 * onViewCreated asks the embedded SupportMapFragment for the map. onMapReady applies the stored
 * map type, popup adapter and marker listener, centres on argument coordinates if any, then starts
 * the positions query and, if enabled, the EEZ query. While resumed, a notification broadcast
 * queries positions again, and a tap on a latest-position marker loads that vessel's trace. The
 * marker lists and trace line are static, so they outlive any one fragment.
 */
package com.bribevia.zunalert.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.PopupAdapter;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.async.QueryEEZFilesTask;
import com.bribevia.zunalert.async.QueryVesselPositionsTask;
import com.bribevia.zunalert.async.QueryVesselTraceTask;
import com.bribevia.zunalert.data.VesselData;

import java.util.ArrayList;
import java.util.List;

/**
 * Map of the current domain's vessels. Arguments "coords.lat" and "coords.long" centre it on a
 * point, and the positions then leave the camera there.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    public static List<Marker> positionPoints = new ArrayList<>();
    public static List<Marker> tracePoints = new ArrayList<>();
    public static Polyline traceLine;

    /**
     * null until onMapReady; the receiver checks it before querying.
     */
    public GoogleMap mMap;
    /**
     * Set only from the arguments; onMapReady moves the camera there at zoom 8.
     */
    public LatLng center;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast before the map is ready is dropped, since onMapReady queries positions
            // anyway.
            if (mMap != null)
                new QueryVesselPositionsTask(MapFragment.this, false).execute();
        }
    };

    public static MapFragment newInstance(Bundle arguments) {
        MapFragment fragment = new MapFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("coords.lat") && arguments.containsKey("coords.long"))
            center = new LatLng(arguments.getDouble("coords.lat"), arguments.getDouble("coords.long"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // As a top-level view the map restores the drawer icon and shows the bottom bar again.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        View nav = getActivity().findViewById(R.id.bottom_navigation);
        if (nav != null)
            nav.setVisibility(View.VISIBLE);
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, matching the unregister in onPause.
        requireContext().registerReceiver(notificationReceiver, new IntentFilter("com.bribevia.zunalert.onNotificationReceived"));
    }

    @Override
    public void onPause() {
        requireContext().unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext());
        // Stored by the map-type radio group: 1 normal, 2 hybrid, 3 satellite.
        switch (preferences.getInt("zuntrack_pref_map_type", 2)) {
            case 1:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 3:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            // Hybrid covers 2, the unset default, and any other stored number.
            default:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        mMap.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));
        mMap.setOnMarkerClickListener(this);
        // Without coordinates the camera stays where the map starts.
        if (center != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 8f));

        // EEZ loading is on when the preference has never been set.
        new QueryVesselPositionsTask(this).execute();
        if (preferences.getBoolean("zuntrack_map_eez_enabled", true))
            new QueryEEZFilesTask(this).execute();
    }

    /**
     * A latest-position marker draws that vessel's trace. The tap is not consumed, so the info
     * window shows too.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The marker's snippet is used as the vessel id. A marker with no matching vessel, or one
        // for an old position, loads no trace.
        VesselData vessel = VesselData.getById(marker.getSnippet());
        if (vessel != null && !vessel.isOldPosition)
            new QueryVesselTraceTask(mMap, vessel.isnImeiId, vessel.isn, vessel.id, this).execute();
        return false;
    }
}
