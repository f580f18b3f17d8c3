/*
 * Holds the print-mode enums and fixed print answers: isPrintEnabled always returns false and
 * isPrintable always returns true.
 */
package app.billing;

public class PrintSettings {
    public static boolean isPrintEnabled() {
        return false;
    }

    /**
     * Codes are ordinals written as decimal text, so NO_PRINT gives "0", and reordering the
     * constants changes the codes.
     */
    public static String getNoPrintCode() {
        return PrintRequirement.NO_PRINT.ordinal() + "";
    }

    /**
     * Reads from PrintMode, not PrintRequirement; both declare OPTIONAL second, so the result is
     * "1" either way.
     */
    public static String getOptionalPrintCode() {
        return PrintMode.OPTIONAL.ordinal() + "";
    }

    public static boolean isPrintable() {
        return true;
    }

    public enum PrintMode {
        NO_PRINT("عدم چاپ"),
        OPTIONAL("اختیاری"),
        REQUIRED("اجباری"),
        SWITCH_BASED("دریافت سوییچ"),
        AMOUNT_BASED("بر اساس مبلغ");

        private final String label;

        PrintMode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum PrintRequirement {
        NO_PRINT("عدم چاپ"),
        OPTIONAL("اختیاری"),
        REQUIRED("اجباری"),
        SWITCH_BASED("دریافت سوییچ");

        private final String label;

        PrintRequirement(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
