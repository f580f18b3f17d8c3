/*
 * Runs the bill query for the typed-id check on a background thread. It reads both id fields from
 * the activity, normalises their digits and builds a QueryClient, which reports to the activity's
 * inquiryCallback.
 */
package ir.co.meldavo.pos.view.qabz;

import android.os.AsyncTask;

import ui.format.FormatUtils;
import app.handshake.QueryClient;
import app.prefs.AppPreferences;

class QabzInquiryTask extends AsyncTask<Void, Void, Void> {

    final QabzActivity activity;


    QabzInquiryTask(QabzActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Make bill query request

        new QueryClient(AppPreferences.getInstance().getIpAddress(-1),
                AppPreferences.getInstance().getIpPort(-1),
                FormatUtils.toEnglishDigits(this.activity.qabzIdInput.getText().toString()),
                FormatUtils.toEnglishDigits(this.activity.paymentIdInput.getText().toString()),
                this.activity.inquiryCallback);
        return null;
    }
}
