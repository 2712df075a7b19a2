/*
 * Checks the VietQR image address that VietQRGenerator builds from bin, account number, amount,
 * message and account name.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VietQRGeneratorTest {
    @Test
    public void theLinkEncodesTheMessageAndTheName() {
        // The bin is trimmed, the message and the name are URL-encoded with spaces as + and & as
        // %26, and the amount appears as a plain integer.
        assertEquals("https://img.vietqr.io/image/970436-0123456789-compact2.png?amount=50000"
                        + "&addInfo=R%C3%BAt+ti%E1%BB%81n+%26+qu%C3%A0&accountName=NGUYEN+VAN+A",
                VietQRGenerator.generateQrUrl(" 970436 ", "0123456789", 50_000, "Rút tiền & quà", "NGUYEN VAN A"));
        // A null bin falls back to 970436, the null account and name become empty, and a null
        // message gets a default note instead of an exception.
        assertEquals("https://img.vietqr.io/image/970436--compact2.png?amount=0&addInfo=LinkP+Rut+Tien&accountName=",
                VietQRGenerator.generateQrUrl(null, null, 0, null, null));
    }
}
