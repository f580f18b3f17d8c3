/*
 * Closes the activity's current dialog when the key approval error dialog's button is pressed,
 * reaching it through the task and its receive listener.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class KeyErrorDismissListener implements View.OnClickListener {

    final KeyResponseListener responseListener;

    KeyErrorDismissListener(KeyResponseListener responseListener1) {
        responseListener = responseListener1;
    }

    @Override
    public void onClick(View view) {
        responseListener.task.listener.activity.dialog.dismiss();
    }
}
