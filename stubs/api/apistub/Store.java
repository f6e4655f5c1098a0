/*
 * Stand-in for the business's REST server, which cannot be had here: the records of the API
 * stand-in. Each resource is a list of JSON objects, keyed by their "id", loaded from the seed
 * file at start and changed by what the app posts.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?\\}");

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();

    /**
     * Reads the seed: one array of objects per resource. "{today}", "{today-N}" and "{today+N}"
     * in the text become that day as yyyy-MM-dd, so the seed's dates stay near the present day.
     */
    static Store load(Path seed) throws IOException {
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
        Matcher m = TODAY.matcher(text);
        StringBuffer resolved = new StringBuffer();
        while (m.find()) {
            int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(resolved, LocalDate.now().plusDays(days).toString());
        }
        m.appendTail(resolved);

        Store store = new Store();
        JsonObject root = new JsonParser().parse(resolved.toString()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            List<JsonObject> rows = store.table(e.getKey());
            for (JsonElement row : e.getValue().getAsJsonArray())
                rows.add(row.getAsJsonObject());
        }
        return store;
    }

    private List<JsonObject> table(String resource) {
        return tables.computeIfAbsent(resource, k -> new ArrayList<>());
    }

    /**
     * A copy of the resource's rows; changing it changes nothing stored.
     */
    synchronized List<JsonObject> list(String resource) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject row : table(resource))
            copy.add(row.deepCopy());
        return copy;
    }

    synchronized JsonObject find(String resource, String id) {
        if (id == null)
            return null;
        for (JsonObject row : table(resource))
            if (id.equals(str(row, "id")))
                return row.deepCopy();
        return null;
    }

    /**
     * Insert-or-update by "id": the posted fields are written over the stored row, or the row is
     * added. A row without an id gets the next number after the highest numeric id. A posted row
     * carrying a "sent" flag is stored as sent, with the rows nested in it, since it now is on
     * the server. Returns a copy of the stored row.
     */
    synchronized JsonObject save(String resource, JsonObject posted) {
        markSent(posted);
        List<JsonObject> rows = table(resource);
        if (!posted.has("id") || posted.get("id").isJsonNull()) {
            long max = 0;
            for (JsonObject row : rows) {
                try {
                    max = Math.max(max, Long.parseLong(str(row, "id")));
                } catch (NumberFormatException ignored) {
                }
            }
            posted.addProperty("id", max + 1);
        }
        String id = str(posted, "id");
        for (JsonObject row : rows) {
            if (id.equals(str(row, "id"))) {
                for (Map.Entry<String, JsonElement> e : posted.entrySet())
                    if (!e.getKey().equals("id"))
                        row.add(e.getKey(), e.getValue());
                return row.deepCopy();
            }
        }
        rows.add(posted);
        return posted.deepCopy();
    }

    private static void markSent(JsonObject row) {
        if (row.has("sent"))
            row.addProperty("sent", 1);
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (e.getValue().isJsonArray()) {
                JsonArray nested = e.getValue().getAsJsonArray();
                for (JsonElement n : nested)
                    if (n.isJsonObject())
                        markSent(n.getAsJsonObject());
            }
        }
    }

    /**
     * The field as text, or null when it is missing or JSON null.
     */
    static String str(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }
}
