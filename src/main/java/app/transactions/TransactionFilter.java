/*
 * Selection on the transactions table. Each column method adds one condition; and, or and the
 * parentheses join them in the order they are called, e.g.
 * openParen().processCode("180000").or().processCode("220000").closeParen().and().responseCode("00").
 */
package app.transactions;

import android.net.Uri;

import provider.ContentQuery;

/**
 * The selection is built by appending to the inherited selection in call order. Nothing checks
 * that parentheses balance or that and/or sit between conditions, so the chain must be written in
 * a valid order.
 */
public class TransactionFilter extends ContentQuery<TransactionFilter>
{
    @Override
    protected Uri getContentUri()
    {
        // ContentQuery queries this URI, so every condition built here applies to the transactions
        // table.
        return TransactionContract.contentUri;
    }

    public TransactionFilter transId(String... value)
    {
        // Each column method hands its column name and all given values to the inherited
        // addCondition and returns this for chaining.
        addCondition("trans_id", value);
        return this;
    }

    public TransactionFilter processCode(String... value)
    {
        addCondition("process_code", value);
        return this;
    }

    public TransactionFilter stan(String... value)
    {
        addCondition("stan", value);
        return this;
    }

    public TransactionFilter rrn(String... value)
    {
        addCondition("rrn", value);
        return this;
    }

    public TransactionFilter responseCode(String... value)
    {
        addCondition("response_code", value);
        return this;
    }

    public TransactionFilter openParen()
    {
        // The spaces inside the appended text keep tokens apart when calls are chained, e.g. " ("
        // then a condition then " OR " then ") ".
        selection.append(" (");
        return this;
    }

    public TransactionFilter closeParen()
    {
        selection.append(") ");
        return this;
    }

    public TransactionFilter or()
    {
        selection.append(" OR ");
        return this;
    }

    public TransactionFilter and()
    {
        selection.append(" AND ");
        return this;
    }
}
