/*
 * Handles incoming Firebase Cloud Messaging data messages and decides from the user's preferences
 * whether to display them. The payload's product and category build two preference keys. A
 * Notification is built and shown only when the product key and, if a category is present, the
 * category key are enabled, with missing preferences counting as enabled. An app broadcast follows
 * for every non-null payload, whether or not anything was shown.
 */
package com.bribevia.zunalert;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Load default preference values
        PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.pref_zunisos, false);

        Map<String, String> data = remoteMessage.getData();
        if(remoteMessage.getData() != null) {
            // A missing product falls back to "generic", and a missing category leaves group null
            // so only the product switch applies; for example, no product and category "x" give
            // the keys "generic_enable_notifications" and "generic_enable_notification_x".
            String product = data.containsKey("product") ? data.get("product") : "generic";
            String group = data.containsKey("category") ? data.get("category") : null;

            String productKey = product + "_enable_notifications";
            String groupKey = group != null ? product + "_enable_notification_" + group : null;
            Log.d("DBG_NOTIFICATION", "Product key ("+productKey+") enabled: " + (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(productKey, true) ? "ON" : "OFF"));
            Log.d("DBG_NOTIFICATION", "Category key ("+groupKey+") enabled: " + (groupKey != null && !PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(groupKey, true) ? "OFF" : "ON"));
            if(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(productKey, true)
                && (groupKey == null || PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(groupKey, true))) {
                // The category key becomes the channel, which Notification turns into "default"
                // when null; a missing or non-numeric notification_id becomes id 101.
                Notification myNot = new Notification(this.getApplicationContext())
                        .setId(data.get("notification_id"))
                        .setChannel(groupKey)
                        .setTag("barco-fuera-de-zona")
                        .setTitle(data.get("title"))
                        .setContent(data.get("body"))
                        .setColor(data.get("color"))
                        .setIcon(data.get("icon"))
                        .setProduct(product)
                        .setGroup(group);
                myNot.show();
            }
            // Sent even when the preferences blocked the notification.
            this.getBaseContext().sendBroadcast(new Intent("com.bribevia.zunalert.onNotificationReceived"));
        } else {
            Log.d("DBG_NOTIFICATION","Empty data object received");
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
