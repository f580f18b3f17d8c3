/*
 * Sends a reversal the reader asked for, from the AsyncTask thread, by constructing a
 * ReversalClient with the stored IP and port. The result goes to CartActivity.reversalListener,
 * reached through the callback's activity.
 */
package ir.co.meldavo.pos.view.cart;

import android.os.AsyncTask;

import app.handshake.ReversalClient;

import app.prefs.AppPreferences;

class ReversalTask extends AsyncTask<Void, Void, Void> {
    final CardReaderCallback callback;

    ReversalTask(CardReaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), this.callback.cartActivity.reversalListener);
        return null;
    }
}
