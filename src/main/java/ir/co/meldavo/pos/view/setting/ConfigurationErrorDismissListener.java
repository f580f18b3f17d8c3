/*
 * Closes the activity's current dialog when the dialog reporting a configuration parse failure is
 * confirmed, reaching it through the listener's task.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class ConfigurationErrorDismissListener implements View.OnClickListener {

    final ConfigurationResponseListener responseListener;

    ConfigurationErrorDismissListener(ConfigurationResponseListener responseListener1) {
        responseListener = responseListener1;
    }

    @Override
    public void onClick(View view) {
        responseListener.task.activity.dialog.dismiss();
    }
}
