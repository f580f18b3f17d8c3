/*
 * Sends the merchant configuration request off the UI thread through ConfigurationClient, with a
 * response listener built on this task so that it can reach the activity.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.AsyncTask;

import app.handshake.ConfigurationClient;
import app.prefs.AppPreferences;

class ConfigurationRequestTask extends AsyncTask<Void, Void, Void> {
    final ShopSettingActivity activity;

    ConfigurationRequestTask(ShopSettingActivity shopSettingActivity1) {
        activity = shopSettingActivity1;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Switch type 0 uses the configuration address and port; any other switch type uses the
        // general IP address and port.
        new ConfigurationClient(AppPreferences.getInstance().getSwitchType() == 0 ?
                AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1),
                AppPreferences.getInstance().getSwitchType() == 0 ?
                        AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1), new ConfigurationResponseListener(this));

        return null;
    }
}
