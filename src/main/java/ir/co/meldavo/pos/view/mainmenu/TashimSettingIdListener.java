/*
 * Button handler for the missing-share dialog raised from the purchase-with-id tile; it dismisses
 * MainMenuActivity's current dialog.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class TashimSettingIdListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    TashimSettingIdListener(final MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
