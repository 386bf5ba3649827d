/*
 * Walks the settings screens by tapping visible labels and checks both the widgets and what
 * reaches Host.server. The entry screen writes map and notification switches to the default
 * preferences, and a switch that depends on another is disabled while that one is off. The vessel
 * screens are told apart by the fragment's action argument, and each toggle sends an update whose
 * set and values parameters the tests read from the server log and compare with the state the
 * server then reports.
 */
package com.bribevia.zunalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.data.EEZRegionData;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.settings.ZuntrackSettingsFragment;
import com.bribevia.zunalert.settings.widgets.BaseWidget;
import com.bribevia.zunalert.stub.Host;
import com.bribevia.zunalert.views.MapFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    private View row(String label) {
        // Walks up from the label's text to the first clickable ancestor, which is the row that
        // takes taps and shows the enabled state.
        View view = find(app.top().getWindow().getDecorView(), label);
        while (!view.isClickable())
            view = (View) view.getParent();
        return view;
    }

    private boolean checked(String label) {
        View row = row(label);
        // Looks for a switch, a checkbox and a radio button in that order and reads the first one
        // found.
        for (int id : new int[] {R.id.widget_switch, R.id.widget_checkbox, R.id.widget_radiobutton})
            if (row.findViewById(id) != null)
                return ((CompoundButton) row.findViewById(id)).isChecked();
        throw new AssertionError(label + " has no check");
    }

    private String action() {
        // The settings fragment carries the screen it shows as its action argument.
        return ((ZuntrackSettingsFragment) main().getSupportFragmentManager().findFragmentById(R.id.main_content))
                .getArguments().getString("action");
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private List<Map<String, String>> updates(String set) {
        // Requests whose set parameter matches, kept in the order they were sent.
        return Host.server.requests().stream().filter(r -> set.equals(r.get("set"))).collect(Collectors.toList());
    }

    /** Settings, configure, the given vessels ticked, configure them. */
    private void configure(String... vessels) {
        startLoggedIn();
        tap(context().getString(R.string.title_settings));
        tap("Configure vessel notifications");
        for (String vessel : vessels)
            tap(vessel);
        tap("Configure selected vessels");
    }

    @Test
    public void entryScreenSwitchesChangeTheMapAndLockTheirDependents() throws Exception {
        startLoggedIn();
        tap(context().getString(R.string.title_settings));
        assertTrue(checked("Show EEZ areas"));
        // By default EEZ areas are shown and the map is hybrid.
        assertTrue(checked("Hybrid"));
        tap("Show EEZ areas");
        tap("Satellite");
        tap("Satellite");
        // A second tap on the chosen option keeps it chosen, and the option is stored as map type
        // 3.
        assertTrue(checked("Satellite"));
        assertFalse(checked("Hybrid"));
        assertEquals(3, preferences().getInt("zuntrack_pref_map_type", 0));

        tap("Enable notifications");
        assertFalse(preferences().getBoolean("zuntrack_enable_notifications", true));
        // With notifications off, their dependents are disabled, and a tap on the disabled SOS row
        // changes nothing.
        assertFalse(row("SOS notifications").isEnabled());
        assertFalse(row("Configure vessel notifications").isEnabled());
        tap("SOS notifications");
        assertTrue(checked("SOS notifications"));
        tap("Enable notifications");
        assertTrue(row("SOS notifications").isEnabled());
        tap("SOS notifications");
        assertFalse(preferences().getBoolean("zuntrack_enable_notification_sos", true));

        main().onBackPressed();
        app.step();
        Field dependencies = BaseWidget.class.getDeclaredField("dependencies");
        dependencies.setAccessible(true);
        // Leaving the screen unregisters the widgets from the static dependencies map, which is
        // keyed by the preference they follow; the map then drops its outlines and uses the
        // satellite type.
        assertTrue(((Map<String, List<?>>) dependencies.get(null)).get("zuntrack_enable_notifications").isEmpty());
        MapFragment map = (MapFragment) main().getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(map.mMap.getPolylines().isEmpty());
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, map.mMap.getMapType());
    }

    @Test
    public void vesselNotificationSwitchesChangeTheServerState() {
        startLoggedIn();
        tap(context().getString(R.string.title_settings));
        tap("Configure vessel notifications");
        assertEquals("config-vessels", action());
        // This item is not offered among the vessels to configure.
        assertFalse(shows("Buoy Nine"));
        tap("Configure selected vessels");
        // Going on with nothing ticked shows a toast and keeps the same screen.
        assertEquals(context().getString(R.string.error_no_vessels_selected), ShadowToast.getTextOfLatestToast());
        tap("Aurora");
        tap("Configure selected vessels");
        assertEquals("config-vessel-notifications", action());
        assertTrue(shows("Notifications for Aurora"));
        ParcelableVesselEntry listed = QueryApiAction.getInstance("zuntrack").getVesselList(7, "vessels-only").get(0);
        ParcelableVesselEntry selected = (ParcelableVesselEntry) ((ZuntrackSettingsFragment) main().getSupportFragmentManager()
                .findFragmentById(R.id.main_content)).getArguments().getParcelableArrayList("vessels").get(0);
        assertEquals(301, selected.id_isn_imei);
        // The selected vessel passed to the next screen keeps the message fields of the listed
        // entry.
        assertEquals(Arrays.asList(listed.gestion_mensajes, listed.num_mensajes_disponibles, listed.num_mensajes_sin_leer, listed.fecha_ult_descarga),
                Arrays.asList(selected.gestion_mensajes, selected.num_mensajes_disponibles, selected.num_mensajes_sin_leer, selected.fecha_ult_descarga));
        assertTrue(row("Transmission").isEnabled());
        assertTrue(checked("Sets"));
        tap("Sets");
        tap("Sets");
        // Sets starts checked, so the first tap sends -7 and the second 7; the sign carries the
        // new state, and the server ends with lances on.
        assertEquals(Arrays.asList("-7", "7"), updates("notification-enabled").stream().map(r -> r.get("values")).collect(Collectors.toList()));
        assertTrue(QueryApiAction.getInstance("zuntrack").getNotificationStateData(7, 3).get("lances"));

        tap("Prohibited area");
        assertEquals("config-vessels-eez", action());
        // Opening the prohibited area screen stores its start switch under a key ending in *3 for
        // this vessel.
        assertTrue(preferences().getBoolean("zuntrack_notification_enabled_prohibited_area_inicio*3", false));
        assertTrue(checked("In a prohibited area"));
        assertFalse(checked("Leaving a prohibited area"));
        tap("Leaving a prohibited area");
        assertTrue(QueryApiAction.getInstance("zuntrack").getNotificationStateData(7, 3).get("prohibited_area_fin"));
        // up() goes back one screen, and back from the vessel notifications screen returns to the
        // vessel list.
        up();
        assertEquals("config-vessel-notifications", action());
        main().onBackPressed();
        app.step();
        assertEquals("config-vessels", action());
    }

    @Test
    public void aSelectionOfSeveralVesselsShowsEverySwitchOffAndUpdatesThemAll() {
        configure("Aurora", "Boreas");
        assertTrue(shows("Notifications for 2 vessels"));
        tap("Low speed");
        // With two vessels selected, every switch starts off whatever the vessels' own states.
        assertFalse(checked("At low speed"));
        tap("At low speed");
        tap("At low speed");
        List<Map<String, String>> sent = updates("notification-enabled");
        // Each update names both vessels joined by ';', so one request per tap covers the whole
        // selection; the first tap sends 2 and the second -2.
        assertEquals(Arrays.asList("3;5", "3;5"), sent.stream().map(r -> r.get("vessel")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("2", "-2"), sent.stream().map(r -> r.get("values")).collect(Collectors.toList()));
        assertFalse(QueryApiAction.getInstance("zuntrack").getNotificationStateData(7, 5).get("velocidad_lenta"));
    }

    @Test
    public void allowedEezRegionsAreListedAndSwitchedOnTheServer() {
        configure("Aurora");
        tap("Allowed EEZ regions");
        assertEquals("config-vessels-allowed-eez", action());
        // Mauritania starts allowed and Senegal not; allowing Senegal sends 2 and disallowing
        // Mauritania sends -1, after which the server lists the first region off and the second
        // on.
        assertTrue(checked("Mauritania"));
        assertFalse(checked("Senegal"));
        tap("Senegal");
        tap("Mauritania");
        assertEquals(Arrays.asList("2", "-1"), updates("eez-allowed").stream().map(r -> r.get("values")).collect(Collectors.toList()));
        List<EEZRegionData> regions = QueryApiAction.getInstance("zuntrack").getEEZRegionData(7, 3);
        assertFalse(regions.get(0).enabled);
        assertTrue(regions.get(1).enabled);
    }

    @Test
    public void aVesselWithoutRegionsShowsTheDisabledMessage() {
        configure("Cefiro");
        tap("Allowed EEZ regions");
        // For a vessel without regions, the screen shows only a disabled message row.
        assertFalse(row(context().getString(R.string.error_no_eez_regions_available)).isEnabled());
    }

    @Test
    public void aFailedUpdateShowsTheErrorToast() {
        configure("Aurora");
        tap("Allowed EEZ regions");
        // From here the stored user id is 99, and both following updates fail, each with its own
        // toast.
        prefs("zuntrack_session").edit().putInt("user-id", 99).apply();
        tap("Senegal");
        assertEquals(context().getString(R.string.error_updating_eez_settings), ShadowToast.getTextOfLatestToast());
        up();
        tap("Sets");
        assertEquals(context().getString(R.string.error_updating_notification_settings), ShadowToast.getTextOfLatestToast());
    }
}
