/*
 * Downloads a voucher listing page and scrapes it with regular expressions into Voucher objects.
 * Each <article class="v-card"> block becomes one voucher, in page order. Each field is pulled
 * from that block by its own pattern, with a fixed default when the pattern finds nothing. A
 * non-200 status gives an empty list, and an exception partway returns the vouchers collected so
 * far instead of failing.
 */
package vn.alvirex.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoucherClient {

    /**
     * Plain holder of display strings taken straight from page text; apart from ampersands in the
     * link, HTML entities stay as written.
     */
    public static final class Voucher {
        public final String id;
        public final String code;
        public final String title;
        public final String discount;
        public final String minSpend;
        public final String expiry;
        public final String category;
        public final String directUrl;
        public final String shopName;

        public Voucher(
                String id,
                String code,
                String title,
                String discount,
                String minSpend,
                String expiry,
                String category,
                String directUrl,
                String shopName
        ) {
            this.id = id;
            this.code = code;
            this.title = title;
            this.discount = discount;
            this.minSpend = minSpend;
            this.expiry = expiry;
            this.category = category;
            this.directUrl = directUrl;
            this.shopName = shopName;
        }
    }

    public List<Voucher> fetchVouchers() {
        List<Voucher> result = new ArrayList<>();
        try {
            // The vouchers.url system property can replace the default page address.
            URL url = new URL(System.getProperty("vouchers.url", "https://matumi.vn/ma-giam-gia"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36");
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
            );
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                reader.close();

                String html = response.toString();

                // The lazy match ends each card at the first closing article tag, so a card
                // holding a nested article would be cut short there.
                Pattern cardPattern = Pattern.compile("<article class=\"v-card\">([\\s\\S]*?)</article>");
                Matcher cardMatcher = cardPattern.matcher(html);

                int idCounter = 0;
                while (cardMatcher.find()) {
                    String cardHtml = cardMatcher.group(1);

                    Pattern shopPattern = Pattern.compile("<span class=\"v-shop\"[^>]*>([^<]+)</span>");
                    Matcher shopMatcher = shopPattern.matcher(cardHtml);
                    String shopName = null;
                    if (shopMatcher.find()) {
                        shopName = shopMatcher.group(1).trim();
                    }

                    Pattern scopePattern = Pattern.compile("<span class=\"v-scope[^\"]*\"[^>]*>([\\s\\S]*?)</span>");
                    Matcher scopeMatcher = scopePattern.matcher(cardHtml);
                    // Scope text also fills category, and fills shopName when the card has no shop
                    // span.
                    String scopeText = "Toàn sàn";
                    if (scopeMatcher.find()) {
                        // Inner tags and the shop emoji are stripped, leaving only the scope
                        // label.
                        scopeText = scopeMatcher.group(1).replaceAll("<[^>]+>", "").replace("🏪", "").trim();
                    }

                    Pattern titlePattern = Pattern.compile("<h3 class=\"v-title\">([^<]+)</h3>");
                    Matcher titleMatcher = titlePattern.matcher(cardHtml);
                    // [^<]+ only matches a title without inner tags; a title with markup falls
                    // back to the default.
                    String title = titleMatcher.find() ? titleMatcher.group(1).trim() : "Mã giảm giá Shopee";

                    Pattern metaPattern = Pattern.compile("<p class=\"v-meta\">([^<]+)</p>");
                    Matcher metaMatcher = metaPattern.matcher(cardHtml);
                    String expiry = metaMatcher.find() ? metaMatcher.group(1).trim() : "HSD hôm nay";

                    Pattern codePattern = Pattern.compile("data-code=\"([^\"]+)\"");
                    Matcher codeMatcher = codePattern.matcher(cardHtml);
                    // A card without a data-code attribute gets this fixed default code.
                    String code = codeMatcher.find() ? codeMatcher.group(1).trim() : "LINKP";

                    // Takes the first href inside the card. &amp; is unescaped so that
                    // multi-parameter links still work.
                    Pattern linkPattern = Pattern.compile("href=\"([^\"]+)\"");
                    Matcher linkMatcher = linkPattern.matcher(cardHtml);
                    String directUrl = "https://shopee.vn";
                    if (linkMatcher.find()) {
                        directUrl = linkMatcher.group(1).replace("&amp;", "&");
                    }

                    // Discount is the title cut to 25 characters plus an ellipsis: a 30-character
                    // title becomes its first 25 characters followed by ..., 28 in all.
                    String displayDiscount = title;
                    if (displayDiscount.length() > 25) {
                        displayDiscount = displayDiscount.substring(0, 25) + "...";
                    }

                    // Ids count only cards actually added, starting at 1 in page order, so they
                    // shift if the page reorders its cards; minSpend is always empty because cards
                    // are not parsed for it.
                    idCounter++;
                    result.add(new Voucher(
                            "matumi_" + idCounter, // matumi_1, matumi_2, ...
                            code,
                            title,
                            displayDiscount,
                            "",
                            expiry,
                            scopeText,
                            directUrl,
                            shopName == null ? scopeText : shopName
                    ));
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            // Network or parsing error -> return what was collected so far
        }

        // Never null; the list may be empty or hold only the cards parsed before an error.
        return result;
    }
}
