/*
 * Turns a marketplace product link into a Product with price, commission and estimated cashback,
 * and downloads product images as Bitmaps. fetch checks the shared product cache first. It then
 * derives a fallback title from the link with extractNameFromUrl, and only after that calls the
 * configured JSON endpoint. Every later failure ends in a cached fallback Product carrying that
 * title. fetchImage follows the same cache-then-network path for images. Both caches are static
 * and shared by all instances, and both methods block on network I/O, so they must run off the
 * Android main thread, where network access is refused and would end in the fallback.
 */
package vn.alvirex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ProductDataClient {

    /**
     * The productData.url system property can replace the default endpoint; the encoded product
     * link is appended directly, so the value must end with a query parameter ready to take it.
     */
    private static final String ENDPOINT =
            System.getProperty("productData.url", "https://data.addlivetag.com/product-data/product-data.php?url=");

    /**
     * With LruCache's default size of one per entry, these limits count entries: up to 30 images
     * and 50 products, least recently used dropped first.
     */
    private static final LruCache<String, Bitmap> BITMAP_CACHE = new LruCache<>(30);
    private static final LruCache<String, Product> PRODUCT_CACHE = new LruCache<>(50);

    /**
     * Immutable product view; the constructor swaps in placeholder text for a null, blank or
     * literal null name or shop, so those two fields are never null.
     */
    public static final class Product {
        public final String name;
        public final String shop;
        public final String imageUrl;
        public final long price;      // VND
        public final long commission; // VND

        public Product(String name, String shop, String imageUrl, long price, long commission) {
            this.name = (name == null || name.trim().isEmpty() || "null".equalsIgnoreCase(name))
                    ? "Sản phẩm Shopee"
                    : name.trim();
            this.shop = (shop == null || shop.trim().isEmpty() || "null".equalsIgnoreCase(shop))
                    ? "Shopee Mall"
                    : shop.trim();
            // Unlike name and shop, a blank image URL is kept as is; only null and the text null
            // become empty, which fetchImage treats as no image.
            this.imageUrl = (imageUrl == null || "null".equalsIgnoreCase(imageUrl)) ? "" : imageUrl;
            this.price = price;
            this.commission = commission;
        }

        /**
         * Estimated cashback in dong: 80% of the commission when one is known, otherwise 4% of the
         * price, otherwise zero. Example: commission 12,345 gives round(9,876.0) = 9,876; with no
         * commission and price 250,000 it gives 10,000.
         */
        public long getUserCashback() {
            if (commission > 0) {
                return Math.round(commission * 0.80);
            }
            if (price > 0) {
                return Math.round(price * 0.04);
            }
            return 0L;
        }

        public String getFormattedPrice() {
            if (price > 0) {
                // Formats with Vietnamese-locale digit grouping and appends the dong sign; a zero
                // or negative price shows fixed promotional text instead.
                return NumberFormat.getNumberInstance(new Locale("vi", "VN")).format(price) + "đ";
            }
            return "Giá ưu đãi trên Shopee";
        }

        public String getFormattedCashbackAmount() {
            long cash = getUserCashback();
            // Returns an empty string rather than a zero amount when no cashback can be estimated.
            if (cash > 0) {
                return NumberFormat.getNumberInstance(new Locale("vi", "VN")).format(cash) + "đ";
            }
            return "";
        }

        public String getFormattedCashback() {
            long cash = getUserCashback();
            // Same amount as getFormattedCashbackAmount, wrapped in a sentence; with nothing to
            // estimate it returns a note that cashback comes once the order completes.
            if (cash > 0) {
                return "Hoàn tiền dự kiến: ~" + NumberFormat.getNumberInstance(new Locale("vi", "VN")).format(cash) + "đ";
            }
            return "Nhận hoàn tiền khi đơn hoàn tất";
        }
    }

    /**
     * Derives a readable product title from a raw Shopee product URL.
     */
    public static String extractNameFromUrl(String url) {
        // Null or empty input, any decoding error, and any link no pattern accepts all give the
        // same placeholder title.
        if (url == null || url.isEmpty()) return "Sản phẩm Shopee";
        try {
            // Decoding first lets the patterns see percent-encoded links as plain text; a
            // malformed escape throws and lands in the catch below.
            String decoded = URLDecoder.decode(url, "UTF-8");
            
            // Pattern 1: shopee.vn/Product-Name-i.10.20
            Matcher m1 = Pattern.compile("shopee\\.vn/([^/?#]+)-i\\.(\\d+)\\.(\\d+)", Pattern.CASE_INSENSITIVE).matcher(decoded);
            // The greedy slug backtracks to the last -i.<digits>.<digits>, so hyphens inside the
            // name stay in it: a path Ao-thun-nam-i.10.20 yields "Ao thun nam", then "Ao Thun
            // Nam".
            if (m1.find()) {
                String slug = m1.group(1);
                slug = slug.replace("-", " ").replace("_", " ").trim();
                if (!slug.isEmpty()) return capitalizeWords(slug);
            }
            
            // Pattern 2: shopee.vn/universal-link/product/10/20
            Matcher m2 = Pattern.compile("shopee\\.vn/universal-link/product/\\d+/(\\d+)", Pattern.CASE_INSENSITIVE).matcher(decoded);
            // Link forms with only numeric ids carry no name, so the second id is shown as a
            // product number instead.
            if (m2.find()) {
                return "Sản phẩm Shopee #" + m2.group(1);
            }
            
            // Pattern 3: shopee.vn/product/10/20
            Matcher m3 = Pattern.compile("shopee\\.vn/product/\\d+/(\\d+)", Pattern.CASE_INSENSITIVE).matcher(decoded);
            if (m3.find()) {
                return "Sản phẩm Shopee #" + m3.group(1);
            }
            
            // Pattern 4: generic slug after domain
            Matcher m4 = Pattern.compile("shopee\\.vn/([^/?#]+)", Pattern.CASE_INSENSITIVE).matcher(decoded);
            // Last resort takes the first path segment, skipping known non-product segments and
            // anything of three characters or fewer; those checks ignore case except the
            // universal-link prefix.
            if (m4.find()) {
                String slug = m4.group(1);
                if (!slug.equalsIgnoreCase("product") && !slug.equalsIgnoreCase("search") &&
                    !slug.equalsIgnoreCase("cart") && !slug.equalsIgnoreCase("flash_sale") &&
                    !slug.startsWith("universal-link") && slug.length() > 3) {
                    slug = slug.replace("-", " ").replace("_", " ").trim();
                    if (!slug.isEmpty()) return capitalizeWords(slug);
                }
            }
        } catch (Exception ignore) {}
        return "Sản phẩm Shopee";
    }

    /**
     * Upper-cases the first character of each whitespace-separated word and copies everything else
     * unchanged, so "ao THUN" becomes "Ao THUN".
     */
    private static String capitalizeWords(String text) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                isFirst = true;
                sb.append(c);
            } else {
                if (isFirst) {
                    sb.append(Character.toUpperCase(c));
                    isFirst = false;
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns a Product for the link, never null. A blank link gets an uncached placeholder.
     * Otherwise the first result for the exact, untrimmed link string is cached, whether real data
     * or a fallback, so a failed lookup is not retried until that entry is evicted.
     */
    public Product fetch(String productUrl) {
        if (productUrl == null || productUrl.trim().isEmpty()) {
            return new Product("Sản phẩm Shopee", "Shopee Mall", "", 0, 0);
        }

        Product cached = PRODUCT_CACHE.get(productUrl);
        if (cached != null) {
            return cached;
        }

        // Computed before any network work so every failure path below can reuse it.
        String fallbackName = extractNameFromUrl(productUrl);

        HttpURLConnection connection = null;
        try {
            // The whole product link is URL-encoded so its own ? and & stay inside the single
            // query value.
            String encoded =
                    URLEncoder.encode(productUrl, StandardCharsets.UTF_8.name());
            URL url = new URL(ENDPOINT + encoded);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36");

            int code = connection.getResponseCode();
            // A non-2xx status is cached like a success, so the same link does not trigger
            // repeated calls.
            if (code < 200 || code >= 300) {
                Product fallback = new Product(fallbackName, "Shopee Mall", "", 0, 0);
                PRODUCT_CACHE.put(productUrl, fallback);
                return fallback;
            }

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which is harmless for JSON since line
                    // breaks there are only whitespace.
                    body.append(line);
                }
            }

            JSONObject json = new JSONObject(body.toString());
            // Only a success status with a productInfo object counts; any other reply falls
            // through to the cached fallback below.
            if ("success".equalsIgnoreCase(json.optString("status"))) {
                JSONObject info = json.optJSONObject("productInfo");
                if (info != null) {
                    String apiName = info.optString("productName", "");
                    // The text null check catches a JSON null, which optString reports as the
                    // string null.
                    if (apiName.trim().isEmpty() || "null".equalsIgnoreCase(apiName)) {
                        apiName = fallbackName;
                    }
                    
                    String shopName = info.optString("shopName", "Shopee Mall");
                    if (shopName.trim().isEmpty() || "null".equalsIgnoreCase(shopName)) {
                        shopName = "Shopee Mall";
                    }
                    String imageUrl = info.optString("imageUrl", "");
                    if ("null".equalsIgnoreCase(imageUrl)) imageUrl = "";
                    // optLong gives zero for a missing or non-numeric value, and the Product
                    // methods treat zero as unknown.
                    long price = info.optLong("price", 0L);
                    long commission = info.optLong("commission", 0L);

                    Product p = new Product(apiName, shopName, imageUrl, price, commission);
                    PRODUCT_CACHE.put(productUrl, p);
                    return p;
                }
            }
        } catch (Exception ignore) {
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached after an exception, or after a reply without a success status or productInfo.
        Product fallback = new Product(fallbackName, "Shopee Mall", "", 0, 0);
        PRODUCT_CACHE.put(productUrl, fallback);
        return fallback;
    }

    /**
     * Returns the decoded image or null; a null, empty or text-null URL is rejected before the
     * cache is consulted.
     */
    public Bitmap fetchImage(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty() || "null".equalsIgnoreCase(imageUrl)) {
            return null;
        }

        Bitmap cached = BITMAP_CACHE.get(imageUrl);
        if (cached != null) {
            return cached;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "LinkP/2.0 Android");

            // HttpURLConnection throws when reading a 4xx or 5xx response, so those end in the
            // catch and return null instead of decoding an error page.
            try (InputStream inputStream = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // decodeStream returns null for data it cannot decode; such results are not
                // cached, so the next call tries again.
                if (bitmap != null) {
                    BITMAP_CACHE.put(imageUrl, bitmap);
                }
                return bitmap;
            }
        } catch (Exception ignore) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
