/*
 * Sends the set request off the UI thread through DestructionRequest, with a response listener
 * built on this task so that replies reach the activity.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.AsyncTask;

import app.handshake.DestructionRequest;
import app.prefs.AppPreferences;

class DestructionRequestTask extends AsyncTask<Void, Void, Void> {
    final ShopSettingActivity activity;

    DestructionRequestTask(ShopSettingActivity activity1) {
        activity = activity1;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Switch type 0 reads the configuration address and port; other switch types read the
        // general IP pair.
        new DestructionRequest(AppPreferences.getInstance().getSwitchType() == 0 ?
                AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1),
                AppPreferences.getInstance().getSwitchType() == 0 ?
                        AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1), new DestructionResponseListener(this));

        return null;
    }
}
