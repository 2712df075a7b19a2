/*
 * Reads the flash deals through DealClient from the backend that Host.start brings up. The prices
 * are expected as text with dot thousand separators and a trailing đ, the discount as a negative
 * percent, and each deal with a Shopee product address.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealClientTest {
    @Test
    public void flashDealsComeFromTheDealsApi() throws Exception {
        Host.start();
        List<DealClient.DealItem> deals = new DealClient().fetchFlashDeals();
        assertEquals(2, deals.size());
        DealClient.DealItem deal = deals.get(0);
        assertEquals("Tai nghe không dây", deal.name);
        assertEquals("299.000đ", deal.dealPrice);
        assertEquals("590.000đ", deal.originalPrice);
        assertEquals("-49%", deal.discount);
        assertEquals("https://shopee.vn/Tai-nghe-khong-day-i.100.2001", deal.productUrl);
        assertEquals("Mall", deals.get(1).tag);
    }
}
