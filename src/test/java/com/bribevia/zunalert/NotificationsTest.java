/*
 * Covers the notification list screen and incoming pushes: loading and pulling the list, stacked
 * rows and their map buttons, and how MyFirebaseMessagingService posts, filters and routes each
 * push. A push is written as key=value pairs joined by semicolons, turned into a RemoteMessage
 * bundle and handed straight to a freshly built service. Robolectric's shadow notification manager
 * records what was posted, and list reloads are counted from the requests Host.server logged. The
 * last two tests exercise the parsing in Notification and NotificationListEntry directly.
 */
package com.bribevia.zunalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.bribevia.zunalert.stub.Host;
import com.bribevia.zunalert.views.MapFragment;
import com.bribevia.zunalert.views.NotificationListFragment;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationsTest extends AppTest {
    /**
     * A complete zuntrack sos push with id 12, a colour and a known icon; several tests reuse it
     * for posting and for filtering.
     */
    private static final String SOS_PUSH = "product=zuntrack;category=sos;notification_id=12;title=SOS: Aurora;"
            + "body=Aurora has activated its SOS alarm.;color=#ff0000;icon=ic_check_black_20dp";

    private NotificationListFragment list() {
        return (NotificationListFragment) main().getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private View row(int position) {
        // The row must be laid out, since RecyclerView returns no holder for a position that is
        // not bound and the call would then throw.
        return ((RecyclerView) list().getView().findViewById(android.R.id.list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private long listRequests() {
        // Counts the logged requests whose action is list, so a reload shows up as one more than
        // before.
        return Host.server.requests().stream().filter(r -> "list".equals(r.get("action"))).count();
    }

    private static void push(String data) {
        // Each pair is split at its first '=', so a value may contain '=' but no ';'.
        Bundle bundle = new Bundle();
        for (String pair : data.split(";"))
            bundle.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        // The service is created through Robolectric and its onMessageReceived is called directly,
        // so no messaging backend is involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void listsTheNotificationsAndReloadsOnPull() throws Exception {
        startLoggedIn();
        tap(context().getString(R.string.title_notifications));
        List<NotificationListEntry> rows = list().adapter.getData();
        assertEquals(4, rows.size());
        assertEquals("SOS: Aurora", rows.get(0).subject);
        assertTrue(rows.get(0).datetime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .+"));
        // The critical first row gets a red title background while the second stays transparent.
        assertEquals(Color.RED, ((ColorDrawable) row(0).findViewById(R.id.notification_title).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(1).findViewById(R.id.notification_title).getBackground()).getColor());

        long before = listRequests();
        SwipeRefreshLayout refresh = list().getView().findViewById(R.id.refresh_layout);
        // The refresh listener is read from the private mListener field and called directly, which
        // runs the same reload as a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        app.step();
        // The reload sends exactly one list request, keeps the four rows and clears the spinner.
        assertEquals(before + 1, listRequests());
        assertEquals(4, list().adapter.getData().size());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aStackableRowOpensItsChildrenAndBackReturns() {
        startLoggedIn();
        tap(context().getString(R.string.title_notifications));
        // The first row hides its open button, while the second row's button opens its children.
        assertEquals(View.GONE, row(0).findViewById(R.id.notification_button).getVisibility());
        row(1).findViewById(R.id.notification_button).performClick();
        app.step();
        // Opening a stack stores its notification id in the fragment and lists its two children,
        // whose own buttons stay hidden.
        assertEquals("1002", list().notificationId);
        assertEquals(2, list().adapter.getData().size());
        assertEquals(View.GONE, row(0).findViewById(R.id.notification_button).getVisibility());
        // Back leaves the stack first, clearing notificationId and showing the full list again
        // instead of leaving the screen.
        main().onBackPressed();
        app.step();
        assertNull(list().notificationId);
        assertEquals(4, list().adapter.getData().size());
    }

    @Test
    public void aRowsMapButtonCentresTheMapOnItsCoordinates() {
        startLoggedIn();
        tap(context().getString(R.string.title_notifications));
        row(0).findViewById(R.id.map_button).performClick();
        app.step();
        MapFragment map = (MapFragment) main().getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The camera targets the coordinates stored with the first row's entry.
        assertEquals(new LatLng(24.512, -17.235), map.mMap.getCameraPosition().target);
    }

    @Test
    public void aPushIsPostedInItsChannelAndReloadsTheShownList() {
        startLoggedIn();
        tap(context().getString(R.string.title_notifications));
        long before = listRequests();
        push(SOS_PUSH);
        app.step();
        // The shadow finds a notification by tag and id; the channel id is the product,
        // _enable_notification_ and the category, the same string as that category's preference
        // key, and its group is the product.
        android.app.Notification posted = notifications().getNotification("barco-fuera-de-zona", 12);
        assertEquals("SOS: Aurora", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("zuntrack_enable_notification_sos", posted.getChannelId());
        assertEquals("zuntrack", ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("zuntrack_enable_notification_sos").getGroup());
        // A push that arrives while the list is showing triggers one reload.
        assertEquals(before + 1, listRequests());
    }

    @Test
    public void aPushWithoutColourOrAKnownIconIsPostedWithTheAlertIcon() {
        startLoggedIn();
        // One push has neither colour nor icon and the other names an unknown icon; both fall back
        // to the platform alert icon.
        push("product=zuntrack;category=sos;notification_id=21;title=Plain;body=No colour or icon");
        push("product=zuntrack;category=sos;notification_id=22;title=Odd;body=Unknown icon;color=#ff0000;icon=no_such_icon");
        for (int id : new int[] {21, 22})
            assertEquals(android.R.drawable.ic_dialog_alert, notifications().getNotification("barco-fuera-de-zona", id).icon);
    }

    @Test
    public void aNewMessagePushRaisesTheUnreadCountOfALoggedInProduct() {
        startLoggedIn();
        // Only the zuntrack push counts, since other is not a logged-in product, so the static
        // unread count and the vessels tab badge reach 1; opening the vessels tab resets the
        // count.
        push("product=zuntrack;category=nuevo_mensaje;notification_id=13;title=Aurora;body=Hello;color=#0000ff;icon=ic_check_black_20dp");
        push("product=other;category=nuevo_mensaje;notification_id=14;title=Other;body=Hello;color=#0000ff;icon=ic_check_black_20dp");
        app.step();
        assertEquals(1, MainActivity.Notificaciones_SMS);
        BottomNavigationView navigation = main().findViewById(R.id.bottom_navigation);
        assertEquals(1, navigation.getBadge(R.id.navigation_vessels).getNumber());
        tap(context().getString(R.string.title_vessels));
        assertEquals(0, MainActivity.Notificaciones_SMS);
    }

    @Test
    public void switchedOffProductsAndCategoriesPostNothing() {
        startLoggedIn();
        // First the category switch is turned off, then the product switch with the category back
        // on; each of them blocks the sos push, so nothing is posted.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("zuntrack_enable_notification_sos", false).apply();
        push(SOS_PUSH);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("zuntrack_enable_notification_sos", true).putBoolean("zuntrack_enable_notifications", false).apply();
        push(SOS_PUSH);
        assertEquals(0, notifications().size());
        // A zunisos push without a category still posts, so both switches above applied only to
        // zuntrack.
        push("product=zunisos;notification_id=15;title=Delfin;body=Moving;color=#00ff00;icon=ic_check_black_20dp");
        assertEquals(1, notifications().size());
    }

    @Test
    public void openingAPostedNotificationShowsTheMapOfItsProduct() {
        startLoggedIn();
        push("product=zunisos;category=geofence;notification_id=16;title=Gaviota;body=Outside;color=#ff69b4;icon=ic_check_black_20dp");
        app.step();
        // Starting the notification's saved content intent switches the current domain to zunisos
        // and shows its map with the pushed vessel on it.
        app.startActivity(shadowOf(notifications().getNotification("barco-fuera-de-zona", 16).contentIntent).getSavedIntent());
        assertEquals("zunisos", MainActivity.getCurrentDomain());
        MapFragment map = (MapFragment) main().getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(map.mMap.getMarkers().stream().anyMatch(m -> "Gaviota".equals(m.getTitle())));
    }

    @Test
    public void notificationIdsAndChannelsAreParsedFromThePush() throws Exception {
        // id and channel are private, so each setter's returned object has them read by
        // reflection.
        Field id = Notification.class.getDeclaredField("id");
        Field channel = Notification.class.getDeclaredField("channel");
        id.setAccessible(true);
        channel.setAccessible(true);
        Notification notification = new Notification(context());
        // Each pair is an input and the expected id: a positive number is kept, while null, a
        // negative value and a non-numeric value all fall back to 101.
        for (String[] c : new String[][] {{"12", "12"}, {null, "101"}, {"-5", "101"}, {"a1", "101"}})
            assertEquals(Integer.parseInt(c[1]), id.get(notification.setId(c[0])));
        // The channel is the text before '*', and null gives default.
        assertEquals("a", channel.get(notification.setChannel("a*b")));
        assertEquals("default", channel.get(notification.setChannel(null)));
    }

    @Test
    public void entriesNeedTheirRequiredFields() throws Exception {
        // Only datetime, subject, content and stackable are given, so the rest take defaults: null
        // id, not critical, empty isn, vessel 0 and no coordinates.
        NotificationListEntry entry = NotificationListEntry.unserialize(new JSONObject(
                "{\"datetime\":\"20240101123045\",\"subject\":\"s\",\"content\":\"c\",\"stackable\":false}"));
        assertNull(entry.id);
        assertFalse(entry.critical);
        assertEquals("", entry.isn);
        assertEquals(0, entry.vesselId);
        assertNull(entry.coords);
        entry = NotificationListEntry.unserialize(new JSONObject("{\"datetime\":\"20240101123045\",\"subject\":\"s\",\"content\":\"c\","
                + "\"stackable\":true,\"critical\":true,\"notification_id\":\"9\",\"vessel\":3,\"coords\":{\"lat\":\"1.5\",\"long\":2}}"));
        // Coordinates are accepted both as a string and as a number.
        assertEquals(new LatLng(1.5, 2), entry.coords);
        assertEquals(3, entry.vesselId);
        try {
            // Leaving out stackable raises InvalidParameterException.
            NotificationListEntry.unserialize(new JSONObject("{\"datetime\":\"20240101123045\",\"subject\":\"s\",\"content\":\"c\"}"));
            fail("stackable is required");
        } catch (InvalidParameterException expected) {
        }
    }
}
