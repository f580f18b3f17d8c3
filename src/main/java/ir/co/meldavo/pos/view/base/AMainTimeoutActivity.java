/*
 * Base of the card-flow screens (purchase, balance, charge, bill, kahroba, kala barg, ghadir):
 * the idle timer is on, so a screen left untouched returns to the home screen. logOnRequest
 * handles the switch's "99" reply (keys out of step): it runs the logon key exchange with the
 * stored switch address, then opens the result screen with the transaction's bundle.
 */
package ir.co.meldavo.pos.view.base;

import android.os.Bundle;

import app.bankcard.Transaction;
import app.handshake.LogOnSession;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import callback.TransactionCallback;

import ir.co.meldavo.pos.d300.R;

import navigation.Navigator;

public class AMainTimeoutActivity extends TypeFaceActivity {
    {
        timeoutEnabled = true;
    }

    protected void logOnRequest(final Bundle bundle) {
        removeTimeout();
        runOnUiThread(() -> ProgressDialogManager.getInstance().show(this, getString(R.string.in_get_key_state), false));
        new Thread(() -> new LogOnSession(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), new TransactionCallback() {
            @Override
            public void onGetData(Transaction transaction) {
                runOnUiThread(() -> openResult(bundle));
            }

            @Override
            public void onGetError(Exception e, String error) {
                runOnUiThread(() -> openResult(bundle));
            }
        })).start();
    }

    private void openResult(Bundle bundle) {
        ProgressDialogManager.getInstance().dismiss();
        Navigator.openResult(this, bundle);
    }
}
