/*
 * Runs a purchase at a preset price: depending on the PricingMode ordinal stored in preferences,
 * the screen shows one stored amount, that amount times an entered ratio, or a numbered list of
 * stored amounts with a manual entry row. pinClickListener checks network, printer and amount,
 * asks PinController for the PIN, then calls OnConfirm, which checks again and sends a
 * PurchaseRequest in the background with this activity as callback. onGetData and onGetError
 * branch into advice, reversal or failure handling, each ending in printing and the result screen.
 * The fields amount, pin, pnaMessage and dialog carry state between steps, and PersistenceFlags
 * marks follow-up work still owed.
 */
package ir.co.meldavo.pos.view.kharid;

import app.device.PinController;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.handshake.AdviceRequest;
import app.handshake.PurchaseRequest;
import app.handshake.ReversalClient;

import app.bankcard.CardUtils;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

import app.billing.PricingMode;
import app.billing.PrintSettings;

import dialog.DialogFactory;

import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.transactions.TransactionQueries;
import app.ui.ProgressDialogManager;
import app.util.CounterUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import navigation.Navigator;
import validation.InputValidator;
import network.NetworkUtils;
import callback.TransactionCallback;
import ui.format.FormatUtils;
import config.AmountLimits;
import logging.Logger;
import sound.SoundPlayer;
import ui.edittext.EditTextSetup;
import exceptions.ConnectionException;
import exceptions.InvalidMessageException;
import exceptions.ResponseTimeoutException;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Purchase screen for fixed amount modes: the user picks or enters an amount and a PIN,
 * then the purchase request is sent.
 */
public class FixedAmountActivity extends AMainTimeoutActivity implements TransactionCallback {
    /**
     * Holds the typed amount; amountWatcher rewrites its text with grouping separators and Persian
     * digits, so any reader must convert the digits and strip commas first, as readAmountInput
     * does.
     */
    private EditText amountInput;
    /**
     * Multiplier field, shown and read only in the FIXED_WITH_RATIO mode, where readAmountInput
     * multiplies the amount by its value.
     */
    private EditText ratioInput;

    /**
     * Not focusable (see initUi), so it works only as a trigger for pinClickListener; in list mode
     * its text is set to the chosen amount. The listener disables it on entry, so every rejected
     * check must re-enable it and reattach the listener, or the flow could not be started again.
     */
    private EditText pinInput;
    private RelativeLayout resultContainer, ratioContainer, pinContainer;
    private LinearLayout amountListContainer;
    private TextView labelView, ratioLabelView, pinLabelView;
    /**
     * Digits-only amount that is validated and sent; in list mode it is set directly from
     * amountOptions, in every other case it is read again from amountInput on each check.
     */
    private String amount;
    /**
     * Last formatted text seen by amountWatcher; the initial "*" can never equal a formatted
     * number, so the first non-empty input is always rewritten.
     */
    private String formattedAmount = "*";
    private String track2, secondTrack;
    /**
     * Read from the intent extras; when true, OnConfirm uses the PurchaseRequest constructor that
     * also takes secondTrack.
     */
    private boolean shenaseFlag = false;
    /**
     * Set by the PinController callback; OnConfirm refuses to send unless InputValidator accepts
     * it.
     */
    private String pin;
    private String shenaseId;
    /**
     * Purchase response kept by onGetData; advice, printing and the failure steps all read this
     * field, so it must be set before any of them runs.
     */
    private Transaction pnaMessage;
    /**
     * Created by postDelay; onDestroy clears its pending callbacks so returnToHome does not run
     * after the screen is gone.
     */
    private Handler delayHandler;
    /**
     * PricingMode ordinal; the initial value is replaced in onCreate by the stored type before
     * initUi lays out the screen from it.
     */
    private int inputMode = 1;
    /**
     * True only in list mode while the manual amount layout is shown; it decides whether amount is
     * read from amountInput and which key handler dispatchKeyEvent uses.
     */
    private boolean enteringAmount = false;
    /**
     * Stored list amounts in display order; key n and row n both select index n-1.
     */
    List<String> amountOptions = new ArrayList<>();
    /**
     * The one dialog currently tracked; the button handlers dismiss through this field, so each
     * new dialog is assigned here before it is shown.
     */
    private Dialog dialog;
    private Handler timeoutHandler;
    /**
     * Defaults used before any response; checkReceiptTypes replaces both from settings and, for
     * switch based types, from the response.
     */
    private String firstReceiptType = PrintSettings.getOptionalPrintCode();
    private String secondReceiptType = PrintSettings.getNoPrintCode();

    /**
     * closePad is called on it in onCreate and initPad in onDestroy; requestPin collects the PIN
     * for the current track2 and amount and returns it through a callback.
     */
    private PinController helper;

    /**
     * Confirm pin and amount of transaction to do request purchase and then, send reversal or advice request according to response message.
     *
     * @param view The view.
     */
    public void OnConfirm(View view) {
        Logger.logEvent(this, "OnConfirm", "KharidActivity");
        Logger.debug(this, "OnConfirm");
        // Same gate sequence as pinClickListener, repeated because this runs again after the PIN
        // arrives: network, printer, amount format, amount range, then PIN. Each failure shows a
        // dialog and re-enables pinInput so the user can start over.
        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this, getString(R.string.not_connected_message), -1,
                    getString(R.string.confirm), v -> onNotConnectedOk(v), true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinClickListener);
            return;
        }
        Logger.debug(this, "OnConfirm1");
        // A print state of 0 is the only one that lets the purchase go ahead; any other value is
        // turned into a message for the dialog by getStatusMessage.
        int printState = ReceiptPrinter.getInstance().getPrintState();
        Logger.info(this, "Print Res is : " + printState);
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this,
                    ReceiptPrinter.getInstance().getStatusMessage(printState), -1,
                    getString(R.string.confirm), v -> onPrintErrorOk(v), true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinClickListener);
            return;
        }
        Logger.debug(this, "OnConfirm2");

        // In list mode without manual entry, amount was already set by the list selection and must
        // not be replaced by the hidden amountInput.
        if (inputMode != PricingMode.AMOUNTS_LIST.ordinal() || enteringAmount) {
            // This is either regular amount entry or "other amounts" manual entry
            amount = readAmountInput();
        }


        Logger.debug(this, "OnConfirm3");
        if (!InputValidator.isValidAmount(amount)) {
            dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this, getString(R.string.amount_input_message), -1,
                    getString(R.string.confirm), v -> onAmountInputOk(v), true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinClickListener);
            return;
        }

        // Parsed only after isValidAmount accepted it. Both limits are allowed, so 1000 passes and
        // 999 shows the range dialog, which prints both limits formatted with Persian digits.
        long amountValue = Long.parseLong(amount);
        if (amountValue < 1000 || amountValue > AmountLimits.MAX_AMOUNT) {

            dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this,
                    getString(R.string.amount_range_error_message, FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")),
                            FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + AmountLimits.MAX_AMOUNT))), -1,
                    getString(R.string.confirm), v -> onAmountRangeOk(v), true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinClickListener);
            return;
        }

        Logger.debug(this, "OnConfirm4");
        if (!InputValidator.isValidPin(pin)) {
            dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this, getString(R.string.pin_input_message), -1,
                    getString(R.string.confirm), v -> onPinInputOk(v), true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(pinClickListener);
            return;
        }
        // The activity timeout is removed before the network request starts, and the progress
        // dialog covers the wait until onGetData or onGetError dismisses it.
        removeTimeout();
        Logger.debug(this, "OnConfirm5");
        ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.purchase_transaction_message), false);

        // The PurchaseRequest is built off the main thread; its result comes back through
        // onGetData or onGetError of this activity, passed as the callback. Address and port both
        // come from preferences, queried with -1.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The shenase variant also passes secondTrack; every other argument is the same.
                if (shenaseFlag) {
                    new PurchaseRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), amount, pin, track2, FixedAmountActivity.this, secondTrack, false, null, null);
                } else {
                    new PurchaseRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), amount, pin, track2, FixedAmountActivity.this, false, null, null);
                }
                return null;
            }
        }.execute();

    }

    /**
     * Handles key shortcuts.
     * In amount list mode, digits 1 to 9 select the listed amount with that number
     * and digit 0 opens manual amount entry; back leaves manual amount entry.
     * In fixed amount mode, enter starts the PIN entry.
     *
     * @param event The key event.
     * @return Super method result, or false when back or enter was handled here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events are acted on; key-down events always go to super unchanged.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (inputMode == PricingMode.AMOUNTS_LIST.ordinal()) {
                if (enteringAmount) {
                    // The key-up is not passed to super, so the default back handling that super
                    // would run for it is skipped and back only leaves manual amount entry.
                    if (handleEnteringAmountKeys(event)) {
                        return false;
                    }
                } else {
                    // Nothing is consumed here: after the digit is handled the event still reaches
                    // super.
                    handleListSelectionKeys(event);
                }
            } else if (inputMode == PricingMode.FIXED_AMOUNT.ordinal()) {
                // Enter starts the PIN flow through the same listener a tap uses, and the event is
                // then kept from super.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    pinInput.callOnClick();
                    return false;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Handle entering amount mode.
     *
     * @param event The key event.
     * @return true when the key was handled.
     */
    private boolean handleEnteringAmountKeys(KeyEvent event) {
        // Only back is recognised; every other key returns false so dispatchKeyEvent passes it on
        // to super and the amount field receives the digits.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                runOnUiThread(this::exitAmountEntry);
                return true;
        }
        return false;
    }

    /**
     * Handle select amount from amount list.
     *
     * @param event The key event
     */
    private void handleListSelectionKeys(KeyEvent event) {
        // Each digit n selects index n-1 only when the list holds at least n amounts; for example
        // with two stored amounts, key 3 does nothing while key 2 selects the second. For keys 2
        // to 9 the size test already implies the list is not empty. Key 0 switches to manual entry
        // on the UI thread.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_1:
                if (!amountOptions.isEmpty()) {
                    updateAmountAndPin(amountOptions.get(0));
                }
                break;
            case KeyEvent.KEYCODE_2:
                if (!amountOptions.isEmpty() && amountOptions.size() > 1) {
                    updateAmountAndPin(amountOptions.get(1));
                }
                break;
            case KeyEvent.KEYCODE_3:
                if (!amountOptions.isEmpty() && amountOptions.size() > 2) {
                    updateAmountAndPin(amountOptions.get(2));
                }
                break;
            case KeyEvent.KEYCODE_4:
                if (!amountOptions.isEmpty() && amountOptions.size() > 3) {
                    updateAmountAndPin(amountOptions.get(3));
                }
                break;
            case KeyEvent.KEYCODE_5:
                if (!amountOptions.isEmpty() && amountOptions.size() > 4) {
                    updateAmountAndPin(amountOptions.get(4));
                }
                break;
            case KeyEvent.KEYCODE_6:
                if (!amountOptions.isEmpty() && amountOptions.size() > 5) {
                    updateAmountAndPin(amountOptions.get(5));
                }
                break;
            case KeyEvent.KEYCODE_7:
                if (!amountOptions.isEmpty() && amountOptions.size() > 6) {
                    updateAmountAndPin(amountOptions.get(6));
                }
                break;
            case KeyEvent.KEYCODE_8:
                if (!amountOptions.isEmpty() && amountOptions.size() > 7) {
                    updateAmountAndPin(amountOptions.get(7));
                }
                break;
            case KeyEvent.KEYCODE_9:
                if (!amountOptions.isEmpty() && amountOptions.size() > 8) {
                    updateAmountAndPin(amountOptions.get(8));
                }
                break;
            case KeyEvent.KEYCODE_0:
                runOnUiThread(this::showEnterAmountLayout);
                break;
        }
    }

    /**
     * Update amount and pin after select amount from the list.
     *
     * @param selected The selected amount.
     */
    private void updateAmountAndPin(String selected) {
        // Amount is set before the PIN flow starts because pinClickListener does not read
        // amountInput in list mode while enteringAmount is false.
        amount = selected;
        updatePinWithAmount();
    }

    /**
     * Update pin with specified entered amount.
     */
    private void updatePinWithAmount() {
        // Shows the selected amount in the PIN field and runs pinClickListener just as a tap
        // would.
        pinInput.setText(amount);
        pinInput.callOnClick();
    }

    /**
     * Exit entering amount mode and redraw the UI.
     */
    private void exitAmountEntry() {
        // Clearing the flag first matters: updateInputMode then draws the full list again and
        // hides the entry fields.
        enteringAmount = false;
        updateInputMode();
    }

    /**
     * Shows the enter amount layout.
     */
    private void showEnterAmountLayout() {
        // Reverses the list layout made by updateInputMode. The rows are removed, not just hidden,
        // because exitAmountEntry lets updateInputMode inflate them again, which would otherwise
        // add a second copy.
        enteringAmount = true;
        resultContainer.setVisibility(View.VISIBLE);
        pinContainer.setVisibility(View.VISIBLE);
        pinLabelView.setVisibility(View.VISIBLE);
        amountListContainer.setVisibility(View.GONE);
        amountListContainer.removeAllViews();
        labelView.setText(getString(R.string.enter_your_amount));
        amountInput.requestFocus();
    }

    /**
     * The Pin click listener.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The field is disabled and its listener detached at once so repeated taps or enter
            // keys cannot start a second flow; every early return below restores all three.
            pinInput.setClickable(false);
            pinInput.setEnabled(false);
            pinInput.setOnClickListener(null);
            Logger.logEvent(FixedAmountActivity.this, "pinClickListener" ,"KharidActivity");
            hideKeyBoard();
            if (!NetworkUtils.isConnected(Application.getAppContext())) {
                // Any dialog still showing is dismissed before the dialog field is pointed at the
                // new one, so the old one is not left on screen with no reference to close it.
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this, getString(R.string.not_connected_message), -1,
                        getString(R.string.confirm), v1 -> dialog.dismiss(), true);
                dialog.show();
                pinInput.setClickable(true);
                pinInput.setEnabled(true);
                pinInput.setOnClickListener(pinClickListener);
                return;
            }

            int printState = ReceiptPrinter.getInstance().getPrintState();
            Logger.info(this, "Print Res is : " + printState);
            if (ReceiptPrinter.getInstance().getPrintState() != 0) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this,
                        ReceiptPrinter.getInstance().getStatusMessage(printState), -1,
                        getString(R.string.confirm), v1 -> dialog.dismiss(), true);
                dialog.show();
                pinInput.setClickable(true);
                pinInput.setEnabled(true);
                pinInput.setOnClickListener(pinClickListener);
                return;
            }

            // In ratio mode an empty ratio is rejected here, before readAmountInput would try to
            // parse it as a number.
            if (inputMode == PricingMode.FIXED_WITH_RATIO.ordinal() && ratioInput.getText().toString().isEmpty()) {
                dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this, getString(R.string.enter_amount_ratio), -1,
                        getString(R.string.confirm), v1 -> dialog.dismiss(), true);
                dialog.show();
                pinInput.setClickable(true);
                pinInput.setEnabled(true);
                pinInput.setOnClickListener(pinClickListener);
                return;
            }

            if (inputMode != PricingMode.AMOUNTS_LIST.ordinal() || enteringAmount) { // This is either regular amount entry or "other amounts" manual entry
                amount = readAmountInput();
            }

            if (!InputValidator.isValidAmount(amount)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this, getString(R.string.amount_input_message), -1,
                        getString(R.string.confirm), v1 -> dialog.dismiss(), true);
                dialog.show();
                pinInput.setClickable(true);
                pinInput.setEnabled(true);
                pinInput.setOnClickListener(pinClickListener);
                return;
            }

            // Same range as OnConfirm; checking it before the PIN pad opens means the user is
            // never asked for a PIN for an amount that will be refused.
            long amountValue = Long.parseLong(amount);
            if (amountValue < 1000 || amountValue > AmountLimits.MAX_AMOUNT) {
                dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this, getString(R.string.amount_range_error_message, FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")),
                        FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + AmountLimits.MAX_AMOUNT))), -1,
                        getString(R.string.confirm), v1 -> dialog.dismiss(), true);
                dialog.show();
                pinInput.setClickable(true);
                pinInput.setEnabled(true);
                pinInput.setOnClickListener(pinClickListener);
                return;
            }
            // The timeout restarts while the PIN pad is open; OnConfirm removes it once every
            // check has passed.
            resetTimeout();
            // The callback continues to OnConfirm only with a non-null PIN; OnConfirm then repeats
            // the checks and validates the PIN format.
            helper.requestPin(track2, value -> {
                pin = value;
                OnHideKeyboard(pinInput);
                if (pin != null)
                    OnConfirm(null);

            }, amount);
        }
    };


    /**
     * Dismisses the current dialog if it is showing.
     */
    private void checkDialogState() {
        // A null field, before any dialog exists, is skipped.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Reads the receipt types from settings; switch based types are taken from the
     * additional data of the response.
     */
    private void checkReceiptTypes(Transaction transaction) {
        // Settings are read again on every success, so a changed setting applies to the next
        // purchase; the ints are turned into strings to compare with the ordinal strings below.
        firstReceiptType = AppPreferences.getInstance().getFirstReceiptType() + "";
        secondReceiptType = AppPreferences.getInstance().getSecondReceiptType() + "";

        // Parsed once for both receipts; a null result falls through to the defaults in each
        // branch.
        MerchantData fields = SipaMessageBuilder.parseTlvFields(transaction.getAdditionalData());
        // If first receipt is switch based, read from response
        if (Objects.equals(firstReceiptType, PrintSettings.PrintMode.SWITCH_BASED.ordinal() + "")) {
            String mode = "";
            if (fields != null && fields.printMode != null) {
                mode = fields.printMode.isEmpty() ? PrintSettings.PrintMode.REQUIRED.ordinal() + "" : fields.printMode;
            } else {
                mode = PrintSettings.getOptionalPrintCode();
            }
            firstReceiptType = mode;
        }

        // If second receipt is switch based, read from response
        if (Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.SWITCH_BASED.ordinal() + "")) {
            String req = "";
            if (fields != null && fields.printRequirement != null) {
                req = fields.printRequirement.isEmpty() ? PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "" : fields.printRequirement;
            } else {
                req = PrintSettings.getNoPrintCode();
            }
            secondReceiptType = req;
        }
    }

    /**
     * For show success receipt.
     */
    private void doPrintWhenSuccess() {

        // Branches on the first receipt type string. NO_PRINT clears the pending print flag and
        // leaves the first type out of the bundle; OPTIONAL and AMOUNT_BASED pass it on for the
        // result screen; every other value prints the customer receipt here before moving on.
        if (firstReceiptType.equals(PrintSettings.PrintMode.NO_PRINT.ordinal() + "")) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, shenaseId);
            bundle.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
            Navigator.showResult(FixedAmountActivity.this, bundle);
            return;
        } else if (firstReceiptType.equals(PrintSettings.PrintMode.OPTIONAL.ordinal() + "")) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, shenaseId);
            bundle.putString(TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE, firstReceiptType);
            bundle.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
            Navigator.showResult(FixedAmountActivity.this, bundle);
            return;
        } else if (firstReceiptType.equals(PrintSettings.PrintMode.AMOUNT_BASED.ordinal() + "")) {
            // Amounts at or below the stored threshold clear the pending print flag; for example
            // with a threshold of 50000 a 30000 purchase clears it and a 60000 one keeps it set.
            // The bundle is the same either way.
            if (Integer.parseInt(pnaMessage.getAmount()) <= AppPreferences.getInstance().getAmountNotPrint())
                PersistenceFlags.setTransactionPrintNeeded(false);
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, shenaseId);
            bundle.putString(TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE, firstReceiptType);
            bundle.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
            Navigator.showResult(FixedAmountActivity.this, bundle);
            return;


        } else {
            Logger.logEvent(this, "doPrintWhenSuccess ","KharidActivity");
            // The progress dialog is posted to the UI thread before printing starts.
            runOnUiThread(this::showPrintingProgress);
            ReceiptPrinter.getInstance().printTransactionAmount(true, true, pnaMessage, ACTIVITY_KHARID, track2,
                    null,
                    null,
                    shenaseId, null, null, null, null, -1, false, new IntCallback() {
                        @Override
                        public void onResult(int i) {
                            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                            // A result of 0 is the only one treated as printed: it clears the
                            // print flag, plays the receipt sound, counts the print and opens the
                            // result screen. Any other result shows the printer dialog, whose
                            // continue button runs this method again.
                            if (i == 0) {
                                PersistenceFlags.setTransactionPrintNeeded(false);
                                SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
                                CounterUtils.incrementPurchasePrintCount();
                                Bundle bundle = new Bundle();
                                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                                bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
                                bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                                bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
                                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                                bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, shenaseId);
                                bundle.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
                                Navigator.showResult(FixedAmountActivity.this, bundle);
                            } else {
                                showCheckPrinterDialog();
                            }
                        }
                    });
        }
    }

    /**
     * For send reversal.
     */
    private void doReversal() {
        Logger.logEvent(this, "doReversal" ,"KharidActivity");
        // The ReversalClient is built in the background with reversalCallback, which prints the
        // reversal receipt and opens the result screen whether the server answers or fails.
        runOnUiThread(this::showReversalProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                        reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Records the failed transaction and prints its receipt.
     */
    private void doWhenNotSuccessAndNotReversal() {
        Logger.logEvent(this, "doWhenNotSuccessAndNotReversal" ,"KharidActivity");
        // No reversal is owed for this response, so both reversal flags are cleared and the record
        // is marked "S" with the response code, date and time.
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setReversalNeeded(false);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(),
                "S", pnaMessage.getResponseCode(), pnaMessage.getTransactionDate(), pnaMessage.getTransactionTime());
        // Values below 4 lead to a result screen marked unsuccessful; 4 or more go straight back
        // to the main screen without printing.
        if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, shenaseId);
            runOnUiThread(FixedAmountActivity::hideProgressDialog);
            // A response code of "99" hands the bundle to logOnRequest instead of printing; every
            // other code prints a failure receipt, after which finishAfterPrint opens the result
            // screen whether or not printing succeeded.
            if (pnaMessage.getResponseCode().equals("99")
            ) {
                logOnRequest(bundle);

            } else {
                runOnUiThread(this::showPrintingProgressAgain);
                ReceiptPrinter.getInstance().printTransactionAmount(false, true, pnaMessage, ACTIVITY_KHARID, track2,
                        null,
                        null,
                        shenaseId, null, null, null, null, -1, false,
                        i -> {
                            finishAfterPrint(bundle, i);
                        });
            }
        } else {
            Navigator.returnToMain(this);
        }

    }

    /**
     * For send reversal.
     */
    private void doWhenNotSuccessAndReversal() {
        Logger.logEvent(this, "doWhenNotSuccessAndReversal" ,"KharidActivity");
        // Flags are raised and the record marked "R" before the request is sent, so the pending
        // reversal is already flagged when doReversal starts.
        PersistenceFlags.setReversalPrintNeeded(true);
        PersistenceFlags.setReversalNeeded(true);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(),
                "R", pnaMessage.getResponseCode(), pnaMessage.getTransactionDate(), pnaMessage.getTransactionTime());
        doReversal();
    }

    /**
     * For send advise.
     */
    private void doWhenSuccess() {
        Logger.logEvent(this, "doWhenSuccess","KharidActivity");
        // The transaction counter is raised only on this success path. The advice carries the
        // response amount, rrn and trace number with the constant 2112, and adviceCallback moves
        // on to printing after a reply and after an error alike.
        long transactionsCount = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(transactionsCount + 1);
        runOnUiThread(this::showAdviceProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                        pnaMessage.getAmount(), pnaMessage.getRrn(),
                        pnaMessage.getTraceNumber(), TRANSACTION_KHARID, adviceCallback);
                return null;
            }
        }.execute();
    }

    /**
     * For init toolBar view.
     */
    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_kharid);
        setToolBarTitle(getString(R.string.main_menu_purchase));
        initBackButton(mToolbar);
    }

    /**
     * For init base view.
     */
    private void initUi() {
        labelView = findViewById(R.id.label);
        ratioLabelView = findViewById(R.id.ratio_tv);
        pinLabelView = findViewById(R.id.pin_label);
        ratioInput = findViewById(R.id.et_ratio);
        amountInput = findViewById(R.id.et_amount);
        // EditTextSetup installs amountWatcher on the amount field; the 15-character filter below
        // counts the grouping commas too, since the watcher puts them in the text.
        EditTextSetup.configure(amountInput, true, amountWatcher);
        pinInput = findViewById(R.id.et_pin);
        resultContainer = findViewById(R.id.rl_result_container);
        ratioContainer = findViewById(R.id.ratio_container);
        pinContainer = findViewById(R.id.pin_container);
        amountListContainer = findViewById(R.id.linearLayout2);
        InputFilter[] fArray = new InputFilter[]{new InputFilter.LengthFilter(15)};
        amountInput.setFilters(fArray);

        // Not focusable, the PIN field never takes keyboard input; a click, real or through
        // callOnClick, is the only way in.
        pinInput.setOnClickListener(pinClickListener);
        pinInput.setFocusable(false);
        pinInput.setFocusableInTouchMode(false);

        initToolbar();

        // Key-down handling for the amount field: enter moves to the ratio field in ratio mode or
        // starts the PIN flow; star appends two zeros and pound three, so 15 becomes 1500 or
        // 15000. Commas are stripped before appending and amountWatcher formats the result again.
        amountInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (inputMode == PricingMode.FIXED_WITH_RATIO.ordinal()) {
                    ratioInput.requestFocus();
                } else {
                    pinInput.callOnClick();
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_STAR)) {
                String amount = amountInput.getText().toString().replace(",", "");
                amountInput.setText(amount + "00");
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_POUND)) {
                String amount = amountInput.getText().toString().replace(",", "");
                amountInput.setText(amount + "000");
                return true;
            }
            return false;
        });

        // Same shortcuts for the ratio field, except that enter always starts the PIN flow since
        // this is the last field.
        ratioInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                pinInput.callOnClick();
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_STAR)) {
                String amount = ratioInput.getText().toString().replace(",", "");
                ratioInput.setText(amount + "00");
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_POUND)) {
                String amount = ratioInput.getText().toString().replace(",", "");
                ratioInput.setText(amount + "000");
                return true;
            }
            return false;
        });

        // updateInputMode needs inputMode already set and the views found above; resetTimeout
        // starts the screen timeout last.
        SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_amount);
        updateInputMode();

        resetTimeout();
    }

    /**
     * Plays the sound for a successful purchase.
     */
    private void playSuccessfulVoice() {
        // A setting of exactly 2 plays the double beep; every other value plays the normal success
        // tone.
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 2) {
            SoundPlayer.playTone(Application.getAppContext(), R.raw.beep_double);
        } else {
            SoundPlayer.playTone(Application.getAppContext(), R.raw.s);
        }
    }

    /**
     * Plays the sound for an unsuccessful purchase.
     */
    private void playUnSuccessfulVoice() {
        SoundPlayer.playTone(Application.getAppContext(), R.raw.beep);
    }

    /**
     * Returns to the main screen after 90 seconds.
     */
    private void postDelay() {
        // 90000 ms is 90 seconds; one Handler is kept in the field and reused for every post.
        if (delayHandler == null)
            delayHandler = new Handler();
        delayHandler.postDelayed(this::returnToHome, 90000);
    }

    /**
     * Update input view according to input mode.
     */
    private void updateInputMode() {
        if (inputMode == PricingMode.FIXED_AMOUNT.ordinal()) {
            // The stored fixed amount is shown in Persian digits; amountWatcher formats it, and
            // readAmountInput converts it back before use.
            amountInput.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getFixedAmount()));
        } else if (inputMode == PricingMode.FIXED_WITH_RATIO.ordinal()) {
            // Ratio mode shows the same fixed amount plus the ratio row; only the ratio is left
            // for the user to enter.
            amountInput.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getFixedAmount()));
            ratioLabelView.setVisibility(View.VISIBLE);
            ratioContainer.setVisibility(View.VISIBLE);
        } else if (inputMode == PricingMode.AMOUNTS_LIST.ordinal()) {
            // List mode hides the amount, ratio and PIN rows and builds one clickable row per
            // stored amount, then an extra row numbered 0 for manual entry. For example a list of
            // 10000 and 25000 gives rows numbered 1 and 2 with the formatted amounts and the rial
            // label, then the 0 row, all in Persian digits.
            resultContainer.setVisibility(View.GONE);
            ratioLabelView.setVisibility(View.GONE);
            ratioContainer.setVisibility(View.GONE);
            pinContainer.setVisibility(View.GONE);
            pinLabelView.setVisibility(View.GONE);
            labelView.setText(getString(R.string.select_your_amount));
            amountOptions = AppPreferences.getInstance().getFixedAmountList();
            for (int i = 0; i < amountOptions.size(); i++) {
                View inflatedView = LayoutInflater.from(this).inflate(R.layout.fixed_amount_item_view, null);
                TextView tv = inflatedView.findViewById(R.id.fixed_amount_item);
                tv.setText(FormatUtils.toPersianDigits((i + 1) + " - " + FormatUtils.formatAmount(amountOptions.get(i))) + " " + getString(R.string.rial));
                // The loop index is copied to a final local so each click handler keeps its own
                // row position.
                final int position = i;
                inflatedView.setOnClickListener(v -> onAmountOptionClick(position, v));

                // Margins
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
                // setMargins takes pixels: the sides use a fixed 16 while top and bottom use the
                // base_margin_medium dimension.
                layoutParams.setMargins(16, margin, 16, margin);
                inflatedView.setLayoutParams(layoutParams);

                amountListContainer.addView(inflatedView);
            }

            // Add "other amounts" item
            View otherAmountView = LayoutInflater.from(this).inflate(R.layout.fixed_amount_item_view, null);

            TextView otherAmountLabel = otherAmountView.findViewById(R.id.fixed_amount_item);
            String otherAmountsText = FormatUtils.toPersianDigits("0 - " + getString(R.string.other_amounts));
            otherAmountLabel.setText(otherAmountsText);
            otherAmountLabel.setPadding(0,8,4,8);
            otherAmountView.setOnClickListener(v -> onOtherAmountsClick(v));

            amountListContainer.addView(otherAmountView);
            amountListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle selection of "Other Amounts" option.
     * Enters manual amount mode.
     */
    private void onOtherAmountsClick(View view) {
        // Ignored outside list mode; otherwise switches to manual entry just as key 0 does.
        if (inputMode == PricingMode.AMOUNTS_LIST.ordinal()) {
            runOnUiThread(this::showEnterAmountLayoutOnUi);
        }
    }

    /**
     * Reads the entered amount; in ratio mode it is multiplied by the entered ratio.
     */
    private String readAmountInput() {
        // Persian digits are converted and commas removed first; in ratio mode both values are
        // parsed as long and multiplied, so 5,000 with ratio 3 gives "15000"; a value that cannot
        // be parsed or multiplied gives an empty string. Outside ratio mode
        // the cleaned text is returned unparsed and the caller validates it.
        String amntStr = amountInput.getText().toString();
        amntStr = FormatUtils.toEnglishDigits(amntStr).replace(",", "");
        if (inputMode == PricingMode.FIXED_WITH_RATIO.ordinal()) {
            String ratio = ratioInput.getText().toString();
            try {
                amntStr = "" + Math.multiplyExact(Long.parseLong(amntStr), Long.parseLong(FormatUtils.toEnglishDigits(ratio)));
            } catch (NumberFormatException | ArithmeticException e) {
                amntStr = "";
            }
        }

        return amntStr;
    }

    /**
     * Handle check printer action.
     */
    private void showCheckPrinterDialog() {
        Logger.logEvent(this, "showCheckPrinterDialog ","KharidActivity");
        // Posted with runOnUiThread so it can be called from the print result callback.
        runOnUiThread(this::showPrinterErrorDialog);
    }

    private void showPrinterErrorDialog() {
        // Showing is skipped when the activity is finishing, but the progress dialog is dismissed
        // either way. The dialog's continue button runs onContinueClick, which tries the print
        // again.
        if (!isFinishing()) {
            dialog = DialogFactory.createIconConfirmDialog(FixedAmountActivity.this,
                    getString(R.string.please_check_printer), -1, continueClickListener, false);
            dialog.show();
        }
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Handle reversal action.
     */
    private void showReversalNotPrintedDialog() {
        // Shown when the reversal receipt cannot be printed; confirming still opens the result
        // screen marked as a reversal, without the response message in the bundle.
        dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this,
                getString(R.string.please_check_printer), -1, getString(R.string.confirm), v -> {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                    bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                    Navigator.showResult(FixedAmountActivity.this, bundle);
                }, false);
        dialog.show();
    }

    private void finishAfterPrint(Bundle bundle, int i) {
        // A print result of 0 plays the receipt sound and counts a failure print; the result
        // screen opens whatever the print result.
        if (i == 0) {
            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
            CounterUtils.incrementErrorWithBodyPrintCount();
        }
        runOnUiThread(FixedAmountActivity::hideProgressDialogNow);
        Navigator.showResult(this, bundle);
    }

    private void showPrintingProgressAgain() {
        ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.in_print_resid), false);
    }

    private static void hideProgressDialogNow() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showAdviceProgress() {
        // Whatever progress is showing is dismissed before the advice message is shown.
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.advice_message_request), false);
    }

    private static void hideProgressDialog() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showPrintingProgress() {
        ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.in_print_resid), false);
    }

    private void showReversalProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.reversal_transaction_message), false);
    }

    private void returnToHome() {
        Navigator.returnToMain(this);
    }

    private void showServerNotConnectedDialog() {
        // Confirming dismisses the dialog and returns to the main screen through openMain.
        dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this,
                getString(R.string.not_connect_to_server), -1, getString(R.string.confirm), v -> {
                    dialog.dismiss();
                    Navigator.openMain(FixedAmountActivity.this, null);
                }, false);
        dialog.show();
    }

    /**
     * For init activity view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_amount);
        Application.setServiceRunning(true);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Both extras are optional: missing extras leave track2 null and the shenase flag false.
        if (getIntent() != null && getIntent().getExtras() != null) {
            track2 = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRACK2, null);
            shenaseFlag = getIntent().getExtras().getBoolean(TypeFaceActivity.KHARID_SHENASE, false);
            Logger.info("*********", "TRuck2 present= " + (track2 != null));
        }

        // closePad here is paired with initPad in onDestroy.
        helper = new PinController(this);
        helper.closePad();

        // inputMode must be read before initUi, which lays out the screen from it.
        inputMode = AppPreferences.getInstance().getFixedAmountType();
        initUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are removed so neither handler runs against a destroyed activity.
        if (delayHandler != null)
            delayHandler.removeCallbacksAndMessages(null);
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);

        helper.initPad();
    }

    //    TextWatcher that formats the amount field when it's changed
    private final TextWatcher amountWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Setting the text inside onTextChanged calls this watcher again; on that second pass
            // the formatted text equals formattedAmount, so the rewriting stops there. Empty text
            // keeps the previous formattedAmount, so clearing the field does not trigger a
            // rewrite.
            String formattedAmountBefore = formattedAmount;
            if (!TextUtils.isEmpty(s)) {
                formattedAmount = FormatUtils.formatAmount(FormatUtils.toEnglishDigits(s.toString()).replace(",", ""));
            }

            if (!formattedAmount.equalsIgnoreCase(formattedAmountBefore)) {
                amountInput.setText(FormatUtils.toPersianDigits(formattedAmount));
                // The cursor is placed after the last character of the rewritten text.
                amountInput.setSelection(formattedAmount.length());
            }
        }
    };

    /**
     * The Advice callback.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction pnaMessage) {
            Logger.info(this, "advice response code is:" + pnaMessage.getResponseCode());
            Logger.logEvent(FixedAmountActivity.this, "advice onGetData", "KharidActivity");
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

            // The advice flag is cleared unless the response code counts as pending, so a pending
            // reply leaves the advice still owed.
            if (!CardUtils.isPendingResponse(pnaMessage.getResponseCode()))
                PersistenceFlags.setAdviceNeeded(false);

            Logger.logEvent(FixedAmountActivity.this, "advice onGetData pnamessage amount = "+FixedAmountActivity.this.pnaMessage.getAmount(), "KharidActivity");
            // Printing follows whatever the advice answer; the receipt uses the purchase response
            // in the outer pnaMessage field, not this advice response, which shadows it by name.
            doPrintWhenSuccess();
        }

        @Override
        public void onGetError(Exception e, String errCode) {

            // An advice error still continues to printing, and the advice flag stays set.
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
            Logger.logEvent(FixedAmountActivity.this, "advice onGetError " + errCode,"KharidActivity");
            Logger.logEvent(FixedAmountActivity.this, "advice onGetData pnamessage amount = "+FixedAmountActivity.this.pnaMessage.getAmount(),"KharidActivity");
            doPrintWhenSuccess();
        }
    };
    /**
     * Kept as a field so the printer dialog can take it as its click listener.
     */
    private final View.OnClickListener continueClickListener = this::onContinueClick;

    private void onContinueClick(View v) {
        // Schedules the 90-second return to main before trying the print again.
        postDelay();
        doPrintWhenSuccess();
    }

    /**
     * The Reversal callback.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction pnaMessage) {
            Logger.info(this, "reversal response code is:" + pnaMessage.getResponseCode());

            Logger.logEvent(FixedAmountActivity.this, "reversal onGetData", "KharidActivity");
            // The reversal flag is cleared unless the reply is pending; the reversal print flag
            // stays set until the receipt prints.
            if (!CardUtils.isPendingResponse(pnaMessage.getResponseCode()))
                PersistenceFlags.setReversalNeeded(false);

            runOnUiThread(() -> {
                ProgressDialogManager.getInstance().dismiss();
                ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.in_print_resid), false);
            });


            // Prints only when the printer reports state 0; otherwise the not-printed dialog
            // appears at once.
            if (ReceiptPrinter.getInstance().
                    getPrintState() == 0) {

                ReceiptPrinter.getInstance().printReversal(true, i -> {
                    runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

                    // On a printed receipt the print flag is cleared, the counter raised and the
                    // result screen opened; any other result shows the not-printed dialog, which
                    // also leads to the result screen.
                    if (i == 0) {
                        PersistenceFlags.setReversalPrintNeeded(false);
                        CounterUtils.incrementReversalPrints();

                        Bundle bundle = new Bundle();
                        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                        Navigator.showResult(FixedAmountActivity.this, bundle);
                    } else {
                        runOnUiThread(FixedAmountActivity.this::showReversalNotPrintedDialog);
                    }
                });
            } else {
                runOnUiThread(() -> {
                    showReversalNotPrintedDialog();
                    ProgressDialogManager.getInstance().dismiss();
                });
            }
        }

        @Override
        public void onGetError(Exception e, String errCode) {
            // An error leaves the reversal flag set, since no reply cleared it, but the reversal
            // receipt is still printed the same way as after a reply.
            Logger.logEvent(FixedAmountActivity.this, "reversal onGetError " + errCode,"KharidActivity");
            runOnUiThread(() -> {
                ProgressDialogManager.getInstance().dismiss();
                ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.in_print_resid), false);
            });
            if (ReceiptPrinter.getInstance().
                    getPrintState() == 0) {
                ReceiptPrinter.getInstance().
                        printReversal(true, i -> {
                            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                            if (i == 0)// ok
                            {
                                PersistenceFlags.setReversalPrintNeeded(false);
                                CounterUtils.incrementReversalPrints();
                                Bundle bundle = new Bundle();
                                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                                bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                                Navigator.showResult(FixedAmountActivity.this, bundle);
                            } else {
                                runOnUiThread(FixedAmountActivity.this::showReversalNotPrintedDialog);
                            }
                        });
            } else {
                runOnUiThread(FixedAmountActivity.this::showReversalNotPrintedDialog);
            }
        }
    };

    /**
     * The Purchase callback.
     */
    @Override
    public void onGetData(Transaction pnaMessage) {
        Logger.logEvent(this, "purchase onGetData","KharidActivity");

        // Both reversal flags are raised before the response code is examined; the success branch
        // and the non-retry branch lower them again, so only a retry response leaves them set.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        Logger.info(this, "code is :" + Integer.parseInt(pnaMessage.getResponseCode()) + " pna rrn is:" + pnaMessage.getRrn());
        ProgressDialogManager.getInstance().dismiss();
        // Stored in the field before branching, because advice, printing and the failure steps
        // read the field, not this parameter.
        this.pnaMessage = pnaMessage;
        // "00" is the only code taken as success: advice and receipt printing become owed, the
        // record is marked "S", and doWhenSuccess sends the advice.
        if (pnaMessage.getResponseCode().equalsIgnoreCase("00")) {
            PersistenceFlags.setAdviceNeeded(true);
            PersistenceFlags.setTransactionPrintNeeded(true);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            checkReceiptTypes(pnaMessage);
            TransactionQueries.applyRevAdv(FixedAmountActivity.this, AppPreferences.getInstance().getLastTransactionId(),
                    "S", this.pnaMessage.getResponseCode(), this.pnaMessage.getTransactionDate(), this.pnaMessage.getTransactionTime());

            playSuccessfulVoice();

            doWhenSuccess();

        } else {
            // Codes for which isRetryResponse is true go to the reversal path; all others are
            // recorded as final failures with no reversal.
            boolean isReversal = CardUtils.isRetryResponse(this.pnaMessage.getResponseCode());
            playUnSuccessfulVoice();
            if (isReversal) {
                doWhenNotSuccessAndReversal();
            } else {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                doWhenNotSuccessAndNotReversal();
            }
        }
    }

    /**
     * Handle no response action.
     */
    private void onNoResponseOk(View view) {
        // Leaves the screen for the main one after the no-response dialog is confirmed.
        dialog.dismiss();
        Navigator.openMain(FixedAmountActivity.this, null);
    }

    @Override
    public void onGetError(Exception e, String errCode) {
        Logger.logEvent(this, "purchase onGetError " + errCode, "KharidActivity");

        runOnUiThread(this::dismissProgressIfAlive);
        SoundPlayer.playTone(Application.getAppContext(), R.raw.beep);

        // Timeouts and invalid messages take the reversal path: flags raised, the record marked
        // "R" with "199" and no date or time, then the reversal sent.
        if (e instanceof ResponseTimeoutException || e instanceof InvalidMessageException) {
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
            TransactionQueries.applyRevAdv(FixedAmountActivity.this, AppPreferences.getInstance().getLastTransactionId(),
                    "R", "199", null, null);
            runOnUiThread(this::showReversalProgressIfAlive);
            doReversal();
        } else if (e instanceof ConnectException || e instanceof ConnectionException) {
            runOnUiThread(this::showServerNotConnectedDialog);
        } else {
            runOnUiThread(() -> {
                dialog = DialogFactory.createConfirmTextDialog(FixedAmountActivity.this,
                        getString(R.string.not_response_from_server), -1, getString(R.string.confirm), v -> onNoResponseOk(v), false);
                dialog.show();
            });

        }
    }

    /**
     * Dismiss progress view.
     */
    private void dismissProgressIfAlive() {
        // The progress dialog is left alone once the activity is finishing.
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().dismiss();
        }
    }

    /**
     * Handle reversal progress view visibility.
     */
    private void showReversalProgressIfAlive() {
        // The reversal progress is only shown while the activity is not finishing.
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().show(FixedAmountActivity.this, getString(R.string.reversal_transaction_message), false);
        }
    }

    /**
     * Handle no connection action.
     */
    private void onNotConnectedOk(View view) {
        dialog.dismiss();
    }

    /**
     * Handle printer not ready action.
     */
    private void onPrintErrorOk(View view) {
        dialog.dismiss();
    }

    /**
     * Handle wrong amount format action.
     */
    private void onAmountInputOk(View view) {
        dialog.dismiss();
    }

    /**
     * Handle wrong amount range action.
     */
    private void onAmountRangeOk(View view) {
        dialog.dismiss();
    }

    /**
     * Handle wrong pin action.
     */
    private void onPinInputOk(View view) {
        dialog.dismiss();
    }

    /**
     * Handle selected amount from amounts list.
     */
    private void onAmountOptionClick(int position, View view) {
        if (inputMode == PricingMode.AMOUNTS_LIST.ordinal()) {
            // Same steps as updateAmountAndPin, reached by tapping a row instead of pressing its
            // number.
            amount = amountOptions.get(position);
            pinInput.setText(amount);
            pinInput.callOnClick();
        }
    }

    /**
     * Update amount layout on UI thread.
     */
    private void showEnterAmountLayoutOnUi() {
        // Same steps as showEnterAmountLayout; this copy serves the other-amounts row while the
        // digit-key path uses the other.
        enteringAmount = true;
        resultContainer.setVisibility(View.VISIBLE);
        pinContainer.setVisibility(View.VISIBLE);
        pinLabelView.setVisibility(View.VISIBLE);
        amountListContainer.setVisibility(View.GONE);
        amountListContainer.removeAllViews();
        labelView.setText(getString(R.string.enter_your_amount));
        amountInput.requestFocus();
    }
}
