/*
 * Checks ProductDataClient. fetch looks a Shopee link up on the backend that Host.start brings up
 * and falls back to a name taken from the link when the item is unknown. Product works out the
 * user's cashback and the display texts. extractNameFromUrl is also tested on its own across
 * several link shapes, and fetchImage is given an address that fetch returned.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductDataClientTest {
    private ProductDataClient client;

    @Before
    public void host() throws Exception {
        Host.start();
        client = new ProductDataClient();
    }

    @Test
    public void fetchGivesTheProductAndItsTexts() {
        // The query string does not stop the lookup, which matches the numbers at the end of the
        // path.
        ProductDataClient.Product product = client.fetch("https://shopee.vn/Tai-nghe-i.100.2001?sp_atk=1");
        assertEquals("Tai nghe không dây chống ồn", product.name);
        assertEquals("Audio Store", product.shop);
        assertTrue(product.imageUrl.endsWith("/images/2001.png"));
        assertEquals(299_000, product.price);
        assertEquals(12_000, product.getUserCashback());
        assertEquals("299.000đ", product.getFormattedPrice());
        assertEquals("12.000đ", product.getFormattedCashbackAmount());
        assertEquals("Hoàn tiền dự kiến: ~12.000đ", product.getFormattedCashback());
    }

    @Test
    public void anUnknownLinkFallsBackToItsName() {
        // The fallback product has no image, its amount text is empty, and its price and cashback
        // texts switch to fixed phrases.
        ProductDataClient.Product product = client.fetch("https://shopee.vn/Noi-chien-khong-dau-i.100.9999");
        assertEquals("Noi Chien Khong Dau", product.name);
        assertEquals("Shopee Mall", product.shop);
        assertEquals("", product.imageUrl);
        assertEquals("Giá ưu đãi trên Shopee", product.getFormattedPrice());
        assertEquals("", product.getFormattedCashbackAmount());
        assertEquals("Nhận hoàn tiền khi đơn hoàn tất", product.getFormattedCashback());
    }

    @Test
    public void cashbackTakesTheCommissionFirstThenThePrice() {
        // With a commission, the cashback is 80% of it (10_000 → 8_000); with commission 0 it is
        // 4% of the price (250_000 → 10_000).
        assertEquals(8_000, new ProductDataClient.Product("a", "b", "", 250_000, 10_000).getUserCashback());
        ProductDataClient.Product byPrice = new ProductDataClient.Product("a", "b", "", 250_000, 0);
        assertEquals(10_000, byPrice.getUserCashback());
        assertEquals("250.000đ", byPrice.getFormattedPrice());
        assertEquals("Hoàn tiền dự kiến: ~10.000đ", byPrice.getFormattedCashback());
    }

    @Test
    public void nameComesFromTheProductSlug() {
        // Hyphens and underscores in the slug become spaces, each word is capitalised, and the
        // -i.10.20 part is dropped.
        assertEquals("Ao Thun Nam", ProductDataClient.extractNameFromUrl("https://shopee.vn/Ao-thun_nam-i.10.20"));
    }

    @Test
    public void nameFromOtherLinks() {
        // Links carrying the numbers in the path name the product by the last number, and the
        // query is ignored.
        assertEquals("Sản phẩm Shopee #21", ProductDataClient.extractNameFromUrl("https://shopee.vn/universal-link/product/10/21?x=1"));
        assertEquals("Sản phẩm Shopee #22", ProductDataClient.extractNameFromUrl("https://shopee.vn/product/10/22"));
        assertEquals("Dien Thoai Samsung", ProductDataClient.extractNameFromUrl("https://shopee.vn/dien-thoai_samsung?page=2"));
        // Slugs like these, and the broken percent escape below, give the generic name instead of
        // an exception.
        assertEquals("Sản phẩm Shopee", ProductDataClient.extractNameFromUrl("https://shopee.vn/flash_sale"));
        assertEquals("Sản phẩm Shopee", ProductDataClient.extractNameFromUrl("https://shopee.vn/abc"));
        assertEquals("Sản phẩm Shopee", ProductDataClient.extractNameFromUrl("https://shopee.vn/%zz-i.1.2"));
    }

    @Test
    public void fetchImageLoadsTheProductImage() {
        // The image address comes from fetching a /product/ link, and the decoded bitmap is 64 by
        // 64.
        Bitmap image = client.fetchImage(client.fetch("https://shopee.vn/product/100/2002").imageUrl);
        assertEquals(64, image.getWidth());
        assertEquals(64, image.getHeight());
    }

    @Test
    public void fetchImageWithoutAnAddressIsNull() {
        // A null address gives null instead of an exception.
        assertNull(client.fetchImage(null));
    }
}
