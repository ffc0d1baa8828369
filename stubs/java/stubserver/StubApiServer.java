package stubserver;

import com.dorbelio.estacionesdeservicio.utilities.Validator;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Stand-in for the app's REST server, which cannot be had: a small working replacement written
 * from the app's callers (api/ApiServiceEstacionesDeServicio.java, api/response and the models).
 * It keeps users, stations, reports and rates in memory, optionally loaded from a JSON file, and
 * computes every answer from them and the request. A failure is an HTTP error status with a body
 * {"code": N}; the app's response_N string says what N means. Listens on loopback only.
 *
 * Run alone: java -cp target/classes:GSON_JAR stubserver.StubApiServer [--port N] [data.json]
 */
public class StubApiServer {

    /** Dates as the app's Gson reads them. */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final HttpServer server;
    private JsonObject data;
    private final Map<String, String> tokens = new HashMap<>();

    public StubApiServer(int port, JsonObject initialData) throws IOException {
        load(initialData);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        JsonObject initialData = new JsonObject();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else {
                initialData = readData(args[i]);
            }
        }
        StubApiServer stub = new StubApiServer(port, initialData);
        System.out.println("Stub API server listening on " + stub.url() + " (Enter stops it)");
        new Scanner(System.in).nextLine();
        stub.stop();
    }

    public static JsonObject readData(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Replaces all data (users, stations, reports, rates) and forgets every token. */
    public synchronized void load(JsonObject initialData) {
        data = initialData.deepCopy();
        for (String table : new String[]{"users", "stations", "reports", "rates"}) {
            if (!data.has(table)) {
                data.add(table, new JsonArray());
            }
            for (JsonElement row : data.getAsJsonArray(table)) {
                for (String key : new String[]{"_id", "creationDate", "updateDate"}) {
                    if (!row.getAsJsonObject().has(key)) {
                        row.getAsJsonObject().addProperty(key, key.equals("_id") ? newId() : now());
                    }
                }
            }
        }
        tokens.clear();
    }

    /** A copy of the server's state, as stored. */
    public synchronized JsonObject data() {
        return data.deepCopy();
    }

    /** An error the app reads as ErrorResponse. */
    static class ApiError extends Exception {
        final int status;
        final int code;

        ApiError(int status, int code) {
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject body;
        try {
            synchronized (this) {
                body = route(exchange);
            }
            body.addProperty("code", 0);
            body.addProperty("message", "OK");
            body.addProperty("success", "true");
        } catch (ApiError e) {
            status = e.status;
            body = new JsonObject();
            body.addProperty("code", e.code);
        } catch (RuntimeException e) {
            status = 500;
            body = new JsonObject();
            body.addProperty("code", 9000);
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(HttpExchange exchange) throws ApiError, IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> form = readForm(exchange);
        // "PUT /stations/_": the last segment is the id, or the date, or "reset".
        String route = method + " /" + path[0] + (path.length == 3 ? "/" + path[1] : "") + (path.length > 1 ? "/_" : "");
        String last = decode(path[path.length - 1]);
        JsonObject answer = new JsonObject();
        switch (route) {
            case "GET /tokens":
                String token = signIn(exchange);
                answer.addProperty("token", token);
                answer.add("user", publicUser(tokens.get(token)));
                return answer;
            case "GET /stations":
                answer.add("stations", data.getAsJsonArray("stations"));
                return answer;
            case "POST /stations":
                requireAdmin(exchange);
                JsonObject station = new JsonObject();
                station.addProperty("_id", newId());
                station.addProperty("rate", 0f);
                station.addProperty("creationDate", now());
                setStationFields(station, form, "");
                data.getAsJsonArray("stations").add(station);
                answer.add("station", station);
                return answer;
            case "PUT /stations/_":
                requireAdmin(exchange);
                JsonObject changed = find("stations", last, 404, 1001);
                setStationFields(changed, form, "");
                answer.add("station", changed);
                return answer;
            case "GET /stations/updatedate/_":
                requireUser(exchange);
                Date since = parseDateToString(last);
                JsonArray updated = new JsonArray();
                for (JsonElement row : data.getAsJsonArray("stations")) {
                    if (parseDate(row.getAsJsonObject().get("updateDate").getAsString()).after(since)) {
                        updated.add(row);
                    }
                }
                if (updated.size() == 0) {
                    throw new ApiError(404, 1002);
                }
                answer.add("stations", updated);
                return answer;
            case "GET /reports":
                requireAdmin(exchange);
                answer.add("reports", data.getAsJsonArray("reports"));
                return answer;
            case "POST /reports":
                JsonObject report = new JsonObject();
                report.addProperty("_id", newId());
                report.addProperty("userId", requireUser(exchange));
                String stationId = form.get("stationId");
                // An empty station id is a new station, stored as none.
                if (stationId != null && !stationId.isEmpty()) {
                    report.addProperty("stationId", stationId);
                }
                report.addProperty("creationDate", now());
                setStationFields(report, form, "station");
                data.getAsJsonArray("reports").add(report);
                answer.add("report", report);
                return answer;
            case "PUT /reports/_":
                requireAdmin(exchange);
                JsonObject processed = find("reports", last, 404, 3001);
                setStationFields(processed, form, "station");
                if (Boolean.parseBoolean(form.get("processed"))) {
                    processed.addProperty("processDate", now());
                    processed.addProperty("processDescription", form.get("processdescription"));
                }
                answer.add("report", processed);
                return answer;
            case "DELETE /reports/_":
                requireAdmin(exchange);
                data.getAsJsonArray("reports").remove(find("reports", last, 404, 3001));
                return answer;
            case "GET /rates":
                requireUser(exchange);
                answer.add("rates", data.getAsJsonArray("rates"));
                return answer;
            case "GET /rates/stationid/_":
            case "GET /rates/userid/_":
                requireUser(exchange);
                String key = path[1].equals("stationid") ? "stationId" : "userId";
                JsonArray rates = new JsonArray();
                for (JsonObject row : where("rates", key, last)) {
                    rates.add(row);
                }
                if (rates.size() == 0 && key.equals("userId")) {
                    throw new ApiError(404, 4002);
                }
                answer.add("rates", rates);
                return answer;
            case "POST /rates":
                String userId = requireUser(exchange);
                JsonObject rated = find("stations", form.get("stationId"), 404, 4003);
                for (JsonObject row : where("rates", "userId", userId)) {
                    if (rated.get("_id").getAsString().equals(text(row, "stationId"))) {
                        throw new ApiError(409, 4005);
                    }
                }
                JsonObject rate = new JsonObject();
                rate.addProperty("_id", newId());
                rate.addProperty("userId", userId);
                rate.addProperty("stationId", rated.get("_id").getAsString());
                rate.addProperty("creationDate", now());
                setRate(rate, form);
                data.getAsJsonArray("rates").add(rate);
                updateAverage(rated);
                answer.add("rate", rate);
                return answer;
            case "PUT /rates/_":
                String owner = requireUser(exchange);
                JsonObject own = find("rates", last, 404, 4001);
                if (!owner.equals(text(own, "userId"))) {
                    throw new ApiError(403, 4007);
                }
                setRate(own, form);
                updateAverage(find("stations", text(own, "stationId"), 404, 4003));
                answer.add("rate", own);
                return answer;
            case "POST /users":
                answer.add("user", publicUser(register(form)));
                return answer;
            case "POST /users/password/_":
                if (!last.equals("reset")) {
                    throw new ApiError(404, 9002);
                }
                if (!Validator.isValidPassword(form.get("newpassword"))) {
                    throw new ApiError(400, 2006);
                }
                JsonObject account = null;
                for (JsonElement row : data.getAsJsonArray("users")) {
                    if (row.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(String.valueOf(form.get("email")))) {
                        account = row.getAsJsonObject();
                    }
                }
                if (account == null) {
                    throw new ApiError(404, 2011);
                }
                account.addProperty("password", form.get("newpassword"));
                answer.add("user", publicUser(account.get("_id").getAsString()));
                return answer;
            default:
                throw new ApiError(404, 9002);
        }
    }

    /** The user of the x-access-* headers: by email when one is given, else by user name. */
    private String signIn(HttpExchange exchange) throws ApiError {
        String username = header(exchange, "x-access-username");
        String email = header(exchange, "x-access-email");
        String password = header(exchange, "x-access-password");
        if (password.isEmpty() || (email.isEmpty() && username.isEmpty())) {
            throw new ApiError(400, 8006);
        }
        for (JsonElement row : data.getAsJsonArray("users")) {
            JsonObject user = row.getAsJsonObject();
            boolean same = email.isEmpty() ? username.equals(text(user, "username"))
                    : email.equalsIgnoreCase(text(user, "email"));
            if (same && password.equals(text(user, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("_id").getAsString());
                return token;
            }
        }
        throw new ApiError(401, 8007);
    }

    private String register(Map<String, String> form) throws ApiError {
        String username = form.get("username");
        String email = form.get("email");
        if (username == null || username.trim().isEmpty()) {
            throw new ApiError(400, 2007);
        }
        if (!Validator.isValidEmail(email)) {
            throw new ApiError(400, 2005);
        }
        if (!Validator.isValidPassword(form.get("password"))) {
            throw new ApiError(400, 2006);
        }
        for (JsonElement row : data.getAsJsonArray("users")) {
            if (username.equals(text(row.getAsJsonObject(), "username"))) {
                throw new ApiError(409, 2003);
            }
            if (email.equalsIgnoreCase(text(row.getAsJsonObject(), "email"))) {
                throw new ApiError(409, 2004);
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("_id", newId());
        user.addProperty("username", username);
        user.addProperty("email", email);
        user.addProperty("password", form.get("password"));
        user.addProperty("admin", false);
        data.getAsJsonArray("users").add(user);
        return user.get("_id").getAsString();
    }

    private JsonObject publicUser(String userId) throws ApiError {
        JsonObject user = find("users", userId, 404, 2001).deepCopy();
        user.remove("password");
        return user;
    }

    /** The user id of the x-access-token header. */
    private String requireUser(HttpExchange exchange) throws ApiError {
        String token = header(exchange, "x-access-token");
        if (token.isEmpty()) {
            throw new ApiError(401, 8003);
        }
        if (!tokens.containsKey(token)) {
            throw new ApiError(401, 8004);
        }
        return tokens.get(token);
    }

    private void requireAdmin(HttpExchange exchange) throws ApiError {
        JsonElement admin = find("users", requireUser(exchange), 401, 8004).get("admin");
        if (admin == null || !admin.getAsBoolean()) {
            throw new ApiError(403, 8008);
        }
    }

    /**
     * The station fields of a station (prefix "") or of a report (prefix "station": stationName,
     * ...). Status comes as "1" or as "1.0"; 2 means closed. Moves the update date.
     */
    private void setStationFields(JsonObject row, Map<String, String> form, String prefix) throws ApiError {
        if (form.get("name") == null || form.get("trademark") == null
                || form.get("latitude") == null || form.get("longitude") == null) {
            throw new ApiError(400, prefix.isEmpty() ? 1004 : 3002);
        }
        row.addProperty(field(prefix, "status"), (int) Float.parseFloat(form.getOrDefault("status", "0")));
        for (String text : new String[]{"name", "trademark", "description", "address"}) {
            row.addProperty(field(prefix, text), form.get(text));
        }
        for (String number : new String[]{"longitude", "latitude"}) {
            row.addProperty(field(prefix, number), Double.parseDouble(form.get(number)));
        }
        for (String flag : new String[]{"petrol", "gnc", "shop", "toilets"}) {
            row.addProperty(field(prefix, flag), Boolean.parseBoolean(form.get(flag)));
        }
        row.addProperty("updateDate", now());
    }

    private static String field(String prefix, String name) {
        return prefix.isEmpty() ? name : prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private void setRate(JsonObject rate, Map<String, String> form) throws ApiError {
        float value = Float.parseFloat(form.getOrDefault("rate", "-1"));
        if (value < 0 || value > 5) {
            throw new ApiError(400, 4004);
        }
        rate.addProperty("rate", value);
        rate.addProperty("review", form.get("review"));
        rate.addProperty("updateDate", now());
    }

    /** The station's rate is the average of its rates; its update date moves. */
    private void updateAverage(JsonObject station) {
        float sum = 0;
        List<JsonObject> rates = where("rates", "stationId", station.get("_id").getAsString());
        for (JsonObject row : rates) {
            sum += row.get("rate").getAsFloat();
        }
        station.addProperty("rate", rates.isEmpty() ? 0 : sum / rates.size());
        station.addProperty("updateDate", now());
    }

    private JsonObject find(String table, String id, int status, int code) throws ApiError {
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (row.getAsJsonObject().get("_id").getAsString().equals(id)) {
                return row.getAsJsonObject();
            }
        }
        throw new ApiError(status, code);
    }

    /** The rows of a table whose key holds this value. */
    private List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (value != null && value.equals(text(row.getAsJsonObject(), key))) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    private static String text(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        StringBuilder body = new StringBuilder();
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                body.append(buffer, 0, n);
            }
        }
        for (String pair : body.toString().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return form;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app sends java.util.Date#toString() text, as "Thu Dec 17 08:14:10 UTC 2026". */
    private static Date parseDateToString(String text) throws ApiError {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new ApiError(400, 1003);
        }
    }
}
