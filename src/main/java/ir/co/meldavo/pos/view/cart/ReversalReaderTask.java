/*
 * Sends the stored reversal request from a background thread, with the reply handled by the
 * activity's reversalCallback. CardReaderListener.onCardRead starts it when the reversal flag
 * is set at swipe time.
 */
package ir.co.meldavo.pos.view.cart;

import android.os.AsyncTask;

import app.handshake.ReversalClient;
import app.prefs.AppPreferences;

class ReversalReaderTask extends AsyncTask<Void, Void, Void> {
    final CardReaderListener listener;

    ReversalReaderTask(CardReaderListener listener) {
        this.listener = listener;
    }

    /**
     * The request is built off the main thread; the reply, not this return value, drives the
     * activity.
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
