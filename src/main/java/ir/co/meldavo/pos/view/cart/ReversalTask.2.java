/*
 * Sends the stored reversal request from a background thread to the host and port kept in
 * AppPreferences, and the activity's reversalCallback handles the reply.
 * CardReaderListener.startReversal starts it after showing the reversal progress dialog.
 */
package ir.co.meldavo.pos.view.cart;

import android.os.AsyncTask;

import app.handshake.ReversalClient;
import app.prefs.AppPreferences;

class ReversalTask extends AsyncTask<Void, Void, Void> {
    /**
     * The listener.
     */
    final CardReaderListener listener;

    /**
     * Instantiates a new reversal task.
     *
     * @param cardReaderListener the card reader listener
     */
    ReversalTask(CardReaderListener cardReaderListener) {
        // Gives access to the activity whose reversalCallback receives the result.
        this.listener = cardReaderListener;
    }

    /**
     * The network request is built off the main thread; the task returns nothing because the reply
     * arrives through the callback.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        //reverse
        new ReversalClient(AppPreferences
                .getInstance()
                .getIpAddress(-1),
                AppPreferences
                        .getInstance()
                        .getIpPort(-1),
                listener.cartActivity.reversalCallback);
        return null;
    }
}
