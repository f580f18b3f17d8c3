/*
 * Sends a reversal from the AsyncTask thread through ReversalClient with the stored IP and port.
 * kahrobaReversalListener gets the result, and on success it opens the Kahroba screen.
 */
package ir.co.meldavo.pos.view.cart;

import android.os.AsyncTask;

import app.handshake.ReversalClient;

import app.prefs.AppPreferences;

class KahrobaReversalTask extends AsyncTask<Void, Void, Void> {
    final CartActivity cartActivity;

    KahrobaReversalTask(CartActivity activity) {
        this.cartActivity = activity;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), this.cartActivity.kahrobaReversalListener);
        return null;
    }
}
