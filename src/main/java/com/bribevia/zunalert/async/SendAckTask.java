/*
 * Sends an acknowledgement for one isn on behalf of a user, in the background. The task stays
 * registered in TaskManager from construction until it finishes or is cancelled. The Boolean that
 * QueryApiAction returns reaches onPostExecute, which only unregisters the task.
 */
package com.bribevia.zunalert.async;

import android.os.AsyncTask;

import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;

public class SendAckTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TASK_TYPE = "zunalert_send_ack_task";

    private final int userId;
    private final String isn;

    private final SessionManager session;

    public SendAckTask(int userId, String isn) {
        TaskManager.addTask(TASK_TYPE, this);
        session = SessionManager.getDefaultInstance();
        this.userId = userId;
        this.isn = isn;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return QueryApiAction.getDefaultInstance().sendAck(userId, isn);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        TaskManager.removeTask(TASK_TYPE, this);
    }

    @Override
    protected void onCancelled() {
        TaskManager.removeTask(TASK_TYPE, this);
    }

}
