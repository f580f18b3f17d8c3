/*
 * Closes the activity's current dialog when the destruction request failure dialog's button is
 * pressed, reaching it through the listener's task.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class DestructionErrorDismissListener implements View.OnClickListener  {
    final DestructionResponseListener responseListener;

    DestructionErrorDismissListener(DestructionResponseListener responseListener1) {
        responseListener = responseListener1;
    }
    @Override
    public void onClick(View v) {
        responseListener.task.activity.dialog.dismiss();
    }
}
