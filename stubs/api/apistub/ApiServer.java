/*
 * Stand-in for the business's REST server, which cannot be had here: a small HTTP server that
 * does that server's work for every path of the app's network/ApiService, under /api/, and
 * serves uploaded images under /storage/. Its records live in memory (see Store), loaded from
 * stubs/api/seed.json (or the file named by the system property apistub.seed). Tests start it
 * in-process with start(0); main starts it alone.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /**
     * Query parameters that hold a day (yyyy-MM-dd); a row matches when its field of the same
     * name falls on that day.
     */
    private static final String[] DATE_PARAMS = {"order_detail_at", "payment_at", "release_at", "start_at", "order_at"};

    /**
     * The resources that GET answers as filtered lists.
     */
    private static final List<String> LISTS = Arrays.asList("customers", "routes", "categories", "magazines",
            "brands", "cities", "order_details", "appointments", "payments", "cheques", "banks", "discount_types",
            "payment_types", "units", "order_types", "stocks", "products");

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Store store;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    private ApiServer(int port, Store store) throws IOException {
        this.store = store;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // With no executor set, every request is handled in turn on the server's one thread.
        this.server.createContext("/", this::handle);
    }

    /**
     * Loads the seed and starts serving on the port; 0 takes a free port.
     */
    public static ApiServer start(int port) throws IOException {
        Path seed = Paths.get(System.getProperty("apistub.seed", "stubs/api/seed.json"));
        ApiServer api = new ApiServer(port, Store.load(seed));
        api.server.start();
        return api;
    }

    /**
     * The base URL the app is given, as the tenant's QR code would give it.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The stored rows of a resource (e.g. "payments", "order_details"), as they are now.
     */
    public List<JsonObject> records(String resource) {
        return store.list(resource);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in serving at " + api.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // A path that starts with "//" (the app's image URLs do) is read by URI as an authority.
            URI uri = ex.getRequestURI();
            String path = ((uri.getRawAuthority() == null ? "" : "/" + uri.getRawAuthority()) + uri.getPath()).replaceAll("/+", "/");
            if (path.startsWith("/storage/")) {
                serveFile(ex, path.substring("/storage/".length()));
            } else if (path.startsWith("/api/")) {
                route(ex, path.substring("/api/".length()).replaceAll("/$", ""));
            } else {
                error(ex, 404, "Not found");
            }
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());

        // The calls the app makes without a token.
        if (method.equals("POST") && path.equals("login")) {
            login(ex);
            return;
        }
        if (method.equals("POST") && path.equals("register")) {
            register(ex);
            return;
        }
        if (method.equals("POST") && path.equals("refresh")) {
            refresh(ex);
            return;
        }
        if (method.equals("GET") && path.equals("settings")) {
            send(ex, 200, toArray(store.list("settings")));
            return;
        }

        String userId = bearerUser(ex);
        if (userId == null) {
            error(ex, 401, "Unauthenticated.");
            return;
        }

        if (method.equals("GET")) {
            switch (path) {
                case "user":
                    send(ex, 200, user(userId));
                    return;
                case "V1/order_details":
                    send(ex, 200, toArray(withRelations("order_details", store.list("order_details"))));
                    return;
                case "V1/payments":
                    send(ex, 200, toArray(withRelations("payments", store.list("payments"))));
                    return;
                case "orders":
                    send(ex, 200, ordersByProduct(query.get("order_at")));
                    return;
                case "payments_by_users":
                    send(ex, 200, paymentsByUsers(query.get("payment_at")));
                    return;
                case "to_visit":
                    send(ex, 200, toVisit(Integer.parseInt(query.getOrDefault("days", "0"))));
                    return;
                case "track":
                    track(ex, query.get("product_serial"));
                    return;
                case "track_stock":
                    trackStock(ex, query.get("product_serial"));
                    return;
                case "users":
                    send(ex, 200, toArray(users(query.get("from"))));
                    return;
                case "discounts":
                    send(ex, 200, toArray(nested("discounts")));
                    return;
                default:
                    if (LISTS.contains(path)) {
                        send(ex, 200, toArray(withRelations(path, filter(store.list(path), query))));
                        return;
                    }
            }
        }

        if (method.equals("POST") || method.equals("PUT")) {
            switch (path) {
                case "products":
                    send(ex, 200, store.save("products", body(ex).getAsJsonObject()));
                    return;
                case "users":
                    JsonObject posted = body(ex).getAsJsonObject();
                    send(ex, 200, publicUser(change(Store.str(posted, "id"), posted, "fcmt", "active")));
                    return;
                case "customers/location":
                    int located = saveAll("customers", body(ex));
                    send(ex, 200, message(located + " locations saved"));
                    return;
                case "exist/stock":
                    existStock(ex);
                    return;
                case "upload":
                    upload(ex);
                    return;
                case "customers":
                case "stocks":
                case "order_details":
                case "appointments":
                case "payments":
                case "cheques":
                    send(ex, 200, message(saveAll(path, body(ex)) + " records saved"));
                    return;
                case "product_stocks":
                    send(ex, 200, message(saveAll("stocks", body(ex)) + " records saved"));
                    return;
                default:
                    if (method.equals("PUT") && path.startsWith("users/")) {
                        changeUser(ex, path.substring("users/".length()));
                        return;
                    }
            }
        }
        error(ex, 404, "Not found");
    }

    // ---- account ----

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = form(readText(ex));
        String username = form.get("username");
        for (JsonObject user : store.list("users")) {
            boolean named = username != null
                    && (username.equals(Store.str(user, "email")) || username.equals(Store.str(user, "username")));
            if (named && form.get("password") != null && form.get("password").equals(Store.str(user, "password"))) {
                send(ex, 200, issueToken(Store.str(user, "id")));
                return;
            }
        }
        error(ex, 401, "The username or password is incorrect.");
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = form(readText(ex));
        JsonObject user = new JsonObject();
        user.addProperty("name", form.get("name"));
        user.addProperty("email", form.get("email"));
        user.addProperty("password", form.get("password"));
        user.addProperty("active", 1);
        user.add("roles", new JsonArray());
        send(ex, 200, issueToken(Store.str(store.save("users", user), "id")));
    }

    private void refresh(HttpExchange ex) throws IOException {
        String userId = refreshTokens.remove(form(readText(ex)).get("refresh_token"));
        if (userId == null) {
            error(ex, 401, "The refresh token is invalid.");
            return;
        }
        send(ex, 200, issueToken(userId));
    }

    private JsonObject issueToken(String userId) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        JsonObject token = new JsonObject();
        token.addProperty("token_type", "Bearer");
        token.addProperty("expires_in", 86400);
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        return token;
    }

    private String bearerUser(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer "))
            return null;
        return accessTokens.get(header.substring("Bearer ".length()).trim());
    }

    private JsonObject user(String userId) {
        return publicUser(store.find("users", userId));
    }

    private static JsonObject publicUser(JsonObject user) {
        if (user != null)
            user.remove("password");
        return user;
    }

    /**
     * Users changed at or after "from"; its digits are compared with those of updated_at, so
     * "1900:01:01 00:00:00" gives every user.
     */
    private List<JsonObject> users(String from) {
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject user : store.list("users")) {
            String updated = Store.str(user, "updated_at");
            if (from == null || from.isEmpty() || updated == null || digits(updated).compareTo(digits(from)) >= 0)
                users.add(publicUser(user));
        }
        return users;
    }

    /**
     * Applies the posted user's active flag to the user of the path and answers every user.
     */
    private void changeUser(HttpExchange ex, String id) throws IOException {
        JsonObject posted = body(ex).getAsJsonObject();
        if (store.find("users", id) == null) {
            error(ex, 404, "No such user");
            return;
        }
        change(id, posted, "active");
        send(ex, 200, toArray(users(null)));
    }

    /**
     * Writes the named posted fields, with the time, over the stored user; the rest stays, as the
     * server keeps its own role links (the roles with their pivot).
     */
    private JsonObject change(String id, JsonObject posted, String... fields) {
        JsonObject change = new JsonObject();
        change.addProperty("id", id);
        for (String field : fields)
            change.add(field, posted.get(field));
        change.addProperty("updated_at", now());
        return store.save("users", change);
    }

    // ---- lists ----

    /**
     * Keeps the rows that match every filter given: the day of a date parameter, the customer,
     * the id, credit (1: rows with a balance left). An empty value filters nothing.
     */
    private static List<JsonObject> filter(List<JsonObject> rows, Map<String, String> query) {
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject row : rows) {
            boolean keep = true;
            for (String param : DATE_PARAMS)
                if (given(query, param))
                    keep &= sameDay(Store.str(row, param), query.get(param));
            if (given(query, "customer"))
                keep &= query.get("customer").equals(Store.str(row, "customer_id"));
            if (given(query, "id"))
                keep &= query.get("id").equals(Store.str(row, "id"));
            if ("1".equals(query.get("credit")))
                keep &= decimal(Store.str(row, "balance")).signum() > 0;
            if (keep)
                kept.add(row);
        }
        return kept;
    }

    private static boolean given(Map<String, String> query, String param) {
        return query.get(param) != null && !query.get(param).isEmpty();
    }

    private static boolean sameDay(String value, String day) {
        return value != null && value.length() >= 10 && day.length() >= 10
                && value.substring(0, 10).equals(day.substring(0, 10));
    }

    /**
     * Attaches the related rows that the app's entity of this resource carries.
     */
    private List<JsonObject> withRelations(String resource, List<JsonObject> rows) {
        for (JsonObject row : rows) {
            switch (resource) {
                case "order_details":
                    attach(row, "customer", "customers", "customer_id");
                    attach(row, "user", "users", "user_id");
                    if (row.has("user"))
                        publicUser(row.getAsJsonObject("user"));
                    break;
                case "cheques":
                    attach(row, "customer", "customers", "customer_id");
                    attach(row, "bank", "banks", "bank_id");
                    break;
                case "payments":
                    attach(row, "customer", "customers", "customer_id");
                    attach(row, "received", "users", "received_by");
                    if (row.has("received"))
                        publicUser(row.getAsJsonObject("received"));
                    attach(row, "order_detail", "order_details", "order_detail_id");
                    attach(row, "payment_type", "payment_types", "payment_type_id");
                    break;
                case "appointments":
                    attach(row, "customer", "customers", "customer_id");
                    break;
                case "stocks":
                    attach(row, "product", "products", "product_id");
                    break;
                default:
            }
        }
        return rows;
    }

    private void attach(JsonObject row, String field, String resource, String key) {
        if (!row.has(field)) {
            JsonObject related = store.find(resource, Store.str(row, key));
            if (related != null)
                row.add(field, related);
        }
    }

    /**
     * The rows nested under this field in every order detail: its order lines ("orders") or its
     * discounts, which the app posts inside their order detail.
     */
    private List<JsonObject> nested(String field) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject detail : store.list("order_details")) {
            if (detail.has(field) && detail.get(field).isJsonArray())
                for (JsonElement row : detail.getAsJsonArray(field))
                    rows.add(row.getAsJsonObject());
        }
        return rows;
    }

    /**
     * The day's order lines summed per product: one row a product with its total_qty and total.
     */
    private JsonArray ordersByProduct(String orderAt) {
        Map<String, JsonObject> byProduct = new LinkedHashMap<>();
        for (JsonObject line : nested("orders")) {
            if (orderAt != null && !orderAt.isEmpty() && !sameDay(Store.str(line, "order_at"), orderAt))
                continue;
            String productId = Store.str(line, "product_id");
            JsonObject sum = byProduct.get(productId);
            if (sum == null) {
                sum = new JsonObject();
                sum.addProperty("id", productId);
                sum.addProperty("product_id", productId);
                sum.addProperty("order_at", Store.str(line, "order_at"));
                sum.addProperty("sent", 1);
                sum.addProperty("total_qty", 0);
                sum.addProperty("total", "0");
                JsonObject product = store.find("products", productId);
                if (product != null)
                    sum.add("product", product);
                byProduct.put(productId, sum);
            }
            sum.addProperty("total_qty", decimal(Store.str(sum, "total_qty")).add(decimal(Store.str(line, "qty"))));
            sum.addProperty("total", decimal(Store.str(sum, "total")).add(decimal(Store.str(line, "total"))).toPlainString());
        }
        return toArray(new ArrayList<>(byProduct.values()));
    }

    /**
     * The day's payments summed per user who received them; users who received none that day are
     * left out.
     */
    private JsonArray paymentsByUsers(String paymentAt) {
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        for (JsonObject payment : store.list("payments")) {
            if (paymentAt != null && !paymentAt.isEmpty() && !sameDay(Store.str(payment, "payment_at"), paymentAt))
                continue;
            String userId = Store.str(payment, "received_by");
            totals.put(userId, totals.getOrDefault(userId, BigDecimal.ZERO).add(decimal(Store.str(payment, "amount"))));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> t : totals.entrySet()) {
            JsonObject user = store.find("users", t.getKey());
            JsonObject row = new JsonObject();
            row.addProperty("name", user == null ? "" : Store.str(user, "name"));
            row.addProperty("total", t.getValue().toPlainString());
            rows.add(row);
        }
        return toArray(rows);
    }

    /**
     * Customers with no order detail in the last "days" days.
     */
    private JsonArray toVisit(int days) {
        String since = LocalDate.now().minusDays(days).toString();
        List<JsonObject> details = store.list("order_details");
        List<JsonObject> visits = new ArrayList<>();
        for (JsonObject customer : store.list("customers")) {
            String last = null;
            for (JsonObject detail : details) {
                String at = Store.str(detail, "order_detail_at");
                if (at != null && Store.str(customer, "id").equals(Store.str(detail, "customer_id"))
                        && (last == null || at.compareTo(last) > 0))
                    last = at;
            }
            if (last == null || last.substring(0, 10).compareTo(since) <= 0) {
                JsonObject visit = new JsonObject();
                for (String field : new String[]{"id", "name", "address", "mobile"})
                    visit.add(field, customer.get(field));
                visits.add(visit);
            }
        }
        return toArray(visits);
    }

    // ---- serials ----

    private void track(HttpExchange ex, String serial) throws IOException {
        for (JsonObject line : nested("orders")) {
            if (serial != null && serial.equals(Store.str(line, "product_serial"))) {
                attach(line, "customer", "customers", "customer_id");
                send(ex, 200, line);
                return;
            }
        }
        error(ex, 404, "No order line has this serial");
    }

    private JsonObject stockWithSerial(String serial) {
        for (JsonObject stock : store.list("stocks"))
            if (serial != null && serial.equals(Store.str(stock, "product_serial")))
                return withRelations("stocks", Collections.singletonList(stock)).get(0);
        return null;
    }

    private void trackStock(HttpExchange ex, String serial) throws IOException {
        JsonObject stock = stockWithSerial(serial);
        if (stock == null)
            error(ex, 404, "No stock row has this serial");
        else
            send(ex, 200, stock);
    }

    /**
     * The serial comes as a form field (or a query parameter). 200 when a stock row has it, else
     * 404.
     */
    private void existStock(HttpExchange ex) throws IOException {
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        params.putAll(form(readText(ex)));
        if (stockWithSerial(params.get("product_serial")) != null)
            send(ex, 200, message("In stock"));
        else
            error(ex, 404, "Not in stock");
    }

    // ---- posts ----

    /**
     * Saves a posted list, or a single posted object, row by row; answers how many were saved.
     */
    private int saveAll(String resource, JsonElement body) {
        JsonArray rows = new JsonArray();
        if (body.isJsonArray())
            rows = body.getAsJsonArray();
        else if (body.isJsonObject())
            rows.add(body);
        for (JsonElement row : rows)
            store.save(resource, row.getAsJsonObject());
        return rows.size();
    }

    /**
     * Multipart: the part with a file name is the image; the customer_id part names the customer,
     * whose image becomes the stored file's path under /storage/.
     */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            error(ex, 422, "A multipart body is needed");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = null;
        for (byte[] part : split(readAll(ex.getRequestBody()), ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headerEnd < 0)
                continue;
            String headers = new String(part, 0, headerEnd, StandardCharsets.ISO_8859_1);
            int end = part.length;
            if (end - 2 >= headerEnd + 4 && part[end - 2] == '\r' && part[end - 1] == '\n')
                end -= 2;
            byte[] content = Arrays.copyOfRange(part, headerEnd + 4, end);
            String name = attribute(headers, "name");
            String partFile = attribute(headers, "filename");
            if (partFile != null) {
                file = content;
                fileName = partFile;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
        String customerId = fields.get("customer_id");
        if (file == null || customerId == null || store.find("customers", customerId) == null) {
            error(ex, 422, "An image and a known customer_id are needed");
            return;
        }
        String stored = "customers/" + UUID.randomUUID() + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(stored, file);
        JsonObject change = new JsonObject();
        change.addProperty("id", customerId);
        change.addProperty("image", stored);
        store.save("customers", change);
        JsonObject answer = message("Image uploaded");
        answer.addProperty("image", stored);
        send(ex, 200, answer);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            error(ex, 404, "Not found");
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- answers ----

    private static JsonObject message(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        return answer;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, message(message));
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonArray toArray(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows)
            array.add(row);
        return array;
    }

    // ---- reading requests ----

    private static JsonElement body(HttpExchange ex) throws IOException {
        return new JsonParser().parse(readText(ex));
    }

    private static String readText(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Decodes "a=1&b=2" (a query string or a form-encoded body).
     */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static List<byte[]> split(byte[] data, byte[] delimiter) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int next = indexOf(data, delimiter, from);
            if (next < 0)
                break;
            // Each part starts after the line break that ends the boundary line.
            parts.add(Arrays.copyOfRange(data, Math.min(from + 2, next), next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static BigDecimal decimal(String value) {
        try {
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    private static String digits(String value) {
        return value.replaceAll("[^0-9]", "");
    }
}
