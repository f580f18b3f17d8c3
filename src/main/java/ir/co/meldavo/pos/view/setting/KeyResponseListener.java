/*
 * Handles the reply of the key approval step that KeyRequestTask sends, reaching the activity
 * through the task and the KeyReceiveListener that started it. Any onGetData call is handled as
 * success: the progress dialog is hidden, a success dialog shown, the keys recorded as received
 * and the menu rebuilt. A transport failure hides the progress dialog, closes any visible dialog
 * and shows the logon key error.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

import app.bankcard.Transaction;

import ir.co.meldavo.pos.d300.R;

import dialog.DialogFactory;

import app.ui.ProgressDialogManager;

import app.prefs.AppPreferences;

import callback.TransactionCallback;

class KeyResponseListener implements TransactionCallback {

    final KeyRequestTask task;

    KeyResponseListener(KeyRequestTask task) {
        this.task = task;
    }

    private static void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void dismissSuccessDialog(View view) {
        task.listener.activity.dialog.dismiss();
    }

    /**
     * This runs on the UI thread already, yet hideProgress is posted, so it runs after this method
     * returns. setKeysReceived comes before refreshMenuItems so the rebuilt menu sees the new key
     * state.
     */
    private void showKeySuccess() {
        task.listener.activity.runOnUiThread(KeyResponseListener::hideProgress);
        task.listener.activity.dialog = DialogFactory.createConfirmTextDialog(task.listener.activity,
                task.listener.activity.getString(R.string.key_receive_sucessfully),
                R.drawable.ic_sucsses,
                task.listener.activity.getString(R.string.ok_btn),
                v -> dismissSuccessDialog(v),
                true);
        task.listener.activity.dialog.show();
        AppPreferences.getInstance().setMaster(true);
        task.listener.activity.refreshMenuItems();

    }

    private void showKeyError() {
        ProgressDialogManager.getInstance().dismiss();
        task.listener.activity.checkDialogState();
        task.listener.activity.dialog = DialogFactory.createConfirmTextDialog(task.listener.activity,
                task.listener.activity.getString(R.string.error_in_get_logon_keys),
                -1,
                task.listener.activity.getString(R.string.confirm),
                new KeyErrorDismissListener(this),
                true);
        task.listener.activity.dialog.show();
    }

    @Override
    public void onGetData(final Transaction transaction) {
        task.listener.activity.runOnUiThread(() -> showKeySuccess());
    }

    @Override
    public void onGetError(Exception ex, String requestData) {
        task.listener.activity.runOnUiThread(this::showKeyError);
    }

}
