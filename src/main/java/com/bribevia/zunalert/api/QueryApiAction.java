/*
 * Builds and sends the app's query and update calls to a per-domain HTTP endpoint, and turns the
 * JSON replies into lists, maps or success flags. Each public method fills a RequestParams with an
 * action, a list or set name, the user id, the Firebase token and its own fields. It then posts
 * that through Request.post to the URL that entryPoints holds for this instance's domain. Finally
 * it either parses response.body as a JSON array or checks for HTTP 200. Every method skips the
 * request and returns an empty result or false when userId is not positive. JSONException while
 * parsing is logged, not thrown, so a caller may get a partial list.
 */
package com.bribevia.zunalert.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.data.EEZRegionData;
import com.bribevia.zunalert.data.ParcelableMessageEntry;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.data.VesselData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permite realizar llamadas a la API para obtener datos de diversas fuentes.
 * La clase gestiona las distintas peticiones necesarias.
 */
public class QueryApiAction {
    /**
     * Maps each supported domain key to its endpoint URL. A JVM system property named
     * entrypoint.zunisos or entrypoint.zuntrack overrides the built-in default, and is read once
     * when the class loads.
     */
    protected static final Map<String, String> entryPoints = new HashMap<>();
    static {
        entryPoints.put("zunisos", System.getProperty("entrypoint.zunisos", "https://www.alerts-one.example/notificaciones/api.php"));
        entryPoints.put("zuntrack", System.getProperty("entrypoint.zuntrack", "https://www.alerts-two.example/notificaciones/api.php"));
    }

    /**
     * Holds one cached instance per domain string, created on first request. No code here removes
     * entries, and access goes through the synchronized factory methods.
     */
    private final static Map<String, QueryApiAction> instances;
    static {
        instances = new HashMap<>();
    }

    /**
     * Resolves the domain from MainActivity.getCurrentDomain at each call, so after the current
     * domain changes this returns a different cached instance.
     */
    public static synchronized QueryApiAction getDefaultInstance() {
        return getInstance(MainActivity.getCurrentDomain());
    }

    /**
     * Synchronized so that two threads asking for the same new domain share one instance instead
     * of each creating its own. Keys are matched by String equality.
     */
    public static synchronized QueryApiAction getInstance(String domain) {
        if (!instances.containsKey(domain)) {
            instances.put(domain, new QueryApiAction(domain));
        }
        return instances.get(domain);
    }

    private final String domain;
    private QueryApiAction(String domain) {
        this.domain = domain;
    }

    /**
     * Fetches messages for one user and buoy within an optional date window. A non-empty dateFrom
     * or dateTo must have at least eight characters, since both are cut to their first eight.
     * fullDate must be non-null whenever dateFrom is non-empty, because it is unboxed there.
     * Unless both ids are positive, no request is made and the list is empty.
     */
    public ArrayList<ParcelableMessageEntry> getMessagesBuoy(int userId, int buoyId, String dateFrom, String dateTo, int maxMessages, Boolean fullDate) {
        Log.d("API_REQUEST_P", domain + ": Iniciando petición para usuario " + userId);

        ArrayList<ParcelableMessageEntry> messages = new ArrayList<>();
        // Defaults to the day-rounded field name; only the exact-start branch below swaps it.
        String dateField = "fecha-desde";
        if (dateFrom != null && !dateFrom.isEmpty()) {
            if (fullDate) {
                // With fullDate the start value is sent exactly as given, under a separate field
                // name.
                dateField = "fecha-desde-exacta";
            }
            else {
                // Keeps the first eight characters and zeroes the rest, e.g. abcdefgh103000
                // becomes abcdefgh000000. A shorter string throws StringIndexOutOfBoundsException
                // here.
                dateFrom = dateFrom.substring(0, 8) + "000000";
            }
        }
        else {
            // A null start becomes empty, and toQueryString drops empty values, so no start field
            // is sent at all.
            dateFrom = "";
        }
        if (dateTo == null || dateTo.isEmpty()) {
            dateTo = "";
        }
        else {
            // The end is widened the same way but always with 235959, whatever fullDate says, e.g.
            // abcdefgh103000 becomes abcdefgh235959.
            dateTo = dateTo.substring(0, 8) + "235959";
        }

        if (userId > 0 && buoyId > 0) {
            // Parameters go into the body in this order, after the os and appversion entries that
            // RequestParams adds first. A null Firebase token is left out of the body by
            // toQueryString.
            RequestParams request = new RequestParams()
                    .add("action", "query")
                    .add("list", "messages")
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken())
                    .add("isn-imei-id", String.valueOf(buoyId))
                    .add(dateField, dateFrom)
                    .add("fecha-hasta", dateTo)
                    .add("num-msg", String.valueOf(maxMessages));

            // The encoded body is only logged here. An encoding failure is logged and does not
            // stop the request.
            try {
                Log.d("API_REQUEST_P", domain + ": " + request.toQueryString("UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                Log.d("API_REQUEST_P", Log.getStackTraceString(e));
            }

            // Request.post encodes the same parameters itself, so this call does not depend on the
            // logging above.
            Response response = Request.post(entryPoints.get(domain), request);
            Log.d("API_RESPONSE_P", domain + ": " + (response != null ? response.body : "-null-"));
            // A null response, from a malformed URL or a connection that could not be opened,
            // leaves the list empty.
            if (response != null) {
                try {
                    // The body must be a JSON array. A JSONException on any element stops the loop
                    // but keeps the entries already added, so the list can be partial.
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        messages.add(ParcelableMessageEntry.unserialize(entries.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Log.e("ACTION=QUERY", Log.getStackTraceString(e));
                }
            }
        }

        Log.d("API_REQUEST_P", domain + ": Terminando petición para usuario " + userId);
        return messages;
    }

    /**
     * Fetches current positions for a user. It needs only a positive userId and sends no further
     * filters.
     */
    public ArrayList<VesselData> getVesselPositions(int userId) {
        Log.d("API_REQUEST_P", domain + ": Iniciando petición para usuario " + userId);

        ArrayList<VesselData> positionList = new ArrayList<>();

        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "query")
                    .add("list", "vessel-positions")
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            try {
                Log.d("API_REQUEST_P", domain + ": " + request.toQueryString("UTF-8"));
            }
            catch (java.io.UnsupportedEncodingException e) {
                Log.d("API_REQUEST_P", Log.getStackTraceString(e));
            }

            Response response = Request.post(entryPoints.get(domain), request);

            Log.d("API_RESPONSE_P", domain + ": " + (response != null ? response.body : "-null-"));

            if (response != null) {
                try {
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        // Passes false as the second argument, where getVesselTrace passes true
                        // for its entries.
                        positionList.add(VesselData.unserialize(entries.getJSONObject(i), false));
                    }
                } catch (JSONException e) {
                    Log.e("ACTION=QUERY", Log.getStackTraceString(e));
                }
            }
        }

        Log.d("API_REQUEST_P", domain + ": Terminando petición para usuario " + userId);

        return positionList;
    }

    /**
     * Fetches trace points. isn, entityId and imeiId are each optional filters added only when
     * set, so with none of them only the user and token go out.
     */
    public ArrayList<VesselData> getVesselTrace(int userId, int imeiId, String isn, int entityId) {
        Log.d("API_REQUEST_T", domain + ": Iniciando petición para usuario " + userId);

        ArrayList<VesselData> positionList = new ArrayList<>();

        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "query")
                    .add("list", "vessel-trace")
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            // A null or empty isn is skipped here; an empty one would be dropped by toQueryString
            // anyway.
            if (isn != null && !isn.isEmpty()) {
                request.add("isn", isn);
            }
            // Ids of zero or less count as not given and are left out, here and for imeiId below.
            if (entityId > 0) {
                request.add("vessel", String.valueOf(entityId));
            }
            if (imeiId > 0) {
                request.add("isn-imei-id", String.valueOf(imeiId));
            }


            try {
                Log.d("API_REQUEST_T", domain + ":" + request.toQueryString("UTF-8"));
            }
            catch (java.io.UnsupportedEncodingException e) {
                Log.d("API_REQUEST_T", Log.getStackTraceString(e));
            }


            Response response = Request.post(entryPoints.get(domain), request);

            Log.d("API_RESPONSE_T", response != null ? response.body : "null");

            if (response != null) {
                try {
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        positionList.add(VesselData.unserialize(entries.getJSONObject(i), true));
                    }
                } catch (JSONException e) {
                    Log.e("ACTION=QUERY", Log.getStackTraceString(e));
                }
            }
        }

        Log.d("API_REQUEST_T", domain + ": Terminando petición para usuario " + userId);

        return positionList;
    }

    /**
     * Obtiene la lista de registros de todos los tipos de dispositivo.
     * @param userId    Identificador del usuario a comprobar
     */
    public ArrayList<ParcelableVesselEntry> getVesselList(int userId) {
        // A null type means no type filter.
        return getVesselList(userId, null);
    }

    /**
     * Obtiene la lista de registros de dispositivos y barcos para obtener su visibilidad o estado.
     * @param userId    Identificador del usuario a comprobar
     * @param type      Tipo de dispositivo, null para obtener todos
     */
    public ArrayList<ParcelableVesselEntry> getVesselList(int userId, String type) {
        // An empty result can mean no devices, a skipped request, a failed connection or a parse
        // error at the first entry.
        ArrayList<ParcelableVesselEntry> vesselList = new ArrayList<>();
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "query")
                    .add("list", "devices")
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            // Only a non-null type is sent; an empty string would also be dropped when the body is
            // encoded.
            if (type != null) {
                request.add("type", type);
            }

            // Unlike the methods above, this one logs neither the request nor the response.
            Response response = Request.post(entryPoints.get(domain), request);

            if (response != null) {
                try {
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        // nombre_barco and alertas are read without a has() check, so an entry
                        // lacking either throws JSONException and ends parsing with earlier
                        // entries kept. Every other field falls back to a default: -1 for
                        // estado_sos, estado_ack and id_isn_imei, 0 for id and the three message
                        // counters, null for fecha, and empty strings for isn and
                        // fecha_ult_descarga.
                        ParcelableVesselEntry vesselEntry = new ParcelableVesselEntry(
                                (entry.has("id") ? entry.getInt("id") : 0),
                                entry.has("isn") ? entry.getString("isn") : "",
                                entry.getString("nombre_barco"),
                                entry.getInt("alertas"),
                                (entry.has("fecha") ? entry.getString("fecha") : null),
                                (entry.has("estado_sos") ? entry.getInt("estado_sos") : -1),
                                (entry.has("estado_ack") ? entry.getInt("estado_ack") : -1),
                                (entry.has("id_isn_imei") ? entry.getInt("id_isn_imei") : -1),
                                (entry.has("gestion_mensajes") ? entry.getInt("gestion_mensajes") : 0),
                                (entry.has("num_mensajes_disponibles") ? entry.getInt("num_mensajes_disponibles") : 0),
                                (entry.has("num_mensajes_sin_leer") ? entry.getInt("num_mensajes_sin_leer") : 0),
                                (entry.has("fecha_ult_descarga") ? entry.getString("fecha_ult_descarga") : "")
                        );

                        vesselList.add(vesselEntry);
                    }
                } catch (JSONException e) {
                    Log.e("ACTION=QUERY", Log.getStackTraceString(e));
                }
            }
        }

        return vesselList;
    }

    /**
     * Obtiene la lista de nombres de archivo para la descarga de datos sobre zonas EEZ.
     * @param userId    Identificador del usuario a comprobar
     * @param product   Identificador del barco para descargar sus datos
     */
    public ArrayList<String> getEEZFilesData(int userId, String product) {
        // product is sent as given and is omitted from the body if it is null or empty.
        ArrayList<String> EEZFiles = new ArrayList<>();
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "query")
                    .add("list", "eez-files")
                    .add("product", product)
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            Response response = Request.post(entryPoints.get(domain), request);

            if (response != null) {
                try {
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        // getString on each index expects the array to hold file names directly
                        // rather than objects.
                        EEZFiles.add(entries.getString(i));
                    }
                } catch (JSONException e) {
                    Log.e("ACTION=QUERY", Log.getStackTraceString(e));
                }
            }
        }

        return EEZFiles;
    }


    /**
     * Obtiene la lista de datos para cada zona EEZ de un dispositivo concreto.
     * @param userId    Identificador del usuario a comprobar
     * @param vesselId  Identificador del barco para descargar sus datos
     */
    public ArrayList<EEZRegionData> getEEZRegionData(int userId, int vesselId) {
        // vesselId is not checked, so zero or a negative id is still sent; only userId gates the
        // request.
        ArrayList<EEZRegionData> EEZRegions = new ArrayList<>();
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "query")
                    .add("list", "eez")
                    .add("vessel", String.valueOf(vesselId))
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            Response response = Request.post(entryPoints.get(domain), request);

            if (response != null) {
                try {
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        // Each element must be an object; it is handed to
                        // EEZRegionData.unserialize.
                        EEZRegions.add(EEZRegionData.unserialize(entries.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Log.e("ACTION=QUERY", Log.getStackTraceString(e));
                }
            }
        }

        return EEZRegions;
    }

    /**
     * Actualiza el estado de un grupo de zonas de notificación EEZ de los dispositivos indicados
     * @param userId    Identificador del usuario a comprobar
     * @param vessels   Lista de vehículos a los que se desea actualizar la información
     * @param entryId   Identificador de la región a actualizar
     * @param isAllowed Estado al que se desea actualizar la región
     */
    public boolean setEEZRegionData(int userId, List<Integer> vessels, int entryId, boolean isAllowed) {
        // Returns true only for an HTTP 200 reply; the body is not read.
        boolean isValidated = false;
        if (userId > 0) {
            // Vessel ids are joined with semicolons and the sign of values carries the state. For
            // example, vessels [3, 7], entryId 12 and isAllowed false give vessel=3;7 and
            // values=-12 before encoding. An empty vessels list yields an empty string and no
            // vessel field.
            RequestParams request = new RequestParams()
                    .add("action", "update")
                    .add("set", "eez-allowed")
                    .add("vessel", TextUtils.join(";", vessels))
                    .add("values", (isAllowed ? "" : "-") + String.valueOf(entryId))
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
     * Envía acuse de recibo al servidor
     * @param userId    Identificador del usuario a comprobar
     * @param entryId    Identificador de la alerta a confirmar
     */
    public boolean sendAck(int userId, String entryId) {
        // The alert id is sent under the isn key. Success means only that the server answered 200.
        boolean isValidated = false;
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "update")
                    .add("set", "ack")
                    .add("isn", entryId)
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            Response response = Request.post(entryPoints.get(domain), request);
            if (response != null && response.responseCode == 200) {
                isValidated = true;
            }
        }
        return isValidated;
    }


    public boolean sendMessage(int userId, int buoyId, String message) {
        Log.d("API_REQUEST_P", domain + ": Iniciando petición para usuario " + userId);

        boolean isValidated = false;
        // message must be non-null, since its length is read. An empty message returns false with
        // no request.
        if (userId > 0 && buoyId > 0 && message.length() > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "update")
                    .add("set", "new-message")
                    .add("isn-imei-id", String.valueOf(buoyId))
                    .add("uid", String.valueOf(userId))
                    .add("message", message)
                    .add("update-date", "true")
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            try {
                Log.d("API_REQUEST_P", domain + ": " + request.toQueryString("UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                Log.d("API_REQUEST_P", Log.getStackTraceString(e));
            }

            Response response = Request.post(entryPoints.get(domain), request);

            Log.d("API_RESPONSE_P", domain + ": " + (response != null ? response.body : "-null-"));

            // Success is judged by the status code alone; the logged body is not parsed.
            if (response != null && response.responseCode == 200) {
                isValidated = true;
            }
        }
        return isValidated;
    }

    /**
     * Obtiene la lista de datos de configuración de cada tipo de notificación
     * @param userId    Identificador del usuario a comprobar
     * @param vesselId  Objeto de configuración a obtener
     */
    public HashMap<String, Boolean> getNotificationStateData(int userId, int vesselId) {
        // Maps each returned key to its enabled flag, and if a key repeats the later element wins.
        // An element missing key or enabled ends parsing with the earlier pairs kept.
        HashMap<String, Boolean> configs = new HashMap<>();
        if (userId > 0) {
            RequestParams request = new RequestParams()
                    .add("action", "query")
                    .add("list", "notification-settings")
                    .add("vessel", String.valueOf(vesselId))
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            Response response = Request.post(entryPoints.get(domain), request);

            if (response != null) {
                try {
                    JSONArray entries = new JSONArray(response.body);
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject data = entries.getJSONObject(i);
                        configs.put(data.getString("key"), data.getBoolean("enabled"));
                    }
                } catch (JSONException e) {
                    Log.e("ACTION=QUERY", Log.getStackTraceString(e));
                }
            }
        }

        return configs;
    }

    /**
     * Actualiza el estado de una notificación de los dispositivos indicados
     * @param userId    Identificador del usuario a comprobar
     * @param vessels    Lista de vehículos a los que se desea actualizar la información
     * @param keyId     Identificador de la notificación a actualizar
     * @param isEnabled Estado al que se desea actualizar la notificación
     */
    public boolean setNotificationStateData(int userId, List<Integer> vessels, int keyId, boolean isEnabled) {
        // Logs the intended change before the userId check, so it appears even when no request is
        // sent.
        Log.d("NOTIFICATION_STATE", "Actualizando notificación " + keyId + " para los barcos (" + TextUtils.join(", ", vessels) + ") a " + (isEnabled ? "true" : "false"));

        boolean isValidated = false;
        if (userId > 0) {
            // Encoded like setEEZRegionData: semicolon-joined vessel ids and a leading minus on
            // keyId to disable, e.g. keyId 5 with isEnabled false gives values=-5.
            RequestParams request = new RequestParams()
                    .add("action", "update")
                    .add("set", "notification-enabled")
                    .add("vessel", TextUtils.join(";", vessels))
                    .add("values", (isEnabled ? "" : "-") + String.valueOf(keyId))
                    .add("uid", String.valueOf(userId))
                    .add("token", FirebaseInstanceId.getInstance().getToken());

            Response response = Request.post(entryPoints.get(domain), request);


            // The parameters are logged only after the post has returned; this has no effect on
            // the result.
            try {
                Log.d("NOTIFICATION_STATE", "Params: " + request.toQueryString("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (response != null && response.responseCode == 200) {
                isValidated = true;
            }
        }
        return isValidated;
    }
}
