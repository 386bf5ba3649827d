// Stand-in for the app's two HTTPS API servers, which can't be had here. It serves both domains
// ("zunisos" and "zuntrack") on loopback from the seed data in stubs/data, and every answer is
// computed from its in-memory state and the request.
package com.bribevia.zunalert.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's two form-POST JSON APIs and the EEZ KML files over loopback HTTP, from
 * in-memory state built out of seed.json. handle routes each exchange: API paths are decoded by
 * decodeForm and passed to api, which logs the parameters, picks the domain's state and dispatches
 * on "action" to login, validate, logout, list, query or update; /eez/ paths are served from disk
 * by eezFile. Any step rejects a request by throwing Fail, which handle turns into a plain-text
 * reply with that status. The state and the log are read and changed only inside synchronized
 * methods (api, reset, requests), so the four worker threads take turns on one lock. Seed times
 * are relative and recomputed from the current second on each load, so reset both restores the
 * state and refreshes every date.
 */
public final class ApiServer {
    /** The app's date format, always in UTC. */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    /**
     * Only these two names reach api, and group 1 is the key into domains, so the domains lookup
     * there always finds a Domain.
     */
    private static final Pattern API_PATH = Pattern.compile("/(zunisos|zuntrack)/api\\.php");
    /**
     * The first character can't be a dot, so "." and ".." fail, and a slash is never allowed, so
     * no subfolder can be named.
     */
    private static final Pattern SAFE_FILE = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    /**
     * Every date in this server has this fixed-width shape, which is why plain string compareTo
     * orders dates in time in notices, messages and unread.
     */
    private static final Pattern DATE14 = Pattern.compile("\\d{14}");
    /** Notification setting keys by the numeric id the app sends; id 6 is not used. */
    private static final String[] SETTING_KEYS = {
            "prohibited_area_fin", "prohibited_area", "velocidad_lenta", "velocidad_lenta_fin",
            "no_transmision", "inicio_transmision", null, "lances", "velocidad_lenta_inicio",
            "prohibited_area_inicio"};

    // ----- State -----

    /** A user of one domain; passwordHash is the lowercase hex SHA-512 of the plaintext. */
    private static final class User { String email, passwordHash; }

    /**
     * rumbo and velocidad are kept as the seed's text; fecha is a DATE string.
     */
    private static final class Point { double lat, lon; String rumbo, velocidad, fecha; }

    /**
     * incoming is false for messages the app posts through new-message, whose sender is the user's
     * email.
     */
    private record Message(String text, String fecha, boolean incoming, String from) {}

    /**
     * id is what the app sends as "vessel", idIsnImei what it sends as "isn-imei-id", and uid is
     * the owning user.
     */
    private static final class Device {
        /**
         * alertas is a bit set: point reports any non-zero value as an alert and bit 64 as SOS.
         */
        int id, uid, idIsnImei, alertas, estadoSos, estadoAck, gestionMensajes;
        /**
         * finContrato and lastDownload are DATE strings, or "" when the seed has none; unread
         * reads "" as never downloaded.
         */
        String kind, isn, name, finContrato, lastDownload;
        Point position;                                                   // may be null
        final List<Point> trace = new ArrayList<>();                      // oldest first
        /**
         * Insertion order is kept, so replies list regions in seed order; an update of an existing
         * id keeps its place and a new id goes last.
         */
        final Map<Integer, Boolean> eez = new LinkedHashMap<>();         // region id -> enabled
        final Map<String, Boolean> settings = new LinkedHashMap<>();     // setting key -> enabled
        final List<Message> messages = new ArrayList<>();
    }

    private static final class Notice {
        String id, parentId, fecha, subject, content, isn;  // parentId null for top-level ones
        /**
         * Taken from the seed, or inherited from the parent notice when the seed gives none.
         */
        int uid;
        Integer vessel;       // null when the seed names no device
        Double lat, lon;      // null when the seed has no coords
        boolean critical;
    }

    /** Everything one domain knows: its users, devices, notifications and EEZ data. */
    private static final class Domain {
        final Map<Integer, User> users = new LinkedHashMap<>();          // uid -> user
        /**
         * uids that logged out; login removes the uid again and validate refuses any uid in here.
         */
        final Set<Integer> loggedOut = new HashSet<>();
        final List<Device> devices = new ArrayList<>();
        final List<Notice> notices = new ArrayList<>();
        /**
         * Bare file names; the eez-files query turns each into a URL on this server with eezUrl.
         */
        final List<String> eezFiles = new ArrayList<>();
        /**
         * Names for the eez query; eez-allowed refuses any region id missing here.
         */
        final Map<Integer, String> regions = new LinkedHashMap<>();      // region id -> name
    }

    /** Ends a request early with the given status and a short plain-text reason. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Sent as the HTTP status by handle, with the message as the body.
         */
        final int status;
        Fail(int status, String reason) { super(reason); this.status = status; }
    }

    /**
     * Status, body and content type of one answer; handle writes all three.
     */
    private record Reply(int status, String body, String type) {
        static Reply text(String body) { return new Reply(200, body, "text/plain; charset=utf-8"); }
        static Reply json(JSONArray a) { return new Reply(200, a.toString(), "application/json; charset=utf-8"); }
    }

    private final Path dataDir;
    private final HttpServer http;
    /**
     * Not final because reset swaps in a whole new map under the lock.
     */
    private Map<String, Domain> domains;
    /**
     * One entry per API POST, added before any check, so rejected requests appear too; non-POSTs
     * and bodies that fail decodeForm never get here.
     */
    private final List<Map<String, String>> log = new ArrayList<>();

    // ----- Public API -----

    /** Loads dataDir/seed.json and starts serving on 127.0.0.1 at a free port. */
    public static ApiServer start(Path dataDir) throws IOException {
        // The constructor loads the seed and binds the port; only start makes the server accept
        // requests.
        ApiServer server = new ApiServer(dataDir);
        server.http.start();
        return server;
    }

    private ApiServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.domains = loadSeed();
        // Port 0 lets the system pick a free port, which port() reads back; backlog 0 means the
        // system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Four threads take requests, but api is synchronized, so actions still run one at a time.
        http.setExecutor(Executors.newFixedThreadPool(4));
        // The root context gets every path, so handle does its own routing and answers 404 for the
        // rest.
        http.createContext("/", this::handle);
    }

    public int port() { return http.getAddress().getPort(); }

    /**
     * The domain is not checked here; only "zunisos" and "zuntrack" match API_PATH, any other
     * gives 404.
     */
    public String url(String domain) { return "http://127.0.0.1:" + port() + "/" + domain + "/api.php"; }

    public String eezUrl(String file) { return "http://127.0.0.1:" + port() + "/eez/" + file; }

    /** Reloads the seed (with times recomputed from now) and clears the request log. */
    public synchronized void reset() {
        // If loading throws, domains and the log are left as they were.
        try {
            domains = loadSeed();
        } catch (IOException e) {
            // reset declares no checked exception, so a failed reload surfaces as an unchecked
            // one.
            throw new IllegalStateException("Cannot reload seed", e);
        }
        log.clear();
    }

    /** A copy of the log: the decoded form parameters of each POST, plus "domain". */
    public synchronized List<Map<String, String>> requests() {
        List<Map<String, String>> copy = new ArrayList<>();
        // Each entry is copied, so a caller can't change the log, and the copy is made under the
        // lock, so a concurrent request can't disturb the loop.
        for (Map<String, String> entry : log) copy.add(new LinkedHashMap<>(entry));
        return copy;
    }

    // ----- HTTP plumbing -----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // getPath gives the decoded path without any query string.
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher api = API_PATH.matcher(path);
            if (api.matches()) {
                if (!method.equals("POST")) throw new Fail(405, "POST only");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Group 1 is the domain name, e.g. "/zuntrack/api.php" gives "zuntrack".
                reply = api(api.group(1), decodeForm(body));
            } else if (path.startsWith("/eez/")) {
                if (!method.equals("GET")) throw new Fail(405, "GET only");
                // "/eez/a.kml" gives "a.kml"; a bare "/eez/" gives "", which SAFE_FILE then turns
                // into a 404.
                reply = eezFile(path.substring("/eez/".length()));
            } else {
                throw new Fail(404, "Not found");
            }
        } catch (Fail f) {
            reply = new Reply(f.status, f.getMessage(), "text/plain; charset=utf-8");
        } catch (Exception e) {
            // Anything else, such as a JSONException or an IOException from reading a file,
            // becomes a 500 naming the exception.
            reply = new Reply(500, "Server error: " + e, "text/plain; charset=utf-8");
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        // HttpExchange takes -1 as "no body"; 0 would mean a chunked body of unknown length, so an
        // empty reply must send -1.
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes an application/x-www-form-urlencoded body; a repeated key keeps its last value. */
    private static Map<String, String> decodeForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        // split drops trailing empty pieces, and an empty middle piece, as in "a=1&&b=2", is
        // skipped below.
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            // Only the first '=' splits: "a=b=c" gives key "a" and value "b=c", and "flag" alone
            // gives key "flag" with value "".
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder turns '+' into a space and throws on a bad escape such as "%zz",
                // which becomes the 400 below.
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "Malformed form body");
            }
        }
        // Insertion order is kept, so log entries list parameters in the order they were sent.
        return params;
    }

    private Reply eezFile(String name) throws IOException {
        // Plain file names only, so nothing outside stubs/data/eez can be read.
        if (!SAFE_FILE.matcher(name).matches()) throw new Fail(404, "No such file");
        Path file = dataDir.resolve("eez").resolve(name);
        // Directories and missing files both get the same 404.
        if (!Files.isRegularFile(file)) throw new Fail(404, "No such file");
        return new Reply(200, Files.readString(file, StandardCharsets.UTF_8),
                "application/vnd.google-earth.kml+xml");
    }

    // ----- Actions -----

    private synchronized Reply api(String domainName, Map<String, String> p) throws JSONException {
        // The map is copied so adding "domain" leaves p untouched; a client parameter named
        // "domain" is overwritten in the log entry.
        Map<String, String> entry = new LinkedHashMap<>(p);
        entry.put("domain", domainName);
        log.add(entry);

        Domain d = domains.get(domainName);
        // A missing action becomes "" and ends in the 400 of the default case.
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "login": {
                // The password parameter must already be the SHA-512 hex, since it is compared
                // with the stored hash, not hashed here.
                String email = required(p, "user"), hash = required(p, "password");
                for (Map.Entry<Integer, User> u : d.users.entrySet()) {
                    // Both are compared ignoring case, so email case and upper- or lower-case hex
                    // digests all match.
                    if (u.getValue().email.equalsIgnoreCase(email)
                            && u.getValue().passwordHash.equalsIgnoreCase(hash)) {
                        d.loggedOut.remove(u.getKey());
                        // The body is the bare uid, e.g. "7", which the other actions take as
                        // "uid".
                        return Reply.text(String.valueOf(u.getKey()));
                    }
                }
                throw new Fail(401, "Wrong user or password");
            }
            case "validate": {
                int uid = uid(d, p);
                if (d.loggedOut.contains(uid)) throw new Fail(401, "Logged out");
                return Reply.text("OK");
            }
            case "logout":
                // uid() has already checked the user; logging out twice only re-adds the same uid
                // to the set.
                d.loggedOut.add(uid(d, p));
                return Reply.text("OK");
            case "list":
                return Reply.json(notices(d, uid(d, p), p.get("nid")));
            case "query":
                return query(d, uid(d, p), p);
            case "update":
                return update(d, uid(d, p), p);
            default:
                throw new Fail(400, "Unknown action: " + action);
        }
    }

    /** Notifications of the user: top level without nid, else the children of nid; newest first. */
    private JSONArray notices(Domain d, int uid, String nid) throws JSONException {
        // An empty nid counts as missing and lists the top-level notices.
        String parent = (nid == null || nid.isEmpty()) ? null : nid;
        List<Notice> picked = new ArrayList<>();
        for (Notice n : d.notices) {
            if (n.uid == uid && (parent == null ? n.parentId == null : parent.equals(n.parentId))) {
                picked.add(n);
            }
        }
        // The fixed-width dates sort in time; the sort is stable, so notices with equal dates keep
        // their seed order.
        picked.sort(Comparator.comparing((Notice n) -> n.fecha).reversed());
        JSONArray out = new JSONArray();
        for (Notice n : picked) {
            // Any notice of the domain naming this one as parent makes it stackable.
            boolean hasChildren = d.notices.stream().anyMatch(c -> n.id.equals(c.parentId));
            JSONObject o = new JSONObject()
                    .put("notification_id", n.id).put("datetime", n.fecha)
                    .put("subject", n.subject).put("content", n.content)
                    .put("stackable", hasChildren).put("critical", n.critical);
            // Optional fields are left out rather than sent as null.
            if (n.isn != null) o.put("isn", n.isn);
            if (n.vessel != null) o.put("vessel", n.vessel.intValue());
            // lat and lon are set together at load, so lon is present whenever lat is.
            if (n.lat != null) o.put("coords", coords(n.lat, n.lon));
            out.put(o);
        }
        return out;
    }

    private Reply query(Domain d, int uid, Map<String, String> p) throws JSONException {
        String list = p.getOrDefault("list", "");
        JSONArray out = new JSONArray();
        switch (list) {
            case "devices": {
                // A missing type means "all"; any type other than the two below is a 400.
                String type = p.getOrDefault("type", "all");
                if (!type.equals("all") && !type.equals("vessels-only")) throw new Fail(400, "Unknown type: " + type);
                for (Device v : devicesOf(d, uid)) {
                    // Seeded devices without a kind count as vessels.
                    if (type.equals("vessels-only") && !"vessel".equals(v.kind)) continue;
                    out.put(new JSONObject()
                            .put("id", v.id).put("isn", v.isn).put("nombre_barco", v.name)
                            .put("alertas", v.alertas)
                            .put("fecha", v.position == null ? "" : v.position.fecha)
                            .put("estado_sos", v.estadoSos).put("estado_ack", v.estadoAck)
                            .put("id_isn_imei", v.idIsnImei).put("gestion_mensajes", v.gestionMensajes)
                            .put("num_mensajes_disponibles", v.messages.size())
                            .put("num_mensajes_sin_leer", unread(v))
                            .put("fecha_ult_descarga", v.lastDownload));
                }
                return Reply.json(out);
            }
            case "vessel-positions":
                for (Device v : devicesOf(d, uid)) {
                    // Devices without a position are left out.
                    if (v.position != null) out.put(point(v, v.position));
                }
                return Reply.json(out);
            case "vessel-trace": {
                String isn = p.get("isn");
                // Each filter applies only when its parameter is given; with none, the traces of
                // all the user's devices are joined, each oldest first.
                Integer vessel = optInt(p, "vessel"), imei = optInt(p, "isn-imei-id");
                for (Device v : devicesOf(d, uid)) {
                    if (isn != null && !isn.equals(v.isn)) continue;
                    // The Integer is unboxed, so this compares values, not references.
                    if (vessel != null && vessel != v.id) continue;
                    if (imei != null && imei != v.idIsnImei) continue;
                    for (Point pt : v.trace) out.put(point(v, pt));
                }
                return Reply.json(out);
            }
            case "messages":
                return Reply.json(messages(d, uid, p));
            case "eez-files":
                for (String file : d.eezFiles) out.put(eezUrl(file));
                return Reply.json(out);
            case "eez": {
                // "vessel" is required and must be one of the user's devices, else 400 or 401.
                Device v = ownDevice(d, uid, intParam(p, "vessel"));
                for (Map.Entry<Integer, Boolean> r : v.eez.entrySet()) {
                    // A region id missing from the domain's regions gives a null name, which
                    // org.json's put drops, so that entry has no "name".
                    out.put(new JSONObject().put("id", r.getKey().intValue())
                            .put("name", d.regions.get(r.getKey())).put("enabled", r.getValue().booleanValue()));
                }
                return Reply.json(out);
            }
            case "notification-settings": {
                Device v = ownDevice(d, uid, intParam(p, "vessel"));
                for (Map.Entry<String, Boolean> s : v.settings.entrySet()) {
                    out.put(new JSONObject().put("key", s.getKey()).put("enabled", s.getValue().booleanValue()));
                }
                return Reply.json(out);
            }
            default:
                throw new Fail(400, "Unknown list: " + list);
        }
    }

    /** Messages of one device in a date range, newest first; marks them as downloaded. */
    private JSONArray messages(Domain d, int uid, Map<String, String> p) throws JSONException {
        int imei = intParam(p, "isn-imei-id");
        // fecha-desde-exacta wins whenever present, even empty, in which case the date check below
        // refuses it.
        String from = p.containsKey("fecha-desde-exacta") ? p.get("fecha-desde-exacta") : p.get("fecha-desde");
        String to = p.get("fecha-hasta");
        // The dates are checked before the device lookup, so a bad date is a 400 even for a device
        // the user doesn't own.
        if (from == null || !DATE14.matcher(from).matches()) throw new Fail(400, "Bad or missing lower date");
        if (to != null && !DATE14.matcher(to).matches()) throw new Fail(400, "Bad fecha-hasta");
        Device v = deviceByImei(d, uid, imei);
        List<Message> picked = new ArrayList<>();
        for (Message m : v.messages) {
            // Both bounds are inclusive, and the comparison is on the fixed-width strings.
            if (m.fecha().compareTo(from) >= 0 && (to == null || m.fecha().compareTo(to) <= 0)) picked.add(m);
        }
        picked.sort(Comparator.comparing(Message::fecha).reversed());
        JSONArray out = new JSONArray();
        for (Message m : picked) {
            out.put(new JSONObject().put("mensaje", m.text()).put("fecha", m.fecha())
                    .put("mensaje_entrante", m.incoming()).put("emisor", m.from()));
        }
        // Marks the newest returned message as the last download, which lowers the unread count of
        // later device queries; an empty result changes nothing.
        if (!picked.isEmpty()) v.lastDownload = picked.get(0).fecha();
        return out;
    }

    private Reply update(Domain d, int uid, Map<String, String> p) {
        String set = p.getOrDefault("set", "");
        switch (set) {
            case "ack": {
                String isn = required(p, "isn");
                // The first device of the user with this isn gets the ack; acking again changes
                // nothing.
                Device v = devicesOf(d, uid).stream().filter(x -> isn.equals(x.isn)).findFirst()
                        .orElseThrow(() -> new Fail(404, "Unknown isn: " + isn));
                v.estadoAck = 2;
                return Reply.text("OK");
            }
            case "new-message": {
                int imei = intParam(p, "isn-imei-id");
                String text = required(p, "message");
                Device v = deviceByImei(d, uid, imei);
                // An outgoing message stamped with the current second; uid() has checked the user,
                // so the email lookup always finds one.
                Message m = new Message(text, DATE.format(Instant.now()), false, d.users.get(uid).email);
                v.messages.add(m);
                // Only the exact text "true" also moves the last download up to this message.
                if ("true".equals(p.get("update-date"))) v.lastDownload = m.fecha();
                return Reply.text("OK");
            }
            case "eez-allowed": {
                // Every listed device is checked before any is changed, so a foreign id leaves all
                // of them as they were.
                List<Device> targets = ownDevices(d, uid, required(p, "vessel"));
                String values = required(p, "values");
                // The sign carries the state: "5" enables region 5 and "-5" disables it.
                int region = unsignedId(values);
                if (!d.regions.containsKey(region)) throw new Fail(400, "Unknown region: " + region);
                for (Device v : targets) v.eez.put(region, !values.startsWith("-"));
                return Reply.text("OK");
            }
            case "notification-enabled": {
                List<Device> targets = ownDevices(d, uid, required(p, "vessel"));
                String values = required(p, "values");
                int keyId = unsignedId(values);
                // unsignedId never gives a negative id, so this covers both ends: 6 and anything
                // from 10 up are refused.
                if (keyId >= SETTING_KEYS.length || SETTING_KEYS[keyId] == null) {
                    throw new Fail(400, "Unknown setting id: " + keyId);
                }
                // The sign is read from the text, so "-0" turns key 0 off.
                for (Device v : targets) v.settings.put(SETTING_KEYS[keyId], !values.startsWith("-"));
                return Reply.text("OK");
            }
            default:
                throw new Fail(400, "Unknown set: " + set);
        }
    }

    // ----- Helpers for actions -----

    /** The uid param, which must name a user of this domain (else 401). */
    private static int uid(Domain d, Map<String, String> p) {
        String raw = p.getOrDefault("uid", "");
        // At most nine digits, so parseInt can't overflow; "07" reads as 7, and anything else is
        // looked up as -1.
        int uid = raw.matches("\\d{1,9}") ? Integer.parseInt(raw) : -1;
        if (!d.users.containsKey(uid)) throw new Fail(401, "Unknown uid");
        return uid;
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        // An empty value counts as missing.
        if (value == null || value.isEmpty()) throw new Fail(400, "Missing " + key);
        return value;
    }

    private static int intParam(Map<String, String> p, String key) {
        Integer value = optInt(p, key);
        if (value == null) throw new Fail(400, "Missing " + key);
        return value;
    }

    private static Integer optInt(Map<String, String> p, String key) {
        String raw = p.get(key);
        // An empty value counts as absent, so a blank optional parameter acts as if not sent.
        if (raw == null || raw.isEmpty()) return null;
        // An optional minus and up to nine digits, so parseInt can't overflow; "1e3" or "" after a
        // minus is a 400.
        if (!raw.matches("-?\\d{1,9}")) throw new Fail(400, "Not a number: " + key);
        return Integer.parseInt(raw);
    }

    /** "7" or "-7" -> 7; anything else is a 400. */
    private static int unsignedId(String values) {
        // Only one leading minus is dropped: "-0" gives 0, while "--5" leaves "-5", which fails
        // the check.
        String digits = values.startsWith("-") ? values.substring(1) : values;
        if (!digits.matches("\\d{1,9}")) throw new Fail(400, "Bad values: " + values);
        return Integer.parseInt(digits);
    }

    private static List<Device> devicesOf(Domain d, int uid) {
        List<Device> own = new ArrayList<>();
        // Devices come back in seed order.
        for (Device v : d.devices) if (v.uid == uid) own.add(v);
        return own;
    }

    private static Device ownDevice(Domain d, int uid, int id) {
        for (Device v : devicesOf(d, uid)) if (v.id == id) return v;
        // A device that doesn't exist gets the same 401 as one owned by another user.
        throw new Fail(401, "Not your device: " + id);
    }

    private static Device deviceByImei(Domain d, int uid, int imei) {
        for (Device v : devicesOf(d, uid)) if (v.idIsnImei == imei) return v;
        throw new Fail(401, "Not your device: isn-imei-id " + imei);
    }

    /** Device ids joined by ';'; all must belong to the user before anything is changed. */
    private static List<Device> ownDevices(Domain d, int uid, String joined) {
        List<Device> targets = new ArrayList<>();
        // "3;5" gives devices 3 and 5; split drops a trailing empty piece, so "3;" gives just 3,
        // while "3;;5" is a 400.
        for (String part : joined.split(";")) {
            if (!part.matches("\\d{1,9}")) throw new Fail(400, "Bad vessel list: " + joined);
            targets.add(ownDevice(d, uid, Integer.parseInt(part)));
        }
        return targets;
    }

    /** Incoming messages newer than the last download (all incoming ones before any download). */
    private static int unread(Device v) {
        int count = 0;
        for (Message m : v.messages) {
            // Only incoming messages count, and strictly newer ones: a message dated exactly at
            // the last download is already read.
            if (m.incoming() && (v.lastDownload.isEmpty() || m.fecha().compareTo(v.lastDownload) > 0)) count++;
        }
        return count;
    }

    /** One position or trace point in the shape the app's VesselData reads. */
    private static JSONObject point(Device v, Point pt) throws JSONException {
        // For example alertas 65 sends alerta true, sos true and tipo 65; alertas 0 sends both
        // false.
        return new JSONObject()
                .put("id", v.id).put("isn", v.isn).put("isn_imei_id", v.idIsnImei)
                .put("nombre_barco", v.name).put("coords", coords(pt.lat, pt.lon))
                .put("fecha", pt.fecha).put("rumbo", pt.rumbo).put("velocidad", pt.velocidad)
                .put("alerta", v.alertas != 0).put("sos", (v.alertas & 64) != 0)
                .put("tipo", v.alertas).put("estado_sos", v.estadoSos)
                .put("fin_contrato", v.finContrato);
    }

    private static JSONObject coords(double lat, double lon) throws JSONException {
        // The longitude key is "long", the same key the seed uses.
        return new JSONObject().put("lat", lat).put("long", lon);
    }

    // ----- Seed loading -----

    private Map<String, Domain> loadSeed() throws IOException {
        // Truncated to the second so every derived date fits DATE without rounding.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        try {
            JSONObject seed = new JSONObject(Files.readString(dataDir.resolve("seed.json"), StandardCharsets.UTF_8));
            Map<String, Domain> result = new LinkedHashMap<>();
            JSONObject ds = seed.getJSONObject("domains");
            // Both domains are always built; one the seed doesn't describe gets its users and
            // nothing else.
            for (String name : new String[] {"zunisos", "zuntrack"}) {
                // One users array serves both domains; loadDomain keeps those with an id for this
                // one.
                result.put(name, loadDomain(ds.optJSONObject(name), name, seed.getJSONArray("users"), now));
            }
            return result;
        } catch (JSONException e) {
            throw new IOException("Bad seed.json: " + e.getMessage(), e);
        }
    }

    private static Domain loadDomain(JSONObject j, String name, JSONArray users, Instant now) throws JSONException {
        Domain d = new Domain();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            JSONObject uids = u.getJSONObject("uids");
            // A user without an id for this domain can't log in to it.
            if (!uids.has(name)) continue;
            User user = new User();
            user.email = u.getString("email");
            // The plaintext is hashed here so login can compare with the hash the app sends.
            user.passwordHash = sha512(u.getString("password"));
            d.users.put(uids.getInt(name), user);
        }
        if (j == null) return d;
        JSONArray files = j.optJSONArray("eezFiles");
        for (int i = 0; files != null && i < files.length(); i++) d.eezFiles.add(files.getString(i));
        JSONObject regions = j.optJSONObject("eezRegions");
        // keys gives an empty list for a missing object, so eezRegions, eez and settings may all
        // be left out of the seed.
        for (String id : keys(regions)) d.regions.put(Integer.parseInt(id), regions.getString(id));
        // devices and notifications are required in a described domain; a missing one makes
        // loadSeed fail.
        JSONArray devices = j.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) d.devices.add(loadDevice(devices.getJSONObject(i), now));
        JSONArray notices = j.getJSONArray("notifications");
        // Top-level notices have no parent; one without its own uid falls back to 0.
        for (int i = 0; i < notices.length(); i++) loadNotice(d, notices.getJSONObject(i), null, 0, now);
        return d;
    }

    private static Device loadDevice(JSONObject j, Instant now) throws JSONException {
        Device v = new Device();
        v.id = j.getInt("id");
        v.uid = j.getInt("uid");
        v.kind = j.optString("kind", "vessel");
        v.isn = j.getString("isn");
        v.idIsnImei = j.getInt("id_isn_imei");
        v.name = j.getString("nombre_barco");
        // Missing counters and states default to 0.
        v.alertas = j.optInt("alertas");
        v.estadoSos = j.optInt("estado_sos");
        v.estadoAck = j.optInt("estado_ack");
        v.gestionMensajes = j.optInt("gestion_mensajes");
        // Missing dates become "", which unread and the devices query both expect.
        v.finContrato = j.has("fin_contrato") ? at(j.getJSONObject("fin_contrato"), now) : "";
        v.lastDownload = j.has("fecha_ult_descarga") ? at(j.getJSONObject("fecha_ult_descarga"), now) : "";
        if (j.has("position")) v.position = loadPoint(j.getJSONObject("position"), now);
        JSONArray trace = j.optJSONArray("trace");
        for (int i = 0; trace != null && i < trace.length(); i++) v.trace.add(loadPoint(trace.getJSONObject(i), now));
        JSONObject eez = j.optJSONObject("eez");
        for (String id : keys(eez)) v.eez.put(Integer.parseInt(id), eez.getBoolean(id));
        JSONObject settings = j.optJSONObject("settings");
        for (String key : keys(settings)) v.settings.put(key, settings.getBoolean(key));
        JSONArray messages = j.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            // Each message takes its date from its own time fields.
            v.messages.add(new Message(m.getString("mensaje"), at(m, now),
                    m.getBoolean("mensaje_entrante"), m.getString("emisor")));
        }
        return v;
    }

    private static Point loadPoint(JSONObject j, Instant now) throws JSONException {
        Point pt = new Point();
        pt.lat = j.getDouble("lat");
        pt.lon = j.getDouble("long");
        pt.rumbo = j.getString("rumbo");         // numbers come back as their text, e.g. "215"
        pt.velocidad = j.getString("velocidad");
        pt.fecha = at(j, now);
        return pt;
    }

    /** Adds a notification and, recursively, its "children" (which inherit the parent's uid). */
    private static void loadNotice(Domain d, JSONObject j, String parentId, int parentUid, Instant now)
            throws JSONException {
        Notice n = new Notice();
        n.id = j.getString("id");
        n.parentId = parentId;
        n.uid = j.has("uid") ? j.getInt("uid") : parentUid;
        n.fecha = at(j, now);
        n.subject = j.getString("subject");
        n.content = j.getString("content");
        // A missing flag means not critical.
        n.critical = j.optBoolean("critical");
        n.isn = j.has("isn") ? j.getString("isn") : null;
        n.vessel = j.has("vessel") ? j.getInt("vessel") : null;
        JSONObject c = j.optJSONObject("coords");
        if (c != null) {
            n.lat = c.getDouble("lat");
            n.lon = c.getDouble("long");
        }
        // The parent is added before its children, so d.notices lists each parent ahead of them.
        d.notices.add(n);
        JSONArray children = j.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            // Passing n.uid lets grandchildren inherit the uid too.
            loadNotice(d, children.getJSONObject(i), n.id, n.uid, now);
        }
    }

    /** A seed time (minutesAgo, hoursAgo, daysAgo, daysAhead, added up) as a UTC date string. */
    private static String at(JSONObject j, Instant now) {
        // Missing fields count as 0, and all four add up: hoursAgo 2 with minutesAgo 30 gives -150
        // minutes, two and a half hours before now.
        long minutes = -j.optLong("minutesAgo") - 60 * j.optLong("hoursAgo")
                - 1440 * j.optLong("daysAgo") + 1440 * j.optLong("daysAhead");
        return DATE.format(now.plus(minutes, ChronoUnit.MINUTES));
    }

    private static List<String> keys(JSONObject j) {
        List<String> keys = new ArrayList<>();
        if (j != null) for (Iterator<String> it = j.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static String sha512(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            // The positive BigInteger is printed in lowercase hex and zero-padded to 128 digits,
            // the full 64 bytes, so leading zero bytes are kept.
            return String.format("%0128x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
