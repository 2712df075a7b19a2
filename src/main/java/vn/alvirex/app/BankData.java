/*
 * Holds a fixed catalogue of banks, each with a full name, a short display name and a bin code,
 * and maps free-typed bank names to a bin. The static initializer fills POPULAR_BANKS once.
 * getBinByName first tries hand-written keyword checks in a fixed order, then scans the catalogue
 * for an entry whose name or short name appears in the input. Null, blank or unmatched input
 * yields the bin of the MB entry.
 */
package vn.alvirex.app;

import java.util.ArrayList;
import java.util.List;

public final class BankData {
    /**
     * Public and mutable. The insertion order below is the order of iteration, and the fallback
     * scan in getBinByName returns the first entry that matches.
     */
    public static final List<BankInfo> POPULAR_BANKS = new ArrayList<>();

    static {
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Quân đội", "MBBank (MB)", "970422"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Ngoại thương Việt Nam", "Vietcombank (VCB)", "970436"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Kỹ thương Việt Nam", "Techcombank (TCB)", "970407"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Đầu tư và Phát triển Việt Nam", "BIDV", "970418"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng Nông nghiệp và Phát triển Nông thôn", "Agribank", "970405"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Công Thương Việt Nam", "VietinBank (CTG)", "970415"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Á Châu", "ACB", "970416"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Việt Nam Thịnh Vượng", "VPBank (VPB)", "970432"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Tiên Phong", "TPBank (TPB)", "970423"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Sài Gòn Thương Tín", "Sacombank (STB)", "970403"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Phát triển TP.HCM", "HDBank (HDB)", "970437"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Quốc tế Việt Nam", "VIB", "970441"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Sài Gòn - Hà Nội", "SHB", "970443"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng TMCP Hàng Hải Việt Nam", "MSB", "970426"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng số Cake by VPBank", "CAKE", "546034"));
        POPULAR_BANKS.add(new BankInfo("Ngân hàng số Timo by BanVietBank", "TIMO", "963388"));
    }

    public static final class BankInfo {
        public final String name;
        public final String shortName;
        public final String bin;

        public BankInfo(String name, String shortName, String bin) {
            this.name = name;
            this.shortName = shortName;
            this.bin = bin;
        }

        @Override
        public String toString() {
            // Puts the short name first, e.g. "ACB - Ngân hàng TMCP Á Châu".
            return shortName + " - " + name;
        }
    }

    /**
     * Matching runs on the lowercased, trimmed input, and the first check that hits wins, so
     * reordering the checks can change the result for names containing several keywords. For
     * example, " Techcombank " becomes "techcombank", contains "techcom", and returns 970407.
     */
    public static String getBinByName(String bankName) {
        if (bankName == null || bankName.trim().isEmpty()) return "970422";
        String lower = bankName.toLowerCase().trim();
        if (lower.contains("techcom") || lower.contains("tcb") || lower.contains("kỹ thương")) return "970407";
        if (lower.contains("vietcom") || lower.contains("vcb") || lower.contains("ngoại thương")) return "970436";
        if (lower.contains("vietin") || lower.contains("ctg") || lower.contains("công thương")) return "970415";
        if (lower.contains("vpbank") || lower.contains("vpb") || lower.contains("thịnh vượng")) return "970432";
        if (lower.contains("tpbank") || lower.contains("tpb") || lower.contains("tiên phong")) return "970423";
        if (lower.contains("sacom") || lower.contains("stb") || lower.contains("sài gòn thương tín")) return "970403";
        // A bare "mb" is accepted only as the whole input, because "mb" as a substring also occurs
        // inside longer names such as "techcombank".
        if (lower.contains("mbbank") || lower.contains("mb bank") || lower.contains("(mb)") || lower.contains("quân đội") || lower.equals("mb")) return "970422";
        if (lower.contains("bidv") || lower.contains("đầu tư")) return "970418";
        if (lower.contains("agri") || lower.contains("nông nghiệp")) return "970405";
        if (lower.contains("acb") || lower.contains("á châu")) return "970416";
        if (lower.contains("hdb") || lower.contains("hdbank") || lower.contains("phát triển tp")) return "970437";
        if (lower.contains("vib") || lower.contains("quốc tế")) return "970441";
        if (lower.contains("shb") || lower.contains("sài gòn - hà nội")) return "970443";
        if (lower.contains("msb") || lower.contains("hàng hải")) return "970426";
        if (lower.contains("cake")) return "546034";
        if (lower.contains("timo")) return "963388";

        // Catches inputs that contain a full catalogue name or short name but none of the keywords
        // above.
        for (BankInfo b : POPULAR_BANKS) {
            if (lower.contains(b.shortName.toLowerCase()) || lower.contains(b.name.toLowerCase())) {
                return b.bin;
            }
        }
        // Same result as blank input: the bin of the MB entry.
        return "970422";
    }
}
