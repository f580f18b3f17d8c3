/*
 * Button handler for the dialog shown when account shares do not total 100; it dismisses
 * MainMenuActivity's dialog.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class TashimLimitListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    TashimLimitListener(final MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
