/*
 * Exposes the advice, reversal, reversal-print and transaction-print columns of the status row
 * whose status_id is "1" as booleans, and also sets extra1. Each getter queries that row afresh
 * through StatusDao.findFirstStatus and reads true only for the string "1". Each setter writes "1"
 * or "0" to one column through a StatusDao update and logs the value. Nothing is cached, so each
 * call sees what the provider currently holds.
 */
package app.persistence;

import ir.co.meldavo.pos.model.Application;
import logging.Logger;

public class PersistenceFlags {

    public  static boolean isAdviceNeeded() {
        // Requires an existing status row with a non-null advice value. findFirstStatus returns
        // null when no row has status_id "1", and either null makes this line throw
        // NullPointerException.
        String adviceNeeded = StatusDao.findFirstStatus(Application.getAppContext()).getAdvice();

        // Any stored value other than "1", such as "0", counts as false.
        if (adviceNeeded.equalsIgnoreCase("1")) {
            Logger.debug(PersistenceFlags.class,"is need advice : true","PersistanteManager");
            return true;
        }
        Logger.debug(PersistenceFlags.class,"is need advice : false","PersistanteManager");
        return false;

    }

    public  static boolean isReversalNeeded () {
        String reversalNeeded = StatusDao.findFirstStatus(Application.getAppContext()).getReversal();

        if (reversalNeeded.equalsIgnoreCase("1")) {
            Logger.debug(PersistenceFlags.class,"is need reversal : true","PersistanteManager");
            return true;
        }
        Logger.debug(PersistenceFlags.class,"is need reversal : false","PersistanteManager");
        return false;

    }

    public static boolean isReversalPrintNeeded () {
        String reversalPrintNeeded = StatusDao.findFirstStatus(Application.getAppContext()).getReversalPrint();

        if (reversalPrintNeeded.equalsIgnoreCase("1")) {
            Logger.debug(PersistenceFlags.class,"is need reversal print : true","PersistanteManager");
            return true;
        }
        Logger.debug(PersistenceFlags.class,"is need reversal print : false","PersistanteManager");
        return false;

    }

    public static boolean isTransactionPrintNeeded () {
        String transactionPrintNeeded = StatusDao.findFirstStatus(Application.getAppContext()).getTransactionPrint();

        if (transactionPrintNeeded.equalsIgnoreCase("1")) {
            Logger.debug(PersistenceFlags.class,"is need transaction print : true","PersistanteManager");
            return true;
        }
        Logger.debug(PersistenceFlags.class,"is need transaction print : false","PersistanteManager");
        return false;

    }


    public static void setAdviceNeeded(boolean Need){
        // The updated-row count from StatusDao is discarded, so when no status row exists the
        // write changes nothing and reports nothing.
        StatusDao.setAdvice(Application.getAppContext(), Need ? "1" : "0");
        Logger.debug("","set need advice : " + Need,"PersistanteManager");
    }

    public static  void setReversalNeeded (boolean Need) {
        StatusDao.setReversal(Application.getAppContext(), Need ? "1" : "0");
        Logger.debug(PersistenceFlags.class,"set need reversal : " + Need,"PersistanteManager");
    }

    public static void setReversalPrintNeeded (boolean Need) {
        StatusDao.setReversalPrint(Application.getAppContext(), Need ? "1" : "0");
        Logger.debug(PersistenceFlags.class,"set need reversal print " + Need,"PersistanteManager");
    }

    public static void setTransactionPrintNeeded (boolean Need) {
        StatusDao.setTransactionPrint(Application.getAppContext(), Need ? "1" : "0");
        Logger.debug("","set need transaction print : " + Need,"PersistanteManager");
    }

    /**
     * Stored in the extra1 column, which no getter here reads.
     */
    public static void setShaparakPrintEnabled(boolean enabled) {
        Logger.info(PersistenceFlags.class, "setPrintShaparak= " + enabled);
        StatusDao.setExtra1(Application.getAppContext(), enabled ? "1" : "0");
    }

    // The settings screen's name for isReversalNeeded.
    public static boolean hasPendingReversal() { return isReversalNeeded(); }
}
