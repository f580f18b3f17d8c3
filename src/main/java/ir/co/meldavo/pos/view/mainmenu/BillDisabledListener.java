/*
 * Button handler for the bill-disabled dialog in MainMenuActivity; it only dismisses the
 * activity's current dialog field.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class BillDisabledListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    BillDisabledListener(MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
