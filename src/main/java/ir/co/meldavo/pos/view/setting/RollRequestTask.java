/*
 * Sends the roll request off the UI thread, handing RollClient the server address and a response
 * listener built on this task so that replies can reach the activity.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.AsyncTask;

import app.handshake.RollClient;
import app.prefs.AppPreferences;

class RollRequestTask extends AsyncTask<Void, Void, Void> {

    final ShopSettingActivity activity;

    RollRequestTask(ShopSettingActivity activity1) {
        activity = activity1;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Switch type 0 uses the configuration address and port; any other switch type uses the
        // general IP address and port.
        new RollClient(AppPreferences.getInstance().getSwitchType() == 0 ?
                AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1),
                AppPreferences.getInstance().getSwitchType() == 0 ?
                        AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1), new RollResponseListener(this));

        return null;
    }
}
