/*
 * Stand-in for the app's backend server (the host behind EnvironmentConfig.baseUrl), which cannot
 * be had here. Not the app's own code. It serves, under /app/, the paths the app's callers append
 * (api/*, LoginApi, ActivityHelper, InitialSplash, UserDbHelper, SendAnalysisDataActivity,
 * AppController), in the wire format they speak: JSON keys coded with the app's own
 * com.zenvirio.payload.codec.JsonKeyCodes where the app codes them, plain where it sends plain keys,
 * and the User-MAC / Auth_Token headers. It keeps everything in memory, seeded at start from
 * seed.json beside it (stubs/server/src/main/resources/seed.json).
 *
 * Start: EldServerStub.start(0) (free port on 127.0.0.1), then point the app at
 * "http://127.0.0.1:" + port() + "/app/" (System property eld.baseUrl). Alone: run main(port).
 */
package com.zenvirio.stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EldServerStub {
    /** Record kinds kept from what the app posts; stored(kind) hands copies of them to tests. */
    public static final String EVENTS = "events", EVENT_EDITS = "eventEdits", DVIRS = "dvirs",
            FUEL_PURCHASES = "fuelPurchases", LOAD_SHEETS = "loadSheets", SHIPPERS = "shippers",
            CONSIGNMENTS = "consignments", CO_DRIVERS = "coDrivers", GPS_TRACKS = "gpsTracks",
            DEBUG_DATA = "debugData", TRANSFERS = "transfers", NOTIFICATION_TOKENS = "notificationTokens",
            MOBILE_DATA = "mobileData", RULE_CHANGES = "ruleChanges", LOGINS = "logins", LOGOUTS = "logouts",
            PASSWORD_RESETS = "passwordResets", VIOLATIONS = "violations";

    private static final String PREFIX = "/app/";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    private static final DateTimeFormatter APP_DAY = DateTimeFormatter.ofPattern("MM-dd-yyyy", Locale.US);
    /** The app's DateFormats.shortDateFormat, used for certification dates. */
    private static final DateTimeFormatter SHORT_DAY = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);
    private static final DateTimeFormatter SHORT_TIME = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a", Locale.US);

    private final HttpServer http;
    private final ExecutorService pool;
    private final Object lock = new Object();
    private final Map<String, Route> routes = new HashMap<>();

    // seeded reference data
    private final JSONObject seed;
    private final JSONObject settings;
    private final JSONObject company;
    private final List<JSONObject> drivers = new ArrayList<>();
    private final List<JSONObject> trucks = new ArrayList<>();
    private final List<JSONObject> accessories = new ArrayList<>();
    private final List<JSONObject> rules = new ArrayList<>();
    private final List<JSONObject> states = new ArrayList<>();
    private final List<String> fuelTypes = new ArrayList<>();
    private final List<Object[]> places = new ArrayList<>();

    // what the app posted, and the sessions it holds
    private final Map<String, List<JSONObject>> store = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private long nextId = 1_000_001L;
    private volatile boolean down;

    private static final class Session {
        final String token, mac;
        final long userId;

        Session(String token, long userId, String mac) {
            this.token = token;
            this.userId = userId;
            this.mac = mac;
        }
    }

    /** A failure answered with an HTTP error status. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Call {
        String method, path;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        String body;
        Session session;
    }

    private static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final boolean auth;
        final Handler handler;

        Route(String method, boolean auth, Handler handler) {
            this.method = method;
            this.auth = auth;
            this.handler = handler;
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the stand-in on 127.0.0.1 and the given port (0 = a free port). */
    public static EldServerStub start(int port) {
        try {
            return new EldServerStub(port, loadSeed());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in failed to start: " + e, e);
        }
    }

    private EldServerStub(int port, JSONObject seed) throws IOException, JSONException {
        this.seed = seed;
        settings = new JSONObject();
        company = new JSONObject();
        loadReference();
        registerRoutes();

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "eld-server-stub");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Fills the reference data from the seed (a fresh copy, so changes made since are undone). */
    private void loadReference() throws JSONException {
        JSONObject fresh = Wire.copy(seed);
        clearInto(settings, fresh.getJSONObject("settings"));
        clearInto(company, fresh.getJSONObject("company"));
        drivers.clear();
        trucks.clear();
        accessories.clear();
        rules.clear();
        states.clear();
        fuelTypes.clear();
        places.clear();
        addAll(drivers, fresh.getJSONArray("drivers"));
        addAll(trucks, fresh.getJSONArray("trucks"));
        addAll(accessories, fresh.getJSONArray("accessories"));
        addAll(rules, fresh.getJSONArray("rules"));
        JSONArray st = fresh.getJSONArray("states");
        for (int i = 0; i < st.length(); i++) {
            JSONObject state = new JSONObject();
            state.put("stateName", st.getJSONArray(i).getString(0));
            state.put("stateCode", st.getJSONArray(i).getString(1));
            states.add(state);
        }
        JSONArray ft = fresh.getJSONArray("fuelTypes");
        for (int i = 0; i < ft.length(); i++) fuelTypes.add(ft.getString(i));
        JSONArray pl = fresh.getJSONArray("places");
        for (int i = 0; i < pl.length(); i++) {
            JSONArray p = pl.getJSONArray(i);
            places.add(new Object[]{p.getString(0), p.getString(1), p.getDouble(2), p.getDouble(3)});
        }
    }

    private static void clearInto(JSONObject to, JSONObject from) throws JSONException {
        List<String> old = new ArrayList<>();
        for (Iterator<String> it = to.keys(); it.hasNext(); ) old.add(it.next());
        for (String k : old) to.remove(k);
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            to.put(k, from.get(k));
        }
    }

    /** Back to the state at start: seed data as in seed.json, nothing stored, no sessions. */
    public void reset() {
        synchronized (lock) {
            try {
                loadReference();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            store.clear();
            down = false;
            sessions.clear();
            requestLog.clear();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app appends its paths to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    /** While down, every request is answered 503 (service unavailable) and nothing is stored. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /*
     * What tests read back is given in java.util types only (Map / List / String / Number /
     * Boolean): a test inside Robolectric's sandbox has its own copy of org.json, which is another
     * class than the one this stand-in uses when it is kept outside the sandbox.
     */

    /** What the app posted of one kind (decoded field names, plus the ids the stand-in gave). */
    public List<Map<String, Object>> stored(String kind) {
        synchronized (lock) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (JSONObject o : records(kind)) out.add(Wire.toMap(o));
            return out;
        }
    }

    /** The same records as JSON text, for tests that want to parse them with their own org.json. */
    public List<String> storedJson(String kind) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (JSONObject o : records(kind)) out.add(o.toString());
            return out;
        }
    }

    /** "METHOD path?query" of each request served, oldest first. */
    public List<String> requests() {
        synchronized (lock) {
            return new ArrayList<>(requestLog);
        }
    }

    /** A seeded driver's record as it stands now (password and rule included), or null. */
    public Map<String, Object> driver(String loginId) {
        synchronized (lock) {
            JSONObject d = driverByLogin(loginId);
            return d == null ? null : Wire.toMap(d);
        }
    }

    /** The store version the version checks answer with (seed: settings.appVersion). */
    public void setLatestVersion(int code, String versionNumber) {
        synchronized (lock) {
            try {
                JSONObject v = settings.getJSONObject("appVersion");
                v.put("code", code);
                v.put("versionNumber", versionNumber);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The Wi-Fi unit's firmware that logins announce (seed: settings.firmware): update "true"/"false", version, JSON arrays of file names and sizes as text; reset() restores the seed. */
    public void setFirmware(String update, long currentVersion, String fileNames, String fileSizes) {
        synchronized (lock) {
            try {
                JSONObject fw = settings.getJSONObject("firmware");
                fw.put("update", update);
                fw.put("currentVersion", currentVersion);
                fw.put("fileNames", fileNames);
                fw.put("fileSizes", fileSizes);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets one field of the company record that logins hand out (e.g. specialCategories "0,1,2"); reset() restores the seed. */
    public void setCompany(String key, Object value) {
        synchronized (lock) {
            try {
                company.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs alone: java ... EldServerStub [port]; prints the base URL and serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        EldServerStub server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("EldServerStub serving " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ seed

    private static JSONObject loadSeed() throws IOException, JSONException {
        String text = null;
        String prop = System.getProperty("eld.stub.seed");
        if (prop != null && !prop.isEmpty()) text = read(new File(prop));
        if (text == null) {
            try (InputStream in = EldServerStub.class.getResourceAsStream("/seed.json")) {
                if (in != null) text = new String(readAll(in), StandardCharsets.UTF_8);
            }
        }
        if (text == null) {
            String rel = "stubs/server/src/main/resources/seed.json";
            for (File dir = new File("").getAbsoluteFile(); dir != null && text == null; dir = dir.getParentFile()) {
                text = read(new File(dir, rel));
            }
            try {
                File code = new File(EldServerStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                for (File dir = code; dir != null && text == null; dir = dir.getParentFile()) {
                    text = read(new File(dir, rel));
                }
            } catch (Exception ignored) {
                // no code source location: the other places were tried
            }
        }
        if (text == null) throw new IOException("seed.json not found (set -Deld.stub.seed=PATH)");
        return new JSONObject(text);
    }

    private static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) to.add(from.getJSONObject(i));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        if (down) {
            byte[] none = "{}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(503, none.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(none);
            }
            return;
        }
        Reply reply;
        try {
            Call call = new Call();
            call.method = ex.getRequestMethod().toUpperCase(Locale.US);
            URI uri = ex.getRequestURI();
            call.headers = ex.getRequestHeaders();
            call.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String raw = uri.getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    call.query.put(k, v);
                }
            }
            synchronized (lock) {
                requestLog.add(call.method + " " + uri.getPath() + (raw != null ? "?" + raw : ""));
                reply = dispatch(uri.getPath(), call);
            }
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (JSONException e) {
            reply = error(400, "malformed request: " + e.getMessage());
        } catch (Exception e) {
            Wire.note("internal error: " + e);
            e.printStackTrace();
            reply = error(500, "internal error: " + e);
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply dispatch(String path, Call call) throws Exception {
        if (!path.startsWith(PREFIX)) throw new HttpError(404, "unknown path " + path);
        call.path = path.substring(PREFIX.length());
        Route route = routes.get(call.path);
        if (route == null) throw new HttpError(404, "unknown path " + path);
        if (!route.method.equals(call.method)) throw new HttpError(405, call.method + " not allowed on " + path);
        if (route.auth) call.session = checkToken(call);
        return route.handler.handle(call);
    }

    /** Auth_Token must be one that login gave out and logout has not ended, from the same User-MAC. */
    private Session checkToken(Call call) throws HttpError {
        String token = call.headers.getFirst("Auth_Token");
        String mac = call.headers.getFirst("User-MAC");
        if (token == null || token.isEmpty()) throw new HttpError(401, "missing Auth_Token");
        Session s = sessions.get(token);
        if (s == null) throw new HttpError(401, "invalid or expired Auth_Token");
        if (!s.mac.equals(mac == null ? "" : mac)) throw new HttpError(401, "Auth_Token belongs to another device");
        return s;
    }

    private static Reply error(int status, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("status", "error");
            body.put("error", message);
        } catch (JSONException ignored) {
            // cannot happen with non-null names
        }
        return new Reply(status, body);
    }

    private static Reply coded(JSONObject plain) {
        return new Reply(200, Wire.encode(plain));
    }

    private static Reply flat(JSONObject plain) {
        return new Reply(200, Wire.encodeFlat(plain));
    }

    private static Reply plain(JSONObject plain) {
        return new Reply(200, plain);
    }

    /** A coded request body, decoded to field names. */
    private static JSONObject codedBody(Call call) throws JSONException {
        return Wire.decode(Wire.parse(call.body));
    }

    private static JSONObject plainBody(Call call) throws JSONException {
        return Wire.parse(call.body);
    }

    private static String param(Call call, String name) throws HttpError {
        String v = call.query.get(name);
        if (v == null) throw new HttpError(400, "missing query parameter " + name);
        return v.trim();
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
    }

    private static String required(JSONObject o, String key) throws HttpError {
        String v = str(o, key);
        if (v.isEmpty()) throw new HttpError(400, "missing field " + key);
        return v;
    }

    private static long num(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            try {
                return (long) Double.parseDouble(s.trim());
            } catch (NumberFormatException | NullPointerException e2) {
                return fallback;
            }
        }
    }

    private List<JSONObject> records(String kind) {
        return store.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private long newId() {
        return nextId++;
    }

    // ------------------------------------------------------------------ lookups

    private JSONObject driverByLogin(String login) {
        if (login == null) return null;
        for (JSONObject d : drivers) if (str(d, "loginId").equalsIgnoreCase(login.trim())) return d;
        return null;
    }

    private JSONObject driverById(long userId) {
        for (JSONObject d : drivers) if (d.optLong("userId") == userId) return d;
        return null;
    }

    private boolean isCompany(String companyId) {
        return str(company, "companyId").equals(companyId == null ? "" : companyId.trim());
    }

    private boolean isCompanyUser(long userId) {
        return driverById(userId) != null || unidentifiedUserId() == userId;
    }

    private long unidentifiedUserId() {
        return company.optJSONObject("unidentified").optLong("userId");
    }

    private JSONObject rule(String ruleId) {
        for (JSONObject r : rules) if (str(r, "ruleId").equals(ruleId)) return r;
        return null;
    }

    private ZoneId homeZone() {
        return ZoneId.of(str(company, "homeTerminalTimeZoneId"));
    }

    private LocalDate today() {
        return LocalDate.now(homeZone());
    }

    private static boolean active(JSONObject record) {
        String a = str(record, "activeStatus");
        return !a.equals("0") && !a.equalsIgnoreCase("false");
    }

    private JSONObject eventById(long eventSeqId) {
        for (JSONObject e : records(EVENTS)) if (e.optLong("eventSeqId") == eventSeqId) return e;
        return null;
    }

    /**
     * The home-terminal day of an event: homeTerminalTime is the capture instant shifted by the home
     * terminal offset (the app's DutyStatusEvent), so its UTC wall clock is the home wall clock.
     */
    private LocalDate eventDay(JSONObject e) {
        long home = num(str(e, "homeTerminalTime"), -1);
        if (home > 0) return Instant.ofEpochMilli(home).atZone(ZoneOffset.UTC).toLocalDate();
        long utc = num(str(e, "eventDateTime"), -1);
        if (utc > 0) return Instant.ofEpochMilli(utc).atZone(homeZone()).toLocalDate();
        return null;
    }

    private static boolean isCertification(JSONObject e) {
        // eventType ids follow the app's reference table (DatabaseHelper): D=1 I=2 A=3 C=4 L=5 E=6 M=7
        return str(e, "eventType").equals("4");
    }

    /** Parses the dates the app sends (MM/dd/yyyy from its date picker, MM-dd-yyyy, yyyy-MM-dd, yyyy/MM/dd). */
    private static LocalDate parseDay(String text) {
        String t = text == null ? "" : text.trim();
        String[] patterns = {"MM/dd/yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "yyyy/MM/dd", "M/d/yyyy", "M-d-yyyy", "MMM dd, yyyy"};
        for (String p : patterns) {
            try {
                return LocalDate.parse(t, DateTimeFormatter.ofPattern(p, Locale.US));
            } catch (DateTimeParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ routes

    private void registerRoutes() {
        // account
        routes.put("v6/checkUserExist", new Route("POST", false, this::login));
        routes.put("v5/checkDriverDetails", new Route("POST", false, this::checkDriverDetails));
        routes.put("v5/resetDriverPassword", new Route("POST", false, this::resetDriverPassword));
        routes.put("v5/applogout", new Route("POST", true, this::logoutV5));
        routes.put("v1/applogout", new Route("POST", false, this::logoutV1));
        routes.put("v5/getUnIdentifiedProfile", new Route("GET", true, this::unidentifiedProfile));
        routes.put("saveMobileNotificationDetails", new Route("POST", false, this::saveNotificationToken));
        routes.put("getMobileDatasInformation", new Route("POST", false, this::mobileData));
        // version
        routes.put("v5/getLatestPlayStoreInfo", new Route("GET", false, this::latestVersion));
        routes.put("getLatestPlayStoreInfo", new Route("GET", false, this::latestVersion));
        // reference lists
        routes.put("v5/getRuleMasterList", new Route("GET", true, this::ruleMasterList));
        routes.put("v5/getStateNameList", new Route("GET", true, c -> stateList(true)));
        routes.put("getStateNameList", new Route("GET", false, c -> stateList(false)));
        routes.put("v5/getFleetListByCompany", new Route("GET", true, this::fleetList));
        routes.put("v5/getAccessoriesList", new Route("GET", true, this::accessoriesList));
        routes.put("v5/getFuelType", new Route("GET", true, this::fuelTypeList));
        routes.put("v5/getDriverListByCompanyId", new Route("GET", true, this::driverList));
        routes.put("v5/getDriverList", new Route("GET", true, this::driverList));
        routes.put("v5/getRuleList", new Route("GET", true, this::ruleList));
        routes.put("v5/updateRuleByDriver", new Route("POST", true, this::updateRule));
        routes.put("v5/checkDotNumberByComId", new Route("GET", true, this::checkDotNumber));
        // history
        routes.put("v6/getDriverDutyForDay", new Route("POST", true, this::driverDuty));
        routes.put("v5/getDvirFor8Days", new Route("POST", true, this::dvirHistory));
        routes.put("v5/getLoadSheetFor8Days", new Route("POST", true, this::loadSheetHistory));
        // sync pushes
        routes.put("v5/saveEventLog", new Route("POST", true, this::saveEvent));
        routes.put("v7/saveEventHistoryLog", new Route("POST", true, this::saveEventEdit));
        routes.put("v5/getGeolocationByEventSeqId", new Route("POST", true, this::geolocation));
        routes.put("v5/saveUserDVIRForm", new Route("POST", true, this::saveDvir));
        routes.put("v5/saveFuelPurchaseForm", new Route("POST", true, this::saveFuelPurchase));
        routes.put("v5/saveTripInfo", new Route("POST", true, this::syncLoadSheet));
        routes.put("v5/saveVehicleLatLongDetails", new Route("POST", true, this::saveGpsTrack));
        routes.put("v5/saveDebugData", new Route("POST", true, this::saveDebugData));
        routes.put("v5/saveViolationLog", new Route("POST", true, this::saveViolation));
        // certification and reports
        routes.put("v5/getDriverCertifiedHistory", new Route("POST", true, this::certifiedHistory));
        routes.put("v5/getDriverSelfCertificationPendingLogs", new Route("POST", true, this::certificationDates));
        routes.put("v5/transferFiles", new Route("POST", true, this::transferFiles));
        // load sheet screen (plain keys, no headers)
        routes.put("v1/saveTripInfo", new Route("POST", false, c -> saveTrip(c, false)));
        routes.put("v1/updateTripInfo", new Route("POST", false, c -> saveTrip(c, true)));
        routes.put("v1/saveLoadSheetDriver", new Route("POST", false, this::addCoDriver));
        routes.put("v1/deleteLoadSheetDriverById", new Route("POST", false, this::removeCoDriver));
        routes.put("v1/saveShipperDetails", new Route("POST", false, this::saveShipper));
        routes.put("getShipperListByCompanyId", new Route("GET", false, this::shipperList));
        routes.put("v1/saveNewConsignment", new Route("POST", false, this::saveConsignment));
    }

    // ------------------------------------------------------------------ account

    /** LoginApi.checkUserExist: reply read with decodeFlatKeys; success iff userId and driverId. */
    private Reply login(Call call) throws Exception {
        JSONObject req = codedBody(call);
        String userName = str(req, "userName");
        String password = req.has("password") ? req.get("password").toString() : "";
        JSONObject d = driverByLogin(userName);
        if (d == null || !str(d, "password").equals(password)) {
            records(LOGINS).add(obj("userName", userName, "result", "rejected", "time", System.currentTimeMillis()));
            return flat(obj("status", "error", "errMsg", "Invalid user name or password"));
        }
        String mac = call.headers.getFirst("User-MAC");
        Session s = new Session(UUID.randomUUID().toString(), d.getLong("userId"), mac == null ? "" : mac);
        sessions.put(s.token, s);
        records(LOGINS).add(obj("userName", str(d, "loginId"), "userId", s.userId, "result", "accepted",
                "mac", s.mac, "time", System.currentTimeMillis()));
        JSONObject profile = profile(d);
        profile.put("OAuthtoken", s.token);
        return flat(profile);
    }

    /** The fields LoginApi.completeLogin and UserDbHelper.updateUser read. */
    private JSONObject profile(JSONObject d) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("userId", d.get("userId"));
        p.put("driverId", str(d, "loginId"));
        p.put("driverFirstName", str(d, "driverFirstName"));
        p.put("driverLastName", str(d, "driverLastName"));
        p.put("licenseNumber", str(d, "licenseNumber"));
        p.put("licenseState", str(d, "licenseState"));
        for (String k : new String[]{"companyId", "companyName", "companyAddress", "exemptStatus", "specialCategories",
                "homeTerminalTimeZoneId", "hosNotificationEmail", "hosNotificationEmailMandatory",
                "vehicleTrackingDuration", "preTripPostTripMandatory", "baseLat", "baseLong", "dotNumber"}) {
            p.put(k, company.get(k));
        }
        JSONObject r = rule(str(d, "ruleId"));
        if (r == null) r = rule(str(company, "ruleId"));
        for (String k : new String[]{"ruleId", "ruleDesc", "weekResetHours", "dayResetHours", "weekDays",
                "dayMaxDutyHours", "dayMaxDrivingHours", "dayContinuosDutyHours", "dayMinBreakHours",
                "weekMaxDutyHours", "exceptContinuousHours", "isAgricultural", "excemptDistance"}) {
            p.put(k, str(r, k));
        }
        JSONObject fw = settings.getJSONObject("firmware");
        // the file lists go out only with an update (LoginApi stores them only when present; an empty list stalls the app's firmware steps)
        for (String k : new String[]{"update", "currentVersion", "fileNames", "fileSizes"}) if (!str(fw, k).isEmpty()) p.put(k, str(fw, k));
        return p;
    }

    /** The licence number and expiry the driver gives must both match the driver's record. */
    private JSONObject driverByDetails(JSONObject req) {
        JSONObject d = driverByLogin(str(req, "userName"));
        if (d == null) return null;
        String licence = str(req, "licenseNumber");
        LocalDate expiry = parseDay(str(req, "expiredDate"));
        LocalDate stored = parseDay(str(d, "licenseExpiry"));
        if (licence.isEmpty() || !licence.equalsIgnoreCase(str(d, "licenseNumber"))) return null;
        if (expiry == null || !expiry.equals(stored)) return null;
        return d;
    }

    private Reply checkDriverDetails(Call call) throws Exception {
        JSONObject req = codedBody(call);
        return coded(obj("driverStatus", driverByDetails(req) != null ? 0 : 1));
    }

    private Reply resetDriverPassword(Call call) throws Exception {
        JSONObject req = codedBody(call);
        JSONObject d = driverByDetails(req);
        String password = req.has("password") ? req.get("password").toString() : "";
        String confirm = req.has("confirmPassword") ? req.get("confirmPassword").toString() : "";
        if (d == null || password.isEmpty() || !password.equals(confirm)) {
            return coded(obj("passwordStatus", 1));
        }
        d.put("password", password);
        records(PASSWORD_RESETS).add(obj("userName", str(d, "loginId"), "userId", d.get("userId"),
                "time", System.currentTimeMillis()));
        return coded(obj("passwordStatus", 0));
    }

    /** ActivityHelper.logout: coded {userName, userId} with the session's token; logoutStatus. */
    private Reply logoutV5(Call call) throws Exception {
        JSONObject req = codedBody(call);
        long userId = num(str(req, "userId"), -1);
        if (userId != call.session.userId) return coded(obj("logoutStatus", false));
        sessions.remove(call.session.token);
        records(LOGOUTS).add(obj("userId", userId, "userName", str(req, "userName"), "path", "v5",
                "time", System.currentTimeMillis()));
        return coded(obj("logoutStatus", true));
    }

    /** InitialSplash / ActivityHelper fallback: plain {userName, userId, companyId, ...}, no token. */
    private Reply logoutV1(Call call) throws Exception {
        JSONObject req = plainBody(call);
        long userId = num(str(req, "userId"), -1);
        JSONObject d = driverById(userId);
        String userName = str(req, "userName");
        boolean known = d != null && (userName.isEmpty() || userName.equalsIgnoreCase(str(d, "loginId")))
                && (str(req, "companyId").isEmpty() || isCompany(str(req, "companyId")));
        if (!known) return plain(obj("logoutStatus", false));
        sessions.values().removeIf(s -> s.userId == userId);
        records(LOGOUTS).add(obj("userId", userId, "userName", str(d, "loginId"), "path", "v1",
                "time", System.currentTimeMillis()));
        return plain(obj("logoutStatus", true));
    }

    private Reply unidentifiedProfile(Call call) throws Exception {
        if (!isCompany(param(call, "companyId"))) throw new HttpError(404, "no such company");
        JSONObject u = company.getJSONObject("unidentified");
        return coded(obj("userId", u.get("userId"), "loginId", str(u, "loginId")));
    }

    /** UserDbHelper.sendRegistrationToServer: plain {userId, appId, appType}. */
    private Reply saveNotificationToken(Call call) throws Exception {
        JSONObject req = plainBody(call);
        long userId = num(str(req, "userId"), -1);
        if (!isCompanyUser(userId)) throw new HttpError(404, "no such user");
        List<JSONObject> tokens = records(NOTIFICATION_TOKENS);
        tokens.removeIf(t -> t.optLong("userId") == userId);
        JSONObject t = Wire.copy(req);
        t.put("time", System.currentTimeMillis());
        tokens.add(t);
        return plain(obj("status", "success"));
    }

    /** SendAnalysisDataActivity: plain {driverId, data, requestType requestDb|requestSp}. */
    private Reply mobileData(Call call) throws Exception {
        JSONObject req = plainBody(call);
        String type = required(req, "requestType");
        if (!type.equals("requestDb") && !type.equals("requestSp")) throw new HttpError(400, "unknown requestType " + type);
        if (!req.has("data")) throw new HttpError(400, "missing field data");
        JSONObject rec = Wire.copy(req);
        rec.put("time", System.currentTimeMillis());
        records(MOBILE_DATA).add(rec);
        return plain(obj("status", "success", "requestType", type));
    }

    private Reply latestVersion(Call call) throws Exception {
        JSONObject v = settings.getJSONObject("appVersion");
        return coded(obj("code", v.get("code"), "versionNumber", str(v, "versionNumber")));
    }

    // ------------------------------------------------------------------ reference lists

    private Reply ruleMasterList(Call call) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject r : rules) {
            JSONObject o = Wire.copy(r);
            o.put("activeFlag", "true");
            list.put(o);
        }
        return coded(obj("ruleListAvailable", list.length(), "ruleDetails", list));
    }

    private Reply stateList(boolean codedReply) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : states) list.put(Wire.copy(s));
        if (codedReply) return coded(obj("stateListAvailable", list.length(), "stateList", list));
        // LoadSheetApi.loadStateNames compares the flag with the text "1" / "0"
        return plain(obj("stateListAvailable", list.length() > 0 ? "1" : "0", "stateList", list));
    }

    private Reply fleetList(Call call) throws Exception {
        long userId = num(param(call, "userId"), -1);
        JSONArray list = new JSONArray();
        if (isCompanyUser(userId)) for (JSONObject t : trucks) list.put(Wire.copy(t));
        return coded(obj("fleetListAvailable", list.length(), "companyFleetList", list));
    }

    private Reply accessoriesList(Call call) throws Exception {
        JSONArray list = new JSONArray();
        if (isCompany(param(call, "companyId"))) for (JSONObject a : accessories) list.put(Wire.copy(a));
        return coded(obj("acessoriesSize", list.length(), "accessoriesList", list));
    }

    private Reply fuelTypeList(Call call) throws Exception {
        JSONArray list = new JSONArray();
        for (String f : fuelTypes) list.put(obj("fuelType", f));
        return coded(obj("FuelTypeList", list));
    }

    /** Both driver lists: driverId is the numeric user id (driver_list.driver_id), loginId the login. */
    private Reply driverList(Call call) throws Exception {
        JSONArray list = new JSONArray();
        if (isCompany(param(call, "companyId"))) {
            for (JSONObject d : drivers) {
                list.put(obj("seqNo", d.get("seqNo"), "driverId", d.get("userId"), "userId", d.get("userId"),
                        "loginId", str(d, "loginId"), "driverFirstName", str(d, "driverFirstName"),
                        "driverLastName", str(d, "driverLastName"),
                        "hosNotificationEmailMandatory", str(company, "hosNotificationEmailMandatory")));
            }
        }
        return coded(obj("driverListAvailable", list.length(), "driverList", list));
    }

    /** RuleApi.fetchRuleList: plain {ruleListSize, ruleList}; countryId empty = every country. */
    private Reply ruleList(Call call) throws Exception {
        String country = call.query.containsKey("countryId") ? call.query.get("countryId").trim() : "";
        JSONArray list = new JSONArray();
        for (JSONObject r : rules) {
            if (country.isEmpty() || str(r, "countryId").equals(country)) list.put(Wire.copy(r));
        }
        return plain(obj("ruleListSize", list.length(), "ruleList", list));
    }

    /** RuleApi.updateRuleForDriver: plain {timeZoneId, userId, ruleId, ruleDate}; later logins carry it. */
    private Reply updateRule(Call call) throws Exception {
        JSONObject req = plainBody(call);
        JSONObject d = driverById(num(required(req, "userId"), -1));
        JSONObject r = rule(required(req, "ruleId"));
        if (d == null) throw new HttpError(404, "no such driver");
        if (r == null) throw new HttpError(400, "no such rule");
        d.put("ruleId", r.get("ruleId"));
        JSONObject rec = Wire.copy(req);
        rec.put("ruleDesc", str(r, "ruleDesc"));
        records(RULE_CHANGES).add(rec);
        return plain(obj("status", "success", "ruleId", r.get("ruleId")));
    }

    private Reply checkDotNumber(Call call) throws Exception {
        if (!isCompany(param(call, "comId"))) return coded(obj("status", "error", "errMsg", "Company not found"));
        boolean has = !str(company, "dotNumber").isEmpty();
        return coded(obj("status", "success", "dotNoExist", has ? "true" : "false"));
    }

    // ------------------------------------------------------------------ history

    /** The pushed event as EventDbHandler.insertEventInfo reads it back. */
    private JSONObject eventForApp(JSONObject e) throws JSONException {
        JSONObject o = new JSONObject();
        for (Iterator<String> it = e.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, e.get(k));
        }
        rename(o, "userName", "user");
        rename(o, "engineMiles", "vehicleMiles");
        rename(o, "engineSpeed", "vehicleSpeed");
        rename(o, "engineHours", "vehicleHours");
        rename(o, "homeTerminalTime", "homeTerminalString");
        rename(o, "eventDateTime", "eventDateTimeString");
        o.remove("eventSeqTempId");
        return o;
    }

    private static void rename(JSONObject o, String from, String to) throws JSONException {
        if (o.has(from)) {
            o.put(to, o.get(from));
            o.remove(from);
        }
    }

    /** LoginApi.fetchDriverDutyForDay {userId, toDate}: the driver's active events of the 8 days up to toDate. */
    private Reply driverDuty(Call call) throws Exception {
        JSONObject req = codedBody(call);
        JSONObject d = driverById(num(required(req, "userId"), -1));
        LocalDate to = parseDay(required(req, "toDate"));
        if (to == null) throw new HttpError(400, "bad toDate");
        LocalDate from = to.minusDays(7);
        List<JSONObject> found = new ArrayList<>();
        if (d != null) {
            for (JSONObject e : records(EVENTS)) {
                LocalDate day = eventDay(e);
                if (active(e) && str(e, "userName").equalsIgnoreCase(str(d, "loginId"))
                        && day != null && !day.isBefore(from) && !day.isAfter(to)) found.add(e);
            }
        }
        found.sort((a, b) -> Long.compare(num(str(a, "homeTerminalTime"), 0), num(str(b, "homeTerminalTime"), 0)));
        JSONArray list = new JSONArray();
        for (JSONObject e : found) list.put(eventForApp(e));
        return coded(obj("listAvailable", list.length(), "eventLog", list));
    }

    /** LoginApi.fetchDvirLog {userId}: the user's DVIRs of the last 8 days, as DvirDbHelper.insertDvirInfo reads them. */
    private Reply dvirHistory(Call call) throws Exception {
        JSONObject req = codedBody(call);
        String userId = required(req, "userId");
        LocalDate from = today().minusDays(7);
        JSONArray list = new JSONArray();
        for (JSONObject v : records(DVIRS)) {
            if (!str(v, "userId").equals(userId)) continue;
            LocalDate day = parseDay(str(v, "dvirDate"));
            if (day != null && day.isBefore(from)) continue;
            JSONObject o = Wire.copy(v);
            o.put("id", v.get("dvirSavedId"));
            rename(o, "homeTerminalTime", "homeTerminalDate");
            o.remove("dvirId");
            list.put(o);
        }
        return coded(obj("listAvailable", list.length(), "dvirLog", list));
    }

    /** LoginApi.fetchLoadSheet {userId}: the user's open loads and those closed in the last 8 days. */
    private Reply loadSheetHistory(Call call) throws Exception {
        JSONObject req = codedBody(call);
        String userId = required(req, "userId");
        long since = System.currentTimeMillis() - 8 * DAY_MS;
        JSONArray list = new JSONArray();
        for (JSONObject l : records(LOAD_SHEETS)) {
            boolean mine = str(l, "userId").equals(userId);
            for (String co : str(l, "driversUserIdList").split(",")) mine |= co.trim().equals(userId);
            if (!mine || !active(l)) continue;
            String end = str(l, "endDate");
            if (!end.isEmpty() && !end.equals("-") && num(end, Long.MAX_VALUE) < since) continue;
            JSONObject o = new JSONObject();
            for (String k : new String[]{"companyId", "loadNumber", "loadId", "loadDate", "activeFlag", "createdAt",
                    "createdBy", "modifiedAt", "modifiedBy", "source", "destination", "trailerNumber", "vehicleType",
                    "loadOdometerReading", "originCity", "destinationCity", "consigmentBl", "driversUserIdList"}) {
                o.put(k, str(l, k));
            }
            String start = str(l, "startDate");
            o.put("tripStartDate", start.isEmpty() ? "-" : start);
            o.put("tripEndDate", end.isEmpty() ? "-" : end);
            list.put(o);
        }
        return coded(obj("listAvailable", list.length(), "loadSheet", list, "userId", userId));
    }

    // ------------------------------------------------------------------ sync pushes

    /**
     * PushEventLogApi: one st_event_log_el row, local id as eventSeqTempId. Answers with a new
     * server eventSeqId; the same row pushed again (a lost reply) gets the id it was given before.
     */
    private Reply saveEvent(Call call) throws Exception {
        JSONObject req = codedBody(call);
        String tempId = required(req, "eventSeqTempId");
        required(req, "userName");
        // a row synced before and sent again (e.g. an unidentified record assigned to the driver)
        // carries its server id as the temporary id: it updates that record
        JSONObject before = eventById(num(tempId, -1));
        if (before != null && str(before, "createdAt").equals(str(req, "createdAt"))) {
            copyInto(before, req, "eventSeqId", "eventSeqTempId");
            before.put("editedAt", System.currentTimeMillis());
            return coded(obj("eventSeqTempId", num(tempId, 0), "eventSeqId", before.getLong("eventSeqId")));
        }
        for (JSONObject e : records(EVENTS)) {
            if (str(e, "eventSeqTempId").equals(tempId) && str(e, "userName").equals(str(req, "userName"))
                    && str(e, "createdAt").equals(str(req, "createdAt"))
                    && str(e, "eventType").equals(str(req, "eventType"))
                    && str(e, "eventCode").equals(str(req, "eventCode"))) {
                return coded(obj("eventSeqTempId", num(tempId, 0), "eventSeqId", e.getLong("eventSeqId")));
            }
        }
        JSONObject e = Wire.copy(req);
        long id = newId();
        e.put("eventSeqId", id);
        e.put("companyId", company.get("companyId"));
        e.put("receivedAt", System.currentTimeMillis());
        e.put("pushedBy", call.session.userId);
        records(EVENTS).add(e);
        return coded(obj("eventSeqTempId", num(tempId, 0), "eventSeqId", id));
    }

    /**
     * PushEditEventLogHistoryApi: a duty status change, a split or a delete of a stored event.
     * saveStatus 0 when the event is not there (the app then handles the edit as refused).
     */
    private Reply saveEventEdit(Call call) throws Exception {
        JSONObject req = codedBody(call);
        String type = required(req, "type");
        long seqId = num(required(req, "eventSeqId"), -1);
        String tempId = str(req, "eventSeqTempId");
        if (!type.equals("dutyStatus") && !type.equals("split") && !type.equals("delete")) {
            throw new HttpError(400, "unknown edit type " + type);
        }
        JSONObject edit = Wire.copy(req);
        edit.put("receivedAt", System.currentTimeMillis());
        records(EVENT_EDITS).add(edit);
        JSONObject e = eventById(seqId);
        JSONObject reply = obj("type", type, "eventSeqId", seqId, "eventSeqTempId", num(tempId, 0));
        if (e == null || !active(e)) {
            edit.put("result", "refused");
            reply.put("saveStatus", 0);
            return coded(reply);
        }
        long now = System.currentTimeMillis();
        switch (type) {
            case "dutyStatus":
                if (req.has("eventCode")) e.put("eventCode", str(req, "eventCode"));
                if (req.has("locationDescription")) e.put("locationDescription", str(req, "locationDescription"));
                if (req.has("user")) e.put("userName", str(req, "user"));
                if (req.has("eventComments")) e.put("eventComments", str(req, "eventComments"));
                e.put("editedAt", now);
                break;
            case "split": {
                JSONArray pieces = Wire.array(req, "eventLog");
                if (pieces.length() == 0) throw new HttpError(400, "split without eventLog");
                e.put("activeStatus", "0");
                e.put("recordStatus", "2");
                e.put("editedAt", now);
                JSONArray given = new JSONArray();
                for (int i = 0; i < pieces.length(); i++) {
                    JSONObject piece = pieces.getJSONObject(i);
                    JSONObject child = Wire.copy(e);
                    long childId = newId();
                    child.put("eventSeqId", childId);
                    child.put("eventSeqTempId", str(piece, "eventSeqTempId"));
                    child.put("eventDateTime", str(piece, "eventDateTime"));
                    child.put("homeTerminalTime", str(piece, "homeTerminalDate"));
                    child.put("eventCode", str(piece, "eventCode"));
                    child.put("locationDescription", str(piece, "locationDescription"));
                    child.put("eventComments", str(piece, "eventComments"));
                    child.put("activeStatus", "1");
                    child.put("recordStatus", "1");
                    child.put("splitFrom", seqId);
                    records(EVENTS).add(child);
                    given.put(obj("eventSeqTempId", str(piece, "eventSeqTempId"), "eventSeqId", childId));
                }
                reply.put("eventLog", given);
                break;
            }
            default: // delete
                e.put("activeStatus", "0");
                e.put("recordStatus", "2");
                e.put("editedAt", now);
                break;
        }
        edit.put("result", "applied");
        reply.put("saveStatus", 1);
        return coded(reply);
    }

    /** GetEventGeoLocationApi {eventSeqId}: a place description from the stored event's position. */
    private Reply geolocation(Call call) throws Exception {
        JSONObject req = codedBody(call);
        JSONObject e = eventById(num(required(req, "eventSeqId"), -1));
        if (e == null) return coded(obj("status", "error", "geoLocation", false));
        double lat, lon;
        try {
            lat = Double.parseDouble(str(e, "latitude"));
            lon = Double.parseDouble(str(e, "longitude"));
        } catch (NumberFormatException ex) {
            return coded(obj("status", "success", "geoLocation", false));
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return coded(obj("status", "success", "geoLocation", false));
        String text = describe(lat, lon);
        if (str(e, "locationDescription").isEmpty()) e.put("locationDescription", text);
        return coded(obj("status", "success", "geoLocation", text));
    }

    /** "12 mi NE Joliet, IL": distance and compass direction from the nearest seeded place. */
    private String describe(double lat, double lon) {
        Object[] best = null;
        double bestMiles = Double.MAX_VALUE;
        for (Object[] p : places) {
            double miles = miles((Double) p[2], (Double) p[3], lat, lon);
            if (miles < bestMiles) {
                bestMiles = miles;
                best = p;
            }
        }
        if (best == null) return String.format(Locale.US, "%.4f, %.4f", lat, lon);
        String name = best[0] + ", " + best[1];
        if (bestMiles < 1) return name;
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        double bearing = bearing((Double) best[2], (Double) best[3], lat, lon);
        return String.format(Locale.US, "%d mi %s %s", Math.round(bestMiles), dirs[(int) Math.round(bearing / 45) % 8], name);
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double r = 3958.8;
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** PushDvirDataApi: DvirDbHelper.getPendingDvirForm's row; dvirSavedId is the new server id. */
    private Reply saveDvir(Call call) throws Exception {
        JSONObject req = codedBody(call);
        long userId = num(required(req, "userId"), -1);
        if (!isCompanyUser(userId)) throw new HttpError(404, "no such user");
        required(req, "truckNo");
        JSONObject v = Wire.copy(req);
        long id = newId();
        v.put("dvirSavedId", id);
        // sent as MM/dd/yyyy; the app keeps dvir_date as MM-dd-yyyy (DvirActivityLocal) and stores
        // what comes back as it is, so the history answers in that form
        LocalDate day = parseDay(str(req, "dvirDate"));
        if (day != null) v.put("dvirDate", APP_DAY.format(day));
        v.put("createdBy", str(req, "userId"));
        v.put("activeStatus", "true");
        v.put("receivedAt", System.currentTimeMillis());
        records(DVIRS).add(v);
        return coded(obj("dvirSavedId", id));
    }

    /** PushFuelPurchaseDataApi: saveStatus is the new server id (> 0). */
    private Reply saveFuelPurchase(Call call) throws Exception {
        JSONObject req = codedBody(call);
        long userId = num(required(req, "userId"), -1);
        if (!isCompanyUser(userId)) throw new HttpError(404, "no such user");
        required(req, "fuelType");
        JSONObject f = Wire.copy(req);
        long id = newId();
        f.put("fuelPurchaseId", id);
        f.put("receivedAt", System.currentTimeMillis());
        records(FUEL_PURCHASES).add(f);
        return coded(obj("saveStatus", id));
    }

    private JSONObject loadById(String loadId) {
        for (JSONObject l : records(LOAD_SHEETS)) if (str(l, "loadId").equals(loadId)) return l;
        return null;
    }

    /** Keeps the load's date as yyyy-MM-dd (the app stores MM-dd-yyyy and reads yyyy-MM-dd back). */
    private static void normaliseLoad(JSONObject l) throws JSONException {
        if (l.has("consigneeBl") && !l.has("consigmentBl")) rename(l, "consigneeBl", "consigmentBl");
        LocalDate day = parseDay(str(l, "loadDate"));
        if (day != null) l.put("loadDate", ISO_DAY.format(day));
    }

    private static void copyInto(JSONObject to, JSONObject from, String... skip) throws JSONException {
        outer:
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            for (String s : skip) if (s.equals(k)) continue outer;
            to.put(k, from.get(k));
        }
    }

    /** PushLoadSheetApi (coded): a new load (loadSeqId "0") or an update of one; loadSeqId answers. */
    private Reply syncLoadSheet(Call call) throws Exception {
        JSONObject req = codedBody(call);
        if (!isCompany(required(req, "companyId"))) return coded(obj("saveStatus", "error", "loadSeqId", "0"));
        required(req, "loadNumber");
        String seq = str(req, "loadSeqId");
        long now = System.currentTimeMillis();
        JSONObject l = seq.isEmpty() || seq.equals("0") ? null : loadById(seq);
        if (l == null) {
            l = new JSONObject();
            copyInto(l, req, "loadSeqId", "loadId");
            l.put("loadId", String.valueOf(newId()));
            if (str(l, "activeFlag").isEmpty()) l.put("activeFlag", "true");
            records(LOAD_SHEETS).add(l);
        } else {
            copyInto(l, req, "loadSeqId", "loadId");
        }
        l.put("serverModifiedAt", now);
        normaliseLoad(l);
        return coded(obj("saveStatus", "success", "loadSeqId", str(l, "loadId")));
    }

    /** GpsTrackingApi: {status "success", gps_track_id echoed, id new}. */
    private Reply saveGpsTrack(Call call) throws Exception {
        JSONObject req = codedBody(call);
        String trackId = required(req, "gps_track_id");
        JSONObject g = Wire.copy(req);
        long id = newId();
        g.put("id", id);
        g.put("receivedAt", System.currentTimeMillis());
        records(GPS_TRACKS).add(g);
        return coded(obj("status", "success", "gps_track_id", num(trackId, 0), "id", id));
    }

    private Reply saveDebugData(Call call) throws Exception {
        JSONObject req = codedBody(call);
        if (req.length() == 0) throw new HttpError(400, "empty debug record");
        JSONObject d = Wire.copy(req);
        long id = newId();
        d.put("serverDebugId", id);
        d.put("receivedAt", System.currentTimeMillis());
        records(DEBUG_DATA).add(d);
        return coded(obj("status", "success", "debugId", id));
    }

    /** ViolationApi (plain keys): one violation_log row; saveStatus is the new server id. */
    private Reply saveViolation(Call call) throws Exception {
        JSONObject req = plainBody(call);
        required(req, "violationLogId");
        if (!isCompany(str(req, "companyId"))) throw new HttpError(404, "no such company");
        JSONObject v = Wire.copy(req);
        long id = newId();
        v.put("serverViolationId", id);
        v.put("receivedAt", System.currentTimeMillis());
        records(VIOLATIONS).add(v);
        return plain(obj("saveStatus", id));
    }

    // ------------------------------------------------------------------ certification, reports

    /** Certification events of a driver by the home day they certify (certificationDate). */
    private Map<LocalDate, List<JSONObject>> certifications(JSONObject d) {
        Map<LocalDate, List<JSONObject>> byDay = new TreeMap<>();
        for (JSONObject e : records(EVENTS)) {
            if (!isCertification(e) || !active(e) || !str(e, "userName").equalsIgnoreCase(str(d, "loginId"))) continue;
            long at = num(str(e, "certificationDate"), -1);
            if (at <= 0) continue;
            // the app sends the start of the chosen day; its UTC date is that day for any zone west of UTC
            LocalDate day = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC).toLocalDate();
            byDay.computeIfAbsent(day, k -> new ArrayList<>()).add(e);
        }
        return byDay;
    }

    private static long receivedAt(JSONObject e) {
        return Math.max(e.optLong("receivedAt"), e.optLong("editedAt"));
    }

    /**
     * SelfCertificationApi {userId, countStat}: countStat N = days of the last 8 with records that
     * are not certified, or were changed after their last certification ([day, times certified]);
     * countStat Y = certified days ([day, times certified]). null when there are none.
     */
    private Reply certificationDates(Call call) throws Exception {
        JSONObject req = codedBody(call);
        JSONObject d = driverById(num(required(req, "userId"), -1));
        String countStat = required(req, "countStat");
        if (d == null) throw new HttpError(404, "no such driver");
        LocalDate to = today(), from = to.minusDays(7);
        Map<LocalDate, List<JSONObject>> certs = certifications(d);
        Map<LocalDate, Long> lastChange = new TreeMap<>(Collections.reverseOrder());
        for (JSONObject e : records(EVENTS)) {
            if (isCertification(e) || !str(e, "userName").equalsIgnoreCase(str(d, "loginId"))) continue;
            LocalDate day = eventDay(e);
            if (day == null || day.isBefore(from) || day.isAfter(to)) continue;
            lastChange.merge(day, receivedAt(e), Math::max);
        }
        JSONArray out = new JSONArray();
        if (countStat.equalsIgnoreCase("N")) {
            for (Map.Entry<LocalDate, Long> day : lastChange.entrySet()) {
                List<JSONObject> c = certs.getOrDefault(day.getKey(), Collections.emptyList());
                long lastCert = 0;
                for (JSONObject e : c) lastCert = Math.max(lastCert, e.optLong("receivedAt"));
                if (c.isEmpty() || day.getValue() > lastCert) {
                    out.put(new JSONArray().put(SHORT_DAY.format(day.getKey())).put(c.size()));
                }
            }
        } else {
            List<LocalDate> days = new ArrayList<>(certs.keySet());
            Collections.reverse(days);
            for (LocalDate day : days) {
                if (day.isBefore(from) || day.isAfter(to)) continue;
                out.put(new JSONArray().put(SHORT_DAY.format(day)).put(certs.get(day).size()));
            }
        }
        return flat(obj("pendingDates", out.length() > 0 ? out : JSONObject.NULL));
    }

    /** SelfCertificationApi {userId, choosenDate "MMM dd, yyyy"}: when that day was certified. */
    private Reply certifiedHistory(Call call) throws Exception {
        JSONObject req = codedBody(call);
        JSONObject d = driverById(num(required(req, "userId"), -1));
        LocalDate day = parseDay(required(req, "choosenDate"));
        if (d == null) throw new HttpError(404, "no such driver");
        if (day == null) throw new HttpError(400, "bad choosenDate");
        JSONArray out = new JSONArray();
        for (JSONObject e : certifications(d).getOrDefault(day, Collections.emptyList())) {
            long home = num(str(e, "homeTerminalTime"), -1);
            if (home > 0) out.put(SHORT_TIME.format(Instant.ofEpochMilli(home).atZone(ZoneOffset.UTC)));
        }
        return flat(obj("historyDates", out));
    }

    /** TransferFilesApi {userId, comments, latitude, longitude, currentTime, locDesc, submissionType}. */
    private Reply transferFiles(Call call) throws Exception {
        JSONObject req = codedBody(call);
        JSONObject d = driverById(num(str(req, "userId"), -1));
        if (d == null) return flat(obj("error", "Unknown driver"));
        if (str(req, "submissionType").isEmpty()) return flat(obj("error", "Submission type missing"));
        JSONObject t = Wire.copy(req);
        int events = 0;
        LocalDate from = today().minusDays(7);
        for (JSONObject e : records(EVENTS)) {
            LocalDate day = eventDay(e);
            if (active(e) && str(e, "userName").equalsIgnoreCase(str(d, "loginId")) && day != null && !day.isBefore(from)) {
                events++;
            }
        }
        t.put("eventCount", events);
        t.put("receivedAt", System.currentTimeMillis());
        records(TRANSFERS).add(t);
        return flat(obj("status", "success"));
    }

    // ------------------------------------------------------------------ load sheet screen (v1, plain)

    /** LoadSheetApi.saveTripInfo: a load (with its first consignment when one is merged in), or an update. */
    private Reply saveTrip(Call call, boolean update) throws Exception {
        JSONObject req = plainBody(call);
        String field = update ? "updateStatus" : "saveStatus";
        if (!isCompany(str(req, "companyId")) || !isCompanyUser(num(str(req, "userId"), -1))
                || str(req, "loadNumber").isEmpty()) {
            return plain(obj(field, "error"));
        }
        long now = System.currentTimeMillis();
        JSONObject l;
        if (update) {
            l = loadById(str(req, "loadId"));
            if (l == null) return plain(obj(field, "error"));
            copyInto(l, req, "loadId");
        } else {
            l = new JSONObject();
            copyInto(l, req, "loadId");
            l.put("loadId", String.valueOf(newId()));
            l.put("activeFlag", "true");
            l.put("createdAt", String.valueOf(now));
            l.put("createdBy", str(req, "userId"));
            records(LOAD_SHEETS).add(l);
        }
        l.put("modifiedAt", String.valueOf(now));
        l.put("modifiedBy", str(req, "userId"));
        normaliseLoad(l);
        if (!update && req.has("shipperId")) {
            JSONObject c = consignmentFrom(req, str(l, "loadId"));
            records(CONSIGNMENTS).add(c);
        }
        return plain(obj(field, "success", "loadId", str(l, "loadId")));
    }

    private JSONObject consignmentFrom(JSONObject req, String loadId) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : new String[]{"shipperId", "consignmentSeqId", "billLadingDate", "billLadingNumber",
                "consignmentOdometerReading", "description", "pkgType", "quantity", "weight", "deliveryNotes",
                "poNumber", "consigneeName", "consigneeAddress", "consigneeState", "consigneeZipCode", "consigneeCity",
                "userId", "companyId"}) {
            if (req.has(k)) c.put(k, req.get(k));
        }
        c.put("loadId", loadId);
        c.put("consignmentId", String.valueOf(newId()));
        return c;
    }

    private Reply addCoDriver(Call call) throws Exception {
        JSONObject req = plainBody(call);
        JSONObject l = loadById(str(req, "loadId"));
        JSONObject d = driverById(num(str(req, "driverUserId"), -1));
        if (l == null || d == null || !isCompany(str(req, "companyId"))) return plain(obj("saveStatus", "error"));
        long seq = newId();
        records(CO_DRIVERS).add(obj("driverSeqId", String.valueOf(seq), "loadId", str(l, "loadId"),
                "driverUserId", str(d, "userId"), "addedBy", str(req, "userId")));
        String list = str(l, "driversUserIdList");
        boolean present = false;
        for (String s : list.split(",")) present |= s.trim().equals(str(d, "userId"));
        if (!present) l.put("driversUserIdList", list.isEmpty() ? str(d, "userId") : list + "," + str(d, "userId"));
        return plain(obj("saveStatus", "success", "driverSeqId", String.valueOf(seq)));
    }

    private Reply removeCoDriver(Call call) throws Exception {
        JSONObject req = plainBody(call);
        String seq = str(req, "driverSeqId");
        JSONObject found = null;
        for (JSONObject c : records(CO_DRIVERS)) {
            if (str(c, "driverSeqId").equals(seq) && str(c, "loadId").equals(str(req, "loadId"))) found = c;
        }
        if (found == null) return plain(obj("deleteStatus", "error"));
        records(CO_DRIVERS).remove(found);
        JSONObject l = loadById(str(found, "loadId"));
        if (l != null) {
            List<String> keep = new ArrayList<>();
            for (String s : str(l, "driversUserIdList").split(",")) {
                if (!s.trim().isEmpty() && !s.trim().equals(str(found, "driverUserId"))) keep.add(s.trim());
            }
            l.put("driversUserIdList", String.join(",", keep));
        }
        return plain(obj("deleteStatus", "success", "driverSeqId", seq));
    }

    private Reply saveShipper(Call call) throws Exception {
        JSONObject req = plainBody(call);
        if (!isCompany(str(req, "companyId")) || str(req, "shipperName").isEmpty()) {
            return plain(obj("saveStatus", "error"));
        }
        JSONObject s = Wire.copy(req);
        long id = newId();
        s.put("shipperId", String.valueOf(id));
        records(SHIPPERS).add(s);
        return plain(obj("saveStatus", "success", "shipperId", String.valueOf(id)));
    }

    private Reply shipperList(Call call) throws Exception {
        String companyId = param(call, "companyId");
        JSONArray list = new JSONArray();
        for (JSONObject s : records(SHIPPERS)) {
            if (!str(s, "companyId").equals(companyId)) continue;
            list.put(obj("id", str(s, "shipperId"), "shipperName", str(s, "shipperName"),
                    "shipperAddress", str(s, "shipperAddress"), "shipperState", str(s, "shipperState"),
                    "shipperCity", str(s, "shipperCity"), "shipperZipCode", str(s, "shipperZipCode")));
        }
        return plain(obj("shipperListAvailable", list.length() > 0 ? "1" : "0", "shipperList", list));
    }

    private Reply saveConsignment(Call call) throws Exception {
        JSONObject req = plainBody(call);
        JSONObject l = loadById(str(req, "loadId"));
        if (l == null || !isCompany(str(req, "companyId"))) return plain(obj("saveStatus", "error"));
        JSONObject c = consignmentFrom(req, str(l, "loadId"));
        records(CONSIGNMENTS).add(c);
        return plain(obj("saveStatus", "success", "consignmentId", str(c, "consignmentId")));
    }
}
