// Stand-in, not the real server: the app's REST database, for running the clients here.
package vn.alvirex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the app's REST database: in-memory tables of JSON rows, shared with the backend
 * stand-in, and the REST interface that DatabaseClient calls (select, eq filters, order, limit,
 * insert and update), which refuses a request without an apikey header.
 */
public final class Store {
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();

    Store(String... names) {
        for (String name : names) tables.put(name, new ArrayList<>());
    }

    /** Adds the row, with an id and a createdAt as the database's defaults where it has none. */
    public synchronized JSONObject insert(String table, JSONObject row) throws Exception {
        if (!row.has("id")) row.put("id", UUID.randomUUID().toString());
        if (!row.has("createdAt")) row.put("createdAt", Instant.now().toString());
        tables.get(table).add(row);
        return row;
    }

    /** The rows, in insertion order, whose columns equal every value given; the rows themselves. */
    public synchronized List<JSONObject> select(String table, Map<String, String> equal) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : tables.get(table)) {
            boolean match = true;
            for (Map.Entry<String, String> e : equal.entrySet()) {
                match &= row.has(e.getKey()) && String.valueOf(row.opt(e.getKey())).equals(e.getValue());
            }
            if (match) rows.add(row);
        }
        return rows;
    }

    public synchronized JSONObject first(String table, String column, String value) {
        List<JSONObject> rows = select(table, Map.of(column, value));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Sets the fields on every matching row. */
    public synchronized int update(String table, Map<String, String> equal, JSONObject fields) throws Exception {
        List<JSONObject> rows = select(table, equal);
        for (JSONObject row : rows) {
            for (String key : fields.keySet()) row.put(key, fields.opt(key));
        }
        return rows.size();
    }

    void handle(HttpExchange exchange) throws Exception {
        String body = Stubs.body(exchange);
        if (exchange.getRequestHeaders().getFirst("apikey") == null) {
            Stubs.send(exchange, 401, new JSONObject().put("message", "No API key found in request"));
            return;
        }
        String table = exchange.getRequestURI().getPath().replaceFirst("^.*/", "");
        if (!tables.containsKey(table)) {
            Stubs.send(exchange, 404, new JSONObject().put("message", "No table " + table));
            return;
        }
        String select = "*";
        String order = null;
        int limit = Integer.MAX_VALUE;
        Map<String, String> equal = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : Stubs.query(exchange).entrySet()) {
            switch (e.getKey()) {
                case "select": select = e.getValue(); break;
                case "order": order = e.getValue(); break;
                case "limit": limit = Integer.parseInt(e.getValue()); break;
                default:
                    if (!e.getValue().startsWith("eq.")) throw new IllegalArgumentException("Only eq filters: " + e);
                    equal.put(e.getKey(), e.getValue().substring(3));
            }
        }
        switch (exchange.getRequestMethod()) {
            case "GET":
                List<JSONObject> rows = select(table, equal);
                if (order != null) {
                    String column = order.replaceFirst("\\.(asc|desc)$", "");
                    Comparator<JSONObject> byColumn = Comparator.comparing(row -> String.valueOf(row.opt(column)));
                    // Reversed first, so that rows of equal value stay newest first too.
                    if (order.endsWith(".desc")) {
                        Collections.reverse(rows);
                        byColumn = byColumn.reversed();
                    }
                    rows.sort(byColumn);
                }
                JSONArray result = new JSONArray();
                for (JSONObject row : rows.subList(0, Math.min(limit, rows.size()))) {
                    JSONObject out = new JSONObject();
                    for (String column : "*".equals(select) ? row.keySet() : List.of(select.split(","))) {
                        out.put(column.trim(), row.opt(column.trim()));
                    }
                    result.put(out);
                }
                Stubs.send(exchange, 200, result);
                break;
            case "POST":
                Object value = new JSONTokener(body).nextValue();
                JSONArray inserts = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                for (int i = 0; i < inserts.length(); i++) insert(table, inserts.getJSONObject(i));
                Stubs.send(exchange, 201, null);
                break;
            case "PATCH":
                update(table, equal, new JSONObject(body));
                Stubs.send(exchange, 204, null);
                break;
            default:
                Stubs.send(exchange, 405, new JSONObject().put("message", "Method not allowed"));
        }
    }
}
