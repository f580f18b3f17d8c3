/*
 * Sends a reversal from the AsyncTask thread through ReversalClient with the stored IP and port.
 * kalaBargReversalListener gets the result, and on success it runs the KalaBarg action again.
 */
package ir.co.meldavo.pos.view.cart;

import android.os.AsyncTask;

import app.handshake.ReversalClient;

import app.prefs.AppPreferences;

class KalaBargReversalTask extends AsyncTask<Void, Void, Void> {

    final CartActivity cartActivity;

    KalaBargReversalTask(CartActivity activity) {
        this.cartActivity = activity;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), this.cartActivity.kalaBargReversalListener);
        return null;
    }
}
