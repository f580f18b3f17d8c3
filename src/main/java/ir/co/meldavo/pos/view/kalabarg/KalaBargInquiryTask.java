/*
 * Runs the inquiry off the UI thread: a KalaBargRequest is built from the stored server address
 * and port, the amount and the activity's track 2 and products, and it replies to a
 * KalaBargInquiryCallback that reaches the activity through this task.
 */
package ir.co.meldavo.pos.view.kalabarg;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.handshake.KalaBargRequest;
import app.prefs.AppPreferences;

class KalaBargInquiryTask extends AsyncTask<Void, Void, Void> {
    final KBActivity activity;


    final String amount;

    KalaBargInquiryTask(KBActivity kalabargActivity, String amount) {
        activity = kalabargActivity;
        this.amount = amount;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected Void doInBackground(Void... voids) {

        new KalaBargRequest(AppPreferences.getInstance().getIpAddress(-1),
                AppPreferences.getInstance().getIpPort(-1), amount, activity.track2,activity.products,
                new KalaBargInquiryCallback(KalaBargInquiryTask.this));
        return null;
    }
}
