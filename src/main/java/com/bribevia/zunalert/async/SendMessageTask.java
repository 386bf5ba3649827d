/*
 * Posts a text message for a device through QueryApiAction off the UI thread. When the server
 * accepts it, the task reports the message to a MessagesSendedListener along with the current date
 * and the sender's id and email. The task stays registered in TaskManager from construction until
 * onPostExecute or onCancelled.
 */
package com.bribevia.zunalert.async;

import android.os.AsyncTask;

import com.bribevia.zunalert.CalendarUtils;
import com.bribevia.zunalert.MessagesSendedListener;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;

public class SendMessageTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TASK_TYPE = "zunalert_send_message_task";

    private final int     userId;
    private final String  userEmail;
    private final int     id_isn_imei;
    private final String  message;

    private final SessionManager session;

    private MessagesSendedListener mListener;

    public SendMessageTask(int id_user, String user_email, int id_isn_imei, String message, MessagesSendedListener parent) {
        TaskManager.addTask(TASK_TYPE, this);
        session = SessionManager.getDefaultInstance();
        this.userId = id_user;
        this.userEmail = user_email;
        this.id_isn_imei = id_isn_imei;
        this.message = message;
        this.mListener = parent;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean sended = QueryApiAction.getDefaultInstance().sendMessage(userId, id_isn_imei, message);
        // On failure the listener hears nothing. The returned Boolean is the only trace of the
        // outcome, and onPostExecute does not use it.
        if(sended){
            // The date is stamped on the client at the moment the send succeeds, not taken from
            // the server.
            String messageDate = CalendarUtils.currentDateToString();
            mListener.onMessageSend(id_isn_imei, message, messageDate, userId, userEmail);
        }

        return sended;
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
