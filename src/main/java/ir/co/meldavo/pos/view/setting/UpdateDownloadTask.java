/*
 * Requests the update package from the TMS server off the UI thread, reporting to the activity's
 * downloadListener rather than to the TmsUpdateListener that started it.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.AsyncTask;

import app.handshake.UpdateCheckClient;
import app.prefs.AppPreferences;

class UpdateDownloadTask extends AsyncTask<Void, Void, Void> {

    final TmsUpdateListener listener;

    UpdateDownloadTask(TmsUpdateListener tmsUpdateListener) {
        listener = tmsUpdateListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        new UpdateCheckClient(AppPreferences.getInstance().getTmsIpAddress(),
                AppPreferences.getInstance().getTmsIpPort(), listener.activity.downloadListener);
        return null;
    }
}
