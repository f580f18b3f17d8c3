/*
 * Closes the activity's current dialog when the dialog for a failed TMS connection is confirmed.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class TmsFailureDismissListener implements View.OnClickListener {

    final TmsUpdateListener listener;

    TmsFailureDismissListener(TmsUpdateListener tmsUpdateListener) {
        listener = tmsUpdateListener;
    }

    @Override
    public void onClick(View view) {
        listener.activity.dialog.dismiss();
    }
}
