/*
 * Charge amounts in Rials: the fixed amounts the charge screen offers in its amount picker, and the
 * smallest and largest amount per operator for Irancell (mtn, operator 0) and Hamrahe Aval (mci,
 * operator 1). Both the charge-code and the top-up pickers offer the same amounts, all within both
 * operators' ranges.
 */
package amounts;

public class AmountRanges {

    public static final Integer mtnMin = 10000;
    public static final Integer mtnMax = 2000000;
    public static final Integer mciMin = 10000;
    public static final Integer mciMax = 2000000;

    private static final Integer[] AMOUNTS = {10000, 20000, 50000, 100000, 200000, 500000, 1000000};

    /** The amounts offered for a charge type (TypeFaceActivity.CHARGE_TYPE_TOPUP or CHARGE_TYPE_CODE). */
    public static Integer[] amountsFor(int chargeType) {
        return AMOUNTS.clone();
    }

    public static Integer[] mtnAmounts() {
        return AMOUNTS.clone();
    }

    public static Integer[] mciAmounts() {
        return AMOUNTS.clone();
    }
}
