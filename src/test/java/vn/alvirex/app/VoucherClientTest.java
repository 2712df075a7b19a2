/*
 * Reads the vouchers through VoucherClient from the voucher page the backend serves, and checks
 * the mapping of one voucher with a long title and one with a short one.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoucherClientTest {
    @Test
    public void vouchersAreReadFromTheVoucherPage() throws Exception {
        Host.start();
        List<VoucherClient.Voucher> vouchers = new VoucherClient().fetchVouchers();
        assertEquals(2, vouchers.size());
        VoucherClient.Voucher first = vouchers.get(0);
        assertEquals("matumi_1", first.id);
        assertEquals("SALE15", first.code);
        assertEquals("Giảm 15% tối đa 50k cho đơn từ 99k", first.title);
        // The discount keeps the first 25 characters of the long title and adds "...", while the
        // short one below is kept whole.
        assertEquals("Giảm 15% tối đa 50k cho đ...", first.discount);
        assertEquals("HSD 31/12", first.expiry);
        assertEquals("", first.minSpend);
        assertEquals("Toàn sàn", first.category);
        // The direct link carries the voucher code and src=app as query parameters.
        assertEquals("https://shopee.vn/voucher?code=SALE15&src=app", first.directUrl);
        VoucherClient.Voucher second = vouchers.get(1);
        assertEquals("Giảm 30k", second.discount);
        assertEquals("Shopee Mall", second.shopName);
    }
}
