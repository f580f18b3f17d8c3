/*
 * Runs a mobile charge purchase on the terminal, either a direct top-up to a phone number or a
 * purchased charge code, from collecting input through PIN entry, the network request, reversal
 * handling and receipt printing. Tapping the PIN field runs SubmitClickListener, which validates
 * the phone number and amount, asks PinController for a PIN and then calls OnConfirm and
 * startChargeTransaction. startChargeTransaction sends a ChargeRequest on a background task with
 * this activity as its callback. onGetData and onGetError then lead to a success receipt, a
 * failure receipt, or a reversal whose reply arrives in reversalCallback. PersistenceFlags are
 * raised before each risky step and cleared once it completes, and each path ends by passing a
 * result Bundle to Navigator.navigateToResult or by going back to a menu.
 */
package ir.co.meldavo.pos.view.charge;

import app.device.PinController;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import navigation.Navigator;
import validation.InputValidator;
import network.NetworkUtils;
import app.transactions.TransactionQueries;

import app.handshake.AdviceRequest;
import app.handshake.ChargeRequest;
import app.handshake.ReversalClient;

import app.bankcard.CardUtils;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.ui.ProgressDialogManager;
import app.util.CounterUtils;
import app.billing.PosChecks;
import dialog.DialogFactory;

import crypto.DesDecryptor;

import callback.TransactionCallback;

import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import amounts.AmountRanges;

import logging.Logger;

import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import ui.format.SeparatedTextWatcher;

import sound.SoundPlayer;

import java.net.ConnectException;

/**
 * Acts as the TransactionCallback for its own ChargeRequest, while reversal and advice replies go
 * to the separate callback fields. ChargeRequest and ReversalClient are built inside AsyncTask
 * doInBackground, so UI work started from their callbacks is posted through runOnUiThread.
 */
public class ChargeActivity extends AMainTimeoutActivity implements TransactionCallback {


    /**
     * Put into the bundle built by startChargeTransaction as the charge type. Every other branch
     * in the class reads chargeType instead.
     */
    private final int barcodeType = TypeFaceActivity.QABZ_BARCODE;
    /**
     * Labels for amountTypePicker. Index 0 picks an amount from amountPicker's list and index 1
     * switches to free entry in amountEditText, as read back by getAmountText.
     */
    private final String[] operatorLabels = {"مبلغ ثابت", "مبلغ دلخواه"};
    /**
     * onCreate calls closePad on this controller and onDestroy calls initPad. SubmitClickListener
     * uses it to prompt for the PIN once the form passes validation.
     */
    private PinController requestHelper;
    private Handler timeoutHandler;
    private EditText phoneEditText, pinEditText, amountEditText;
    private NumberPicker operatorPicker, amountPicker, amountTypePicker;
    /**
     * Transaction inputs and outputs shared across callbacks. SubmitClickListener sets phoneNumber
     * and amount, and the PIN callback sets pin. track2 comes from the launching intent.
     * chargeCode and chargeSerial come from a successful code-charge reply.
     */
    private String phoneNumber, amount, pin, track2, chargeCode, chargeSerial;
    /**
     * These defaults apply only when the activity starts without extras. onCreate overwrites
     * chargeType from the intent, and chargeType decides every top-up versus code branch below.
     */
    private int activityType = ACTIVITY_CHARGE, chargeType = 2001;
    /**
     * Holds only the most recent dialog, and each new dialog overwrites it. The dismiss handlers
     * therefore always act on whatever was shown last.
     */
    private Dialog dialog;
    /**
     * Parallel arrays rebuilt by updateAmountPicker. newValues holds the formatted labels shown in
     * amountPicker, and operatorTypes holds the raw amount strings at the same indices, which
     * getAmountText returns.
     */
    private String[] operatorTypes, newValues;
    /**
     * The charge reply, stored in onGetData and reused for receipts, result bundles and the
     * reversal navigation.
     */
    private Transaction pnaMessage;
    /**
     * Last formatted amount. Starting at "*" guarantees that the first non-empty entry differs
     * from it and is therefore formatted.
     */
    private String formattedAmount = "*";
    /**
     * Rewrites amountEditText in place with grouped digits. setText fires onTextChanged again, so
     * the watcher compares the new formatted value with the previous one and returns when they
     * match. That comparison stops the recursion after a single rewrite.
     */
    private final TextWatcher amountTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String preFormatted = formattedAmount;
            // An empty field leaves formattedAmount unchanged, so clearing the text causes no
            // rewrite. Commas are stripped before formatting, so an already formatted value is
            // regrouped from its raw digits.
            if (!TextUtils.isEmpty(s)) {
                formattedAmount = FormatUtils.formatAmount(FormatUtils.toEnglishDigits(s.toString()).replace(",", ""));
            }
            if (formattedAmount.equalsIgnoreCase(preFormatted)) {
                return;
            } else {
                // The field shows Persian digits, while formattedAmount keeps the value from
                // before the toPersianDigits conversion. The cursor is moved to the end so typing
                // continues after the last digit.
                amountEditText.setText(FormatUtils.toPersianDigits(formattedAmount));
                amountEditText.setSelection(formattedAmount.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Handles the reply to an advice message. In both the reply and the error case it goes on to
     * print the success receipt, so an advice failure here does not block printing.
     */
    private final TransactionCallback printCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction message) {
            Logger.logDebug(this, "advice response code is:" + message.getResponseCode());
            runOnUiThread(() -> dismissProgress());
            // A pending response code leaves the advice flag set; any other code clears it.
            if (!CardUtils.isPendingResponse(message.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
            }
            doPrintWhenSuccess();
        }

        private static void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        @Override
        public void onGetError(Exception e, String message) {
            Logger.logDebug(this, "advice error message :" + message);
            runOnUiThread(() -> dismissProgressAgain());
            doPrintWhenSuccess();
        }

        private static void dismissProgressAgain() {
            ProgressDialogManager.getInstance().dismiss();
        }
    };

    /**
     * Dismisses any current progress dialog first so only one is shown. It skips showing a new one
     * when the activity is finishing or destroyed, because such an activity has no usable window
     * to attach it to.
     */
    private void showAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ProgressDialogManager.getInstance().show(this, getString(R.string.advice_message_request), false);
    }

    /**
     * Receives the outcome of ReversalClient. A reply clears the reversal flag unless its code is
     * pending, while an error leaves the flag set. In both cases a reversal receipt is printed
     * when the printer state is 0. A successful print clears the reversal-print flag and navigates
     * to the result screen marked as a reversal.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction message) {
            Logger.logDebug(this, "reversal response code is:" + message.getResponseCode());
            if (!CardUtils.isPendingResponse(message.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
            }
            runOnUiThread(() -> showResidPrinting());
            // A printer state other than 0 skips printing and shows the check-printer dialog. That
            // dialog's confirm button still reaches the reversal result through onReversalConfirm.
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int ret) {
                        runOnUiThread(() -> dismissProgress());
                        // ret 0 means the receipt printed. Counter S0 is advanced and the
                        // pending-print flag is cleared only in this case, so a failed print
                        // leaves the flag set.
                        if (ret == 0) {
                            CounterUtils.incrementS0();
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                            PersistenceFlags.setReversalPrintNeeded(false);
                            Bundle result = new Bundle();
                            result.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
                            result.putString(TypeFaceActivity.KEY_TRACK2, track2);
                            result.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            result.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, chargeType);
                            // The bundle carries the original charge reply in pnaMessage, not the
                            // reversal reply, because this callback never reassigns pnaMessage.
                            result.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
                            Navigator.navigateToResult(ChargeActivity.this, result);
                        } else {
                            runOnUiThread(() -> showReversalNotPrinted());
                        }
                    }

                    private static void dismissProgress() {
                        ProgressDialogManager.getInstance().dismiss();
                    }

                    private void showReversalNotPrinted() {
                        showReversalNotPrintedDialog();
                    }
                });
            } else {
                runOnUiThread(() -> showReversalNotPrinted());
            }
        }

        private void showResidPrinting() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(ChargeActivity.this, getString(R.string.in_print_resid), false);
        }

        // Also dismisses the printing progress dialog, since no print callback runs on this path
        // to do it.
        private void showReversalNotPrinted() {
            showReversalNotPrintedDialog();
            ProgressDialogManager.getInstance().dismiss();
        }

        // Prints and navigates exactly as onGetData does. ReversalNeeded stays true here because
        // no reply confirmed the reversal.
        @Override
        public void onGetError(Exception e, String message) {
            runOnUiThread(() -> showResidPrintingOnError());
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int ret) {
                        runOnUiThread(() -> dismissProgress());
                        if (ret == 0) {
                            CounterUtils.incrementS0();
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                            PersistenceFlags.setReversalPrintNeeded(false);
                            Bundle result = new Bundle();
                            result.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
                            result.putString(TypeFaceActivity.KEY_TRACK2, track2);
                            result.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            result.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, chargeType);
                            result.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
                            Navigator.navigateToResult(ChargeActivity.this, result);
                        } else {
                            runOnUiThread(() -> showReversalNotPrinted());
                        }
                    }

                    private void showReversalNotPrinted() {
                        showReversalNotPrintedDialog();
                    }

                    private static void dismissProgress() {
                        ProgressDialogManager.getInstance().dismiss();
                    }
                });
            } else {
                runOnUiThread(() -> showReversalNotPrintedOnError());
            }
        }

        private void showResidPrintingOnError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(ChargeActivity.this, getString(R.string.in_print_resid), false);
        }

        private void showReversalNotPrintedOnError() {
            showReversalNotPrintedDialog();
            ProgressDialogManager.getInstance().dismiss();
        }
    };

    /**
     * Retry button of the printer-error dialog. It closes the dialog, arms a 90-second fallback to
     * the home screen, and then prints the success receipt again.
     */
    private final View.OnClickListener printWaitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(() -> dismissDialogAndProgress());
            postDelay();
            doPrintWhenSuccess();
        }

        private void dismissDialogAndProgress() {
            dialog.dismiss();
            ProgressDialogManager.getInstance().dismiss();
        }
    };
    /**
     * Close button, offered only for top-ups. It gives up on reprinting and reports the
     * transaction as successful anyway.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(() -> dismissCancel());
            finishWithSuccess();
        }

        private void dismissCancel() {
            // The progress dismissal is skipped once the activity is finishing, but the dialog
            // itself is still dismissed.
            if (!isFinishing()) {
                ProgressDialogManager.getInstance().dismiss();
            }
            dialog.dismiss();
        }
    };

    private void onPhoneEditorAction(View view) {
        hideKeyBoard();
    }

    private void onPhoneFocusChanged(View view) {
        SoundPlayer.play(Application.getAppContext(), R.raw.s_mobile_no);
    }

    private void onNotConnectedConfirm(View view) {
        dialog.dismiss();
    }

    private void onPrinterErrorConfirm(View view) {
        dialog.dismiss();
    }

    private void onAmountInputConfirm(View view) {
        dialog.dismiss();
    }

    private void onPinInputConfirm(View view) {
        dialog.dismiss();
    }

    /**
     * Rebuilds amountPicker for the newly selected operator index. The code-charge picker uses the
     * same logic under a separate handler name.
     */
    private void onOperatorChanged(View view, int newState) {
        updateAmountPicker(newState);
    }

    private void onCodeOperatorChanged(View view, int newState) {
        updateAmountPicker(newState);
    }

    /**
     * After a no-response failure, confirming leaves the charge screen for the main menu instead
     * of allowing another try.
     */
    private void onNotResponseConfirm(View view) {
        dialog.dismiss();
        Navigator.navigateToMainMenu(this, null);
    }

    /**
     * Posted by postDelay 90000 ms after a printer retry. It moves to the home screen unless a
     * later retry or onDestroy has already removed it.
     */
    private void onPostDelayTimeout() {
        Navigator.navigateToHome(this);
    }

    /**
     * Lets the user continue to the reversal result even though the reversal receipt did not
     * print. The bundle matches the one built after a successful reversal print.
     */
    private void onReversalConfirm(View view) {
        dialog.dismiss();
        Bundle result = new Bundle();
        result.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        result.putString(TypeFaceActivity.KEY_TRACK2, track2);
        result.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        result.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, chargeType);
        result.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
        Navigator.navigateToResult(this, result);
    }

    /**
     * Fills amountPicker from AmountRanges. Index 1 uses mtnAmounts, index 2 uses mciAmounts, and
     * index 0 or any other index uses the list for the current chargeType. Each amount becomes a
     * formatted Persian-digit label in newValues and a raw string in operatorTypes; for example,
     * 20000 yields a grouped label and "20000".
     */
    private void updateAmountPicker(int value) {
        Logger.logInfo(this, "index is : " + value);
        // Sets the different values for the charge amount picker
        Integer[] amounts = AmountRanges.amountsFor(chargeType);

        if (value == 0) {
            amounts = AmountRanges.amountsFor(chargeType);
        } else if (value == 1) {
            amounts = AmountRanges.mtnAmounts();
        } else if (value == 2) {
            amounts = AmountRanges.mciAmounts();
        }
        Logger.logInfo(this, "" + amounts.length);
        newValues = new String[amounts.length];
        Logger.logInfo(this, "" + newValues.length);
        operatorTypes = new String[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            Logger.logInfo(this, "" + amounts[i].toString());
            Logger.logInfo(this, "" + FormatUtils.toPersianDigits(FormatUtils.formatAmount(amounts[i].toString())));
            newValues[i] = FormatUtils.toPersianDigits(FormatUtils.formatAmount(amounts[i].toString()));
            Logger.logInfo(this, "" + newValues[i]);
            operatorTypes[i] = amounts[i].toString();
        }
        // Displayed values are cleared before the range changes, so the picker never pairs the old
        // label array with the new bounds. The new labels are then installed and the selection
        // reset to the first amount.
        amountPicker.setDisplayedValues(null);
        amountPicker.setMaxValue(newValues.length - 1);
        amountPicker.setMinValue(0);
        amountPicker.setDisplayedValues(newValues);
        amountPicker.setValue(0);
    }

    private void showReversalNotPrintedDialog() {
        dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_check_printer), -1, getString(R.string.confirm), view -> onReversalConfirm(view), false);
        dialog.show();
    }

    /**
     * Code charges get a single retry button and cannot leave without printing. Top-ups also get a
     * close button bound to cancelListener. The isFinishing check guards only the code branch.
     */
    private void showPrinterErrorDialog() {
        if (chargeType == TypeFaceActivity.CHARGE_TYPE_CODE) {
            if (isFinishing()) {
                return;
            }
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer), -1, printWaitListener, false);
        } else {
            dialog = DialogFactory.createConfirmCloseDialog(this, getString(R.string.please_check_printer), -1, printWaitListener, cancelListener, false);
        }
        dialog.show();
    }

    /*this method makes sure that a dialog window has been dismissed*/
    private void checkDialogState() {
        // Dismisses a visible dialog before the field is overwritten. Once the field is
        // overwritten the old reference is lost and that dialog could no longer be closed from
        // here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showNotResponseDialog() {
        dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_response_from_server), -1, getString(R.string.confirm), view -> onNotResponseConfirm(view), false);
        dialog.show();
    }

    /**
     * Prints the success receipt for the current chargeType, and prints nothing for any other
     * type. On success it advances the direct or pin charge print count, plays the receipt sound and finishes with a
     * success result; code charges also clear the pending transaction-print flag. A failed print
     * opens the printer-error dialog, whose retry button calls this method again.
     */
    private void doPrintWhenSuccess() {
        if (chargeType == TypeFaceActivity.CHARGE_TYPE_TOPUP) {
            runOnUiThread(() -> showPrintingDialogForTopup());
            // ACTIVITY_CHARGE matches activityType, which this screen sets to 1003 in both its
            // initializer and onCreate.
            ReceiptPrinter.getInstance().printTransactionAmount(true, true, pnaMessage, ACTIVITY_CHARGE, track2, null, null, null, chargeSerial, chargeCode, phoneNumber, null, operatorPicker.getValue(), false, new IntCallback() {
                @Override
                public void onResult(int ret) {
                    runOnUiThread(() -> dismissProgress());
                    if (ret == 0) {
                        CounterUtils.incrementDirectChargePrintCount();
                        SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                        finishWithSuccess();
                    } else {
                        showCheckPrinterDialog();
                    }
                }

                private static void dismissProgress() {
                    ProgressDialogManager.getInstance().dismiss();
                }
            });
        } else if (chargeType == TypeFaceActivity.CHARGE_TYPE_CODE) {
            runOnUiThread(() -> showPrintingDialogForCode());
            ReceiptPrinter.getInstance().printTransactionAmount(true, true, pnaMessage, ACTIVITY_CHARGE, track2, null, null, null, chargeSerial, chargeCode, phoneNumber, null, operatorPicker.getValue(), false, new IntCallback() {
                @Override
                public void onResult(int ret) {
                    runOnUiThread(() -> dismissProgress());
                    if (ret == 0) {
                        CounterUtils.incrementPinChargePrintCount();
                        PersistenceFlags.setTransactionPrintNeeded(false);
                        SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                        finishWithSuccess();
                    } else {
                        showCheckPrinterDialog();
                    }
                }

                private static void dismissProgress() {
                    ProgressDialogManager.getInstance().dismiss();
                }
            });
        }
    }

    /**
     * Shows the reversal progress message and builds a ReversalClient on a background task. The
     * client reports back through reversalCallback, not through this activity.
     */
    private void doReversal() {
        runOnUiThread(() -> showReversalProgress());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Initializing reversal and awaiting for the result
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * A no-argument Handler binds to the calling thread's looper, which is the UI thread when
     * called from printWaitListener. 90000L is 90 seconds. Each call clears the earlier
     * timeoutHandler's pending callback and replaces it with a new one.
     */
    private void postDelay() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(() -> onPostDelayTimeout(), 90000L);
    }

    private void showReversalProgress() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
    }

    private void showPrintingProgress() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private void showPrintingDialogForCode() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private void showPrintingDialogForTopup() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    /**
     * Shared success step for both charge types. It increments the stored transaction count, shows
     * the advice progress message and sends the advice; printCallback clears the advice flag and
     * moves on to printing.
     */
    private void doWhenSuccess() {
        long tranCount = AppPreferences.getInstance().getTransactionCount();
        tranCount++;
        AppPreferences.getInstance().setTransactionCount(tranCount);
        runOnUiThread(() -> showAdviceProgress());
        new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                pnaMessage.getAmount(), pnaMessage.getRrn(), pnaMessage.getStan(), TypeFaceActivity.TRANSACTION_CHARGE, printCallback);
    }

    /**
     * Used when the reply code is one that CardUtils.isRetryResponse accepts. It raises the
     * reversal and reversal-print flags first, records the last transaction through
     * TransactionQueries with "R" and "199", and then starts the reversal. Because the flags are
     * raised before doReversal, they are already set if the reversal never completes.
     */
    private void startReversalFlow() {
        runOnUiThread(() -> dismissProgressAfterReversal());
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "R", "199", null, null);
        doReversal();
    }

    private static void dismissProgressForCode() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showReversalProgressOnCodeFailure() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
    }

    private static void dismissProgressForTopup() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private static void dismissProgressOnError() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private static void dismissProgressAfterReversal() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Ends a declined charge that needs no reversal. It builds a result marked as a failed,
     * non-reversal transaction, clears both reversal flags, and records the last transaction with
     * "S" and the reply's code. Top-ups store the phone number under the serial key, while code
     * charges store the serial and the code.
     */
    private void finishWithPrintResult() {
        Bundle result = new Bundle();
        result.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
        result.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
        result.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        result.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
        result.putString(TypeFaceActivity.KEY_TRACK2, track2);
        result.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, chargeType);
        if (chargeType == TypeFaceActivity.CHARGE_TYPE_TOPUP) {
            result.putString(KEY_PHONE_NO, phoneNumber);
        } else {
            result.putString(KEY_CHARGE_SERIAL, chargeSerial);
            result.putString(KEY_CHARGE_CODE, chargeCode);
        }
        result.putInt(KEY_OPERATOR_TYPE, operatorPicker.getValue());
        PersistenceFlags.setReversalNeeded(false);
        PersistenceFlags.setReversalPrintNeeded(false);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "S", pnaMessage.getResponseCode(), null, null);
        // Do print
        if (pnaMessage.getResponseCode().equals("99")) {
            logOnRequest(result);
            return;
        }
        runOnUiThread(() -> showPrintingProgress());
        // The result screen is shown whether or not the print succeeds; counter X advances only
        // when ret is 0.
        ReceiptPrinter.getInstance().printTransactionAmount(false, true, pnaMessage, ACTIVITY_CHARGE, track2, null, null, null, chargeSerial, chargeCode, phoneNumber, null, operatorPicker.getValue(), false, new IntCallback() {
            @Override
            public void onResult(int ret) {
                runOnUiThread(() -> dismissProgress());
                if (ret == 0) {
                    CounterUtils.incrementX();
                    SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                }
                Navigator.navigateToResult(ChargeActivity.this, result);
            }

            private static void dismissProgress() {
                ProgressDialogManager.getInstance().dismiss();
            }
        });
    }

    /**
     * Uses the same bundle layout as finishWithPrintResult, but with transaction status true and
     * without any flag or database changes. It runs after the success receipt prints or when the
     * user closes the printer-error dialog.
     */
    private void finishWithSuccess() {
        Bundle result = new Bundle();
        result.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
        result.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
        result.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        result.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
        result.putString(TypeFaceActivity.KEY_TRACK2, track2);
        result.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, chargeType);
        if (chargeType == TypeFaceActivity.CHARGE_TYPE_TOPUP) {
            result.putString(KEY_PHONE_NO, phoneNumber);
        } else {
            result.putString(KEY_CHARGE_SERIAL, chargeSerial);
            result.putString(KEY_CHARGE_CODE, chargeCode);
        }
        result.putInt(KEY_OPERATOR_TYPE, operatorPicker.getValue());
        Navigator.navigateToResult(this, result);
    }

    /**
     * Returns the raw amount digits. In list mode they come from operatorTypes at amountPicker's
     * index; in free-entry mode they come from the edit text in Latin digits with commas removed. For code charges
     * amountTypePicker is never configured, so its value stays 0 and the list path is used.
     */
    private String getAmountText() {
        if (amountTypePicker.getValue() == 0) {
            return operatorTypes[amountPicker.getValue()];
        } else {
            return FormatUtils.toEnglishDigits(amountEditText.getText().toString()).replaceAll(",", "");
        }
    }


    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_charge);
        setToolBarTitle(getString(R.string.main_menu_charge));
        initBackButton(mToolbar);
    }


    /**
     * Wires the form for the current chargeType. It starts the screen timeout, attaches the
     * formatting watchers, configures the pickers, and hides the confirm button so that submission
     * goes through the PIN field.
     */
    private void initUi() {
        resetTimeout();
        phoneEditText = (EditText) findViewById(R.id.et_1);
        pinEditText = (EditText) findViewById(R.id.et_3);
        amountEditText = (EditText) findViewById(R.id.et_7);
        EditTextSetup.configure(phoneEditText, false, new SeparatedTextWatcher(phoneEditText));
        EditTextSetup.configure(amountEditText, true, amountTextWatcher);

        // Pressing Enter in the amount field acts like tapping the PIN field and starts
        // submission.
        amountEditText.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_ENTER) {
                pinEditText.callOnClick();
                return true;
            }
            return false;
        });

        final TextView labelOperator = (TextView) findViewById(R.id.label0),
                label1 = (TextView) findViewById(R.id.label1),
                label2 = (TextView) findViewById(R.id.label2),
                label3 = (TextView) findViewById(R.id.label3),
                label4 = (TextView) findViewById(R.id.label4),
                label5 = (TextView) findViewById(R.id.label5),
                label6 = (TextView) findViewById(R.id.label6),
                label7 = (TextView) findViewById(R.id.label7);
        final ImageView icon1 = (ImageView) findViewById(R.id.icon1),
                icon3 = (ImageView) findViewById(R.id.icon3);
        operatorPicker = (NumberPicker) findViewById(R.id.np0);
        amountPicker = (NumberPicker) findViewById(R.id.np2);
        amountTypePicker = (NumberPicker) findViewById(R.id.np6);
        final RelativeLayout box4 = (RelativeLayout) findViewById(R.id.box4),
                box1 = (RelativeLayout) findViewById(R.id.box1),
                box2 = (RelativeLayout) findViewById(R.id.box2),
                box5 = (RelativeLayout) findViewById(R.id.box5),
                box6 = (RelativeLayout) findViewById(R.id.box6),
                box7 = (RelativeLayout) findViewById(R.id.box7);
        final Button btn = (Button) findViewById(R.id.confirm_btn);

        // Must run before the branches below, because they size amountPicker from newValues.
        updateAmountPicker(0);

        //Change GUI labels based on ChargeType choosed
        if (chargeType == TypeFaceActivity.CHARGE_TYPE_TOPUP) {
            label1.setText(getString(R.string.please_insert_phone_no));
            label2.setText(getString(R.string.amount_lable));
            label3.setText(getString(R.string.pin_label));
            labelOperator.setText(getString(R.string.select_operator_label));
            icon1.setImageResource(R.drawable.ic_phone_no_icon);
            icon3.setImageResource(R.drawable.ic_key);

            box4.setVisibility(View.GONE);
            label4.setVisibility(View.GONE);

            label6.setVisibility(View.VISIBLE);
            box5.setVisibility(View.GONE);
            label5.setVisibility(View.GONE);
            box6.setVisibility(View.VISIBLE);

            // The PIN field takes numeric password input, but it is made non-focusable below. It
            // therefore acts as a button that launches SubmitClickListener rather than as a text
            // box.
            pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);


            operatorPicker.setVisibility(View.VISIBLE);
            // Offers three operators, indices 0 to 2. The displayed name list must have at least
            // three entries, or setDisplayedValues rejects it.
            operatorPicker.setMaxValue(2);
            operatorPicker.setMinValue(0);
            operatorPicker.setDisplayedValues(PosChecks.getOperatorNames().toArray(new String[PosChecks.getOperatorNames().size()]));
            operatorPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onOperatorChanged(picker, newVal));
            amountPicker.setMaxValue(newValues.length - 1);
            amountPicker.setMinValue(0);
            amountPicker.setDisplayedValues(newValues);
            amountTypePicker.setMaxValue(1);
            amountTypePicker.setMinValue(0);
            amountTypePicker.setDisplayedValues(operatorLabels);
            label7.setVisibility(View.GONE);
            box7.setVisibility(View.GONE);
            // newIndex is the new index. 0 shows the list box2 with label2, and 1 shows the free-entry
            // box7 with label7.
            amountTypePicker.setOnValueChangedListener((picker, oldIndex, newIndex) -> {
                hideKeyBoard();
                if (newIndex == 0) {
                    box7.setVisibility(View.GONE);
                    box2.setVisibility(View.VISIBLE);

                    label2.setVisibility(View.VISIBLE);
                    label7.setVisibility(View.GONE);
                } else {
                    label2.setVisibility(View.GONE);
                    box7.setVisibility(View.VISIBLE);
                    box2.setVisibility(View.GONE);

                    label7.setVisibility(View.VISIBLE);
                }
            });
            pinEditText.setOnClickListener(new SubmitClickListener());

            pinEditText.setFocusable(false);
            pinEditText.setFocusableInTouchMode(false);

            //On done button pressed
            phoneEditText.setOnEditorActionListener((view, i, keyEvent) -> {
                onPhoneEditorAction(view);
                return true;
            });
        } else if (chargeType == TypeFaceActivity.CHARGE_TYPE_CODE) {
            label1.setText(getString(R.string.select_operator_label));
            label2.setText(getString(R.string.amount_lable));
            label3.setText(getString(R.string.pin_label));
            labelOperator.setText(getString(R.string.select_operator_label));
            icon1.setImageResource(R.drawable.ic_phone_no_icon);
            icon3.setImageResource(R.drawable.ic_key);

            box4.setVisibility(View.GONE);
            label4.setVisibility(View.GONE);

            box5.setVisibility(View.GONE);
            label5.setVisibility(View.GONE);


            box1.setVisibility(View.GONE);
            label1.setVisibility(View.GONE);

            pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pinEditText.setOnClickListener(new SubmitClickListener());
            pinEditText.setFocusable(false);
            pinEditText.setFocusableInTouchMode(false);


            // Index 3 maps to "16" in getOperatorCode. In updateAmountPicker it falls back to the
            // chargeType amount list.
            operatorPicker.setMaxValue(3);
            operatorPicker.setMinValue(0);
            operatorPicker.setDisplayedValues(PosChecks.getOperatorNames().toArray(new String[PosChecks.getOperatorNames().size()]));
            operatorPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onCodeOperatorChanged(picker, newVal));
            amountPicker.setDisplayedValues(newValues);
            amountPicker.setMaxValue(newValues.length - 1);
            amountPicker.setMinValue(0);
        }
        btn.setText(R.string.main_menu_purchase);
        btn.setVisibility(View.GONE);

        SoundPlayer.play(Application.getAppContext(), R.raw.s_operator_selection);

        // Plays the phone-number prompt sound every time the phone field gains focus.
        phoneEditText.setOnFocusChangeListener((view, b) -> {
            if (b) {
                onPhoneFocusChanged(view);
            }
        });

        initToolbar();
    }


    /**
     * track2 and chargeType are read from the intent before initUi, because initUi branches on
     * chargeType. closePad here is paired with initPad in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        Application.setServiceRunning(true);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            activityType = ACTIVITY_CHARGE;
            track2 = getIntent().getStringExtra(KEY_TRACK2);
            chargeType = getIntent().getExtras().getInt(KEY_CHARGE_TYPE);
        }
        requestHelper = new PinController(this);
        requestHelper.closePad();
        initUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reverses the closePad call from onCreate and cancels any pending 90-second home
        // navigation on the latest timeoutHandler.
        requestHelper.initPad();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Handles the charge reply. Both reversal flags are raised first, so an interruption during
     * handling leaves a reversal pending. A "00" reply clears them, raises the advice flag,
     * records the reply's date and time, and continues to doWhenSuccess; a code charge whose code
     * can't be read from field 48 is reversed instead. Any other
     * code either starts a reversal, when CardUtils.isRetryResponse accepts it, or ends with a
     * failure receipt.
     */
    @Override
    public void onGetData(Transaction message) {
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        pnaMessage = message;
        // Field 48 is parsed up front, but only the code branch reads the result, to take the
        // charge serial and the encrypted charge code.
        MerchantData merchantData = SipaMessageBuilder.parseTlvFields(message.getField48());
        if (chargeType != TypeFaceActivity.CHARGE_TYPE_CODE) {
            runOnUiThread(() -> dismissProgressForTopup());
            if (message.getResponseCode().equalsIgnoreCase("00")) {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                PersistenceFlags.setAdviceNeeded(true);
                TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "S", pnaMessage.getResponseCode(), pnaMessage.getDate(), pnaMessage.getTime());
                SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep_double);
                doWhenSuccess();
            } else {
                SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep);
                if (CardUtils.isRetryResponse(pnaMessage.getResponseCode())) {
                    startReversalFlow();
                } else {
                    finishWithPrintResult();
                }
            }
        } else {
            if (message.getResponseCode().equalsIgnoreCase("00")) {
                if (merchantData != null) {
                    Logger.logInfo("", "serial charge is : " + merchantData.serialNumber);
                    Logger.logInfo("", "charge code is : " + merchantData.chargeCode);
                    chargeSerial = merchantData.serialNumber;
                }
                Logger.logInfo("", "field 48 is : " + pnaMessage.getField48());
                try {
                    // The charge code is decrypted with the DP key from AppPreferences and then
                    // read by FormatUtils.toReadable. Any exception leaves chargeCode empty, and
                    // the charge is reversed below.
                    chargeCode = app.bankcard.FormatUtils.toReadable(DesDecryptor.decrypt(merchantData.chargeCode, AppPreferences.getInstance().getDpKey()));
                } catch (Exception e) {
                    chargeCode = "";
                    e.printStackTrace();
                }
            }
            runOnUiThread(() -> dismissProgressForCode());

            if (message.getResponseCode().equalsIgnoreCase("00") && chargeCode.isEmpty()) {
                startReversalFlow();
            } else if (message.getResponseCode().equalsIgnoreCase("00")) {
                // The pending transaction-print flag raised here is cleared in doPrintWhenSuccess
                // once the code receipt prints.
                PersistenceFlags.setTransactionPrintNeeded(true);
                PersistenceFlags.setReversalPrintNeeded(false);
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setAdviceNeeded(true);
                TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "S", pnaMessage.getResponseCode(), message.getDate(), message.getTime());
                SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep_double);
                doWhenSuccess();
            } else {
                SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep);
                if (CardUtils.isRetryResponse(pnaMessage.getResponseCode())) {
                    startReversalFlow();
                } else {
                    finishWithPrintResult();
                }
            }
        }
    }

    /**
     * Handles a failed charge request. ResponseTimeoutException and InvalidMessageException lead to a
     * reversal, recorded with "R" and "199" as in startReversalFlow. Any other exception shows a
     * dialog without a reversal: ConnectException and ConnectionException get the not-connected
     * message, and everything else gets the no-response message. Both dialogs go to the main menu
     * on confirm.
     */
    @Override
    public void onGetError(Exception e, String message) {
        runOnUiThread(() -> dismissProgressOnError());
        SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep);
        if (!(e instanceof ResponseTimeoutException) && !(e instanceof InvalidMessageException)) {
            runOnUiThread(
                    (e instanceof ConnectException || e instanceof ConnectionException) ?
                            () -> {
                                dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, getString(R.string.not_connect_to_server), -1, getString(R.string.confirm), view -> {
                                    dialog.dismiss();
                                    Navigator.navigateToMainMenu(ChargeActivity.this, null);
                                }, false);
                                dialog.show();
                            } :
                            () -> showNotResponseDialog()
            );
            return;
        }
        runOnUiThread(() -> showReversalProgressOnCodeFailure());
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "R", "199", null, null);
        // The same background reversal as doReversal, with reversalCallback receiving the outcome.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Initializing reversal and awaiting for the result
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Operator index 0 to 3. It selects the operator code, the amount list and the min/max checks.
     */
    int getOperatorType() {
        return operatorPicker.getValue();
    }

    // Called once the PIN has been entered

    public void OnConfirm(View v) {
        // Called from the PIN callback with a null view after pin is stored, and goes straight on
        // to startChargeTransaction.
        Bundle charge = new Bundle();
        charge.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        charge.putInt(KEY_CHARGE_TYPE, chargeType);
        startChargeTransaction();
    }

    /**
     * Runs the final checks before sending: network, printer state, amount and PIN, in that order.
     * Each failure shows a dialog and re-enables the PIN field with a fresh SubmitClickListener,
     * undoing the lock taken when submission began. When all pass, the timeout is removed, a
     * progress dialog is shown, and ChargeRequest is built on a background task with this activity
     * as its callback.
     */
    private void startChargeTransaction() {
        String operatorCode = getOperatorCode();
        Bundle chrg = new Bundle();
        chrg.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        chrg.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, barcodeType);
        if (!NetworkUtils.isNetworkAvailable(Application.getAppContext())) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), view -> onNotConnectedConfirm(view), true);
            dialog.show();
            pinEditText.setClickable(true);
            pinEditText.setEnabled(true);
            pinEditText.setOnClickListener(new SubmitClickListener());

            return;
        }
        int status = ReceiptPrinter.getInstance().getPrintState();
        Logger.logDebug(this, "Print Res is : " + status);

        // The printer state is read again here. Only a value of 0 lets the charge continue, and
        // status supplies the message text.
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            dialog = DialogFactory.createConfirmTextDialog(this, ReceiptPrinter.getInstance().getStatusMessage(status), -1, getString(R.string.confirm), view -> onPrinterErrorConfirm(view), true);
            dialog.show();
            pinEditText.setClickable(true);
            pinEditText.setEnabled(true);
            pinEditText.setOnClickListener(new SubmitClickListener());

            return;
        }
        if (!InputValidator.isValidAmount(amount)) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.amount_input_message), -1, getString(R.string.confirm), view -> onAmountInputConfirm(view), true);
            dialog.show();
            pinEditText.setClickable(true);
            pinEditText.setEnabled(true);
            pinEditText.setOnClickListener(new SubmitClickListener());

            return;
        }
        if (!InputValidator.isValidPin(pin)) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.pin_input_message), -1, getString(R.string.confirm), view -> onPinInputConfirm(view), true);
            dialog.show();
            pinEditText.setClickable(true);
            pinEditText.setEnabled(true);
            pinEditText.setOnClickListener(new SubmitClickListener());

            return;
        }
        removeTimeout();
        ProgressDialogManager.getInstance().show(ChargeActivity.this, getString(R.string.in_charge_transaction), false);
        // ChargeRequest receives amount, not the picker text. For list top-ups with operator index
        // 0, it therefore carries the increased figure computed in SubmitClickListener.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Initializing charge request and awaiting for the result
                new ChargeRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), amount, pin, track2, operatorCode, phoneNumber, ChargeActivity.this);
                return null;
            }
        }.execute();
    }

    /**
     * Maps the operatorPicker index to the code sent with the request: 0 to "11", 1 to "12", 2 to
     * "17" and 3 to "16". Any other index keeps "11".
     */
    private String getOperatorCode() {
        String operatorCode = "11";
        if (operatorPicker.getValue() == 0) {
            operatorCode = "11";
        } else if (operatorPicker.getValue() == 1) {
            operatorCode = "12";
        } else if (operatorPicker.getValue() == 2) {
            operatorCode = "17";
        } else if (operatorPicker.getValue() == 3) {
            operatorCode = "16";
        }
        return operatorCode;
    }

    private void showCheckPrinterDialog() {
        runOnUiThread(() -> showPrinterErrorDialog());
    }

    /**
     * Starts a submission when the PIN field is tapped. It first locks the field and removes its
     * listener so that a second tap cannot start another submission, and every early return
     * restores the field with a new listener. When validation passes it asks PinController for the
     * PIN, and the PIN callback stores it and calls OnConfirm.
     */
    private class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pinEditText.setClickable(false);
            pinEditText.setEnabled(false);
            pinEditText.setOnClickListener(null);

            if (chargeType == TypeFaceActivity.CHARGE_TYPE_TOPUP) {
                // Phone digits are converted to Western form before validation. This converted
                // value is also what ChargeRequest and the receipt receive.
                phoneNumber = FormatUtils.toEnglishDigits(phoneEditText.getText().toString());

                if (!InputValidator.isValidPhone(phoneNumber)) {
                    checkDialogState();
                    dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, getString(R.string.please_insert_phone_no), -1, getString(R.string.confirm), view -> onPhoneRequiredConfirm(view), true);
                    dialog.show();
                    pinEditText.setClickable(true);
                    pinEditText.setEnabled(true);
                    pinEditText.setOnClickListener(new SubmitClickListener());

                    return;
                }

                if (amountTypePicker.getValue() == 1 && amountEditText.getText().toString().isEmpty()) {
                    dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, getString(R.string.insert_correct_charge_amount), -1, getString(R.string.confirm), view -> onAmountBlankConfirm(view), true);
                    dialog.show();
                    pinEditText.setClickable(true);
                    pinEditText.setEnabled(true);
                    pinEditText.setOnClickListener(new SubmitClickListener());

                    return;
                }

                // Free-entry amounts below 10000 are rejected here, before the operator-specific
                // limits further down are checked.
                if (amountTypePicker.getValue() == 1 && Integer.parseInt(amountEditText.getText().toString().replaceAll(",", "")) < 10000) {
                    dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, getString(R.string.insert_correct_charge_amount), -1, getString(R.string.confirm), view -> onAmountTooLowConfirm(view), true);
                    dialog.show();
                    pinEditText.setClickable(true);
                    pinEditText.setEnabled(true);
                    pinEditText.setOnClickListener(new SubmitClickListener());

                    return;
                }
            }
            if (chargeType == TypeFaceActivity.CHARGE_TYPE_TOPUP) {
                // For operator index 0, amount adds (value / 100) * 10 using integer division. For
                // example, 12345 becomes 12345 + 123 * 10 = 13575, and 20000 becomes 22000. Other
                // top-up operators and all code charges send the amount unchanged.
                if (getOperatorType() == 0) {
                    amount = "" + (Integer.parseInt(getAmountText()) + (Integer.parseInt(getAmountText()) / 100) * 10);
                } else {
                    amount = getAmountText();
                }
            } else if (chargeType == TypeFaceActivity.CHARGE_TYPE_CODE) {
                amount = getAmountText();
            }
            if (!InputValidator.isValidAmount(amount)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, getString(R.string.amount_input_message), -1, getString(R.string.confirm), view -> onAmountMissingConfirm(view), true);
                dialog.show();
                pinEditText.setClickable(true);
                pinEditText.setEnabled(true);
                pinEditText.setOnClickListener(new SubmitClickListener());

                return;
            }

            //Checks if charge amount is between correct min and max amounts
            if (getOperatorType() == 0) {
                if (Integer.parseInt(getAmountText()) > AmountRanges.mtnMax) {
                    checkDialogState();
                    dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, FormatUtils.toPersianDigits(getString(R.string.mtn_max_amount_error, FormatUtils.formatAmount(AmountRanges.mtnMax.toString()))), -1, getString(R.string.confirm), view -> onMtnMaxConfirm(view), true);
                    dialog.show();
                    pinEditText.setClickable(true);
                    pinEditText.setEnabled(true);
                    pinEditText.setOnClickListener(new SubmitClickListener());

                    return;
                } else if (Integer.parseInt(amount) < AmountRanges.mtnMin) {
                    checkDialogState();
                    dialog =
                            DialogFactory.createConfirmTextDialog(ChargeActivity.this, FormatUtils.toPersianDigits(getString(R.string.mtn_min_amount_error, FormatUtils.formatAmount(AmountRanges.mtnMin.toString()))), -1, getString(R.string.confirm), view -> onMtnMinConfirm(view), true);
                    dialog.show();
                    pinEditText.setClickable(true);
                    pinEditText.setEnabled(true);
                    pinEditText.setOnClickListener(new SubmitClickListener());

                    return;
                }
            } else if (getOperatorType() == 1) {
                if (Integer.parseInt(getAmountText()) > AmountRanges.mciMax) {
                    checkDialogState();
                    dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, FormatUtils.toPersianDigits(getString(R.string.mci_max_amount_error, FormatUtils.formatAmount(AmountRanges.mciMax.toString()))), -1, getString(R.string.confirm), view -> onMciMaxConfirm(view), true);
                    dialog.show();
                    pinEditText.setClickable(true);
                    pinEditText.setEnabled(true);
                    pinEditText.setOnClickListener(new SubmitClickListener());

                    return;
                } else if (Integer.parseInt(amount) < AmountRanges.mciMin) {
                    checkDialogState();
                    dialog = DialogFactory.createConfirmTextDialog(ChargeActivity.this, FormatUtils.toPersianDigits(getString(R.string.mci_min_amount_error, FormatUtils.formatAmount(AmountRanges.mciMin.toString()))), -1, getString(R.string.confirm), view -> onMciMinConfirm(view), true);
                    dialog.show();
                    pinEditText.setClickable(true);
                    pinEditText.setEnabled(true);
                    pinEditText.setOnClickListener(new SubmitClickListener());

                    return;
                }
            }
            // Restarts the timeout before the PIN prompt and passes the pad track2 and the final
            // amount. The PIN callback stores pin on the activity before calling OnConfirm, which
            // then reads it in startChargeTransaction.
            resetTimeout();
            requestHelper.requestPin(track2, pin -> {
                ChargeActivity.this.pin = pin;
                OnHideKeyboard(pinEditText);
                OnConfirm(null);
            }, amount);
        }

        /**
         * Each of these confirm handlers only closes the dialog, because the PIN field was already
         * re-enabled before the dialog was shown.
         */
        private void onPhoneRequiredConfirm(View view) {
            dialog.dismiss();
        }

        private void onAmountBlankConfirm(View view) {
            dialog.dismiss();
        }

        private void onAmountTooLowConfirm(View view) {
            dialog.dismiss();
        }

        private void onAmountMissingConfirm(View view) {
            dialog.dismiss();
        }

        private void onMtnMaxConfirm(View view) {
            dialog.dismiss();
        }

        private void onMtnMinConfirm(View view) {
            dialog.dismiss();
        }

        private void onMciMaxConfirm(View view) {
            dialog.dismiss();
        }

        private void onMciMinConfirm(View view) {
            dialog.dismiss();
        }
    }
}
