/*
 * Hosts the app's screens in one content area and keeps the session state they share. On start it
 * merges the stored logged-in domains into a static set, picks the current domain from the
 * launching intent or the stored session, and hands the requested view and any map coordinates to
 * UserValidationTask. changeMainFragment swaps the fragment in main_content and records
 * currentView. It also brings the drawer lock, bottom bar, messages badge and domain list in line
 * with that view. Static fields carry the domain set, the unread count behind the vessels badge,
 * and the listener that notification code calls while this activity is resumed.
 */
package com.bribevia.zunalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.bribevia.zunalert.async.UserLogoutTask;
import com.bribevia.zunalert.async.UserValidationTask;
import com.bribevia.zunalert.settings.ZuntrackSettingsFragment;
import com.bribevia.zunalert.views.LoginFragment;
import com.bribevia.zunalert.views.MapFragment;
import com.bribevia.zunalert.views.NotificationListFragment;
import com.bribevia.zunalert.views.VesselListFragment;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Start screen. It checks the stored session of the current domain and then shows one view: the
 * login, the map, the vessel list, the notification list or the settings. The drawer lists the
 * logged-in domains, to switch between them, and the log out.
 */
public class MainActivity extends AppCompatActivity implements OnNotificationArrived {
    /**
     * A notification intent carries one of these by name and onCreate turns it back with valueOf,
     * so renaming a constant breaks intents that carry the old name.
     */
    public enum GUI { VIEW_LOGIN, VIEW_MAP, VIEW_VESSELS, VIEW_NOTIFICATIONS, VIEW_SETTINGS }

    /**
     * onCreate only adds the stored set to it, and updateDrawer lists it in sorted order.
     */
    public static Set<String> loggedInDomains = new HashSet<>();
    // New messages pushed since the vessel list was last opened
    public static int Notificaciones_SMS = 0;
    /**
     * Holds this activity only between onResume and onPause, so a notification arriving while it
     * is paused finds null.
     */
    public static OnNotificationArrived onNotificationArrived = null;

    /**
     * removeGroup drops only items added with this id, so the domain entries can be rebuilt
     * without touching the inflated drawer items.
     */
    private static final int DOMAIN_GROUP = 1;
    /**
     * Static, so it outlives the activity; setCurrentDomain also stores it as current_session, and
     * this initial value is the fallback when nothing is stored.
     */
    private static String currentDomain = "zuntrack";

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    private BottomNavigationView bottomNavigation;
    /**
     * null until the first changeMainFragment call, so onBackPressed and the notification
     * callbacks do nothing view-specific before then.
     */
    private GUI currentView = null;

    // A pushed notification reloads the notification list while it shows.
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentView == GUI.VIEW_NOTIFICATIONS)
                reloadCurrentView();
        }
    };

    /**
     * Returns the domain chosen in onCreate or by switchDomain.
     */
    public static String getCurrentDomain() {
        return currentDomain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        // The toggle drives the drawer from the action bar's home button; onPostCreate syncs its
        // icon and onOptionsItemSelected forwards clicks to it.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationView = findViewById(R.id.nav_view);
        // Only the fixed items come from the menu resource; updateDrawer adds the domain entries
        // later under DOMAIN_GROUP.
        navigationView.inflateMenu(R.menu.drawer);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawer.closeDrawer(GravityCompat.START);
                // Any other item is a domain entry from updateDrawer, whose title is the domain
                // name itself.
                if (item.getItemId() == R.id.action_logout)
                    UserLogoutTask.clearAllSessions(MainActivity.this);
                else
                    switchDomain(item.getTitle().toString());
                return true;
            }
        });

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The map item and anything unmatched fall to the default and show the map.
                switch (item.getItemId()) {
                    case R.id.navigation_vessels:
                        changeMainFragment(GUI.VIEW_VESSELS, null);
                        break;
                    case R.id.navigation_notifications:
                        changeMainFragment(GUI.VIEW_NOTIFICATIONS, null);
                        break;
                    case R.id.navigation_settings:
                        changeMainFragment(GUI.VIEW_SETTINGS, null);
                        break;
                    default:
                        changeMainFragment(GUI.VIEW_MAP, null);
                }
                return true;
            }
        });

        // Sub-screens (settings pages, notification children) sit on the back stack; Up leads back.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The drawer icon shows only with an empty back stack; with a sub-screen stacked
                // the toggle shows Up instead.
                toggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
            }
        });

        SharedPreferences sessions = getSharedPreferences("open_sessions", Context.MODE_PRIVATE);
        // An absent set reads as empty, leaving loggedInDomains unchanged.
        loggedInDomains.addAll(sessions.getStringSet("logged-in-domains", new HashSet<String>()));

        // An opened notification names its product and may carry coordinates to centre the map on.
        Intent intent = getIntent();
        // The triggered-app extra wins, then the stored current_session, then the static current
        // domain.
        String domain = intent.hasExtra("triggered-app") ?
                intent.getStringExtra("triggered-app") :
                sessions.getString("current_session", currentDomain);
        // A domain without a session is replaced only when some domain has one. Example: with
        // zunisos and zuntrack logged in and another name chosen, zuntrack is kept if it is
        // currentDomain, else the alphabetical first. With only zunisos logged in, zunisos. With
        // none logged in the chosen name stays.
        if (!loggedInDomains.contains(domain) && !loggedInDomains.isEmpty())
            domain = loggedInDomains.contains(currentDomain) ? currentDomain : new TreeSet<>(loggedInDomains).first();
        setCurrentDomain(domain);

        // The extra must be a GUI constant's exact name or valueOf throws; without it the map is
        // requested.
        GUI view = intent.hasExtra(Notification.PARAM_NOTIFICATION_VIEW) ?
                GUI.valueOf(intent.getStringExtra(Notification.PARAM_NOTIFICATION_VIEW)) :
                GUI.VIEW_MAP;
        Bundle arguments = null;
        // Both coordinates must be present; MapFragment then centres on them.
        if (intent.hasExtra("coords.lat") && intent.hasExtra("coords.long")) {
            arguments = new Bundle();
            arguments.putDouble("coords.lat", intent.getDoubleExtra("coords.lat", 0));
            arguments.putDouble("coords.long", intent.getDoubleExtra("coords.long", 0));
        }

        // The first view is not shown here; it goes with its arguments to UserValidationTask for
        // the chosen domain.
        new UserValidationTask(getCurrentDomain(), this, view, arguments).execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done after restore so the icon matches whether the drawer is open.
        toggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listener and receiver are active only while resumed; onPause undoes both.
        onNotificationArrived = this;
        registerReceiver(notificationReceiver, new IntentFilter("com.bribevia.zunalert.onNotificationReceived"));
        // The count may have grown while paused, so the badge is brought up to date.
        updateMessagesBadge();
    }

    @Override
    protected void onPause() {
        onNotificationArrived = null;
        unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home only while its drawer indicator is on; otherwise the click
        // falls through so a fragment can handle it as Up.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Back at the top of a view other than the map returns to the map; the settings hide the
     * bottom navigation.
     */
    @Override
    public void onBackPressed() {
        // Order matters: an open drawer closes first. A top-level view other than map or login
        // returns to the map, and only then does default back pop a sub-screen or leave.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                currentView != null && currentView != GUI.VIEW_MAP && currentView != GUI.VIEW_LOGIN)
            changeMainFragment(GUI.VIEW_MAP, null);
        else
            super.onBackPressed();
    }

    /**
     * MessagesActivity (request 1) returns the vessel's unread count and newest download date.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Only request 1 with a result and while the vessel list shows; missing ints default to 0
        // and the date to null.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && fragment instanceof VesselListFragment)
            ((VesselListFragment) fragment).public_refresh_data(
                    data.getIntExtra("id_isn_imei", 0),
                    data.getIntExtra("num_mensajes_sin_leer", 0),
                    data.getStringExtra("fecha_ult_descarga"));
    }

    /**
     * Called by Notification.show, which may run off the UI thread.
     */
    @Override
    public void onNotificationArrived() {
        // Hops to the UI thread because it touches views. On the vessel list the count is zeroed
        // and the list reloaded, so new messages show there instead of in the badge, which then
        // follows the count.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentView == GUI.VIEW_VESSELS) {
                    Notificaciones_SMS = 0;
                    reloadCurrentView();
                }
                updateMessagesBadge();
            }
        });
    }

    /**
     * Not forced, so tapping the tab of the shown view does nothing.
     */
    public void changeMainFragment(GUI view, Bundle arguments) {
        changeMainFragment(view, false, arguments);
    }

    /**
     * Shows a view. Unless forced, a view that already shows is left as it is. Settings pages
     * and notification children go on the back stack; any other view clears it.
     */
    public void changeMainFragment(GUI view, boolean force, Bundle arguments) {
        boolean subScreen = isSubScreen(view, arguments);
        // Sub-screens always go through, so opening another notification's children while one
        // shows still replaces it.
        if (view == currentView && !force && !subScreen)
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Top-level views drop every stacked sub-screen; after state is saved popBackStack would
        // throw, so it is skipped and the replace is committed allowing state loss.
        if (!subScreen && !fragmentManager.isStateSaved())
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Fragment fragment;
        switch (view) {
            case VIEW_LOGIN:
                fragment = new LoginFragment();
                break;
            case VIEW_VESSELS:
                // Opening the vessel list counts as reading the pushed messages.
                Notificaciones_SMS = 0;
                fragment = VesselListFragment.newInstance();
                break;
            case VIEW_NOTIFICATIONS:
                // Reached as a sub-screen only when isSubScreen found a notificationId, so
                // arguments is not null here.
                fragment = subScreen ?
                        NotificationListFragment.newInstance(arguments.getString("notificationId")) :
                        NotificationListFragment.newInstance();
                break;
            case VIEW_SETTINGS:
                fragment = ZuntrackSettingsFragment.newInstance(arguments);
                break;
            default:
                // The map, and any unlisted value; arguments carry the centre coordinates or are
                // null.
                fragment = MapFragment.newInstance(arguments);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.main_content, fragment);
        // Only sub-screens are stacked, so back pops them and the back stack listener switches the
        // toggle to Up.
        if (subScreen)
            transaction.addToBackStack(view.name());
        transaction.commitAllowingStateLoss();
        // Set right after commit, so the next call compares against the view just requested.
        currentView = view;

        boolean login = view == GUI.VIEW_LOGIN;
        // Login locks the drawer closed and hides the home button and bottom bar; every other view
        // restores them.
        drawer.setDrawerLockMode(login ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!login);
        bottomNavigation.setVisibility(login ? View.GONE : View.VISIBLE);
        // Checks the tab from code too, so a view opened by a notification or by Back has the
        // matching tab selected; login selects the map item while the bar is hidden.
        bottomNavigation.getMenu().findItem(navigationItemOf(view)).setChecked(true);
        updateMessagesBadge();
        // Rebuilt on every view change so the checked entry follows currentDomain after
        // switchDomain.
        updateDrawer();
    }

    /**
     * Without arguments nothing is a sub-screen. Notifications count when notificationId is set;
     * settings count when action is set and is not entry-point, a missing action reading as
     * entry-point. So settings with action "entry-point" or none are top-level, and any other
     * action is a sub-screen.
     */
    private static boolean isSubScreen(GUI view, Bundle arguments) {
        if (arguments == null)
            return false;
        if (view == GUI.VIEW_NOTIFICATIONS)
            return arguments.getString("notificationId") != null;
        return view == GUI.VIEW_SETTINGS && !"entry-point".equals(arguments.getString("action", "entry-point"));
    }

    /**
     * Login has no tab of its own and falls to the map item.
     */
    private static int navigationItemOf(GUI view) {
        switch (view) {
            case VIEW_VESSELS:
                return R.id.navigation_vessels;
            case VIEW_NOTIFICATIONS:
                return R.id.navigation_notifications;
            case VIEW_SETTINGS:
                return R.id.navigation_settings;
            default:
                return R.id.navigation_map;
        }
    }

    /**
     * Lets fragments switch the toggle between drawer icon and Up, as MapFragment does when its
     * view is created.
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        toggle.setDrawerIndicatorEnabled(enable);
    }

    /** Detaching and attaching the shown fragment runs its loading again. */
    private void reloadCurrentView() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Before the first commit there is no fragment, and nothing is reloaded.
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
    }

    private void updateMessagesBadge() {
        // Zero or a negative count removes the badge instead of showing a number.
        if (Notificaciones_SMS > 0)
            bottomNavigation.getOrCreateBadge(R.id.navigation_vessels).setNumber(Notificaciones_SMS);
        else
            bottomNavigation.removeBadge(R.id.navigation_vessels);
    }

    private void updateDrawer() {
        Menu menu = navigationView.getMenu();
        menu.removeGroup(DOMAIN_GROUP);
        // Sorted through a TreeSet so the entries come out alphabetically; only the entry equal to
        // currentDomain is checked.
        for (String domain : new TreeSet<>(loggedInDomains))
            menu.add(DOMAIN_GROUP, Menu.NONE, Menu.NONE, domain).setCheckable(true).setChecked(domain.equals(currentDomain));
    }

    private void setCurrentDomain(String domain) {
        currentDomain = domain;
        // apply writes asynchronously; the static field is what the app reads right away.
        getSharedPreferences("open_sessions", Context.MODE_PRIVATE).edit().putString("current_session", domain).apply();
    }

    private void switchDomain(String domain) {
        setCurrentDomain(domain);
        // Keeps the shown view and passes it to UserValidationTask for the new domain with no
        // arguments.
        new UserValidationTask(domain, this, currentView, null, true).execute();
    }

    // Buttons of the notification rows (android:onClick in fragment_notification_list_row)
    public void onShowNotificationChildren(View button) {
        Bundle arguments = new Bundle();
        // Each row's button carries its NotificationListEntry as tag.
        arguments.putString("notificationId", ((NotificationListEntry) button.getTag()).id);
        changeMainFragment(GUI.VIEW_NOTIFICATIONS, true, arguments);
    }

    public void onLocateNotification(View button) {
        NotificationListEntry entry = (NotificationListEntry) button.getTag();
        Bundle arguments = null;
        // Without coordinates the map gets null arguments and keeps its default camera.
        if (entry.coords != null) {
            arguments = new Bundle();
            arguments.putDouble("coords.lat", entry.coords.latitude);
            arguments.putDouble("coords.long", entry.coords.longitude);
        }
        // Forced, so a map that already shows is rebuilt on the new centre.
        changeMainFragment(GUI.VIEW_MAP, true, arguments);
    }
}
