/*
 * Handles the reply to the roll request that RollRequestTask sends, and shows the outcome on the
 * task's activity. Each callback first dismisses the progress dialog that sendRollRequest showed,
 * then posts a success or error dialog, which is stored in the activity's shared dialog field. A
 * reply with code "00" also prints a roll request receipt when ReceiptPrinter reports print state
 * 0, and a transport failure shows a generic message with no code.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;
import callback.TransactionCallback;
import dialog.DialogFactory;
import app.print.ReceiptPrinter;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

import logging.Logger;

class RollResponseListener implements TransactionCallback {

    final RollRequestTask task;

    RollResponseListener(RollRequestTask task1) {
        task = task1;
    }

    private static void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void dismissSuccessDialog(View view) {
        task.activity.dialog.dismiss();
    }

    private void showSuccessDialog(Transaction transaction) {
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.successfull_request),
                R.drawable.ic_sucsses,
                task.activity.getString(R.string.ok_btn),
                v -> dismissSuccessDialog(v),
                true);
        task.activity.dialog.show();
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printRequest(transaction, Application.getAppContext().getString(R.string.roll_request));
        }
    }

    private void dismissErrorDialog(View view) {
        task.activity.dialog.dismiss();
    }

    private void showErrorDialog(Transaction transaction) {
        // The message lists the failure text, the text CardUtils gives for the code, and the
        // error-code label followed by the raw code, each on its own line; code "12" ends in that
        // label followed by 12.
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.unsuccessfull_request) +
                        "\n" + CardUtils.getResponseMessage(transaction.getResponseCode()) + "\n" + task.activity.getString(R.string.error_code) + transaction.getResponseCode(),
                -1,
                task.activity.getString(R.string.confirm),
                v -> dismissErrorDialog(v),
                true);
        task.activity.dialog.show();
    }

    private static void dismissProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showRequestError() {
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.unsuccessfull_request),
                -1,
                task.activity.getString(R.string.confirm),
                new RollErrorDismissListener(this),
                true);
        task.activity.dialog.show();
    }

    @Override
    public void onGetData(final Transaction transaction) {
        Logger.debug(this, "GET Roll OnGetData");
        // Both UI steps are posted in turn, so the progress dialog is gone before the result
        // dialog appears.
        task.activity.runOnUiThread(RollResponseListener::hideProgress);
        if (transaction.getResponseCode().equalsIgnoreCase("00")) {
            task.activity.runOnUiThread(() -> showSuccessDialog(transaction));
        } else {
            task.activity.runOnUiThread(() -> showErrorDialog(transaction));
        }
    }

    @Override
    public void onGetError(Exception ex, String requestData) {
        Logger.error(this, " Roll  error " + ex.getMessage() + "  " + requestData);
        // A failure dismisses the progress dialog and then shows a generic error, both posted to
        // the UI thread in that order.
        task.activity.runOnUiThread(RollResponseListener::dismissProgress);
        task.activity.runOnUiThread(() -> showRequestError());
    }

}
