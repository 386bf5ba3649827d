// The console of stubs/start: the host's part, driving the app under Robolectric from typed
// commands on standard input. Not a test: surefire's default includes (Test*, *Test, *Tests,
// *TestCase) skip its name; stubs/start runs it through JUnitCore.
package com.bribevia.zunalert.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.bribevia.zunalert.MyFirebaseMessagingService;
import com.bribevia.zunalert.data.VesselData;
import com.bribevia.zunalert.views.MapFragment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    private static final String HELP = String.join("\n",
            "screen               the top activity's shown views, navigation, dialog, toast, notifications, map",
            "tap <id|text>        click the first shown view with that id name, else that text or description",
            "type <id> <text>     set the text of the shown EditText with that id name or hint",
            "type dialog <text>   set the text of the open dialog's first EditText",
            "back | up            back (closes an open dialog) | the action bar's Up / drawer button",
            "marker <title>       tap the first map marker with that title",
            "refresh              pull to refresh the shown list",
            "push key=value;...   deliver an FCM data message",
            "open-notification    open the newest posted notification",
            "shot <file.png>      draw the top activity into a PNG",
            "quit");

    private final PrintStream out = System.out;
    private Host.App app;
    private int toastsSeen;

    @Test
    public void console() throws Exception {
        Host.reset();
        app = new Host.App();
        app.step();
        out.println("READY (help lists the commands)");
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Only leading blanks go, so "type dialog   " types blanks.
            line = line.replaceAll("^\\s+", "");
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            out.println("> " + line);
            if (line.trim().equals("quit"))
                break;
            try {
                run(line.split(" ", 2)[0].trim(), line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "");
                app.step();
            } catch (Throwable e) {
                // The app's exceptions surface here (the looper rethrows them): report them and go on.
                out.println("ERROR " + e);
                e.printStackTrace(out);
            }
            out.flush();
        }
        out.println("BYE");
        out.flush();
    }

    private void run(String command, String arg) throws Exception {
        switch (command) {
            case "help": out.println(HELP); break;
            case "screen": screen(); break;
            case "tap": tap(arg.trim()); break;
            case "type": type(arg.replaceAll("^\\s+", "")); break;
            case "back": back(); break;
            case "up": shadowOf(app.top()).clickMenuItem(android.R.id.home); out.println("up"); break;
            case "marker": marker(arg.trim()); break;
            case "refresh": refresh(); break;
            case "push": push(arg); break;
            case "open-notification": openNotification(); break;
            case "shot": shot(arg.trim()); break;
            default: out.println("unknown command (help lists them)");
        }
    }

    private void screen() {
        Activity activity = app.top();
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null ?
                ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.println("activity " + activity.getClass().getSimpleName() + " title=\"" + title + "\"");
        printViews(activity.getWindow().getDecorView(), 1);
        View navigation = first(shownViews(activity.getWindow().getDecorView()), v -> v instanceof BottomNavigationView);
        if (navigation != null)
            printNavigation((BottomNavigationView) navigation);
        if (openDialog() != null) {
            out.println("dialog:");
            printViews(openDialog().getWindow().getDecorView(), 1);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            out.println("last toast: \"" + ShadowToast.getTextOfLatestToast() + "\""
                    + (ShadowToast.shownToastCount() > toastsSeen ? " (new)" : ""));
        toastsSeen = ShadowToast.shownToastCount();
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification n = posted.getNotification();
            NotificationChannel channel = n.getChannelId() == null ? null : notificationManager().getNotificationChannel(n.getChannelId());
            out.println("notification tag=" + posted.getTag() + " id=" + posted.getId()
                    + " title=\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" text=\"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" channel=" + n.getChannelId()
                    + (channel != null ? " (channel group " + channel.getGroup() + ")" : "") + " group=" + n.getGroup());
        }
        GoogleMap map = shownMap();
        if (map != null)
            printMap(map);
    }

    /** Views with an id, a text, a description or a checked state, indented under the printed parent. */
    private void printViews(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = describe(view);
        if (line != null)
            out.println(indent(depth++) + line);
        // The bottom navigation is printed as its items instead.
        if (view instanceof ViewGroup && !(view instanceof BottomNavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), depth);
        }
    }

    private static String describe(View view) {
        String id = idName(view);
        StringBuilder line = new StringBuilder(id != null ? id : "-").append(' ').append(view.getClass().getSimpleName());
        boolean worth = id != null || view instanceof EditText;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText().toString().replace("\n", "\\n")).append('"');
            worth |= text.getText().length() > 0;
            if (view instanceof EditText && text.getHint() != null)
                line.append(" hint=\"").append(text.getHint()).append('"');
            if (view instanceof EditText && text.getError() != null)
                line.append(" error=\"").append(text.getError()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" desc=\"").append(view.getContentDescription()).append('"');
            worth = true;
        }
        if (view instanceof CompoundButton || view instanceof CheckedTextView) {
            line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
            worth = true;
        }
        // A settings row is disabled as a whole, around its label and switch.
        View row = clickable(view);
        if (!view.isEnabled() || row != null && !row.isEnabled())
            line.append(" disabled");
        // VesselListEntry tags its alert buttons with string resource ids.
        if (view instanceof ImageButton && view.getTag() instanceof Integer) {
            String tag = stringResource(view.getResources(), (Integer) view.getTag());
            if (tag != null)
                line.append(" tag=\"").append(tag).append('"');
        }
        return worth ? line.toString() : null;
    }

    private void printNavigation(BottomNavigationView navigation) {
        StringBuilder line = new StringBuilder("navigation:");
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            line.append(i == 0 ? " " : " | ").append(item.getTitle()).append(item.isChecked() ? " *" : "");
            BadgeDrawable badge = navigation.getBadge(item.getItemId());
            if (badge != null && badge.isVisible())
                line.append(" (").append(badge.hasNumber() ? String.valueOf(badge.getNumber()) : "badge").append(')');
        }
        out.println(line);
    }

    private void printMap(GoogleMap map) {
        int type = map.getMapType();
        String name = type == GoogleMap.MAP_TYPE_NORMAL ? "NORMAL" : type == GoogleMap.MAP_TYPE_HYBRID ? "HYBRID"
                : type == GoogleMap.MAP_TYPE_SATELLITE ? "SATELLITE" : String.valueOf(type);
        out.println("map " + name + " camera " + latLng(map.getCameraPosition().target) + " zoom " + map.getCameraPosition().zoom);
        for (Marker marker : map.getMarkers()) {
            VesselData vessel = marker.getSnippet() != null ? VesselData.getById(marker.getSnippet()) : null;
            out.println("  marker \"" + marker.getTitle() + "\" " + latLng(marker.getPosition())
                    + (marker.isVisible() ? "" : " hidden") + " snippet=" + marker.getSnippet()
                    + (vessel != null ? String.format(" colour=#%06x", vessel.getColor() & 0xffffff) : ""));
        }
        for (Polyline line : map.getPolylines())
            out.println(String.format("  polyline %d points #%06x", line.getPoints().size(), line.getColor() & 0xffffff));
        printInfoWindow(map);
    }

    /** The info window is not attached to a window, so its own visibility counts. */
    private void printInfoWindow(GoogleMap map) {
        if (map.getInfoWindow() != null && map.getInfoWindow().getVisibility() == View.VISIBLE) {
            out.println("  info window:");
            printViews(map.getInfoWindow(), 2);
        }
    }

    private void tap(String target) {
        List<View> views = new ArrayList<>();
        if (openDialog() != null)
            views.addAll(shownViews(openDialog().getWindow().getDecorView()));
        views.addAll(shownViews(app.top().getWindow().getDecorView()));
        View found = first(views, v -> target.equals(idName(v)) && clickable(v) != null);
        if (found == null)
            found = first(views, v -> (v instanceof TextView && same(target, ((TextView) v).getText())
                    || same(target, v.getContentDescription())) && clickable(v) != null);
        out.println(found == null ? "not found: " + target : "tap " + describe(found));
        // A disabled view takes no touch.
        if (found != null && clickable(found).isEnabled())
            clickable(found).performClick();
    }

    private void type(String arg) {
        String[] words = arg.split(" ", 2);
        boolean inDialog = words[0].equals("dialog") && openDialog() != null;
        View root = (inDialog ? openDialog().getWindow() : app.top().getWindow()).getDecorView();
        View field = first(shownViews(root), v -> v instanceof EditText && (inDialog || words[0].equals(idName(v))
                || same(words[0], ((EditText) v).getHint())));
        if (field != null)
            ((EditText) field).setText(words.length > 1 ? words[1] : "");
        out.println(field == null ? "not found: " + words[0] : "typed into " + describe(field));
    }

    private void back() {
        out.println(openDialog() != null ? "back: dialog closed" : "back");
        if (openDialog() != null)
            openDialog().cancel();
        else
            app.top().onBackPressed();
    }

    private void marker(String title) {
        GoogleMap map = shownMap();
        Marker marker = null;
        for (int i = 0; map != null && marker == null && i < map.getMarkers().size(); i++)
            marker = title.equals(map.getMarkers().get(i).getTitle()) ? map.getMarkers().get(i) : null;
        out.println(marker == null ? "not found: " + title : "tap marker \"" + title + "\"");
        if (marker != null) {
            map.tapMarker(marker);
            printInfoWindow(map);
        }
    }

    private void refresh() throws ReflectiveOperationException {
        View found = first(shownViews(app.top().getWindow().getDecorView()), v -> v instanceof SwipeRefreshLayout);
        if (found == null) {
            out.println("not found: SwipeRefreshLayout");
            return;
        }
        // The listener the app set, as a pull calls it.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) field.get(found);
        ((SwipeRefreshLayout) found).setRefreshing(true);
        if (listener != null)
            listener.onRefresh();
        out.println("refresh " + describe(found) + (listener == null ? " (no listener)" : ""));
    }

    private void push(String pairs) {
        Bundle data = new Bundle();
        for (String pair : pairs.split(";")) {
            String[] keyValue = pair.split("=", 2);
            if (!keyValue[0].trim().isEmpty())
                data.putString(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1] : "");
        }
        out.println("push " + data);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private void openNotification() {
        StatusBarNotification newest = null;
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            if (newest == null || posted.getPostTime() >= newest.getPostTime())
                newest = posted;
        }
        if (newest == null || newest.getNotification().contentIntent == null) {
            out.println("no notification to open");
            return;
        }
        Intent intent = shadowOf(newest.getNotification().contentIntent).getSavedIntent();
        // The system removes an auto-cancel notification when it is opened.
        if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
            notificationManager().cancel(newest.getTag(), newest.getId());
        out.println("open notification id=" + newest.getId() + ": " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        app.startActivity(intent);
    }

    private void shot(String file) throws Exception {
        View decor = app.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("wrote " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private NotificationManager notificationManager() {
        return app.top().getSystemService(NotificationManager.class);
    }

    /** The map of the shown MapFragment, once it is ready. */
    private GoogleMap shownMap() {
        if (app.top() instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MapFragment && fragment.isVisible() && ((MapFragment) fragment).mMap != null)
                    return ((MapFragment) fragment).mMap;
            }
        }
        return null;
    }

    /** The view and its shown descendants, depth first. */
    private static List<View> shownViews(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
                views.addAll(shownViews(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    private static View first(List<View> views, Predicate<View> test) {
        return views.stream().filter(test).findFirst().orElse(null);
    }

    private static boolean same(String text, CharSequence shown) {
        return shown != null && text.contentEquals(shown);
    }

    private static View clickable(View view) {
        while (view != null && !view.isClickable())
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** The id's entry name, or null for no id or one made in code. */
    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String stringResource(Resources resources, int id) {
        try {
            return "string".equals(resources.getResourceTypeName(id)) ? resources.getString(id) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String indent(int depth) {
        return "  ".repeat(depth);
    }

    private static String latLng(LatLng point) {
        return point == null ? "-" : String.format(Locale.ROOT, "%.5f,%.5f", point.latitude, point.longitude);
    }
}
