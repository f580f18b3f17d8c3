/*
 * Button handler for the purchase-with-id disabled dialog in MainMenuActivity; it only dismisses
 * that activity's current dialog.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class PurchaseIdDisabledListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    PurchaseIdDisabledListener(MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
