/*
 * Handles login, session checks, logout and the recent-notifications list against per-domain
 * endpoints, with one shared instance per valid domain. getInstance builds instances lazily, and
 * the constructor accepts only non-empty domains listed in entryPoints. An unknown domain
 * therefore throws before anything is cached. validateLogin returns the user id from the server,
 * and the other calls send such an id with the Firebase token. Success means HTTP 200 or, for the
 * notification list, a JSON array body.
 */
package com.bribevia.zunalert.api;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.NotificationListEntry;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionManager {
    /**
     * Holds the same endpoint table and property overrides as QueryApiAction, and also defines
     * which domains the constructor accepts.
     */
    protected static final Map<String, String> entryPoints = new HashMap<>();
    static {
        entryPoints.put("zunisos", System.getProperty("entrypoint.zunisos", "https://www.alerts-one.example/notificaciones/api.php"));
        entryPoints.put("zuntrack", System.getProperty("entrypoint.zuntrack", "https://www.alerts-two.example/notificaciones/api.php"));
    }

    private final static Map<String, SessionManager> instances;
    static {
        instances = new HashMap<>();
    }

    public static synchronized SessionManager getDefaultInstance() {
        return getInstance(MainActivity.getCurrentDomain());
    }

    public static synchronized SessionManager getInstance(String domain) {
        if (!instances.containsKey(domain)) {
            instances.put(domain, new SessionManager(domain));
        }
        return instances.get(domain);
    }

    /**
     * Creates or reuses an instance for every key in entryPoints; HashMap iteration gives no fixed
     * order.
     */
    public static synchronized List<SessionManager> getAllInstances() {
        List<SessionManager> list = new ArrayList<>();

        for (String domain : entryPoints.keySet()) {
            list.add(getInstance(domain));
        }

        return list;
    }

    private final String domain;
    private SessionManager(String domain) {
        // A null domain fails with NullPointerException here, before either check.
        if (domain.isEmpty()) {
            throw new InvalidParameterException("A non empty domain must be provided.");
        }
        if (!entryPoints.containsKey(domain)) {
            throw new InvalidParameterException("Invalid domain provided: " + domain);
        }

        this.domain = domain;
    }

    /**
     * Returns the user id from the reply, or -1 when SHA-512 is unavailable, the request fails or
     * the status is not 200. The password is hashed using the platform default charset and sent as
     * 128 lowercase hex characters instead of in plain form.
     */
    public int validateLogin(String user, String password) {
        String hash;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(password.getBytes());
            byte[] digest = md.digest();
            hash = bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return -1;
        }

        RequestParams request = new RequestParams()
                .add("action", "login")
                .add("user", user)
                .add("password", hash)
                .add("token", FirebaseInstanceId.getInstance().getToken());

        Response response = Request.post(entryPoints.get(domain), request);
        if (response != null && response.responseCode == 200) {
            String uid = response.body;
            Log.d("VALIDATION", uid);
            // trim removes the newline that Request.post appends. A body that is not an integer
            // throws NumberFormatException to the caller.
            return Integer.parseInt(uid.trim());
        }

        return -1;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * True only when the server answers 200 for this user and token; the body is ignored.
     */
    public boolean validateSession(int userId) {
        boolean isValidated = false;
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "validate")
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            Response response = Request.post(entryPoints.get(domain), request);
            if (response != null && response.responseCode == 200) {
                isValidated = true;
            }
        }
        return isValidated;
    }

    /**
     * The logout reply is not read and nothing is returned.
     */
    public void clearSession(int userId) {
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "logout")
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            Request.post(entryPoints.get(domain), request);
        }
    }

    /**
     * Comprueba el servidor en busca de posibles modificaciones de estado recientemente almacenadas
     * @param userId    Identificador del usuario a comprobar
     * @param nid       Identificador de la última notificación o null para forzar la obtención de todas las recientes
     */
    public ArrayList<NotificationListEntry> getRecentNotifications(int userId, String nid) {
        Log.d("RECENT_CHANGES", "Checking for user " + userId);
        ArrayList<NotificationListEntry> notificationList = new ArrayList<>();
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "list")
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            // An empty nid is also left out of the body, since toQueryString skips empty values.
            if (nid != null) {
                request.add("nid", nid);
            }

            Response response = Request.post(entryPoints.get(domain), request);
            if (response != null) {
                try {
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        notificationList.add(NotificationListEntry.unserialize(entries.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // JSON errors are logged at debug level and the entries read so far are
                    // returned.
                    Log.d("RECENT_CHANGES", Log.getStackTraceString(e));
                }
            }
        }

        return notificationList;
    }

    final private static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte is masked to 0..255 to undo sign extension, then split into high and low nibbles.
     * For example, byte -1 becomes 255 and then ff, and byte 10 becomes 0a, so the 64-byte SHA-512
     * digest yields 128 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
