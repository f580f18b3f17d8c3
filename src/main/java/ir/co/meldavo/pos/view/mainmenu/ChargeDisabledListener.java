/*
 * Button handler for the charge-disabled dialog in MainMenuActivity; it only dismisses the
 * activity's current dialog field.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class ChargeDisabledListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    ChargeDisabledListener(MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
