/*
 * Closes the activity's current dialog when the dialog shown for a failed first master key request
 * is confirmed.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class KeyFailureDismissListener implements View.OnClickListener {

    final KeyReceiveListener listener;

    KeyFailureDismissListener(KeyReceiveListener keyReceiveListener) {
        listener = keyReceiveListener;
    }

    @Override
    public void onClick(View view) {
        listener.activity.dialog.dismiss();
    }
}
