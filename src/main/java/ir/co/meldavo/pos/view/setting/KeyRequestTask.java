/*
 * Runs the second step of the master key exchange off the UI thread, sending the key data from the
 * first reply to MasterKeyApproval.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.AsyncTask;

import app.handshake.MasterKeyApproval;
import app.prefs.AppPreferences;

import app.bankcard.Transaction;

class KeyRequestTask extends AsyncTask<Void, Void, Void> {

    final KeyReceiveListener listener;
    final Transaction transaction;

    KeyRequestTask(KeyReceiveListener listener1, Transaction transaction1) {
        listener = listener1;
        transaction = transaction1;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The key data is upper-cased before sending, so "a1b2" goes out as "A1B2".
        new MasterKeyApproval(AppPreferences.getInstance().getIpAddress(-1),
                AppPreferences.getInstance().getIpPort(-1), new KeyResponseListener(this), transaction.masterKey.toUpperCase());

        return null;
    }
}
