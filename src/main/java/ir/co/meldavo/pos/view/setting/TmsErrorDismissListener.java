/*
 * Closes the activity's current dialog when the TMS error dialog, shown for a non-success reply
 * code, is confirmed.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class TmsErrorDismissListener implements View.OnClickListener {

    final TmsUpdateListener listener;

    TmsErrorDismissListener(TmsUpdateListener tmsUpdateListener) {
        listener = tmsUpdateListener;
    }

    @Override
    public void onClick(View view) {
        listener.activity.dialog.dismiss();
    }
}
