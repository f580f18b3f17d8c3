/*
 * Closes the activity's current dialog when the up-to-date message shown after a TMS status check
 * is confirmed.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class UpToDateDismissListener implements View.OnClickListener {

    final TmsUpdateListener listener;

    UpToDateDismissListener(TmsUpdateListener tmsUpdateListener) {
        listener = tmsUpdateListener;
    }

    @Override
    public void onClick(View view) {
        listener.activity.dialog.dismiss();
    }
}
