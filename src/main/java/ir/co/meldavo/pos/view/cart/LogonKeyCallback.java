/*
 * Handles the logon-key reply. "00" prints the logon receipt when the printer state is 0, then
 * starts the configuration download through fetchConfiguration. Any other code, or a transport
 * error, puts an error dialog in the activity's shared dialog field. Results arrive off the main
 * thread, so all UI work is posted with runOnUiThread.
 */
package ir.co.meldavo.pos.view.cart;

import android.view.View;

import callback.TransactionCallback;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;

import ir.co.meldavo.pos.d300.R;

import dialog.DialogFactory;

import app.print.ReceiptPrinter;

import app.ui.ProgressDialogManager;

class LogonKeyCallback implements TransactionCallback {
    final LogonKeyTask logonTask;

    LogonKeyCallback(LogonKeyTask logonTask) {
        this.logonTask = logonTask;
    }

    @Override
    public void onGetData(final Transaction transaction) {
        // The response code is compared with "00" ignoring case, and only that value counts as
        // success.
        if (transaction.getResponseCode().equalsIgnoreCase("00")) {
            logonTask.cartActivity.runOnUiThread(this::onKeysReceived);
        } else {
            logonTask.cartActivity.checkDialogState();
            logonTask.cartActivity.runOnUiThread(() -> showKeyError(transaction));
        }
    }

    @Override
    public void onGetError(final Exception e, final String str) {
        logonTask.cartActivity.runOnUiThread(this::onKeyRequestFailed);
    }

    private void onKeysReceived() {
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printLogonReceipt();
        }
        logonTask.cartActivity.fetchConfiguration();
    }

    private void showKeyError(Transaction transaction) {
        ProgressDialogManager.getInstance().dismiss();
        // The message is the go-to-settings text, a line break, CardUtils' message for the code, a
        // dash and then the raw code.
        logonTask.cartActivity.dialog = DialogFactory.createConfirmTextDialog(logonTask.cartActivity,
                logonTask.cartActivity.getString(R.string.error_in_get_logon_keys_go_setting) +
                        "\n" +
                        CardUtils.getResponseMessage(transaction.getResponseCode()) +
                        "-" +
                        transaction.getResponseCode(),
                -1,
                logonTask.cartActivity.getString(R.string.confirm),
                this::dismissErrorDialog,
                true);
        logonTask.cartActivity.dialog.show();
    }

    private void dismissErrorDialog(View v) {
        logonTask.cartActivity.dialog.dismiss();
    }


    private void onKeyRequestFailed() {
        ProgressDialogManager.getInstance().dismiss();
        logonTask.cartActivity.checkDialogState();
        logonTask.cartActivity.dialog = DialogFactory.createConfirmTextDialog(logonTask.cartActivity,
                logonTask.cartActivity.getString(R.string.error_in_get_logon_keys_go_setting),
                -1,
                logonTask.cartActivity.getString(R.string.confirm),
                new DismissClickListener(this),
                true);
        logonTask.cartActivity.dialog.show();
    }

}
