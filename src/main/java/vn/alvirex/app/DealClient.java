/*
 * Downloads the flash-deal list from an admin API and turns each entry into a DealItem, returning
 * an empty list when anything fails. Each call to fetchFlashDeals opens one connection and reads
 * the whole body. It then copies every object in the deals array field by field, with defaults for
 * missing fields. Nothing is kept between calls.
 */
package vn.alvirex.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches flash deals from the admin deals API. */
public final class DealClient {

    /**
     * One deal as display text. Prices, discount and sold count stay as the strings the API sent.
     */
    public static final class DealItem {
        public final String id, name, dealPrice, originalPrice, discount,
                soldCount, imageUrl, productUrl, tag;

        /**
         * The constructor takes originalPrice before dealPrice, the reverse of the field order, so
         * arguments must follow this order.
         */
        public DealItem(String id, String name, String originalPrice,
                        String dealPrice, String discount, String soldCount,
                        String imageUrl, String productUrl, String tag) {
            this.id = id;
            this.name = name;
            this.originalPrice = originalPrice;
            this.dealPrice = dealPrice;
            this.discount = discount;
            this.soldCount = soldCount;
            this.imageUrl = imageUrl;
            this.productUrl = productUrl;
            this.tag = tag;
        }
    }

    /** Fetches flash deals. Returns empty list on any error. */
    public List<DealItem> fetchFlashDeals() {
        List<DealItem> result = new ArrayList<>();
        try {
            // The endpoint comes from the deals.url system property, read on each call, with a
            // built-in default.
            URL url = new URL(System.getProperty("deals.url", "https://admin.example/api/app/deals"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(4_000);
            conn.setReadTimeout(4_000);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            // Only status 200 is parsed; any other code, including other 2xx codes, gives an empty
            // list.
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                JSONObject json = new JSONObject(sb.toString());
                // A response without a deals array yields an empty list rather than an error.
                JSONArray deals = json.optJSONArray("deals");
                if (deals != null) {
                    for (int i = 0; i < deals.length(); i++) {
                        JSONObject d = deals.getJSONObject(i);
                        // A missing id falls back to the entry's index, so the third deal gets 2.
                        // Product URL and tag fall back to fixed defaults.
                        result.add(new DealItem(
                                d.optString("id", String.valueOf(i)),
                                d.optString("name", "Sản phẩm Shopee"),
                                d.optString("originalPrice", ""),
                                d.optString("dealPrice", ""),
                                d.optString("discount", ""),
                                d.optString("soldCount", ""),
                                d.optString("imageUrl", ""),
                                d.optString("productUrl", "https://shopee.vn/flash_sale"),
                                d.optString("tag", "Flash Sale")
                        ));
                    }
                }
            }
            conn.disconnect();
        } catch (Exception ignored) {}
        return result;
    }
}
