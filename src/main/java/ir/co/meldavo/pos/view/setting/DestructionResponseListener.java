/*
 * Handles the reply to the set request that DestructionRequestTask sends, and shows the outcome on
 * the task's activity. A reply first posts hideProgress, then either a success dialog with receipt
 * printing for code "00" or an error dialog with the code for any other. A transport failure posts
 * showRequestError, which dismisses the progress dialog itself before showing a generic error,
 * since onGetError posts nothing else. Every dialog is stored in the activity's shared dialog
 * field.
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

class DestructionResponseListener implements TransactionCallback {
    final DestructionRequestTask task;

    DestructionResponseListener(DestructionRequestTask task1) {
        task = task1;
    }

    private static void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showSuccessDialog(Transaction transaction) {
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.successfull_request),
                R.drawable.ic_sucsses,
                task.activity.getString(R.string.ok_btn),
                new DestructionSuccessDismissListener(this),
                true);
        task.activity.dialog.show();
        // The receipt prints only when ReceiptPrinter reports print state 0; the dialog is shown
        // either way.
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printRequest(transaction, Application.getAppContext().getString(R.string.destruction_request));
        }
    }

    private void dismissErrorDialog(View view) {
        task.activity.dialog.dismiss();
    }

    private void showErrorDialog(Transaction transaction) {
        // The failure text, the CardUtils message for the code, and the error-code label with the
        // raw code are joined with newlines.
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.unsuccessfull_request) +
                        "\n" + CardUtils.getResponseMessage(transaction.getResponseCode()) + "\n" + task.activity.getString(R.string.error_code) + transaction.getResponseCode(),
                -1,
                task.activity.getString(R.string.confirm),
                v -> dismissErrorDialog(v),
                true);
        task.activity.dialog.show();
    }

    private void showRequestError() {
        ProgressDialogManager.getInstance().dismiss();
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.unsuccessfull_request),
                -1,
                task.activity.getString(R.string.confirm),
                new DestructionErrorDismissListener(this),
                true);
        task.activity.dialog.show();
    }

    @Override
    public void onGetData(final Transaction transaction) {
        Logger.debug(this, "GET Destruction OnGetData");
        task.activity.runOnUiThread(DestructionResponseListener::hideProgress);
        if (transaction.getResponseCode().equalsIgnoreCase("00")) {
            task.activity.runOnUiThread(() -> showSuccessDialog(transaction));
        } else {
            task.activity.runOnUiThread(() -> showErrorDialog(transaction));
        }
    }

    @Override
    public void onGetError(Exception ex, String requestData) {

        Logger.error(this, " Destruction  error " + ex.getMessage() + "  " + requestData);
        task.activity.runOnUiThread(() -> showRequestError());
    }


}
