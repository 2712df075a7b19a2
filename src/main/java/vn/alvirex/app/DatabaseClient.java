/*
 * Moves the app's affiliate-link, order, wallet, withdrawal, check-in and user data to and from
 * two remote services. Most writes and the wallet read go through the BackendClient field as app
 * API paths with JSONObject bodies. Link records, withdrawal and order history, and the withdraw
 * PIN go straight to a REST database through getJson, postJson and patchJson, which add key
 * headers and use column filters such as userId=eq.<id>. Every public method catches each
 * Exception and reports failure as false, null, an empty list or a guest WalletData.
 * fetchWithdrawals and saveWithdrawPin call fetchWallet first to find the stored user id before
 * querying by it.
 */
package vn.alvirex.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state beyond the shared BackendClient; each direct REST call opens and
 * closes its own HTTP connection.
 */
public final class DatabaseClient {

    /**
     * Base for every direct REST call. It is read once at class load from the database.url system
     * property, with a built-in default, so setting the property later has no effect.
     */
    private static final String SUPABASE_REST_URL = System.getProperty("database.url", "https://db.example/rest/v1");
    /**
     * Sent as both the apikey header and the bearer token by getJson, postJson and patchJson.
     */
    private static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";

    /**
     * Carries the app API calls. Only recordDailyCheckin and fetchWallet read what it returns.
     */
    private final BackendClient backend = new BackendClient();

    /**
     * Inserts one row into the ConvertedLink table. The row id is a fresh random UUID, so two
     * calls with the same URLs create two rows. Returns true only for a 2xx status and false on
     * any exception.
     */
    public boolean recordConvertedLink(
            String originalUrl, String affiliateUrl,
            String userId, String subId, String productName
    ) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", UUID.randomUUID().toString());
            // A null or empty userId is stored as the guest id user_guest, which fetchOrders and
            // fetchWithdrawals treat as no user.
            body.put("userId", userId == null || userId.isEmpty() ? "user_guest" : userId);
            body.put("originalUrl", originalUrl);
            // destinationUrl is set to the original URL, not the affiliate one.
            body.put("destinationUrl", originalUrl);
            body.put("affiliateUrl", affiliateUrl);
            body.put("productName", productName == null ? "Sản phẩm Shopee" : productName);
            body.put("shopName", "Shopee");
            body.put("imageUrl", "");
            // Price and every commission field start at zero in the new row.
            body.put("price", 0);
            body.put("commission", 0);
            body.put("userCommission", 0);
            body.put("adminCommission", 0);
            // A null or empty subId falls back to direct; recordPurchasedOrder follows the same
            // rule.
            body.put("subId", subId == null || subId.isEmpty() ? "direct" : subId);
            return postJson("/ConvertedLink", body.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Submits a withdrawal through the app API. Returns true as soon as backend.post returns
     * without throwing; the response body is not inspected.
     */
    public boolean createWithdrawal(
            String userId, String email, String userName, long amount,
            String bankName, String accountNumber, String accountHolder, String qrUrl
    ) {
        try {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            body.put("email", email == null ? "" : email);
            body.put("userName", userName);
            body.put("amount", amount);
            // A null bank name is replaced by the same fixed default bank name that WithdrawalItem
            // applies when reading.
            body.put("bankName", bankName == null ? "MBBank" : bankName);
            body.put("accountNumber", accountNumber == null ? "" : accountNumber);
            body.put("accountHolder", accountHolder == null ? "" : accountHolder);
            body.put("note", "LinkP Rut Tien");
            body.put("qrUrl", qrUrl == null ? "" : qrUrl);
            // The random suffix gives each call its own key, for example android:u42:<uuid>, so
            // repeating this method sends a different key every time.
            body.put("idempotencyKey", "android:" + userId + ":" + UUID.randomUUID());
            backend.post("api/app/wallet/withdraw", body);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns up to 50 of the user's withdrawal requests, newest first, read directly from the
     * WithdrawalRequest table. Any failure gives an empty list, which callers cannot tell apart
     * from having no withdrawals.
     */
    public List<WithdrawalItem> fetchWithdrawals(String userId, String email) {
        List<WithdrawalItem> items = new ArrayList<>();
        try {
            String id = userId;
            WalletData wallet = fetchWallet(userId, email);
            // Prefers the wallet's stored id when it is a real one. For example, a caller id of
            // user_guest and a wallet id of u42 queries u42. fetchWallet's error fallback carries
            // the caller's own id, so that case leaves id unchanged.
            if (wallet != null && !wallet.userId.isEmpty() && !"user_guest".equals(wallet.userId)) id = wallet.userId;
            // A guest or missing id returns the empty list without sending a request.
            if (id == null || id.isEmpty() || "user_guest".equals(id)) return items;
            // The query orders by createdAt descending, caps the result at 50 rows and matches
            // userId exactly.
            String response = getJson(SUPABASE_REST_URL + "/WithdrawalRequest?select=*&order=createdAt.desc&limit=50&userId=eq." + id);
            // getJson returns null for a non-2xx status or a network error.
            if (response == null || response.isEmpty()) return items;
            JSONArray arr = new JSONArray(response);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A missing status defaults to PENDING and a missing amount to 0.
                items.add(new WithdrawalItem(
                        o.optString("id"),
                        o.optLong("amount", 0),
                        o.optString("bankName"),
                        o.optString("accountNumber"),
                        o.optString("accountHolder"),
                        o.optString("status", "PENDING"),
                        o.optString("createdAt", "")
                ));
            }
        } catch (Exception e) {}
        return items;
    }

    /**
     * Writes the PIN to the User row whose id matches, after resolving that id through
     * fetchWallet. Returns true only when patchJson sees a 2xx status.
     */
    public boolean saveWithdrawPin(String userId, String email, String pin) {
        try {
            String targetId = userId;
            WalletData wallet = fetchWallet(userId, email);
            // Unlike fetchWithdrawals, this accepts a user_guest wallet id as the target.
            if (wallet != null && !wallet.userId.isEmpty()) targetId = wallet.userId;
            
            JSONObject body = new JSONObject();
            // The PIN is kept in the phone column with a "PIN:" prefix.
            body.put("phone", "PIN:" + pin); 
            
            return patchJson("/User?id=eq." + targetId, body.toString());
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Looks the user up by email when one is given, otherwise by id. Returns the stored PIN, or
     * null when there is no usable value, no row, or any error.
     */
    public String fetchWithdrawPin(String userId, String email) {
        try {
            // Stays empty when both email and userId are missing, which skips the request and
            // returns null.
            String url = "";
            if (email != null && !email.isEmpty()) {
                url = SUPABASE_REST_URL + "/User?select=phone&email=eq." + URLEncoder.encode(email, "UTF-8");
            } else if (userId != null && !userId.isEmpty()) {
                url = SUPABASE_REST_URL + "/User?select=phone&id=eq." + URLEncoder.encode(userId, "UTF-8");
            }
            
            if (!url.isEmpty()) {
                String res = getJson(url);
                if (res != null && !res.isEmpty()) {
                    JSONArray arr = new JSONArray(res);
                    if (arr.length() > 0) {
                        // Only the first matching row is read.
                        String phone = arr.getJSONObject(0).optString("phone", "");
                        if (phone.startsWith("PIN:")) {
                            // Drops the four-character prefix, so PIN:123456 yields 123456.
                            return phone.substring(4);
                        } else if (phone.length() == 6 && phone.matches("\\d+")) {
                            // A bare six-digit value is also accepted as a PIN.
                            return phone; 
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return null;
    }
    /**
     * Sends one purchased order to the app API, filling defaults for missing user, product and
     * shop fields. Returns true whenever backend.post does not throw.
     */
    public boolean recordPurchasedOrder(
            String orderCode, String userId, String userName,
            String productName, String shopName, String imageUrl,
            long orderValue, long shopeeCommission, String subId
    ) {
        try {
            JSONObject body = new JSONObject();
            body.put("orderCode", orderCode);
            body.put("userId", userId == null || userId.isEmpty() ? "user_guest" : userId);
            // An empty userName also gets the default display name. productName and shopName are
            // replaced only when null, not when empty.
            body.put("userName", userName == null || userName.isEmpty() ? "Người dùng LinkP" : userName);
            body.put("productName", productName == null ? "Sản phẩm Shopee" : productName);
            body.put("shopName", shopName == null ? "Shopee Mall" : shopName);
            body.put("imageUrl", imageUrl == null ? "" : imageUrl);
            body.put("orderValue", orderValue);
            body.put("shopeeCommission", shopeeCommission);
            body.put("subId", subId == null || subId.isEmpty() ? "direct" : subId);
            backend.post("api/app/orders", body);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Patches only the referredBy column of the User row with this id. A null referrer is written
     * as an empty string.
     */
    public boolean recordReferralCode(String userId, String referredBy) {
        try {
            JSONObject body = new JSONObject();
            body.put("referredBy", referredBy == null ? "" : referredBy);
            // Use id as the match key
            String filter = "?id=eq." + userId;
            return patchJson("/User" + filter, body.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the user's id, email, name and avatar to the app API. Null email and avatar become
     * empty strings and a null name becomes a default display name. Returns true unless the post
     * throws.
     */
    public boolean upsertUser(String id, String email, String name, String avatar) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("email", email == null ? "" : email);
            body.put("name", name == null ? "Người dùng" : name);
            body.put("avatar", avatar == null ? "" : avatar);
            backend.post("api/app/wallet/user", body);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Posts the bank details to the wallet endpoint with an empty userName. Null bank fields
     * become empty strings. Returns true unless backend.post throws.
     */
    public boolean updateBankInfo(
            String userId, String email, String bankName, String accountNumber, String accountHolder
    ) {
        try {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            body.put("email", email == null ? "" : email);
            body.put("userName", "");
            body.put("bankName", bankName == null ? "" : bankName);
            body.put("accountNumber", accountNumber == null ? "" : accountNumber);
            body.put("accountHolder", accountHolder == null ? "" : accountHolder);
            backend.post("api/app/wallet", body);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overload without email; the request then carries an empty email.
     */
    public boolean updateBankInfo(String userId, String bankName, String accountNumber, String accountHolder) {
        return updateBankInfo(userId, null, bankName, accountNumber, accountHolder);
    }

    /**
     * Posts a check-in with only userId and email; the amount argument is not part of the request.
     * The result is the response's claimed flag, so a reply with claimed false or absent returns
     * false, the same as an exception.
     */
    public boolean recordDailyCheckin(String userId, String email, long amount) {
        try {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            body.put("email", email == null ? "" : email);
            JSONObject response = backend.post("api/app/checkin", body);
            return response.optBoolean("claimed", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overload without email; it delegates with null, which is sent as an empty email.
     */
    public boolean recordDailyCheckin(String userId, long amount) {
        return recordDailyCheckin(userId, null, amount);
    }

    /**
     * Uses the same check-in endpoint as recordDailyCheckin but adds the amount and a LUCKY_WHEEL
     * type. Returns true whenever the post completes and does not read claimed.
     */
    public boolean recordLuckyWheelReward(String userId, String email, long amount) {
        try {
            JSONObject body = new JSONObject();
            // Only null becomes user_guest here; an empty id is sent as it is.
            body.put("userId", userId == null ? "user_guest" : userId);
            body.put("email", email == null ? "" : email);
            body.put("amount", amount);
            body.put("type", "LUCKY_WHEEL");
            backend.post("api/app/checkin", body);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delegates with no email, so only the userId query parameter is sent.
     */
    public WalletData fetchWallet(String userId) {
        return fetchWallet(userId, null);
    }

    /**
     * Reads the wallet object from the app API and never returns null. On any error, including a
     * null userId or a missing wallet key, it returns a zero-balance WalletData for the given id,
     * or for user_guest when the id is null.
     */
    public WalletData fetchWallet(String userId, String email) {
        try {
            // Both values are URL-encoded; for example, a b&c becomes a+b%26c.
            String path = "api/app/wallet?userId=" + URLEncoder.encode(userId, "UTF-8");
            if (email != null && !email.isEmpty()) {
                path += "&email=" + URLEncoder.encode(email, "UTF-8");
            }
            JSONObject response = backend.get(path);
            // getJSONObject throws when the key is absent, which leads to the fallback below.
            JSONObject wallet = response.getJSONObject("wallet");
            // A wallet without userId keeps the requested id; missing amounts read as 0.
            return new WalletData(
                    wallet.optString("userId", userId),
                    wallet.optString("userName"),
                    wallet.optLong("balance"),
                    wallet.optLong("pending"),
                    wallet.optLong("withdrawn"),
                    wallet.optString("bankName"),
                    wallet.optString("accountNumber"),
                    wallet.optString("accountHolder")
            );
        } catch (Exception e) {
            // The constructor turns the empty userName into the default display name.
            return new WalletData(userId == null ? "user_guest" : userId, "", 0, 0, 0, "", "", "");
        }
    }

    /**
     * Builds a WalletData from the first element of a JSON array string. Returns null for null,
     * empty, empty-array or unparseable input.
     */
    private WalletData parseWalletJson(String response) {
        try {
            if (response == null || response.isEmpty()) return null;
            JSONArray arr = new JSONArray(response);
            if (arr.length() > 0) {
                JSONObject o = arr.getJSONObject(0);
                return new WalletData(
                        o.optString("userId"),
                        o.optString("userName"),
                        o.optLong("balance", 0),
                        o.optLong("pending", 0),
                        o.optLong("withdrawn", 0),
                        o.optString("bankName", ""),
                        o.optString("accountNumber", ""),
                        o.optString("accountHolder", "")
                );
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns up to 50 of the user's orders, newest first, straight from the AffiliateOrder table.
     * Unlike fetchWithdrawals, it uses the caller's id as given and does not resolve it through
     * fetchWallet.
     */
    public List<OrderItem> fetchOrders(String userId) {
        List<OrderItem> items = new ArrayList<>();
        try {
            // Same guest and missing-id guard as fetchWithdrawals.
            if (userId == null || userId.isEmpty() || "user_guest".equals(userId)) return items;
            String response = getJson(SUPABASE_REST_URL + "/AffiliateOrder?select=*&order=createdAt.desc&limit=50&userId=eq." + userId);
            if (response == null || response.isEmpty()) return items;
            JSONArray arr = new JSONArray(response);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // The cashback comes from the row's userCashback, not from the shopeeCommission
                // that recordPurchasedOrder sends. Missing amounts read as 0.
                items.add(new OrderItem(
                        o.optString("id"),
                        o.optString("orderCode"),
                        o.optString("productName"),
                        o.optString("shopName"),
                        o.optString("imageUrl"),
                        o.optLong("orderValue", 0),
                        o.optLong("userCashback", 0),
                        o.optString("status", "PENDING"),
                        o.optString("createdAt", "")
                ));
            }
        } catch (Exception e) {}
        return items;
    }

    /**
     * Sends a GET with the key headers and a four-second connect and read limit. Returns the body
     * for a 2xx status and null for any other status or exception.
     */
    private String getJson(String urlStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("apikey", SUPABASE_ANON_KEY);
            conn.setRequestProperty("Authorization", "Bearer " + SUPABASE_ANON_KEY);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators. JSON parsing does not depend on the line
                // breaks between tokens.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                conn.disconnect();
                return sb.toString();
            }
            conn.disconnect();
        } catch (Exception e) {}
        return null;
    }

    /**
     * Writes the JSON body with POST and counts any 2xx status as success. The response body is
     * never read.
     */
    private boolean postJson(String path, String jsonStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SUPABASE_REST_URL + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("apikey", SUPABASE_ANON_KEY);
            conn.setRequestProperty("Authorization", "Bearer " + SUPABASE_ANON_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            // Asks the service to return no row representation, so only the status code matters.
            conn.setRequestProperty("Prefer", "return=minimal");
            conn.setDoOutput(true);
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            // The body has to be fully written and the stream closed before getResponseCode waits
            // for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonStr.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirrors postJson with the PATCH method. The path carries the row filter, for example
     * /User?id=eq.u42.
     */
    private boolean patchJson(String path, String jsonStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SUPABASE_REST_URL + path).openConnection();
            conn.setRequestMethod("PATCH");
            conn.setRequestProperty("apikey", SUPABASE_ANON_KEY);
            conn.setRequestProperty("Authorization", "Bearer " + SUPABASE_ANON_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Prefer", "return=minimal");
            conn.setDoOutput(true);
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonStr.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Data classes ────────────────────────────────────────────────────────
    public static final class WalletData {
        public final String userId, userName, bankName, accountNumber, accountHolder;
        public final long balance, pending, withdrawn;

        /**
         * Null strings are replaced so readers can use every text field directly: userId with
         * user_guest, userName with a default display name, and bank fields with empty strings.
         */
        public WalletData(String uid, String uname, long bal, long pend, long wd,
                          String bn, String an, String ah) {
            userId = uid == null ? "user_guest" : uid;
            userName = uname == null ? "Người dùng" : uname;
            balance = bal;
            pending = pend;
            withdrawn = wd;
            bankName = bn == null ? "" : bn;
            accountNumber = an == null ? "" : an;
            accountHolder = ah == null ? "" : ah;
        }
    }

    /**
     * Holds one order row. Every null text field except id and orderCode gets a default, so those
     * two can still be null.
     */
    public static final class OrderItem {
        public final String id, orderCode, productName, shopName, imageUrl, status, createdAt;
        public final long orderValue, userCashback;

        public OrderItem(String id, String code, String name, String shop, String img,
                         long val, long cb, String status, String date) {
            this.id = id;
            orderCode = code;
            productName = name == null ? "Sản phẩm Shopee" : name;
            shopName = shop == null ? "Shopee Mall" : shop;
            imageUrl = img == null ? "" : img;
            orderValue = val;
            userCashback = cb;
            this.status = status == null ? "PENDING" : status;
            createdAt = date == null ? "" : date;
        }
    }
    /**
     * Holds one withdrawal row. A null bank name gets the same fixed default that createWithdrawal
     * sends, a null status becomes PENDING, and id is stored as given.
     */
    public static final class WithdrawalItem {
        public final String id, bankName, accountNumber, accountHolder, status, createdAt;
        public final long amount;

        public WithdrawalItem(String id, long amount, String bankName, String accountNumber, String accountHolder, String status, String createdAt) {
            this.id = id;
            this.amount = amount;
            this.bankName = bankName == null ? "MBBank" : bankName;
            this.accountNumber = accountNumber == null ? "" : accountNumber;
            this.accountHolder = accountHolder == null ? "" : accountHolder;
            this.status = status == null ? "PENDING" : status;
            this.createdAt = createdAt == null ? "" : createdAt;
        }
    }
}
