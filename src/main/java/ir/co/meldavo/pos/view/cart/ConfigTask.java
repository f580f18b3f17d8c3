/*
 * Fetches configuration with ConfigurationClient on the AsyncTask thread. Switch type 0 uses the
 * dedicated configuration IP and port, any other type uses the general IP and port, and
 * ConfigCallback receives the reply.
 */
package ir.co.meldavo.pos.view.cart;

import android.os.AsyncTask;

import app.handshake.ConfigurationClient;

import app.prefs.AppPreferences;

class ConfigTask extends AsyncTask<Void, Void, Void> {
    final CartActivity cartActivity;

    ConfigTask(CartActivity cartActivity) {
        this.cartActivity = cartActivity;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        new ConfigurationClient(AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1), new ConfigCallback(this));
        return null;
    }
}
