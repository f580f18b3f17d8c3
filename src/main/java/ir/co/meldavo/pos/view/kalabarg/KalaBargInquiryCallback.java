/*
 * Handles the inquiry reply for KBActivity, reaching the activity through the task's activity
 * field. A "00" code fills the paid and remaining amounts, shows them and saves the inquiry
 * reversal data. Any other code, or an error, shows a non-cancelable dialog whose confirm finishes
 * the activity.
 */
package ir.co.meldavo.pos.view.kalabarg;

import android.view.View;

import app.bankcard.Transaction;
import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;

import callback.TransactionCallback;

import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;

class KalaBargInquiryCallback implements TransactionCallback {
    final KalaBargInquiryTask task;

    KalaBargInquiryCallback(KalaBargInquiryTask inquiryTask) {
        task = inquiryTask;
    }

    @Override
    public void onGetData(Transaction response) {
        // The reply is stored before its code is checked, so OnConfirm reads this reply's
        // additional data to get the merchant code.
        task.activity.response = response;

        ProgressDialogManager.getInstance().dismiss();
        if (response.getResponseCode().equalsIgnoreCase("00")) {
            task.activity.runOnUiThread(() -> {
                // The integer amount minus the parsed double gives a double string; for example
                // "50000" and "20000" give "30000.0".
                task.activity.remainAmount = String.valueOf(Integer.parseInt(task.amount) - Double.parseDouble(response.paidAmount));
                task.activity.payedAmount = response.paidAmount;
                task.activity.payedText.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(response.paidAmount)));
                task.activity.remainText.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(task.activity.remainAmount)));
                // A negative remainder, for example 50000 - 60000 = -10000.0, shows an error
                // dialog whose confirm finishes the screen.
                if (Double.parseDouble(task.activity.remainAmount) < 0) {
                    DialogFactory.createIconConfirmDialog(task.activity, task.activity.getString(R.string.kalabarg_payment_amount_error), -1,
                            view -> finishAfterPaymentError(view), false).show();
                }
            });
            task.activity.lastBalance = response.paidAmount;
            // Saved here and cleared by OnConfirm just before the purchase is sent.
            AppPreferences.getInstance().saveInquiryReverse(task.amount, task.activity.track2, response.getReverseData());
        } else {
            // Codes "57", "58" and "59" each get their own message; every other non-"00" code gets
            // the generic error message.
            if (response.getResponseCode().equalsIgnoreCase("57")) {
                task.activity.runOnUiThread(() -> showNotPermittedDialog());
            } else if (response.getResponseCode().equalsIgnoreCase("58")) {
                task.activity.runOnUiThread(() -> showNotRegisteredDialog());
            } else if (response.getResponseCode().equalsIgnoreCase("59")) {
                task.activity.runOnUiThread(() -> showUidDisabledDialog());
            } else {
                task.activity.runOnUiThread(() -> showKalabargErrorDialog());
            }
        }
    }

    private void finishAfterPaymentError(View removeViewid) {
        task.activity.finish();
    }

    private void showNotPermittedDialog() {
        DialogFactory.createIconConfirmDialog(task.activity,
                task.activity.getString(R.string.transaction_not_permited_cart_holder), -1,
                view -> finishAfterNotPermitted(view), false).show();
    }

    private void finishAfterNotPermitted(View removeViewid) {
        task.activity.finish();
    }

    private void showNotRegisteredDialog() {
        DialogFactory.createIconConfirmDialog(task.activity,
                task.activity.getString(R.string.terminal_is_not_registered), -1,
                view -> finishAfterNotRegistered(view), false).show();
    }

    private void finishAfterNotRegistered(View removeViewid) {
        task.activity.finish();
    }

    private void showUidDisabledDialog() {
        DialogFactory.createIconConfirmDialog(task.activity,
                task.activity.getString(R.string.uid_is_disable_2_min), -1,
                view -> finishAfterUidDisabled(view), false).show();
    }

    private void finishAfterUidDisabled(View removeViewid) {
        task.activity.finish();
    }

    private void showKalabargErrorDialog() {
        DialogFactory.createIconConfirmDialog(task.activity,
                task.activity.getString(R.string.kalabarg_error), -1,
                view -> finishAfterKalabargError(view), false).show();
    }

    private void finishAfterKalabargError(View removeViewid) {
        task.activity.finish();
    }

    @Override
    public void onGetError(Exception e, String error) {
        // Request errors dismiss the progress dialog and share the generic error message with
        // unmatched codes.
        ProgressDialogManager.getInstance().dismiss();
        task.activity.runOnUiThread(() -> showKalabargFailureDialog());
    }

    private void showKalabargFailureDialog() {
        DialogFactory.createIconConfirmDialog(task.activity,
                task.activity.getString(R.string.kalabarg_error), -1,
                view -> finishAfterKalabargFailure(view), false).show();
    }

    private void finishAfterKalabargFailure(View removeViewid) {
        task.activity.finish();
    }
}
