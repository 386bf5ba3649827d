package com.bribevia.zunalert;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevia.zunalert.stub.Host;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Base of the tests: fresh stand-in server and app state, and helpers to reach the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public abstract class AppTest {
    protected Host.App app;

    @Before
    public void resetHost() throws Exception {
        Host.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the sessions a login leaves behind: user ids per domain and the logged-in set. */
    protected static void storeSession(int zuntrackUid, int zunisosUid) {
        HashSet<String> domains = new HashSet<>();
        if (zuntrackUid > 0) {
            prefs("zuntrack_session").edit().putInt("user-id", zuntrackUid).apply();
            domains.add("zuntrack");
        }
        if (zunisosUid > 0) {
            prefs("zunisos_session").edit().putInt("user-id", zunisosUid).apply();
            domains.add("zunisos");
        }
        prefs("open_sessions").edit().putStringSet("logged-in-domains", domains).apply();
    }

    protected static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Ana's stored session, MainActivity started on the map. */
    protected MainActivity startLoggedIn() {
        storeSession(7, 12);
        app = new Host.App();
        app.step();
        return (MainActivity) app.top();
    }

    /** The action bar's home button: the drawer toggle, or Up on sub-screens. */
    protected void up() {
        shadowOf(app.top()).clickMenuItem(android.R.id.home);
        app.step();
    }

    protected MainActivity main() {
        return (MainActivity) app.top();
    }

    /** Clicks the shown view with this text (or the nearest clickable parent) and steps. */
    protected void tap(String text) {
        View view = find(app.top().getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable())
            view = (View) view.getParent();
        // A disabled view takes no touch.
        if (view.isEnabled())
            view.performClick();
        app.step();
    }

    protected void tap(int id) {
        app.top().findViewById(id).performClick();
        app.step();
    }

    protected static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected boolean shows(String text) {
        return find(app.top().getWindow().getDecorView(), text) != null;
    }

    protected static <T> HashSet<T> setOf(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

}
