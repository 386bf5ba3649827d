// Stand-in for Firebase Cloud Messaging's service: pushes come from Google's servers through
// Google Play services, which this host lacks. A host delivers a push by calling
// onMessageReceived on the service it created.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
