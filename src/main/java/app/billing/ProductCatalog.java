/*
 * Supplies the product list and barcode checks for the shop type stored in AppPreferences.
 * getProductList and isCodeInShop both compare the stored shop title against ShopType titles
 * fetched by index, so their two hard-coded branch sets and the ShopType declaration order must
 * stay in step. getProductTitle maps a barcode back to a display title no matter which shop is
 * current. ShopType.fromTitle turns a stored title back into a constant.
 */
package app.billing;

import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPreferences;
import products.ProductItem;

public class ProductCatalog {
    /**
     * Index 0 of ShopType is never tested, so a title matching the first constant, or any
     * unmatched title, yields an empty list.
     */
    public static ArrayList<ProductItem> getProductList() {
        String shopTitle = AppPreferences.getInstance().getShopTitle();

        ArrayList<ProductItem> list = new ArrayList<>();

        if (shopTitle.equals(ShopType.values()[1].getTitle())) {
            list.add(new ProductItem("1008", "حبوبات", "6619988178317", "", ""));
            list.add(new ProductItem("1001", "پنير", "6655463344853", "", ""));
            list.add(new ProductItem("1003", "تخم مرغ", "6612349898213", "", ""));
            list.add(new ProductItem("1009", "شیر", "6637631316367", "", ""));
            list.add(new ProductItem("1000", "روغن", "6654687893017", "", ""));
            list.add(new ProductItem("1006", "برنج", "6612569878453", "", ""));
            list.add(new ProductItem("1007", "قند و شکر", "6615601078316", "", ""));
            list.add(new ProductItem("1002", "ماست", "6612569878415", "", ""));
            list.add(new ProductItem("1001", "ماکارونی", "6688969898889", "", ""));

            // A catch-all entry comes last in every populated branch, and isCodeInShop has no
            // entry for its barcode.
            list.add(new ProductItem("2000", "سایر", "000000", "", ""));

        } else if (shopTitle.equals(ShopType.values()[2].getTitle())) {
            list.add(new ProductItem("1009", "شیر", "6637631316367", "", ""));
            list.add(new ProductItem("1001", "پنير", "6655463344853", "", ""));
            list.add(new ProductItem("1002", "ماست", "6612569878415", "", ""));
            list.add(new ProductItem("1003", "تخم مرغ", "6612349898213", "", ""));

            list.add(new ProductItem("2000", "سایر", "000000", "", ""));

        } else if (shopTitle.equals(ShopType.values()[3].getTitle())) {
            list.add(new ProductItem("1003", "تخم مرغ", "6612349898213", "", ""));
            list.add(new ProductItem("1004", "گوشت قرمز", "6612588878311", "", ""));
            list.add(new ProductItem("1005", "گوشت سفید", "6654689898768", "", ""));

            list.add(new ProductItem("2000", "سایر", "000000", "", ""));

        } else if (shopTitle.equals(ShopType.values()[4].getTitle())) {
            list.add(new ProductItem("1020", "ميوه و صيفی", "6653000000001", "", ""));
            list.add(new ProductItem("1021", "سبزی و سيب و پياز", "6654000000001", "", ""));

            list.add(new ProductItem("2000", "سایر", "000000", "", ""));

        } else if (shopTitle.equals(ShopType.values()[5].getTitle())) {
            list.add(new ProductItem("1030", "شير خشک", "6659000000001", "", ""));
            list.add(new ProductItem("1031", "پوشک بچه", "6659000000002", "", ""));

            list.add(new ProductItem("2000", "سایر", "000000", "", ""));

        }

        return list;
    }

    /**
     * Looks up by barcode alone, across all shop types; any unlisted barcode, including the
     * catch-all "000000", falls to the default title.
     */
    public static String getProductTitle(String code) {
        switch (code) {
            case "6655463344853":
                return "پنير";
            case "6688969898889":
                return "ماکارونی";
            case "6612569878415":
                return "ماست";
            case "6612349898213":
                return "تخم مرغ";
            case "6637631316367":
                return "شیر";
            case "6654687893017":
                return "روغن";
            case "6612569878453":
                return "برنج";
            case "6615601078316":
                return "قند و شکر";
            case "6619988178317":
                return "حبوبات";
            case "6653000000001":
                return "ميوه و صيفی";
            case "6654000000001":
                return "سبزی و سيب و پياز";
            case "6659000000002":
                return "پوشک بچه";
            case "6612588878311":
                return "گوشت قرمز";
            case "6654689898768":
                return "گوشت سفید";
            case "6659000000001":
                return "شير خشک";
            default:
                return "ساير";
        }
    }

    /**
     * Uses the same per-shop barcodes as getProductList but without the catch-all "000000", so
     * that item is never reported as belonging to the shop. A null code, or a shop title matching
     * no branch, returns false.
     */
    public static boolean isCodeInShop(String code) {
        String shopTitle = AppPreferences.getInstance().getShopTitle();
        List<String> list = new ArrayList<>();
        if (shopTitle.equals(ShopType.values()[1].getTitle())) {
            list.add("6619988178317");
            list.add("6655463344853");
            list.add("6612349898213");
            list.add("6637631316367");
            list.add("6654687893017");
            list.add("6612569878453");
            list.add("6615601078316");
            list.add("6612569878415");
            list.add("6688969898889");
        } else if (shopTitle.equals(ShopType.values()[2].getTitle())) {
            list.add("6637631316367");
            list.add("6655463344853");
            list.add("6612569878415");
            list.add("6612349898213");
        } else if (shopTitle.equals(ShopType.values()[3].getTitle())) {
            list.add("6612349898213");
            list.add("6612588878311");
            list.add("6654689898768");
        } else if (shopTitle.equals(ShopType.values()[4].getTitle())) {
            list.add("6653000000001");
            list.add("6654000000001");
        } else if (shopTitle.equals(ShopType.values()[5].getTitle())) {
            list.add("6659000000001");
            list.add("6659000000002");
        }
        // This is a linear scan, and because the null check sits inside the loop a null code
        // simply finds no match.
        for (String code2 : list) {
            if (code != null && code.equals(code2))
                return true;
        }
        return false;
    }

    /**
     * Declaration order matters: the catalog methods above reach constants through values()[n],
     * and each code field here equals its position.
     */
    public enum ShopType {
        disable(0, "غیرفعال"),
        super_market(1, "خواربار"),
        dairy(2, "لبنیات"),
        protein(3, "پروتئین"),
        green_grocer(4, "میوه و تره\u200cبار"),
        pharmacy(5, "داروخانه");

        /**
         * The numeric code returned by getCode is set explicitly rather than read from ordinal().
         */
        private final int code;
        /**
         * This is the text that the catalog branches and fromTitle compare against the stored shop
         * title.
         */
        private final String title;

        ShopType(int code, String title) {
            this.code = code;
            this.title = title;
        }

        /**
         * Null, empty or unrecognised titles all map to disable rather than throwing, and matching
         * is exact, including case and whitespace.
         */
        public static ShopType fromTitle(String title) {
            if (title == null || title.isEmpty())
                return disable;

            for (ShopType s : ShopType.values()) {
                if (s.title.equals(title))
                    return s;
            }

            return disable;
        }

        public int getCode() {
            return code;
        }

        public String getTitle() {
            return title;
        }
    }
}
