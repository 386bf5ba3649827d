/*
 * Drives login, stored sessions, logout and domain switching against Host.server, which serves the
 * zuntrack and zunisos domains. A login is tried on each domain; each domain that accepts it
 * stores its user id and email in a preferences file named after it, and the accepted set goes to
 * open_sessions. Static MainActivity state holds the logged-in domains and the current one. The
 * last two tests check how SessionManager and RequestParams build their requests.
 */
package com.bribevia.zunalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bribevia.zunalert.api.RequestParams;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.stub.Host;
import com.bribevia.zunalert.views.LoginFragment;
import com.bribevia.zunalert.views.MapFragment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SessionTest extends AppTest {
    /**
     * Starts a fresh app, fills the login form on the top activity and taps sign in.
     */
    private void login(String email, String password) {
        app = new Host.App();
        app.step();
        ((EditText) app.top().findViewById(R.id.email)).setText(email);
        ((EditText) app.top().findViewById(R.id.password)).setText(password);
        tap(R.id.email_sign_in_button);
    }

    private Object shownFragment() {
        return main().getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void logsIntoEveryDomainAndOpensTheMap() {
        login("ana@example.com", "ana-pass-1");
        assertTrue(shownFragment() instanceof MapFragment);
        // One account maps to user 7 on zuntrack and user 12 on zunisos.
        assertEquals(7, prefs("zuntrack_session").getInt("user-id", -1));
        assertEquals(12, prefs("zunisos_session").getInt("user-id", -1));
        assertEquals("ana@example.com", prefs("zunisos_session").getString("user-email", null));
        assertEquals(setOf("zuntrack", "zunisos"), prefs("open_sessions").getStringSet("logged-in-domains", null));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() {
        login("ana@example.com", "wrong");
        assertTrue(shownFragment() instanceof LoginFragment);
        // The error is set on the password field and no session preferences are written.
        assertEquals(context().getString(R.string.error_incorrect_password),
                ((EditText) main().findViewById(R.id.password)).getError().toString());
        assertEquals(-1, prefs("zuntrack_session").getInt("user-id", -1));
        assertNull(prefs("open_sessions").getStringSet("logged-in-domains", null));
    }

    @Test
    public void aLoginFinishingAfterItsScreenWentAwayLeavesTheActivityAsItIs() {
        app = new Host.App();
        app.step();
        ((EditText) main().findViewById(R.id.email)).setText("ana@example.com");
        ((EditText) main().findViewById(R.id.password)).setText("ana-pass-1");
        // The click starts the login, and the login fragment is removed before step() lets it
        // finish, so the result arrives with no screen; the activity must stay the same instance.
        main().findViewById(R.id.email_sign_in_button).performClick();
        MainActivity before = main();
        before.getSupportFragmentManager().beginTransaction().remove((LoginFragment) shownFragment()).commitNow();
        app.step();
        assertSame(before, main());
    }

    @Test
    public void noStoredSessionShowsTheLogin() {
        app = new Host.App();
        app.step();
        assertTrue(main().findViewById(R.id.email).isShown());
        assertTrue(main().findViewById(R.id.password).isShown());
        assertFalse(main().findViewById(R.id.bottom_navigation).isShown());
    }

    @Test
    public void storedSessionOfAOneDomainUserSkipsTheLogin() {
        // -1 leaves zuntrack without a session, so zunisos, the only stored domain, becomes
        // current and the map opens without a login.
        storeSession(-1, 15);
        app = new Host.App();
        app.step();
        assertTrue(shownFragment() instanceof MapFragment);
        assertEquals("zunisos", MainActivity.getCurrentDomain());
    }

    @Test
    public void logoutClearsTheSessionsAndShowsTheLogin() {
        startLoggedIn();
        up();
        tap(context().getString(R.string.action_logout));
        assertTrue(shownFragment() instanceof LoginFragment);
        assertEquals(-1, prefs("zuntrack_session").getInt("user-id", -1));
        assertTrue(MainActivity.loggedInDomains.isEmpty());
        // The logout request reaches the server carrying the zunisos user id.
        assertTrue(Host.server.requests().stream().anyMatch(r -> "logout".equals(r.get("action")) && "12".equals(r.get("uid"))));
    }

    @Test
    public void pickingTheOtherDomainReloadsTheViewWithItsData() {
        startLoggedIn();
        assertEquals("zuntrack", MainActivity.getCurrentDomain());
        up();
        // Picking the other domain stores it as current_session and reloads the map with only that
        // domain's vessels.
        tap("zunisos");
        assertEquals("zunisos", MainActivity.getCurrentDomain());
        assertEquals("zunisos", prefs("open_sessions").getString("current_session", null));
        MapFragment map = (MapFragment) shownFragment();
        assertTrue(map.mMap.getMarkers().stream().anyMatch(m -> "Delfin".equals(m.getTitle())));
        assertFalse(map.mMap.getMarkers().stream().anyMatch(m -> "Aurora".equals(m.getTitle())));
    }

    @Test
    public void aLoginAcceptedByOneDomainOnlySucceeds() {
        // This account exists only on zunisos, so the login succeeds there and stores nothing for
        // zuntrack.
        login("pedro@example.com", "pedro-pass-2");
        assertTrue(shownFragment() instanceof MapFragment);
        assertEquals(setOf("zunisos"), MainActivity.loggedInDomains);
        assertEquals("zunisos", MainActivity.getCurrentDomain());
        assertEquals(-1, prefs("zuntrack_session").getInt("user-id", -1));
    }

    @Test
    public void validationDropsADomainWhoseSessionEnded() {
        storeSession(7, 12);
        // User 7's zuntrack session is ended before start, so validation drops that domain and the
        // login screen shows while zunisos stays in loggedInDomains.
        SessionManager.getInstance("zuntrack").clearSession(7);
        app = new Host.App();
        app.step();
        assertTrue(shownFragment() instanceof LoginFragment);
        assertEquals(setOf("zunisos"), MainActivity.loggedInDomains);
    }

    @Test
    public void thePasswordTravelsAsItsSha512Hex() throws Exception {
        assertEquals(15, SessionManager.getInstance("zunisos").validateLogin("pedro@example.com", "pedro-pass-2"));
        byte[] digest = MessageDigest.getInstance("SHA-512").digest("pedro-pass-2".getBytes(StandardCharsets.UTF_8));
        // The hex is padded to 128 digits because BigInteger drops leading zeros of the 64-byte
        // digest; the last logged request carries it as password.
        String hex = String.format("%0128x", new BigInteger(1, digest));
        List<Map<String, String>> requests = Host.server.requests();
        assertEquals(hex, requests.get(requests.size() - 1).get("password"));
    }

    @Test
    public void emptyParametersAreLeftOut() throws Exception {
        // An empty value, an empty key and a null value are dropped, spaces encode as '+', and os
        // and appversion come first, leaving three pairs.
        String query = new RequestParams().add("a", "").add("", "x").add("b", null).add("c", "d e").toQueryString("UTF-8");
        assertTrue(query.startsWith("os=Android+API+35&appversion=42&c=d+e"));
        assertEquals(3, query.split("&").length);
    }
}
