/*
 * Runs a card purchase screen that gets its card track, amount and optional timeout from the
 * launching intent, collects a PIN from the pin pad, sends a purchase request and handles the
 * reply. A successful reply goes through an advice request and then a receipt or result screen
 * chosen by the print mode. A retry-type reply or a connection or message error leads to a
 * reversal and a reversal receipt. Any other failure leads to a failure receipt. Every ending
 * sends a JSON result through Application.paymentManager, and PersistenceFlags records which
 * reversal, advice or print steps are still pending. A delayed timeout posted at startup reports
 * "99" and finishes the screen unless a report cancels it first.
 */
package ir.co.meldavo.pos.view.kharid;

import app.device.PinController;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.handshake.AdviceRequest;
import app.handshake.ExtendedPurchaseRequest;
import app.handshake.ReversalClient;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ExtActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import dialog.DialogFactory;

import app.billing.PrintSettings;

import callback.TransactionCallback;

import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

import logging.Logger;

import navigation.Navigator;

import validation.InputValidator;
import network.NetworkUtils;

import app.persistence.PersistenceFlags;

import app.print.ReceiptPrinter;

import app.prefs.AppPreferences;

import sound.SoundPlayer;

import app.transactions.TransactionQueries;

import app.ui.ProgressDialogManager;

import app.util.CounterUtils;

import calendar.CalendarUtils;

import pos.server.PosSocketServer;

import ui.edittext.EditTextSetup;

import ui.format.FormatUtils;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TransactionCallback for the purchase request started in OnConfirm. The two inner
 * callbacks handle the advice and reversal replies.
 */
public class PC2PosActivity extends ExtActivity implements TransactionCallback {

    /**
     * amountDigits holds the amount with English digits and no commas. track2 comes from the
     * intent, and the part before '=' is used as the card number. pinBlock is whatever the pin pad
     * returned.
     */
    private String amountDigits, track2, pinBlock;
    private EditText amountView;
    private EditText pinView;
    private Dialog dialog;
    /**
     * Holds the last purchase reply. It stays null until onGetData runs, which is why
     * reportResultCode and onReversalConfirm check it for null.
     */
    private Transaction pnaMessage;
    private PinController pinPad;
    /**
     * onCreate replaces the initial "*" with the intent's amount extra before initUi puts it in
     * the field.
     */
    private String amountText = "*";
    /**
     * Created by postDelay, so it stays null until initUi has run; onDestroy checks for that.
     */
    private Handler handler;
    /**
     * The default of 10000 ms is used unless the intent carries a KEY_TIME_OUT value, which must
     * be a Long because of the cast in onCreate.
     */
    private long timeoutMillis = 10000;
    /**
     * Both receipt types are compared with PrintMode ordinals written as strings, for example "0"
     * or "1", in doPrintWhenSuccess and onPrintResult.
     */
    private String firstReceiptType = PrintSettings.getOptionalPrintCode();
    private String secondReceiptType = PrintSettings.getNoPrintCode();
    /**
     * The AmountText watcher.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s1, int start, int before, int count) {
            // Keeps the previous formatted text, so that setText below, which fires this watcher
            // again, is skipped on the second pass when the formatting no longer changes anything.
            // Without that check the field would reformat itself without end.
            String beforeTextChangeAmountText = amountText;
            //Format the text of the amount field
            if (!TextUtils.isEmpty(s1)) {
                // Commas are stripped before reformatting, so typing one more digit into an
                // already grouped value like "1,234" is reformatted from "12345". An empty field
                // leaves amountText unchanged.
                amountText = FormatUtils.formatAmount(FormatUtils.toEnglishDigits(s1.toString()).replace(",",""));
            }
            //Update the amount text and the cursor position
            if (!amountText.equalsIgnoreCase(beforeTextChangeAmountText)) {
                amountView.setText(FormatUtils.toPersianDigits(amountText));
                // Puts the cursor at the end of the reformatted text, because setText would
                // otherwise reset its position.
                amountView.setSelection(amountText.length());
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * this is the instanse of transation callBack related to advice
     */
    private final TransactionCallback adviceListener = new TransactionCallback() {

        private void dismissAdviceProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        @Override
        public void onGetData(Transaction message) {
            Logger.log(this,"advice response code is:" + message.getResponseCode());
            Logger.logEvent(PC2PosActivity.this, "advice onGetData", "PC2PosActivity");
            // A pending-type response code leaves the advice flag set, so the advice stays marked
            // as needed. An error never clears it.
            if(!CardUtils.isPendingResponse(message.getResponseCode())){
                PersistenceFlags.setAdviceNeeded(false);
            }
            // The shared progress dialog is dismissed on the UI thread, because this callback may
            // be invoked from the background thread that sent the advice.
            runOnUiThread(() -> {
                dismissAdviceProgress();
            });
            Logger.logEvent(PC2PosActivity.this, "advice onGetData pnamessage amount = " + pnaMessage.getAmount(), "PC2PosActivity");
            doPrintWhenSuccess();

        }

        private void dismissAdviceProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
        }

        @Override
        public void onGetError(Exception exception, String message) {
            Logger.logEvent(PC2PosActivity.this, "advice onGetError " + message, "PC2PosActivity");
            runOnUiThread(() -> {
                dismissAdviceProgressOnError();
            });
            Logger.logEvent(PC2PosActivity.this, "advice onGetData pnamessage amount = " + pnaMessage.getAmount(), "PC2PosActivity");
            doPrintWhenSuccess();
        }
    };
    /**
     * The Reversal listener.
     */
    private final TransactionCallback reversalListener = new TransactionCallback() {

        private void hidePrintingProgress() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(PC2PosActivity.this,getString(R.string.in_print_resid),false);
        }

        private void hidePrintingProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(PC2PosActivity.this,getString(R.string.in_print_resid),false);
        }

        @Override
        public void onGetData(Transaction message) {
            Logger.log(this,"reversal response code is:" + message.getResponseCode());
            // Only a non-pending response clears the reversal flag. The error path leaves it set.
            if(!CardUtils.isPendingResponse(message.getResponseCode())){
                PersistenceFlags.setReversalNeeded(false);
            }
            runOnUiThread(() -> hidePrintingProgress());
            Logger.logEvent(PC2PosActivity.this, "reversal onGetData", "PC2PosActivity");
            afterReversal();

        }

        @Override
        public void onGetError(Exception exception, final String message) {
            Logger.logEvent(PC2PosActivity.this, "reversal onGetError " + message, "PC2PosActivity");

            runOnUiThread(() -> hidePrintingProgressOnError());
            afterReversal();
        }
    };
    /**
     * The Pin click listener.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {

        // The pin pad hands back the pin block here. A null value leaves the screen waiting, and
        // only the timeout or back press ends it then. Any other value goes straight to OnConfirm,
        // unless the screen has already ended and is finishing.
        private void onPinEntered(String s) {

            pinBlock = s;
            OnHideKeyboard(pinView);
            if (pinBlock != null && !PC2PosActivity.this.isFinishing()) {
                PC2PosActivity.this.OnConfirm(null);
            }
        }

        @Override
        public void onClick(View view) {
            Logger.logEvent(PC2PosActivity.this, "pinClickListener", "PC2PosActivity");
            // The pin field is disabled and its listener removed before anything else, so a second
            // tap or a repeated Enter key cannot start a second PIN request while this one runs.
            pinView.setClickable(false);
            pinView.setEnabled(false);
            pinView.setOnClickListener(null);
            hideKeyBoard();

            amountDigits = FormatUtils.toEnglishDigits(amountView.getText().toString()).replace(",","");
            // Re-reads the amount from the field in the same way as OnConfirm. An invalid amount
            // reports "99" and no PIN is requested.
            if (!InputValidator.isValidAmount(amountDigits)) {
                reportResultCode("99");
                return;
            }
            // Logs only the masked card number, which is the part of track2 before '='.
            Logger.log(this,"PAN iS = " + CardUtils.zeroMiddleDigits(track2.split("=")[0]));
            track2.split("=")[0].getBytes();

            pinPad = new PinController(PC2PosActivity.this);
            // The pad is closed before requestPin, so each request starts from a closed pad.
            pinPad.closePad();
            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_pass);
            // Passes the full track2 and the comma-free amount to the pad. The pin block comes
            // back asynchronously through onPinEntered.
            pinPad.requestPin(track2 , (s) -> onPinEntered(s), amountDigits);

        }
    };

    /**
     * A single Runnable instance is kept so that removeTimeout can cancel the exact callback that
     * postDelay scheduled.
     */
    Runnable timeoutRunnable = this::onTimeout;

    private void showReversalProgress() {
        if (!PC2PosActivity.this.isFinishing()) {

            ProgressDialogManager.getInstance().show(PC2PosActivity.this, getString(R.string.reversal_transaction_message), false);
        }
    }

    /**
     * The Close listener.
     */
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        // Used by the printer-retry dialog. It restarts the timeout, closes the dialog and
        // progress, and runs doPrintWhenSuccess again. That reports the result again and retries
        // the print or result screen for the current print mode.
        @Override
        public void onClick(View view) {

            postDelay();
            runOnUiThread(() -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
                ProgressDialogManager.getInstance().dismiss();
            });

            doPrintWhenSuccess();
        }
    };

    private void onNotConnectedConfirm(View v) {
        dialog.dismiss();
        Navigator.returnToMain(PC2PosActivity.this, null);
    }

    private void showNotConnectedDialog() {
        // Skips the dialog if one is already showing or the activity is finishing or destroyed, so
        // dialogs do not stack and never attach to a dead window.
        if ((dialog == null || !dialog.isShowing()) && !this.isFinishing() && !this.isDestroyed()) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_connect_to_server), -1,
                    getString(R.string.confirm), this::onNotConnectedConfirm, false);
            dialog.show();
        }
    }

    private void onNoResponseConfirm(View v) {
        dialog.dismiss();
        Navigator.returnToMain(PC2PosActivity.this, null);
    }

    private void showNoResponseDialog() {
        if ((dialog == null || !dialog.isShowing()) && !this.isFinishing() && !isDestroyed()) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_response_from_server), -1,
                    getString(R.string.confirm), this::onNoResponseConfirm, false);
            dialog.show();
        }
    }

    /**
     * Show printer retry dialog.
     */
    private void showPrinterRetryDialog() {
        ProgressDialogManager.getInstance().dismiss();
        if (!PC2PosActivity.this.isFinishing()) {
            // Confirming this dialog runs closeListener, which retries the success print flow.
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer), -1, closeListener, false);
            dialog.show();
        }
    }

    /**
     * Runs after a reversal receipt could not be printed. It reports the purchase response code,
     * or "99" when there is none, and opens the result screen marked as a reversal.
     */
    private void onReversalConfirm(View v) {
        dialog.dismiss();
        reportResultCode(pnaMessage != null && pnaMessage.getResponseCode() != null ? pnaMessage.getResponseCode() : "99");
        Bundle extras = new Bundle();
        extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
        extras.putString(TypeFaceActivity.KEY_TRACK2, track2);
        extras.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        Navigator.openResult(PC2PosActivity.this, extras);
    }

    /**
     * Show printer error dialog.
     */
    private void showPrinterErrorDialog() {
        if (!PC2PosActivity.this.isFinishing()) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_check_printer), -1,
                    getString(R.string.confirm), this::onReversalConfirm, false);
            dialog.show();
        }
    }

    /**
     * Sends the full result of a completed purchase. pnaMessage must be set here, because only
     * JSONException is caught.
     */
    private void reportTransactionResult() {
        Logger.logEvent(this, "finished", "PC2PosActivity");
        /** make response */
        JSONObject res = new JSONObject();
        try {
            String tm = AppPreferences.getInstance().getTerminalId(-1);
            res.put("TM", FormatUtils.toEnglishDigits(tm));
            res.put("SR", FormatUtils.toEnglishDigits(pnaMessage.getStan()));
            res.put("RN", FormatUtils.toEnglishDigits(pnaMessage.getRrn()));
            res.put("RT", "02");
            res.put("RS", pnaMessage.getResponseCode());
            res.put("AM", pnaMessage.getAmount());
            res.put("TR", pnaMessage.getTraceNumber());
            res.put("PN", CardUtils.zeroMiddleDigits(track2.split("\\=")[0]));
            // Splits the reply time into three two-character parts and the date into two, then
            // adds the current year. For example, time "143005" and date "0712" give "14:30:05
            // <year>/07/12". A shorter time or date string would throw.
            res.put("TI", pnaMessage.getTime().substring(0, 2) + ":" + pnaMessage.getTime().substring(2, 4) + ":" + pnaMessage.getTime().substring(4, 6) + " " + CalendarUtils.currentYear() + "/" + pnaMessage.getDate().substring(0, 2) + "/" + pnaMessage.getDate().substring(2, 4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cancels the timeout before sending, so onTimeout cannot later send a second report with
        // "99".
        removeTimeout();
        PosSocketServer paymentManager = Application.paymentManager;
        // When no payment server exists, the result is built but not sent.
        if (paymentManager != null)
            paymentManager.submitRequest(res.toString());

    }

    /**
     * Chooses what follows a successful purchase from firstReceiptType. NO_PRINT clears the print
     * flag and opens the result screen. OPTIONAL opens it with the receipt type and leaves the
     * flag set. AMOUNT_BASED does the same but clears the flag for small amounts. Any other mode
     * prints at once and continues in onPrintResult.
     */
    private void doPrintWhenSuccess() {
        reportTransactionResult();
        Bundle extras;
        if (firstReceiptType.equals(PrintSettings.PrintMode.NO_PRINT.ordinal()+"")) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            extras = new Bundle();
            extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            extras.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            extras.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            extras.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            extras.putString(TypeFaceActivity.KEY_TRACK2, track2);
        } else if(firstReceiptType.equals(PrintSettings.PrintMode.OPTIONAL.ordinal()+"")){
            extras = new Bundle();
            extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            extras.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            extras.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            extras.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            extras.putString(TypeFaceActivity.KEY_TRACK2, track2);
            extras.putString(TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE, firstReceiptType);

        }
        else if(firstReceiptType.equals(PrintSettings.PrintMode.AMOUNT_BASED.ordinal()+"")){
            // The amount is parsed as an int and compared with the configured limit. For example,
            // amount "50000" with a limit of 100000 clears the print flag, while 150000 leaves it
            // set. A non-numeric amount throws NumberFormatException.
            if(Integer.parseInt(pnaMessage.getAmount()) <= (AppPreferences.getInstance().getAmountNotPrint())){
                PersistenceFlags.setTransactionPrintNeeded(false);
            }
            extras = new Bundle();
            extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            extras.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            extras.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            extras.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            extras.putString(TypeFaceActivity.KEY_TRACK2, track2);
            extras.putString(TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE, firstReceiptType);

        }
        else{
            Logger.logEvent(this,"doPrintWhenSuccess ", "PC2POSActivity");
            runOnUiThread(() -> {
                showPrintingDialog();
            });
            ReceiptPrinter.getInstance().printTransactionAmount(true, true, pnaMessage, ACTIVITY_KHARID, track2, null,null,null, null, null, null, null,-1,false,this::onPrintResult);
            return;
        }
        // Reached only by the three non-printing branches, because the direct-print branch returns
        // first. The second receipt type travels to the result screen.
        extras.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
        Navigator.openResult(PC2PosActivity.this, extras);
    }

    /**
     * Shows the reversal progress and then builds a ReversalClient off the UI thread. Constructing
     * it is the whole call here, and its reply arrives through reversalListener.
     */
    private void doReversal() {
        Logger.logEvent(this, "doReversal", "PC2PosActivity");
        runOnUiThread(()->{
            startReversalProgress();
        });
        new AsyncTask<Void, Void, Void>(){


            @Override
            protected Void doInBackground(Void... values) {
                new ReversalClient(AppPreferences.getInstance().getServerHost(-1),AppPreferences.getInstance().getServerPort(-1),reversalListener);

                return null;
            }
        }.execute();
    }

    /**
     * Handles a declined purchase that needs no reversal. It reports the result, clears the
     * reversal flags and records the transaction with status "S". Devices in a mode below 4 print
     * a failure receipt, and the others just close.
     */
    private void doWhenNotSuccessAndNotReversal() {
        Logger.logEvent(this, "doWhenNotSuccessAndNotReversal", "PC2PosActivity");
        reportTransactionResult();
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setReversalNeeded(false);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getCurrentTransactionId(), "S", pnaMessage.getResponseCode(), pnaMessage.getDate(), pnaMessage.getTime());

        if(AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
            Bundle extras = new Bundle();
            extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            extras.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            extras.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            extras.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
            extras.putString(TypeFaceActivity.KEY_TRACK2, track2);

            runOnUiThread(() -> {
                dismissReversalDialog();
            });

            // A pick-up response shows the warning progress instead of the printing notice. The
            // same response later delays the reprint in onRetryPrinted.
            if (CardUtils.isPickUpResponse(pnaMessage.getResponseCode()))
                runOnUiThread(() -> {
                    showWarningDialog();
                });
            else
                runOnUiThread(() -> {
                    showPrintingNotice();
                });

            // The extras are built before printing, so the print callback can open the failure
            // result screen with them.
            ReceiptPrinter.getInstance().printTransactionAmount(false, true, pnaMessage, ACTIVITY_KHARID, track2, null,null,null, null, null, null, null,-1,false,(printResult) -> {

                onRetryPrinted(extras,printResult);

            });
        }
        else{
            Navigator.close(this);

        }
    }

    /**
     * Sets both reversal flags and records status "R" before the reversal starts. If the reversal
     * never completes, the flags still mark it as pending.
     */
    private void doWhenNotSuccessAndReversal() {
        Logger.logEvent(this, "doWhenNotSuccessAndReversal", "PC2PosActivity");
        PersistenceFlags.setReversalPrintNeeded(true);
        PersistenceFlags.setReversalNeeded(true);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getCurrentTransactionId(), "R", pnaMessage.getResponseCode(), pnaMessage.getDate(), pnaMessage.getTime());
        doReversal();
    }

    /**
     * Counts the success, for example 41 becomes 42, before requesting the advice. Its reply goes
     * to adviceListener, which then runs doPrintWhenSuccess.
     */
    private void doWhenSuccess() {
        Logger.logEvent(this, "doWhenSuccess", "PC2PosActivity");
        long totalCount = AppPreferences.getInstance().getTransactionCount();
        totalCount += 1;
        AppPreferences.getInstance().setTransactionCount(totalCount);
        runOnUiThread(()->{
            showAdviceDialog();
        });

       new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... strings) {
                // Built off the UI thread, like the purchase and reversal requests. It carries the
                // amount, RRN and advice data from the purchase reply.
                new AdviceRequest(AppPreferences.getInstance().getServerHost(-1),AppPreferences.getInstance().getServerPort(-1), pnaMessage.getAmount(),pnaMessage.getRrn(),pnaMessage.getAdviceData(),TRANSACTION_KHARID,adviceListener);
                return null;
            }
        }.execute();
    }

    /**
     * The reversal receipt is printed only when the printer state is 0, the same state OnConfirm
     * requires before a purchase. Any other state goes directly to the not-printed dialog.
     */
    private void afterReversal(){
        if(ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true, printResult -> {
                onReversalPrinted(printResult);
            });
        }
        else{
            runOnUiThread(() -> {
                onReversalPrintFailed();
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wp);
        Logger.logEvent(this, "****************************************PC2PosActivity************************", "PC2PosActivity");
        // Marks the service as running before any UI is set up.
        Application.setServiceRunning(true);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if(getIntent() != null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
                track2 = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
                Logger.log("*********","TRuck2 received");
                if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TIME_OUT)) {
                    if(getIntent().getExtras().get(TypeFaceActivity.KEY_TIME_OUT) != null)
                        timeoutMillis = (Long) getIntent().getExtras().get(TypeFaceActivity.KEY_TIME_OUT);
                }
            }
        }


        amountText = getIntent().getStringExtra(TypeFaceActivity.KEY_AMOUNT);
        initUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is null only if initUi never reached postDelay.
        if (handler != null) {
            removeTimeout();
        }
    }


    @Override
    public void onGetData(final Transaction message) {
        Logger.logEvent(PC2PosActivity.this, "purchase onGetData", "PC2PosActivity");
        // The response code is parsed as an int only for this log line, so a non-numeric code
        // throws here before any branch runs.
        Logger.log(PC2PosActivity.this,"code is :" + Integer.parseInt(message.getResponseCode())+" pna rrn is:"+message.getRrn());
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        // Closes the purchase progress that OnConfirm showed.
        ProgressDialogManager.getInstance().dismiss();
        pnaMessage = message;
        if (message.getResponseCode().equalsIgnoreCase("00")){
            PersistenceFlags.setTransactionPrintNeeded(true);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            PersistenceFlags.setAdviceNeeded(true);
            // The success is recorded with status "S" before the advice starts, so the record
            // exists even if the advice fails.
            TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getCurrentTransactionId(), "S", pnaMessage.getResponseCode(), pnaMessage.getDate(), pnaMessage.getTime());

            playSuccessfulVoice();
            doWhenSuccess();
        } else {

            // Decides between a reversal and a plain failure from the response code.
            boolean requestForReversal = CardUtils.isRetryResponse(pnaMessage.getResponseCode());
            playUnSuccessfulVoice();
            if (requestForReversal) {
                doWhenNotSuccessAndReversal();

            } else {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                doWhenNotSuccessAndNotReversal();

            }
        }

    }

    @Override
    public void onGetError(final Exception exception, final String message) {
        Logger.logEvent(PC2PosActivity.this, "purchase onGetError " + message, "PC2PosActivity");

        // Closes whatever the shared progress dialog is showing, which here is the purchase
        // progress.
        runOnUiThread(() -> dismissAdviceDialog());
        if (exception instanceof ResponseTimeoutException || exception instanceof InvalidMessageException) {

            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
            TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getCurrentTransactionId(), "R", "199", null, null);
            runOnUiThread(()-> showReversalProgress());

            // Starts the reversal inline, in the same way as doReversal, but with the progress
            // shown by showReversalProgress.
            new AsyncTask<Void,Void,Void>(){
                @Override
                protected Void doInBackground(Void... values) {
                    new ReversalClient(AppPreferences.getInstance().getServerHost(-1),AppPreferences.getInstance().getServerPort(-1),reversalListener);

                    return null;
                }
            }.execute();


        } else if (exception instanceof ConnectException){
            reportResultCode("99");
            runOnUiThread(() -> showNotConnectedDialog());

        } else {
            reportResultCode("99");
            runOnUiThread(() -> showNoResponseDialog());
        }

    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_kharid);

        setToolBarTitle(getString(R.string.main_menu_purchase));
        initBackButton(mToolbar);
    }

    /**
     * The PIN field cannot take focus, so the pin pad opens only through a click or the Enter key.
     * postDelay at the end starts the screen timeout.
     */
    private void initUi(){

        amountView=(EditText)findViewById(R.id.et_amount);
        EditTextSetup.configure(amountView,true,amountWatcher);
        // Setting the text runs amountWatcher, which formats the amount from the intent.
        amountView.setText(amountText);

        pinView=(EditText)findViewById(R.id.et_pin);
        pinView.setOnClickListener(pinClickListener);
        pinView.setFocusable(false);
        pinView.setFocusableInTouchMode(false);

        initToolbar();
        amountView.requestFocus();
        // Enter on the amount field acts like tapping the PIN field.
        amountView.setOnKeyListener((view, keyCode, event) -> {
            if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                pinView.callOnClick();
                return true;
            }
            return false;
        });
        postDelay();
    }

    /**
     * Sends a short result for early exits and failures. RN, SR and TI are added only when a reply
     * exists, but PN is always built from track2, so track2 must be set.
     */
    public void reportResultCode(String resultCode)
    {
        Logger.logEvent(this, " code=" + resultCode, "PC2PosActivity");
            /* make response */

        JSONObject res = new JSONObject();
        try {
            String tm = AppPreferences.getInstance().getTerminalId(-1);

            res.put("TM", FormatUtils.toEnglishDigits(tm));
            res.put("RS", resultCode);
            if (pnaMessage != null) {
                res.put("RN", pnaMessage.getRrn());
                res.put("SR", pnaMessage.getStan());
                res.put("TI", pnaMessage.getTime().substring(0,2)+":"+pnaMessage.getTime().substring(2,4)+":"+pnaMessage.getTime().substring(4,6)+" "+ CalendarUtils.currentYear()+"/"+pnaMessage.getDate().substring(0,2)+"/"+pnaMessage.getDate().substring(2,4));

            }
            res.put("PN", CardUtils.zeroMiddleDigits(track2.split("\\=")[0]));

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Cancels the pending timeout, so this report is the only one sent for the ending.
        removeTimeout();
        PosSocketServer paymentManager = Application.paymentManager;
        if (paymentManager != null)
            paymentManager.submitRequest(res.toString());


    }
    /**
     * On confirm.
     *
     * @param view the view
     */
    public void OnConfirm(View view){
        Logger.logEvent(this, "OnConfirm", "PC2PosActivity");
        if(!NetworkUtils.isNetworkAvailable(Application.getAppContext())){
            reportResultCode("99");
            return;
        }

        removeTimeout();
        Logger.log(PC2PosActivity.this,"Print Res is : "+ReceiptPrinter.getInstance().getPrintState());

        // A purchase is sent only when the printer state is 0, so the receipt can later be
        // printed.
        if(ReceiptPrinter.getInstance().getPrintState() != 0){
            reportResultCode("99");
            return;
        }

        amountDigits=FormatUtils.toEnglishDigits(amountView.getText().toString()).replace(",","");

        if(!InputValidator.isValidAmount(amountDigits)) {

            reportResultCode("99");
            return;
        }

        if(!InputValidator.isValidPin(pinBlock)){
            reportResultCode("99");
            return;
        }

        // Shows progress on the calling thread, then builds the purchase request off the UI
        // thread. Its reply comes back to this activity's onGetData or onGetError.
        ProgressDialogManager.getInstance().show(this,getString(R.string.purchase_transaction_message),false);

        new AsyncTask<Void, Void, Void>(){


            @Override
            protected Void doInBackground(Void... voids) {
                new ExtendedPurchaseRequest(AppPreferences.getInstance().getServerHost(-1),AppPreferences.getInstance().getServerPort(-1), amountDigits,pinBlock,track2,PC2PosActivity.this,true,null,true,null);
                return null;
            }
        }.execute();

    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter on key up also triggers the PIN click. The first click removes pinView's listener,
        // so a second callOnClick from the amount field's key listener finds no listener and does
        // nothing.
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            pinView.callOnClick();
            return false;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * On backPress it finishes the curent activity and reports a failed result
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The result is reported after the activity starts finishing. It clears the timeout, so
        // onTimeout cannot report a second time.
        reportResultCode("99");

    }

    private static void dismissProgress(){

        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * A result of 0 counts the reversal print, clears its flag and opens the result screen marked
     * as a reversal. Any other result shows the printer-error dialog, whose confirm button opens
     * the same screen.
     */
    private void onReversalPrinted(int printResult) {

        runOnUiThread(() -> dismissProgress());

        if (printResult == 0) {
            reportResultCode(pnaMessage != null && pnaMessage.getResponseCode() != null ? pnaMessage.getResponseCode() : "99");
            CounterUtils.incrementReversalPrints();
            PersistenceFlags.setReversalPrintNeeded(false);

            Bundle extras = new Bundle();
            extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            extras.putString(TypeFaceActivity.KEY_TRACK2, track2);
            extras.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
            Navigator.openResult(PC2PosActivity.this, extras);

        } else {
            showReversalNotPrintedDialog();
        }
    }

    private void onReversalPrintFailed() {
        ProgressDialogManager.getInstance().dismiss();
        showReversalNotPrintedDialog();
    }

    /**
     * A result of 0 clears the print flag, plays the receipt voice and counts the print. It then
     * closes the screen when the second receipt type is NO_PRINT, or opens the result screen for
     * the second copy. Any other result shows the printer-retry dialog.
     */
    private void onPrintResult(int printResult) {
        runOnUiThread(() -> {
            dismissPrintingDialog();
        });
        if (printResult == 0) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
            CounterUtils.incrementPurchasePrintCount();
            if(secondReceiptType.equals(PrintSettings.PrintMode.NO_PRINT.ordinal()+"")){
                Navigator.close(PC2PosActivity.this);

            }
            else {
                Bundle extras = new Bundle();
                extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                extras.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
                extras.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                extras.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
                extras.putString(TypeFaceActivity.KEY_TRACK2, track2);
                extras.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE,secondReceiptType);
                Navigator.openResult(PC2PosActivity.this, extras);
            }

        } else {
            showCheckPrinterDialog();
        }

    }

    private void showPrintingDialog() {
        ProgressDialogManager.getInstance().show(this,getString(R.string.in_print_resid),false);

    }

    private static void dismissPrintingDialog() {

        ProgressDialogManager.getInstance().dismiss();
    }

    private void startReversalProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this,getString(R.string.reversal_transaction_message),false);
    }

    private static void dismissReversalDialog() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void playSuccessfulVoice() {
        Context context;
        int soundId;
        // Device mode 2 plays the double beep, and every other mode plays the other success sound.
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 2) {
            context = Application.getAppContext();
            soundId = R.raw.beep_double;
        } else {
            context = Application.getAppContext();
            soundId = R.raw.s;
        }
        SoundPlayer.playSound(context, soundId);
    }

    private void playUnSuccessfulVoice() {
        SoundPlayer.playSound(Application.getAppContext(), R.raw.beep);
    }

    /**
     * Each call makes a new Handler on the calling thread and replaces the field. removeTimeout
     * then cancels through that latest handler.
     */
    private void postDelay() {
        handler = new Handler();
        handler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    private void showWarningDialog() {
        ProgressDialogManager.getInstance().show(this,getString(R.string.warning),false);
    }

    private void showPrintingNotice() {
        ProgressDialogManager.getInstance().show(this,getString(R.string.in_print_resid),false);

    }

    /**
     * Used by retryPrintAndFinish, which closes the screen without waiting for the print result.
     */
    private static void ignoreResult(int result) {
        // the print result is ignored
    }

    private void showCheckPrinterDialog() {
        Logger.logEvent(this, "showCheckPrinterDialog ", "PC2PosActivity");
        runOnUiThread(this::showPrinterRetryDialog);
    }

    private void showReversalNotPrintedDialog() {
        runOnUiThread(this::showPrinterErrorDialog);
    }

    /**
     * Starts a second print and closes the screen right away, without waiting for the print
     * callback.
     */
    private void retryPrintAndFinish() {
        ReceiptPrinter.getInstance().printTransactionAmount (false, false, pnaMessage, ACTIVITY_KHARID , track2, null,null,null, null, null, null, null,-1,false, printResult -> ignoreResult(printResult));
        ProgressDialogManager.getInstance().dismiss();
        Navigator.close(PC2PosActivity.this);
    }

    private void retryAfterDelay() {

        runOnUiThread(this::retryPrintAndFinish);
    }

    private static void dismissRetryDialog() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * A result of 0 plays the receipt voice and counts a failed-transaction print. A pick-up
     * response waits 5000 ms and then reprints and closes. Any other response dismisses the
     * progress and opens the failure result screen.
     */
    private void onRetryPrinted(Bundle extras, int printResult) {
        if (printResult == 0) {
            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
            CounterUtils.incrementErrorWithBodyPrintCount();
        }
        if(CardUtils.isPickUpResponse(pnaMessage.getResponseCode())){
            new Handler().postDelayed(this::retryAfterDelay, 5000);
        }
        else {
            runOnUiThread(PC2PosActivity::dismissRetryDialog);
            Navigator.openResult(PC2PosActivity.this, extras);
        }


    }

    private void showAdviceDialog() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this,getString(R.string.advice_message_request),false);
    }

    /**
     * Runs timeoutMillis after the latest postDelay unless a report cancelled it. It sends "99"
     * and closes the screen.
     */
    private void onTimeout() {
        reportResultCode("99");
        finish();
    }

    /**
     * Safe to call before postDelay has run, because a null handler is skipped.
     */
    public void removeTimeout() {
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    private static void dismissAdviceDialog() {

        ProgressDialogManager.getInstance().dismiss();
    }


}
