/*
 * Enumerates pricing modes, each paired with a fixed display label that getLabel returns.
 */
package app.billing;

public enum PricingMode {
    INACTIVE("غیرفعال"),
    FIXED_AMOUNT("مبلغ ثابت"),
    FIXED_WITH_RATIO("ثابت با ضریب"),
    AMOUNTS_LIST("لیست قیمت");

    private final String label;

    PricingMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
