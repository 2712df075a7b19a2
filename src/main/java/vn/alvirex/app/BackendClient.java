/*
 * Wraps HTTP calls to a JSON backend whose address comes from the backend.url system property and
 * turns the responses into plain holder objects. Each fetch method creates a holder with built-in
 * defaults, calls get, which opens a connection and passes it to readJson, and then copies fields
 * out of a named sub-object. Every exception is swallowed, so callers receive defaults, zeros, or
 * an empty or partial list instead of an error. readJson accepts a response only when the status
 * is 2xx and the body carries success true. fetchAnnouncements reads its connection directly and
 * skips that success check.
 */
package vn.alvirex.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendClient {
    /**
     * Paths are appended directly after this value, so it must end with a slash. get and post
     * strip one leading slash from the path, so "/api/x" and "api/x" produce the same URL.
     */
    private static final String BASE_URL = System.getProperty("backend.url", "https://app-backend.example/");

    /**
     * Result of fetchAdminAccess. Its defaults (no access, role USER, empty ssoUrl) are what
     * callers see whenever the request or parsing fails.
     */
    public static final class AdminAccess {
        public boolean hasAccess;
        public String role = "USER";
        public String ssoUrl = "";
    }

    /**
     * Result of fetchRemoteConfig. The shareRate and minimumWithdrawal defaults equal the
     * fallbacks passed to optInt and optLong, so a missing key and a failed call give the same
     * values. The banner stays off and empty unless a home_banner object arrives.
     */
    public static final class RemoteConfig {
        public int shareRate = 80;
        public long minimumWithdrawal = 10_000;
        public boolean bannerEnabled;
        public String bannerTitle = "";
        public String bannerMessage = "";
    }

    public static final class ReferralStats {
        public int clicks;
        public int signups;
        public int qualifiedOrders;
        public long commission;
    }

    /**
     * One ledger row, filled through optString and optLong, so absent keys become empty text or
     * zero rather than null.
     */
    public static final class LedgerEntry {
        public String type;
        public String direction;
        public String description;
        public String orderCode;
        public String createdAt;
        public long amount;
    }

    /**
     * Tier progress from fetchMembership. nextTier starts as GOLD, but a response with nextTier
     * missing or JSON null sets it to null, so readers must allow null. perks is final and only
     * ever appended to.
     */
    public static final class Membership {
        public String tier = "SILVER";
        public String nextTier = "GOLD";
        public int approvedOrders;
        public int memberDays;
        public int targetOrders = 10;
        public int targetDays = 90;
        public int progress;
        public int bonusRate = 2;
        public final List<String> perks = new ArrayList<>();
    }

    /**
     * Immutable announcement built by fetchAnnouncements. type falls back to INFO and createdAt to
     * empty text when absent.
     */
    public static final class Announcement {
        public final String id;
        public final String title;
        public final String content;
        public final String type;
        public final String createdAt;

        public Announcement(String id, String title, String content, String type, String createdAt) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.type = type;
            this.createdAt = createdAt;
        }
    }

    /**
     * Immutable row from fetchReferralList. name and registeredAt may be derived values rather
     * than copied verbatim from the response.
     */
    public static final class ReferralUser {
        public final String name;
        public final String email;
        public final String registeredAt;
        public final int ordersCount;
        public final long commissionGenerated;

        public ReferralUser(String name, String email, String registeredAt, int ordersCount, long commissionGenerated) {
            this.name = name;
            this.email = email;
            this.registeredAt = registeredAt;
            this.ordersCount = ordersCount;
            this.commissionGenerated = commissionGenerated;
        }
    }

    /**
     * A null email is sent as an empty parameter. If the access object is missing, getJSONObject
     * throws before any field is written. After that point only opt calls run, so the result is
     * either all defaults or fully updated.
     */
    public AdminAccess fetchAdminAccess(String email) {
        AdminAccess access = new AdminAccess();
        try {
            JSONObject response = get("api/app/admin-access?email=" + URLEncoder.encode(email == null ? "" : email, "UTF-8"));
            JSONObject object = response.getJSONObject("access");
            access.hasAccess = object.optBoolean("hasAccess", false);
            access.role = object.optString("role", "USER");
            access.ssoUrl = object.optString("ssoUrl", "");
        } catch (Exception ignored) {
            // Giu quyen mac dinh khi loi.
        }
        return access;
    }

    /**
     * Connect and read timeouts are 4 seconds each. A failure, a non-2xx status or a false success
     * flag reaches the caller as an exception from readJson.
     */
    public JSONObject get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path.replaceFirst("^/", "")).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        return readJson(connection);
    }

    /**
     * The body is written as UTF-8 JSON, and the output stream is closed before readJson asks for
     * the status code. A null body throws to the caller. Timeouts are 5 seconds.
     */
    public JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path.replaceFirst("^/", "")).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return readJson(connection);
    }

    /**
     * Error statuses are read from getErrorStream, which can return null; that case yields the
     * bare "HTTP code" message. Lines are joined without separators, which JSON parsing tolerates.
     * A body that is not a JSON object makes the constructor throw.
     */
    private JSONObject readJson(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) throw new Exception("HTTP " + code);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder raw = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) raw.append(line);
        reader.close();
        connection.disconnect();
        JSONObject response = new JSONObject(raw.toString());
        // A 2xx reply still fails unless success is true. For example, a 400 reply whose body has
        // no error key throws with the message "HTTP 400".
        if (code < 200 || code >= 300 || !response.optBoolean("success", false)) {
            throw new Exception(response.optString("error", "HTTP " + code));
        }
        return response;
    }

    /**
     * home_banner is optional. When it is absent, the banner stays disabled with empty texts.
     */
    public RemoteConfig fetchRemoteConfig() {
        RemoteConfig result = new RemoteConfig();
        try {
            JSONObject response = get("api/app/config");
            JSONObject config = response.getJSONObject("config");
            result.shareRate = config.optInt("share_rate", 80);
            result.minimumWithdrawal = config.optLong("minimum_withdrawal", 10_000);
            JSONObject banner = config.optJSONObject("home_banner");
            if (banner != null) {
                result.bannerEnabled = banner.optBoolean("enabled");
                result.bannerTitle = banner.optString("title");
                result.bannerMessage = banner.optString("message");
            }
        } catch (Exception ignored) {
            // App giu gia tri mac dinh khi backend loi.
        }
        return result;
    }

    /**
     * Uses the same endpoint as fetchReferralList but reads only its summary object. A null userId
     * makes URLEncoder.encode throw, which lands in the catch and leaves all counters at zero.
     */
    public ReferralStats fetchReferralStats(String userId, String email) {
        ReferralStats result = new ReferralStats();
        try {
            JSONObject response = get("api/app/referrals?userId=" + 
                    URLEncoder.encode(userId, "UTF-8") + "&email=" + URLEncoder.encode(email == null ? "" : email, "UTF-8"));
            JSONObject summary = response.getJSONObject("summary");
            result.clicks = summary.optInt("clicks");
            result.signups = summary.optInt("signups");
            result.qualifiedOrders = summary.optInt("qualifiedOrders");
            result.commission = summary.optLong("commission");
        } catch (Exception ignored) {
            // Dung so 0 khi loi.
        }
        return result;
    }

    /**
     * Entries are added one by one. If element i is not an object, getJSONObject throws and the
     * list keeps only entries 0 to i-1.
     */
    public List<LedgerEntry> fetchLedger(String userId, String email) {
        List<LedgerEntry> result = new ArrayList<>();
        try {
            JSONObject response = get("api/app/ledger?userId=" + URLEncoder.encode(userId, "UTF-8")
                    + "&email=" + URLEncoder.encode(email == null ? "" : email, "UTF-8"));
            JSONArray entries = response.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.getJSONObject(i);
                LedgerEntry entry = new LedgerEntry();
                entry.type = item.optString("type");
                entry.direction = item.optString("direction");
                entry.description = item.optString("description");
                // isNull is true both for a missing key and for JSON null, so both cases become an
                // empty order code.
                entry.orderCode = item.isNull("orderCode") ? "" : item.optString("orderCode", "");
                entry.createdAt = item.optString("createdAt");
                entry.amount = item.optLong("amount");
                result.add(entry);
            }
        } catch (Exception ignored) {
            // Tra ve nhung muc da doc duoc khi loi.
        }
        return result;
    }

    /**
     * Without a membership object the defaults are returned: SILVER moving to GOLD, targets of 10
     * orders and 90 days, and a bonus rate of 2.
     */
    public Membership fetchMembership(String userId, String email) {
        Membership result = new Membership();
        try {
            JSONObject response = get("api/app/membership?userId="
                    + URLEncoder.encode(userId, "UTF-8") + "&email=" + URLEncoder.encode(email == null ? "" : email, "UTF-8"));
            JSONObject object = response.getJSONObject("membership");
            result.tier = object.optString("tier", "SILVER");
            result.nextTier = object.isNull("nextTier") ? null : object.optString("nextTier");
            result.approvedOrders = object.optInt("approvedOrders");
            result.memberDays = object.optInt("memberDays");
            result.targetOrders = object.optInt("targetOrders", 10);
            result.targetDays = object.optInt("targetDays", 90);
            result.progress = object.optInt("progress");
            result.bonusRate = object.optInt("bonusRate", 2);
            JSONArray perks = object.optJSONArray("perks");
            // perks is optional. Each element is stored through optString, so non-string values
            // are kept in their text form.
            if (perks != null) for (int i = 0; i < perks.length(); i++) result.perks.add(perks.optString(i));
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Bypasses get and readJson, so only status 200 counts and the success flag is never checked.
     * Any other status, or a missing announcements array, gives an empty list. The timeout is a
     * shorter 3 seconds.
     */
    public List<Announcement> fetchAnnouncements() {
        List<Announcement> list = new ArrayList<>();
        try {
            URL url = new URL(BASE_URL + "api/announcements");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder raw = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) raw.append(line);
                reader.close();
                
                JSONObject response = new JSONObject(raw.toString());
                JSONArray array = response.optJSONArray("announcements");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        list.add(new Announcement(
                            obj.optString("id"),
                            obj.optString("title"),
                            obj.optString("content"),
                            obj.optString("type", "INFO"),
                            obj.optString("createdAt", "")
                        ));
                    }
                }
            }
            connection.disconnect();
        } catch (Exception ignored) {
            // Khong bao loi ra giao dien.
        }
        return list;
    }

    /**
     * Takes the referrals array, or the recent array if referrals is absent. Null userId and email
     * are sent as empty parameters.
     */
    public List<ReferralUser> fetchReferralList(String userId, String email) {
        List<ReferralUser> list = new ArrayList<>();
        try {
            JSONObject response = get("api/app/referrals?userId=" + URLEncoder.encode(userId == null ? "" : userId, "UTF-8") +
                    "&email=" + URLEncoder.encode(email == null ? "" : email, "UTF-8"));
            JSONArray array = response.optJSONArray("referrals");
            if (array == null) array = response.optJSONArray("recent");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.optString("name", "");
                    // A missing name is replaced by a label. With no referredUserId, the label
                    // uses the 1-based position, so the third item becomes "Bạn bè #3". Otherwise
                    // it uses the first eight characters of the id, or the whole id if it is
                    // shorter.
                    if (name.isEmpty()) {
                        String refId = obj.optString("referredUserId", "");
                        name = refId.isEmpty() ? "Bạn bè #" + (i + 1) : "Thành viên " + (refId.length() > 8 ? refId.substring(0, 8) : refId);
                    }
                    String registeredAt = obj.optString("createdAt", "");
                    // Keeps only the text before the first T, which turns an ISO-style timestamp
                    // into its date part. Values without a T pass through unchanged.
                    if (registeredAt.contains("T")) {
                        registeredAt = registeredAt.substring(0, registeredAt.indexOf("T"));
                    }
                    // Commission comes from amount if present, otherwise from commission,
                    // otherwise 0. ordersCount defaults to 0.
                    list.add(new ReferralUser(
                        name,
                        obj.optString("email", ""),
                        registeredAt,
                        obj.optInt("ordersCount", 0),
                        obj.optLong("amount", obj.optLong("commission", 0))
                    ));
                }
            }
        } catch (Exception ignored) {
            // Tra ve nhung muc da doc duoc khi loi mang.
        }
        return list;
    }
}
