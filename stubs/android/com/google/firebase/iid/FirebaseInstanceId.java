// Stand-in for Firebase's instance id: tokens are issued by Google's servers, which this host
// can't reach, so no token is issued here (getToken returns null and RequestParams drops it).
package com.google.firebase.iid;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
