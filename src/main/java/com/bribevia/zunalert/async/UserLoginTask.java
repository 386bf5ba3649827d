/*
 * Checks an email and password against one domain's SessionManager in the background. Once every
 * login task has finished, it either opens MainActivity or flags the password field. Several tasks
 * can run at once, each with its own SessionManager, and they share TaskManager's count for
 * TASK_TYPE and the static MainActivity.loggedInDomains. Each accepted login also writes its user
 * id and email to that domain's session preferences, and whichever task finishes last decides the
 * outcome.
 */
package com.bribevia.zunalert.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.views.LoginFragment;

public class UserLoginTask extends AsyncTask<String, Void, Integer> {

    public static final String TASK_TYPE = "zunalert_login";

    private final SessionManager session;
    private final LoginFragment  parent;

    /**
     * Kept from doInBackground so that onPostExecute can save it beside the user id.
     */
    private String email;

    public UserLoginTask(SessionManager session, LoginFragment parent) {
        TaskManager.addTask(TASK_TYPE, this);
        this.session = session;
        this.parent = parent;
    }

    @Override
    protected Integer doInBackground(final String... params) {
        // Expects exactly two arguments, email then password. Any other count skips the server and
        // returns -1, the same value as a rejected login.
        if (params.length == 2) {
            email = params[0];
            return session.validateLogin(params[0], params[1]);
        }
        return -1;
    }

    @Override
    protected void onPostExecute(final Integer user_id) {
        TaskManager.removeTask(TASK_TYPE, this);

        // The progress indicator stays visible while other login tasks are still registered. The
        // task removes itself first so that the last one sees a count of zero.
        if(TaskManager.count(TASK_TYPE) == 0)
            parent.showProgress(false);

        // -1 marks a rejected login; any other value is the user id.
        if(user_id != -1) {
            MainActivity.loggedInDomains.add(session.getDomain());

            final Activity activity = parent.getActivity();
            if (activity != null)
                activity.getSharedPreferences(session.getDomain() + "_session",
                                              Context.MODE_PRIVATE)
                        .edit().putInt("user-id", user_id)
                        .putString("user-email", email)
                        .apply();
        }

        // Counts domains in loggedInDomains, including those added by earlier tasks. One accepted
        // domain is enough for success. A fragment detached meanwhile can neither start MainActivity
        // nor show the error, so nothing more happens.
        if (TaskManager.count(TASK_TYPE) == 0 && parent.getContext() != null) {
            // successful if at least one domain accepted us!
            if (MainActivity.loggedInDomains.size() > 0) {
                Log.d("SESSION_MANAGER", "Successfully logged into " +
                                        MainActivity.loggedInDomains.size() + " domains.");

                final Context context = parent.getContext();
                if(context != null)
                    context.getSharedPreferences("open_sessions", Context.MODE_PRIVATE)
                            .edit()
                                      .putStringSet("logged-in-domains",
                                                    MainActivity.loggedInDomains)
                                      .apply();

                // load default activity!
                final Intent main = new Intent(parent.getContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a fresh
                // task, so Back does not return to the login screen.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                parent.startActivity(main);
            } else {
                // could not log into any domain
                parent.mPasswordView.setError(parent.getString(R.string.error_incorrect_password));
                parent.mPasswordView.requestFocus();
            }
        }
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);

        // Hides the progress indicator only when this was the last login task, as in
        // onPostExecute.
        if(TaskManager.count(TASK_TYPE) == 0)
            parent.showProgress(false);
    }

}
