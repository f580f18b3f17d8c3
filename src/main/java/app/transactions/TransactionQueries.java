/*
 * Reads and writes rows of the transactions content provider. Lookups build a TransactionFilter,
 * run it through the ContentResolver and turn the first row into a TransactionRecord with
 * readRecord. List screens instead get CursorLoaders, whose selection strings and ordered argument
 * arrays are assembled here. Summaries skip the resolver and send raw SQL with SUM and COUNT to
 * PnContentProvider.rawQuery. Writes fill a TransactionValues with column values, then either
 * insert it or update the rows whose trans_id matches. Integer filter codes become process codes
 * through the same four-way mapping, where 180000 always also admits 220000.
 */
package app.transactions;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.loader.content.CursorLoader;

import app.bankcard.CardUtils;
import calendar.CalendarUtils;
import ir.co.meldavo.pos.model.provider.main.PnContentProvider;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import logging.Logger;
import app.prefs.AppPreferences;
import ui.format.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionQueries
{
    /**
     * Returns a new array one slot longer than selectionArgs, with value in the last slot; the
     * input array is left as it was. For example, {"100","200"} plus "acc" gives
     * {"100","200","acc"}. Callers append in the same order as they add "?" clauses, which keeps
     * each argument lined up with its placeholder. selectionArgs must not be null.
     */
    public static String[] appendArgument(String[] selectionArgs, String value) {
        String[] extendedArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        extendedArgs[extendedArgs.length - 1] = value;
        return extendedArgs;
    }

    /**
     * Builds a TransactionRecord from the row the cursor currently points at, so the caller must
     * first move the cursor onto a row. Each column is looked up by name. All are read as strings
     * except kahrobaHasPass, which is read as an int. The argument order must match the
     * TransactionRecord constructor. The _id and extra4 to extra6 columns are not read.
     */
    public static TransactionRecord readRecord(Cursor cursor)
    {
        return new TransactionRecord(
                cursor.getString(cursor.getColumnIndex("trans_id")),
                cursor.getString(cursor.getColumnIndex("process_code")),
                cursor.getString(cursor.getColumnIndex("date")),
                cursor.getString(cursor.getColumnIndex("time")),
                cursor.getString(cursor.getColumnIndex("timestamp")),
                cursor.getString(cursor.getColumnIndex("mp")),
                cursor.getString(cursor.getColumnIndex("response_code")),
                cursor.getString(cursor.getColumnIndex("rrn")),
                cursor.getString(cursor.getColumnIndex("stan")),
                cursor.getString(cursor.getColumnIndex("amount")),
                cursor.getString(cursor.getColumnIndex("bill_id")),
                cursor.getString(cursor.getColumnIndex("payment_id")),
                cursor.getString(cursor.getColumnIndex("charge_serial")),
                cursor.getString(cursor.getColumnIndex("rev_set")),
                cursor.getString(cursor.getColumnIndex("rs_status")),
                cursor.getString(cursor.getColumnIndex("extra1")),
                cursor.getString(cursor.getColumnIndex("extra2")),
                cursor.getString(cursor.getColumnIndex("extra3")),
                cursor.getString(cursor.getColumnIndex("switch")),
                cursor.getString(cursor.getColumnIndex("tran_type")),
                cursor.getString(cursor.getColumnIndex("operator_type")),
                cursor.getString(cursor.getColumnIndex("credit_amount")),
                cursor.getString(cursor.getColumnIndex("kala_barg_code")),
                cursor.getString(cursor.getColumnIndex("selected_account")),
                cursor.getString(cursor.getColumnIndex("sandoghId")),
                cursor.getString(cursor.getColumnIndex("familyNameQadir")),
                cursor.getString(cursor.getColumnIndex("shenaseGhabzQadir")),
                cursor.getString(cursor.getColumnIndex("discountAmount")),
                cursor.getInt(cursor.getColumnIndex("kahrobaHasPass")),
                cursor.getString(cursor.getColumnIndex("shiftId")));
    }

    /**
     * Deletes every row whose trans_id equals the given value, since the filter is built with
     * transId. Returns the number of rows the resolver reports removed.
     */
    public static int deleteByProcessCode(Context context, String transId)
    {
        return new TransactionValues().deleteWhere(context, new TransactionFilter().transId(transId));
    }

    /**
     * Joins TransactionContract.columns into one comma-separated list for the raw SELECT
     * statements; for example, {"_id","process_code"} becomes "_id,process_code". The loop leaves
     * a trailing comma, which the substring cuts off.
     */
    private static String columnList()
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (String column : TransactionContract.columns)
            stringBuilder.append(column + ",");
        String s = stringBuilder.toString();
        return s.toString().substring(0, s.toString().length() - 1);
    }

    /**
     * Returns the newest successful transaction (response_code "00") for a filter code, or null
     * when none matches. code must be 2112, 2113, 2114 or 2117, the only values mapped to a
     * process code here. For 2113 the filter becomes "(process_code = 180000 OR process_code =
     * 220000) AND response_code = 00", so both process codes count.
     */
    public static TransactionRecord findLatestByCode(Context context, int code)
    {

        String processCode = null;
        if (code == TypeFaceActivity.TRANSACTION_KHARID)
        {
            processCode = "000000";
        } else if (code == TypeFaceActivity.TRANSACTION_CHARGE)
        {
            processCode = "180000";
        } else if (code == TypeFaceActivity.TRANSACTION_QABZ)
        {
            processCode = "170000";
        } else if (code == TypeFaceActivity.TRANSACTION_KALABARG_KHARID) {
            processCode = "690002";
        }

        TransactionFilter filter = new TransactionFilter();
        if (processCode.equalsIgnoreCase("180000"))
            filter.openParen().processCode(processCode).or().processCode("220000").closeParen();
        else
            filter.processCode(processCode);
        filter.and().responseCode("00");

        // The LIMIT rides on the sort-order argument, so this relies on the provider putting
        // sortOrder at the end of the generated SQL after ORDER BY. Descending timestamp order
        // makes the single row returned the newest one.
        Cursor cursor = context.getContentResolver().query(
                filter.getUri(),
                null,
                filter.getSelection(),
                filter.getSelectionArgs(),
                "timestamp DESC LIMIT 1 ");

        // moveToFirst returns false on an empty cursor, and that is how the null result comes
        // about.
        try
        {
            if (cursor.moveToFirst())
                return readRecord(cursor);
        } finally
        {
            cursor.close();
        }

        return null;

    }

    /**
     * Returns the trans_id of the newest row of any kind, whatever its response code, or null when
     * nothing comes back. No conditions are added to the filter before the query.
     */
    public static String findLatestTransId(Context context)
    {
        TransactionFilter filter = new TransactionFilter();

        Cursor cursor = context.getContentResolver().query(
                filter.getUri(),
                null,
                filter.getSelection(),
                filter.getSelectionArgs(),
                "timestamp DESC LIMIT 1 ");

        try
        {
            if (cursor.moveToFirst())
                return readRecord(cursor).getTransId();
        } finally
        {
            cursor.close();
        }

        return null;

    }

    // Maps a filter code to its process code, or null when there is none
    private static String processCodeFor(int code)
    {
        String processCode = null;
        if (code == TypeFaceActivity.TRANSACTION_KHARID)
            processCode = "000000";
        else if (code == TypeFaceActivity.TRANSACTION_CHARGE)
            processCode = "180000";
        else if (code == TypeFaceActivity.TRANSACTION_QABZ)
            processCode = "170000";
        else if (code == TypeFaceActivity.TRANSACTION_KALABARG_KHARID)
            processCode ="690002";
        // Every filter code other than these four yields null, including 2141 used by the summary
        // queries. The loaders treat a null process code as "any process code".
        return processCode;
    }

    /**
     * Builds a loader for successful transactions (response_code "00") whose timestamp lies
     * between from and to inclusive, newest first and capped at 100 rows. A null process code
     * drops the process_code condition, and 180000 also accepts 220000. from and to are passed as
     * strings; for example, from=1000, to=2000 with code 2114 gives args
     * {"170000","1000","2000","00"}.
     */
    public static CursorLoader createPeriodLoader(Context context, int code, long from, long to)
    {

        new TransactionFilter();
        String selection = "";
        String selectionArgs[] = null;

        String processCode = processCodeFor(code);

        if (processCode == null)
        {
            selection = "timestamp >= ? AND timestamp <= ?  AND response_code = ? ";
            selectionArgs = new String[]{from + "", to + "", "00"};
        } else if (processCode.equalsIgnoreCase("180000"))
        {
            // The first two placeholders take 180000 and 220000, so either process code is
            // accepted.
            selection = "(process_code =? OR process_code = ?) AND timestamp >= ? AND timestamp <= ?  AND response_code = ? ";
            selectionArgs = new String[]{processCode, "220000", from + "", to + "", "00"};
        } else
        {
            selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND response_code = ? ";
            selectionArgs = new String[]{processCode, from + "", to + "", "00"};
        }
        // The Uri comes straight from TransactionContract rather than from a filter, and LIMIT 100
        // again rides on the sort string.
        return new CursorLoader(context, TransactionContract.contentUri, null, selection, selectionArgs, "timestamp DESC LIMIT 100");
    }

    /**
     * Returns the row whose stan, the tracking number a receipt shows, matches, or null. Because
     * the sort is ascending timestamp with LIMIT 1, that row is the earliest match.
     */
    public static TransactionRecord findByPaymentId(Context context, String paymentId)
    {

        TransactionFilter filter = new TransactionFilter();
        filter.stan(paymentId);
        Cursor cursor = context.getContentResolver().query(filter.getUri(),
                null,
                filter.getSelection(),
                filter.getSelectionArgs(),
                "timestamp" + " LIMIT 1 ");

        try
        {
            if (cursor.moveToFirst())
                return readRecord(cursor);
        } finally
        {
            cursor.close();
        }

        return null;

    }

    /**
     * Returns the first row whose rrn, the reference number a receipt shows, matches, or null. No
     * sort order is given, so when several rows match, the one returned is whichever the provider
     * yields first.
     */
    public static TransactionRecord findByMp(Context context, String mp)
    {
        TransactionFilter filter = new TransactionFilter();
        filter.rrn(mp);
        Cursor cursor = context.getContentResolver().query(filter.getUri(),
                null,
                filter.getSelection(),
                filter.getSelectionArgs(),
                null);

        try
        {
            if (cursor.moveToFirst())
                return readRecord(cursor);
        } finally
        {
            cursor.close();
        }

        return null;

    }

    /**
     * The argument is matched against trans_id through the filter's transId condition. Returns the
     * earliest matching row by timestamp, or null.
     */
    public static TransactionRecord findFirstByProcessCode(Context context, String processCode)
    {
        TransactionFilter filter = new TransactionFilter();
        filter.transId(processCode);

        Cursor cursor = context.getContentResolver().query(filter.getUri(),
                null,
                filter.getSelection(),
                filter.getSelectionArgs(),
                "timestamp LIMIT 1 ");

        try
        {
            if (cursor.moveToFirst())
                return readRecord(cursor);
        } finally
        {
            cursor.close();
        }
        return null;
    }

    /**
     * Builds a loader over all transactions in the inclusive timestamp range, whatever their
     * response code, newest first and at most 100 rows. The result can be narrowed by process
     * code, selected_account and shiftId. A null or empty account or shift value adds no
     * condition.
     */
    public static CursorLoader createFilteredLoader(Context context, int filterCode, long from, long to, String selectedAccount, String shiftId)
    {

        new TransactionFilter();
        String selection = "";
        String selectionArgs[] = null;

        String processCode = processCodeFor(filterCode);
        if (processCode == null)
        {
            selectionArgs = new String[]{from + "", to + ""};
            selection = "timestamp >= ? AND timestamp <= ? ";
        } else if (processCode.equalsIgnoreCase("180000"))
        {
            selection = "(process_code = ? OR process_code= ?) AND timestamp >= ? AND timestamp <= ? ";
            selectionArgs = new String[]{processCode, "220000", from + "", to + ""};
        } else
        {
            selection = "process_code = ? AND timestamp >= ? AND timestamp <= ? ";
            selectionArgs = new String[]{processCode, from + "", to + ""};
        }
        // Add filter for selectedAccount
        if (selectedAccount != null && !selectedAccount.isEmpty()) {
            selectionArgs = appendArgument(selectionArgs, selectedAccount);
            selection += " AND selected_account = ?";
        }
        if (shiftId != null && !shiftId.isEmpty()) {
            selectionArgs = appendArgument(selectionArgs, shiftId);
            selection += " AND shiftId = ?";
        }
        return new CursorLoader(context, TransactionContract.contentUri, null, selection, selectionArgs, "timestamp DESC LIMIT 100");

    }

    /**
     * Works like createFilteredLoader but also filters on response code. filterState true keeps
     * rows with response_code "00"; false keeps every row whose response_code differs from "00".
     * Only the operator is spliced into the SQL text, while "00" stays a bound argument.
     */
    public static CursorLoader createResponseLoader(Context context, int filterCode, long from, long to, boolean filterState, String selectedAccount, String shiftId)
    {
        new TransactionFilter();
        String selection = "";
        String selectionArgs[] = null;
        String processCode = processCodeFor(filterCode);

        if (processCode == null)
        {
            selectionArgs = new String[]{from + "", to + "", "00"};
            selection = "timestamp >= ? AND timestamp <= ?  AND response_code" + (filterState ? " = " : " != ") + "  ? ";
        } else if (processCode.equalsIgnoreCase("180000"))
        {
            selectionArgs = new String[]{processCode, "220000", from + "", to + "", "00"};
            selection = "(process_code= ? OR process_code = ? ) AND timestamp >= ? AND timestamp <= ?  AND response_code" + (filterState ? " = " : " != ") + "  ? ";
        } else
        {
            selectionArgs = new String[]{processCode, from + "", to + "", "00"};
            selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND response_code" + (filterState ? " = " : " != ") + "  ? ";
        }
        // Add filter for selectedAccount
        if (selectedAccount != null && !selectedAccount.isEmpty()) {
            selectionArgs = appendArgument(selectionArgs, selectedAccount);
            selection += " AND selected_account = ?";
        }
        if (shiftId != null && !shiftId.isEmpty()) {
            selectionArgs = appendArgument(selectionArgs, shiftId);
            selection += " AND shiftId = ?";
        }
        return new CursorLoader(context, TransactionContract.contentUri, null, selection, selectionArgs, "timestamp DESC LIMIT 100");

    }

    /**
     * Runs the query at once and returns a Cursor of successful transactions for one switch value,
     * oldest first with no row limit. sw 0 or 1 becomes the bound switch argument "0" or "1". Any
     * other sw sets both selection and args to null, so no conditions are passed for that case.
     */
    public static Cursor queryBySwitch(Context context, int filterCode, long from, long to, int sw, String selectedAccount, String shiftId)
    {
        new TransactionFilter();
        String selection = null;
        String selectionArgs[] = null;
        String processCode = processCodeFor(filterCode);
        // Only the 180000 branch keeps this default text; its args fill the two process_code slots
        // with 180000 and 220000. The other branches replace it.
        selection = "(process_code = ? OR process_code=? ) AND timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";

        if (processCode == null)
        {
            if (sw == 0)
            {
                // The switch is compared as the string "0" or "1", in the last argument slot.
                selectionArgs = new String[]{from + "", to + "", "00", "0"};
                selection = "timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ?";
            } else if (sw == 1)
            {
                selectionArgs = new String[]{from + "", to + "", "00", "1"};
                selection = "timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";
            } else
            {
                selection = null;
                selectionArgs = null;
            }
        } else if (processCode.equalsIgnoreCase("180000"))
        {
            if (sw == 0)
            {
                selectionArgs = new String[]{processCode, "220000", from + "", to + "", "00", "0"};
            } else if (sw == 1)
            {
                selectionArgs = new String[]{processCode, "220000", from + "", to + "", "00", "1"};
            } else
            {
                selection = null;
                selectionArgs = null;
            }
        } else
        {
            if (sw == 0)
            {
                selectionArgs = new String[]{processCode, from + "", to + "", "00", "0"};
                selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";
            } else if (sw == 1)
            {
                selectionArgs = new String[]{processCode, from + "", to + "", "00", "1"};
                selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";
            } else
            {
                selection = null;
                selectionArgs = null;
            }
        }
        // Add filter for selectedAccount
        if (selectedAccount != null && !selectedAccount.isEmpty()) {
            selectionArgs = appendArgument(selectionArgs, selectedAccount);
            selection += " AND selected_account = ?";
        }
        if (shiftId != null && !shiftId.isEmpty()) {
            selectionArgs = appendArgument(selectionArgs, shiftId);
            selection += " AND shiftId = ?";
        }

        // Ascending order with no LIMIT, unlike the loaders, which return the newest 100 rows.
        return context.getContentResolver().query(TransactionContract.contentUri, null, selection, selectionArgs, "timestamp ASC ");

    }

    /**
     * Runs one aggregate query over successful transactions in the inclusive range and returns its
     * Cursor. Each row holds every column plus totalAmount (SUM of amount) and count (COUNT of
     * amount). Without GROUP BY, SQLite returns one row even when nothing matches, with
     * totalAmount null and count 0; the plain columns take values from one matched row. filterCode
     * 2141 skips the process-code condition; any other code must be one of the four that
     * processCodeFor maps.
     */
    public static Cursor querySummary(Context context, long from, long to, int filterCode)
    {

        String processCode = processCodeFor(filterCode);

        String sql = " Select " + columnList() + ", SUM(amount) as totalAmount , COUNT(amount) as count  From transactions ";
        // The values are written into the SQL text instead of being bound. from and to are longs,
        // so they add only digits.
        sql += " WHERE timestamp >= " + from + " AND timestamp <=  " + to + "  AND response_code = '00'";
        if (filterCode != TypeFaceActivity.TRANSACTION_ALL)
        {
            if (processCode.equalsIgnoreCase("180000"))
                sql += " AND (process_code = '" + processCode + "' OR " + "process_code" + " = '220000' ) ";
            else
                sql += " AND process_code = '" + processCode + "'";

        }
        // The switch condition comes from the stored switch-type preference rather than a
        // parameter. 0 or 1 restricts the query to that switch; any other value includes both.
        if (AppPreferences.getInstance().getSwitchType() == 0)
            sql += " AND switch = '0'";
        else if (AppPreferences.getInstance().getSwitchType() == 1)
            sql += " AND switch = '1'";

        return PnContentProvider.rawQuery(sql);
    }

    /**
     * Runs the same aggregate as querySummary, but the switch value switchType is a parameter instead of
     * the stored preference. Non-empty selected_account and shiftId values narrow it further.
     */
    public static Cursor querySummaryBySwitch(Context context, long from, long to, int filterCode, int switchType, String selectedAccount, String shiftId)
    {

        String processCode = processCodeFor(filterCode);

        String sql = " Select " + columnList() + ", SUM(amount) as totalAmount , COUNT(amount) as count  From transactions ";
        // switchType is concatenated into a quoted literal; for example, switchType=1 gives switch = '1'.
        sql += " WHERE timestamp >= " + from + " AND timestamp <=  " + to + "  AND switch = '" + switchType + "' AND response_code = '00'";
        if (filterCode != TypeFaceActivity.TRANSACTION_ALL)
        {
            if (processCode.equalsIgnoreCase("180000"))
                sql += " AND (process_code = '" + processCode + "' OR " + "process_code" + " = '220000' ) ";
            else
                sql += " AND process_code = '" + processCode + "'";
        }
        // Add filter for selectedAccount
        if (selectedAccount != null && !selectedAccount.isEmpty()) {
            // This raw path has no bound arguments, so the account and shift strings pass through
            // DatabaseUtils.sqlEscapeString. It wraps them in single quotes and doubles any quote
            // inside; for example, ab'c becomes 'ab''c'.
            sql += " AND selected_account = " + DatabaseUtils.sqlEscapeString(selectedAccount);
        }
        if (shiftId != null && !shiftId.isEmpty()) {
            sql += " AND shiftId = " + DatabaseUtils.sqlEscapeString(shiftId);
        }

        return PnContentProvider.rawQuery(sql);
    }

    /**
     * Inserts one new transaction row and returns the id read from the last path segment of the
     * Uri the insert returns; for example, …/transactions/42 gives 42. A non-numeric segment makes
     * Integer.parseInt throw NumberFormatException. tranType is stored in extra1,
     * tokenGenerateStage in charge_serial and revAdv in rev_set. tran_type, operator_type, extra2,
     * extra3, kala_barg_code and discountAmount are left unset.
     */
    public static int insertTransaction(Context context, String transId, String processCode, String date, String time, String timeStamp, String mp, String responseCode,
                                        String rrn, String stan, String amount, String billId, String paymentId,
                                        String tokenGenerateStage, String revAdv, String status, String tranType, String switchValue,
                                        String creditAmount, String selectedAccount, String sandoghId,
                                        String familyNameQadir, String shenaseGhabzQadir, Integer kahrobaHasPass, String shiftId)
{
        TransactionValues values = new TransactionValues();
        values.setProcessCode(processCode)   // processCode
                .setDate(date)      // date
                .setTime(time)      // time
                .setTimestamp(timeStamp)    // timestamp
                .setMp(mp)        // mp
                .setResponseCode(responseCode)// response code
                .setRrn(rrn)       // rrn
                .setStan(stan)      // stan
                .setAmount(amount)    // amount
                .setBillId(billId)    // billId
                .setPaymentId(paymentId) // paymentId
                .setChargeSerial(tokenGenerateStage) // charge_serial
                .setRevSet(revAdv)    // rev_set
                .setRsStatus(status)    // rs_status
                .setTransId(transId)    // transId
                .setExtra1(tranType) // tranType
                .setSwitch(switchValue)      // switch
                .setCreditAmount(creditAmount) // creditAmount
                .setSelectedAccount(selectedAccount) // selectedAccount
                .setSandoghId(sandoghId)    // sandoghId
                .setFamilyName(familyNameQadir)    // familyNameQadir
                .setShenaseGhabz(shenaseGhabzQadir)// shenaseGhabzQadir
                .setHasPass(kahrobaHasPass)  // kahrobaHasPass
                .setShiftId(shiftId);    // shiftId
        Logger.d(TransactionQueries.class, "insert ( " + "transId =  " + transId + " date = " + date + " time = " + time + " responseCode = " + responseCode + " rrn = " + rrn
                + " stan = " + stan + " amount = " + amount + " rev_adv = " + revAdv + " rs_status = " + status +
                " hasKahrobaPass = " + String.valueOf(kahrobaHasPass)  + " shiftId = " + shiftId + ")", "Transactions");
        return Integer.parseInt(values.insert(context).getLastPathSegment());
    }

    /**
     * Starts the row of a request about to go to the switch and makes it the last transaction: its
     * trans_id is the stored last id plus one, so every later update keyed on
     * getLastTransactionId() reaches it. The row holds the process code, amount, card number (track
     * 2 up to '=', masked as the receipts mask it), the present date, time and timestamp, the STAN
     * the message builder is about to use (six digits, as it sends it), the switch type, the
     * account (the preferred one when none is given) and the current shift. Returns the row id.
     */
    public static int startTransaction(Context context, String processCode, String amount, String track2,
                                       String billId, String paymentId, String selectedAccount,
                                       String creditAmount, Integer kahrobaHasPass)
    {
        AppPreferences preferences = AppPreferences.getInstance();
        String transId = "" + (Long.parseLong(preferences.getLastTransactionId()) + 1);
        preferences.setLastTransactionId(transId);
        long now = System.currentTimeMillis();
        // Date and time as the switch sends them, yyyyMMdd and HHmmss in Tehran time
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        String dateTime = format.format(new Date(now));
        return insertTransaction(context, transId, processCode, dateTime.substring(0, 8), dateTime.substring(8), "" + now,
                track2 == null ? null : FormatUtils.toEnglishDigits(CardUtils.maskCardNumber(track2.split("=")[0])), null, null,
                String.format(Locale.US, "%06d", preferences.getStan()), amount,
                billId, paymentId, null, null, null, null, "" + preferences.getSwitchType(), creditAmount,
                selectedAccount == null || selectedAccount.isEmpty() ? preferences.getSelectedAccount() : selectedAccount,
                null, null, null, kahrobaHasPass, preferences.getCurrentShiftId());
    }

    /**
     * Updates the row with the given trans_id, writing rev_set, response_code and kala_barg_code,
     * and returns the number of rows changed. Only the columns put into values are written. Date,
     * time and timestamp therefore keep their old values unless serverDate or serverTime are
     * supplied.
     */
    public static int applyRevAdvWithStatus(Context context, String transId, String revAdv, String responseCode, String kalaBarcodeCode, String serverDate, String serverTime)
    {
        TransactionValues values = new TransactionValues();
        values.setRevSet(revAdv);
        values.setResponseCode(responseCode);
        values.setKalaBargCode(kalaBarcodeCode);
        // Update date, time, timestamp only if server provides values
        if (serverDate != null && !serverDate.isEmpty()) {
            // A four-character date gets CalendarUtils.currentYear() prepended before it is
            // stored. serverDate is reassigned here so that the timestamp below is parsed from the
            // completed date, not the short one.
            if (serverDate.length() == 4) {
                serverDate = CalendarUtils.currentYear() + serverDate;
            }
            values.setDate(serverDate);
        }
        if (serverTime != null && !serverTime.isEmpty()) {
            values.setTime(serverTime);
        }
        // The timestamp is recomputed only when both date and time are present. It comes from
        // parsing their concatenation with CalendarUtils.parseTehranTimestamp and is stored as a
        // string. With only one of them, date or time changes but timestamp stays as it was.
        if (serverDate != null && !serverDate.isEmpty() && serverTime != null && !serverTime.isEmpty()) {
            String timestamp = "" + CalendarUtils.parseTehranTimestamp(serverDate + serverTime);
            values.setTimestamp(timestamp);
        }
        TransactionFilter filter = new TransactionFilter();
        filter.transId(transId);
        int iResult = values.updateWhere(context, filter);
        Logger.d(TransactionQueries.class, "insert ( " + "transId =  " + transId + " responseCode = " + responseCode + " rev_adv = " + revAdv + ") " +
                "And result = " + iResult, "Transactions");
        return iResult;
    }

    /**
     * Does the same update as applyRevAdvWithStatus, except that serverPaid, the card number the
     * reply names, is written masked to the mp column in place of kala_barg_code.
     */
    public static int applyRevAdvWithPaid(Context context, String transId, String revAdv, String responseCode, String serverDate, String serverTime, String serverPaid)
    {
        TransactionValues values = new TransactionValues();
        values.setRevSet(revAdv);
        values.setResponseCode(responseCode);
        values.setMp(FormatUtils.toEnglishDigits(CardUtils.maskCardNumber(serverPaid)));
        // Update date, time, timestamp only if server provides values
        if (serverDate != null && !serverDate.isEmpty()) {
            if (serverDate.length() == 4) {
                serverDate = CalendarUtils.currentYear() + serverDate;
            }
            values.setDate(serverDate);
        }
        if (serverTime != null && !serverTime.isEmpty()) {
            values.setTime(serverTime);
        }
        if (serverDate != null && !serverDate.isEmpty() && serverTime != null && !serverTime.isEmpty()) {
            String timestamp = "" + CalendarUtils.parseTehranTimestamp(serverDate + serverTime);
            values.setTimestamp(timestamp);
        }
        TransactionFilter filter = new TransactionFilter();
        filter.transId(transId);
        int iResult = values.updateWhere(context, filter);
        Logger.d(TransactionQueries.class, "insert ( " + "transId =  " + transId + " responseCode = " + responseCode + " rev_adv = " + revAdv + ") " +
                "And result = " + iResult, "Transactions");
        return iResult;
    }

    /**
     * Does the same update again, but besides the optional date, time and timestamp it writes only
     * rev_set and response_code.
     */
    public static int applyRevAdv(Context context, String transId, String revAdv, String responseCode, String serverDate, String serverTime) {
        TransactionValues values = new TransactionValues();
        values.setRevSet(revAdv);
        values.setResponseCode(responseCode);
        // Update date, time, timestamp only if server provides values
        if (serverDate != null && !serverDate.isEmpty()) {
            if (serverDate.length() == 4) {
                serverDate = CalendarUtils.currentYear() + serverDate;
            }
            values.setDate(serverDate);
        }
        if (serverTime != null && !serverTime.isEmpty()) {
            values.setTime(serverTime);
        }
        if (serverDate != null && !serverDate.isEmpty() && serverTime != null && !serverTime.isEmpty()) {
            String timestamp = "" + CalendarUtils.parseTehranTimestamp(serverDate + serverTime);
            values.setTimestamp(timestamp);
        }
        TransactionFilter filter = new TransactionFilter();
        filter.transId(transId);
        int iResult = values.updateWhere(context, filter);
        Logger.d(TransactionQueries.class, "insert ( " + "transId =  " + transId + " responseCode = " + responseCode + " rev_adv = " + revAdv + ") " +
                "And result = " + iResult, "Transactions");
        return iResult;
    }

    /**
     * Returns the number of rows updated for the given trans_id. Unlike the other updaters, it
     * writes no log line.
     */
    public static int updateRrnResponse(Context context, String transId, String rrn,
                                        String sandoghId, String familyNameQadir,
                                        String shenaseGhabzQadir, String timestamp) {
        TransactionValues values = new TransactionValues();
        values.setSandoghId(rrn);
        values.setFamilyName(sandoghId);
        values.setShenaseGhabz(familyNameQadir);
        // This argument is handled as a date: four characters get the current year prepended.
        // Together with timestamp it then sets date, time and timestamp in the same way as the
        // applyRevAdv methods.
        if (shenaseGhabzQadir != null && !shenaseGhabzQadir.isEmpty()) {
            if (shenaseGhabzQadir.length() == 4) {
                shenaseGhabzQadir = CalendarUtils.currentYear() + shenaseGhabzQadir;
            }
            values.setDate(shenaseGhabzQadir);
        }
        if (timestamp != null && !timestamp.isEmpty()) {
            values.setTime(timestamp);
        }
        if (shenaseGhabzQadir != null && !shenaseGhabzQadir.isEmpty() && timestamp != null && !timestamp.isEmpty()) {
            String parsedTimestamp = "" + CalendarUtils.parseTehranTimestamp(shenaseGhabzQadir + timestamp);
            values.setTimestamp(parsedTimestamp);
        }
        TransactionFilter filter = new TransactionFilter();
        filter.transId(transId);
        return values.updateWhere(context, filter);
    }

    /**
     * Writes rrn, rev_set and response_code to the row with the given trans_id, plus the optional
     * date, time and timestamp. The stan argument goes into extra3 rather than the stan column.
     */
    public static int updateRrnAndResponse(Context context, String transId, String rrn, String revAdv, String responseCode, String stan, String serverDate, String serverTime)
    {
        TransactionValues values = new TransactionValues();
        values.setRrn(rrn);
        values.setRevSet(revAdv);
        values.setResponseCode(responseCode);
        values.setExtra3(stan);
        // Update date, time, timestamp only if server provides values
        if (serverDate != null && !serverDate.isEmpty()) {
            if (serverDate.length() == 4) {
                serverDate = CalendarUtils.currentYear() + serverDate;
            }
            values.setDate(serverDate);
        }
        if (serverTime != null && !serverTime.isEmpty()) {
            values.setTime(serverTime);
        }
        if (serverDate != null && !serverDate.isEmpty() && serverTime != null && !serverTime.isEmpty()) {
            String timestamp = "" + CalendarUtils.parseTehranTimestamp(serverDate + serverTime);
            values.setTimestamp(timestamp);
        }
        TransactionFilter filter = new TransactionFilter();
        filter.transId(transId);
        int iResult = values.updateWhere(context, filter);
        Logger.d(TransactionQueries.class, "insert ( " + "transId =  " + transId + " responseCode = " + responseCode + " rrn = " + rrn + " rev_adv = " + revAdv + ") " +
                "And result = " + iResult, "Transactions");
        return iResult;
    }

    /**
     * Writes rrn, charge_serial (from serialToken), rev_set, response_code and extra2 (from
     * stateToken) to the row with the given trans_id, plus the optional date, time and timestamp.
     * Returns the number of rows updated.
     */
    public static int updateRsStatusAndResponseCode(Context context, String transId, String rrn, String serialToken, String revAdv, String responseCode, String stateToken, String serverDate, String serverTime)
    {
        TransactionValues values = new TransactionValues();
        values.setRrn(rrn);
        values.setChargeSerial(serialToken);
        values.setRevSet(revAdv);
        values.setResponseCode(responseCode);
        values.setExtra2(stateToken);
        // Update date, time, timestamp only if server provides values
        if (serverDate != null && !serverDate.isEmpty()) {
            if (serverDate.length() == 4) {
                serverDate = CalendarUtils.currentYear() + serverDate;
            }
            values.setDate(serverDate);
        }
        if (serverTime != null && !serverTime.isEmpty()) {
            values.setTime(serverTime);
        }
        if (serverDate != null && !serverDate.isEmpty() && serverTime != null && !serverTime.isEmpty()) {
            String timestamp = "" + CalendarUtils.parseTehranTimestamp(serverDate + serverTime);
            values.setTimestamp(timestamp);
        }
        TransactionFilter filter = new TransactionFilter();
        filter.transId(transId);
        int iResult = values.updateWhere(context, filter);
        Logger.d(TransactionQueries.class, "insert ( " + "transId =  " + transId + " responseCode = " + responseCode + " rrn = " + rrn + " rev_adv = " + revAdv + ") " +
                "And result = " + iResult, "Transactions");
        return iResult;
    }

    /**
     * Writes rrn, bill_id, payment_id, charge_serial, rev_set, response_code and discountAmount to
     * the row with the given trans_id, with the same optional date, time and timestamp handling.
     * Returns the number of rows updated.
     */
    public static int updateResponseWithDiscount(Context context, String transId, String rrn, String billId, String paymentId,
                                                String serialToken, String revAdv, String responseCode,
                                                String serverDiscount, String serverDate, String serverTime)
    {
        TransactionValues values = new TransactionValues();
        values.setRrn(rrn);
        values.setBillId(billId);
        values.setPaymentId(paymentId);
        values.setChargeSerial(serialToken);
        values.setRevSet(revAdv);
        values.setResponseCode(responseCode);
        values.setDiscountAmount(serverDiscount);
        // Update date, time, timestamp only if server provides values
        if (serverDate != null && !serverDate.isEmpty()) {
            if (serverDate.length() == 4) {
                serverDate = CalendarUtils.currentYear() + serverDate;
            }
            values.setDate(serverDate);
        }
        if (serverTime != null && !serverTime.isEmpty()) {
            values.setTime(serverTime);
        }
        if (serverDate != null && !serverDate.isEmpty() && serverTime != null && !serverTime.isEmpty()) {
            String timestamp = "" + CalendarUtils.parseTehranTimestamp(serverDate + serverTime);
            values.setTimestamp(timestamp);
        }
        TransactionFilter filter = new TransactionFilter();
        filter.transId(transId);
        int result = values.updateWhere(context, filter);
        Logger.d(TransactionQueries.class, "update ( " + "transId =  " + transId + " responseCode = " + responseCode + " rrn = " + rrn + ") " +
                "and result = " + result, "Transactions");
        return result;
    }

}
