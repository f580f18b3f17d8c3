/*
 * Button handler for the purchase-disabled dialog in MainMenuActivity; it only dismisses that
 * activity's current dialog field.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class PurchaseDisabledListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    PurchaseDisabledListener(final MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
