/*
 * Button handler for the share-total dialog raised from the purchase-with-id tile; it dismisses
 * MainMenuActivity's dialog.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class TashimLimitIdListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    TashimLimitIdListener(MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
