/*
 * Button handler for the dialog shown when an account share is missing; it dismisses
 * MainMenuActivity's current dialog.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.view.View;

class TashimSettingListener implements View.OnClickListener {
    private final MainMenuActivity activity;

    TashimSettingListener(final MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
