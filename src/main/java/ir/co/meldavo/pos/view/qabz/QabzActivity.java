/*
 * Runs one bill payment on a card terminal. The bill and payment ids are either typed or taken
 * from a 26-character barcode in the launching intent. The amount is derived from the payment id
 * or fetched by a bill query, and the PIN is read through PinController before a purchase is sent
 * in the background. The activity is itself the purchase callback. Approval leads to an advice
 * request and then a receipt print, while retryable codes and malformed responses lead to a
 * reversal with its own receipt. PersistenceFlags record which reversal, advice and print steps
 * are still owed, and each step sets or clears them as it finishes.
 */
package ir.co.meldavo.pos.view.qabz;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.billing.PosChecks;
import callback.TransactionCallback;
import app.util.CounterUtils;
import app.device.PinController;
import dialog.DialogFactory;
import ui.edittext.EditTextSetup;
import exceptions.ConnectionException;
import exceptions.InvalidMessageException;
import exceptions.ResponseTimeoutException;
import ui.format.AmountInputWatcher;
import ui.format.FormatUtils;
import ui.format.SeparatedTextWatcher;
import app.handshake.AdviceRequest;
import app.handshake.PurchaseClient;
import app.handshake.ReversalClient;
import logging.Logger;
import navigation.Navigator;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.ui.ProgressDialogManager;
import sound.SoundPlayer;
import app.transactions.TransactionQueries;
import validation.InputValidator;
import network.NetworkUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;

/**
 * Serves as the TransactionCallback for the purchase request itself. The advice, reversal and bill
 * query requests each report to their own callback field declared below.
 */
public class QabzActivity
        extends AMainTimeoutActivity
        implements TransactionCallback {

    /**
     * Package-private rather than private because QabzInquiryTask and QabzInquiryRetryTask read
     * these two fields directly to build the bill query.
     */
    EditText qabzIdInput,paymentIdInput ;

    private EditText typeInput, pinInput, amountInput;
    private TextView amountLabel, pinLabel;
    private RelativeLayout amountBox, pinBox;
    /**
     * qabzId and amount hold digit-normalised copies of the inputs, with commas stripped from
     * amount, and these copies are what the purchase and receipts use. pin is filled only by the
     * PIN pad callback and is null until then.
     */
    private String qabzId, pin, amount;
    private ScrollView scrollView;
    private PinController pinController;
    private Handler handler;
    /**
     * Filled with Long.parseLong, so leading zeros typed or scanned into the payment id are not
     * kept. Every request, receipt and result bundle rebuilds the string with paymentId + "".
     */
    private long paymentId;
    /**
     * The last purchase response, stored in onGetData. The advice, print, decline and reversal
     * steps all read this field, so none of them may run before a response has arrived.
     */
    private Transaction transaction;
    /**
     * Holds the one confirm dialog most paths show. The dismiss lambdas refer to this field, and
     * checkDialogState closes a still-showing dialog before some paths replace it.
     */
    private Dialog currentDialog;
    /**
     * Stays 1004 unless the intent supplies KEY_ACTIVITY_TYPE. The id and amount checks in
     * pinFieldClickListener and the whole layout set-up in initUi run only for that value.
     */
    private int activityType = ACTIVITY_QABZ;
    /**
     * Card track 2 string from the launching intent. It is handed to the PIN pad, the purchase,
     * the receipts and every result bundle, and the part before '=' is the one logged in masked
     * form.
     */
    private String track2;
    /**
     * Chooses between the typed layout (QABZ_HANDY) and the barcode layout. It stays QABZ_BARCODE
     * when the intent does not set KEY_QABZ_GET_DATA_TYPE.
     */
    private int qabzDataType = TypeFaceActivity.QABZ_BARCODE;
    private FrameLayout buttonBox;


    /**
     * Handles the advice reply sent after an approved purchase. Both the reply branch and the
     * error branch go on to print the success receipt, so a failed advice never holds back the
     * customer's receipt.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {

        @Override
        public void onGetData(final Transaction transaction) {

            runOnUiThread(QabzActivity.this::hideProgress);

            Logger.log(this, "advice response code is:" + transaction.getResponseCode());

            // A pending response code keeps the advice-needed flag set so the advice stays owed.
            // Every other code clears it, and the error branch never clears it.
            if (!CardUtils.isPendingResponse(transaction.getResponseCode()))
                PersistenceFlags.setAdviceNeeded(false);


            runOnUiThread(QabzActivity.this::showAdvicePrinting);

            // Printing starts right after the printing progress is posted. doPrintWhenSuccess
            // wraps its own dialog calls in runOnUiThread.
            QabzActivity.this.doPrintWhenSuccess();

        }

        @Override
        public void onGetError(Exception e, String errorMessage) {

            Logger.log(this, "advice error message :" + errorMessage);

            // The progress is swapped for a printing progress and the same receipt print runs as
            // on a reply, because the purchase itself was already approved.
            QabzActivity.this.runOnUiThread(QabzActivity.this::hideProgressOnError);
            QabzActivity.this.runOnUiThread(QabzActivity.this::showAdvicePrintingOnError);

            QabzActivity.this.doPrintWhenSuccess();

        }
    };


    /**
     * Handles the reversal reply. Both branches print the same way: when the printer state is 0, a
     * reversal receipt is printed, and a print result of 0 counts the reversal and opens the
     * result screen with KEY_IS_REVERSAL set. Any other printer state or print result shows the
     * check-printer dialog instead.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {

        @Override
        public void onGetData(Transaction transaction) {

            Logger.log(this, "reversal response code is:" + transaction.getResponseCode());

            // As with the advice, only a non-pending response code clears the reversal-needed
            // flag. The error branch leaves it set.
            if (!CardUtils.isPendingResponse(transaction.getResponseCode()))
                PersistenceFlags.setReversalNeeded(false);


            runOnUiThread(QabzActivity.this::showReversalPrinting);

            // 0 is the only printer state this class prints on; validateAndPay applies the same
            // test before paying.
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {

                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int result) {

                        // Dismissed through runOnUiThread, as all dialog work in this class is,
                        // whatever thread reports the print result.
                        runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                        if (result == 0) {
                            PersistenceFlags.setReversalPrintNeeded(false);

                            CounterUtils.incrementReversalCount();
                            // App "Success" sound is played here
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);

                            // The result screen receives the reversal marker plus the payment and
                            // bill ids under "sp" and "sq", the keys every result bundle in this
                            // class uses.
                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            bundle.putString(KEY_PAYMENT_ID, paymentId + "");
                            bundle.putString(KEY_BILL_ID, qabzId);
                            // QabzActivity.this.transaction is the purchase response. The reversal
                            // reply is the method parameter of the same name, which shadows the
                            // field inside this method.
                            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, QabzActivity.this.transaction);
                            Navigator.openResultScreen(QabzActivity.this, bundle);


                        } else
                            showReversalNotPrintedDialog();

                    }
                });
            } else
                showReversalNotPrintedDialog();

        }

        @Override
        public void onGetError(Exception e, String errorMessage) {
            // A reversal error still prints a reversal receipt. Nothing on this path clears the
            // reversal-needed flag, so it stays owed.
            runOnUiThread(QabzActivity.this::showReversalPrintingOnError);

            if (ReceiptPrinter.getInstance().getPrintState() == 0) {

                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int result) {

                        runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                        if (result == 0) {
                            PersistenceFlags.setReversalPrintNeeded(false);

                            CounterUtils.incrementReversalCount();
                            // App "Success" sound is played here
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);

                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            bundle.putString(KEY_PAYMENT_ID, paymentId + "");
                            bundle.putString(KEY_BILL_ID, qabzId);
                            // No parameter shadows the field in this method, so this is the
                            // purchase response, as in the reply branch.
                            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transaction);
                            Navigator.openResultScreen(QabzActivity.this, bundle);


                        } else
                            showReversalNotPrintedDialog();

                    }
                });
            } else
                showReversalNotPrintedDialog();

        }
    };

    /**
     * Tapping the PIN field is what starts a payment. The field is disabled and its listener
     * removed first, so a second tap cannot open a second PIN request; every validation failure
     * re-enables it and reattaches this listener. track2 must be non-null here because it is split
     * for logging.
     */
    View.OnClickListener pinFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            pinInput.setClickable(false);
            pinInput.setEnabled(false);
            pinInput.setOnClickListener(null);

            if (activityType == ACTIVITY_QABZ) {

                // Digits are normalised and commas removed so the validators and later parsing see
                // only plain digits.
                qabzId = FormatUtils.toEnglishDigits(qabzIdInput.getText().toString());
                amount = FormatUtils.toEnglishDigits(amountInput.getText().toString());
                amount = amount.replace(",", "");
                // This local paymentId shadows the long field. The field is only set later, in
                // validateAndPay.
                String paymentId = FormatUtils.toEnglishDigits(paymentIdInput.getText().toString());

                String errorMessage = "";

                // The checks run in a fixed order and the first failure decides the message: bill
                // id format, payment id format, bill id checksum, the match between the two ids,
                // then the amount. For example, a well-formed bill id with a bad checksum reports
                // the bill id message even when the amount is also empty.
                if (!InputValidator.isValidQabzId(qabzId)) {
                    errorMessage = getString(R.string.please_enter_shenase_qabz_correctly);
                } else if (!InputValidator.isValidPaymentId(paymentId)) {
                    errorMessage = getString(R.string.please_enter_shenase_pardakht_correctly);
                } else if (!InputValidator.isQabzIdChecksumValid(qabzId)) {
                    errorMessage = getString(R.string.please_enter_shenase_qabz_correctly);
                } else if (!InputValidator.isValidPaymentMatch(qabzId, paymentId)) {
                    errorMessage = getString(R.string.please_enter_shenase_pardakht_correctly);
                } else if (!InputValidator.isValidAmount(amount)) {
                    errorMessage = getString(R.string.amount_input_message);
                }

                // An empty message means every check passed.
                if (!errorMessage.isEmpty()) {

                    // Closes any dialog that is still showing before currentDialog is overwritten,
                    // since the dismiss lambdas only reach the newest one.
                    checkDialogState();

                    currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                            errorMessage, -1,
                            getString(R.string.confirm), // Label of button 1
                            view -> currentDialog.dismiss(),
                            true);
                    currentDialog.show();

                    // Re-arms the field that was disabled at the top of onClick, so the user can
                    // correct the input and tap again.
                    pinInput.setClickable(true);
                    pinInput.setEnabled(true);
                    pinInput.setOnClickListener(pinFieldClickListener);

                    return;
                }

            }

            // Only the last digits of the card number are logged
            String pan = track2.split("=")[0];
            // A value of four characters or fewer is logged as the mask alone, so none of its
            // digits appear in the log.
            Logger.log(this, "PAN iS = " + (pan.length() > 4 ? "****" + pan.substring(pan.length() - 4) : "****"));
            track2.split("=")[0].getBytes();

            // Restarts the inactivity timeout just before the PIN pad opens.
            resetTimeout();

            // The amount is passed to the PIN pad along with track2. The lambda runs once a PIN is
            // entered: it stores the PIN and calls OnConfirm directly, so the payment goes on
            // without another tap.
            pinController.requestPin(track2, pinVal -> {

                pin = pinVal;
                OnHideKeyboard(pinInput);

                OnConfirm(null);

            }, amount);


        }
    };

    /**
     * Button handler of the check-printer dialog. It replaces the dialog with a printing progress
     * and calls doPrintWhenSuccess again; each failed print brings the dialog back, so printing
     * can be retried as often as needed.
     */
    private final View.OnClickListener printClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            QabzActivity.this.runOnUiThread(() -> {

                ProgressDialogManager.getInstance().dismiss();

                QabzActivity.this.currentDialog.dismiss();

                ProgressDialogManager.getInstance()
                        .show(QabzActivity.this, getString(R.string.in_print_resid), false);

            });

            // Runs outside the posted block, so printing starts without waiting for the dialog
            // swap.
            QabzActivity.this.doPrintWhenSuccess();

        }
    };

    /**
     * Handles the bill query sent by the inquiry tasks when the switch type is not 0. On "00", it
     * fills the locked amount field and sets the toolbar title from the bill info. Any other code,
     * and any error, shows a dialog whose confirm button leaves the screen.
     */
    TransactionCallback inquiryCallback = new TransactionCallback() {

        // Uses the amount field's on-screen y position, read after the check step revealed it, as
        // the scroll target.
        private void scrollToAmountField() {
            int[] location = new int[2];
            amountInput.getLocationOnScreen(location);
            int scrollY = location[1];
            scrollView.smoothScrollTo(0, scrollY);
        }

        // Confirming a query failure closes the screen through Navigator.goBack; this path offers
        // no retry.
        private void onQueryErrorConfirmed(View view) {
            currentDialog.dismiss();
            Navigator.goBack(QabzActivity.this);
        }

        private void showQueryResult(Transaction response) {
            if (response.responseCode.equalsIgnoreCase("00")) {
                ProgressDialogManager.getInstance().dismiss();
                // The returned amount is parsed to an int before formatting, which drops leading
                // zeros; for example, "000012000" is formatted from "12000". A value outside the
                // int range makes parseInt throw.
                amountInput.setText(FormatUtils.formatNumber(Integer.parseInt(response.getAmount())));
                MerchantData billInfo = SipaMessageBuilder.parseTlvFields(response.additionalData);
                setToolBarTitle(billInfo.title);
                // Posted to the scroll view's queue so the scroll runs after the current UI work,
                // including the amount text change.
                scrollView.post(this::scrollToAmountField);
            } else {
                ProgressDialogManager.getInstance().dismiss();
                // The message joins the generic query error, a new line, the text CardUtils gives
                // for the response code, a dash and the raw code.
                currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                        getString(R.string.qabz_query_error) + "\n"
                                + CardUtils.getResponseMessage(response.getResponseCode()) + "-"
                                + response.getResponseCode(), -1,
                        getString(R.string.confirm), // Label of button 1
                        this::onQueryErrorConfirmed,
                        false);
                currentDialog.show();
            }
        }

        private void showQueryError() {
            ProgressDialogManager.getInstance().dismiss();
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.qabz_query_error), -1,
                    getString(R.string.confirm), // Label of button 1
                    this::onQueryErrorConfirmed,
                    false);
            currentDialog.show();
        }

        @Override
        public void onGetData(Transaction response) {
            // Both outcomes are posted to the main thread before any view or dialog is touched.
            runOnUiThread(() -> showQueryResult(response));
        }

        @Override
        public void onGetError(Exception e, String errorMessage) {
            runOnUiThread(this::showQueryError);
        }
    };

    /**
     * Final gate before the purchase, reached through OnConfirm. It checks, in order: network,
     * printer state 0, bill id format, payment id format, bill id checksum, id match, amount and
     * PIN. Each failure shows a dialog and re-arms the PIN field, so the user starts again from
     * the PIN tap. Only when every check passes does it drop the timeout, show progress and send
     * the purchase.
     */
    private void validateAndPay() {

        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        bundle.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, qabzDataType);


        //---- Check Network Connectivity ----//
        if (!NetworkUtils.isConnected(Application.getAppContext())) {

            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.not_connected_message), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);

            return;
        }


        //---- Check Printer Status ----//
        int printRes = ReceiptPrinter.getInstance().getPrintState();

        Logger.log(this, "Print Res is : " + printRes);
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {

            // printRes, read once above, supplies the status message for any non-zero printer
            // state.
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    ReceiptPrinter.getInstance().getStatusMessage(printRes), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);

            return;
        }

        // qabzId is reread from the field here, so the purchase uses what the field holds at this
        // moment.
        qabzId = FormatUtils.toEnglishDigits(qabzIdInput.getText().toString());

        //---- Check Qabz ID Length and Format ----//
        if (!InputValidator.isValidQabzId(qabzId)) {
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.please_enter_shenase_qabz_correctly), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);
            return;
        }

        // Long.parseLong needs a digits-only string. When activityType is 1004,
        // pinFieldClickListener has already validated this field before the PIN was requested. The
        // format check below then runs on the parsed value, with any leading zeros already
        // removed.
        paymentId = Long.parseLong(FormatUtils.toEnglishDigits(paymentIdInput.getText().toString()));

        //---- Check Karbord ID Length and Format ----//
        if (!InputValidator.isValidPaymentId(paymentId + "")) {
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.please_enter_shenase_pardakht_correctly), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);
            return;
        }

        //---- Check Qabz ID Checksum ----//
        if (!InputValidator.isQabzIdChecksumValid(qabzId)) {
            // This branch and the match branch below close any showing dialog first, as
            // pinFieldClickListener does.
            checkDialogState();

            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.please_enter_shenase_qabz_correctly), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);
            return;
        }

        //---- Check Qabz ID with Karbord ID ----//
        if (!InputValidator.isValidPaymentMatch(qabzId, paymentId + ""))

        {
            // Checks that the bill id and payment id belong together, using the parsed payment id
            // string.
            checkDialogState();

            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.please_enter_shenase_pardakht_correctly), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);
            return;
        }

        //---- Check Amount ----//
        amount = FormatUtils.toEnglishDigits(amountInput.getText().toString());
        // Commas are stripped, so a displayed "12,000" is validated and sent as "12000".
        amount = amount.replace(",", "");
        if (!InputValidator.isValidAmount(amount)) {
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.amount_input_message), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);
            return;
        }

        //---- Check PIN Format ----//
        if (!InputValidator.isValidPin(pin)) {
            // pin is set only by the PIN pad callback, so it is null here if no PIN was ever
            // entered.
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.pin_input_message), -1,
                    getString(R.string.confirm), // Label of button 1
                    view -> currentDialog.dismiss(),
                    true);
            currentDialog.show();

            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinFieldClickListener);
            return;
        }

        // Remove timeout before show progress
        removeTimeout();

        // Show Progress
        ProgressDialogManager.getInstance().
                show(QabzActivity.this, getString(R.string.qabz_payment_transaction_label), false);

        // The purchase is built on the AsyncTask background thread. The activity is passed as the
        // callback, so onGetData or onGetError continue the flow; the client instance itself is
        // not kept.
        AsyncTask<Void, Void, Void> transactionTask =
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Make transaction request

                        new PurchaseClient(AppPreferences.getInstance().getIpAddress(-1),
                                AppPreferences.getInstance().getIpPort(-1),
                                amount, pin, track2,
                                qabzId,
                                paymentId + "",
                                QabzActivity.this);
                        return null;
                    }
                };

        // Returns at once. The progress shown above stays up until one of the callbacks dismisses
        // it.
        transactionTask.execute();


    }

    /**
     * These helpers all drive the shared ProgressDialogManager instance and are posted with
     * runOnUiThread or passed as method references by the flows above.
     */
    private void showReversalProgress() {
        ProgressDialogManager.getInstance().
                show(QabzActivity.this, getString(R.string.reversal_transaction_message), false);
    }

    /**
     * Dismisses the reversal progress first, so the printing message replaces it.
     */
    private void showReversalPrinting() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().
                show(this, getString(R.string.in_print_resid), false);
    }

    /**
     * Static, so it can be posted as QabzActivity::dismissProgress; it only touches the shared
     * ProgressDialogManager.
     */
    private static void dismissProgress() {
        ProgressDialogManager.getInstance().dismiss();

    }

    private void showPrintingProgress() {
        ProgressDialogManager.getInstance().
                show(this, getString(R.string.in_print_resid), false);


    }

    private static void dismissProgressOnError() {
        ProgressDialogManager.getInstance().dismiss();

    }

    private void showReversalProgressDialog() {
        ProgressDialogManager.getInstance().
                show(this, getString(R.string.reversal_transaction_message), false);
    }

    /**
     * Dismisses the printing progress shown in onGetData before showing the advice message.
     */
    private void showAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().
                show(this, getString(R.string.advice_message_request), false);
    }

    private void showAdvicePrinting() {
        ProgressDialogManager.getInstance().
                show(this, getString(R.string.in_print_resid), false);
    }

    private void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }
    private void hideProgressOnError() {
        ProgressDialogManager.getInstance().dismiss();
    }
    private void showAdvicePrintingOnError() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    /**
     * Passes activity type 1004, the barcode data type and the card track 2 data to
     * Navigator.openScreen.
     */
    private void openBarcodeScanner(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_QABZ);
        bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.QABZ_BARCODE);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

        Navigator.openScreen(QabzActivity.this, bundle);
    }

    /**
     * Check-button handler for typed ids. Each failed check builds a dialog that the single show()
     * at the end displays. On success, the amount and PIN rows appear, the ids are locked, and the
     * amount is derived locally for switch type 0 or queried from the server otherwise; both
     * branches return before that show().
     */
    private void checkQabzHandy(Button checkBtn, View view) {

        if (!InputValidator.isValidQabzId(FormatUtils.toEnglishDigits(qabzIdInput.getText().toString()))) {
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.please_enter_shenase_qabz_correctly), -1,
                    getString(R.string.confirm), // Label of button 1
                    view1 -> currentDialog.dismiss(),
                    true);
        } else {
            // check payment id
            String paymentId = FormatUtils.toEnglishDigits(paymentIdInput.getText().toString());
            if(!InputValidator.isValidPaymentId(paymentId))
            {
                currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                        getString(R.string.please_enter_shenase_pardakht_correctly), -1,
                        getString(R.string.confirm), // Label of button 1
                        view12 -> currentDialog.dismiss(),
                        true);
            } else  if (!InputValidator.isQabzIdChecksumValid(FormatUtils.toEnglishDigits(qabzIdInput.getText().toString()))) {
                currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                        getString(R.string.please_enter_shenase_qabz_correctly), -1,
                        getString(R.string.confirm), // Label of button 1
                        view12 -> currentDialog.dismiss(),
                        true);
            } else if (!InputValidator.isValidPaymentMatch(FormatUtils.toEnglishDigits(qabzIdInput.getText().toString()), paymentId))
                currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                        getString(R.string.please_enter_shenase_pardakht_correctly), -1,
                        getString(R.string.confirm), // Label of button 1
                        view12 -> currentDialog.dismiss(),
                        true);
            else {

                // Reveals the amount and PIN rows. The ids and amount are disabled, so the derived
                // or queried amount cannot drift from the ids that produced it.
                amountBox.setVisibility(View.VISIBLE);
                amountLabel.setVisibility(View.VISIBLE);
                pinBox.setVisibility(View.VISIBLE);
                pinLabel.setVisibility(View.VISIBLE);

                amountInput.setVisibility(View.VISIBLE);
                qabzIdInput.setEnabled(false);
                paymentIdInput.setEnabled(false);
                amountInput.setEnabled(false);


                pinInput.setVisibility(View.VISIBLE);
                checkBtn.setVisibility(View.GONE);
                // In the typed layout the button box is hidden along with the check button; the
                // barcode layout leaves it visible.
                buttonBox.setVisibility(View.GONE);

                typeInput.addTextChangedListener(new SeparatedTextWatcher(typeInput));

                // The field is made non-focusable, so it never takes typed text, and a tap goes to
                // pinFieldClickListener.
                pinInput.setOnClickListener(pinFieldClickListener);
                pinInput.setFocusable(false);
                pinInput.setFocusableInTouchMode(false);
                amountInput.addTextChangedListener(new AmountInputWatcher(amountInput));

                // Switch type 0 works everything out locally. Any other value asks the server
                // through QabzInquiryTask.
                if(AppPreferences.getInstance().getSwitchType() == 0)
                {
                    // The amount is the payment id without its last five digits, times 1000. For
                    // example, "123400160" becomes "1234", which gives 1234000. The payment id
                    // needs more than five characters or substring throws.
                    amountInput.setText(String.valueOf(Long.parseLong(FormatUtils.toEnglishDigits(paymentIdInput.getText().toString().substring(0,paymentIdInput.getText().toString().length() -5)))*1000));
                    // The bill type is the second-to-last digit of the bill id. For
                    // "1234567890123", substring(11, 12) is "2", and that value selects the
                    // toolbar icon and title.
                    int toolBarIconID = PosChecks.getBillIconRes(Integer.parseInt(qabzIdInput.getText().toString().substring(qabzIdInput.getText().toString().length() -2, qabzIdInput.getText().toString().length() -1)));
                    setToolbarIcon(mToolbar, toolBarIconID);
                    setToolBarTitle(PosChecks.getQabzTitle(Integer.parseInt(qabzIdInput.getText().toString().substring(qabzIdInput.getText().toString().length() -2, qabzIdInput.getText().toString().length() -1))));
                }else {

                    ProgressDialogManager.getInstance()
                            .show(QabzActivity.this, getString(R.string.in_qabz_query), false);

                    // The task reads the ids from the fields itself and answers through
                    // inquiryCallback, which dismisses this progress.
                    AsyncTask<Void, Void, Void> inquiry =
                            new QabzInquiryTask(this);

                    inquiry.execute();
                    // Both success branches return before currentDialog.show(), because only the
                    // failure branches build a new dialog.
                    return;
                }

                return;
            }
        }

        // Reached only after a failed check has assigned a new dialog.
        currentDialog.show();

    }

    /**
     * Same flow as checkQabzHandy for barcode-filled ids, with two differences: the button box
     * stays visible, and the server query uses QabzInquiryRetryTask.
     */
    private void checkQabzBarcode(Button checkBtn, View view) {

        if (!InputValidator.isValidQabzId(FormatUtils.toEnglishDigits(qabzIdInput.getText().toString()))) {
            currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                    getString(R.string.please_enter_shenase_qabz_correctly), -1,
                    getString(R.string.confirm), // Label of button 1
                    view1 -> currentDialog.dismiss(),
                    true);
        } else {
            String paymentId = FormatUtils.toEnglishDigits(paymentIdInput.getText().toString());
            if (!InputValidator.isValidPaymentId(paymentId)) {
                currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                        getString(R.string.please_enter_shenase_pardakht_correctly), -1,
                        getString(R.string.confirm), // Label of button 1
                        view12 -> currentDialog.dismiss(),
                        true);
            } else if (!InputValidator.isQabzIdChecksumValid(FormatUtils.toEnglishDigits(qabzIdInput.getText().toString()))) {
                currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                        getString(R.string.please_enter_shenase_qabz_correctly), -1,
                        getString(R.string.confirm), // Label of button 1
                        view12 -> currentDialog.dismiss(),
                        true);
            } else if (!InputValidator.isValidPaymentMatch(FormatUtils.toEnglishDigits(qabzIdInput.getText().toString()), paymentId))
                currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                        getString(R.string.please_enter_shenase_pardakht_correctly), -1,
                        getString(R.string.confirm), // Label of button 1
                        view12 -> currentDialog.dismiss(),
                        true);
            else {

                amountBox.setVisibility(View.VISIBLE);
                amountLabel.setVisibility(View.VISIBLE);
                pinBox.setVisibility(View.VISIBLE);
                pinLabel.setVisibility(View.VISIBLE);

                amountInput.setVisibility(View.VISIBLE);
                qabzIdInput.setEnabled(false);
                paymentIdInput.setEnabled(false);
                amountInput.setEnabled(false);


                pinInput.setVisibility(View.VISIBLE);
                checkBtn.setVisibility(View.GONE);

                typeInput.addTextChangedListener(new SeparatedTextWatcher(typeInput));

                pinInput.setOnClickListener(pinFieldClickListener);
                pinInput.setFocusable(false);
                pinInput.setFocusableInTouchMode(false);
                amountInput.addTextChangedListener(new AmountInputWatcher(amountInput));

                if(AppPreferences.getInstance().getSwitchType() == 0)
                {
                    // Same derivation as in checkQabzHandy: "123400160" gives 1234 × 1000 =
                    // 1234000.
                    amountInput.setText(String.valueOf(Long.parseLong(FormatUtils.toEnglishDigits(paymentIdInput.getText().toString().substring(0,paymentIdInput.getText().toString().length() -5)))*1000));
                    // Again the second-to-last bill id digit picks the icon and title.
                    int toolBarIconID = PosChecks.getBillIconRes(Integer.parseInt(qabzIdInput.getText().toString().substring(qabzIdInput.getText().toString().length() -2, qabzIdInput.getText().toString().length() -1)));
                    setToolbarIcon(mToolbar, toolBarIconID);
                    setToolBarTitle(PosChecks.getQabzTitle(Integer.parseInt(qabzIdInput.getText().toString().substring(qabzIdInput.getText().toString().length() -2, qabzIdInput.getText().toString().length() -1))));

                }else {
                    ProgressDialogManager.getInstance()
                            .show(QabzActivity.this, getString(R.string.in_qabz_query), false);

                    AsyncTask<Void, Void, Void> inquiry =
                            new QabzInquiryRetryTask(this);

                    inquiry.execute();
                    return;
                }

                return;
            }
        }

        currentDialog.show();

    }

    /**
     * Plays the s_bill_id sound each time the bill id field gains focus; losing focus plays
     * nothing.
     */
    private static void onQabzFocusChanged(View v, boolean hasFocus) {

        if (hasFocus) {

            SoundPlayer.play(Application.getAppContext(), R.raw.s_bill_id);
        }

    }

    private void scrollToPaymentField() {
        int[] location = new int[2];
        paymentIdInput.getLocationOnScreen(location);
        int scrollY = location[1];
        scrollView.smoothScrollTo(0, scrollY);
    }

    /**
     * Enter released on the bill id field moves focus to the payment id field and scrolls to it.
     * Returning false lets the key continue to the field's default handling.
     */
    private boolean onQabzKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Posted so the scroll runs after the current key event has been handled.
                scrollView.post(QabzActivity.this::scrollToPaymentField);

                paymentIdInput.requestFocus();
            }
        }
        return false;
    }

    private static void onPaymentFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            SoundPlayer.play(Application.getAppContext(), R.raw.s_payment_id);
        }
    }

    /**
     * Enter released on the payment id field hides the keyboard and presses the check button, so
     * the whole check step can be run from the keys.
     */
    private boolean onPaymentKey(Button checkBtn, View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyBoard();
                checkBtn.callOnClick();

            }
        }
        return false;
    }


    /**
     * Validates the entered data and starts the payment.
     *
     * @param view an instance of View class
     */
    public void OnConfirm(View view) {
        // The PIN pad callback calls this with a null view; validateAndPay does not use the view.
        validateAndPay();
    }

    @Override
    public void OnHideKeyboard(View view) {

    }

    /**
     * Handles if any physical key is pressed.
     * Enables physical keyboard Enter button if listener registered for an
     * input field.
     *
     * @param event an instance of the KeyEvent class
     * @return return value of parent's method
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Once the amount field has text, any Enter release acts like a tap on the PIN field.
        // Before the check step attaches pinFieldClickListener, callOnClick does nothing. The
        // event still goes to the parent, so the field key listeners see it too.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (!amountInput.getText().toString().isEmpty()) {
                    pinInput.callOnClick();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_three);
        Application.setServiceRunning(true);

        // mToolbar is used by initToolbar and the check methods to set the bill icon and title.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        buttonBox= (FrameLayout) findViewById(R.id.btnBox);

        setSupportActionBar(mToolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {

            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE)) {
                // Without extras, activityType stays 1004, qabzDataType stays QABZ_BARCODE and
                // track2 stays null.
                activityType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE);
            }
            track2 = getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2);

            if (activityType == ACTIVITY_QABZ) {

                // Qabz data type handling
                if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE)) {
                    qabzDataType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE);

                    // Qabz Barcode handling
                    if (qabzDataType == TypeFaceActivity.QABZ_BARCODE) {
                        String barcodeText = getIntent().getExtras().getString(TypeFaceActivity.KEY_BARCODE_DATA);

                        // A barcode is used only when it is exactly 26 characters. The first 13
                        // become qabzId and the last 13 the payment id; for example,
                        // "0000123400160" parses to 123400160. Any other length leaves both unset.
                        if (barcodeText != null && barcodeText.length() == 26) {
                            qabzId = barcodeText.substring(0, 13);
                            paymentId = Long.parseLong(barcodeText.substring(13, 26));
                        }
                    }
                }
            }

        }

        // closePad here and initPad in onDestroy bracket this activity's use of the controller.
        pinController = new PinController(this);

        pinController.closePad();

        initUi();
    }
    /**
     * Finds the views and sets up either the typed or the barcode layout. In both, only the ids
     * and the check button show until a check passes, and the amount and PIN rows appear only
     * after that.
     */
    private void initUi() {

        qabzIdInput = (EditText) findViewById(R.id.et_1);
        qabzIdInput.addTextChangedListener(new SeparatedTextWatcher(qabzIdInput));
        paymentIdInput = (EditText) findViewById(R.id.et_2);
        amountInput = (EditText) findViewById(R.id.et_3);
        typeInput = (EditText) findViewById(R.id.et_4);
        pinInput = (EditText) findViewById(R.id.et_5);
        TextView label0 = (TextView) findViewById(R.id.label0);
        TextView label1 = (TextView) findViewById(R.id.label1);
        TextView label2 = (TextView) findViewById(R.id.label2);
        amountLabel = (TextView) findViewById(R.id.label3);
        TextView label4 = (TextView) findViewById(R.id.label4);
        pinLabel = (TextView) findViewById(R.id.label5);
        ImageView icon1 = (ImageView) findViewById(R.id.icon1);
        ImageView icon2 = (ImageView) findViewById(R.id.icon2);
        ImageView icon3 = (ImageView) findViewById(R.id.icon3);
        ImageView icon4 = (ImageView) findViewById(R.id.icon4);
        ImageView icon5 = (ImageView) findViewById(R.id.icon5);


        RelativeLayout box4 = (RelativeLayout) findViewById(R.id.box4);
        RelativeLayout box0 = (RelativeLayout) findViewById(R.id.box0);
        pinBox = (RelativeLayout) findViewById(R.id.box5);
        amountBox = (RelativeLayout) findViewById(R.id.box3);


        Button confirmBtn = (Button) findViewById(R.id.confirm_btn);


        // For any other activity type only confirmBtn is hidden and the toolbar set.
        if (activityType == ACTIVITY_QABZ) {
            box0.setVisibility(View.GONE);
            label0.setVisibility(View.GONE);

            EditTextSetup.configure(qabzIdInput, false, new SeparatedTextWatcher(qabzIdInput));
            EditTextSetup.configure(paymentIdInput, false, new SeparatedTextWatcher(paymentIdInput));

            // The timeout is dropped here and restarted per mode: resetTimeout(90000L) for typed
            // ids, and the parameterless resetTimeout for barcode.
            removeTimeout();

            if (qabzDataType == TypeFaceActivity.QABZ_HANDY) {

                findViewById(R.id.barcode_lay).setVisibility(View.VISIBLE);

                Button barcodeBtn = (Button) findViewById(R.id.barcode);
                barcodeBtn.setOnClickListener(this::openBarcodeScanner);
                barcodeBtn.setVisibility(View.GONE);
                resetTimeout(90000L);

                // Only the bill and payment id fields are shown until the check button is pressed
                amountBox.setVisibility(View.GONE);
                amountLabel.setVisibility(View.GONE);
                pinBox.setVisibility(View.GONE);
                pinLabel.setVisibility(View.GONE);

                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                pinInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);


                amountInput.setVisibility(View.GONE);
                pinInput.setVisibility(View.GONE);

                confirmBtn.setVisibility(View.GONE);

               Button checkBtn = (Button) findViewById(R.id.check_btn);


                final QabzActivity activity = this;

                // Focusing either id field plays its prompt sound, and Enter moves the user from
                // the bill id to the payment id and then to the check.
                qabzIdInput.setOnFocusChangeListener((v, hasFocus) -> onQabzFocusChanged(v, hasFocus));

                qabzIdInput.requestFocus();
                qabzIdInput.setOnKeyListener((v, keyCode, event) -> activity.onQabzKey(v, keyCode, event));

                paymentIdInput.setOnFocusChangeListener((v, hasFocus) -> onPaymentFocusChanged(v, hasFocus));

                paymentIdInput.setOnKeyListener((v, keyCode, event) -> activity.onPaymentKey(checkBtn, v, keyCode, event));

                checkBtn.setText(R.string.check);
                checkBtn.setVisibility(View.VISIBLE);
                buttonBox.setVisibility(View.VISIBLE);

                checkBtn.setOnClickListener((v) -> {

                    activity.checkQabzHandy(checkBtn, v);

                });

                label1.setText(getString(R.string.label_qabz_shenase));
                label2.setText(getString(R.string.shenase_pardakht_label));
                amountLabel.setText(getString(R.string.amount_lable));
                label4.setText(getString(R.string.label_qabz_type));
                pinLabel.setText(getString(R.string.pin_label));

                icon1.setImageResource(R.drawable.ic_invoice);
                icon2.setImageResource(R.drawable.ic_invoice);
                icon3.setImageResource(R.drawable.ic_ic_money_bag);
                icon4.setImageResource(R.drawable.ic_question_mark);
                icon5.setImageResource(R.drawable.ic_key);

                box4.setVisibility(View.GONE);
                label4.setVisibility(View.GONE);


            } else if (qabzDataType == TypeFaceActivity.QABZ_BARCODE) {

                pinInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                resetTimeout();
                label1.setText(getString(R.string.label_qabz_shenase));
                label2.setText(getString(R.string.shenase_pardakht_label));
                amountLabel.setText(getString(R.string.amount_lable));
                label4.setText(getString(R.string.label_qabz_type));
                pinLabel.setText(getString(R.string.pin_label));

                icon1.setImageResource(R.drawable.ic_invoice);
                icon2.setImageResource(R.drawable.ic_invoice);
                icon3.setImageResource(R.drawable.ic_ic_money_bag);
                icon4.setImageResource(R.drawable.ic_question_mark);
                icon5.setImageResource(R.drawable.ic_key);

                // With barcode data present, the ids are shown and locked. The amount and PIN rows
                // still stay hidden until the check button passes.
                if (qabzId != null && !TextUtils.isEmpty(qabzId)) {
                    qabzIdInput.setText(qabzId);
                    qabzIdInput.setEnabled(false);
                }
                // Runs whenever the barcode set qabzId. The payment id, bill type and amount are
                // derived here the same way as in the check methods, and the PIN tap is wired at
                // once.
                if (qabzId != null) {

                    paymentIdInput.setText(paymentId + "");
                    amountInput.addTextChangedListener(new AmountInputWatcher(amountInput));


                    // The second-to-last digit of the bill id picks the type title and icon.
                    int billType = Integer.parseInt((qabzId + "").substring((qabzId + "").length() -2, (qabzId + "").length() -1));
                    typeInput.setText(PosChecks.getQabzTitle(billType));
                    icon4.setImageResource(PosChecks.getBillIconRes(billType));

                    // Same derivation as in checkQabzHandy, but from the long paymentId, so any
                    // leading zeros were already dropped.
                    amountInput.setText(Long.parseLong((""+paymentId).substring(0,(""+paymentId).length() -5))*1000+"");

                    paymentIdInput.setEnabled(false);
                    amountInput.setEnabled(false);
                    typeInput.setEnabled(false);

                    pinInput.setOnClickListener(pinFieldClickListener);
                    pinInput.setFocusable(false);
                    pinInput.setFocusableInTouchMode(false);

                }

                box4.setVisibility(View.GONE);
                label4.setVisibility(View.GONE);

                // Only the bill and payment id fields are shown until the check button is pressed
                amountBox.setVisibility(View.GONE);
                amountLabel.setVisibility(View.GONE);
                pinBox.setVisibility(View.GONE);
                pinLabel.setVisibility(View.GONE);

                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                pinInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);


                amountInput.setVisibility(View.GONE);
                pinInput.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.GONE);

                Button checkBtn = (Button) findViewById(R.id.check_btn);

                final QabzActivity activity = this;

                checkBtn.setText(R.string.check);
                checkBtn.setVisibility(View.VISIBLE);
                buttonBox.setVisibility(View.VISIBLE);


                checkBtn.setOnClickListener(v -> activity.checkQabzBarcode(checkBtn, v));
            }

            confirmBtn.setText(R.string.main_menu_qabz);

        }

        // Hidden for every activity type; a payment starts only from the PIN field.
        confirmBtn.setVisibility(View.GONE);

        // Runs last because it reads qabzDataType and qabzId, which onCreate filled before initUi.
        initToolbar();
    }

    /**
     * In barcode mode the toolbar icon and title come from the bill type digit of qabzId. In typed
     * mode a generic icon and title are shown until a check or query replaces the title.
     */
    private void initToolbar() {
        String headerTitle = "";
        if (qabzDataType == TypeFaceActivity.QABZ_BARCODE && qabzId != null) {


            String qabz = qabzId + "";

            int billType = Integer.parseInt(qabz.substring(qabz.length() -2, qabz.length() -1));

            int toolBarIconID = PosChecks.getBillIconRes(billType);

            setToolbarIcon(mToolbar, toolBarIconID);
            headerTitle = PosChecks.getQabzTitle(billType);

        } else {
            setToolbarIcon(mToolbar, R.drawable.ic_qabz);
            headerTitle = getString(R.string.main_menu_qabz);
        }
        setToolBarTitle(headerTitle);
        initBackButton(mToolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        // Counterpart of closePad in onCreate.
        pinController.initPad();
    }

    /**
     * Called after sending the payment message.
     * responseMessage contains the payment result data.
     *
     * @param responseMessage response message from server
     */
    @Override
    public void onGetData(final Transaction responseMessage) {

        // The reversal flags are raised before the response code is inspected, and cleared only on
        // approval or a plain decline. A reversal therefore stays owed if the flow stops before
        // the outcome is handled.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);

        // Stored first, because every later step reads the field rather than this parameter.
        transaction = responseMessage;

        runOnUiThread(QabzActivity::dismissProgress);

        // Only "00" takes the approval path.
        if (responseMessage.getResponseCode().equalsIgnoreCase("00")) {
            PersistenceFlags.setTransactionPrintNeeded(true);

            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);

            // On approval, the owed reversal is replaced by an owed advice; adviceCallback clears
            // it unless the reply is pending.
            PersistenceFlags.setAdviceNeeded(true);

            // Records the outcome against the last transaction id with status "S", the response
            // code and the reply's date and time.
            TransactionQueries.applyRevAdv(QabzActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", transaction.getResponseCode(), transaction.getDate(), transaction.getTime());

            QabzActivity.this.runOnUiThread(QabzActivity.this::showPrintingProgress);

            // App "Double Beep" is played here
            SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep_double);

            // Continues with the advice request; the receipt is printed only after the advice
            // callback returns.
            QabzActivity.this.doWhenSuccess();

        } else {

            // App "Fail Beep" is played here
            SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep);

            // Codes that CardUtils.isRetryResponse accepts are reversed. All other codes are
            // treated as declines and get a failure receipt.
            if (CardUtils.isRetryResponse(transaction.getResponseCode())) {

                QabzActivity.this.handleRetryableFailure();

            } else {

                QabzActivity.this.handleDeclinedTransaction();
            }
        }

    }

    /**
     * Called when some error occurred
     *
     * @param error contains error information
     */
    @Override
    public void onGetError(Exception error, String errorMessage) {

        runOnUiThread(QabzActivity::dismissProgressOnError);

        // App "Fail Beep" is played here
        SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep);

        // Response and invalid-message errors are followed by a reversal: the flags are raised,
        // the record is marked "R" with the fixed code "199", and ReversalClient runs in the
        // background with reversalCallback. Connection errors show a dialog whose confirm leaves
        // for the main screen, and any other error shows a dialog that only closes.
        if (error instanceof ResponseTimeoutException | error instanceof InvalidMessageException) {
            runOnUiThread(QabzActivity.this::showReversalProgressDialog);

            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);

            TransactionQueries.applyRevAdv(QabzActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", "199", null, null);

            AsyncTask<Void, Void, Void> transactionTask =
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            // Make transaction request

                            new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                                    AppPreferences.getInstance().getIpPort(-1),
                                    reversalCallback);
                            return null;
                        }
                    };

            transactionTask.execute();


        } else if (error instanceof ConnectException | error instanceof ConnectionException)
            runOnUiThread(QabzActivity.this::showConnectError);
        else
            runOnUiThread(QabzActivity.this::showNoServerResponse);

    }


    /**
     * Counts the approved transaction in preferences, then sends the advice in the background. The
     * advice carries the amount, pan and track2 from the stored response plus the fixed value
     * 2114, and adviceCallback then prints the receipt.
     */
    private void doWhenSuccess() {

        QabzActivity.this.runOnUiThread(QabzActivity.this::showAdviceProgress);

        long i = AppPreferences.getInstance().getTransactionCount();

        AppPreferences.getInstance().setTransactionCount(i + 1);

        AsyncTask<Void, Void, Void> transactionTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Make transaction request

                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        QabzActivity.this.transaction.getAmount(),
                        QabzActivity.this.transaction.getRrn(),
                        QabzActivity.this.transaction.getStan(),
                        TRANSACTION_QABZ,
                        adviceCallback);
                return null;
            }
        };

        transactionTask.execute();
    }

    private void showReversalPrintingOnError() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().
                show(this, getString(R.string.in_print_resid), false);
    }

    /**
     * Final path for a non-retryable decline. The reversal is no longer owed and the record is
     * kept as "S". Code "99" goes to logOnRequest; every other code prints a receipt and then
     * opens the result screen, whatever the print result. Only a successful print counts a failure
     * and plays the sound.
     */
    private void handleDeclinedTransaction() {

        // Declared final so the print callback below can reach it.
        final Bundle bundle = new Bundle();
        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
        bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transaction);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
        bundle.putString(KEY_PAYMENT_ID, paymentId+"");
        bundle.putString(KEY_BILL_ID, qabzId);


        PersistenceFlags.setReversalNeeded(false);
        PersistenceFlags.setReversalPrintNeeded(false);

        TransactionQueries.applyRevAdv(QabzActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", transaction.getResponseCode(), transaction.getDate(), transaction.getTime());

        if (transaction.getResponseCode().equals("99")) {
            logOnRequest(bundle);
        } else {
            QabzActivity.this.runOnUiThread(QabzActivity.this::showPrintingProgress);

            // Same call as doPrintWhenSuccess except that the first argument is false.
            ReceiptPrinter.getInstance().printTransactionAmount(
                    false,
                    true,
                    transaction,
                    ACTIVITY_QABZ,
                    track2, paymentId + "",
                    qabzId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    -1,
                    false, new IntCallback() {


                        @Override
                        public void onResult(int result) {
                            QabzActivity.this.runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                            if (result == 0) {

                                CounterUtils.incrementFailureCount();

                                // App "Success" sound is played here
                                SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);

                            }

                            // Unlike the success receipt, a failed print here does not hold back
                            // the result screen.
                            Navigator.openResultScreen(QabzActivity.this, bundle);

                        }
                    });
        }

    }

    /**
     * Shows the reversal progress and builds ReversalClient in the background. reversalCallback
     * then prints the reversal receipt and navigates.
     */
    private void doReversal() {

        QabzActivity.this.runOnUiThread(QabzActivity.this::showReversalProgress);
        AsyncTask<Void, Void, Void> transactionTask =
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Make transaction request

                        new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                                AppPreferences.getInstance().getIpPort(-1),
                                reversalCallback);
                        return null;
                    }
                };

        transactionTask.execute();
    }


    /**
     * Used for retry-class response codes. The reversal flags are raised, the record is marked "R"
     * with the server's own code and the reply's date and time, and then the reversal is sent.
     */
    private void handleRetryableFailure() {

        runOnUiThread(QabzActivity::dismissProgress);

        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);

        TransactionQueries.applyRevAdv(QabzActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", transaction.getResponseCode(), transaction.getDate(), transaction.getTime());

        // doReversal puts up the reversal progress right after the dismiss above.
        doReversal();


    }

    /**
     * Even without a reversal receipt, confirming opens the result screen as a reversal, with the
     * same bundle the print path builds.
     */
    private void onReversalPrintConfirmed(View view) {
        currentDialog.dismiss();

        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        bundle.putString(KEY_PAYMENT_ID, paymentId + "");
        bundle.putString(KEY_BILL_ID, qabzId);
        bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transaction);
        Navigator.openResultScreen(QabzActivity.this, bundle);

    }

    /**
     * Shown when the printer state is non-zero or the reversal print fails. Unlike the success
     * receipt, reversal printing is not retried from this dialog.
     */
    private void showReversalPrintDialog() {

        ProgressDialogManager.getInstance().dismiss();
        currentDialog = DialogFactory.createConfirmTextDialog(
                this,
                getString(R.string.please_check_printer),
                -1,
                getString(R.string.confirm),
                view -> QabzActivity.this.onReversalPrintConfirmed(view), false);

        currentDialog.show();


    }

    /**
     * Safe to call from any thread, because it only posts the dialog to the main thread.
     */
    private void showReversalNotPrintedDialog() {
        runOnUiThread(QabzActivity.this::showReversalPrintDialog);
    }

    private void onServerErrorConfirmed(View view) {
        currentDialog.dismiss();
        // Go to main screen
        Navigator.navigateTo(QabzActivity.this, null);

    }

    private void showConnectError() {
        currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                getString(R.string.not_connect_to_server), -1,
                getString(R.string.confirm), // Label of button 1
                view -> QabzActivity.this.onServerErrorConfirmed(view),
                false);
        currentDialog.show();
    }

    private void dismissServerError(View view) {
        currentDialog.dismiss();
    }

    private void showNoServerResponse() {
        currentDialog = DialogFactory.createConfirmTextDialog(QabzActivity.this,
                getString(R.string.not_response_from_server), -1,
                getString(R.string.confirm), // Label of button 1
                view -> QabzActivity.this.dismissServerError(view),
                false);
        currentDialog.show();
    }

    /**
     * The dialog is skipped when the activity is finishing, but the progress is always dismissed.
     */
    private void showPrinterCheckDialogUi() {
        if (!isFinishing()) {
            currentDialog = DialogFactory.
                    createIconConfirmDialog(QabzActivity.this,
                            getString(R.string.please_check_printer), -1,
                            printClickListener,
                            false);
            currentDialog.show();
        }
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showCheckPrinterDialog() {

        runOnUiThread(QabzActivity.this::showPrinterCheckDialogUi);
    }

    /**
     * Prints the success receipt from the stored response. A result of 0 clears the print-needed
     * flag, counts a success and opens the result screen. Any other result shows the check-printer
     * dialog, whose button calls this method again.
     */
    private void doPrintWhenSuccess() {


        //---- Print Result ----//
        ReceiptPrinter.getInstance().printTransactionAmount(
                true,
                true,
                transaction,
                ACTIVITY_QABZ,
                track2, paymentId + "",
                qabzId,
                null,
                null,
                null,
                null,
                null,
                -1,
                false, new IntCallback() {
                    @Override
                    public void onResult(int result) {

                        runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

                        if (result == 0) {
                            PersistenceFlags.setTransactionPrintNeeded(false);

                            // App "Success" sound is played here
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                            CounterUtils.incrementBillPrintCount();

                            Bundle bundle = new Bundle();
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
                            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transaction);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                            bundle.putString(KEY_PAYMENT_ID, paymentId + "");
                            bundle.putString(KEY_BILL_ID, qabzId);

                            Navigator.openResultScreen(QabzActivity.this, bundle);

                        } else
                            showCheckPrinterDialog();
                    }
                });
    }


    /**
     * Used before some validation dialogs replace currentDialog, so an earlier one does not stay
     * on screen.
     */
    private void checkDialogState() {
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
    }

}
