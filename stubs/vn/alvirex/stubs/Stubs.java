// Stand-in, not the real servers: starts every stand-in the clients call, on 127.0.0.1.
package vn.alvirex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-ins for the servers that the app's clients call: the backend, the REST database, the
 * deals API, the voucher page, the product-data service and its images. One HTTP server on
 * 127.0.0.1 serves them all from one in-memory store, seeded from seed.json.
 */
public final class Stubs {
    /** The five settings that point the clients at these stand-ins. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    public final Store store = new Store("User", "AffiliateOrder", "WithdrawalRequest", "ConvertedLink", "Ledger");
    public final JSONObject seed;
    private final String base;

    private Stubs(HttpServer server) throws Exception {
        try (InputStream in = Stubs.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        settings.put("backend.url", base);
        settings.put("database.url", base + "rest/v1");
        settings.put("deals.url", base + "deals");
        settings.put("vouchers.url", base + "ma-giam-gia");
        settings.put("productData.url", base + "product-data?url=");
    }

    /** Starts every stand-in on a free port of 127.0.0.1, in this JVM. */
    public static Stubs start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Stubs stubs = new Stubs(server);
        Backend backend = new Backend(stubs);
        stubs.serve(server, "/api/", backend::handle);
        stubs.serve(server, "/rest/v1/", stubs.store::handle);
        stubs.serve(server, "/deals", stubs::deals);
        stubs.serve(server, "/ma-giam-gia", stubs::vouchers);
        stubs.serve(server, "/product-data", stubs::productData);
        stubs.serve(server, "/images/", Stubs::image);
        server.start();
        return stubs;
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** One request at a time across all paths, and a failure answers 500 with its message. */
    private void serve(HttpServer server, String path, Handler handler) {
        HttpHandler guarded = exchange -> {
            try {
                synchronized (store) {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                try {
                    send(exchange, 500, new JSONObject().put("success", false).put("error", String.valueOf(e)));
                } catch (Exception ignored) {
                    exchange.close();
                }
            }
        };
        server.createContext(path, guarded);
    }

    private void deals(HttpExchange exchange) throws Exception {
        send(exchange, 200, new JSONObject().put("success", true).put("deals", seed.getJSONArray("deals")));
    }

    /** The voucher page: one card a seed voucher, in the page's markup. */
    private void vouchers(HttpExchange exchange) throws Exception {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body><main class=\"v-list\">\n");
        JSONArray vouchers = seed.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject v = vouchers.getJSONObject(i);
            html.append("<article class=\"v-card\">\n")
                    .append("  <span class=\"v-shop\">").append(escape(v.getString("shop"))).append("</span>\n")
                    .append("  <span class=\"v-scope\"><i>🏪</i> ").append(escape(v.getString("scope"))).append("</span>\n")
                    .append("  <h3 class=\"v-title\">").append(escape(v.getString("title"))).append("</h3>\n")
                    .append("  <p class=\"v-meta\">").append(escape(v.getString("meta"))).append("</p>\n")
                    .append("  <button class=\"v-copy\" data-code=\"").append(escape(v.getString("code"))).append("\">Sao chép</button>\n")
                    .append("  <a class=\"v-go\" href=\"").append(escape(v.getString("url"))).append("\">Dùng ngay</a>\n")
                    .append("</article>\n");
        }
        send(exchange, 200, "text/html; charset=utf-8", html.append("</main></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static final Pattern ITEM_ID = Pattern.compile("-i\\.\\d+\\.(\\d+)|/product/\\d+/(\\d+)");

    /** The product of the seed catalogue whose item id the link carries. */
    private void productData(HttpExchange exchange) throws Exception {
        Matcher matcher = ITEM_ID.matcher(query(exchange).getOrDefault("url", ""));
        if (matcher.find()) {
            String itemId = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            JSONArray products = seed.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (itemId.equals(product.getString("itemId"))) {
                    JSONObject info = new JSONObject()
                            .put("productName", product.getString("productName"))
                            .put("shopName", product.getString("shopName"))
                            .put("imageUrl", base + "images/" + itemId + ".png")
                            .put("price", product.getLong("price"))
                            .put("commission", product.getLong("commission"));
                    send(exchange, 200, new JSONObject().put("status", "success").put("productInfo", info));
                    return;
                }
            }
        }
        send(exchange, 200, new JSONObject().put("status", "error"));
    }

    /** Every image is the same placeholder: a small solid orange square. */
    private static void image(HttpExchange exchange) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xEE4D2D);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static String body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** Sends a JSON body, or none when it is null. */
    static void send(HttpExchange exchange, int code, Object json) throws Exception {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        } else {
            send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
