/*
 * Closes the activity's shared dialog, reached through the callback and its task, when the button
 * of the logon error dialog is pressed.
 */
package ir.co.meldavo.pos.view.cart;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final LogonKeyCallback callback;

    DismissClickListener(LogonKeyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.logonTask.cartActivity.dialog.dismiss();
    }
}
