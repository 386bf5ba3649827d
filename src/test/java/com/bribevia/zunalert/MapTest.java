/*
 * Checks the vessel map against the data served by Host.server: one coloured marker per current
 * vessel, the info window and trace drawn after a tap, EEZ outlines and map type taken from the
 * preferences, and camera moves requested by a launch intent. Each UI test starts the app through
 * the AppTest helpers and calls app.step() so queued background work and callbacks finish before
 * it asserts. The last three tests call VesselData, PopupAdapter and CalendarUtils directly, with
 * no activity involved.
 */
package com.bribevia.zunalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.icu.util.TimeZone;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bribevia.zunalert.async.QueryEEZFilesTask;
import com.bribevia.zunalert.data.VesselData;
import com.bribevia.zunalert.stub.Host;
import com.bribevia.zunalert.views.MapFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class MapTest extends AppTest {
    /**
     * Reads whatever fragment fills the main content slot, so the cast fails if another screen is
     * showing.
     */
    private MapFragment map() {
        return (MapFragment) main().getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Keeps only markers whose snippet is the id of a known vessel with a current position, which
     * leaves out trace points and the markers of old positions.
     */
    private List<Marker> vesselMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map().mMap.getMarkers())
            if (marker.getSnippet() != null && VesselData.getById(marker.getSnippet()) != null && !VesselData.getById(marker.getSnippet()).isOldPosition)
                markers.add(marker);
        return markers;
    }

    /**
     * Throws rather than returning null, so a missing vessel fails with its title in the message.
     */
    private Marker marker(String title) {
        for (Marker marker : vesselMarkers())
            if (marker.getTitle().equals(title))
                return marker;
        throw new AssertionError("no marker " + title);
    }

    /**
     * Wraps the given members in a fixed base record; fields is pasted after a comma, so it must
     * be one or more valid JSON members and never empty.
     */
    private static VesselData vessel(String fields) throws Exception {
        return VesselData.unserialize(new JSONObject("{\"coords\":{\"lat\":\"24.5\",\"long\":\"-17.25\"},\"fecha\":\"20240101123045\","
                + "\"nombre_barco\":\"Test\",\"rumbo\":\"90\",\"velocidad\":\"3.5\",\"fin_contrato\":\"20301231000000\"," + fields + "}"), false);
    }

    @Test
    public void showsOneColouredMarkerPerVesselWithTheCameraOnTheFirst() {
        startLoggedIn();
        List<Marker> markers = vesselMarkers();
        // The served data holds four vessels with current positions.
        assertEquals(4, markers.size());
        assertEquals(Color.RED, VesselData.getById(marker("Aurora").getSnippet()).getColor());
        assertEquals(Color.YELLOW, VesselData.getById(marker("Cefiro").getSnippet()).getColor());
        // The camera opens on the first vessel marker at zoom 5, and the map type defaults to
        // hybrid.
        assertEquals(markers.get(0).getPosition(), map().mMap.getCameraPosition().target);
        assertEquals(5f, map().mMap.getCameraPosition().zoom, 0f);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().mMap.getMapType());
    }

    @Test
    public void tappingAVesselShowsItsInfoWindowAndDrawsItsTrace() {
        startLoggedIn();
        map().mMap.tapMarker(marker("Aurora"));
        // Lets the trace loading started by the tap finish before the window is read.
        app.step();
        View window = map().mMap.getInfoWindow();
        assertEquals("Aurora", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals(context().getString(R.string.popup_notification_sos),
                ((TextView) ((LinearLayout) window.findViewById(R.id.problems)).getChildAt(0)).getText().toString());
        // Minutes are the decimal part times 60, so a latitude of 24.512 reads 24° 30.72' N and a
        // longitude of -17.235 reads 17° 14.10' W.
        assertTrue(((TextView) window.findViewById(R.id.snippet)).getText().toString().startsWith("Lat: 24° 30.72' N\nLong: 17° 14.10' W\nS: 0.40 Kn"));
        assertEquals(Color.YELLOW, MapFragment.traceLine.getColor());
        // traceLine and tracePoints are static and hold the last tapped vessel's trace: four line
        // points but only three point markers, the first of them hidden.
        assertEquals(4, MapFragment.traceLine.getPoints().size());
        assertEquals(3, MapFragment.tracePoints.size());
        assertFalse(MapFragment.tracePoints.get(0).isVisible());
    }

    @Test
    public void aPositionRefreshTakesTheTraceMarkersOffTheMap() {
        startLoggedIn();
        map().mMap.tapMarker(marker("Aurora"));
        app.step();
        // Copied before the broadcast because the refresh may clear or replace the static list.
        List<Marker> trace = new ArrayList<>(MapFragment.tracePoints);
        context().sendBroadcast(new Intent("com.bribevia.zunalert.onNotificationReceived"));
        app.step();
        assertFalse(map().mMap.getMarkers().stream().anyMatch(trace::contains));
    }

    @Test
    public void addsTheShapesOfEachEezFileUnlessSwitchedOff() {
        startLoggedIn();
        // The files load in parallel, so their shapes come in any order.
        assertEquals(Arrays.asList(5, 5, 6), map().mMap.getPolylines().stream().map(line -> line.getPoints().size()).sorted().collect(Collectors.toList()));

        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("zuntrack_map_eez_enabled", false).putInt("zuntrack_pref_map_type", 3).apply();
        // A new App rebuilds the map, which reads both preferences again; a stored map type of 3
        // gives the satellite type.
        app = new Host.App();
        app.step();
        assertTrue(map().mMap.getPolylines().isEmpty());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().mMap.getMapType());
    }

    @Test
    public void aMalformedKmlUrlSkipsOnlyThatFile() throws Exception {
        // With the preference off, the regular load adds no outlines, so the only polyline counted
        // comes from the direct call below.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("zuntrack_map_eez_enabled", false).apply();
        startLoggedIn();
        // onPostExecute is not public, so it is found and invoked by reflection with a list
        // holding one bare file name and one server URL; only the URL yields an outline.
        Method loaded = QueryEEZFilesTask.class.getDeclaredMethod("onPostExecute", ArrayList.class);
        loaded.setAccessible(true);
        loaded.invoke(new QueryEEZFilesTask(map()), new ArrayList<>(Arrays.asList("eez-north.kml", Host.server.eezUrl("eez-north.kml"))));
        app.step();
        assertEquals(1, map().mMap.getPolylines().size());
    }

    @Test
    public void coordinatesFromANotificationCentreTheMap() {
        storeSession(7, 12);
        // The launch intent carries the coordinates as doubles under coords.lat and coords.long;
        // the map centres there at zoom 8 and still shows every vessel.
        app = new Host.App(new Intent().putExtra("coords.lat", 21.5).putExtra("coords.long", -17.5));
        app.step();
        assertEquals(4, vesselMarkers().size());
        assertEquals(new LatLng(21.5, -17.5), map().mMap.getCameraPosition().target);
        assertEquals(8f, map().mMap.getCameraPosition().zoom, 0f);
    }

    @Test
    public void markerColourFollowsTheFirstAlertBitOrTheFlags() throws Exception {
        // Types 80 and 16 share the 16 bit yet give red and yellow, so that bit alone does not
        // decide the colour; without a tipo, sos decides between red and #cc8400, and alerta false
        // gives green.
        assertEquals(Color.RED, vessel("\"alerta\":true,\"tipo\":80").getColor());
        assertEquals(Color.YELLOW, vessel("\"alerta\":true,\"tipo\":16").getColor());
        for (int tipo : new int[] {2, 512, 2048})
            assertEquals(Color.parseColor("#ff69b4"), vessel("\"alerta\":true,\"tipo\":" + tipo).getColor());
        for (int tipo : new int[] {4, 256})
            assertEquals(Color.parseColor("#cc8400"), vessel("\"alerta\":true,\"tipo\":" + tipo).getColor());
        assertEquals(Color.parseColor("#00cb00"), vessel("\"alerta\":true,\"tipo\":0").getColor());
        assertEquals(Color.RED, vessel("\"alerta\":true,\"sos\":true").getColor());
        assertEquals(Color.parseColor("#cc8400"), vessel("\"alerta\":true").getColor());
        assertEquals(Color.parseColor("#00cb00"), vessel("\"alerta\":false").getColor());
    }

    @Test
    public void infoWindowListsEveryAlertOfTheVessel() throws Exception {
        PopupAdapter adapter = new PopupAdapter(LayoutInflater.from(context()));
        GoogleMap map = new GoogleMap();
        // Each row holds the extra JSON members first, then the expected alert texts in order; a
        // row with no texts expects an empty, hidden list.
        String[][] cases = {
                {"\"tipo\":0,\"id\":41"},
                {"\"tipo\":86,\"estado_sos\":2,\"id\":42", "SOS acknowledged", "Not transmitting", "In a prohibited area", "Low speed"},
                {"\"tipo\":2816,\"id\":43", "In a prohibited area", "Geofence warning", "Low speed"}};
        for (String[] c : cases) {
            // The marker is built from the vessel's own getMarker options, so its snippet resolves
            // back to that record.
            View window = adapter.getInfoContents(map.addMarker(vessel("\"alerta\":true," + c[0]).getMarker(context())));
            LinearLayout problems = window.findViewById(R.id.problems);
            assertEquals(c.length - 1, problems.getChildCount());
            assertEquals(c.length == 1 ? View.GONE : View.VISIBLE, problems.getVisibility());
            for (int i = 1; i < c.length; i++)
                assertEquals(c[i], ((TextView) problems.getChildAt(i - 1)).getText().toString());
        }
        // A snippet that names no known vessel makes the adapter hide the whole window.
        assertEquals(View.GONE, adapter.getInfoContents(map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().snippet("id:0_x_L"))).getVisibility());
    }

    @Test
    public void dateConversions() {
        // The expected vessel times shift by longitude over 15 hours: -45 moves three hours back,
        // across into the previous year, and 90 moves six hours ahead, from 29 February into 1
        // March of a leap year.
        assertEquals("2023-12-31 22:30:00 Local", CalendarUtils.convertDbDateTimeToVesselString("20240101013000", new LatLng(0, -45), null));
        assertEquals("2024-03-01 04:00:00 Local", CalendarUtils.convertDbDateTimeToVesselString("20240229220000", new LatLng(0, 90), null));
        assertEquals("2024-01-01 12:30:45 GMT", CalendarUtils.convertDbDateTimeToGMTString("20240101123045"));
        // The local conversion uses the default zone, so it is set to Madrid and restored in
        // finally to leave later tests unaffected; July there is two hours ahead of GMT and
        // January one.
        TimeZone local = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            assertTrue(CalendarUtils.convertDbDateTimeToLocalString("20240701123045").startsWith("2024-07-01 14:30:45 "));
            assertTrue(CalendarUtils.convertDbDateTimeToLocalString("20240101123045").startsWith("2024-01-01 13:30:45 "));
        } finally {
            TimeZone.setDefault(local);
        }
        // Unparseable input comes back unchanged, and an empty string parses to null.
        assertEquals("bad", CalendarUtils.convertDbDateTimeToLocalString("bad"));
        // Parsing and then formatting the database form gives back the same string.
        assertEquals("20240101123045", CalendarUtils.DateToString(CalendarUtils.StringToDate("20240101123045")));
        assertNull(CalendarUtils.StringToDate(""));
    }
}
