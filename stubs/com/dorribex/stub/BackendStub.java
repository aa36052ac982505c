/*
 * BackendStub is a stand-in for the DorriBex SDK's backend, for tests and the example app.
 * It is NOT the real service: it holds all state in memory, binds 127.0.0.1 only, and answers
 * just the calls the SDK makes (network/api/DorriBexApi.java), using the JSON field names of the
 * SDK's request and response classes. Errors (400, 401, 404) carry
 * {"error":{"ErrorCode":"...","ErrorMessage":"..."}}, the shape model/ErrorResponse parses.
 */
package com.dorribex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {

    private static final String[] USER_STRINGS =
            {"description", "device_token", "device_uuid", "brand", "model", "os_version", "sdk_version"};
    private static final String[] USER_FLAGS = {"geofence_events", "trips_events", "motion_events"};
    private static final String[] TRIP_ACTIONS = {"start", "trip_resume", "trip_pause", "end"};
    private static final String[] TRIP_DONE = {"started", "resumed", "paused", "ended"};
    private static final String[] TRIP_SUMMARY =
            {"id", "is_started", "is_paused", "is_ended", "is_deleted", "created_at", "updated_at"};
    private static final Pattern ACTIVE_TRIPS = Pattern.compile("/v1/trips/active/v2/([^/]+)/");

    private final HttpServer server;
    private final Set<String> tokens = new LinkedHashSet<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Keyed by user_id + "/" + trip_id; generated user ids contain no "/". */
    private final Map<String, JsonObject> trips = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> locations = new HashMap<>();
    private final Map<String, List<String>> campaignIds = new HashMap<>();
    private final Set<String> loggedOut = new LinkedHashSet<>();
    private int nextUser = 1;
    /** Status of the answer being built; set under the lock by handle and by saveUser. */
    private int status;

    private BackendStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stub on 127.0.0.1:port; port 0 picks a free port. */
    public static BackendStub start(int port) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            BackendStub stub = new BackendStub(server);
            server.createContext("/", stub::handle);
            server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the stub on the port given as the first argument (default 0) until the process is killed. */
    public static void main(String[] args) {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BackendStub (test stand-in, not the real backend) listening on " + stub.baseUrl());
    }

    // ------------------------------------------------------------------ read accessors (copies)

    public synchronized Map<String, JsonObject> users() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        users.forEach((id, user) -> copy.put(id, user.deepCopy()));
        return copy;
    }

    /** Every trip with user_id, description, flags, times and its "events" (one per action). */
    public synchronized List<JsonObject> trips() {
        return copies(trips.values());
    }

    /** The location payloads stored for userId, in upload order. */
    public synchronized List<JsonObject> locations(String userId) {
        return copies(locations.getOrDefault(userId, Collections.emptyList()));
    }

    /** Campaign ids recorded under the Authorization value that sent them. */
    public synchronized List<String> campaignIds(String caller) {
        return new ArrayList<>(campaignIds.getOrDefault(caller, Collections.emptyList()));
    }

    public synchronized Set<String> loggedOutUsers() {
        return new LinkedHashSet<>(loggedOut);
    }

    public synchronized Set<String> tokens() {
        return new LinkedHashSet<>(tokens);
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JsonObject answer;
        try {
            synchronized (this) {
                status = 200;
                answer = route(ex);
                code = status;
            }
        } catch (ApiError e) {
            code = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("ErrorCode", e.code);
            error.addProperty("ErrorMessage", e.getMessage());
            answer = wrap("error", error);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Matcher active = ACTIVE_TRIPS.matcher(path);
        if (post && path.equals("/v1/user/token/")) return issueToken(ex);
        if (post && path.equals("/v1/user/")) return saveUser(ex);
        if (get && path.equals("/v1/user/")) return getUser(ex);
        if (post && path.equals("/v1/trips/")) return updateTrip(ex);
        if (get && active.matches()) return activeTrips(ex, active.group(1));
        if (post && path.equals("/v1/location/")) return storeLocations(ex);
        if (get && path.equals("/v1/user/ctr/")) return recordCampaign(ex);
        if (post && path.equals("/v1/user/logout/")) return logout(ex);
        throw new ApiError(404, "GS404", "No endpoint " + method + " " + path);
    }

    // ------------------------------------------------------------------ endpoints

    /** POST /v1/user/token/ {publish_key, package_name} -> {"data":{"sdk_token":...}}. No Authorization. */
    private JsonObject issueToken(HttpExchange ex) {
        JsonObject body = object(ex);
        required(body, "publish_key");
        required(body, "package_name");
        String token = "sdk-" + UUID.randomUUID();
        tokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("sdk_token", token);
        return wrap("data", data);
    }

    /** POST /v1/user/: no user_id creates a user (201), a user_id updates it; -> {"data": user}. */
    private JsonObject saveUser(HttpExchange ex) {
        authorize(ex);
        JsonObject body = object(ex);
        String id = optional(body, "user_id");
        JsonObject user = id == null ? null : existingUser(id);
        JsonObject changes = new JsonObject();
        for (String key : USER_STRINGS) copy(body, changes, key, "string");
        for (String key : USER_FLAGS) copy(body, changes, key, "boolean");
        if (user == null) {
            status = 201;
            id = "user-" + nextUser++;
            user = new JsonObject();
            user.addProperty("user_id", id);
            users.put(id, user);
        }
        for (Map.Entry<String, JsonElement> change : changes.entrySet()) user.add(change.getKey(), change.getValue());
        return wrap("data", user.deepCopy());
    }

    /** GET /v1/user/?user_id=<user id or device token> -> {"data": user}. */
    private JsonObject getUser(HttpExchange ex) {
        authorize(ex);
        String key = query(ex).get("user_id");
        if (key == null) throw bad("user_id is required");
        JsonObject user = findUser(key);
        if (user == null) throw bad("No user with id or device token " + key);
        return wrap("data", user.deepCopy());
    }

    /** POST /v1/trips/ with one of start/trip_resume/trip_pause/end true -> {"msg": "Trip <id> <done>"}. */
    private JsonObject updateTrip(HttpExchange ex) {
        authorize(ex);
        JsonObject body = object(ex);
        String userId = required(body, "user_id");
        String tripId = required(body, "trip_id");
        existingUser(userId);
        int action = -1;
        for (int i = 0; i < TRIP_ACTIONS.length; i++) {
            JsonPrimitive flag = typed(body, TRIP_ACTIONS[i], "boolean");
            if (flag == null || !flag.getAsBoolean()) continue;
            if (action >= 0) throw bad("Only one of start, trip_resume, trip_pause, end may be true");
            action = i;
        }
        if (action < 0) throw bad("One of start, trip_resume, trip_pause, end must be true");
        String description = optional(body, "description");
        String time = action == 0 ? optional(body, "trip_started_at") : action == 3 ? optional(body, "trip_ended_at") : null;
        if (time == null) time = optional(body, "recorded_at");
        JsonObject event = new JsonObject();
        event.addProperty("action", TRIP_ACTIONS[action]);
        event.addProperty("time", time != null ? time : Instant.now().toString());
        copy(body, event, "latitude", "number");
        copy(body, event, "longitude", "number");
        if (description != null) event.addProperty("description", description);

        String now = Instant.now().toString();
        JsonObject trip = trips.get(userId + "/" + tripId);
        if (action == 0) {
            if (trip != null) throw bad("Trip " + tripId + " was already started");
            trip = new JsonObject();
            trip.addProperty("id", tripId);
            trip.addProperty("user_id", userId);
            trip.addProperty("is_started", true);
            for (String flag : new String[] {"is_paused", "is_ended", "is_deleted"}) trip.addProperty(flag, false);
            trip.addProperty("created_at", now);
            trip.add("events", new JsonArray());
            trips.put(userId + "/" + tripId, trip);
        } else if (trip == null) {
            throw bad("Trip " + tripId + " was never started");
        } else if (trip.get("is_ended").getAsBoolean()) {
            throw bad("Trip " + tripId + " has already ended");
        }
        if (action == 1 || action == 2) trip.addProperty("is_paused", action == 2);
        if (action == 3) trip.addProperty("is_ended", true);
        if (description != null) trip.addProperty("description", description);
        trip.addProperty("updated_at", now);
        trip.getAsJsonArray("events").add(event);
        return message("Trip " + tripId + " " + TRIP_DONE[action]);
    }

    /** GET /v1/trips/active/v2/{user}/ -> {"data": [trip summaries of trips not ended]}. */
    private JsonObject activeTrips(HttpExchange ex, String userId) {
        authorize(ex);
        existingUser(userId);
        JsonArray list = new JsonArray();
        for (JsonObject trip : trips.values()) {
            if (!trip.get("user_id").getAsString().equals(userId) || trip.get("is_ended").getAsBoolean()) continue;
            JsonObject summary = new JsonObject();
            for (String key : TRIP_SUMMARY) summary.add(key, trip.get(key).deepCopy());
            list.add(summary);
        }
        return wrap("data", list);
    }

    /** POST /v1/location/ [payload, ...]: each stored under its user_id (or the caller's id) -> {"msg"}. */
    private JsonObject storeLocations(HttpExchange ex) {
        String caller = authorize(ex);
        JsonElement body = parse(ex);
        if (!body.isJsonArray() || body.getAsJsonArray().size() == 0) {
            throw bad("Body must be a non-empty JSON array of locations");
        }
        List<String> owners = new ArrayList<>();
        for (JsonElement item : body.getAsJsonArray()) {
            if (!item.isJsonObject()) throw bad("Each location must be a JSON object");
            String owner = optional(item.getAsJsonObject(), "user_id");
            existingUser(owner != null ? owner : caller);
            owners.add(owner != null ? owner : caller);
        }
        for (int i = 0; i < owners.size(); i++) {
            locations.computeIfAbsent(owners.get(i), k -> new ArrayList<>())
                    .add(body.getAsJsonArray().get(i).getAsJsonObject().deepCopy());
        }
        return message("Stored " + owners.size() + " location(s)");
    }

    /** GET /v1/user/ctr/?campaign_log_id=... recorded for the caller -> {"msg"}. */
    private JsonObject recordCampaign(HttpExchange ex) {
        String caller = authorize(ex);
        String id = query(ex).get("campaign_log_id");
        if (id == null || id.trim().isEmpty()) throw bad("campaign_log_id is required");
        campaignIds.computeIfAbsent(caller, k -> new ArrayList<>()).add(id);
        return message("Campaign " + id + " recorded");
    }

    /**
     * POST /v1/user/logout/ {user_id}: logs out the caller when the Authorization value is a user id,
     * else the user the body's user_id names (a user id or a device token) -> {"user_id": ...}.
     */
    private JsonObject logout(HttpExchange ex) {
        String caller = authorize(ex);
        JsonObject body = object(ex);
        JsonObject user = users.containsKey(caller) ? users.get(caller) : findUser(optional(body, "user_id"));
        if (user == null) throw bad("No user to log out");
        String id = user.get("user_id").getAsString();
        loggedOut.add(id);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", id);
        return answer;
    }

    // ------------------------------------------------------------------ helpers

    /** The Authorization value: an issued token, or a user id that has not logged out; else 401. */
    private String authorize(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean known = auth != null
                && (tokens.contains(auth) || (users.containsKey(auth) && !loggedOut.contains(auth)));
        if (!known) throw new ApiError(401, "GS401", "Authorization is not a valid token or user id");
        return auth;
    }

    private JsonObject existingUser(String id) {
        JsonObject user = users.get(id);
        if (user == null) throw bad("Unknown user " + id);
        return user;
    }

    /** The user whose id, or else whose device_token, equals key; null when none. */
    private JsonObject findUser(String key) {
        if (key == null) return null;
        if (users.containsKey(key)) return users.get(key);
        for (JsonObject user : users.values()) {
            if (user.has("device_token") && user.get("device_token").getAsString().equals(key)) return user;
        }
        return null;
    }

    private static JsonElement parse(HttpExchange ex) {
        try {
            return JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw bad("Body is not valid JSON");
        }
    }

    private static JsonObject object(HttpExchange ex) {
        JsonElement body = parse(ex);
        if (!body.isJsonObject()) throw bad("Body must be a JSON object");
        return body.getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return params;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw bad("Malformed query string");
        }
        return params;
    }

    /** body[key] when present and not null, checked to be a "string", "boolean" or "number"; else null. */
    private static JsonPrimitive typed(JsonObject body, String key, String type) {
        JsonElement value = body.get(key);
        if (value == null || value.isJsonNull()) return null;
        JsonPrimitive p = value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
        boolean ok = p != null && (type.equals("string") ? p.isString()
                : type.equals("boolean") ? p.isBoolean() : p.isNumber());
        if (!ok) throw bad(key + " must be a " + type);
        return p;
    }

    /** A non-blank string field, or null when absent; 400 when present but blank or not a string. */
    private static String optional(JsonObject body, String key) {
        JsonPrimitive p = typed(body, key, "string");
        if (p != null && p.getAsString().trim().isEmpty()) throw bad(key + " must not be blank");
        return p == null ? null : p.getAsString();
    }

    private static String required(JsonObject body, String key) {
        String value = optional(body, key);
        if (value == null) throw bad(key + " is required");
        return value;
    }

    private static void copy(JsonObject from, JsonObject to, String key, String type) {
        JsonPrimitive value = typed(from, key, type);
        if (value != null) to.add(key, value);
    }

    private static List<JsonObject> copies(Collection<JsonObject> items) {
        List<JsonObject> copy = new ArrayList<>();
        items.forEach(item -> copy.add(item.deepCopy()));
        return copy;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject message(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("msg", text);
        return object;
    }

    private static ApiError bad(String message) {
        return new ApiError(400, "GS400", message);
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
