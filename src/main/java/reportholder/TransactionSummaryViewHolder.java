/*
 * The transaction row holder of a list kept for one transaction type (view type 23001): binds a
 * CardTransaction like CardTransactionViewHolder and keeps the type of the list it shows.
 */
package reportholder;

import android.app.Activity;
import android.view.ViewGroup;

import ir.co.meldavo.pos.view.base.ResultListener;

public class TransactionSummaryViewHolder extends CardTransactionViewHolder {

    private int transactionType;

    public TransactionSummaryViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener, int colorRes, int transactionType) {
        super(activity, parent, itemListener, colorRes);
        this.transactionType = transactionType;
    }
}
