/*
 * Runs a card purchase screen. It takes an amount and a PIN for the card track data passed in the
 * launching intent, sends the purchase to the host, then follows the reply through advice,
 * reversal and receipt printing. A tap or Enter on the PIN field opens the PIN pad, whose result
 * leads to OnConfirm, which starts the purchase request; the host's answer arrives in onGetData or
 * onGetError. An approved "00" reply sends an advice and prints, asking first for small amounts. A
 * reversal-class code or a connection or invalid-message error sends a reversal and prints its
 * receipt; other codes print a decline receipt. Every path ends in finishWithSuccess or
 * finishWithError, which return a "Result" JSON extra under result code 2005, and the state shared
 * along the way is response, track2, the current dialog and the PersistenceFlags flags.
 */
package ir.co.meldavo.pos.view.kharid;

import app.device.PinController;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;
import callback.TransactionCallback;
import validation.InputValidator;
import network.NetworkUtils;
import calendar.CalendarUtils;
import dialog.DialogFactory;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;
import app.handshake.AdviceRequest;
import app.handshake.ExtendedPurchaseRequest;
import app.handshake.ReversalClient;
import logging.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import sound.SoundPlayer;
import app.transactions.TransactionQueries;
import app.ui.ProgressDialogManager;
import app.util.CounterUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ExtActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.ConnectException;

/**
 * Acts as the TransactionCallback for the purchase request itself, while separate anonymous
 * callbacks take the advice and reversal replies, so which path a reply follows depends on which
 * object was handed to the request.
 */
public class WPActivity extends ExtActivity implements TransactionCallback {

    private EditText amountField;
    private EditText pinField;
    /**
     * Amount with English digits and commas removed, rebuilt from amountField both in the PIN
     * click and in OnConfirm.
     */
    private String amount;
    /**
     * PIN block returned by the PIN pad; a null block never reaches OnConfirm, which checks the
     * rest with InputValidator.isValidPin.
     */
    private String pin;
    /**
     * Card track data from the intent; the part before the first "=" is taken as the PAN for
     * masking and logging.
     */
    private String track2;

    /**
     * Formatted amount currently shown; the watcher compares against it to tell whether the field
     * must be rewritten.
     */
    private String displayAmount = "*";

    /**
     * The one dialog on screen at a time; the print question, printer check and reversal prompts
     * all overwrite it, and listeners dismiss whatever it holds.
     */
    private Dialog dialog;
    /**
     * Purchase reply, assigned only in onGetData; it stays null when the purchase ends in an
     * exception, which is why the reversal finish paths test it.
     */
    private Transaction response;
    private PinController pinPad;
    /**
     * Created only in postDelay; while it is null, removeTimeout and resetTimeout do nothing.
     */
    private Handler timeoutHandler;

    /**
     * 30000 ms, so timeoutRunnable ends the activity with code 201 thirty seconds after being
     * posted.
     */
    private final long timeoutMillis = 30000;

    /**
     * Only the value 1 makes printReversalReceipt print a second copy; at the initial 2 that step
     * finishes with success at once.
     */
    private int printMode = 2;
    /**
     * Created in checkAdviceAmount to print automatically if the print question goes unanswered;
     * the yes and no listeners and onDestroy clear it.
     */
    private Handler printDialogHandler;


    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Writing the field fires this watcher again, but the second pass formats to the same
            // displayAmount, so the equality check below stops the loop.
            final String previous = displayAmount;
            // An empty field leaves displayAmount unchanged, so nothing is rewritten.
            if (!TextUtils.isEmpty(s)) {
                String formatted = FormatUtils.toEnglishDigits(s.toString());
                // Commas left by earlier formatting are stripped so formatAmount always receives
                // bare digits.
                formatted = formatted.replace(",", "");
                displayAmount = FormatUtils.formatAmount(formatted);
            }
            if (!displayAmount.equalsIgnoreCase(previous)) {
                amountField.setText(FormatUtils.toPersianDigits(displayAmount));
                // Puts the cursor at the end of the reformatted text.
                amountField.setSelection(displayAmount.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Takes the advice reply sent by doWhenSuccess; a reply and an error both continue to
     * checkAdviceAmount, so advice trouble never blocks the receipt.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction message70) {
            Logger.info(this, "advice response code is:" + message70.getResponseCode());
            Logger.debug(WPActivity.this, "advice onGetData", "IAPActivity");
            // A reply that is not pending clears the advice-needed flag; a pending one leaves it
            // as onGetData set it.
            if (!CardUtils.isPendingResponse(message70.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
            }
            // Dialog work goes through runOnUiThread because the callback is not assumed to arrive
            // on the main thread.
            runOnUiThread(this::dismissProgress);
            Logger.debug(WPActivity.this, "advice onGetData pnamessage amount = " + response.getAmount(), "IAPActivity");
            checkAdviceAmount();

        }

        @Override
        public void onGetError(Exception ex, String text) {

            Logger.debug(WPActivity.this, "advice onGetError " + text, "IAPActivity");
            runOnUiThread(this::dismissProgressOnError);

            Logger.debug(WPActivity.this, "advice onGetData pnamessage amount = " + response.getAmount(), "IAPActivity");
            checkAdviceAmount();

        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void dismissProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
        }
    };


    // Amounts up to the configured limit ask whether to print; larger ones print directly.
    private void checkAdviceAmount() {
        // Worked case: with getAmountNotPrint() at 500000, an amount of "120000" (120000 ≤ 500000)
        // shows the question while "750000" prints at once; a non-numeric amount makes
        // Long.parseLong throw.
        if (Long.parseLong(response.getAmount()) <= AppPreferences.getInstance().getAmountNotPrint()) {
            // Any pending input timeout is removed so it cannot end the activity while the
            // customer decides.
            removeTimeout();
            Logger.debug(this, "advice onGetData amount less than 500000", "IAPActivity");
            printDialogHandler = new Handler(Looper.getMainLooper());
            Logger.debug(WPActivity.this, "advice onGetData PrintDiaogTimeOutHandler", "IAPActivity");
            // If no button is pressed within getTimeout(), onPrintTimeout dismisses the question
            // and prints anyway.
            printDialogHandler.postDelayed(WPActivity.this::onPrintTimeout, AppPreferences.getInstance().getTimeout());
            runOnUiThread(this::showPrintBillDialog);
        } else {
            doPrintWhenSuccess();
        }
    }


    private void doWhenSuccess() {
        Logger.debug(this, "doWhenSuccess", "IAPActivity");
        // The transaction counter is raised before the advice is sent, so it counts approved
        // purchases whatever happens to the advice.
        long trxCount = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(trxCount + 1);
        runOnUiThread(this::showAdviceProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AdviceRequest adviceRequest;
                // Only the AdviceRequest constructor is called here; its outcome arrives in
                // adviceCallback with amount, RRN and PAN taken from the purchase reply.
                adviceRequest = new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1)
                        , AppPreferences.getInstance().getIpPort(-1),
                        response.getAmount(),
                        response.getRrn(),
                        response.getStan()
                        , TRANSACTION_KHARID, adviceCallback);
                return null;
            }
        }.execute();
    }

    private void doWhenNotSuccessAndNotReversal() {
        Logger.debug(this, "doWhenNotSuccessAndNotReversal", "IAPActivity");
        // A decline that needs no reversal clears both reversal flags and marks the last
        // transaction "S" with the host's response code.
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setReversalNeeded(false);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(),
                "S", response.getResponseCode(),
                response.getTransDate(),
                response.getTransTime());
        runOnUiThread(this::restartPrintProgress);
        // Prints the decline receipt; onNoPrintResult ends with the host error whether or not
        // printing worked.
        ReceiptPrinter.getInstance().printTransactionAmount(false, true, response, ACTIVITY_KHARID, track2, null, null, null, null, null, null, null, -1, true, this::onNoPrintResult);
    }

    private void doWhenNotSuccessAndReversal() {
        Logger.debug(this, "doWhenNotSuccessAndReversal", "IAPActivity");
        // Flags are raised and the transaction marked "R" before the reversal goes out, so they
        // show a pending reversal until the reply and its receipt clear them.
        PersistenceFlags.setReversalPrintNeeded(true);
        PersistenceFlags.setReversalNeeded(true);
        TransactionQueries.applyRevAdv(this
                , AppPreferences.getInstance().getLastTransactionId()
                , "R"
                , response.getResponseCode()
                , response.getTransDate()
                , response.getTransTime());

        doReversal();

    }

    private void doPrintWhenSuccess() {
        Logger.debug(this, "doPrintWhenSuccess ", "IAPActivity");

        runOnUiThread(this::showPrintProgress);
        // Prints the approved-purchase receipt; onPrintSuccessResult then chooses between
        // finishing and asking for a printer check.
        ReceiptPrinter.getInstance().printTransactionAmount(true, true, response, ACTIVITY_KHARID, track2, null, null, null, null, null, null, null, -1, true, this::onPrintSuccessResult);
    }

    private void showPrintProgress() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private void onPrintSuccessResult(int result) {
        // Result 0 counts as printed; any other value leads to the printer-check prompt, whose
        // button repeats the whole print.
        if (result == 0) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
            CounterUtils.incrementPurchasePrintCount();
            // continue with the optional second print after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(this::printReversalDelayed, 1500);
        } else {
            showCheckPrinterDialog();
        }
    }

    private void showCheckPrinterDialog() {
        Logger.debug(this, "showCheckPrinterDialog ", "IAPActivity");
        runOnUiThread(this::showPrinterCheckPrompt);
    }

    private void showPrinterCheckPrompt() {
        ProgressDialogManager.getInstance().dismiss();
        // Skips the prompt when the activity is already finishing, since a dialog cannot be shown
        // on a closing window.
        if (!isFinishing()) {
            dialog = DialogFactory.createIconConfirmDialog(this, this.getString(R.string.please_check_printer), -1, printRetryListener, false);
            dialog.show();
        }
    }

    private void printReversalDelayed() {
        printReversalReceipt();
    }

    private void printReversalReceipt() {
        // Second copy path; it ends in finishWithSuccess whether the copy prints or not.
        if (printMode == 1) {
            ReceiptPrinter.getInstance().printTransactionAmount(true, false, response, ACTIVITY_KHARID, track2, null, null, null, null, null, null, null, -1, true, this::onPrintReversalResult);
        } else {
            finishWithSuccess();
        }
    }

    private void doReversal() {
        Logger.debug(this, "doReversal", "IAPActivity");

        runOnUiThread(this::restartReversalProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Only the ReversalClient constructor is called; the reply or error comes back in
                // reversalCallback.
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        }.execute();


    }

    private void showReversalProgress() {

        if (!this.isFinishing()) {
            ProgressDialogManager.getInstance().show(this, this.getString(R.string.reversal_transaction_message), false);
        }
    }

    /**
     * Serves both the declined-purchase and the connection-error reversal; a reply and an error
     * alike move on to printing the reversal receipt.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        public void onGetData(Transaction message70) {
            Logger.info(this, "reversal response code is:" + message70.getResponseCode());
            runOnUiThread(this::showPrintProgress);
            Logger.debug(WPActivity.this, "reversal onGetData", "IAPActivity");
            // A reversal reply that is not pending clears reversal-needed, while reversal-print-needed
            // stays set until the reversal receipt prints.
            if (!CardUtils.isPendingResponse(message70.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
            }
            checkPrinterStatus();
        }

        public void onGetError(Exception ex, String text) {
            Logger.debug(WPActivity.this, "reversal onGetError " + text, "IAPActivity");
            runOnUiThread(this::showPrintProgressOnError);
            checkPrinterStatus();
        }

        private void showPrintProgress() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(WPActivity.this, getString(R.string.in_print_resid), false);
        }

        private void showPrintProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(WPActivity.this, getString(R.string.in_print_resid), false);
        }
    };

    private void checkPrinterStatus() {
        // Print state 0 means the printer is ready; otherwise no print is attempted and the
        // not-printed prompt appears.
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true, this::onPrintRevResult);
        } else {
            runOnUiThread(this::onRevPrintFailed);
        }
    }

    private void onPrintRevResult(int result) {
        // Dismisses progress on the main thread, since the print callback may arrive elsewhere.
        runOnUiThread(WPActivity::dismissConfirmProgress);
        if (result == 0) {
            CounterUtils.incrementReversePrintCount();
            PersistenceFlags.setReversalPrintNeeded(false);
            String err;
            String itemCode;
            String itemType;
            // response is null when the purchase itself threw, so the fallback uses the generic
            // reversal message with code 207 and type 01, which needs no transaction time.
            if (response != null && response.getResponseCode() != null) {
                err = CardUtils.getResponseMessage(response.getResponseCode());
                itemCode = response.getResponseCode();
                itemType = "02";
            } else {
                err = getString(R.string.reversal_resid_message);
                itemCode = "207";
                itemType = "01";
            }
            finishWithError(err, itemCode, itemType);
        } else {
            // A failed reversal print leaves reversal-print-needed set and shows the prompt.
            showReversalNotPrintedDialog();
        }
    }

    private void onRevPrintFailed() {
        ProgressDialogManager.getInstance().dismiss();
        // Reached when the printer was not ready; progress must go before the prompt replaces it.
        showReversalNotPrintedDialog();
    }

    private void onPrintReversalResult(int result) {
        runOnUiThread(WPActivity::dismissPrintProgress);
        if (result == 0) {
            CounterUtils.incrementAcceptorPurchasePrintCount();
        }
        // The purchase is complete either way; a failed second copy only skips the counter.
        finishWithSuccess();
    }

    private static void dismissPrintProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void onReversalConfirmed(View v) {
        dialog.dismiss();
        String err;
        String itemCode;
        String itemType;
        // Same message and code choice as onPrintRevResult, so closing the not-printed prompt ends
        // with the result a printed reversal gives, though reversal-print-needed stays set.
        if (response != null && response.getResponseCode() != null) {
            err = CardUtils.getResponseMessage(response.getResponseCode());
            itemCode = response.getResponseCode();
            itemType = "02";
        } else {
            err = getString(R.string.reversal_resid_message);
            itemCode = "207";
            itemType = "01";
        }
        finishWithError(err, itemCode, itemType);
    }

    private void showReversalNotPrintedDialog() {
        runOnUiThread(this::showReversalNotPrintedPrompt);
    }

    private void showReversalNotPrintedPrompt() {
        if (!this.isFinishing()) {
            // The confirm button runs onReversalConfirmed, which ends the activity rather than
            // printing again.
            final View.OnClickListener retryReversal = WPActivity.this::onReversalConfirmed;
            dialog = DialogFactory.createConfirmTextDialog(this, this.getString(R.string.please_check_printer), -1, this.getString(R.string.confirm), retryReversal, false);
            dialog.show();
        }
    }

    private static void dismissConfirmProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void onNoPrintResult(int result) {
        runOnUiThread(WPActivity::dismissReprintProgress);
        if (result == 0) {
            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
            // Only a printed decline receipt plays the sound and raises the failed-receipt
            // counter.
            CounterUtils.incrementErrorWithBodyPrintCount();
        }
        // Ends with the host's code and type 02 regardless of the print result; type 02 reads
        // response's date and time.
        finishWithError(CardUtils.getResponseMessage(response.getResponseCode()), response.getResponseCode(), "02");
    }

    private void restartReversalProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this, this.getString(R.string.reversal_transaction_message), false);
    }

    private void restartPrintProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private static void dismissReprintProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    // Masks card data so that only the first six and last four digits of the PAN are logged.
    private static String maskCard(String track) {
        if (track == null) {
            return null;
        }
        String pan = track.split("=")[0];
        // Fewer than ten digits would make the six-digit head and four-digit tail overlap or go
        // out of range, so only "***" is returned; "1234567890123456=..." gives "123456***3456".
        if (pan.length() < 10) {
            return "***";
        }
        return pan.substring(0, 6) + "***" + pan.substring(pan.length() - 4);
    }

    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.debug(WPActivity.this, "pinClickListener", "IAPActivity");

            // The field is disabled and its listener removed first, so when Enter fires twice
            // (key-down in amountField's listener, key-up in dispatchKeyEvent) the second call
            // finds no listener and the PIN pad opens once.
            pinField.setClickable(false);
            pinField.setEnabled(false);
            pinField.setOnClickListener(null);
            hideKeyBoard();
            resetTimeout();
            // An invalid amount ends the activity with code 107 before the PIN pad is opened.
            amount = FormatUtils.toEnglishDigits(amountField.getText().toString());
            amount = amount.replace(",", "");
            if (!InputValidator.isValidAmount(amount)) {
                finishWithError(getString(R.string.amount_value_error), "107", "01");
                return;
            }
            Logger.info(this, "PAN iS = " + maskCard(track2));
            byte[] pan = track2.split("=")[0].getBytes();
            resetTimeout();
            pinPad = new PinController(WPActivity.this);
            pinPad.closePad();
            SoundPlayer.play(Application.getAppContext(), R.raw.s_pass);
            // requestPin receives the track data and amount; onPinEntered then receives the PIN
            // block.
            pinPad.requestPin(track2, this::onPinEntered, amount);
        }

        private void onPinEntered(String pinBlock) {
            pin = pinBlock;
            OnHideKeyboard(pinField);
            // A null PIN block does not go on to OnConfirm, and the PIN field stays disabled; nor
            // does a PIN that arrives after the screen has ended.
            if (pin != null && !isFinishing()) {
                OnConfirm(null);
            }
        }
    };

    private final View.OnClickListener reversalClickListener = WPActivity.this::onReversalRequested;

    private void onReversalRequested(View v) {
        runOnUiThread(this::dismissProgressIfAlive);
        // Marks a reversal as pending with code 199 and no date or time, then finishes with code
        // 203 without contacting the host here.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        TransactionQueries.applyRevAdv(this
                , AppPreferences.getInstance().getLastTransactionId()
                , "R"
                , "199"
                , null
                , null);

        finishWithError(getString(R.string.reversal_resid_message), "203", "02");
        finish();
    }

    /**
     * Posted by postDelay and resetTimeout; when it runs the activity ends with code 201.
     */
    Runnable timeoutRunnable = this::showTimeoutError;

    private void showTimeoutError() {
        finishWithError(getString(R.string.iap_timeout), "201", "01");
    }

    private void dismissProgressIfAlive() {
        if (!this.isFinishing()) {
            ProgressDialogManager.getInstance().dismiss();
        }
    }

    private void showAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this, getString(R.string.advice_message_request), false);
    }

    public void finishWithError(String message, String itemCode, String itemType) {
        Logger.debug(this, "send error - des=" + message + " code=" + itemCode + " type=" + itemType, "IAPActivity");
        Intent data = new Intent();
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", "ERROR");
            jsonObject.put("AndroidPosMessageHeader", "@@PNA@@");
            // TerminalID is sent with English digits whatever digits the stored ID uses.
            jsonObject.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
            jsonObject.put("ResponseCode", itemCode);
            jsonObject.put("ResponseType", itemType);
            jsonObject.put("Description", message);
            // Masked inline as first six, "***", last four, e.g. PAN "1234567890123456" becomes
            // "123456***3456"; this relies on track2 holding a PAN of at least six digits.
            String pan = track2.split("\\=")[0];
            jsonObject.put("CustomerCardNO", pan.substring(0, 6) + "***" + pan.substring(pan.length() - 4, pan.length()));
            // Only type 02 adds the time stamp, as response is read there: transTime "142530" with
            // transDate "0315" gives "14:25:30 ", then CalendarUtils.currentYear(), then "/03/15".
            if (itemType.equalsIgnoreCase("02")) {
                jsonObject.put("TransactionDateTime", response.getTransTime().substring(0, 2) + ":" + response.getTransTime().substring(2, 4) + ":" + response.getTransTime().substring(4, 6) + " " + CalendarUtils.currentYear() + "/" + response.getTransDate().substring(0, 2) + "/" + response.getTransDate().substring(2, 4));
            }

        } catch (JSONException e) {
            // A JSON error is only printed; whatever fields were already added are still sent.
            e.printStackTrace();
        }
        data.putExtra("Result", jsonObject.toString());
        // Result code 2005 with the "Result" extra is what the caller receives, the same pair
        // finishWithSuccess uses.
        setResult(2005, data);
        // Clearing the timeout here keeps timeoutRunnable from finishing again with code 201 after
        // this result is set.
        removeTimeout();
        this.finish();
    }

    public void OnConfirm(View view) {

        Logger.debug(this, "OnConfirm", "IAPActivity");

        // Checks run in order, each ending the activity with its own code: no network 118, printer
        // not ready 102, bad amount 107, bad PIN 119.
        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            finishWithError(getString(R.string.not_connected_message), "118", "01");
            return;
        }

        // The input timeout is dropped once the purchase is committed, so it cannot fire while the
        // host answers.
        removeTimeout();
        //Check Printer
        int printResult = ReceiptPrinter.getInstance().getPrintState();
        Logger.info(this, "Print Res is : " + printResult);
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            finishWithError(ReceiptPrinter.getInstance().getStatusMessage(printResult), "102", "01");
            return;
        }
        // Re-read from the field so the amount sent matches what is shown at confirmation.
        amount = FormatUtils.toEnglishDigits(amountField.getText().toString());
        amount = amount.replace(",", "");
        if (!InputValidator.isValidAmount(amount)) {
            finishWithError(getString(R.string.amount_value_error), "107", "01");
            return;
        }
        if (!InputValidator.isValidPin(this.pin)) {
            finishWithError(getString(R.string.pin_input_message), "119", "01");
            return;
        }

        ProgressDialogManager.getInstance().show(this, this.getString(R.string.purchase_transaction_message), false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ExtendedPurchaseRequest purchaseRequest;
                // Only the constructor is called, with this activity as callback, so the host's
                // answer lands in onGetData or onGetError.
                purchaseRequest = new ExtendedPurchaseRequest(AppPreferences.getInstance().getIpAddress(-1)
                        , AppPreferences.getInstance().getIpPort(-1),
                        amount
                        , pin
                        , track2
                        , WPActivity.this
                        , true,
                        null,
                        true,
                        null);
                return null;
            }
        }.execute();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An Enter release anywhere triggers the PIN step and is not passed to super, so focused
        // views never receive it.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            pinField.callOnClick();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back counts as a failed purchase and returns code 116 to the caller.
        finishWithError(getString(R.string.not_connect_to_server), "116", "01");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wp);

        Logger.debug(this, "****************************************IAPActivity************************", "IAPActivity");
        // Marks the service as running in Application before any transaction starts.
        Application.setServiceRunning(true);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getIntent() != null) {
            // track2 is read only when the extra is present; maskCard accepts a null value.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
                track2 = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
                Logger.info("*********", "TRuck2 is= " + maskCard(track2));
            }
        }

        // The incoming "amount" extra becomes the starting display text, which initUi writes into
        // amountField.
        displayAmount = getIntent().getStringExtra("amount");
        initUi();
    }

    private void initUi() {
        amountField = findViewById(R.id.et_amount);
        EditTextSetup.configure(amountField, true, amountWatcher);
        amountField.setText(displayAmount);

        pinField = findViewById(R.id.et_pin);
        pinField.setOnClickListener(pinClickListener);
        // The PIN field cannot take focus, so it acts only as a button reached by tap or Enter.
        pinField.setFocusable(false);
        pinField.setFocusableInTouchMode(false);
        initToolbar();
        amountField.requestFocus();
        // Enter in the amount field moves on to the PIN step; returning true consumes the
        // key-down.
        amountField.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                pinField.callOnClick();
                return true;
            }
            return false;
        });

        // Has no effect until postDelay has created timeoutHandler.
        resetTimeout();
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_kharid);
        setToolBarTitle(getString(R.string.main_menu_purchase));
        initBackButton(mToolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending timeout and print-question callbacks are removed so neither ends the activity or
        // prints after it is gone.
        if (timeoutHandler != null) {
            removeTimeout();
        }
        if (printDialogHandler != null) {
            printDialogHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onGetData(Transaction message70) {

        Logger.debug(this, "purchase onGetData", "IAPActivity");
        Logger.info(this, "code is :" + Integer.parseInt(message70.getResponseCode()) + " pna rrn is:" + message70.getRrn());


        // Both reversal flags are raised before the reply is examined and stay set unless a branch
        // below clears them; the reversal branch keeps them.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        ProgressDialogManager.getInstance().dismiss();
        response = message70;

        // Only "00" counts as success; CardUtils.isRetryResponse then picks between sending a
        // reversal and just printing a decline.
        if (message70.getResponseCode().equalsIgnoreCase("00")) {

            PersistenceFlags.setTransactionPrintNeeded(true);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);

            // Advice-needed is raised before the advice is sent; adviceCallback clears it only on
            // a non-approved reply.
            PersistenceFlags.setAdviceNeeded(true);

            TransactionQueries.applyRevAdv(this
                    , AppPreferences.getInstance().getLastTransactionId()
                    , "S"
                    , response.getResponseCode()
                    , response.getTransDate()
                    , response.getTransTime());

            doWhenSuccess();
        } else if (CardUtils.isRetryResponse(response.getResponseCode())) {
            doWhenNotSuccessAndReversal();
        } else {
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            doWhenNotSuccessAndNotReversal();
        }
    }


    @Override
    public void onGetError(Exception ex, String s) {
        Logger.debug(this, "purchase onGetError " + s, "IAPActivity");
        runOnUiThread(WPActivity::dismissProgress);
        // These two exception types are handled like a reversal-class reply: the transaction is
        // marked "R" with code 199 and a reversal is sent while response is still null.
        if (ex instanceof ResponseTimeoutException || ex instanceof InvalidMessageException) {
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);

            TransactionQueries.applyRevAdv(this
                    , AppPreferences.getInstance().getLastTransactionId()
                    , "R"
                    , "199"
                    , null
                    , null);
            runOnUiThread(this::showReversalProgress);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                    return null;
                }
            }.execute();
        } else {
            final String err;
            final String item;
            // Other errors end without a reversal: java.net.ConnectException maps to 116, anything
            // else to 117.
            if (ex instanceof ConnectException) {
                err = getString(R.string.not_connect_to_server);
                item = "116"; // NOT_CONNECT_TO_SERVER
            } else {
                err = getString(R.string.not_response_from_server);
                item = "117"; // NOT_RESPONSE_FROM_SERVER
            }
            finishWithError(err, item, "01");
        }
    }

    private static void dismissProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }


    private void finishWithSuccess() {
        Logger.debug(this, "finished", "IAPActivity");
        Intent data = new Intent();
        final JSONObject json = new JSONObject();
        try {
            json.put("Status", "OK");
            json.put("AndroidPosMessageHeader", "@@PNA@@");
            json.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
            // STAN and RRN come from the purchase reply, converted to English digits.
            json.put("STAN", FormatUtils.toEnglishDigits(response.getStan()));
            json.put("RRN", FormatUtils.toEnglishDigits(response.getRrn()));
            json.put("ResponseType", "02");
            json.put("ResponseCode", response.getResponseCode());
            String pan = track2.split("\\=")[0];
            json.put("CustomerCardNO", pan.substring(0, 6) + "***" + pan.substring(pan.length() - 4));
            // Built as in finishWithError: HH:MM:SS from transTime, then CalendarUtils.currentYear(), then
            // the two pairs of transDate.
            json.put("TransactionDateTime", response.getTransTime().substring(0, 2) + ":" + response.getTransTime().substring(2, 4) + ":" + response.getTransTime().substring(4, 6) + " " + CalendarUtils.currentYear() + "/" + response.getTransDate().substring(0, 2) + "/" + response.getTransDate().substring(2, 4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.putExtra("Result", json.toString());
        setResult(2005, data);
        removeTimeout();
        this.finish();
    }

    private final View.OnClickListener printRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A retry arms the 30-second timeout through postDelay, so the activity ends with code
            // 201 unless a finish removes it first.
            postDelay();
            runOnUiThread(this::dismissProgress);
            // Repeats the full success print, which again ends in onPrintSuccessResult.
            doPrintWhenSuccess();
        }

        private void dismissProgress() {
            if (dialog != null) {
                dialog.dismiss();
            }

            ProgressDialogManager.getInstance().dismiss();
        }
    };


    private void postDelay() {
        // Each call makes a new Handler on the calling thread's looper and replaces
        // timeoutHandler.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);

    }


    private final View.OnClickListener printListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.debug(WPActivity.this, "doPrintListener", "IAPActivity");
            // Cancels the auto-print timer first so onPrintTimeout cannot start a second print.
            printDialogHandler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressDialogManager.getInstance().dismiss();

            doPrintWhenSuccess();

        }
    };

    private final View.OnClickListener noPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.debug(WPActivity.this, "dontPrintListener", "IAPActivity");
            printDialogHandler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressDialogManager.getInstance().dismiss();

            // Declining clears print-needed and goes to printReversalReceipt, which with printMode
            // 2 finishes with success.
            PersistenceFlags.setTransactionPrintNeeded(false);

            printReversalReceipt();

        }
    };

    private boolean onDialogKey(final DialogInterface dialog, final int key, final KeyEvent event) {
        Logger.trace(this, "onKey=" + key);
        if (WPActivity.this.dialog != null) {
            // Enter clicks the dialog's confirm view and then removes the key listener, so a
            // repeated Enter cannot click twice.
            if (WPActivity.this.dialog.findViewById(R.id.confirm) != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                WPActivity.this.dialog.findViewById(R.id.confirm).callOnClick();
                WPActivity.this.dialog.setOnKeyListener(null);
            }
        }
        return false;
    }

    private void showPrintBillDialog() {
        Activity activity = this;
        this.dialog = DialogFactory.createPrintQuestionDialog(
                activity
                , getString(R.string.do_you_want_print_bill)
                , getString(R.string.yes)
                , getString(R.string.no)
                , -1
                , this.printListener
                , this.noPrintListener
                , false
                , this.response
                , null
                , track2);

        this.dialog.show();
        // Focus starts on the confirm view, and the key listener below lets Enter press it.
        dialog.findViewById(R.id.confirm).requestFocus();
        this.dialog.setOnKeyListener((dialog, key, event) -> {
            onDialogKey(dialog, key, event);
            return false;
        });

    }

    /**
     * Runs from printDialogHandler when the print question goes unanswered; the receipt is then
     * printed as if yes were chosen.
     */
    private void onPrintTimeout() {
        if (this.dialog != null) {
            dialog.dismiss();
        }
        doPrintWhenSuccess();
    }

    public void removeTimeout() {

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    public void resetTimeout() {

        // Restarts the 30-second countdown from now; the PIN click calls it so the customer gets
        // the full time.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
