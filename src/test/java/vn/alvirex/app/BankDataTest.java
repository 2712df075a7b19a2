/*
 * Checks BankData's table of 16 banks and getBinByName, which trims the name, looks for bank
 * keywords in it, and falls back to MB's bin 970422 when the name is null or matches nothing.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BankDataTest {
    @Test
    public void theTableAndABinFromAName() {
        assertEquals(16, BankData.POPULAR_BANKS.size());
        assertEquals("MBBank (MB) - Ngân hàng TMCP Quân đội", BankData.POPULAR_BANKS.get(0).toString());
        assertEquals("970436", BankData.getBinByName("  Vietcombank "));
    }

    @Test
    public void theFirstKeywordWins() {
        assertEquals("970407", BankData.getBinByName("Techcombank hoặc Vietcombank"));
    }

    @Test
    public void aBareMbMustBeTheWholeName() {
        // "MB" on its own maps to MB, but "Bamboo Timo", whose letters contain "mb", must not, so
        // it gets its own bin 963388.
        assertEquals("970422", BankData.getBinByName("MB"));
        assertEquals("963388", BankData.getBinByName("Bamboo Timo"));
    }

    @Test
    public void anUnknownNameFallsBackToMb() {
        assertEquals("970422", BankData.getBinByName(null));
        assertEquals("970422", BankData.getBinByName("Ngân hàng XYZ"));
    }
}
