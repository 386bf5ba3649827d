/*
 * Logs out of every domain in MainActivity.loggedInDomains, with one task per domain started by
 * clearAllSessions. Each task clears the server session using the saved user id, deletes that
 * domain's stored user id and email, and removes its domain from loggedInDomains. The task that
 * brings TaskManager's count for TASK_TYPE to zero also clears the open-session keys and restarts
 * MainActivity as a fresh task.
 */
package com.bribevia.zunalert.async;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.SessionManager;

public class UserLogoutTask extends AsyncTask<Void, Void, Void> {

    public static final String TASK_TYPE = "zunalert_logout";

    private final MainActivity parent;
    private final String domain;

    public static void clearAllSessions(final MainActivity parent) {
        for (String domain : MainActivity.loggedInDomains)
            new UserLogoutTask(domain, parent).execute();
    }

    /**
     * The constructor is private, so tasks are created only through clearAllSessions.
     */
    private UserLogoutTask(String domain, MainActivity parent) {
        TaskManager.addTask(TASK_TYPE, this);
        this.parent = parent;
        this.domain = domain;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final SharedPreferences prefs = parent.getSharedPreferences(domain +
                "_session", Context.MODE_PRIVATE);

        // A domain with no saved id passes -1 to clearSession.
        final int user_id = prefs.getInt("user-id", -1);
        Log.d("SESSION_MANAGER", "Clearing the session data for " + user_id + " in " + domain);

        // Uses this domain's own SessionManager instance rather than the default one.
        SessionManager.getInstance(domain).clearSession(user_id);

        prefs.edit().remove("user-id")
                    .remove("user-email").apply();

        parent.getSharedPreferences("open_sessions", Context.MODE_PRIVATE)
              .edit().clear().apply();

        // Logged after apply(), which updates the in-memory preferences at once, so this reads -1.
        Log.d("SESSION_MANAGER", "Final user id for " + domain + ": " +
                                 prefs.getInt("user-id", -1));
        return null;
    }

    @Override
    protected void onPostExecute(final Void params) {
        TaskManager.removeTask(TASK_TYPE, this);

        MainActivity.loggedInDomains.remove(domain);

        // Only the last logout task to finish restarts the activity, so MainActivity opens once no
        // matter how many domains were logged in.
        if(TaskManager.count(TASK_TYPE) == 0) {
            if (parent != null) {
                parent.getSharedPreferences("open_sessions", Context.MODE_PRIVATE)
                        .edit().remove("logged-in-domains")
                               .remove("current_session").apply();
            }

            // load default activity!
            final Intent main = new Intent(parent, MainActivity.class);
            // NEW_TASK with CLEAR_TASK makes the new MainActivity the root of a fresh task.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parent.startActivity(main);
        }
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
    }

}
