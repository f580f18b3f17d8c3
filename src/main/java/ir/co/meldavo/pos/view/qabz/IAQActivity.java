/*
 * Runs a bill payment on a card terminal and returns the outcome to the calling activity as a JSON
 * result. onCreate reads the card track and the bill and payment ids from the intent, and initUi
 * prefills the form. The check button reveals the amount and PIN rows, and a PIN read through
 * PinController starts startPayment. PurchaseClient answers through onGetData or onGetError, which
 * lead to an advice and receipt print on approval, a failed-receipt print, or a reversal with its
 * own receipt. PersistenceFlags records which of these steps are still pending, and every path
 * ends in finishWithSuccessResult or finishWithError.
 */
package ir.co.meldavo.pos.view.qabz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.emv.tlv.HexUtils;
import app.bankcard.CardUtils;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.billing.PosChecks;
import callback.TransactionCallback;
import calendar.CalendarUtils;
import app.device.PinController;
import dialog.DialogFactory;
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
import app.util.CounterUtils;
import app.transactions.TransactionQueries;
import validation.InputValidator;
import sound.SoundPlayer;
import network.NetworkUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TransactionCallback for the purchase itself, while advice, reversal and query
 * replies go to separate callback fields so that each stage has its own handling.
 */
public class IAQActivity extends AMainActivity implements TransactionCallback {

    /**
     * Package-visible, which QueryReversalTask relies on when it reads the bill and payment ids
     * from its worker thread.
     */
    EditText paymentIdEdit;
    EditText billIdEdit;
    private EditText amountEdit;
    private EditText referenceEdit;
    private EditText pinEdit;
    private TextView amountLabel;
    private TextView pinLabel;
    private RelativeLayout amountBox;
    private RelativeLayout pinBox;
    private Button confirmButton;
    /**
     * Set from the intent in onCreate or read back from the form; a non-null value makes initUi
     * prefill and lock the form.
     */
    private String billId;
    private String amount;
    /**
     * Card track from the intent. The part before '=' is the card number, which is reported only
     * masked to its first six and last four digits.
     */
    private String track2;
    /**
     * Hex of the PIN block bytes that follow the status byte, set by handlePinResult and checked
     * in startPayment.
     */
    private String pin;
    /**
     * Also the source of the displayed amount when it comes from the intent; see initUi.
     */
    private long paymentId;
    /**
     * Holds one confirmation dialog at a time; checkDialogState dismisses the old one before a new
     * one is assigned.
     */
    private Dialog dialog;
    /**
     * Defaults to 1004 and may be replaced by the intent; only the 1004 path sets up and validates
     * the bill form.
     */
    private int requestType = ACTIVITY_QABZ;
    private int qabzType = TypeFaceActivity.QABZ_BARCODE;
    /**
     * Purchase reply stored by onGetData. Advice, printing and both finishers read it afterwards,
     * and it stays null when no reply arrived.
     */
    private Transaction responseData;
    /**
     * resetTimeout and removeTimeout act only when this handler is set; the runnable finishes with
     * code 201 after timeoutMillis.
     */
    private Handler timeoutHandler;
    private final long timeoutMillis = 30000L;
    private PinController pinPad;
    /**
     * A value of 1 prints an extra copy after a successful payment and 2 does not; onCreate
     * rejects any other value coming from IAP data.
     */
    private int receiptType = 2;

    /**
     * Answers the advice sent after an approved payment. The pending-advice flag is cleared only
     * when the response code is not a pending one. Success and error both go on to print the
     * customer receipt, so an advice failure never blocks the receipt.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction responseData) {
            Logger.info(this, "advice response code is:" + responseData.getResponseCode());
            if (!CardUtils.isPendingResponse(responseData.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
            }
            // The progress dialog is a view, so it is swapped on the main thread, while printing
            // is started directly from this callback.
            runOnUiThread(() -> showPrintResultOk());
            doPrintWhenSuccess();
        }

        private void showPrintResultOk() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }

        @Override
        public void onGetError(Exception e, String message) {
            Logger.info(this, "advice error message :" + message);
            runOnUiThread(() -> showPrintResultError());
            doPrintWhenSuccess();
        }

        private void showPrintResultError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }
    };

    /**
     * Dismisses only a dialog that exists and is showing, so it can run before a new dialog is
     * assigned without a separate null check.
     */
    private void checkDialogState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Handles the reversal reply. A non-pending response code clears the pending-reversal flag,
     * and both outcomes go on to print the reversal receipt.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction responseData) {
            Logger.info(this, "reversal response code is:" + responseData.getResponseCode());
            if (!CardUtils.isPendingResponse(responseData.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
            }
            runOnUiThread(() -> showPrintResultOk());
            printReversalReceipt();
        }

        private void showPrintResultOk() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }

        @Override
        public void onGetError(Exception e, String message) {
            runOnUiThread(() -> showPrintResultError());
            printReversalReceipt();
        }

        private void showPrintResultError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }
    };

    /**
     * Prints the reversal receipt only when the printer state is 0. Any other state, or a non-zero
     * print status, shows the check-printer dialog, whose confirm button finishes the activity.
     * After a good print the pending-print flag is cleared and the activity finishes with the
     * reply's message.
     */
    private void printReversalReceipt() {
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                @Override
                public void onResult(int status) {
                    runOnUiThread(() -> dismissProgressDialog());
                    if (status == 0) {
                        PersistenceFlags.setReversalPrintNeeded(false);
                        SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
                        CounterUtils.incrementReversePrintCount();
                        // responseData has no code when the reversal came from onGetError, which
                        // never stores a reply; that case finishes with 207 and type 01 instead of
                        // the reply's own code.
                        if (responseData == null || responseData.getResponseCode() == null)
                            finishWithError(getString(R.string.reversal_resid_message), "207", "01");
                        else
                            finishWithError(CardUtils.getResponseMessage(responseData.getResponseCode()), responseData.getResponseCode(), "02");
                    } else {
                        showReversalNotPrintedDialog();
                    }
                }

                private void dismissProgressDialog() {
                    ProgressDialogManager.getInstance().dismiss();
                }
            });
        } else {
            // With the printer not ready nothing is printed; the progress closes and the
            // check-printer dialog offers to finish.
            runOnUiThread(IAQActivity::dismissProgress);
            showReversalNotPrintedDialog();
        }
    }

    private static void dismissProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Opens the PIN pad when the PIN field is tapped. For 1004 it first checks the bill id,
     * payment id and amount again, ending the activity with codes 120, 121 or 107 on the first bad
     * value, because getPinBlock below receives the amount.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (requestType == ACTIVITY_QABZ) {
                billId = FormatUtils.toEnglishDigits(billIdEdit.getText().toString());
                if (!InputValidator.isValidQabzId(billId)) {
                    finishWithError(getString(R.string.bill_id_value_error), "120", "01");
                    return;
                }
                if (!InputValidator.isValidPaymentId(FormatUtils.toEnglishDigits(paymentIdEdit.getText().toString()))) {
                    finishWithError(getString(R.string.payment_id_value_error), "121", "01");
                    return;
                }
                // Digits are converted to ASCII and the thousands separators are removed, so
                // "120,000" becomes "120000".
                amount = FormatUtils.toEnglishDigits(amountEdit.getText().toString()).replace(",", "");
                if (!InputValidator.isValidAmount(amount)) {
                    finishWithError(getString(R.string.amount_value_error), "107", "01");
                    return;
                }
            }

            // only a masked card number goes to the log
            String panForLog = track2.split("=")[0];
            // Card numbers of ten digits or fewer are logged as "***". Longer ones keep their
            // first six and last four digits, so 6037991234567890 is logged as 603799***7890.
            Logger.info(this, "PAN iS = " + (panForLog.length() > 10
                    ? panForLog.substring(0, 6) + "***" + panForLog.substring(panForLog.length() - 4) : "***"));
            byte[] pane = track2.split("=")[0].getBytes();

            // Restarts the idle timeout while the customer types the PIN.
            resetTimeout();

            // handlePinResult reads byte 0 of this array as a status and bytes 1 to 8 as the PIN
            // block.
            byte[] dReq = new byte[9];

            dReq[0] = 0x03;

            // The listener passes this same array to handlePinResult, so the status and PIN must
            // already be in dReq when the listener fires.
            pinPad = new PinController(IAQActivity.this, track2, false, 1, dReq, dialog -> handlePinResult(dReq, dialog));

            Logger.debug(IAQActivity.this, "dialog res is: " + pinPad.getPinBlock(amount));

            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_pass);
        }

        // Branches on the status byte. A status of 1 does nothing, and 0 stores the PIN and starts
        // the payment through OnConfirm. A status of 2 shows a PIN error dialog that returns to
        // the main screen, and any other value, including the preset 3, returns to the main screen
        // at once.
        private void handlePinResult(byte[] dReq, DialogInterface dialog) {
            if (dReq[0] == 1) {
                return;
            }
            else if (dReq[0] == 0) {
                StringBuilder pinLabel = new StringBuilder();
                // Turns the bytes after the status into hex, so 0x12 0xAB give "12AB"; this string
                // is what PurchaseClient later receives.
                pin = HexUtils.bytesToHexRange(dReq, 1, dReq.length - 1);

                // The field always shows four asterisks whatever the PIN, so the PIN itself is
                // never put into a view.
                for (int i = 0; i < 4; i++) {
                    pinLabel.append("*");
                }
                pinEdit.setText(pinLabel.toString());
                OnHideKeyboard(pinEdit);
                OnConfirm(null);
            }
            else {
                if (dReq[0] == 2) {
                    checkDialogState();
                    IAQActivity.this.dialog = DialogFactory.createConfirmTextDialog(IAQActivity.this, getString(R.string.error_in_get_pin), -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IAQActivity.this.dialog.dismiss();
                            Navigator.returnToMain(IAQActivity.this);
                        }
                    }, true);
                    IAQActivity.this.dialog.show();
                }
                else {
                    checkDialogState();
                    Navigator.returnToMain(IAQActivity.this);
                }
            }
        }
    };

    /**
     * Confirm action of the check-printer dialog. It closes the dialog and retries the customer
     * receipt, which can bring the dialog back if the printer fails again.
     */
    private final View.OnClickListener printCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(() -> dismissAndShowPrintResult());
            doPrintWhenSuccess();
        }

        private void dismissAndShowPrintResult() {
            dialog.dismiss();
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }
    };

    /**
     * Prints the customer receipt for the approved reply. A zero status clears the pending-print
     * flag, counts the print and then calls printOrFinish; any other status asks the user to check
     * the printer and retry.
     */
    private void doPrintWhenSuccess() {
        ReceiptPrinter.getInstance().printTransactionAmount(true, true, responseData, ACTIVITY_QABZ, track2, paymentId + "", billId, null, null, null, null, null, -1, true, new IntCallback() {
            @Override
            public void onResult(int status) {
                if (status == 0) {
                    PersistenceFlags.setTransactionPrintNeeded(false);
                    SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
                    CounterUtils.incrementBillPrintCount();
                    // Posted to the main looper, so printOrFinish, which may finish the activity,
                    // runs on the UI thread 1.5 seconds later.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> onPrintDelayed(), 1500);
                }
                else {
                    showCheckPrinterDialog();
                }
            }

            private void onPrintDelayed() {
                printOrFinish();
            }
        });
    }

    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(() -> dismissProgressAndDialog());
            TransactionQueries.applyRevAdv(IAQActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", "199", null, null);
            finishWithError(getString(R.string.reversal_resid_message), "207", "01");
            finish();
        }

        private void dismissProgressAndDialog() {
            if (!isFinishing()) {
                ProgressDialogManager.getInstance().dismiss();
            }
            dialog.dismiss();
        }
    };

    /**
     * Shows the reversal progress and then sends the reversal on an AsyncTask worker. The client
     * is created and discarded, so its constructor carries out the exchange, and the outcome
     * arrives at reversalCallback.
     */
    private void doReversal() {
        runOnUiThread(() -> showReversalProgress());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Counts the approved transaction in preferences and then sends an advice with the reply's
     * amount, RRN and advice data under 2114. adviceCallback continues to the receipt.
     */
    private void doWhenSuccess() {
        // Read, increment and store, so a stored count of 41 becomes 42.
        long transactionCounter = AppPreferences.getInstance().getTransactionCount();
        transactionCounter++;
        AppPreferences.getInstance().setTransactionCount(transactionCounter);
        runOnUiThread(() -> showAdviceProgress());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), responseData.getAmount(), responseData.getRrn(), responseData.getAdviceData(), TRANSACTION_QABZ, adviceCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Used for decline codes that CardUtils marks as retry. It flags the reversal and its receipt
     * as pending, records the transaction as "R" with the reply's code, date and time, and then
     * starts the reversal.
     */
    private void reverseTransaction() {
        runOnUiThread(() -> dismissProgressAfterReversal());
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        TransactionQueries.applyRevAdv(IAQActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", responseData.getResponseCode(), responseData.getDate(), responseData.getTime());
        doReversal();
    }

    private static void dismissProgressAfterReversal() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Handles a decline that needs no reversal. Both reversal flags are cleared and the
     * transaction is recorded as "S" with the decline code before the receipt prints. The activity
     * finishes with the decline message and type 02 whatever the print status; only a zero status
     * counts the print and plays the receipt sound.
     */
    private void printFailedReceipt() {
        PersistenceFlags.setReversalNeeded(false);
        PersistenceFlags.setReversalPrintNeeded(false);
        TransactionQueries.applyRevAdv(IAQActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", responseData.getResponseCode(), responseData.getDate(), responseData.getTime());
        runOnUiThread(() -> showPrintProgress());
        // Same call as in doPrintWhenSuccess except for its first argument, false here.
        ReceiptPrinter.getInstance().printTransactionAmount(false, true, responseData, ACTIVITY_QABZ, track2, paymentId + "", billId, null, null, null, null, null, -1, true, new IntCallback() {
            @Override
            public void onResult(int status) {
                runOnUiThread(() -> dismissProgressDialog());
                if (status == 0) {
                    CounterUtils.incrementErrorWithBodyPrintCount();
                    SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
                }
                finishWithError(CardUtils.getResponseMessage(responseData.getResponseCode()), responseData.getResponseCode(), "02");

            }

            private void dismissProgressDialog() {
                ProgressDialogManager.getInstance().dismiss();
            }
        });
    }

    /**
     * Returns the approved result as a JSON string under "Result" with RESULT_OK, then stops the
     * timeout and finishes. It needs a reply with a time of at least six characters and a date of
     * at least four, and a card number of six or more digits, or a substring call throws.
     */
    private void finishWithSuccessResult() {
        Intent intent = new Intent();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", "OK");
            jsonObject.put("AndroidPosMessageHeader", "@@PNA@@");
            jsonObject.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
            jsonObject.put("STAN", FormatUtils.toEnglishDigits(responseData.getStan()));
            jsonObject.put("RRN", FormatUtils.toEnglishDigits(responseData.getRrn()));
            jsonObject.put("ResponseType", "02");
            jsonObject.put("ResponseCode", responseData.getResponseCode());
            String pan = track2.split("\\=")[0];
            jsonObject.put("CustomerCardNO", pan.substring(0, 6) + "***" + pan.substring(pan.length() - 4, pan.length()));
            // A time of "143015" and a date of "0612" give "14:30:15 Y/06/12", where Y comes from
            // CalendarUtils.currentYear.
            jsonObject.put("TransactionDateTime", responseData.getTime().substring(0, 2) + ":" +  responseData.getTime().substring(2, 4) + ":" +  responseData.getTime().substring(4, 6) + " " + CalendarUtils.currentYear()  + "/" +  responseData.getDate().substring(0, 2) + "/" +  responseData.getDate().substring(2, 4));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Result", jsonObject.toString());
        setResult(RESULT_OK, intent);

        removeTimeout();
        finish();
    }

    /**
     * Checks the network, printer, bill id, payment id, amount and PIN in that order, finishing
     * with the code of the first failure. Only then does it stop the timeout and send the purchase
     * on a worker thread, with this activity's onGetData or onGetError as the callback.
     */
    private void startPayment() {
        Bundle activityBundle = new Bundle();
        activityBundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, requestType);
        activityBundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, qabzType);

        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            finishWithError(getString(R.string.not_connected_message), "204", "01");
            return;
        }

        int res = ReceiptPrinter.getInstance().getPrintState();
        Logger.info(this, "Print Res is : " + res);
        // A printer not in state 0 stops the flow before the purchase is sent, with the printer's
        // own status message and code 205.
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            finishWithError(ReceiptPrinter.getInstance().getStatusMessage(res), "205", "01");
            return;
        }

        billId = FormatUtils.toEnglishDigits(billIdEdit.getText().toString());
        if (!InputValidator.isValidQabzId(billId)) {
            finishWithError(getString(R.string.bill_id_value_error), "120", "01");
            return;
        }
        // Parsing to long drops leading zeros before validation, so "000123" becomes 123. Empty or
        // non-digit text throws NumberFormatException.
        paymentId = Long.parseLong(FormatUtils.toEnglishDigits(paymentIdEdit.getText().toString()));
        if (!InputValidator.isValidPaymentId(paymentId + "")) {
            finishWithError(getString(R.string.payment_id_value_error), "121", "01");
            return;
        }
        amount = FormatUtils.toEnglishDigits(amountEdit.getText().toString()).replace(",", "");
        if (!InputValidator.isValidAmount(amount)) {
            finishWithError(getString(R.string.amount_value_error), "107", "01");
            return;
        }
        if (!InputValidator.isValidPin(pin)) {
            finishWithError(getString(R.string.pin_input_message), "122", "01");
            return;
        }
        removeTimeout();
        ProgressDialogManager.getInstance().show(this, getString(R.string.qabz_payment_transaction_label), false);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new PurchaseClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), amount, pin, track2, billId, paymentId + "", IAQActivity.this);
                return null;
            }
        }.execute();
    }

    /**
     * The toolbar back arrow cancels with code 202, the same as the system back button.
     */
    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_qabz);
        setToolBarTitle(getString(R.string.main_menu_qabz));
        mBackButton = mToolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(IAQActivity.this::onCancelClicked);
    }

    /**
     * Binds the form views. For 1004 it turns the generic five-row layout into the bill form:
     * labels and icons change, ids from the intent are prefilled and locked, and only the id rows
     * and the check button stay visible until onCheckClicked.
     */
    private void initUi() {
        billIdEdit = (EditText)findViewById(R.id.et_1);
        billIdEdit.addTextChangedListener(new SeparatedTextWatcher(billIdEdit));

        paymentIdEdit = (EditText)findViewById(R.id.et_2);

        amountEdit = (EditText)findViewById(R.id.et_3);

        referenceEdit = (EditText)findViewById(R.id.et_4);

        pinEdit = (EditText)findViewById(R.id.et_5);

        TextView billIdLabel = (TextView)findViewById(R.id.label0);
        TextView paymentIdLabel = (TextView)findViewById(R.id.label1);
        TextView amountLabel = (TextView)findViewById(R.id.label2);
        this.amountLabel = (TextView) findViewById(R.id.label3);
        TextView referenceLabel = (TextView)findViewById(R.id.label4);
        pinLabel = (TextView)findViewById(R.id.label5);

        ImageView billIdIcon = (ImageView)findViewById(R.id.icon1);
        ImageView paymentIdIcon = (ImageView)findViewById(R.id.icon2);
        ImageView amountIcon = (ImageView)findViewById(R.id.icon3);
        ImageView referenceIcon = (ImageView)findViewById(R.id.icon4);
        ImageView pinIcon = (ImageView)findViewById(R.id.icon5);

        RelativeLayout referenceBox = (RelativeLayout)findViewById(R.id.box4);
        RelativeLayout billIdBox = (RelativeLayout)findViewById(R.id.box0);
        amountBox = (RelativeLayout)findViewById(R.id.box5);
        pinBox = (RelativeLayout)findViewById(R.id.box3);
        confirmButton = (Button)findViewById(R.id.confirm_btn);

        if (requestType == ACTIVITY_QABZ) {

            billIdBox.setVisibility(View.GONE);
            billIdLabel.setVisibility(View.GONE);

            billIdEdit.addTextChangedListener(new SeparatedTextWatcher(billIdEdit));
            paymentIdEdit.addTextChangedListener(new SeparatedTextWatcher(paymentIdEdit));
            removeTimeout();

            pinEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            paymentIdLabel.setText(R.string.shenase_qabz);
            amountLabel.setText(R.string.shenase_pardakht);
            this.amountLabel.setText(getString(R.string.amount));

            referenceLabel.setText(getString(R.string.label_qabz_type));
            pinLabel.setText(getString(R.string.pin_label));
            billIdIcon.setImageResource(R.drawable.ic_invoice);
            paymentIdIcon.setImageResource(R.drawable.ic_invoice);
            amountIcon.setImageResource(R.drawable.ic_ic_money_bag);
            referenceIcon.setImageResource(R.drawable.ic_question_mark);
            pinIcon.setImageResource(R.drawable.ic_key);

            // A non-empty bill id from barcode or IAP data is shown and cannot be edited.
            if (billId != null && !TextUtils.isEmpty(billId)) {
                billIdEdit.setText(billId);
                billIdEdit.setEnabled(false);
            }

            // billId is non-null here only when onCreate extracted it, so paymentId also holds the
            // value parsed from the intent.
            if (billId != null) {
                paymentIdEdit.setText(String.valueOf(paymentId));
                amountEdit.addTextChangedListener(new AmountInputWatcher(amountEdit));

                // the second-to-last digit of the bill id selects the bill type
                int query = Integer.parseInt(billId.substring(billId.length()-2, billId.length()-1));
                // For bill id 1234567890123 the selected digit is "2", so query is 2 and it picks
                // both the title and the icon.
                referenceEdit.setText(PosChecks.getQabzTitle(query));
                referenceIcon.setImageResource(PosChecks.getBillIconRes(query));
                // the payment id without its last five digits is the amount in thousands
                amountEdit.setText(String.valueOf(Long.parseLong(Long.toString(paymentId).substring(0, Long.toString(paymentId).length()-5))*1000));
                // As an example of the amount just set, payment id 12034567 has 8 digits, keeps
                // "120" and shows 120000. A payment id of five digits or fewer leaves an empty
                // string, and parseLong throws.
                paymentIdEdit.setEnabled(false);
                amountEdit.setEnabled(false);
                referenceEdit.setEnabled(false);

                // The PIN field acts as a button: it cannot take focus, so a tap reaches
                // pinClickListener and no keyboard opens.
                pinEdit.setOnClickListener(pinClickListener);
                pinEdit.setFocusable(false);
                pinEdit.setFocusableInTouchMode(false);

            }

            // Whatever was prefilled, the reference, amount and PIN rows start hidden;
            // onCheckClicked reveals them once the ids pass validation.
            referenceBox.setVisibility(View.GONE);
            referenceLabel.setVisibility(View.GONE);

            pinBox.setVisibility(View.GONE);
            this.amountLabel.setVisibility(View.GONE);
            amountBox.setVisibility(View.GONE);
            pinLabel.setVisibility(View.GONE);
            amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            amountEdit.setVisibility(View.GONE);
            pinEdit.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);

            final Button chkBtn = (Button) findViewById(R.id.check_btn);
            chkBtn.setText(R.string.check);
            chkBtn.setVisibility(View.VISIBLE);
            // The check button is the only way forward from this screen; the confirm button stays
            // hidden until the check succeeds.
            chkBtn.setOnClickListener(v -> onCheckClicked(chkBtn, v));
            confirmButton.setText(R.string.main_menu_qabz);
        }
        confirmButton.setVisibility(View.GONE);
        initToolbar();
    }

    /**
     * Reads the request type and card track from the intent, then the bill and payment ids from
     * either barcode data or IAP JSON, before building the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iaq);

        Application.setServiceRunning(true);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE)) {
                requestType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE);
            }

            track2 = getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2);

            if (requestType == ACTIVITY_QABZ && getIntent().getExtras().containsKey(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE)) {
                qabzType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE);
                if (qabzType == TypeFaceActivity.QABZ_BARCODE) {
                    String result = getIntent().getExtras().getString(TypeFaceActivity.KEY_BARCODE_DATA);
                    // Barcode data must be exactly 26 characters: the first 13 are the bill id and
                    // the last 13 the payment id. Any other length leaves both unset, and the form
                    // starts empty.
                    if (result != null && result.length() == 26) {
                        billId = result.substring(0, 13);
                        paymentId = Long.parseLong(result.substring(13, 26));
                    }
                }
                else if (qabzType == TypeFaceActivity.QABZ_IAP) {
                    // IAP data is JSON with BillId, PaymentId and an optional ReceiptType. A JSON
                    // or number format error is only printed, keeping whatever ids were read before it.
                    String result =  getIntent().getExtras().getString("Data");
                    JSONObject dataJson = null;
                    try {
                        dataJson = new JSONObject(result);
                        paymentId = Long.parseLong(dataJson.getString("PaymentId"));
                        billId = dataJson.getString("BillId");
                        if (dataJson.has("ReceiptType")) {
                            receiptType = dataJson.getInt("ReceiptType");
                            // A ReceiptType outside 1 to 2 ends the activity at once, before
                            // initUi runs.
                            if (receiptType < 1 || receiptType > 2) {
                                finishWithError(getString(R.string.message_format_error), "101", "01");
                                return;
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        initUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static void dismissProgressOnData() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Handles the purchase reply from PurchaseClient and stores it for every later stage.
     */
    @Override
    public void onGetData(Transaction responseData) {
        // Both reversal flags are raised before the code is examined and cleared only on approval,
        // so the stored flags still call for a reversal if processing stops in between.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        this.responseData = responseData;
        runOnUiThread(() -> dismissProgressOnData());
        // Only "00" counts as approval. The print and advice flags are then raised and the
        // transaction is recorded as "S" before the advice is sent.
        if (responseData.getResponseCode().equalsIgnoreCase("00")) {
            PersistenceFlags.setTransactionPrintNeeded(true);

            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);

            PersistenceFlags.setAdviceNeeded(true);
            TransactionQueries.applyRevAdv(IAQActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", this.responseData.getResponseCode(), this.responseData.getDate(), this.responseData.getTime());
            SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep_double);
            doWhenSuccess();
        } else {
            SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep);
            // Other codes are split by CardUtils.isRetryResponse: retry codes are reversed, and
            // the rest get a failed receipt.
            if (CardUtils.isRetryResponse(this.responseData.getResponseCode())) {
                reverseTransaction();
            }
            else {
                printFailedReceipt();
            }
        }
    }

    /**
     * Receives the bill query started by QueryReversalTask. Both outcomes run on the main thread
     * because they change views.
     */
    TransactionCallback queryCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction responseData) {
            runOnUiThread(() -> handleQueryResult(responseData));
        }

        private void handleQueryResult(Transaction responseData) {
            // Status "00" fills the amount, with "000120000" parsed to 120000 before formatting,
            // and sets the toolbar title from the TLV fields in additionalData. Any other status
            // finishes with the reply's code and type 02.
            if (responseData.responseCode.equalsIgnoreCase("00")) {
                ProgressDialogManager.getInstance().dismiss();
                amountEdit.setText(FormatUtils.formatAmount("" + Integer.parseInt(responseData.getAmount())));
                MerchantData merchantData = SipaMessageBuilder.parseTlvFields(responseData.additionalData);
                setToolBarTitle(merchantData.title);
            }
            else {
                ProgressDialogManager.getInstance().dismiss();
                finishWithError(CardUtils.getResponseMessage(responseData.getResponseCode()), responseData.getResponseCode(),"02");
            }
        }

        @Override
        public void onGetError(Exception e, String message) {
            runOnUiThread(() -> handleQueryError());
        }

        private void handleQueryError() {
            ProgressDialogManager.getInstance().dismiss();
            finishWithError(getString(R.string.qabz_query_error), "123", "02");
        }
    };

    private static void dismissProgressOnError() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showReversalProgressOnError() {
        ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.reversal_transaction_message), false);
    }

    /**
     * Printer callbacks call these helpers, so the dialogs are built on the main thread.
     */
    private void showCheckPrinterDialog() {
        runOnUiThread(() -> showCheckPrinterDialogOnUi());
    }

    private void showReversalNotPrintedDialog() {
        runOnUiThread(() -> showReversalNotPrintedDialogOnUi());
    }

    private void showConnectionError() {
        finishWithError(getString(R.string.not_connect_to_server), "116", "01");
    }

    private void showNoResponseError() {
        finishWithError(getString(R.string.not_response_from_server), "117", "01");
    }

    /**
     * Handles errors from the purchase itself. ResponseTimeoutException and
     * InvalidMessageException raise the reversal flags and send a reversal to reversalCallback.
     * Connection failures finish with 116 and any other error with 117, without a reversal.
     */
    @Override
    public void onGetError(Exception e, String message) {
        runOnUiThread(() -> dismissProgressOnError());
        SoundPlayer.playBeep(Application.getAppContext(), R.raw.beep);
        if (e instanceof ResponseTimeoutException || e instanceof InvalidMessageException) {
            runOnUiThread(() -> showReversalProgressOnError());
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                    return null;
                }
            }.execute();
        }
        else if (e instanceof ConnectException || e instanceof ConnectionException) {
            runOnUiThread(()-> showConnectionError());
        }
        else {
            runOnUiThread(()-> showNoResponseError());
        }
    }

    /**
     * Back never simply closes the screen; it always finishes with the cancel result, code 202.
     */
    @Override
    public void onBackPressed() {
        finishWithError(getString(R.string.iap_cancel_transaction), "202", "01");
    }

    @Override
    public void OnHideKeyboard(View view) {

    }

    /**
     * Called by handlePinResult with null once the PIN is stored; the view is not read.
     */
    public void OnConfirm(View view) {
        startPayment();
    }

    /**
     * Replaces the purchase progress with the advice message instead of showing a second dialog
     * over it.
     */
    private void showAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this, getString(R.string.advice_message_request), false);
    }

    private void showPrintProgress() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private void showReversalProgress() {
        ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.reversal_transaction_message), false);
    }

    private void onCancelClicked(View view) {
        finishWithError(getString(R.string.iap_cancel_transaction), "202", "01");
    }

    /**
     * Validates the typed ids, then reveals and locks the amount and PIN rows. It fills the amount
     * locally when the switch type is 0, and otherwise by querying the server through
     * QueryReversalTask.
     */
    private void onCheckClicked(Button checkButton, View view) {
        if (!InputValidator.isValidQabzId(FormatUtils.toEnglishDigits(billIdEdit.getText().toString()))) {
            finishWithError(getString(R.string.bill_id_value_error), "120", "01");
            return;
        }
        if (!InputValidator.isValidPaymentId(FormatUtils.toEnglishDigits(paymentIdEdit.getText().toString()))) {
            finishWithError(getString(R.string.payment_id_value_error), "121", "01");
            return;
        }

        pinBox.setVisibility(View.VISIBLE);
        amountLabel.setVisibility(View.VISIBLE);
        amountBox.setVisibility(View.VISIBLE);
        pinLabel.setVisibility(View.VISIBLE);
        amountEdit.setVisibility(View.VISIBLE);
        billIdEdit.setEnabled(false);
        paymentIdEdit.setEnabled(false);
        amountEdit.setEnabled(false);
        pinEdit.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        checkButton.setVisibility(View.GONE);

        referenceEdit.addTextChangedListener(new SeparatedTextWatcher(referenceEdit));
        pinEdit.setOnClickListener(pinClickListener);
        pinEdit.setFocusable(false);
        pinEdit.setFocusableInTouchMode(false);
        amountEdit.addTextChangedListener(new AmountInputWatcher(amountEdit));

        // Derives the amount the same way as initUi, so payment id 12034567 gives 120000, but puts
        // the bill type's icon and title on the toolbar instead of in the reference field.
        if (AppPreferences.getInstance().getSwitchType() == 0)
        {
            // the amount and bill type are derived locally from the ids
            amountEdit.setText(Long.parseLong(FormatUtils.toEnglishDigits(paymentIdEdit.getText().toString().substring(0, paymentIdEdit.getText().toString().length() - 5))) * 1000 + "");

            setToolbarIcon(mToolbar, PosChecks.getBillIconRes(Integer.parseInt(billIdEdit.getText().toString().substring(billIdEdit.getText().toString().length()-2, billIdEdit.getText().toString().length()-1))));

            setToolBarTitle(PosChecks.getQabzTitle(Integer.parseInt(billIdEdit.getText().toString().substring(billIdEdit.getText().toString().length()-2, billIdEdit.getText().toString().length()-1))));

        }
        else {
            ProgressDialogManager.getInstance().show(IAQActivity.this, getString(R.string.in_qabz_query), false);
            // The query runs on a worker thread; queryCallback dismisses the progress shown here.
            new QueryReversalTask(this).execute();
        }


    }

    /**
     * Removes any pending timeout before posting a new one, so repeated calls keep one deadline
     * timeoutMillis from the latest call.
     */
    public void resetTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    /**
     * Called before the purchase is sent and by both finishers, so no timeout is left pending
     * after those points.
     */
    public void removeTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    private void onTimeout() {
        finishWithError(getString(R.string.iap_timeout), "201", "01");
    }

    Runnable timeoutRunnable = IAQActivity.this::onTimeout;

    /**
     * No dialog is built while the activity is finishing, because its window is going away.
     */
    private void showCheckPrinterDialogOnUi() {
        ProgressDialogManager.getInstance().dismiss();
        if (!isFinishing()) {
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer), -1, printCheckListener, false);
            dialog.show();
        }
    }

    private void showReversalNotPrintedDialogOnUi() {
        if (!isFinishing()) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_check_printer), -1, getString(R.string.confirm), this::onReversalNotPrintedConfirm, false);
            dialog.show();
        }
    }

    /**
     * Finishes the same way as after a printed reversal, so the caller gets the same result
     * whether or not the reversal receipt printed.
     */
    private void onReversalNotPrintedConfirm(View view) {
        dialog.dismiss();
        if (responseData == null || responseData.getResponseCode() == null)
            finishWithError(getString(R.string.reversal_resid_message), "207", "01");
        else
            finishWithError(CardUtils.getResponseMessage(responseData.getResponseCode()), responseData.getResponseCode(), "02");
    }

    /**
     * Returns an error as JSON with RESULT_OK, so callers tell failure from success by Status and
     * not by the result code. Type 02 adds the transaction time only when a reply exists. The
     * masked card number needs a track2 whose card number has at least six digits.
     */
    public void finishWithError(String message, String responseCode, String responseType) {
        Intent intent = new Intent();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", "ERROR");
            jsonObject.put("AndroidPosMessageHeader", "@@PNA@@");
            jsonObject.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
            jsonObject.put("ResponseCode", responseCode);
            jsonObject.put("ResponseType", responseType);
            jsonObject.put("Description", message);
            String pan = track2.split("\\=")[0];
            jsonObject.put("CustomerCardNO", pan.substring(0, 6) + "***" + pan.substring(pan.length() - 4));
            // a bill query fails before any payment response exists
            if (responseType.equalsIgnoreCase("02") && responseData != null) {
                jsonObject.put("TransactionDateTime", responseData.getTime().substring(0, 2) + ":" +  responseData.getTime().substring(2, 4) + ":" +  responseData.getTime().substring(4, 6) + " " + CalendarUtils.currentYear()  + "/" +  responseData.getDate().substring(0, 2) + "/" +  responseData.getDate().substring(2, 4));
            }


        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Result", jsonObject.toString());
        setResult(RESULT_OK, intent);

        removeTimeout();
        finish();
    }

    /**
     * Runs after the customer receipt. Receipt type 1 prints one more copy, with its second
     * argument false, and finishes whatever the print status; type 2 finishes at once.
     */
    private void printOrFinish() {
        if (receiptType == 1) {
            ReceiptPrinter.getInstance().printTransactionAmount(true, false, responseData, ACTIVITY_QABZ, track2, paymentId + "", billId, null, null, null, null, null, -1, true, new IntCallback() {
                @Override
                public void onResult(int status) {
                    runOnUiThread(() -> dismissProgressDialog());
                    if (status == 0) {
                        CounterUtils.incrementBillPrintCount();
                    }
                    finishWithSuccessResult();
                }

                private void dismissProgressDialog() {
                    ProgressDialogManager.getInstance().dismiss();
                }
            });
        }
        else {
            finishWithSuccessResult();
        }

    }
}
