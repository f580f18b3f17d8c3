/*
 * Handles the TMS status reply requested by checkUpdate, and decides between installing a
 * downloaded package, downloading, or reporting the app as current. On code "00", an already
 * downloaded version that equals the reported one, differs from the installed one and has App.apk
 * present starts UpdateAppActivity with type 6002 in a cleared task and finishes the activity.
 * Otherwise, a reported version that differs from the installed one starts UpdateDownloadTask,
 * whose reply reaches the activity's downloadListener, and an equal one shows the up-to-date
 * dialog. Other codes show a TMS error with the code, and a transport failure shows a generic
 * error.
 */
package ir.co.meldavo.pos.view.setting;

import android.content.Intent;

import transaction.ResultListener;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.base.UpdateAppActivity;

import dialog.DialogFactory;

import app.bankcard.CardUtils;
import app.bankcard.ServerResponse;

import app.ui.ProgressDialogManager;

import app.prefs.AppPreferences;

import app.util.AppUtils;

import files.AppFiles;

import config.AmountLimits;

class TmsUpdateListener implements ResultListener {
    final ShopSettingActivity activity;

    TmsUpdateListener(ShopSettingActivity shopSettingActivity) {
        activity = shopSettingActivity;
    }

    private void showUpToDate() {
        activity.dialog = DialogFactory.createConfirmTextDialog(activity, activity.getString(R.string.your_version_is_updated),
                -1, activity.getString(R.string.confirm), new UpToDateDismissListener(this), true);
        activity.dialog.show();
    }

    private void showTmsError(ServerResponse serverResponse) {
        // The message combines the TMS error text, the text CardUtils gives for the TMS code, a
        // dash and the raw code.
        activity.dialog = DialogFactory.createConfirmTextDialog(activity, activity.getString(R.string.connect_to_tms_error) + "\n" +
                        CardUtils.getTmsErrorMessage(serverResponse.getResponseCode()) +
                        "-" + serverResponse.getResponseCode(),
                -1, activity.getString(R.string.confirm), new TmsErrorDismissListener(this), true);
        activity.dialog.show();
    }

    private void showConnectError() {
        ProgressDialogManager.getInstance().dismiss();
        activity.dialog = DialogFactory.createConfirmTextDialog(activity, activity.getString(R.string.connect_to_tms_error),
                -1, activity.getString(R.string.confirm), new TmsFailureDismissListener(this), true);
        activity.dialog.show();
    }

    @Override
    public void onError(Exception exception, String s) {
        activity.runOnUiThread(this::showConnectError);
    }

    @Override
    public void onResponse(final ServerResponse serverResponse) {
        // The progress dialog is dismissed directly here, while every dialog is posted through
        // runOnUiThread.
        ProgressDialogManager.getInstance().dismiss();
        if (serverResponse.getResponseCode().equals("00")) {
            // Example: downloaded 15, reported 15 and installed 14 try the install path; if
            // App.apk is missing, the code falls through and downloads again, since 14 differs
            // from 15. parseInt throws if the reported version is not a decimal integer.
            if (AppPreferences.getInstance().getDownloadedAppVersion() != -1 && AppPreferences.getInstance().getDownloadedAppVersion() == Integer.parseInt(serverResponse.getAppVersion()) && AppPreferences.getInstance().getDownloadedAppVersion() != AppUtils.getVersionCode()) {
                // The reported version was already downloaded; install it if the package file is present.
                if (AppFiles.exists(AmountLimits.appDirectory + "/App.apk")) {
                    Intent intent = new Intent(Application.getAppContext(), UpdateAppActivity.class);
                    intent.putExtra("UPDATE_TYPE", TypeFaceActivity.UPDATE_TYPE_WITHOUT_DOWNLOAD);
                    intent.putExtra("UPDATE_IS_FORCED", false);
                    intent.putExtra("TMS_APP_VERSION", Integer.parseInt(serverResponse.getAppVersion()));
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }

            }
            if (AppUtils.getVersionCode() != Integer.parseInt(serverResponse.getAppVersion())) {
                new UpdateDownloadTask(this).execute();
            } else {
                activity.runOnUiThread(this::showUpToDate);
            }
        } else {
            activity.runOnUiThread(() -> showTmsError(serverResponse));
        }
    }
}
