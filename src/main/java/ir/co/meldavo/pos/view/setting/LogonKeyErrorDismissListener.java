/*
 * Closes the activity's current dialog when the logon key request failure dialog is confirmed.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

class LogonKeyErrorDismissListener implements View.OnClickListener {

    final ShopSettingActivity activity;

    LogonKeyErrorDismissListener(ShopSettingActivity shopSettingActivity) {
        activity = shopSettingActivity;
    }

    @Override
    public void onClick(View view) {
        activity.dialog.dismiss();
    }
}
