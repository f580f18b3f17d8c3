/*
 * Handles the first reply of the master key exchange started by requestMasterKey. Each reply first
 * posts hideProgress. For code "00", requestKey shows the progress dialog again and starts
 * KeyRequestTask with the reply, whose listener finishes the exchange; other codes show the logon
 * key error with the reply code. A transport failure hides the progress dialog itself and shows
 * the same error without a code.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;

import ir.co.meldavo.pos.d300.R;

import dialog.DialogFactory;

import app.ui.ProgressDialogManager;

import callback.TransactionCallback;

class KeyReceiveListener implements TransactionCallback {

    final ShopSettingActivity activity;

    KeyReceiveListener(ShopSettingActivity activity1) {
        activity = activity1;
    }

    private static void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * The reply transaction is handed on so that the approval step can send its key data.
     */
    private void requestKey(Transaction transaction) {
        activity.checkDialogState();
        ProgressDialogManager.getInstance().show(activity, activity.getString(R.string.in_get_key_state), false);
        new KeyRequestTask(this, transaction).execute();
    }

    private void dismissErrorDialog(View view) {
        activity.dialog.dismiss();
    }

    /**
     * Message example: code "30" yields the error text, a newline, the CardUtils message, a dash,
     * then 30.
     */
    private void showKeyError(Transaction transaction) {
        activity.checkDialogState();
        activity.dialog = DialogFactory.createConfirmTextDialog(activity,
                activity.getString(R.string.error_in_get_logon_keys) + "\n" +
                        CardUtils.getResponseMessage(transaction.getResponseCode()) +
                        "-" + transaction.getResponseCode(),
                -1,
                activity.getString(R.string.confirm),
                v -> dismissErrorDialog(v),
                true);
        activity.dialog.show();
    }

    private void showKeyFailure() {
        ProgressDialogManager.getInstance().dismiss();
        activity.checkDialogState();
        activity.dialog = DialogFactory.createConfirmTextDialog(activity,
                activity.getString(R.string.error_in_get_logon_keys),
                -1,
                activity.getString(R.string.confirm),
                new KeyFailureDismissListener(this),
                true);
        activity.dialog.show();
    }

    @Override
    public void onGetData(final Transaction transaction) {
        // Posted before requestKey, so the first progress dialog is dismissed before the second is
        // shown.
        activity.runOnUiThread(KeyReceiveListener::hideProgress);
        if (transaction.getResponseCode().equalsIgnoreCase("00")) {
            activity.runOnUiThread(() -> requestKey(transaction));
        } else {
            activity.runOnUiThread(() -> showKeyError(transaction));
        }


    }

    @Override
    public void onGetError(Exception ex, String requestData) {

        activity.runOnUiThread(this::showKeyFailure);

    }

}
