/*
 * Robolectric tests of the vessel list and of the per-vessel message screen, driving the app
 * through the shared AppTest harness. Results are checked in three places: the rows the list
 * adapter holds, the request log of Host.server, and the local DbHelper store. Most UI tests start
 * logged in and tap the vessels title, then find rows by vessel name, so the row helpers only work
 * once that list is on screen. Every click is followed by app.step() before anything is read back.
 * The last three tests call DbHelper, QueryApiAction and ParcelableVesselEntry directly, with no
 * UI.
 */
package com.bribevia.zunalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.data.DbHelper;
import com.bribevia.zunalert.data.ParcelableMessageEntry;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.stub.Host;
import com.bribevia.zunalert.views.VesselListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VesselsTest extends AppTest {
    /**
     * The cast fails if a fragment of another type occupies main_content, so call this only while
     * the vessel list is shown.
     */
    private VesselListFragment list() {
        return (VesselListFragment) main().getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Searches the adapter's current data for an exact name match. An unknown name fails the test
     * with an AssertionError rather than returning -1.
     */
    private int position(String name) {
        List<VesselListEntry> rows = list().adapter.getData();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).vessel.name.equals(name))
                return i;
        throw new AssertionError("no vessel " + name);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and reading
     * itemView then throws. This only works for rows that are on screen.
     */
    private View row(String name) {
        return ((RecyclerView) list().getView().findViewById(android.R.id.list)).findViewHolderForAdapterPosition(position(name)).itemView;
    }

    /**
     * Keeps the logged requests whose parameter equals value, e.g. requests("set", "ack") keeps
     * only the set=ack posts. Calling value.equals means a request without the key is skipped
     * instead of throwing.
     */
    private List<Map<String, String>> requests(String key, String value) {
        return Host.server.requests().stream().filter(r -> value.equals(r.get(key))).collect(Collectors.toList());
    }

    /**
     * The cast assumes the step left MessagesActivity as the top activity.
     */
    private MessagesActivity openMessages(String vessel) {
        row(vessel).findViewById(R.id.view_messages).performClick();
        app.step();
        return (MessagesActivity) app.top();
    }

    /**
     * The message texts, in the adapter's order.
     */
    private static List<String> texts(MessagesActivity messages) {
        return messages.msgsFragment.adapter.getData().stream().map(m -> m.message.texto_mensaje).collect(Collectors.toList());
    }

    /**
     * The send button opens a dialog, so a step is needed before input_message can be filled. The
     * latest dialog's positive button then submits, and a second step runs before callers read the
     * log or the list.
     */
    private void send(MessagesActivity messages, String text) {
        messages.findViewById(R.id.btn_send_message).performClick();
        app.step();
        messages.input_message.setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();
    }

    @Test
    public void listsEveryDeviceWithItsAlertsAndUnreadBadge() {
        startLoggedIn();
        tap(context().getString(R.string.title_vessels));
        // The order of these four names is asserted exactly, so the list must keep this order.
        assertEquals(Arrays.asList("Aurora", "Boreas", "Cefiro", "Buoy Nine"),
                list().adapter.getData().stream().map(e -> e.vessel.name).collect(Collectors.toList()));
        View aurora = row("Aurora");
        assertEquals("8 minutes ago", ((TextView) aurora.findViewById(R.id.widget_snippet)).getText().toString());
        assertEquals(View.VISIBLE, aurora.findViewById(R.id.alerta_sos).getVisibility());
        assertEquals("Send ACK", ((Button) aurora.findViewById(R.id.send_ack)).getText().toString());
        assertEquals("2", ((TextView) aurora.findViewById(R.id.badge_messages)).getText().toString());
        View boreas = row("Boreas");
        assertEquals(View.VISIBLE, boreas.findViewById(R.id.alerta_fuera_de_zona).getVisibility());
        assertEquals(View.VISIBLE, boreas.findViewById(R.id.alerta_velocidad_lenta).getVisibility());
        assertEquals(View.GONE, boreas.findViewById(R.id.send_ack).getVisibility());
        View cefiro = row("Cefiro");
        assertEquals(View.GONE, cefiro.findViewById(R.id.view_messages).getVisibility());
        assertEquals(View.GONE, cefiro.findViewById(R.id.badge_messages).getVisibility());
        // Cefiro's transmission alert is checked by its tag, a string resource id, not by its
        // visibility.
        assertEquals(R.string.popup_notification_no_transmission, cefiro.findViewById(R.id.alerta_transmission).getTag());
    }

    @Test
    public void anSosAcknowledgementReachesTheServerOnceWhileItRuns() {
        startLoggedIn();
        tap(context().getString(R.string.title_vessels));
        Button ack = row("Aurora").findViewById(R.id.send_ack);
        // Both clicks come before any step, so the second one arrives while the first ack is still
        // pending, and only one set=ack request may be logged.
        ack.performClick();
        ack.performClick();
        app.step();
        assertEquals("Resend ACK", ack.getText().toString());
        assertEquals(1, requests("set", "ack").size());
        assertEquals("ISN-0003", requests("set", "ack").get(0).get("isn"));
        // The device list read straight through QueryApiAction must report estadoACK 2, the value
        // the server stores on an ack.
        assertEquals(2, QueryApiAction.getInstance("zuntrack").getVesselList(7).get(0).estadoACK);
        // Rebuilding the vessel screen checks that the Resend label survives new rows, not just
        // the old button's text.
        main().changeMainFragment(MainActivity.GUI.VIEW_VESSELS, true, null);
        app.step();
        assertEquals("Resend ACK", ((Button) row("Aurora").findViewById(R.id.send_ack)).getText().toString());
    }

    @Test
    public void messagesAfterTheLastDownloadAreStoredListedAndReportedBack() {
        startLoggedIn();
        tap(context().getString(R.string.title_vessels));
        String lastDownload = list().adapter.getData().get(position("Aurora")).vessel.fecha_ult_descarga;
        MessagesActivity messages = openMessages("Aurora");
        assertEquals(Arrays.asList("SOS activated, need assistance.", "Engine failure, we are drifting."), texts(messages));
        assertEquals(2, new DbHelper(context()).buscar_mensajes_dispositivo(301, null, null, false).size());
        Map<String, String> asked = requests("list", "messages").get(0);
        // The request must start one second after the stored last download, formatted the same
        // way. For example, 20240101120000 gives 20240101120001 as fecha-desde-exacta.
        assertEquals(CalendarUtils.DateToString(new java.util.Date(CalendarUtils.StringToDate(lastDownload).getTime() + 1000)),
                asked.get("fecha-desde-exacta"));

        up();
        String newest = list().adapter.getData().get(position("Aurora")).vessel.fecha_ult_descarga;
        // These are fixed-width yyyyMMddHHmmss strings, so string order is time order.
        assertTrue(newest.compareTo(lastDownload) > 0);
        assertEquals(View.GONE, row("Aurora").findViewById(R.id.badge_messages).getVisibility());

        messages = openMessages("Aurora");
        assertEquals(2, texts(messages).size());
        // The second request must start after the newer download time, yet the list still shows
        // the same two messages.
        assertTrue(requests("list", "messages").get(1).get("fecha-desde-exacta").compareTo(newest) > 0);
    }

    @Test
    public void backLeavesTheMessagesForTheVesselList() {
        startLoggedIn();
        tap(context().getString(R.string.title_vessels));
        openMessages("Aurora").onBackPressed();
        app.step();
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("Aurora", list().adapter.getData().get(0).vessel.name);
    }

    @Test
    public void aVesselNeverDownloadedGetsTheLastThirtyDays() {
        startLoggedIn();
        tap(context().getString(R.string.title_vessels));
        assertEquals("", list().adapter.getData().get(position("Boreas")).vessel.fecha_ult_descarga);
        MessagesActivity messages = openMessages("Boreas");
        assertEquals(5, texts(messages).size());
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, -30);
        // With no last download, fecha-desde is midnight 30 days back: the first eight characters
        // (yyyyMMdd) plus 000000. For example, 20240101153000 becomes 20240101000000.
        assertEquals(CalendarUtils.DateToString(from.getTime()).substring(0, 8) + "000000",
                requests("list", "messages").get(0).get("fecha-desde"));
    }

    @Test
    public void aSentMessageIsStoredAndListedButBlankTextIsNot() {
        startLoggedIn();
        tap(context().getString(R.string.title_vessels));
        MessagesActivity messages = openMessages("Aurora");
        assertTrue(messages.findViewById(R.id.btn_send_message).isShown());
        // Text made only of spaces must send nothing.
        send(messages, "   ");
        assertTrue(requests("set", "new-message").isEmpty());
        send(messages, "Help is on its way");
        assertEquals("Help is on its way", requests("set", "new-message").get(0).get("message"));
        // The new message shows first, at the head of the list.
        assertEquals("Help is on its way", texts(messages).get(0));

        up();
        assertEquals("Help is on its way", texts(openMessages("Aurora")).get(0));
    }

    @Test
    public void storedMessagesAreDeletedAndFoundByDateRange() {
        DbHelper db = new DbHelper(context());
        ArrayList<ParcelableMessageEntry> rows = new ArrayList<>();
        for (String date : new String[] {"20240101100000", "20240102120000", "20240103235959", "20240104000000"})
            rows.add(new ParcelableMessageEntry("m" + date, date, true, "x"));
        // The same four rows go under devices 1 and 2, so later counts show that deletes touch
        // only device 1.
        db.addMessages(1, rows);
        db.addMessages(2, rows);
        List<String> found = db.buscar_mensajes_dispositivo(1, "20240102130000", "20240103000000", false)
                .stream().map(m -> m.fecha_mensaje).collect(Collectors.toList());
        // The bounds widen to whole days. 20240102120000 is before the 13:00 lower bound, and
        // 20240103235959 is after the midnight upper bound, yet both are found. Results come
        // newest first.
        assertEquals(Arrays.asList("20240103235959", "20240102120000"), found);
        // With the last argument true, only one of those two rows still matches.
        assertEquals(1, db.buscar_mensajes_dispositivo(1, "20240102130000", "20240103000000", true).size());
        // With an empty upper bound, this leaves 2 of device 1's 4 rows.
        db.eliminar_mensajes_dispositivo(1, "20240102130000", "", true);
        assertEquals(2, db.buscar_mensajes_dispositivo(1, null, null, false).size());
        // The lower bound is later than the upper one here, yet one more row goes, so the reversed
        // range is not treated as empty.
        db.eliminar_mensajes_dispositivo(1, "20240101230000", "20240101000000", false);
        assertEquals(1, db.buscar_mensajes_dispositivo(1, null, null, false).size());
        // Device 2 keeps all four rows.
        assertEquals(4, db.buscar_mensajes_dispositivo(2, null, null, false).size());
    }

    @Test
    public void messageQueriesWidenTheirBoundsToWholeDays() {
        QueryApiAction api = QueryApiAction.getInstance("zuntrack");
        api.getMessagesBuoy(7, 301, "20240102130000", "20240103000000", 0, false);
        api.getMessagesBuoy(7, 301, "20240102130000", null, 0, true);
        // With 0 as the first argument no request is logged, so three calls give two entries.
        api.getMessagesBuoy(0, 301, "20240102130000", null, 0, true);
        List<Map<String, String>> asked = requests("list", "messages");
        assertEquals(2, asked.size());
        // Like the local search, the query widens 13:00 on the 2nd and midnight on the 3rd to the
        // whole of both days.
        assertEquals("20240102000000", asked.get(0).get("fecha-desde"));
        assertEquals("20240103235959", asked.get(0).get("fecha-hasta"));
        // With true the lower bound is sent exactly under its own key, and no upper bound is sent
        // when it is null.
        assertEquals("20240102130000", asked.get(1).get("fecha-desde-exacta"));
        assertFalse(asked.get(1).containsKey("fecha-hasta"));
    }

    @Test
    public void alertTypesAreSingleBitsAndMinusOneHasNone() {
        // 5 is binary 101, so bits 0 and 2 are set and bit 1 is not.
        ParcelableVesselEntry five = new ParcelableVesselEntry(1, "", "v", 5, null, 0, 0, 0, 0, 0, 0, "");
        assertTrue(five.checkType(0));
        assertFalse(five.checkType(1));
        assertTrue(five.checkType(2));
        // In two's complement, -1 has every bit set, yet no type matches, so -1 is handled as "no
        // alerts" rather than as a bit mask.
        ParcelableVesselEntry none = new ParcelableVesselEntry(1, "", "v", -1, null, 0, 0, 0, 0, 0, 0, "");
        assertFalse(none.checkType(0));
        assertFalse(none.checkType(6));
    }
}
