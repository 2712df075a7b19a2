/*
 * Builds the address of a VietQR bank-transfer image from account, amount, transfer note and
 * account name; nothing is fetched here. For example, amount 50000 and note "Rut tien" give
 * amount=50000&addInfo=Rut+tien, since URLEncoder turns spaces into plus signs.
 */
package vn.alvirex.app;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class VietQRGenerator {

    public static String generateQrUrl(String bankCode, String accountNumber, long amount, String description, String accountName) {
        try {
            // Bank code and account number get defaults when null and are trimmed, but unlike the
            // note and name they go into the path without encoding.
            String code = bankCode != null ? bankCode.trim() : "970436";
            String acc = accountNumber != null ? accountNumber.trim() : "";
            
            String msg = description != null ? description : "LinkP Rut Tien";
            String encodedMsg = URLEncoder.encode(msg, StandardCharsets.UTF_8.name());
            
            String name = accountName != null ? accountName : "";
            String encodedName = URLEncoder.encode(name, StandardCharsets.UTF_8.name());
            
            return "https://img.vietqr.io/image/" + code + "-" + acc + "-compact2.png"
                    + "?amount=" + amount
                    + "&addInfo=" + encodedMsg
                    + "&accountName=" + encodedName;
        } catch (Exception e) {
            // Simple fallback if encoding fails
            return "https://img.vietqr.io/image/970436-" + accountNumber + "-compact2.png?amount=" + amount;
        }
    }
}
