/*
 * Checks saved sessions against the server in the background, then tells MainActivity which screen
 * to show. With a domain given, it validates only that domain's SessionManager; with a null
 * domain, it validates every known instance. Either way it keeps the static
 * MainActivity.loggedInDomains in step, adding domains whose session holds and removing those that
 * fail. onPostExecute then switches to the requested view on success, or to the login view
 * otherwise.
 */
package com.bribevia.zunalert.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.MainActivity.GUI;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.SessionManager;

public class UserValidationTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TASK_TYPE = "zunalert_validate_session";

    private final String domain;
    private final GUI newView;
    private final MainActivity parent;

    private final Bundle arguments;

    /**
     * Forwarded to changeMainFragment only when switching to newView; the login fallback call does
     * not take it.
     */
    private final boolean force;

    public UserValidationTask(final String domain, final MainActivity parent, final GUI newView, final Bundle args) {
        // Same as the full constructor with force set to false.
        this(domain, parent, newView, args, false);
    }

    public UserValidationTask(final String domain, final MainActivity parent, final GUI newView, final Bundle args, final boolean force) {
        TaskManager.addTask(TASK_TYPE, this);
        this.domain = domain;
        this.parent = parent;
        this.newView = newView;
        this.arguments = args;
        this.force = force;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success;
        // A null domain means every instance is validated. success starts true and is ANDed with
        // each result, so a single failed domain fails the whole check.
        if (domain == null) {
            success = true;

            for (SessionManager session : SessionManager.getAllInstances()) {
                final SharedPreferences prefs = parent.getSharedPreferences(session.getDomain() +
                                                                            "_session",
                                                                            Context.MODE_PRIVATE);
                // A missing id is passed to validateSession as -1.
                final int user_id = prefs.getInt("user-id", -1);
                final boolean loggedIn = session.validateSession(user_id);

                if(!loggedIn)
                    MainActivity.loggedInDomains.remove(session.getDomain());
                // With domain A valid and domain B invalid, success stays true after A and becomes
                // false after B. B is removed from loggedInDomains, A stays, and the user is sent
                // to the login view.
                success = success && loggedIn;

                if(loggedIn && !MainActivity.loggedInDomains.contains(session.getDomain()))
                    MainActivity.loggedInDomains.add(session.getDomain());

                Log.d("SESSION_MANAGER", "Validating user " + user_id + " in " + session.getDomain() +
                                        ": " + (loggedIn ? "ONLINE" : "OFFLINE"));
            }
            // With no SessionManager instances the loop never runs, so this turns the initial true
            // into false.
            success = success && SessionManager.getAllInstances().size() > 0;
        } else {
            SessionManager session = SessionManager.getInstance(domain);

            final SharedPreferences prefs = parent.getSharedPreferences(session.getDomain() +
                                                                            "_session",
                                                                        Context.MODE_PRIVATE);
            final int user_id = prefs.getInt("user-id", -1);

            success = session.validateSession(user_id);
            // The contains check keeps a domain from being added twice.
            if(success && !MainActivity.loggedInDomains.contains(session.getDomain()))
                MainActivity.loggedInDomains.add(session.getDomain());
            else if(!success)
                MainActivity.loggedInDomains.remove(session.getDomain());

            Log.d("SESSION_MANAGER", "Validating user " + user_id + " in " + session.getDomain() +
                                     ": " + (success ? "ONLINE" : "OFFLINE"));
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        TaskManager.removeTask(TASK_TYPE, this);
        // Any failure, including one failed domain in the null-domain case, sends the user to the
        // login view with the same arguments.
        if (success)
            parent.changeMainFragment(newView, force, arguments);
        else
            parent.changeMainFragment(GUI.VIEW_LOGIN, arguments);
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
    }

}
