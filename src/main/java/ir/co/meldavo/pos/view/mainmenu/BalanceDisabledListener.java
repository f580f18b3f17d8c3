/*
 * Button handler for the balance-disabled dialog in MainMenuActivity; it only dismisses that
 * activity's current dialog field.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class BalanceDisabledListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    BalanceDisabledListener(final MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
