/*
 * Collects status-table column values in the inherited values map, with one fluent setter per
 * column, and writes them through the ContentResolver. Setters only put entries and return this
 * for chaining. Nothing reaches the provider until the inherited insert or update runs, and
 * StatusDao builds a fresh instance for each write.
 */
package app.persistence;

import android.content.Context;
import android.net.Uri;

import provider.ContentWriter;

public class StatusUpdateBuilder extends ContentWriter {
    @Override
    public Uri getUri() {
        return StatusContract.CONTENT_URI;
    }

    public StatusUpdateBuilder setAdvice(String advice) {
        values.put("advice",advice);
        return this;
    }

    public StatusUpdateBuilder setAdviceSokht(String advice_sokht) {
        values.put("advice_sokht",advice_sokht);
        return this;
    }

    public StatusUpdateBuilder setExtra1(String extra1) {
        values.put("extra1",extra1);
        return this;
    }

    public StatusUpdateBuilder setReversal(String reversal) {
        values.put("reversal",reversal);
        return this;
    }

    public StatusUpdateBuilder setReversalPrint(String reversal_print) {
        values.put("reversal_print", reversal_print);
        return this;
    }

    public StatusUpdateBuilder setReversalPrintSokht(String reversal_print_sokht) {
        values.put("reversal_print_sokht", reversal_print_sokht);
        return this;
    }

    public StatusUpdateBuilder setReversalSokht(String reversal_sokht) {
        values.put("reversal_sokht", reversal_sokht);
        return this;
    }

    public StatusUpdateBuilder setStatusId(String status_id) {
        values.put("status_id", status_id);
        return this;
    }

    public StatusUpdateBuilder setTransactionPrint(String transaction_print) {
        values.put("transaction_print", transaction_print);
        return this;
    }

    public StatusUpdateBuilder setTransactionPrintSokht(String transaction_print_sokht) {
        values.put("transaction_print_sokht", transaction_print_sokht);
        return this;
    }

    public int update(Context context, StatusQueryBuilder query) {
        // Returns the number of rows changed. A null query sends a null selection and null
        // arguments, which applies the update to every row. StatusDao always passes a query
        // restricted to status_id "1".
        return context.getContentResolver().update(getUri(), getValues(),query==null ? null : query.getSelection(), query != null ? query.getSelectionArgs() : null);
    }
}
