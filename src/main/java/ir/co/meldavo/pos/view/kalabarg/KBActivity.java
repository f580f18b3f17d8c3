/*
 * Runs one card purchase screen. On creation it reads track 2, the amount, a code and a product
 * list from the launching intent and starts an inquiry in the background. It then lets the user
 * start PIN entry by tapping the PIN field or pressing Enter, and the PIN result leads to
 * OnConfirm, which sends the purchase with this activity as its TransactionCallback. In onGetData
 * a "00" reply sends an advice and, through adviceCallback, reaches doPrintWhenSuccess, which
 * prints or skips the receipt according to the resolved receipt types before opening the result
 * screen. Other replies either record the failure and print a failure receipt, or send a reversal
 * whose callback prints a reversal receipt. PersistenceFlags records at each stage which follow-up
 * steps (advice, reversal, receipt print) are still owed, and the single dialog field always holds
 * the most recently created dialog.
 */
package ir.co.meldavo.pos.view.kalabarg;

import app.bankcard.CardUtils;
import util.codec.HexUtils;
import app.bankcard.MerchantData;
import app.bankcard.Receipt;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.billing.PrintSettings;
import app.billing.PrintSettings.PrintMode;
import app.billing.PrintSettings.PrintRequirement;
import app.util.CounterUtils;
import app.device.PinController;
import dialog.DialogFactory;
import app.handshake.KalaBargAdviceRequest;
import app.handshake.KalaBargPurchaseRequest;
import app.handshake.ReversalClient;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.transactions.TransactionQueries;
import app.ui.ProgressDialogManager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import navigation.Navigator;
import validation.InputValidator;
import network.NetworkUtils;
import callback.TransactionCallback;
import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;
import config.AmountLimits;
import logging.Logger;
import ui.format.FormatUtils;
import sound.SoundPlayer;
import products.ProductItem;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The activity is itself the TransactionCallback of the purchase request only; the inquiry, advice
 * and reversal exchanges each report to their own callback objects.
 */
public class KBActivity extends AMainTimeoutActivity implements TransactionCallback {
    /**
     * Both are filled by the inquiry callback on the UI thread. payedAmount is padded into the
     * purchase, passed to the advice, and subtracted from the entered amount to get the figure
     * shown on the PIN pad.
     */
    String payedAmount, remainAmount;
    /**
     * Read from the intent extras and stays null when the intent carries none; it is forwarded to
     * the inquiry, the PIN pad, the purchase, the advice and every result-screen bundle.
     */
    String track2;
    /**
     * Set by the inquiry callback to the inquiry reply's paidAmount.
     */
    String lastBalance;
    /**
     * Deserialized from the intent and sent unchanged with both the inquiry and the purchase.
     */
    ArrayList<ProductItem>products;
    /**
     * First holds the inquiry reply, which the inquiry callback stores, and OnConfirm reads its
     * additional data. onGetData then replaces it with the purchase reply, which the print,
     * reversal-record and result-screen code read.
     */
    Transaction response;
    TextView remainText;
    TextView payedText;
    /**
     * The field acts as the start button. The click handler disables it, and every rejecting
     * branch re-enables it and reattaches pinClickListener, so a rejected attempt can be retried.
     */
    private EditText pinEdit;
    /**
     * Plain ASCII digits taken from amountText, with Persian digits converted and commas removed;
     * for example a displayed "12,500" becomes "12500".
     */
    private String amount;
    /**
     * Value of the "KEY_KALABARG_AMOUNT" extra; it is shown formatted in amountText and sent as
     * the amount of both the inquiry and the purchase.
     */
    private String kalabargAmount;
    private String kalabargCode;
    /**
     * Created lazily by resetTimeout. It carries both the inactivity timeoutRunnable and the
     * 90-second returnHome that postDelay schedules.
     */
    private Handler timeoutHandler;
    /**
     * This default and the one below hold until checkReceiptTypes overwrites both after a "00"
     * purchase reply.
     */
    private String firstReceiptType = PrintSettings.getOptionalPrintCode();
    private String secondReceiptType = PrintSettings.getNoPrintCode();
    /**
     * One shared reference for every dialog; creating a new dialog overwrites it, and each dismiss
     * handler closes whatever it points to at click time.
     */
    private Dialog dialog;
    /**
     * Text of the receipt parsed from the purchase reply's kalabarg data. It is left unchanged
     * when parsing returns null, and it is passed to the transaction record and the result screen.
     */
    private String billCode;
    private TextView amountText;
    private String pin;
    /**
     * A new controller is made for each PIN attempt; onDestroy calls initPad on the last one.
     */
    private PinController pinRequest;
    private View rootView;
    private Handler printHandler;
    /**
     * Attached to the check-printer dialog, so confirming that dialog retries the receipt print.
     */
    private final View.OnClickListener retryListener = this::retryPrint;
    /**
     * Receives the advice reply sent by doWhenSuccess. Both outcomes go on to doPrintWhenSuccess,
     * so the receipt step does not wait on a successful advice.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        private void hideProgressAfterAdvice() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void hideProgressAfterAdviceError() {
            ProgressDialogManager.getInstance().dismiss();
        }

        @Override
        public void onGetData(Transaction response) {
            Logger.debug(this, "advice response code is:" + response.getResponseCode());
            runOnUiThread(this::hideProgressAfterAdvice);

            // The advice-needed flag is cleared only for a reply that CardUtils does not treat as
            // pending; a pending code leaves the advice marked as still owed.
            if (!CardUtils.isPendingResponse(response.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
            }
            // Runs whatever the advice code was, once the flag has been updated.
            doPrintWhenSuccess();
        }

        @Override
        public void onGetError(Exception e, String error) {
            Logger.debug(this, "advice error message :" + error);
            // On error the advice-needed flag set in onGetData is left true, and printing still
            // goes ahead.
            runOnUiThread(this::hideProgressAfterAdviceError);
            doPrintWhenSuccess();
        }
    };
    /**
     * Receives the reversal reply sent by doReversal. Both the data and the error paths try to
     * print a reversal receipt, and every path ends on the reversal result screen, either straight
     * away or after the check-printer dialog is confirmed.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        private void showPrintingProgressForReversal() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
        }

        private void hideProgressAfterReversal() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void openReversalNotPrinted(KBActivity self) {
            self.showReversalNotPrintedDialog();
        }

        // State 0 counts as printed: the counter is incremented, the reversal-print flag is
        // cleared and the result screen opens in reversal mode. Any other state shows the
        // check-printer dialog, whose confirm opens that same screen with the flag left set.
        private void handleReversalResult(int state) {
            runOnUiThread(this::hideProgressAfterReversal);
            if (state == 0) {
                CounterUtils.incrementS0();
                PersistenceFlags.setReversalPrintNeeded(false);
                Bundle args = new Bundle();
                args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                args.putString(TypeFaceActivity.KEY_TRACK2, track2);
                args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                Navigator.openResult(KBActivity.this, args);
            } else {
                runOnUiThread(() -> openReversalNotPrinted(KBActivity.this));
            }
        }

        private void showReversalNotPrintedAndHide() {
            KBActivity.this.showReversalNotPrintedDialog();
            ProgressDialogManager.getInstance().dismiss();
        }

        private void showPrintingProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
        }

        private void hideProgressAfterReversalError() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void openReversalNotPrintedFromError(KBActivity self) {
            self.showReversalNotPrintedDialog();
        }

        // Mirrors handleReversalResult for the case where the reversal exchange itself failed.
        private void handleReversalErrorResult(int state) {
            runOnUiThread(this::hideProgressAfterReversalError);
            if (state == 0) {
                CounterUtils.incrementS0();
                PersistenceFlags.setReversalPrintNeeded(false);
                Bundle args = new Bundle();
                args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                args.putString(TypeFaceActivity.KEY_TRACK2, track2);
                args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                Navigator.openResult(KBActivity.this, args);
            } else {
                runOnUiThread(() -> openReversalNotPrintedFromError(KBActivity.this));
            }
        }

        private void showReversalNotPrintedOnError() {
            KBActivity.this.showReversalNotPrintedDialog();
        }

        @Override
        public void onGetData(Transaction response) {
            Logger.debug(this, "reversal response code is:" + response.getResponseCode());

            Logger.record(KBActivity.this, "reversal onGetData", "KharidActivity");

            // The reversal-needed flag is cleared only for a non-pending code; a pending code
            // keeps the reversal owed.
            if (!CardUtils.isPendingResponse(response.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
            }

            runOnUiThread(this::showPrintingProgressForReversal);
            // The print is attempted only when the printer state is 0; any other state goes
            // straight to the check-printer dialog.
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, this::handleReversalResult);
            } else {
                runOnUiThread(this::showReversalNotPrintedAndHide);
            }
        }

        @Override
        public void onGetError(Exception e, String error) {
            // On error the reversal-needed flag is not touched, so the reversal stays owed while
            // the reversal receipt is still attempted.
            Logger.record(KBActivity.this, "reversal onGetError " + error, "KharidActivity");

            runOnUiThread(this::showPrintingProgressOnError);
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, this::handleReversalErrorResult);
            } else {
                runOnUiThread(this::showReversalNotPrintedOnError);
            }
        }
    };
    /**
     * Gates PIN entry. The checks run in order: network, printer state, amount format, then amount
     * range. The first failure shows a confirm dialog and restores the field, and only when all
     * four pass is the PIN pad opened.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {

        private void dismissOfflineDialog(View removeViewid) {
            dialog.dismiss();
        }

        private void dismissPrinterStateDialog(View removeViewid) {
            dialog.dismiss();
        }

        private void dismissAmountInputDialog(View removeViewid) {
            dialog.dismiss();
        }

        private void dismissAmountRangeDialog(View removeViewid) {
            dialog.dismiss();
        }


        // Stores the block returned by the pad in pin. OnConfirm runs only for a non-null block,
        // and it repeats the checks before sending.
        private void onPinEntered(final String pinBlock) {
            pin = pinBlock;
            KBActivity.this.OnHideKeyboard(pinEdit);
            if (pin != null) {
                KBActivity.this.OnConfirm(null);
            }
        }

        @Override
        public void onClick(View v) {
            // Disabling the field and detaching its listener first stops a second tap from
            // starting another attempt while this one runs.
            pinEdit.setClickable(false);
            pinEdit.setEnabled(false);
            pinEdit.setOnClickListener(null);

            Logger.record(KBActivity.this, "pinClickListener", "KharidActivity");
            hideKeyBoard();
            if (!NetworkUtils.isConnected(Application.getAppContext())) {
                // Closes any dialog still showing before the shared dialog field is overwritten.
                checkDialogState();
                KBActivity.this.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                        KBActivity.this.getString(R.string.not_connected_message), -1,
                        KBActivity.this.getString(R.string.confirm), this::dismissOfflineDialog, true);
                KBActivity.this.dialog.show();
                pinEdit.setClickable(true);
                pinEdit.setEnabled(true);
                pinEdit.setOnClickListener(pinClickListener);
            } else {
                // The state is read twice. The message shown is built from this first read, while
                // the branch decision uses the second read.
                int printState = ReceiptPrinter.getInstance().getPrintState();
                Logger.debug(this, "Print Res is : " + printState);

                if (ReceiptPrinter.getInstance().getPrintState() != 0) {
                    checkDialogState();

                    KBActivity.this.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                            ReceiptPrinter.getInstance().getStatusMessage(printState),
                            -1, KBActivity.this.getString(R.string.confirm), this::dismissPrinterStateDialog, true);
                    KBActivity.this.dialog.show();
                    pinEdit.setClickable(true);
                    pinEdit.setEnabled(true);
                    pinEdit.setOnClickListener(pinClickListener);
                } else {
                    amount = FormatUtils.toEnglishDigits(amountText.getText().toString()).replace(",", "");
                    if (!InputValidator.isValidAmount(amount)) {
                        checkDialogState();

                        KBActivity.this.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                                KBActivity.this.getString(R.string.amount_input_message),
                                -1, KBActivity.this.getString(R.string.confirm), this::dismissAmountInputDialog, true);
                        KBActivity.this.dialog.show();
                        pinEdit.setClickable(true);
                        pinEdit.setEnabled(true);
                        pinEdit.setOnClickListener(pinClickListener);
                    } else {
                        // The value cannot be malformed here because isValidAmount has already
                        // accepted the string.
                        long amountValue = Long.parseLong(amount);

                        // The accepted range is inclusive at both ends: 999 is rejected, 1000
                        // passes, and anything above AmountLimits.maxAmount is rejected.
                        if (amountValue < 1_000 || amountValue > AmountLimits.maxAmount) {
                            KBActivity.this.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                                    KBActivity.this.getString(R.string.amount_range_error_message, FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + AmountLimits.maxAmount))), -1,
                                    KBActivity.this.getString(R.string.confirm), this::dismissAmountRangeDialog, true);
                            KBActivity.this.dialog.show();
                            pinEdit.setClickable(true);
                            pinEdit.setEnabled(true);
                            pinEdit.setOnClickListener(pinClickListener);
                        } else {

                            // Restarts the inactivity timer so that PIN entry gets a full
                            // TOUCH_TIMEOUT.
                            resetTimeout();
                            pinRequest = new PinController(KBActivity.this);
                            // Closes the pad before a new request is made. The amount shown on the
                            // pad is the entered amount minus payedAmount; for example 50000 -
                            // 20000 sends "30000".
                            pinRequest.closePad();
                            pinRequest.requestPin(track2, this::onPinEntered, (Integer.parseInt(amount) - Integer.parseInt(payedAmount)) + "");
                            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_pass);
                        }
                    }
                }
            }
        }
    };

    private void finishActivity(View view) {
        finish();
    }

    private void dismissNoNetworkDialog(View view) {
        dialog.dismiss();
    }

    private void dismissPrinterBusyDialog(View view) {
        dialog.dismiss();
    }

    private void dismissAndOpenMenuOnError(View view) {
        dialog.dismiss();
        Navigator.openMenu(this, null);
    }

    /**
     * A preference value of exactly 2 plays the double beep; every other value plays the standard
     * success tone.
     */
    private void playSuccessfulVoice() {
        int amountActivity = AppPreferences.getInstance().getCustomerPrintBillActive();
        if (amountActivity == 2) {
            SoundPlayer.playTone(Application.getAppContext(), R.raw.beep_double);

        } else {
            SoundPlayer.playTone(Application.getAppContext(), R.raw.s);
        }
    }

    private void playUnSuccessfulVoice() {
        SoundPlayer.playTone(Application.getAppContext(), R.raw.beep);
    }

    /**
     * Schedules returnHome after 90 000 ms (90 s); retryPrint arms it before printing again.
     */
    private void postDelay() {
        timeoutHandler.postDelayed(this::returnHome, 90_000);
    }

    private void showPrintingProgress() {
        ProgressDialogManager.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
    }

    private void showReversalProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(KBActivity.this, getString(R.string.reversal_transaction_message), false);
    }

    private void showPrintProgressRetry() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
    }

    /**
     * Print results can arrive off the UI thread, so the dialog is shown through runOnUiThread.
     */
    private void showCheckPrinterDialog() {
        Logger.record(KBActivity.this, "showCheckPrinterDialog ", "KharidActivity");

        runOnUiThread(KBActivity.this::showPleaseCheckPrinter);
    }

    /**
     * Confirming this dialog still opens the reversal result screen, so the user is never left on
     * this screen after a reversal.
     */
    private void showReversalNotPrintedDialog() {
        dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                getString(R.string.please_check_printer), -1,
                getString(R.string.confirm),
                view -> dismissAndOpenReversal(view), false);
        dialog.show();
    }

    private void showAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(KBActivity.this, getString(R.string.advice_message_request), false);
    }

    /**
     * Dismisses only a dialog that is actually showing; null or already-closed dialogs are
     * skipped.
     */
    private void checkDialogState() {
        Dialog current = dialog;
        if (current != null && current.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void initBackButton(Toolbar toolbar) {
        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        // The toolbar back arrow finishes the screen in the same way as the hardware back key.
        mBackButton.setOnClickListener(view -> finishActivity(view));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kb);

        // Marks the service as running before the UI and the inquiry start.
        Application.setServiceRunning(true);
        rootView = findViewById(R.id.kb_root);

        // Without extras, track2, kalabargAmount, kalabargCode and products all stay null, and
        // initUi still runs and starts the inquiry.
        if (getIntent() != null && getIntent().getExtras() != null) {
            track2 = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRACK2, null);
            kalabargAmount = getIntent().getExtras().getString(KEY_KALABARG_AMOUNT);
            kalabargCode = getIntent().getExtras().getString(TypeFaceActivity.KEY_KALABARG_CODE);
            products = (ArrayList<ProductItem>) getIntent().getSerializableExtra(KEY_PRODUCTS_INFO);


            // card data is not written to the log
            Logger.debug("*********", "TRuck2 is= " + (track2 == null ? null : "****"));
        }

        initUi();
    }

    /**
     * Pending timeout, returnHome and print callbacks are removed so they cannot fire against a
     * destroyed activity, and the PIN pad is returned to its initial state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pinRequest != null) {
            pinRequest.initPad();
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (printHandler != null) {
            printHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initUi() {
        // amountText is filled from kalabargAmount rather than typed in; the 15-character length
        // filter below is applied to amountText, not to pinEdit.
        amountText = (TextView) findViewById(R.id.et_amount);
        amountText.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(kalabargAmount)));

        pinEdit = (EditText) findViewById(R.id.et_pin);
        InputFilter[] filterspin = new InputFilter[1];
        filterspin[0] = new InputFilter.LengthFilter(15);
        amountText.setFilters(filterspin);
        pinEdit.setOnClickListener(pinClickListener);
        // Enter on the root view runs the same path as tapping the PIN field and consumes the key;
        // every other key is passed on.
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                pinEdit.callOnClick();
                return true;
            }
            return false;
        });
        remainText = (TextView) findViewById(R.id.tv_kb_remain);
        payedText = (TextView) findViewById(R.id.tv_payed_amount);

        SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_amount);
        this.resetTimeout();

        // The inquiring progress dialog stays up until the inquiry callback dismisses it, on both
        // its data path and its error path.
        ProgressDialogManager.getInstance().show(this, this.getString(R.string.inquiring),
                false);
        startInquiry(kalabargAmount);
        initToolbar();
    }

    private void startInquiry(String amount) {
        // The task keeps a reference to this activity so that its callback can write response,
        // payedAmount and the text views.
        KalaBargInquiryTask inquiryTask = new KalaBargInquiryTask(this, amount);
        inquiryTask.execute();
    }

    private void returnHome() {
        Navigator.goHome(this);
    }

    /**
     * The dialog is skipped while the activity is finishing, but the progress dialog is always
     * dismissed.
     */
    private void showPleaseCheckPrinter() {
        if (!KBActivity.this.isFinishing()) {
            KBActivity.this.dialog = DialogFactory.createIconConfirmDialog(KBActivity.this,
                    KBActivity.this.getString(R.string.please_check_printer), -1, retryListener, false);
            KBActivity.this.dialog.show();
        }
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Arms the 90-second return home and then prints again; a further failure shows the
     * check-printer dialog once more.
     */
    private void retryPrint(View view) {
        postDelay();
        KBActivity.this.doPrintWhenSuccess();
    }

    private void dismissAndOpenReversal(View view) {
        dialog.dismiss();
        Bundle args = new Bundle();
        args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
        args.putString(TypeFaceActivity.KEY_TRACK2, track2);
        args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        Navigator.openResult(KBActivity.this, args);
    }

    private void dismissAndOpenMenu(View view) {
        dialog.dismiss();
        Navigator.openMenu(KBActivity.this, null);
    }

    /**
     * Not cancelable by the back key or by touching outside; confirming it returns to the menu.
     */
    private void showNoResponseDialog() {
        dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_response_from_server), -1,
                getString(R.string.confirm), view -> dismissAndOpenMenuOnError(view), false);
        dialog.show();
    }

    /**
     * Skipped while finishing, so the progress dialog is never shown against a closing activity.
     */
    private void showReversalProgressIfAlive() {
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
        }
    }

    private void hideProgress() {
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().dismiss();
        }
    }

    /**
     * The preferences store receipt modes as ordinal strings. When the first mode is SWITCH_BASED
     * it is taken from the TLV additional data: an empty value becomes the REQUIRED ordinal, and
     * missing data becomes the optional-print code. The second mode follows the same pattern, with
     * an empty value becoming the OPTIONAL ordinal of PrintRequirement and missing data becoming
     * the no-print code. Modes other than SWITCH_BASED keep their preference value.
     */
    private void checkReceiptTypes(Transaction response) {
        firstReceiptType = AppPreferences.getInstance().getFirstReceiptType() + "";
        secondReceiptType = AppPreferences.getInstance().getSecondReceiptType() + "";
        MerchantData mergedData = SipaMessageBuilder.parseTlvFields(response.getAdditionalData());
        if (Objects.equals(firstReceiptType, "" + PrintMode.SWITCH_BASED.ordinal())) {
            if (mergedData != null && mergedData.firstPrintType != null) {
                firstReceiptType = mergedData.firstPrintType.isEmpty() ? "" + PrintMode.REQUIRED.ordinal() : mergedData.firstPrintType;
            } else {
                firstReceiptType = PrintSettings.getOptionalPrintCode();
            }
        }
        if (Objects.equals(secondReceiptType, "" + PrintRequirement.SWITCH_BASED.ordinal())) {
            if (mergedData != null && mergedData.secondPrintType != null) {
                secondReceiptType = mergedData.secondPrintType.isEmpty() ? "" + PrintRequirement.OPTIONAL.ordinal() : mergedData.secondPrintType;
            } else {
                secondReceiptType = PrintSettings.getNoPrintCode();
            }
        }
    }

    /**
     * Branches on firstReceiptType. NO_PRINT clears the print flag and passes the credit amount.
     * OPTIONAL passes the first receipt type so the result screen handles the receipt.
     * AMOUNT_BASED does the same after clearing the print flag for small amounts. Any other value
     * prints immediately and opens the result screen only after a successful print.
     */
    private void doPrintWhenSuccess() {
        Bundle args = null;
        // The no-print branch keeps this key and puts the credit amount under it. The OPTIONAL and
        // AMOUNT_BASED branches replace the pair with KEY_FIRST_RECEIPT_TYPE and firstReceiptType,
        // and those branches add the credit amount separately.
        String key = KEY_CREDIT_AMOUNT;
        String value;
        if (firstReceiptType.equals("" + PrintMode.NO_PRINT.ordinal())) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            args = new Bundle();
            args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            args.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
            args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            args.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            args.putString(TypeFaceActivity.KEY_TRACK2, track2);
            args.putString(TypeFaceActivity.KHARID_SHENASE_ID, null);
            args.putString(KEY_TOTAL_AMOUNT, response.getAmount());
            args.putString(TypeFaceActivity.KEY_KALABARG_CODE, billCode);
            value = response.getCreditAmount();
        } else {
            if (firstReceiptType.equals("" + PrintMode.OPTIONAL.ordinal())) {
                args = new Bundle();
            } else if (firstReceiptType.equals("" + PrintMode.AMOUNT_BASED.ordinal())) {
                // For example, amount "50000" against a threshold of 100000 satisfies 50000 <=
                // 100000 and clears the print flag. The result bundle is still built and the
                // result screen still opens.
                long amount = Integer.parseInt(response.getAmount());
                long minAmount = AppPreferences.getInstance().getAmountNotPrint();
                if (amount <= minAmount) {
                    PersistenceFlags.setTransactionPrintNeeded(false);
                }
                args = new Bundle();
            } else {
                Logger.record(KBActivity.this, "doPrintWhenSuccess ", "KharidActivity");
                runOnUiThread(KBActivity.this::showPrintingProgress);
                ReceiptPrinter.getInstance().doPrintTrToAmountNew(true, true, response, ACTIVITY_KHARID
                        , track2, null, null, null,
                        billCode, null, null, null, null, -1, false, new IntCallback() {
                            private void dismissPrintProgress() {
                                ProgressDialogManager.getInstance().dismiss();
                            }

                            @Override
                            public void onResult(int state) {
                                runOnUiThread(this::dismissPrintProgress);
                                // Only print state 0 clears the print flag and leaves the screen;
                                // any other state shows the check-printer dialog, whose retry runs
                                // doPrintWhenSuccess again.
                                if (state == 0) {
                                    PersistenceFlags.setTransactionPrintNeeded(false);
                                    SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);

                                    CounterUtils.incrementKalabargPrintCount();

                                    Bundle args = new Bundle();
                                    args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                                    args.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                                    args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                                    args.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
                                    args.putString(TypeFaceActivity.KEY_TRACK2, track2);
                                    args.putString(TypeFaceActivity.KHARID_SHENASE_ID, null);
                                    args.putString(KEY_TOTAL_AMOUNT, response.getAmount());
                                    args.putString(TypeFaceActivity.KEY_KALABARG_CODE, billCode);
                                    args.putString(KEY_CREDIT_AMOUNT, response.getCreditAmount());
                                    args.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
                                    Navigator.openResult(KBActivity.this, args);
                                } else {
                                    showCheckPrinterDialog();
                                }
                            }
                        });
                // Returning here keeps this branch out of the shared tail below, where args would
                // still be null.
                return;
            }
            args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            args.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
            args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            args.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            args.putString(TypeFaceActivity.KEY_TRACK2, track2);
            args.putString(TypeFaceActivity.KHARID_SHENASE_ID, null);
            args.putString(KEY_TOTAL_AMOUNT, response.getAmount());
            args.putString(TypeFaceActivity.KEY_KALABARG_CODE, billCode);
            args.putString(KEY_CREDIT_AMOUNT, response.getCreditAmount());
            key = TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE;
            value = firstReceiptType;
        }

        // Shared tail for the NO_PRINT, OPTIONAL and AMOUNT_BASED branches.
        args.putString(key, value);
        args.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
        Navigator.openResult(KBActivity.this, args);
    }

    private void doReversal() {
        Logger.record(this, "doReversal", "KharidActivity");
        runOnUiThread(KBActivity.this::showReversalProgress);

        // The client is built off the UI thread, and its outcome reaches reversalCallback.
        AsyncTask<Void, Void, Void> reversalTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        };
        reversalTask.execute();
    }

    /**
     * Used for failure codes that need no reversal. Both reversal flags are cleared and the
     * transaction is recorded with status "S". A print preference below 4 prints a failure
     * receipt, so 2 prints while 4 goes straight home.
     */
    private void doWhenNotSuccessAndNotReversal() {
        Logger.record(this, "doWhenNotSuccessAndNotReversal", "KharidActivity");
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setReversalNeeded(false);

        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId()
                , "S", response.getResponseCode(), response.getTransactionDate(), response.getTransactionTime());
        int minCount = AppPreferences.getInstance().getCustomerPrintBillActive();
        if (minCount < 4) {
            runOnUiThread(KBActivity.this::showPrintProgressRetry);
            ReceiptPrinter.getInstance().printTransactionAmount(false, true, response,
                    ACTIVITY_KHARID, track2, null, null, null, null, null,
                    null, null, -1, false, new IntCallback() {
                        private void dismissPrintProgress() {
                            ProgressDialogManager.getInstance().dismiss();
                        }

                        @Override
                        public void onResult(int state) {
                            // The counter and the voice depend on state 0 only; the result screen
                            // opens with a false transaction status whatever the print state was.
                            if (state == 0) {
                                SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
                                CounterUtils.incrementX();
                            }
                            runOnUiThread(this::dismissPrintProgress);
                            Bundle args = new Bundle();
                            args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                            args.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                            args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                            args.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
                            args.putString(TypeFaceActivity.KEY_TRACK2, track2);
                            args.putString(TypeFaceActivity.KHARID_SHENASE_ID, null);
                            Navigator.openResult(KBActivity.this, args);
                        }
                    });
        } else {
            Navigator.goHome(this);
        }
    }

    /**
     * Both flags are set before the reversal is sent, so if the exchange never completes the
     * reversal and its receipt are still marked as owed. The transaction is recorded with status
     * "R".
     */
    private void doWhenNotSuccessAndReversal() {
        Logger.record(this, "doWhenNotSuccessAndReversal", "KharidActivity");
        PersistenceFlags.setReversalPrintNeeded(true);
        PersistenceFlags.setReversalNeeded(true);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId()
                , "R", response.getResponseCode(), response.getTransactionDate(), response.getTransactionTime());
        doReversal();
    }

    @SuppressLint("StaticFieldLeak")
    private void doWhenSuccess() {
        Logger.record(this, "doWhenSuccess", "KharidActivity");
        // The stored count is incremented before the advice is sent; for example 41 becomes 42.
        long transactionCount = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(transactionCount + 1);
        runOnUiThread(KBActivity.this::showAdviceProgress);

        AsyncTask<Void, Void, Void> adviceTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The advice carries the purchase amount, payedAmount, track 2 and the reply's RRN
                // and trace number, and its reply goes to adviceCallback.
                KalaBargAdviceRequest adviceRequest = new KalaBargAdviceRequest(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1), response.getAmount(), payedAmount, track2,
                        response.getRrn(), response.getTraceNumber(), TRANSACTION_KALABARG_KHARID, adviceCallback);
                return null;
            }
        };
        adviceTask.execute();
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        this.setToolbarIcon(mToolbar, R.drawable.ic_kharid);

        setToolBarTitle(getString(R.string.kala_barg));
        initBackButton(mToolbar);
    }

    /**
     * Repeats the network, printer and amount checks from pinClickListener and adds a PIN format
     * check, because by now the PIN pad has returned and conditions may have changed. Each
     * rejection shows a dialog and restores the PIN field.
     */
    @SuppressLint("StaticFieldLeak")
    public void OnConfirm(View view) {
        Logger.record(this, "OnConfirm", "KharidActivity");
        Logger.trace(this, "OnConfirm");
        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            KBActivity self = KBActivity.this;
            self.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                    self.getString(R.string.not_connected_message), -1,
                    self.getString(R.string.confirm), view1 -> dismissNoNetworkDialog(view1), true);
            KBActivity.this.dialog.show();
            pinEdit.setClickable(true);
            pinEdit.setEnabled(true);
            pinEdit.setOnClickListener(pinClickListener);
        } else {
            Logger.trace(this, "OnConfirm1");
            int printState = ReceiptPrinter.getInstance().getPrintState();
            Logger.debug(this, "Print Res is : " + printState);

            if (ReceiptPrinter.getInstance().getPrintState() != 0) {

                KBActivity self = KBActivity.this;
                self.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                        ReceiptPrinter.getInstance().getStatusMessage(printState), -1,
                        self.getString(R.string.confirm), view1 -> dismissPrinterBusyDialog(view1), true);
                KBActivity.this.dialog.show();
                pinEdit.setClickable(true);
                pinEdit.setEnabled(true);
                pinEdit.setOnClickListener(pinClickListener);
            } else {
                Logger.trace(this, "OnConfirm2");
                amount = FormatUtils.toEnglishDigits(amountText.getText().toString());
                amount = amount.replace(",", "");
                Logger.trace(this, "OnConfirm3");
                if (!InputValidator.isValidAmount(amount)) {
                    KBActivity.this.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                            KBActivity.this.getString(R.string.amount_input_message),
                            -1, KBActivity.this.getString(R.string.confirm), view1 -> dialog.dismiss(), true);
                    KBActivity.this.dialog.show();
                    pinEdit.setClickable(true);
                    pinEdit.setEnabled(true);
                    pinEdit.setOnClickListener(pinClickListener);
                } else {
                    long amountFloat = Long.parseLong(amount);

                    if (amountFloat < 1_000 || amountFloat > AmountLimits.maxAmount) {
                        KBActivity self = KBActivity.this;
                        self.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                                KBActivity.this.getString(R.string.amount_range_error_message, FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + AmountLimits.maxAmount))), -1,
                                KBActivity.this.getString(R.string.confirm), view1 -> dialog.dismiss(), true);
                        KBActivity.this.dialog.show();
                        pinEdit.setClickable(true);
                        pinEdit.setEnabled(true);
                        pinEdit.setOnClickListener(pinClickListener);
                    } else {
                        Logger.trace(this, "OnConfirm4");
                        if (!InputValidator.isValidPin(pin)) {
                            KBActivity self = KBActivity.this;
                            self.dialog = DialogFactory.createConfirmTextDialog(KBActivity.this,
                                    self.getString(R.string.pin_input_message), -1,
                                    self.getString(R.string.confirm), view1 -> dialog.dismiss(), true);
                            KBActivity.this.dialog.show();
                            pinEdit.setClickable(true);
                            pinEdit.setEnabled(true);
                            pinEdit.setOnClickListener(pinClickListener);
                        } else {
                            // The inactivity timeout is removed before the purchase preconditions
                            // are checked.
                            removeTimeout();
                            Logger.trace(this, "OnConfirm5");
                            // The reply checked here is the inquiry reply. Its TLV additional data
                            // must parse to merchant data with a merchant code, and that code is
                            // sent with the purchase.
                            if (response == null) {
                                return;
                            }
                            if (response.getAdditionalData().isEmpty()) {
                                return;
                            }
                            MerchantData merchantData = SipaMessageBuilder.parseTlvFields(response.getAdditionalData());
                            if(merchantData==null)return;

                            if(merchantData.merchantCode==null)return;

                            ProgressDialogManager.getInstance().show(KBActivity.this, KBActivity.this.getString(R.string.purchase_transaction_message), false);
                            // Clears the inquiry reversal data that the inquiry callback saved,
                            // before the purchase is sent.
                            AppPreferences.getInstance().clearInquiryReverse();
                            @SuppressLint("StaticFieldLeak")
                            AsyncTask<Void, Void, Void> iapPurchaseTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // payedAmount is padded to 12 characters by
                                    // HexUtils.padLeft, and this activity receives the
                                    // outcome through onGetData or onGetError.
                                    KalaBargPurchaseRequest purchase = new KalaBargPurchaseRequest(AppPreferences.getInstance().getIpAddress(-1),
                                            AppPreferences.getInstance().getIpPort(-1), kalabargAmount, merchantData.merchantCode, HexUtils.padLeft(payedAmount, 12), pin,
                                            track2, KBActivity.this, false,products,null);
                                    return null;
                                }
                            };
                            iapPurchaseTask.execute();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onGetData(Transaction response) {
        Logger.record(this, "purchase onGetData", "KharidActivity");
        // Both reversal flags are set before the code is examined; only the "00" branch, or a
        // failure code that needs no reversal, clears them again.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);

        Logger.debug(this, "code is :" + Integer.parseInt(response.getResponseCode()) + " pna rrn is:" + response.getRrn());
        ProgressDialogManager.getInstance().dismiss();
        this.response = response;
        if (response.getResponseCode().equalsIgnoreCase("00")) {
            PersistenceFlags.setAdviceNeeded(true);
            PersistenceFlags.setTransactionPrintNeeded(true);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);

            // Parses this reply's kalabarg data to get billCode before the receipt types are
            // resolved and the transaction is recorded.
            Receipt receiptOfKalabarg = SipaMessageBuilder.parseKalaBarg(KBActivity.this.response.getKalabargData());
            if (receiptOfKalabarg != null) {
                billCode = receiptOfKalabarg.text;
            }
            checkReceiptTypes(response);
            TransactionQueries.applyRevAdvWithStatus(KBActivity.this
                    , AppPreferences.getInstance().getLastTransactionId(), "S",
                    KBActivity.this.response.getResponseCode(), billCode, KBActivity.this.response.getTransactionDate(), KBActivity.this.response.getTransactionTime());
            playSuccessfulVoice();
            doWhenSuccess();
        } else {
            // CardUtils decides from the code whether a reversal is needed. Codes that need one go
            // to doWhenNotSuccessAndReversal; the rest clear the reversal flags and print a
            // failure receipt.
            boolean reversalNeeded = CardUtils.isRetryResponse(KBActivity.this.response.getResponseCode());
            playUnSuccessfulVoice();
            if (!reversalNeeded) {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                doWhenNotSuccessAndNotReversal();
            } else {
                doWhenNotSuccessAndReversal();
            }
        }

    }

    @Override
    public void onGetError(Exception e, String error) {
        Logger.record(KBActivity.this, "purchase onGetError " + error, "KharidActivity");
        runOnUiThread(KBActivity.this::hideProgress);
        playUnSuccessfulVoice();
        // ResponseTimeoutException and InvalidMessageException are treated as an outcome that may have
        // reached the server, so a reversal is recorded under the fixed code "199" and sent.
        if (e instanceof ResponseTimeoutException || e instanceof InvalidMessageException) {
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
            TransactionQueries.applyRevAdvWithStatus(KBActivity.this
                    , AppPreferences.getInstance().getLastTransactionId(), "R",
                    "199", null, null, null);
            runOnUiThread(KBActivity.this::showReversalProgressIfAlive);
            doReversal();
        } else {
            // Plain connection failures show a dialog that returns to the menu; any other
            // exception shows the no-response dialog, which also returns to the menu.
            if (e instanceof ConnectException || e instanceof ConnectionException) {
                runOnUiThread(() -> {
                    KBActivity self = KBActivity.this;
                    self.dialog = DialogFactory.createConfirmTextDialog(self, self.getString(R.string.not_connect_to_server), -1,
                            self.getString(R.string.confirm), view -> dismissAndOpenMenu(view), false);
                    KBActivity.this.dialog.show();
                });
            } else {
                runOnUiThread(KBActivity.this::showNoResponseDialog);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes the screen and Enter acts like tapping the PIN field. Each case is handled
        // on key release, before the event is passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            pinEdit.callOnClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posted by resetTimeout after TOUCH_TIMEOUT without activity. Nothing is shown if the
     * activity is already finishing.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                dialog = DialogFactory.createConfirmTextDialog(KBActivity.this, getString(R.string.iap_timeout), -1,
                        getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                finish();
                            }
                        }, true);
                // Not cancelable, so confirming is the only way out, and confirming finishes the
                // activity.
                dialog.setCancelable(false);
                dialog.show();

            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * removes the timeout defined for this activity before calling super
     */
    @Override
    public void removeTimeout() {
        // Expects timeoutHandler to have been created by resetTimeout, which initUi calls at
        // startup.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        super.removeTimeout();
    }

    @Override
    public void resetTimeout() {
        if (timeoutHandler == null)
            timeoutHandler = new Handler();

        // Removing the callback before posting keeps only one timeout pending, so each call moves
        // the deadline to TOUCH_TIMEOUT from now.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, TOUCH_TIMEOUT);
    }

    private final View.OnClickListener doPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Logger.record(KBActivity.this, "doPrintListener", "KharidActivity");

            // Clears pending print callbacks and closes the dialog and progress, then runs the
            // normal receipt logic.
            printHandler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressDialogManager.getInstance().dismiss();
            doPrintWhenSuccess();
        }
    };

    private final View.OnClickListener dontPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Logger.record(KBActivity.this, "dontPrintListener", "KharidActivity");

            if (printHandler != null) {
                printHandler.removeCallbacksAndMessages(null);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressDialogManager.getInstance().dismiss();
            // Marks the receipt as no longer owed. An amount at or below the threshold goes home,
            // for example 50000 against 100000; a larger amount opens the result screen without
            // receipt-type extras.
            PersistenceFlags.setTransactionPrintNeeded(false);
            long amount = Integer.parseInt(response.getAmount());
            long minAmount = AppPreferences.getInstance().getAmountNotPrint();
            if (amount <= minAmount) {

                Navigator.goHome(KBActivity.this);

            } else {
                Bundle args = new Bundle();
                args.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                args.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                args.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                args.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);

                args.putString(TypeFaceActivity.KEY_TRACK2, track2);
                args.putString(TypeFaceActivity.KHARID_SHENASE_ID, null);
                Navigator.openResult(KBActivity.this, args);
            }
        }
    };
}
