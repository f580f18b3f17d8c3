/*
 * Receives the one outcome of a switch request: the parsed reply, or the error with its text.
 */
package callback;

import app.bankcard.Transaction;

public interface TransactionCallback {
    void onGetData(Transaction transaction);

    void onGetError(Exception e, String error);
}
