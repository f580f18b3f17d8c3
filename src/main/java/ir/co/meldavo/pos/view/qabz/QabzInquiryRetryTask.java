/*
 * Runs the bill query for the barcode check. On the AsyncTask background thread it reads the
 * activity's bill and payment id fields, normalises their digits and builds a QueryClient, which
 * answers through the activity's inquiryCallback.
 */
package ir.co.meldavo.pos.view.qabz;

import android.os.AsyncTask;

import ui.format.FormatUtils;
import app.handshake.QueryClient;
import app.prefs.AppPreferences;

class QabzInquiryRetryTask extends AsyncTask<Void, Void, Void> {

    final QabzActivity activity;


    QabzInquiryRetryTask(QabzActivity activity) {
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
