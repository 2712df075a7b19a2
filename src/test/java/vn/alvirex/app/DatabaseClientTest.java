/*
 * Checks DatabaseClient's writes and reads against the backend that Host.start brings up, reading
 * results back through DatabaseClient or straight from stubs.store. Writes return true on success
 * and false when refused. Wallet totals follow from the writes: rewards and check-ins go to
 * balance, a purchase's cashback goes to pending, and a withdrawal moves its amount from balance
 * to withdrawn. The store is shared by all tests, so each test uses its own user ids.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.alvirex.stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class DatabaseClientTest {
    private Stubs stubs;
    private DatabaseClient db;

    /**
     * Runs before every test; after its first call, Host.start returns the same running stubs.
     */
    @Before
    public void host() throws Exception {
        stubs = Host.start();
        db = new DatabaseClient();
    }

    @Test
    public void upsertUserRecordsTheSignIn() {
        assertTrue(db.upsertUser("signin", "signin@example.vn", "Lan", "https://img/lan.png"));
        // A second sign-in with the same id updates the display name, and an empty avatar is
        // accepted.
        assertTrue(db.upsertUser("signin", "signin@example.vn", "Lan Nguyễn", ""));
        assertEquals("Lan Nguyễn", db.fetchWallet("signin").userName);
    }

    @Test
    public void walletIsFoundByEmailOrById() {
        db.upsertUser("wallet-user", "wallet@example.vn", "Wallet", "");
        db.recordLuckyWheelReward("wallet-user", null, 7_000);
        // The id matches nothing, so the wallet is found through the email and reports its owner's
        // id.
        DatabaseClient.WalletData byEmail = db.fetchWallet("someone-else", "wallet@example.vn");
        assertEquals("wallet-user", byEmail.userId);
        assertEquals(7_000, byEmail.balance);
        assertEquals(7_000, db.fetchWallet("wallet-user").balance);
        // An unknown id gives an empty wallet with that id and a zero balance, not null.
        DatabaseClient.WalletData unknown = db.fetchWallet("nobody");
        assertEquals("nobody", unknown.userId);
        assertEquals(0, unknown.balance);
    }

    @Test
    public void bankInfoIsSavedOnTheWallet() {
        db.upsertUser("bank-user", "bank@example.vn", "Bank", "");
        assertTrue(db.updateBankInfo("bank-user", "bank@example.vn", "ACB", "111", "NGUYEN A"));
        assertEquals("ACB", db.fetchWallet("bank-user").bankName);
        // The overload without an email finds the wallet by id and replaces all three bank fields.
        assertTrue(db.updateBankInfo("bank-user", "BIDV", "222", "NGUYEN B"));
        DatabaseClient.WalletData wallet = db.fetchWallet("bank-user");
        assertEquals("BIDV", wallet.bankName);
        assertEquals("222", wallet.accountNumber);
        assertEquals("NGUYEN B", wallet.accountHolder);
    }

    @Test
    public void dailyCheckinCountsOnceADay() {
        db.upsertUser("checkin-user", "checkin@example.vn", "Checkin", "");
        assertTrue(db.recordDailyCheckin("checkin-user", "checkin@example.vn", 500));
        // A second check-in on the same day is refused, so the balance holds only one reward of
        // 500.
        assertFalse(db.recordDailyCheckin("checkin-user", 500));
        assertEquals(500, db.fetchWallet("checkin-user").balance);
    }

    @Test
    public void luckyWheelRewardIsCredited() {
        db.upsertUser("wheel-user", "", "Wheel", "");
        // An empty email is accepted like a null one.
        assertTrue(db.recordLuckyWheelReward("wheel-user", "", 2_500));
        assertEquals(2_500, db.fetchWallet("wheel-user").balance);
    }

    @Test
    public void convertedLinkIsRecorded() {
        // A null product name is stored as the generic "Sản phẩm Shopee".
        assertTrue(db.recordConvertedLink("https://shopee.vn/a-i.1.77", "https://s.shopee.vn/77", "link-user", "link-sub", null));
        JSONObject link = stubs.store.first("ConvertedLink", "originalUrl", "https://shopee.vn/a-i.1.77");
        assertEquals("link-user", link.optString("userId"));
        assertEquals("link-sub", link.optString("subId"));
        assertEquals("https://s.shopee.vn/77", link.optString("affiliateUrl"));
        assertEquals("Sản phẩm Shopee", link.optString("productName"));
    }

    @Test
    public void purchasedOrderShowsInTheOrdersAndThePending() {
        db.upsertUser("buyer", "buyer@example.vn", "Buyer", "");
        assertTrue(db.recordPurchasedOrder("ORDER-1", "buyer", "Buyer", "Tai nghe", "Audio", "", 299_000, 15_000, "buyer"));
        List<DatabaseClient.OrderItem> orders = db.fetchOrders("buyer");
        assertEquals(1, orders.size());
        assertEquals("ORDER-1", orders.get(0).orderCode);
        assertEquals("Tai nghe", orders.get(0).productName);
        assertEquals(299_000, orders.get(0).orderValue);
        // The cashback is 70% of the 15_000 commission (15_000 × 0.7 = 10_500), and the same
        // amount shows as pending in the wallet.
        assertEquals(10_500, orders.get(0).userCashback);
        assertEquals("PENDING", orders.get(0).status);
        assertEquals(10_500, db.fetchWallet("buyer").pending);
    }

    @Test
    public void withdrawalShowsInTheHistoryAndTheWallet() {
        db.upsertUser("withdrawer", "withdrawer@example.vn", "Withdrawer", "");
        db.recordLuckyWheelReward("withdrawer", null, 50_000);
        // Out of a 50_000 balance, the 30_000 request leaves 20_000 at once, while the request
        // itself is still PENDING.
        assertTrue(db.createWithdrawal("withdrawer", "withdrawer@example.vn", "Withdrawer", 30_000, "VCB", "123", "W", "qr"));
        List<DatabaseClient.WithdrawalItem> history = db.fetchWithdrawals("withdrawer", "withdrawer@example.vn");
        assertEquals(1, history.size());
        assertEquals(30_000, history.get(0).amount);
        assertEquals("VCB", history.get(0).bankName);
        assertEquals("PENDING", history.get(0).status);
        DatabaseClient.WalletData wallet = db.fetchWallet("withdrawer");
        assertEquals(20_000, wallet.balance);
        assertEquals(30_000, wallet.withdrawn);
    }

    @Test
    public void aGuestSeesNoOnesOrdersOrWithdrawals() {
        db.upsertUser("other", "other@example.vn", "Other", "");
        db.recordLuckyWheelReward("other", null, 40_000);
        db.createWithdrawal("other", "other@example.vn", "Other", 30_000, "VCB", "999", "O", "qr");
        db.recordPurchasedOrder("ORDER-OTHER", "other", "Other", "Quạt", "Home", "", 100_000, 5_000, "other");
        // The other user's withdrawal and order exist, yet null ids and "user_guest", the id
        // UserProfile gives after logout, see none of them.
        assertTrue(db.fetchWithdrawals(null, null).isEmpty());
        assertTrue(db.fetchOrders("user_guest").isEmpty());
    }

    @Test
    public void aRefusedWithdrawalIsFalse() {
        db.upsertUser("poor", "", "Poor", "");
        db.recordLuckyWheelReward("poor", null, 25_000);
        // The 25_000 balance covers the amount, yet 19_999 with no email or bank details is
        // refused, and nothing reaches the history.
        assertFalse(db.createWithdrawal("poor", null, "Poor", 19_999, null, null, null, null));
        assertTrue(db.fetchWithdrawals("poor", null).isEmpty());
    }

    @Test
    public void withdrawPinIsKeptOnTheServer() {
        db.upsertUser("pin-user", "pin@example.vn", "Pin", "");
        assertTrue(db.saveWithdrawPin("pin-user", "pin@example.vn", "246810"));
        assertEquals("246810", db.fetchWithdrawPin("pin-user", "pin@example.vn"));
        // The PIN is also found by id alone.
        assertEquals("246810", db.fetchWithdrawPin("pin-user", null));
    }

    @Test
    public void aBareSixDigitPhoneIsTakenAsThePin() throws Exception {
        db.upsertUser("phone-user", "", "Phone", "");
        // A phone of six digits is read as the PIN, while the ten-digit number set below yields
        // null.
        stubs.store.update("User", Map.of("id", "phone-user"), new JSONObject().put("phone", "135790"));
        assertEquals("135790", db.fetchWithdrawPin("phone-user", null));
        stubs.store.update("User", Map.of("id", "phone-user"), new JSONObject().put("phone", "0901234567"));
        assertNull(db.fetchWithdrawPin("phone-user", null));
    }

    @Test
    public void referralCodeIsRecordedOnTheUser() {
        db.upsertUser("referred", "", "Referred", "");
        // The referrer id is kept as given in the user's referredBy field.
        assertTrue(db.recordReferralCode("referred", "referrer-id"));
        assertEquals("referrer-id", stubs.store.first("User", "id", "referred").optString("referredBy"));
    }
}
