/*
 * Runs a card purchase requested by another app: the caller passes a JSON "Data" extra and card
 * track data, the activity validates them, collects the amount and PIN, sends the purchase to the
 * host and ends by setting a JSON "Result" extra whose Status is OK or ERROR. Host outcomes fan
 * out from onGetData: approval code "00" goes through an advice request, receipt handling and a
 * result screen. Codes accepted by CardUtils.isRetryResponse, and connection or message errors,
 * trigger a reversal and its receipt, while other codes print a failure receipt. PersistenceFlags
 * record which of advice, reversal and printing are still pending as each step completes. A
 * 30-second timeout, armed once the request validates, finishes the activity with error 201 unless
 * OnConfirm removes it first.
 */
package ir.co.meldavo.pos.view.kharid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import androidx.appcompat.widget.Toolbar;

import app.bankcard.CardUtils;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.billing.PrintSettings;
import callback.TransactionCallback;
import app.util.CounterUtils;
import calendar.CalendarUtils;
import app.device.PinController;
import dialog.DialogFactory;
import ui.edittext.EditTextSetup;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;
import ui.format.FormatUtils;
import app.handshake.AdviceRequest;
import app.handshake.ExtendedPurchaseRequest;
import app.handshake.ReversalClient;
import config.AmountLimits;
import logging.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import sheba.Account;
import sheba.AccountRepository;
import sound.SoundPlayer;
import app.transactions.TransactionQueries;
import app.ui.ProgressDialogManager;
import validation.InputValidator;
import network.NetworkUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ExtActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TransactionCallback of the purchase request started in OnConfirm, so the host
 * response arrives in onGetData and transport failures in onGetError; advice and reversal report
 * to their own callbacks below.
 */
public class IAPActivity extends ExtActivity implements TransactionCallback {
    /**
     * Defaults to 2; a ReceiptType field in the request replaces it and must be 1 or 2, otherwise
     * the request fails with code 101.
     */
    private int receiptType = 2;
    /**
     * Title picked in the account list dialog and passed to ExtendedPurchaseRequest; it stays null
     * when no list is shown and becomes an empty string when the dialog returns nothing, in which
     * case no PIN is requested.
     */
    private String selectedAccount;
    /**
     * Card track data from the starting intent; the part before '=' is the card number that is
     * masked into results and logs, and the whole value goes to the PIN pad and the purchase
     * request.
     */
    private String track2;
    private EditText amountField;
    private EditText pinField;
    /**
     * Host response stored by onGetData; the advice, reversal, print and result-building paths all
     * read it, so it is null until a response arrives.
     */
    private Transaction pnaMessage;
    private PinController pinHelper;
    /**
     * Display form of the amount as produced by FormatUtils.formatAmount; onCreate first sets it
     * to the raw Amount string, and initUi writes it into the field, which lets the watcher
     * reformat it.
     */
    private String amountText = "";
    /**
     * Amount in English digits without commas, recomputed from the field in getPin and again in
     * OnConfirm, so edits made after the PIN prompt opens are still validated.
     */
    private String amountDigits;
    private String pin;
    /**
     * Set only when the request carries BillNo; whether it is null chooses which
     * ExtendedPurchaseRequest constructor OnConfirm uses.
     */
    private String billNo;
    /**
     * Single slot shared by the account list, printer-check and reversal dialogs; each new dialog
     * overwrites the reference, so only the latest one can be dismissed through it.
     */
    private Dialog dialog;
    /**
     * Receipt settings are kept as the decimal string of an enum ordinal, which is why comparisons
     * build "" + ordinal; updateReceiptTypes replaces both values after an approved response.
     */
    private String firstReceiptType = PrintSettings.getOptionalPrintCode();
    private String secondReceiptType = PrintSettings.getNoPrintCode();
    /**
     * Split lines parsed for transaction type 4; stays null for type 0 and is passed unchanged to
     * the purchase request.
     */
    private ArrayList<Account> additionalData;
    private Handler handler;
    //timeout
    private Handler timeoutHandler;
    /**
     * Delay used by resetTimeout; postDelay arms the first timeout with its own, equal 30-second
     * value.
     */
    private final long timeoutMillis = 1000 * 30;
    /**
     * Request code for the result screen; onActivityResult forwards that screen's result as this
     * activity's own.
     */
    private int resultRequestCode = 2007;

    /**
     * Keeps the amount field grouped and shown in Persian digits while the user types.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String temp = amountText;
            // Input is turned into English digits and stripped of commas before formatting, so
            // Persian digits and old separators never reach formatAmount; an empty field leaves
            // amountText at its previous value.
            if (!TextUtils.isEmpty(s)) {
                amountText = FormatUtils.formatAmount(
                        FormatUtils.toEnglishDigits(s.toString())
                                .replace(",", ""));
            }
            // setText fires this watcher again; comparing with the previous value ends that second
            // pass, because the reformatted text yields the same amountText.
            if (!amountText.equalsIgnoreCase(temp)) {
                amountField.setText(FormatUtils.toPersianDigits(amountText));
                // The cursor goes to the end, measured on amountText, so the next digit is
                // appended rather than inserted.
                amountField.setSelection(amountText.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private View rootView;

    /**
     * Starts PIN entry from the PIN field, the Enter key or the root view; when stored accounts
     * exist and account selection is on, the user first picks one from a list.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Account> accounts = AccountRepository.listForOwner(IAPActivity.this,
                    AppPreferences.getInstance().getSwitchType());
            if (!accounts.isEmpty() && AppPreferences.getInstance().isChooseAccountWhilePurchase()) {
                // Only titles are listed; the chosen title string, not an Account object, becomes
                // selectedAccount.
                ArrayList titles = new ArrayList<>();
                for (int index = 0; index < accounts.size(); index++) {
                    titles.add(accounts.get(index).getTitle());
                }
                dialog = DialogFactory.createChargeTypeDialog(IAPActivity.this, titles, value -> onAccountSelected(value));
                // Showing a dialog on a finishing or destroyed activity would fail, so the list is
                // shown only while the activity is alive.
                if (!isFinishing() && !isDestroyed()) {
                    dialog.show();
                }
            } else {
                getPin();
            }
        }

        // Callback of the list dialog: a non-empty title continues to getPin, anything else clears
        // the selection and leaves the user on the form.
        private void onAccountSelected(String value) {
            if (dialog != null && !isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
            if (value != null && !value.isEmpty()) {
                selectedAccount = value;
                getPin();
            } else {
                selectedAccount = "";
            }
        }
    };


    /**
     * Receives the advice sent after an approved purchase; both outcomes move on to receipt
     * handling, so an advice failure never blocks printing.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction response) {
            Logger.debug(this, "advice response code is:" + response.getResponseCode());
            Logger.log(IAPActivity.this, "advice onGetData", "IAPActivity");

            // The advice flag is cleared only for a final code; a pending code leaves it set, so
            // the advice still counts as outstanding.
            if (!CardUtils.isPendingResponse(response.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
            }

            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
            Logger.log(IAPActivity.this, "advice onGetData pnamessage amount = " + pnaMessage.getAmount(), "IAPActivity");
            // A response continues through the receipt-type rules, while onGetError below prints
            // straight away without consulting them.
            continueAfterAdvice();
        }

        @Override
        public void onGetError(Exception ex, String message) {
            Logger.log(IAPActivity.this, "advice onGetError " + message, "IAPActivity");
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
            Logger.log(IAPActivity.this, "advice onGetData pnamessage amount = " + pnaMessage.getAmount(), "IAPActivity");
            doPrintWhenSuccess();
        }
    };


    /**
     * Receives the reversal result; in both outcomes the reversal receipt is printed next through
     * sendReversalIfNeeded.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction response) {
            Logger.debug(this, "reversal response code is:" + response.getResponseCode());
            runOnUiThread(this::showPrintProgressAfterResponse);

            Logger.log(IAPActivity.this, "reversal onGetData", "IAPActivity");

            // As with advice, only a final response code clears the reversal flag; after
            // onGetError it stays set.
            if (!CardUtils.isPendingResponse(response.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
            }

            sendReversalIfNeeded();
        }

        @Override
        public void onGetError(Exception ex, String message) {
            Logger.log(IAPActivity.this, "reversal onGetError " + message, "IAPActivity");
            runOnUiThread(this::showPrintProgressAfterError);
            sendReversalIfNeeded();
        }

        // Swaps the reversal progress message for the printing message before the reversal receipt
        // is printed; the error variant below does the same.
        private void showPrintProgressAfterResponse() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(IAPActivity.this,
                    getString(R.string.in_print_resid), false);
        }

        private void showPrintProgressAfterError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(IAPActivity.this,
                    getString(R.string.in_print_resid), false);
        }
    };


    /**
     * Decides after the advice whether the first receipt is printed here or the result screen
     * takes over. NO_PRINT clears the print flag, OPTIONAL leaves it, and AMOUNT_BASED clears it
     * only for small amounts; each of these opens the result screen, while any other mode, such as
     * REQUIRED, prints here.
     */
    private void continueAfterAdvice() {
        if (firstReceiptType.equals("" + PrintSettings.PrintMode.NO_PRINT.ordinal())) {
            PersistenceFlags.setTransactionPrintNeeded(false);
        } else if (firstReceiptType.equals("" + PrintSettings.PrintMode.OPTIONAL.ordinal())) {
            // optional receipt: the print flag is left as it is
        } else if (firstReceiptType.equals("" + PrintSettings.PrintMode.AMOUNT_BASED.ordinal())) {
            // Example: with a no-print limit of 50000, an amount of 30000 clears the print flag
            // while 80000 keeps it set; both then open the result screen.
            if (Integer.parseInt(pnaMessage.getAmount()) <= AppPreferences.getInstance().getAmountNotPrint())
                PersistenceFlags.setTransactionPrintNeeded(false);
        } else {
            doPrintWhenSuccess();
            return;
        }
        openResultScreen();
    }

    /**
     * Loads both receipt types from preferences and, where a type is switch-based, takes it from
     * the TLV data of the host response instead.
     */
    private void updateReceiptTypes(Transaction response) {
        firstReceiptType = "" + AppPreferences.getInstance().getFirstReceiptType();
        secondReceiptType = "" + AppPreferences.getInstance().getSecondReceiptType();
        MerchantData merchantData = SipaMessageBuilder.parseTlvFields(response.getTlvData());

        // Switch-based first receipt: a value sent by the host wins, and a missing or empty one
        // falls back to REQUIRED.
        if (Objects.equals(firstReceiptType, "" + PrintSettings.PrintMode.SWITCH_BASED.ordinal())) {
            if (merchantData != null && merchantData.firstReceiptType != null) {
                if (merchantData.firstReceiptType.isEmpty()) {
                    firstReceiptType = PrintSettings.PrintMode.REQUIRED.ordinal() + "";
                } else {
                    firstReceiptType = merchantData.firstReceiptType;
                }
            } else {
                firstReceiptType = PrintSettings.PrintMode.REQUIRED.ordinal() + "";
            }
        }

        // The second receipt is compared against PrintRequirement ordinals; a missing or empty
        // host value falls back to OPTIONAL.
        if (Objects.equals(secondReceiptType, "" + PrintSettings.PrintRequirement.SWITCH_BASED.ordinal())) {
            if (merchantData != null && merchantData.secondReceiptType != null) {
                if (merchantData.secondReceiptType.isEmpty()) {
                    secondReceiptType = PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "";
                } else {
                    secondReceiptType = merchantData.secondReceiptType;
                }
            } else {
                secondReceiptType = PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "";
            }
        }
    }


    /**
     * Prints the first receipt of a host response and, on success, either finishes with the
     * success result or opens the result screen; on printer failure it asks the user to check the
     * printer, and that dialog's button calls this method again.
     */
    private void doPrintWhenSuccess() {
        Logger.log(this, "doPrintWhenSuccess ", "IAPActivity");
        runOnUiThread(this::showPrintingDialog);
        ReceiptPrinter.getInstance().printTransactionAmount(true, true, pnaMessage, ACTIVITY_KHARID, track2, null, null, billNo, null, null, null,
                null, -1, true, new IntCallback() {
                    @Override
                    public void onResult(int printResult) {
                        // Print result 0 means the receipt came out; only then is the
                        // pending-print flag cleared.
                        if (printResult == 0) {
                            removeTimeout();
                            PersistenceFlags.setTransactionPrintNeeded(false);
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);

                            // Counts approved and declined printed receipts separately; an
                            // approved purchase whose second receipt is NO_PRINT finishes here
                            // without the result screen.
                            if (pnaMessage != null && pnaMessage.getResponseCode().equalsIgnoreCase("00")) {
                                CounterUtils.incrementPurchasePrintCount();
                                if (secondReceiptType.equals("" + PrintSettings.PrintMode.NO_PRINT.ordinal())) {
                                    finishWithSuccessResult();
                                    return;
                                }
                            } else {
                                CounterUtils.incrementFailureCount();
                            }


                            // The result screen opens 1500 ms later on the main looper, whatever
                            // thread delivered the print callback.
                            new Handler(Looper.getMainLooper()).postDelayed(this::openResult, 1500);
                        } else {
                            // Any non-zero print result leaves the print flag set and shows a
                            // dialog whose button re-arms the timeout and retries printing.
                            showCheckPrinterDialog();
                        }
                    }

                    private void openResult() {
                        openResultScreen();
                    }
                });
    }

    /**
     * Prints the reversal receipt and then finishes with an error result; printing is attempted
     * only when the printer state is 0, otherwise the check-printer dialog appears straight away.
     */
    private void sendReversalIfNeeded() {
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                @Override
                public void onResult(int printResult) {
                    runOnUiThread(this::hideProgress);
                    if (printResult == 0) {
                        CounterUtils.incrementReversalCount();
                        PersistenceFlags.setReversalPrintNeeded(false);
                        // With a host response the caller gets its code and message with type 02;
                        // after a transport error there is no response code, so the fixed code 207
                        // with type 01 is returned.
                        if (pnaMessage != null && pnaMessage.getResponseCode() != null) {
                            sendErrorResult(CardUtils.getResponseMessage(pnaMessage.getResponseCode()), pnaMessage.getResponseCode(), "02");
                        } else {
                            sendErrorResult(getString(R.string.reversal_resid_message), "207", "01");
                        }
                    } else {
                        // A failed reversal print keeps the reversal print flag set; the dialog's
                        // confirm button still finishes with the same error result as a printed
                        // reversal.
                        showReversalNotPrintedDialog();
                    }
                }

                private void hideProgress() {
                    ProgressDialogManager.getInstance().dismiss();
                }
            });
        } else {
            runOnUiThread(IAPActivity.this::dismissAndShowReversalNotPrinted);
        }
    }

    private void dismissAndShowReversalNotPrinted() {
        ProgressDialogManager.getInstance().dismiss();
        showReversalNotPrintedDialog();
    }

    /**
     * Runs the reversal on a background task; ReversalClient is only constructed here, and its
     * outcome reaches reversalCallback.
     */
    private void doReversal() {
        Logger.log(this, "doReversal", "IAPActivity");
        runOnUiThread(IAPActivity.this::showReversalProgress);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Handles a final decline: no reversal is needed, the transaction record is marked "S" with
     * the host code, a failure receipt is printed and the caller gets the host code with type 02.
     */
    private void doWhenNotSuccessAndNotReversal() {
        Logger.log(this, "doWhenNotSuccessAndNotReversal", "IAPActivity");
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setReversalNeeded(false);
        TransactionQueries.applyRevAdv(this,
                AppPreferences.getInstance().getLastTransactionId(), "S",
                pnaMessage.getResponseCode(), pnaMessage.getDate(), pnaMessage.getTime());
        runOnUiThread(IAPActivity.this::showPrintProgress);
        ReceiptPrinter.getInstance().printTransactionAmount(false, true, pnaMessage, ACTIVITY_KHARID, track2, null, null, billNo, null, null, null,
                null, -1, true, new IntCallback() {
                    @Override
                    public void onResult(int printResult) {
                        runOnUiThread(this::hideProgress);
                        // The failure count and sound follow only a printed receipt, but the error
                        // result is sent whether or not printing worked.
                        if (printResult == 0) {
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                            CounterUtils.incrementFailureCount();
                        }

                        sendErrorResult(CardUtils.getResponseMessage(pnaMessage.getResponseCode()), pnaMessage.getResponseCode(), "02");
                    }

                    private void hideProgress() {
                        ProgressDialogManager.getInstance().dismiss();
                    }
                });
    }

    /**
     * Handles a code that needs reversing: both reversal flags are raised and the transaction
     * record is marked "R" before the reversal request starts.
     */
    private void doWhenNotSuccessAndReversal() {
        Logger.log(this, "doWhenNotSuccessAndReversal", "IAPActivity");
        PersistenceFlags.setReversalPrintNeeded(true);
        PersistenceFlags.setReversalNeeded(true);
        TransactionQueries.applyRevAdv(this,
                AppPreferences.getInstance().getLastTransactionId(), "R",
                pnaMessage.getResponseCode(), pnaMessage.getDate(), pnaMessage.getTime());
        doReversal();
    }


    /**
     * Handles an approved purchase: the stored transaction count goes up by one, and an advice
     * carrying the host's amount, RRN and trace id is sent in the background, continuing in
     * adviceCallback.
     */
    private void doWhenSuccess() {
        Logger.log(this, "doWhenSuccess", "IAPActivity");
        long count = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(count + 1);
        runOnUiThread(IAPActivity.this::showAdviceProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        pnaMessage.getAmount(),
                        pnaMessage.getRrn(),
                        pnaMessage.getTraceId(),
                        TRANSACTION_KHARID,
                        adviceCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Builds the OK result for the calling app from the host response and the card data, then
     * removes the timeout and finishes.
     */
    private void finishWithSuccessResult() {
        Logger.log(this, "finished", "IAPActivity");
        Intent data = new Intent();
        JSONObject output = new JSONObject();
        try {
            output.put("Status", "OK");
            output.put("AndroidPosMessageHeader", "@@PNA@@");
            output.put("TerminalID", FormatUtils.toEnglishDigits(
                    AppPreferences.getInstance().getTerminalId(-1)));
            output.put("STAN", FormatUtils.toEnglishDigits(pnaMessage.getStan()));
            output.put("RRN", FormatUtils.toEnglishDigits(pnaMessage.getRrn()));
            output.put("ResponseType", "02");
            output.put("ResponseCode", pnaMessage.getResponseCode());
            // Masking keeps the first six and last four digits of the card number:
            // "1111222233334444" becomes "111122***4444".
            String cardNumber = track2.split("\\=")[0];
            output.put("CustomerCardNO", cardNumber.substring(0, 6) + "***" + cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
            // Time is read as six digits and date as four: time "093015" gives "09:30:15",
            // followed by the current year from CalendarUtils and the two two-character halves of
            // the date, joined by slashes.
            output.put("TransactionDateTime", pnaMessage.getTime().substring(0, 2) + ":"
                    + pnaMessage.getTime().substring(2, 4) + ":"
                    + pnaMessage.getTime().substring(4, 6) + " "
                    + CalendarUtils.currentYear()
                    + "/" +
                    pnaMessage.getDate().substring(0, 2) + "/"
                    + pnaMessage.getDate().substring(2, 4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result travels as a JSON string in the "Result" extra with RESULT_OK; success or
        // failure is told by its Status field, not by the result code.
        data.putExtra("Result", output.toString());
        setResult(Activity.RESULT_OK, data);
        // Removing the pending timeout before finishing keeps onTimeout from sending a second
        // result later.
        removeTimeout();
        this.finish();
    }


    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_kharid);
        setToolBarTitle(getString(R.string.main_menu_purchase));
        initBackButton(mToolbar);
    }

    /**
     * Wires the amount field, the PIN field and the keys, then restarts the timeout; it runs only
     * when onCreate did not return early on a failed check.
     */
    private void initUi() {
        rootView = findViewById(R.id.iap_root);
        amountField = ((EditText) findViewById(R.id.et_amount));
        EditTextSetup.configure(amountField, true, amountWatcher);
        amountField.setText(amountText);
        pinField = ((EditText) findViewById(R.id.et_pin));
        pinField.setOnClickListener(pinClickListener);
        // The PIN field is not focusable, so it never takes typed input; tapping it only starts
        // the account and PIN flow.
        pinField.setFocusable(false);
        pinField.setFocusableInTouchMode(false);
        initToolbar();
        amountField.requestFocus();
        // Keypad shortcuts on key down: star appends two zeros, pound or F9 append three, and
        // Enter starts PIN entry; for example "25" becomes "2500" or "25000", which the watcher
        // then regroups.
        amountField.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_STAR:
                        String digits = amountField.getText().toString().replace(",", "");
                        amountField.setText(digits + "00");
                        return true;
                    case KeyEvent.KEYCODE_POUND:
                    case KeyEvent.KEYCODE_F9:
                        String amount = amountField.getText().toString().replace(",", "");
                        amountField.setText(amount + "000");
                        return true;
                    case KeyEvent.KEYCODE_ENTER:
                        pinField.callOnClick();
                        return true;
                }
            }
            return false;
        });

        // The root view handles Enter on key up, so Enter also starts PIN entry when the amount
        // field does not have focus.
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_UP)) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    pinField.callOnClick();
                    return true;
                }
            }
            return false;
        });
        // Has effect only if postDelay created timeoutHandler, which happens only for transaction
        // types 0 and 4.
        resetTimeout();
    }

    private void showAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this,
                getString(R.string.advice_message_request), false);
    }

    private void showReversalProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this,
                getString(R.string.reversal_transaction_message), false);
    }

    /**
     * PIN pad callback: a null value means no PIN came back and the form stays; any other value
     * goes to OnConfirm for validation and sending, unless the activity has already ended (for
     * example by timeout) and is finishing.
     */
    private void onPinEntered(String value) {
        pin = value;
        OnHideKeyboard(pinField);
        if (pin != null && !isFinishing()) {
            OnConfirm(null);
        }
    }

    /**
     * The result screen started by openResultScreen ends this activity too, passing its intent
     * data on to the caller with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == resultRequestCode) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Fires 30 seconds after the timeout was last armed and ends the activity with error 201, type
     * 01.
     */
    private void onTimeout() {
        sendErrorResult(getString(R.string.iap_timeout), "201", "01");
    }

    // card number masked like in the result JSON, so the log never holds the full card data
    private static String maskTrack2(String value) {
        if (value == null) {
            return "null";
        }
        String cardNumber = value.split("=")[0];
        // Numbers shorter than ten characters are fully hidden, since six leading plus four
        // trailing digits would reveal all or most of them.
        if (cardNumber.length() < 10) {
            return "***";
        }
        return cardNumber.substring(0, 6) + "***" + cardNumber.substring(cardNumber.length() - 4);
    }


    /**
     * Validates the caller's request before any UI is set up: each failed check sends an error
     * result and returns before initUi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);
        Logger.log(this, "****************************************IAPActivity************************", "IAPActivity");
        Application.setInAppMode(true);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Track data is optional in the extras; without it track2 stays null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
                track2 = (String) (getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2));
                Logger.debug("*********", "TRuck2 is= " + maskTrack2(track2));
            }
        }
        try {
            // The whole request is a JSON string in the "Data" extra; any JSONException below,
            // including a required field missing for getString or getJSONArray, maps to error 101.
            String data = getIntent().getStringExtra("Data");
            if (data == null) {
                sendErrorResult(getString(R.string.message_format_error), "101", "01");
                return;
            }
            final JSONObject jsonObject = new JSONObject(data);
            //message check
            if (!jsonObject.has("AndroidPosMessageHeader")) {
                sendErrorResult(getString(R.string.message_format_error), "101", "01");
                return;
            }

            // The header must equal @@PNA@@ ignoring letter case; the same header is echoed back
            // in every result.
            if (!jsonObject.getString("AndroidPosMessageHeader")
                    .equalsIgnoreCase("@@PNA@@")) {
                sendErrorResult(getString(R.string.message_format_error), "101", "01");
                return;
            }

            String transactionType = jsonObject.getString("TransactionType");
            int trType;
            try {
                trType = Integer.parseInt(transactionType);
            } catch (NumberFormatException e) {
                sendErrorResult(getString(R.string.transaction_type_value_error), "108", "01");
                return;
            }

            if (transactionType == null ||
                    TextUtils.isEmpty(transactionType) || trType < 0) {
                sendErrorResult(getString(R.string.transaction_type_value_error), "108", "01");
                return;
            }

            // Type 0 is a plain purchase and is refused with 101 when both tashim settings are on,
            // while type 4 below requires them both; any other non-negative type skips both
            // branches and goes straight to initUi.
            if (trType == 0) {
                //real purchase
                if (AppPreferences.getInstance().isTashimEnabled(-1) &&
                        AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                    sendErrorResult(getString(R.string.message_format_error), "101", "01");
                    return;
                } else {
                    // Codes 103, 104 and 105 report missing ECRType, Amount and TransactionType
                    // fields, checked in that order.
                    if (!jsonObject.has("ECRType")) {
                        sendErrorResult(getString(R.string.get_ecr_error), "103", "01");
                        return;
                    }

                    if (!jsonObject.has("Amount")) {
                        sendErrorResult(getString(R.string.get_amount_error), "104", "01");
                        return;
                    }

                    if (!jsonObject.has("TransactionType")) {
                        sendErrorResult(getString(R.string.get_transaction_type_error), "105", "01");
                        return;
                    }

                    String ecrType = jsonObject.getString("ECRType");
                    Logger.info("", "ECR = " + ecrType);
                    // ECRType is accepted only as "1" or "2", otherwise error 106.
                    if (!ecrType.equalsIgnoreCase("1")
                            && !ecrType.equalsIgnoreCase("2")) {
                        sendErrorResult(getString(R.string.ecr_value_error), "106", "01");
                        return;
                    }

                    amountText = jsonObject.getString("Amount");
                    if (amountText == null || TextUtils.isEmpty(amountText)) {
                        sendErrorResult(getString(R.string.amount_value_error), "107", "01");
                        return;
                    }

                    if (!InputValidator.isValidAmount(amountText)) {
                        sendErrorResult(getString(R.string.amount_value_error), "107", "01");
                        return;
                    }

                    // Range check after the format check: 999 fails and 1000 passes, values above
                    // AmountLimits.MAX_AMOUNT fail too, and the message shows both bounds grouped
                    // in Persian digits.
                    long amountTotal = Long.parseLong(amountText);
                    if (amountTotal < 1000L
                            || amountTotal > AmountLimits.MAX_AMOUNT) {
                        sendErrorResult(
                                getString(R.string.amount_range_error_message,
                                        FormatUtils
                                                .toPersianDigits(FormatUtils
                                                        .formatAmount("1000")),
                                        FormatUtils
                                                .toPersianDigits(FormatUtils
                                                        .formatAmount("" + AmountLimits.MAX_AMOUNT))), "107",
                                "01");
                        return;
                    }
                    // ReceiptType is optional; when present it must read as an int and be 1 or 2.
                    if (jsonObject.has("ReceiptType")) {
                        receiptType = jsonObject.getInt("ReceiptType");
                        if (receiptType < 1 || receiptType > 2) {
                            sendErrorResult(
                                    getString(R.string.message_format_error), "101",
                                    "01");
                            return;
                        }
                    }

                    // BillNo is optional; when present it must pass InputValidator.isValidBillNo
                    // or the request fails with 124.
                    if (jsonObject.has("BillNo")) {
                        billNo = jsonObject.getString("BillNo");
                        if (!InputValidator.isValidBillNo(billNo)) {
                            sendErrorResult(getString(R.string.bill_no_is_invalid), "124", "01");
                            return;
                        }
                    }
                    // Arms the 30-second timeout only after every check has passed.
                    postDelay();
                }
            } else if (trType == 4) {
                //manual tashim
                //feature is enabled?
                if (!(AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().
                        isDestinationTashimEnabled(-1))) {
                    // Split payment is refused with 110 unless both tashim settings are enabled.
                    sendErrorResult(getString(R.string.device_dont_have_tashim), "110", "01");
                    return;
                }

                if (!jsonObject.has("ECRType")) {
                    sendErrorResult(getString(R.string.get_ecr_error), "103", "01");
                    return;
                }

                if (!jsonObject.has("Amount")) {
                    sendErrorResult(getString(R.string.get_amount_error), "104", "01");
                    return;
                }

                if (!jsonObject.has("TransactionType")) {
                    sendErrorResult(getString(R.string.get_transaction_type_error), "105", "01");
                    return;
                }

                if (!jsonObject.has("AdditionalData")) {
                    sendErrorResult(getString(R.string.not_send_tashim_info), "113", "01");
                    return;
                }

                String ecrType = jsonObject.getString("ECRType");
                Logger.info("", "ECR = " + ecrType);
                if (!ecrType.equalsIgnoreCase("1")
                        && !ecrType.equalsIgnoreCase("2")) {
                    sendErrorResult(getString(R.string.ecr_value_error), "106", "01");
                    return;
                }

                amountText = jsonObject.getString("Amount");
                if (amountText == null || TextUtils.isEmpty(amountText)) {
                    sendErrorResult(getString(R.string.amount_value_error), "107", "01");
                    return;
                }

                if (!InputValidator.isValidAmount(amountText)) {
                    sendErrorResult(getString(R.string.amount_value_error), "107", "01");
                    return;
                }

                long amountTotal = Long.parseLong(amountText);
                if (amountTotal < 1000L
                        || amountTotal > AmountLimits.MAX_AMOUNT) {

                    sendErrorResult(
                            getString(R.string.amount_range_error_message,
                                    FormatUtils
                                            .toPersianDigits(FormatUtils
                                                    .formatAmount("1000")),
                                    FormatUtils
                                            .toPersianDigits(FormatUtils
                                                    .formatAmount("" + AmountLimits.MAX_AMOUNT))), "107",
                            "01");
                    return;
                }

                // Each AdditionalData element supplies Index and AccountAmount; only those two
                // fill the Account, and its other fields are left empty.
                additionalData = new ArrayList<Account>();
                //not check has any field
                JSONArray jsonArray = jsonObject.getJSONArray("AdditionalData");
                int totalAmountFromAccounts = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Account account = new Account("", object.getString("Index"), "", "", "",
                            "", "", "", object.getString("AccountAmount"));
                    additionalData.add(account);
                    // Each AccountAmount is rejected with 114 if fractional or negative and then
                    // added to the running total; a rejected entry returns before the total is compared.
                    if (object.getString("AccountAmount").contains(".") ||
                            Integer.parseInt(object.getString("AccountAmount")) < 0) {
                        sendErrorResult(getString(R.string.amount_not_set_correctly), "114", "01");
                        return;
                    }
                    totalAmountFromAccounts += Integer.parseInt(object.getString("AccountAmount"));
                }

                // The split must add up exactly: Amount 50000 with entries 20000 and 30000 passes,
                // while 20000 and 25000 fails with 115.
                if (Integer.parseInt(amountText) != totalAmountFromAccounts) {
                    sendErrorResult(getString(R.string.total_amount_not_same_with_sended_amount), "115", "01");
                    return;
                }

                if (jsonObject.has("ReceiptType")) {
                    receiptType = jsonObject.getInt("ReceiptType");
                    if (receiptType < 1 || receiptType > 2) {
                        sendErrorResult(
                                getString(R.string.message_format_error), "101",
                                "01");
                        return;
                    }
                }

                if (jsonObject.has("BillNo")) {
                    billNo = jsonObject.getString("BillNo");
                    if (!InputValidator.isValidBillNo(billNo)) {
                        sendErrorResult(getString(R.string.bill_no_is_invalid), "124", "01");
                        return;
                    }
                }
                postDelay();
            }
        } catch (JSONException e) {
            // Any JSON parse or missing-field failure answers 101, the same code as a bad header.
            sendErrorResult(getString(R.string.message_format_error), "101", "01");
            e.printStackTrace();
            return;
        }

        initUi();
    }

    /**
     * Locks the PIN field so a second tap or Enter cannot open another prompt, validates the
     * amount, and asks the PIN pad for a PIN tied to the card track and amount.
     */
    private void getPin() {
        Logger.log(this, "pinClickListener", "IAPActivity");
        pinField.setClickable(false);
        pinField.setEnabled(false);
        pinField.setOnClickListener(null);
        hideKeyBoard();
        // The timeout restarts here and again just before the PIN pad opens, so PIN entry gets the
        // full 30 seconds.
        resetTimeout();

        amountDigits = FormatUtils
                .toEnglishDigits(amountField.getText().toString())
                .replace(",", "");

        if (!InputValidator.isValidAmount(amountDigits)) {
            sendErrorResult(getString(R.string.amount_value_error), "107", "01");
            return;
        }

        Logger.debug(this, "PAN iS = " + maskTrack2(track2));
        track2.split("=")[0].getBytes();

        resetTimeout();
        pinHelper = new PinController(IAPActivity.this);
        pinHelper.closePad();
        SoundPlayer.play(Application.getAppContext(),
                R.raw.s_pass);

        // The PIN comes back through onPinEntered, which continues to OnConfirm.
        pinHelper.requestPin(track2, value -> onPinEntered(value), amountDigits);
    }

    /**
     * Sorts the host response into approved, needs-reversal and plain decline; the reversal flags
     * are raised first and cleared only by the branches that need no reversal.
     */
    @Override
    public void onGetData(Transaction response) {
        Logger.log(this, "purchase onGetData", "IAPActivity");
        Logger.debug(this, "code is :" + Integer.parseInt(response.getResponseCode())
                + " pna rrn is:" + response.getRrn());
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);

        ProgressDialogManager.getInstance().dismiss();
        pnaMessage = response;

        // Only the "00" branch sets the advice and print flags and reads receipt types from the
        // response.
        if (pnaMessage.getResponseCode()
                .equalsIgnoreCase("00")) {
            //success point- 00 response code
            PersistenceFlags.setAdviceNeeded(true);
            PersistenceFlags.setTransactionPrintNeeded(true);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            updateReceiptTypes(response);

            // Records the transaction as "S" with the host code and time before the advice goes
            // out.
            TransactionQueries.applyRevAdv(this,
                    AppPreferences.getInstance().getLastTransactionId(), "S",
                    pnaMessage.getResponseCode(), pnaMessage.getDate(), pnaMessage.getTime());
            playSuccessfulVoice();
            doWhenSuccess();
        } else if(CardUtils.isRetryResponse(pnaMessage.getResponseCode())){
            //not success point - reversal response
            playUnSuccessfulVoice();
            // This branch keeps the reversal flags raised above and starts a reversal.
            doWhenNotSuccessAndReversal();
        }else {
            //not success point - else response
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            playUnSuccessfulVoice();
            doWhenNotSuccessAndNotReversal();
        }
    }

    /**
     * Transport failure of the purchase: ResponseTimeoutException and InvalidMessageException are
     * handled like a reversal code, recording "R" with code 199 and sending a reversal; any other
     * error finishes at once with 116 for ConnectException or 117 otherwise.
     */
    @Override
    public void onGetError(Exception ex, String message) {
        Logger.log(this, "purchase onGetError " + message, "IAPActivity");
        runOnUiThread(IAPActivity::dismissProgress);
        String description;
        String code;
        if (ex instanceof ResponseTimeoutException || ex instanceof InvalidMessageException) {
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
            TransactionQueries.applyRevAdv(this,
                    AppPreferences.getInstance().getLastTransactionId(), "R",
                    "199", null, null);
            // Progress is shown only if the activity is not finishing, but the reversal runs
            // either way.
            runOnUiThread(IAPActivity.this::showReversalProgressIfActive);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            reversalCallback);
                    return null;
                }
            }.execute();
        } else {
            if (ex instanceof ConnectException) {
                description = getString(R.string.not_connect_to_server);
                code = "116";
            } else {
                description = getString(R.string.not_response_from_server);
                code = "117";
            }
            sendErrorResult(description, code, "01");
        }
    }

    /**
     * Builds the ERROR result and ends the activity; type 01 marks errors without a usable host
     * response, type 02 marks a host response code, and only type 02 adds TransactionDateTime from
     * pnaMessage.
     */
    public void sendErrorResult(String description, String code, String type) {
        Logger.log(this, "send error - des=" + description + " code=" + code + " type=" + type, "IAPActivity");
        Intent data = new Intent();
        JSONObject json = new JSONObject();
        try {
            json.put("Status", "ERROR");
            json.put("AndroidPosMessageHeader", "@@PNA@@");
            json.put("TerminalID", FormatUtils.toEnglishDigits(
                    AppPreferences.getInstance().getTerminalId(-1)));
            json.put("ResponseCode", code);
            json.put("ResponseType", type);
            json.put("Description", description);
            json.put("CustomerCardNO", track2 == null ? null : maskTrack2(track2));
            // Time and date are formatted exactly as in finishWithSuccessResult.
            if (type.equalsIgnoreCase("02")) {
                json.put("TransactionDateTime", pnaMessage.getTime().substring(0, 2) + ":"
                        + pnaMessage.getTime().substring(2, 4) + ":"
                        + pnaMessage.getTime().substring(4, 6) + " "
                        + CalendarUtils.currentYear()
                        + "/" +
                        pnaMessage.getDate().substring(0, 2) + "/"
                        + pnaMessage.getDate().substring(2, 4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.putExtra("Result", json.toString());
        setResult(Activity.RESULT_OK, data);
        removeTimeout();
        this.finish();
    }

    /**
     * Enter anywhere also triggers the PIN field; once getPin has removed its listener this does
     * nothing, and the key still goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            pinField.callOnClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Removes any pending timeout so onTimeout cannot run after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            removeTimeout();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A single Runnable instance is used, so removeCallbacks in removeTimeout and resetTimeout
     * matches the posted one.
     */
    Runnable timeoutRunnable = () -> onTimeout();

    public void removeTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Moves the deadline to 30 seconds from now; without a timeoutHandler it does nothing.
     */
    public void resetTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    private static void dismissProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showReversalProgressIfActive() {
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
        }
    }

    /**
     * Printer-check dialog for the first receipt; its button runs printerDialogListener, which
     * retries printing.
     */
    private void showPrinterCheckDialogNow() {
        ProgressDialogManager.getInstance().dismiss();
        if (!isFinishing()) {
            dialog = DialogFactory.createIconConfirmDialog(
                    this,
                    getString(R.string.please_check_printer),
                    -1,
                    printerDialogListener,
                    false
            );
            dialog.show();
        }
    }

    /**
     * Printer-check dialog after a failed reversal print; its confirm button ends the activity
     * through onPrinterCheckRetry.
     */
    private void showPrinterCheckDialogWithConfirm() {
        if (!isFinishing()) {
            dialog = DialogFactory.createConfirmTextDialog(
                    this,
                    getString(R.string.please_check_printer),
                    -1,
                    getString(R.string.confirm),
                    this::onPrinterCheckRetry,
                    false
            );
            dialog.show();
        }
    }

    /**
     * Closes the dialog and sends the same error result a printed reversal would: the host code
     * with type 02 when one exists, otherwise 207 with type 01.
     */
    private void onPrinterCheckRetry(View v) {
        dialog.dismiss();
        final String msg;
        final String code;
        final String type;
        if (pnaMessage != null && pnaMessage.getResponseCode() != null) {
            msg = CardUtils.getResponseMessage(pnaMessage.getResponseCode());
            code = pnaMessage.getResponseCode();
            type = "02";
        } else {
            msg = getString(R.string.reversal_resid_message);
            code = "207";
            type = "01";
        }
        sendErrorResult(msg, code, type);
    }

    /**
     * Plays a double beep when getCustomerPrintBillActive returns 2, otherwise the s tone.
     */
    private void playSuccessfulVoice() {
        Context context;
        int sound;
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 2) {
            context = Application.getAppContext();
            sound = R.raw.beep_double;
        } else {
            context = Application.getAppContext();
            sound = R.raw.s;
        }
        SoundPlayer.playTone(context, sound);
    }

    private void playUnSuccessfulVoice() {
        SoundPlayer.playTone(Application.getAppContext(), R.raw.beep);
    }

    /**
     * Creates timeoutHandler on the calling thread's looper and posts the timeout; resetTimeout
     * and removeTimeout act on whichever handler was created last.
     */
    private void postDelay() {
        final int delay = 1000 * 30;
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, delay);
    }

    /**
     * Printer-check button: re-arms the timeout, closes the dialogs on the main thread and prints
     * the first receipt again.
     */
    private final View.OnClickListener printerDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetTimeout();
            runOnUiThread(this::dismissDialogs);
            doPrintWhenSuccess();
        }

        private void dismissDialogs() {
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressDialogManager.getInstance().dismiss();
        }
    };

    private void showCheckPrinterDialog() {
        Logger.log(this, "showCheckPrinterDialog ", "IAPActivity");
        runOnUiThread(this::showPrinterCheckDialogNow);
    }

    private void showReversalNotPrintedDialog() {
        runOnUiThread(this::showPrinterCheckDialogWithConfirm);
    }

    private void showPrintProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(IAPActivity.this,
                getString(R.string.in_print_resid), false);
    }

    /**
     * Unlike showPrintProgress, it shows the printing message without dismissing the current
     * progress dialog first.
     */
    private void showPrintingDialog() {
        ProgressDialogManager.getInstance().show(IAPActivity.this,
                getString(R.string.in_print_resid), false);
    }

    /**
     * Hands an approved transaction to KharidResultActivity with the host response, track data,
     * bill number and resolved receipt types; its result returns to onActivityResult under code
     * 2007.
     */
    private void openResultScreen() {
        Bundle resBundle = new Bundle();
        resBundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
        resBundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
        resBundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
        resBundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
        resBundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
        resBundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, billNo);
        resBundle.putBoolean(KEY_IS_IN_APP, true);
        resBundle.putString(TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE, firstReceiptType);
        resBundle.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);

        Intent setBalanceIntent = new Intent(IAPActivity.this, KharidResultActivity.class);
        setBalanceIntent.putExtras(resBundle);
        startActivityForResult(setBalanceIntent, resultRequestCode);
    }

    /**
     * Last checks before sending: network, printer state, amount and PIN, failing with 118, 102,
     * 107 and 119; the timeout is removed after the network check, so the host request has no
     * deadline from this activity.
     */
    public void OnConfirm(View v) {
        Logger.log(this, "OnConfirm", "IAPActivity");

        if (!NetworkUtils.isNetworkAvailable(Application.getAppContext())) {
            sendErrorResult(getString(R.string.not_connected_message), "118", "01");
            return;
        }

        removeTimeout();
        int printState = ReceiptPrinter.getInstance().getPrintState();
        Logger.debug(this, "Print Res is : " + printState);
        // A printer state other than 0 ends the request with 102 and the printer's own status
        // message before anything is sent.
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            sendErrorResult(ReceiptPrinter.getInstance()
                    .getStatusMessage(printState), "102", "01");
            return;
        }

        amountDigits = FormatUtils
                .toEnglishDigits(amountField.getText().toString())
                .replace(",", "");

        if (!InputValidator.isValidAmount(amountDigits)) {
            sendErrorResult(getString(R.string.amount_value_error), "107", "01");
            return;
        }

        if (!InputValidator.isValidPin(pin)) {
            sendErrorResult(getString(R.string.pin_input_message), "119", "01");
            return;
        }

        ProgressDialogManager.getInstance().show(IAPActivity.this,
                getString(R.string.purchase_transaction_message), false);

        // The purchase request is only constructed in the background task; this activity gets its
        // outcome through onGetData or onGetError.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Both constructors take the same arguments except billNo, which is added only
                // when the caller sent one.
                if (billNo == null) {
                    new ExtendedPurchaseRequest(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            amountDigits, pin,
                            track2,
                            IAPActivity.this,
                            true,
                            additionalData,
                            true,
                            selectedAccount);
                } else {
                    new ExtendedPurchaseRequest(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            amountDigits, pin,
                            track2,
                            IAPActivity.this,
                            billNo,
                            true,
                            additionalData,
                            true,
                            selectedAccount);
                }
                return null;
            }
        }.execute();
    }
}
