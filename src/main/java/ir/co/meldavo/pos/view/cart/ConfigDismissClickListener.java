/*
 * Closes the activity's shared dialog when the button of the configuration parse-error dialog is
 * pressed.
 */
package ir.co.meldavo.pos.view.cart;

import android.view.View;

class ConfigDismissClickListener implements View.OnClickListener {
    final ConfigCallback callback;

    ConfigDismissClickListener(ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.configTask.cartActivity.dialog.dismiss();
    }
}
