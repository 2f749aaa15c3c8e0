// Stand-in for the dispatch server behind the driver API (it commands the drivers' devices):
// JDK HTTP server on 127.0.0.1, state in memory seeded from stubs/dispatch-seed.json, and the
// GCM push payloads it sends (push(type, pk, arg)).
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer implements HttpHandler {

    static final String BASE = "/driver/v1";
    // Driver stage in an office: 1 none, 2 joined, 3 joining, 4 hunting (invited by the office).
    static final List<String> STAGES = Arrays.asList("", "none", "joined", "joining", "hunting");
    // Office actions: path, method, stage before, stage after.
    static final String[][] OFFICE_ACTIONS = {{"request", "POST", "1", "3"},
            {"request", "DELETE", "3", "1"}, {"leave", "POST", "2", "1"},
            {"accept", "POST", "4", "2"}, {"deny", "POST", "4", "1"}};
    static final Map<Integer, String> PHASES = new HashMap<Integer, String>();

    static {
        String[] p = {"15", "confirmed", "20", "on_way_to_job", "30", "arrived_waiting",
                "40", "passenger_on_board", "45", "drop", "50", "drop", "55", "pending",
                "70", "rejected", "75", "incoming", "80", "cancelled", "81", "completed",
                "100", "completed", "110", "failed_payment"};
        for (int i = 0; i < p.length; i += 2) {
            PHASES.put(Integer.valueOf(p[i]), p[i + 1]);
        }
    }

    private final JSONObject state;
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Long> expiry = new HashMap<String, Long>();
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private HttpServer server;
    private long lastCreation;
    private int seq = 5000;

    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public DispatchServer() throws IOException, JSONException {
        this("stubs/dispatch-seed.json");
    }

    public DispatchServer(String seedFile) throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), "UTF-8"));
        state.put("pushes", new JSONArray()).put("acks", new JSONArray());
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = new DispatchServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Dispatch stand-in at " + s.getBaseUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the system property driver.api.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    /** The live state: drivers, vehicles, offices, bookings, messages, pings, pushes sent, acks. */
    public JSONObject getState() {
        return state;
    }

    /** Lets every issued access token run out. */
    public synchronized void expireTokens() {
        for (String t : expiry.keySet()) {
            expiry.put(t, 0L);
        }
    }

    /** Answers calls to path (e.g. "/bookings") with the HTTP code; 0 clears it. */
    public synchronized void fail(String path, int code) {
        if (code == 0) {
            failures.remove(path);
        } else {
            failures.put(path, code);
        }
    }

    /**
     * Makes the push of a type and records it; the map is the GCM intent's string extras. pk names
     * the booking (booking types), the message thread (message), the office (office-stage,
     * update-fleet) or the driver (others; null = first driver). arg: the new stage of
     * office-stage (default joined), the text of a message.
     */
    public synchronized Map<String, String> push(String type, String pk, String arg)
            throws JSONException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        lastCreation = Math.max(System.currentTimeMillis() / 1000, lastCreation + 1);
        String creation = String.valueOf(lastCreation);
        JSONObject driver = find("drivers", "pk", pk);
        if (driver == null) {
            driver = state.getJSONArray("drivers").getJSONObject(0);
        }
        m.put("type", type);
        m.put("creation", creation);
        if (type.endsWith("booking")) {
            JSONObject b = need("bookings", "pk", pk);
            if ("booking".equals(type)) {
                b.put("current_status", "dispatched");
                if (!b.has("driver_pk")) {
                    b.put("driver_pk", driver.getString("pk"));
                }
                if (!b.has("param")) {
                    b.put("mode", "timeout-decline").put("timeout", 20)
                            .put("param", new JSONObject().put("mode", 10).put("timeout", 20));
                }
            } else if (!"updated-booking".equals(type)) {
                b.put("current_status", type.startsWith("completed") ? "completed" : "cancelled");
            }
            driver = need("drivers", "pk", b.getString("driver_pk"));
            m.put("booking", b.toString());
        } else if ("message".equals(type)) {
            JSONObject thread = need("messages", "context_id", pk);
            driver = need("drivers", "pk", thread.getString("driver_pk"));
            JSONObject msg = new JSONObject().put("pk", "m-" + (++seq)).put("context_id", pk)
                    .put("driver_pk", driver.getString("pk")).put("type", 1)
                    .put("from_login", "dispatcher").put("from_name", thread.optString("from_name"))
                    .put("owner_login", driver.getString("username"))
                    .put("body", arg != null ? arg : "Please call the office.")
                    .put("created_at", String.valueOf(System.currentTimeMillis())).put("read", false);
            state.getJSONArray("messages").put(msg);
            m.put("message", msg.toString());
        } else if ("ping".equals(type)) {
            JSONObject ping = new JSONObject().put("pk", "p-" + (++seq)).put("creation", creation)
                    .put("driver_pk", driver.getString("pk")).put("answered", false);
            state.getJSONArray("pings").put(ping);
            m.put("ping", ping.toString());
        } else if ("location-request".equals(type)) {
            m.put("request", new JSONObject().put("url", BASE + "/driver/location").toString());
        } else if ("office-stage".equals(type) || "update-fleet".equals(type)) {
            need("offices", "id", pk);
            driver = state.getJSONArray("drivers").getJSONObject(0);
            m.put("office_pk", pk);
            if ("office-stage".equals(type)) {
                String stage = arg != null ? arg : "joined";
                driver.getJSONObject("offices").put(pk, STAGES.indexOf(stage));
                m.put("driver_stage", stage);
            }
        }
        m.put("driver_pk", driver.getString("pk"));
        state.getJSONArray("pushes").put(new JSONObject(m));
        return m;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out = new JSONObject();
        byte[] picture = null;
        try {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = read(ex.getRequestBody());
            String text = new String(raw, "UTF-8").trim();
            JSONObject in = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String[] p = path.split("/");
            if (failures.containsKey(path)) {
                throw new Failure(failures.get(path), "failure set for " + path);
            }
            if (path.equals("/signup")) {
                if (find("drivers", "username", in.optString("username")) != null) {
                    throw new Failure(409, "username already taken");
                }
                String pk = "d-" + (++seq);
                JSONObject d = new JSONObject(state.getJSONObject("new_driver").toString())
                        .put("pk", pk).put("username", in.getString("username"))
                        .put("password", in.getString("password")).put("name", in.getString("username"))
                        .put("email", in.getString("email")).put("phone", in.getString("phone"))
                        .put("tracking_entity_id", "te-" + pk);
                state.getJSONArray("drivers").put(d);
                code = 201;
                out.put("driver", view(d));
            } else if (path.equals("/oauth/authorize")) {
                JSONObject d = find("drivers", "username", in.optString("username"));
                if (d == null || !d.getString("password").equals(in.optString("password"))) {
                    throw new Failure(401, "invalid username or password");
                }
                String c = UUID.randomUUID().toString();
                codes.put(c, d.getString("pk"));
                out.put("auth_code", c);
            } else if (path.equals("/oauth/token")) {
                String pk = "refresh_token".equals(in.optString("grant_type"))
                        ? refreshTokens.get(in.optString("refresh_token"))
                        : codes.remove(in.optString("code"));
                if (pk == null) {
                    throw new Failure(401, "invalid grant");
                }
                String t = UUID.randomUUID().toString();
                tokens.put(t, pk);
                expiry.put(t, System.currentTimeMillis() + 1000L * state.getInt("token_ttl_seconds"));
                out.put("access_token", t).put("token_type", "bearer")
                        .put("expires_in", state.getInt("token_ttl_seconds"));
                if (!"refresh_token".equals(in.optString("grant_type"))) {
                    String r = UUID.randomUUID().toString();
                    refreshTokens.put(r, pk);
                    out.put("refresh_token", r);
                }
            } else {
                String t = q.get("access_token");
                Long until = expiry.get(t);
                if (until == null || until < System.currentTimeMillis()) {
                    throw new Failure(401, "invalid or expired token");
                }
                JSONObject d = need("drivers", "pk", tokens.get(t));
                picture = driverCall(d, method, path, p, q, in, raw, ex, out);
            }
        } catch (Failure f) {
            code = f.code;
            out = new JSONObject();
            try {
                out.put("message", f.getMessage());
            } catch (JSONException ignored) {
            }
        } catch (Exception e) {
            code = 500;
            out = new JSONObject();
            try {
                out.put("message", e.toString());
            } catch (JSONException ignored) {
            }
        }
        byte[] body = picture != null ? picture : out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", picture != null ? "image/png" : "application/json");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private byte[] driverCall(JSONObject d, String method, String path, String[] p,
                              Map<String, String> q, JSONObject in, byte[] raw, HttpExchange ex,
                              JSONObject out) throws Exception {
        String pk = d.getString("pk");
        if (path.equals("/driver")) {
            out.put("driver", view(d));
        } else if (path.equals("/driver/settings")) {
            out.put("tracking", d.getJSONObject("tracking"));
        } else if (path.equals("/driver/vehicles")) {
            out.put("vehicles", all("vehicles", "driver_pk", pk));
        } else if (p.length == 5 && p[4].equals("activate")) {
            JSONObject v = need("vehicles", "pk", p[3]);
            if (!pk.equals(v.getString("driver_pk"))) {
                throw new Failure(404, "no such vehicle");
            }
            JSONArray vs = all("vehicles", "driver_pk", pk);
            for (int i = 0; i < vs.length(); i++) {
                vs.getJSONObject(i).put("active", vs.getJSONObject(i) == v);
            }
            out.put("vehicle", v);
        } else if (path.equals("/driver/device")) {
            if (method.equals("DELETE")) {
                d.remove("device");
            } else if (in.optString("registration_id").length() == 0) {
                throw new Failure(400, "registration_id missing");
            } else {
                d.put("device", in.getString("registration_id"));
            }
        } else if (path.equals("/driver/login") || path.equals("/driver/logout")) {
            d.put("online", path.equals("/driver/login"));
        } else if (path.equals("/driver/status")) {
            d.put("status", in.getInt("status"));
        } else if (path.equals("/driver/location")) {
            d.put("location", in.put("time", System.currentTimeMillis()));
        } else if (path.equals("/driver/profile/picture")) {
            if (method.equals("POST")) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] file = raw;
                if (ct != null && ct.contains("boundary=")) {
                    String s = new String(raw, "ISO-8859-1");
                    int start = s.indexOf("\r\n\r\n") + 4;
                    int end = s.indexOf("\r\n--" + ct.substring(ct.indexOf("boundary=") + 9), start);
                    file = Arrays.copyOfRange(raw, start, end);
                }
                pictures.put(pk, file);
            } else if (pictures.containsKey(pk)) {
                return pictures.get(pk);
            } else {
                throw new Failure(404, "no picture");
            }
        } else if (path.equals("/offices") || path.equals("/offices/search")) {
            JSONArray list = new JSONArray();
            JSONArray offices = state.getJSONArray("offices");
            int stage = STAGES.indexOf(String.valueOf(q.get("stage")));
            String text = String.valueOf(q.get("q")).trim().toLowerCase();
            for (int i = 0; i < offices.length(); i++) {
                JSONObject o = office(d, offices.getJSONObject(i));
                if (path.equals("/offices") ? o.getInt("status") == stage
                        : o.getString("name").toLowerCase().contains(text)) {
                    list.put(o);
                }
            }
            out.put("offices", list);
        } else if (p.length >= 3 && p[1].equals("offices")) {
            JSONObject o = office(d, need("offices", "id", p[2]));
            for (String[] a : OFFICE_ACTIONS) {
                if (p.length == 4 && a[0].equals(p[3]) && a[1].equals(method)) {
                    if (o.getInt("status") != Integer.parseInt(a[2])) {
                        throw new Failure(409, "not possible in stage " + STAGES.get(o.getInt("status")));
                    }
                    d.getJSONObject("offices").put(p[2], Integer.parseInt(a[3]));
                    o = office(d, need("offices", "id", p[2]));
                }
            }
            out.put("office", o);
        } else if (path.equals("/bookings")) {
            JSONArray mine = all("bookings", "driver_pk", pk);
            JSONArray list = new JSONArray();
            String keep = q.get("status");
            for (int i = 0; i < mine.length(); i++) {
                String group = group(mine.getJSONObject(i).getString("current_status"));
                if (keep == null || Arrays.asList(keep.split(",")).contains(group)) {
                    list.put(mine.getJSONObject(i));
                }
            }
            out.put("bookings", list);
        } else if (p.length >= 3 && p[1].equals("bookings")) {
            JSONObject b = find("bookings", "pk", p[2]);
            if (b == null || !pk.equals(b.optString("driver_pk"))) {
                throw new Failure(404, "no such booking");
            }
            String action = p.length == 4 ? p[3] : method;
            String status = b.getString("current_status");
            if (action.equals("accept") || action.equals("decline")) {
                if (!status.equals("dispatched")) {
                    throw new Failure(409, "booking is not offered, status " + status);
                }
                b.put("offer_answer", in);
                if (action.equals("accept")) {
                    b.put("current_status", "confirmed");
                } else {
                    b.put("current_status", "incoming").remove("driver_pk");
                }
            } else if (action.equals("phase")) {
                String next = PHASES.get(in.getInt("phase"));
                if (next == null) {
                    throw new Failure(400, "unknown phase " + in.getInt("phase"));
                }
                b.put("current_status", next).put("phase_param", in.opt("param"));
                if (next.equals("incoming")) {
                    b.remove("driver_pk");
                }
            } else if (action.equals("PUT")) {
                if (in.has("overridden_price")) {
                    b.put("total_price", in.getDouble("overridden_price"));
                }
                if (in.has("overridden_distance")) {
                    b.put("distance", new JSONObject().put("km", in.getDouble("overridden_distance")));
                }
                if (in.has("overridden_duration")) {
                    b.put("duration", new JSONObject().put("seconds", in.getInt("overridden_duration")));
                }
                if (in.has("extras")) {
                    b.put("extras", in.getJSONArray("extras"));
                }
            } else if (action.equals("payment")) {
                String[] keys = {"payment_method", "is_paid", "payment_status"};
                for (String k : keys) {
                    if (in.has(k)) {
                        b.put(k, in.get(k));
                    }
                }
            } else if (action.equals("sms")) {
                b.append("sms", in);
            }
            out.put("booking", b);
        } else if (path.equals("/messages")) {
            JSONObject msg = new JSONObject(in.toString()).put("pk", "m-" + (++seq))
                    .put("driver_pk", pk).put("owner_login", d.getString("username"))
                    .put("created_at", String.valueOf(System.currentTimeMillis())).put("read", true);
            state.getJSONArray("messages").put(msg);
            out.put("message", msg);
        } else if (p.length == 4 && p[1].equals("pings")) {
            JSONObject ping = need("pings", "pk", p[2]);
            out.put("ping", ping.put("answered", true));
        } else if (path.equals("/push/ack")) {
            state.getJSONArray("acks").put(in.put("driver_pk", pk));
        } else if (path.equals("/route")) {
            JSONArray points = new JSONArray();
            String[] w = String.valueOf(q.get("waypoints")).split("\\|");
            for (int i = 0; i < w.length; i++) {
                String[] a = w[i].split(",");
                String[] b = w[Math.min(i + 1, w.length - 1)].split(",");
                for (int s = 0; s < (i + 1 < w.length ? 4 : 1); s++) {
                    double f = s / 4.0;
                    points.put(new JSONObject()
                            .put("lat", Double.parseDouble(a[0]) * (1 - f) + Double.parseDouble(b[0]) * f)
                            .put("lng", Double.parseDouble(a[1]) * (1 - f) + Double.parseDouble(b[1]) * f));
                }
            }
            out.put("points", points);
        } else {
            throw new Failure(404, "no such call: " + method + " " + path);
        }
        return null;
    }

    private static String group(String status) {
        if (status.equals("pending")) {
            return "pending";
        } else if (status.equals("completed") || status.equals("failed_payment")) {
            return "completed";
        } else if (status.equals("cancelled") || status.equals("rejected")) {
            return "cancelled";
        } else if (status.equals("dispatched") || status.equals("incoming")) {
            return "offer";
        }
        return "active";
    }

    private JSONObject view(JSONObject driver) throws JSONException {
        JSONObject v = new JSONObject(driver.toString());
        v.remove("password");
        return v;
    }

    private JSONObject office(JSONObject driver, JSONObject office) throws JSONException {
        int stage = driver.getJSONObject("offices").optInt(office.getString("id"), 1);
        return new JSONObject(office.toString()).put("pk", office.getString("id")).put("status", stage);
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray a = state.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString(key).equals(value)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject need(String list, String key, String value) throws JSONException {
        JSONObject o = find(list, key, value);
        if (o == null) {
            throw new Failure(404, "no " + list + " with " + key + " " + value);
        }
        return o;
    }

    private JSONArray all(String list, String key, String value) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray a = state.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString(key).equals(value)) {
                out.put(a.getJSONObject(i));
            }
        }
        return out;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
