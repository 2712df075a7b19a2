// Stand-in, not the real server: the app's backend, for running the clients here.
package vn.alvirex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend under api/: config, announcements, admin access, the wallet with
 * its check-ins, orders, withdrawals and ledger, referrals and membership, all computed from the
 * shared store and the seed. A refusal is a non-2xx status with success false and an error text.
 */
final class Backend {
    private final Stubs stubs;
    private final Store store;

    Backend(Stubs stubs) {
        this.stubs = stubs;
        this.store = stubs.store;
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    void handle(HttpExchange exchange) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = Stubs.query(exchange);
        String raw = Stubs.body(exchange);
        JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        JSONObject answer = new JSONObject().put("success", true);
        try {
            switch (route) {
                case "GET /api/app/config": answer.put("config", stubs.seed.getJSONObject("config")); break;
                case "GET /api/announcements": answer.put("announcements", stubs.seed.getJSONArray("announcements")); break;
                case "GET /api/app/admin-access": answer.put("access", adminAccess(query.getOrDefault("email", ""))); break;
                case "POST /api/app/wallet/user": upsertUser(body); break;
                case "GET /api/app/wallet": answer.put("wallet", wallet(user(query.get("userId"), query.get("email")))); break;
                case "POST /api/app/wallet": updateBank(body); break;
                case "POST /api/app/checkin": answer.put("claimed", checkin(body)); break;
                case "POST /api/app/orders": answer.put("order", order(body)); break;
                case "POST /api/app/wallet/withdraw": answer.put("withdrawal", withdraw(body)); break;
                case "GET /api/app/ledger": answer.put("entries", ledger(user(query.get("userId"), query.get("email")))); break;
                case "GET /api/app/referrals": referrals(user(query.get("userId"), query.get("email")), answer); break;
                case "GET /api/app/membership": answer.put("membership", membership(user(query.get("userId"), query.get("email")))); break;
                default: throw new Refused(404, "No route " + route);
            }
        } catch (Refused e) {
            Stubs.send(exchange, e.code, new JSONObject().put("success", false).put("error", e.getMessage()));
            return;
        }
        Stubs.send(exchange, 200, answer);
    }

    private JSONObject adminAccess(String email) throws Exception {
        JSONArray admins = stubs.seed.getJSONArray("admins");
        for (int i = 0; i < admins.length(); i++) {
            JSONObject admin = admins.getJSONObject(i);
            if (admin.getString("email").equalsIgnoreCase(email.trim())) {
                return new JSONObject().put("hasAccess", true).put("role", admin.getString("role")).put("ssoUrl", admin.getString("ssoUrl"));
            }
        }
        return new JSONObject().put("hasAccess", false).put("role", "USER").put("ssoUrl", "");
    }

    /** The user found by email when one is given, else by id. */
    private JSONObject user(String id, String email) throws Exception {
        JSONObject user = email != null && !email.isEmpty() ? store.first("User", "email", email) : store.first("User", "id", String.valueOf(id));
        if (user == null) throw new Refused(404, "User not found");
        return user;
    }

    private void upsertUser(JSONObject body) throws Exception {
        JSONObject user = store.first("User", "id", body.getString("id"));
        if (user == null) {
            user = store.insert("User", new JSONObject().put("id", body.getString("id"))
                    .put("balance", 0L).put("pending", 0L).put("withdrawn", 0L));
        }
        for (String key : new String[] {"email", "name", "avatar"}) user.put(key, body.optString(key));
    }

    private JSONObject wallet(JSONObject user) throws Exception {
        JSONObject wallet = new JSONObject().put("userId", user.getString("id")).put("userName", user.optString("name"));
        for (String key : new String[] {"balance", "pending", "withdrawn"}) wallet.put(key, user.optLong(key));
        for (String key : new String[] {"bankName", "accountNumber", "accountHolder"}) wallet.put(key, user.optString(key));
        return wallet;
    }

    private void updateBank(JSONObject body) throws Exception {
        JSONObject user = user(body.optString("userId"), body.optString("email"));
        for (String key : new String[] {"bankName", "accountNumber", "accountHolder"}) user.put(key, body.optString(key));
    }

    private void credit(JSONObject user, String column, long amount) throws Exception {
        user.put(column, user.optLong(column) + amount);
    }

    private void ledgerEntry(JSONObject user, String type, String direction, String description, long amount) throws Exception {
        store.insert("Ledger", new JSONObject().put("userId", user.getString("id")).put("type", type)
                .put("direction", direction).put("description", description).put("orderCode", JSONObject.NULL).put("amount", amount));
    }

    /** The first check-in of a calendar day credits the seed's reward; a lucky wheel its own amount. */
    private boolean checkin(JSONObject body) throws Exception {
        JSONObject user = user(body.optString("userId"), body.optString("email"));
        if ("LUCKY_WHEEL".equals(body.optString("type"))) {
            long amount = body.getLong("amount");
            credit(user, "balance", amount);
            ledgerEntry(user, "LUCKY_WHEEL", "IN", "Vòng quay may mắn", amount);
            return true;
        }
        String today = LocalDate.now().toString();
        if (today.equals(user.optString("lastCheckin"))) return false;
        user.put("lastCheckin", today);
        long reward = stubs.seed.getLong("checkinReward");
        credit(user, "balance", reward);
        ledgerEntry(user, "CHECKIN", "IN", "Điểm danh hằng ngày", reward);
        return true;
    }

    private JSONObject order(JSONObject body) throws Exception {
        String orderCode = body.getString("orderCode");
        if (store.first("AffiliateOrder", "orderCode", orderCode) != null) throw new Refused(409, "Order already recorded: " + orderCode);
        long cashback = body.getLong("shopeeCommission") * stubs.seed.getJSONObject("config").getLong("share_rate") / 100;
        JSONObject order = new JSONObject(body.toString()).put("status", "PENDING").put("userCashback", cashback);
        store.insert("AffiliateOrder", order);
        JSONObject user = store.first("User", "id", body.getString("userId"));
        if (user != null) credit(user, "pending", cashback);
        return order;
    }

    private JSONObject withdraw(JSONObject body) throws Exception {
        JSONObject existing = store.first("WithdrawalRequest", "idempotencyKey", body.getString("idempotencyKey"));
        if (existing != null) return existing;
        JSONObject user = user(body.optString("userId"), body.optString("email"));
        long amount = body.getLong("amount");
        long minimum = stubs.seed.getJSONObject("config").getLong("minimum_withdrawal");
        if (amount < minimum) throw new Refused(400, "The minimum withdrawal is " + minimum);
        if (amount > user.optLong("balance")) throw new Refused(400, "The balance is too low");
        JSONObject request = new JSONObject(body.toString()).put("userId", user.getString("id")).put("status", "PENDING");
        request.remove("email");
        store.insert("WithdrawalRequest", request);
        credit(user, "balance", -amount);
        credit(user, "withdrawn", amount);
        ledgerEntry(user, "WITHDRAWAL", "OUT", "Rút tiền về " + body.optString("bankName"), amount);
        return request;
    }

    private JSONArray ledger(JSONObject user) throws Exception {
        List<JSONObject> entries = new ArrayList<>(store.select("Ledger", Map.of("userId", user.getString("id"))));
        Collections.reverse(entries);
        return new JSONArray(entries);
    }

    /** Friends whose referredBy is this user's id, their orders, and the links under this user's sub id. */
    private void referrals(JSONObject user, JSONObject answer) throws Exception {
        long rate = stubs.seed.getLong("referralRate");
        JSONArray referrals = new JSONArray();
        int qualified = 0;
        long total = 0;
        for (JSONObject friend : store.select("User", Map.of("referredBy", user.getString("id")))) {
            List<JSONObject> orders = store.select("AffiliateOrder", Map.of("userId", friend.getString("id")));
            long commission = 0;
            for (JSONObject order : orders) {
                if (!"APPROVED".equals(order.optString("status"))) continue;
                qualified++;
                commission += order.optLong("userCashback") * rate / 100;
            }
            total += commission;
            referrals.put(new JSONObject().put("referredUserId", friend.getString("id")).put("name", friend.optString("name"))
                    .put("email", friend.optString("email")).put("createdAt", friend.getString("createdAt"))
                    .put("ordersCount", orders.size()).put("commission", commission));
        }
        answer.put("summary", new JSONObject()
                .put("clicks", store.select("ConvertedLink", Map.of("subId", user.getString("id"))).size())
                .put("signups", referrals.length()).put("qualifiedOrders", qualified).put("commission", total));
        answer.put("referrals", referrals);
    }

    /** The highest seed tier whose approved orders and member days the user has reached. */
    private JSONObject membership(JSONObject user) throws Exception {
        int approved = store.select("AffiliateOrder", Map.of("userId", user.getString("id"), "status", "APPROVED")).size();
        int days = (int) Duration.between(Instant.parse(user.getString("createdAt")), Instant.now()).toDays();
        JSONArray tiers = stubs.seed.getJSONArray("tiers");
        int level = 0;
        while (level + 1 < tiers.length() && approved >= tiers.getJSONObject(level + 1).getInt("orders")
                && days >= tiers.getJSONObject(level + 1).getInt("days")) level++;
        JSONObject tier = tiers.getJSONObject(level);
        JSONObject next = level + 1 < tiers.length() ? tiers.getJSONObject(level + 1) : null;
        JSONObject target = next != null ? next : tier;
        int progress = next == null ? 100 : (int) (50 * Math.min(1.0, approved / (double) target.getInt("orders"))
                + 50 * Math.min(1.0, days / (double) target.getInt("days")));
        return new JSONObject().put("tier", tier.getString("tier")).put("nextTier", next == null ? JSONObject.NULL : next.getString("tier"))
                .put("approvedOrders", approved).put("memberDays", days)
                .put("targetOrders", target.getInt("orders")).put("targetDays", target.getInt("days"))
                .put("progress", progress).put("bonusRate", tier.getInt("bonusRate")).put("perks", tier.getJSONArray("perks"));
    }
}
