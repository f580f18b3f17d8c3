/*
 * Receives the one outcome of a TMS request: the parsed server reply, or the error with its text.
 */
package transaction;

import app.bankcard.ServerResponse;

public interface ResultListener {
    void onResponse(ServerResponse response);

    void onError(Exception e, String error);
}
