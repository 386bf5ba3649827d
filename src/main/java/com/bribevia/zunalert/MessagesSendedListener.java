/*
 * Reports a sent message with its vessel id, text, send date, vessel and sender.
 */
package com.bribevia.zunalert;

public interface MessagesSendedListener
{
    void onMessageSend(int id_isn_imei, String message, String send_date
            , int id_vessel, String sender);
}
