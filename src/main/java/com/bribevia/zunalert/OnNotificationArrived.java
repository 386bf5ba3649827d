/*
 * Parameterless callback that Notification.show invokes for each new-message notification.
 */
package com.bribevia.zunalert;

public interface OnNotificationArrived
{
    void onNotificationArrived();
}
