/*
 * Keeps persisted print and reprint counters up to date, one per receipt type, through the
 * AppPreferences singleton. Each helper reads the current value with the matching getter and
 * writes back the new total with the setter, so the stored count is whatever that pair persists,
 * and nothing is cached here. resetAll sets every counter back to zero, including one for error
 * receipts without a body that no method here increments.
 */
package app.util;

import app.prefs.AppPreferences;

public class CounterUtils {


    /**
     * Every increment below follows this read-then-write pattern: with a stored 4, the setter
     * receives 5. The two calls are separate, so the count advances only if the getter reflects
     * earlier setter calls. Int arithmetic wraps past Integer.MAX_VALUE.
     */
    public static void incrementBalancePrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getBalancePrintCount ();
        AppPreferences.getInstance().setBalancePrintCount (currentVal+1);
    }

    public static void incrementPurchasePrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getPurchasePrintCount ();
        AppPreferences.getInstance().setPurchasePrintCount (currentVal+1);
    }

    public static void incrementAcceptorPurchasePrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getAcceptorPurchasePrintCount ();
        AppPreferences.getInstance().setAcceptorPurchasePrintCount (currentVal+1);
    }

    public static void incrementPinChargePrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getPinChargePrintCount ();
        AppPreferences.getInstance().setPinChargePrintCount (currentVal+1);
    }

    public static void incrementDirectChargePrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getDirectChargePrintCount ();
        AppPreferences.getInstance().setDirectChargePrintCount (currentVal+1);
    }

    public static void incrementBillPrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getBillPrintCount ();
        AppPreferences.getInstance().setBillPrintCount (currentVal+1);
    }

    public static void incrementErrorWithBodyPrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getErrorWithBodyPrintCount ();
        AppPreferences.getInstance().setErrorWithBodyPrintCount (currentVal+1);
    }

    public static void incrementReversePrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getReversePrintCount ();
        AppPreferences.getInstance().setReversePrintCount (currentVal+1);
    }

    public static void incrementSumPrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getSumPrintCount ();
        AppPreferences.getInstance().setSumPrintCount (currentVal+1);
    }

    public static void incrementInfoPrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getInfoPrintCount ();
        AppPreferences.getInstance().setInfoPrintCount (currentVal+1);
    }

    public static void incrementSubPrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getSubPrintCount ();
        AppPreferences.getInstance().setSubPrintCount (currentVal+1);
    }

    /**
     * Unlike the other helpers, this adds a caller-supplied amount rather than one. A stored 10
     * with count 3 becomes 13, a count of 0 leaves it unchanged, and a negative count lowers it.
     */
    public static void addToSubLinesPrintCount ( int count )
    {
        int currentVal = AppPreferences.getInstance().getSubLinesPrintCount ();
        AppPreferences.getInstance().setSubLinesPrintCount (currentVal+count);
    }

    /**
     * Reprint counters are kept apart from the first-print counters of the same receipt type, so
     * reprinting a purchase raises only this value and not the purchase print count.
     */
    public static void incrementReprintPurchaseCount ()
    {
        int currentVal = AppPreferences.getInstance().getReprintPurchaseCount ();
        AppPreferences.getInstance().setReprintPurchaseCount (currentVal+1);
    }

    public static void incrementReprintPinChargeCount ()
    {
        int currentVal = AppPreferences.getInstance().getReprintPinChargeCount ();
        AppPreferences.getInstance().setReprintPinChargeCount (currentVal+1);
    }

    public static void incrementReprintDirectChargeCount ()
    {
        int currentVal = AppPreferences.getInstance().getReprintDirectChargeCount ();
        AppPreferences.getInstance().setReprintDirectChargeCount (currentVal+1);
    }

    public static void incrementReprintBillCount ()
    {
        int currentVal = AppPreferences.getInstance().getReprintBillCount ();
        AppPreferences.getInstance().setReprintBillCount (currentVal+1);
    }

    public static void incrementKahrobaPrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getKahrobaPrintCount ();
        AppPreferences.getInstance().setKahrobaPrintCount (currentVal+1);
    }

    public static void incrementKalabargPrintCount ()
    {
        int currentVal = AppPreferences.getInstance().getKalabargPrintCount ();
        AppPreferences.getInstance().setKalabargPrintCount (currentVal+1);
    }

    /**
     * Fetches the singleton once and writes zero to each counter in turn. The sub-lines total,
     * which grows by arbitrary amounts, is zeroed here too, along with the error-without-body
     * counter that has no increment helper in this class.
     */
    public static void resetAll ()
    {
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.setPurchasePrintCount (0);
        preferences.setAcceptorPurchasePrintCount (0);
        preferences.setBalancePrintCount (0);
        preferences.setPinChargePrintCount (0);
        preferences.setDirectChargePrintCount (0);
        preferences.setBillPrintCount (0);
        preferences.setErrorWithBodyPrintCount (0);
        preferences.setErrorWithoutBodyPrintCount (0);
        preferences.setReversePrintCount (0);
        preferences.setSumPrintCount (0);
        preferences.setInfoPrintCount (0);
        preferences.setSubPrintCount (0);
        preferences.setSubLinesPrintCount (0);
        preferences.setReprintPurchaseCount (0);
        preferences.setReprintPinChargeCount (0);
        preferences.setReprintDirectChargeCount (0);
        preferences.setReprintBillCount (0);
        preferences.setKahrobaPrintCount (0);
        preferences.setKalabargPrintCount (0);
    }

    /** Names the receipt screens call, each the same act as the helper it calls. */
    public static void incrementS0 () { incrementReversePrintCount (); }
    public static void incrementReversalPrints () { incrementReversePrintCount (); }
    public static void incrementReversalCount () { incrementReversePrintCount (); }
    public static void incrementX () { incrementErrorWithBodyPrintCount (); }
    public static void incrementFailureCount () { incrementErrorWithBodyPrintCount (); }



}
