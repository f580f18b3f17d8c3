/*
 * Closes the activity's current dialog when the button of the roll request failure dialog is
 * pressed, reaching the activity through the response listener's task.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class RollErrorDismissListener implements View.OnClickListener {

    final RollResponseListener responseListener;

    RollErrorDismissListener(RollResponseListener responseListener1) {
        responseListener = responseListener1;
    }

    @Override
    public void onClick(View view) {
        responseListener.task.activity.dialog.dismiss();
    }
}
