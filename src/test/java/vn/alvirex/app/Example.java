/*
 * Drives every client in one ordered run and prints each result instead of asserting it. The
 * profile saved on the device supplies the id, email and sub id for later server calls. The
 * clipboard link feeds the product lookup, and the product's price and commission feed the
 * recorded order. The check-in, wheel reward and bank details land on the wallet that the QR
 * address and the withdrawal then read, and the ledger, referral and membership reads see what
 * earlier steps wrote. Logging out at the end turns the profile back into the guest.
 */
package vn.alvirex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Walks one user through the app's jobs on the Android host, against the stand-ins.
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Called before any client is built, so their requests reach the backend it starts.
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        DatabaseClient db = new DatabaseClient();
        BackendClient backend = new BackendClient();
        ProductDataClient products = new ProductDataClient();

        UserProfile.save(context, "u-1001", "lan@example.vn", "Nguyễn Thị Lan", "", true);
        // The spaces around the custom sub id are trimmed when it is saved.
        UserProfile.setCustomSubId(context, " lan-sale ");
        UserProfile me = UserProfile.get(context);
        System.out.println("Profile: " + me.displayName + " <" + me.email + ">, logged in " + me.isLoggedIn
                + ", sub id " + me.getSubId() + ", custom sub id " + me.customSubId);
        // Records the sign-in on the server under the same id the device profile holds.
        System.out.println("Signed in on the server: " + db.upsertUser(me.id, me.email, me.displayName, me.avatarUrl));

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The words around the link and the trailing ")." are there for the watcher to strip.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "Xem nè: https://shopee.vn/Tai-nghe-khong-day-i.100.2001)."));
        // A one-element array lets the lambda below store the link, since a captured local
        // variable must stay effectively final.
        String[] link = {null};
        // The callback runs before check returns, so link[0] is already set on the next line.
        ClipboardWatcher.check(context, url -> link[0] = url);
        System.out.println("Link on the clipboard: " + link[0]);
        System.out.println("Name from the link: " + ProductDataClient.extractNameFromUrl(link[0]));

        // Looked up with the cleaned link; the product's price and commission are reused for the
        // order recorded below.
        ProductDataClient.Product product = products.fetch(link[0]);
        System.out.println("Product: " + product.name + " from " + product.shop + ", " + product.getFormattedPrice()
                + ", " + product.getFormattedCashback());
        Bitmap image = products.fetchImage(product.imageUrl);
        System.out.println("Product image: " + image.getWidth() + "x" + image.getHeight());

        // The affiliate address is the original link with a sub_id query parameter carrying the
        // profile's sub id.
        System.out.println("Converted link recorded: " + db.recordConvertedLink(link[0], link[0] + "?sub_id=" + me.getSubId(),
                me.id, me.getSubId(), product.name));
        System.out.println("Purchased order recorded: " + db.recordPurchasedOrder("260101ABC", me.id, me.displayName,
                product.name, product.shop, product.imageUrl, product.price, product.commission, me.getSubId()));
        for (DatabaseClient.OrderItem order : db.fetchOrders(me.id)) {
            System.out.println("Order " + order.orderCode + ": " + order.productName + ", value " + order.orderValue
                    + ", cashback " + order.userCashback + ", " + order.status);
        }

        // The second call on the same day is expected to print false.
        System.out.println("Check-in: " + db.recordDailyCheckin(me.id, me.email, 500) + ", again the same day: "
                + db.recordDailyCheckin(me.id, 500));
        System.out.println("Lucky wheel reward: " + db.recordLuckyWheelReward(me.id, me.email, 20_000));

        // Saved with the email so the bank fields land on this user's wallet, which is read back
        // next.
        System.out.println("Bank details saved: " + db.updateBankInfo(me.id, me.email, "Vietcombank (VCB)", "0123456789", "NGUYEN THI LAN"));
        DatabaseClient.WalletData wallet = db.fetchWallet(me.id, me.email);
        System.out.println("Wallet: balance " + wallet.balance + ", pending " + wallet.pending + ", withdrawn "
                + wallet.withdrawn + ", bank " + wallet.bankName + " " + wallet.accountNumber + " " + wallet.accountHolder);
        // The bank name read from the wallet picks the bin; VietQRGenerator gets no message, so
        // the QR address carries its default transfer note.
        String bin = BankData.getBinByName(wallet.bankName);
        String qr = VietQRGenerator.generateQrUrl(bin, wallet.accountNumber, 20_000, null, wallet.accountHolder);
        System.out.println("Bank bin: " + bin + ", QR: " + qr);

        // The balance before this is the check-in's 500 plus the wheel's 20_000, that is 20_500,
        // because the order's cashback sits in pending; so the 20_000 request leaves 500.
        System.out.println("Withdrawal requested: " + db.createWithdrawal(me.id, me.email, me.displayName, 20_000,
                wallet.bankName, wallet.accountNumber, wallet.accountHolder, qr));
        for (DatabaseClient.WithdrawalItem item : db.fetchWithdrawals(me.id, me.email)) {
            System.out.println("Withdrawal: " + item.amount + " to " + item.bankName + " " + item.accountNumber + ", " + item.status);
        }
        // Lists the wallet entries written above, newest first.
        for (BackendClient.LedgerEntry entry : backend.fetchLedger(me.id, me.email)) {
            System.out.println("Ledger: " + entry.type + " " + entry.direction + " " + entry.amount + " " + entry.description);
        }
        System.out.println("Wallet after: balance " + db.fetchWallet(me.id).balance + ", withdrawn " + db.fetchWallet(me.id).withdrawn);

        // The server-side PIN and the device PIN set below are stored separately; logout clears
        // the device one.
        System.out.println("PIN saved on the server: " + db.saveWithdrawPin(me.id, me.email, "246810")
                + ", read back: " + db.fetchWithdrawPin(me.id, me.email));
        UserProfile.setWithdrawPin(context, "246810");
        System.out.println("PIN on the device: " + UserProfile.getWithdrawPin(context));

        db.upsertUser("u-1002", "minh@example.vn", "Trần Minh", "");
        // Links u-1002 to this user, so the referral stats and the list below include that friend.
        System.out.println("Referral code recorded for u-1002: " + db.recordReferralCode("u-1002", me.id));
        BackendClient.ReferralStats stats = backend.fetchReferralStats(me.id, me.email);
        System.out.println("Referrals: " + stats.clicks + " clicks, " + stats.signups + " sign-ups, "
                + stats.qualifiedOrders + " qualified orders, commission " + stats.commission);
        for (BackendClient.ReferralUser friend : backend.fetchReferralList(me.id, me.email)) {
            System.out.println("Referred friend: " + friend.name + " <" + friend.email + ">, since " + friend.registeredAt);
        }

        BackendClient.Membership membership = backend.fetchMembership(me.id, me.email);
        System.out.println("Membership: " + membership.tier + ", next " + membership.nextTier + ", progress "
                + membership.progress + "%, perks " + membership.perks);
        BackendClient.RemoteConfig config = backend.fetchRemoteConfig();
        System.out.println("Config: share rate " + config.shareRate + "%, minimum withdrawal " + config.minimumWithdrawal
                + ", banner " + config.bannerTitle);
        for (BackendClient.Announcement announcement : backend.fetchAnnouncements()) {
            System.out.println("Announcement: " + announcement.title + " (" + announcement.type + ")");
        }
        // Only the admin address is expected to have access; the user's own address is checked for
        // contrast.
        BackendClient.AdminAccess admin = backend.fetchAdminAccess("admin@alvirex.vn");
        System.out.println("Admin access of admin@alvirex.vn: " + admin.hasAccess + " " + admin.role
                + ", of " + me.email + ": " + backend.fetchAdminAccess(me.email).hasAccess);
        for (DealClient.DealItem deal : new DealClient().fetchFlashDeals()) {
            System.out.println("Deal: " + deal.name + " " + deal.dealPrice + " (" + deal.discount + ")");
        }
        for (VoucherClient.Voucher voucher : new VoucherClient().fetchVouchers()) {
            System.out.println("Voucher " + voucher.code + ": " + voucher.discount + ", " + voucher.expiry + ", " + voucher.category);
        }

        // After logout the profile reads as the guest, with sub id "guest" and logged in false.
        UserProfile.logout(context);
        me = UserProfile.get(context);
        System.out.println("Logged out: " + me.displayName + ", sub id " + me.getSubId() + ", logged in " + me.isLoggedIn);
    }
}
