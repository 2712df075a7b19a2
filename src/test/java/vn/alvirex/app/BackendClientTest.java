/*
 * Checks each BackendClient fetch method against the HTTP backend that Host.start brings up. Data
 * is written either through DatabaseClient or straight into stubs.store, then read back through
 * BackendClient, so the two clients meet only in that shared store. Host.start starts the stubs
 * once and returns the same instance afterwards, so rows and seed changes outlive each test. That
 * is why every test uses its own user ids, and why a test that removes seed data puts it back.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.alvirex.stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {
    private Stubs stubs;
    private BackendClient backend;
    private DatabaseClient db;

    /**
     * Runs before every test, and the clients are built after Host.start so they see the system
     * properties it sets.
     */
    @Before
    public void host() throws Exception {
        stubs = Host.start();
        backend = new BackendClient();
        db = new DatabaseClient();
    }

    @Test
    public void adminAccessIsGivenToAdminsOnly() {
        // The admin address is expected to get access, the ADMIN role and an SSO address, while
        // another address below gets no access and the USER role.
        BackendClient.AdminAccess admin = backend.fetchAdminAccess("admin@alvirex.vn");
        assertTrue(admin.hasAccess);
        assertEquals("ADMIN", admin.role);
        assertEquals("https://admin.alvirex.vn/sso", admin.ssoUrl);
        BackendClient.AdminAccess user = backend.fetchAdminAccess("someone@example.vn");
        assertFalse(user.hasAccess);
        assertEquals("USER", user.role);
    }

    @Test
    public void remoteConfigComesFromTheBackend() {
        // These values come from the "config" entry of stubs.seed; the next test removes that
        // entry to show what happens without it.
        BackendClient.RemoteConfig config = backend.fetchRemoteConfig();
        assertEquals(70, config.shareRate);
        assertEquals(20_000, config.minimumWithdrawal);
        assertTrue(config.bannerEnabled);
        assertEquals("Tuần lễ hoàn tiền", config.bannerTitle);
        assertEquals("Hoàn tiền gấp đôi cho đơn đầu tiên", config.bannerMessage);
    }

    @Test
    public void aRefusalKeepsTheDefaults() throws Exception {
        // With the seed entry gone the config request fails, and fetchRemoteConfig is expected to
        // return its defaults (share rate 80, minimum withdrawal 10_000, banner off) instead of
        // throwing.
        Object config = stubs.seed.remove("config");
        try {
            BackendClient.RemoteConfig defaults = backend.fetchRemoteConfig();
            assertEquals(80, defaults.shareRate);
            assertEquals(10_000, defaults.minimumWithdrawal);
            assertFalse(defaults.bannerEnabled);
        } finally {
            // Restored in finally so that a later remoteConfigComesFromTheBackend still sees 70
            // and 20_000, even if an assertion above failed.
            stubs.seed.put("config", config);
        }
        try {
            // The status was 200 but the body lacked success true, so get throws and its message
            // carries only that status.
            backend.get("product-data?url=x");
            fail("a body without success true is refused");
        } catch (Exception e) {
            assertEquals("HTTP 200", e.getMessage());
        }
    }

    /** A referrer whose friend has one approved order, and one converted link under the referrer's sub id. */
    private void referrerWithFriend(String referrer, String friend) throws Exception {
        // Both users exist before recordReferralCode links the friend to the referrer.
        db.upsertUser(referrer, referrer + "@example.vn", "Referrer", "");
        db.upsertUser(friend, friend + "@example.vn", "Friend", "");
        db.recordReferralCode(friend, referrer);
        // The friend's order has value 200_000 and commission 10_000 and is recorded under the
        // friend's own sub id, so it starts as PENDING.
        db.recordPurchasedOrder(friend + "-order", friend, "Friend", "Item", "Shop", "", 200_000, 10_000, friend);
        // Set to APPROVED directly in the store, because the stats count qualified orders from
        // approved ones.
        stubs.store.update("AffiliateOrder", Map.of("userId", friend), new JSONObject().put("status", "APPROVED"));
        // Uses the referrer's id as both user and sub id, which gives the one click the stats
        // expect.
        db.recordConvertedLink("https://shopee.vn/a-i.1.2", "https://s.shopee.vn/x", referrer, referrer, "Item");
    }

    @Test
    public void referralStatsCountTheFriendsAndTheirOrders() throws Exception {
        referrerWithFriend("stats-ref", "stats-friend");
        BackendClient.ReferralStats stats = backend.fetchReferralStats("stats-ref", "stats-ref@example.vn");
        assertEquals(1, stats.clicks);
        assertEquals(1, stats.signups);
        assertEquals(1, stats.qualifiedOrders);
        // 700 is what the single approved order with its 10_000 commission is expected to earn the
        // referrer.
        assertEquals(700, stats.commission);
    }

    @Test
    public void referralListShowsTheFriends() throws Exception {
        referrerWithFriend("list-ref", "list-friend");
        List<BackendClient.ReferralUser> list = backend.fetchReferralList("list-ref", null);
        assertEquals(1, list.size());
        BackendClient.ReferralUser friend = list.get(0);
        assertEquals("Friend", friend.name);
        assertEquals("list-friend@example.vn", friend.email);
        // The friend was created during this test, so its registration date should be today's UTC
        // date, the yyyy-MM-dd prefix of Instant.now().
        assertEquals(Instant.now().toString().substring(0, 10), friend.registeredAt);
        assertEquals(1, friend.ordersCount);
        assertEquals(700, friend.commissionGenerated);
    }

    @Test
    public void referralListNamesFriendsWithoutAName() throws Exception {
        db.upsertUser("noname-ref", "", "Referrer", "");
        db.upsertUser("nameless-friend", "", "", "");
        db.recordReferralCode("nameless-friend", "noname-ref");
        // A raw User row with an empty id, inserted past upsertUser, is a second referred friend
        // with neither a name nor an id.
        stubs.store.insert("User", new JSONObject().put("id", "").put("referredBy", "noname-ref"));
        List<BackendClient.ReferralUser> list = backend.fetchReferralList("noname-ref", null);
        // The friend with an empty name gets a label built from part of its id, while the row with
        // an empty id falls back to its position in the list, #2.
        assertEquals("Thành viên nameless", list.get(0).name);
        assertEquals("Bạn bè #2", list.get(1).name);
    }

    @Test
    public void ledgerListsTheWalletEntriesNewestFirst() {
        db.upsertUser("ledger-user", "ledger@example.vn", "Ledger", "");
        db.recordDailyCheckin("ledger-user", 500);
        // Written after the check-in, so as the newer entry it must come first in the ledger.
        db.recordLuckyWheelReward("ledger-user", null, 3_000);
        List<BackendClient.LedgerEntry> ledger = backend.fetchLedger("ledger-user", "ledger@example.vn");
        assertEquals(2, ledger.size());
        assertEquals("LUCKY_WHEEL", ledger.get(0).type);
        assertEquals("IN", ledger.get(0).direction);
        assertEquals(3_000, ledger.get(0).amount);
        assertEquals("CHECKIN", ledger.get(1).type);
        assertEquals(500, ledger.get(1).amount);
        // An entry without an order carries an empty order code, not null.
        assertEquals("", ledger.get(1).orderCode);
    }

    @Test
    public void membershipStartsAtTheFirstTier() {
        db.upsertUser("member", "member@example.vn", "Member", "");
        // A new user with no approved orders sits at SILVER with GOLD next; the targets are 10
        // orders and 90 days, progress is 0 and the bonus rate is 2.
        BackendClient.Membership membership = backend.fetchMembership("member", null);
        assertEquals("SILVER", membership.tier);
        assertEquals("GOLD", membership.nextTier);
        assertEquals(0, membership.approvedOrders);
        assertEquals(10, membership.targetOrders);
        assertEquals(90, membership.targetDays);
        assertEquals(0, membership.progress);
        assertEquals(2, membership.bonusRate);
        assertEquals(List.of("Hoàn tiền cơ bản"), membership.perks);
    }

    @Test
    public void membershipAtTheTopTierHasNoNextTier() throws Exception {
        db.upsertUser("veteran", "", "Veteran", "");
        // Moving createdAt 400 days back gives memberDays 400, and with the 30 approved orders
        // inserted below the user reaches DIAMOND.
        String joined = Instant.now().minus(Duration.ofDays(400)).toString();
        stubs.store.update("User", Map.of("id", "veteran"), new JSONObject().put("createdAt", joined));
        for (int i = 0; i < 30; i++) {
            stubs.store.insert("AffiliateOrder", new JSONObject().put("userId", "veteran").put("status", "APPROVED"));
        }
        BackendClient.Membership membership = backend.fetchMembership("veteran", "");
        assertEquals("DIAMOND", membership.tier);
        // At the top tier there is no next tier, and progress is held at 100.
        assertNull(membership.nextTier);
        assertEquals(400, membership.memberDays);
        assertEquals(100, membership.progress);
    }

    @Test
    public void announcementsComeFromTheBackend() {
        // The two seeded announcements come back in seed order, with the WARNING one first.
        List<BackendClient.Announcement> announcements = backend.fetchAnnouncements();
        assertEquals(2, announcements.size());
        assertEquals("Bảo trì hệ thống", announcements.get(0).title);
        assertEquals("WARNING", announcements.get(0).type);
        assertEquals("Chào mừng", announcements.get(1).title);
    }
}
