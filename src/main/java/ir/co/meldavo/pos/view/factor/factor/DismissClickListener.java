/*
 * Closes the error dialog that AddFactorActivity shows for an invalid date, reading the activity's
 * errorDialog field at click time.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final AddFactorActivity addFactorActivity;

    DismissClickListener(AddFactorActivity addFactorActivity) {
        this.addFactorActivity = addFactorActivity;
    }

    @Override
    public void onClick(View view) {
        addFactorActivity.errorDialog.dismiss();
    }
}
