/*
 * Reads and writes the status table through the ContentResolver. Every method except countRows and
 * insertStatus targets the row whose status_id is "1". Reads build a StatusQueryBuilder, run the
 * query and turn the first row into a StatusRecord with fromCursor. Writes fill a
 * StatusUpdateBuilder with one or more columns and apply it with update or insert. The setters
 * change nothing until a row with status_id "1" exists, for example one added by insertStatus.
 */
package app.persistence;

import android.content.Context;
import android.database.Cursor;

import logging.Logger;

public class StatusDao {

    /**
     * Reads the cursor's current row, so the caller must first move the cursor onto a row. Columns
     * are found by name, so their order in the result does not matter. The _id value becomes the
     * record's first field.
     */
    public static StatusRecord fromCursor(Cursor cursor) {
        String activeRecord = cursor.getString(cursor.getColumnIndex("_id"));
        String reversal = cursor.getString(cursor.getColumnIndex("reversal"));
        String reversal_print = cursor.getString(cursor.getColumnIndex("reversal_print"));
        String advice = cursor.getString(cursor.getColumnIndex("advice"));
        String transaction_print = cursor.getString(cursor.getColumnIndex("transaction_print"));
        String reversal_sokht = cursor.getString(cursor.getColumnIndex("reversal_sokht"));
        String reversal_print_sokht = cursor.getString(cursor.getColumnIndex("reversal_print_sokht"));
        String advice_sokht = cursor.getString(cursor.getColumnIndex("advice_sokht"));
        String transaction_print_sokht = cursor.getString(cursor.getColumnIndex("transaction_print_sokht"));
        String extra1 = cursor.getString(cursor.getColumnIndex("extra1"));

        StatusRecord mStatus = new StatusRecord(activeRecord, reversal, reversal_print, advice, transaction_print,
                reversal_sokht, reversal_print_sokht, advice_sokht, transaction_print_sokht, extra1);


        return mStatus;

    }


    public static int countRows(Context context) {
        int count=0;

        // A null projection and selection fetch every column of every row, so the count covers all
        // status rows, not just status_id "1".
        Cursor cursor =  context.getContentResolver()
                .query(StatusContract.CONTENT_URI,
                        null, null, null, null);
        count = cursor.getCount();
        cursor.close();
        Logger.info("","number of row in status table is " + count);

        return count;
    }

    public static StatusRecord findFirstStatus(Context context) {

        StatusQueryBuilder statusQueryBuilder = new StatusQueryBuilder();
        statusQueryBuilder.byStatusId("1");
        Cursor cursor = context.getContentResolver().query(statusQueryBuilder.getUri(), null,  statusQueryBuilder.getSelection(),
                statusQueryBuilder.getSelectionArgs(), null);

        StatusRecord status = null;
        // Only the first matching row is read; when no row matches, the result stays null.
        if (cursor.moveToFirst()) {
            status = fromCursor(cursor);
        }
        // The record holds plain strings read before this close, so it stays usable afterwards.
        cursor.close();
        return  status;
    }


    public static int insertStatus(Context context, String statusId, String reversal, String reversalPrint,
                                   String advice, String transactionPrint, String reversalSokht,
                                   String reversalPrintSokht, String adviceSokht,
                                   String transactionPrintSokht, String extra1) {
        StatusUpdateBuilder mStatus = new StatusUpdateBuilder();

        mStatus.setStatusId(statusId)
                .setReversal(reversal)
                .setReversalPrint(reversalPrint)
                .setAdvice(advice)
                .setTransactionPrint(transactionPrint)
                .setReversalSokht(reversalSokht)
                .setReversalPrintSokht(reversalPrintSokht)
                .setAdviceSokht(adviceSokht)
                .setTransactionPrintSokht(transactionPrintSokht)
                .setExtra1(extra1);

        // The insert returns the new row's Uri, and its last path segment is parsed as the id. A
        // Uri ending in the segment "7" returns 7, while a non-numeric segment makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(mStatus.insert(context).getLastPathSegment());
    }


    public static int setAdvice (Context context, String advice){
        StatusUpdateBuilder mStatus = new StatusUpdateBuilder();
        mStatus.setAdvice(advice);

        StatusQueryBuilder statusQueryBuilder = new StatusQueryBuilder();
        statusQueryBuilder.byStatusId("1");

        // Returns the number of rows updated, which is 0 when no status row with status_id "1"
        // exists yet.
        return mStatus.update(context, statusQueryBuilder);
    }


    public static int setReversal (Context context, String reversal){
        StatusUpdateBuilder mStatus = new StatusUpdateBuilder();
        mStatus.setReversal(reversal);

        StatusQueryBuilder statusQueryBuilder = new StatusQueryBuilder();
        statusQueryBuilder.byStatusId("1");

        return mStatus.update(context, statusQueryBuilder);
    }


    public static int setReversalPrint (Context context, String reversal_print) {
        StatusUpdateBuilder mStatus = new StatusUpdateBuilder();
        mStatus.setReversalPrint(reversal_print);

        StatusQueryBuilder statusQueryBuilder = new StatusQueryBuilder();
        statusQueryBuilder.byStatusId("1");

        return mStatus.update(context, statusQueryBuilder);
    }


    /**
     * Writes the extra1 column, which PersistenceFlags.setShaparakPrintEnabled sets through this
     * method.
     */
    public static int setExtra1 (Context context, String extra1) {
        StatusUpdateBuilder mStatus = new StatusUpdateBuilder();
        mStatus.setExtra1(extra1);

        StatusQueryBuilder statusQueryBuilder = new StatusQueryBuilder();
        statusQueryBuilder.byStatusId("1");

        return mStatus.update(context, statusQueryBuilder);
    }


    /**
     * Same pattern as setAdvice: a one-column update restricted to status_id "1".
     */
    public static int setTransactionPrint (Context context, String transaction_print) {

        StatusUpdateBuilder mStatus = new StatusUpdateBuilder();
        mStatus.setTransactionPrint(transaction_print);

        StatusQueryBuilder statusQueryBuilder = new StatusQueryBuilder();
        statusQueryBuilder.byStatusId("1");

        return mStatus.update(context, statusQueryBuilder);
    }
}
