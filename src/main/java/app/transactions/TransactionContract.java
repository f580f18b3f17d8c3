/*
 * Names the provider Uri and the column list of the transactions table. The queries, inserts,
 * updates and the raw SQL built from columns all use these names.
 */
package app.transactions;

import android.net.Uri;
import android.provider.BaseColumns;

public class TransactionContract implements BaseColumns
{
    public static final Uri contentUri = Uri.parse("content://ir.co.meldavo.pos.provider.main/transactions");

    /**
     * This order sets the column order of the raw summary SELECT. readRecord reads by name and
     * does not depend on it.
     */
    public static final String[] columns =
    {
        "_id",
        "process_code",
        "trans_id",
        "timestamp",
        "date",
        "time",
        "mp",
        "response_code",
        "rrn",
        "stan",
        "amount",
        "switch",
        "bill_id",
        "payment_id",
        "charge_serial",
        "rev_set",
        "rs_status",
        "tran_type",
        "operator_type",
        "extra1",
        "extra2",
        "extra3",
        "extra4",
        "extra5",
        "extra6",
        "credit_amount",
        "kala_barg_code",
        "selected_account",
        "sandoghId",
        "familyNameQadir",
        "shenaseGhabzQadir",
        "discountAmount",
        "kahrobaHasPass",
        "shiftId"
    };
}
