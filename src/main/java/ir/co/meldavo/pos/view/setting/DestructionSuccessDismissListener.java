/*
 * Closes the activity's current dialog when the destruction request success dialog's button is
 * pressed, reaching it through the listener's task.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class DestructionSuccessDismissListener implements View.OnClickListener {
    final DestructionResponseListener responseListener;

    DestructionSuccessDismissListener(DestructionResponseListener responseListener1) {
        responseListener = responseListener1;
    }

    @Override
    public void onClick(View view) {
        responseListener.task.activity.dialog.dismiss();
    }

}
