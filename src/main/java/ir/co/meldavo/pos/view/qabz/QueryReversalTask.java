/*
 * Runs the bill query off the main thread. It reads the activity's bill and payment id fields,
 * converts their digits to ASCII and sends them through QueryClient, which replies to the
 * activity's queryCallback.
 */
package ir.co.meldavo.pos.view.qabz;

import android.os.AsyncTask;

import ui.format.FormatUtils;
import app.handshake.QueryClient;
import app.prefs.AppPreferences;

class QueryReversalTask extends AsyncTask<Void, Void, Void> {
    final IAQActivity activity;

    QueryReversalTask(IAQActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        new QueryClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), FormatUtils.toEnglishDigits(activity.billIdEdit.getText().toString()), FormatUtils.toEnglishDigits(activity.paymentIdEdit.getText().toString()), activity.queryCallback);
        return null;
    }
}
