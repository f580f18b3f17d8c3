/*
 * Runs a card purchase screen on a payment terminal. It collects an amount, optionally a purchase
 * id and an account iban, and gets the PIN through PinController. It then sends a PurchaseRequest
 * off the UI thread and handles the reply in its own TransactionCallback methods. An "00" reply
 * sets persisted flags, resolves the receipt types and sends an AdviceRequest. The advice reply
 * either goes through a verify-payment HTTP call (when a Ghadir amount came in the intent) or goes
 * straight to receipt handling. Retry-type replies, timeouts and invalid messages trigger a
 * ReversalClient and a reversal receipt. mPnaMessage, firstPrint and secondPrint are shared state:
 * they are written when the purchase reply arrives and read by every later step.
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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import app.handshake.AdviceRequest;
import app.handshake.PurchaseRequest;
import app.handshake.ReversalClient;

import app.bankcard.Transaction;
import app.bankcard.CardUtils;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.ghadir.VerifyPayment;

import dialog.DialogFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import network.MediaTypes;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import app.billing.PrintSettings;

import app.persistence.PersistenceFlags;
import sheba.Account;
import sheba.AccountRepository;
import okhttp3.OkHttpClient;
import app.device.DeviceSerial;
import app.snackbar.SnackbarFactory;
import app.transactions.TransactionQueries;
import app.transaction.TransactionRequest;
import app.ui.ProgressDialogManager;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.util.CounterUtils;
import app.billing.StringChunks;
import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import api.ApiUrls;
import config.AmountLimits;
import logging.Logger;
import sound.SoundPlayer;
import navigation.Navigator;
import network.NetworkUtils;
import validation.InputValidator;
import callback.TransactionCallback;
import validation.PurchaseIdValidator;
import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

/**
 * The activity is itself the TransactionCallback handed to PurchaseRequest as KharidActivity.this,
 * so its onGetData and onGetError receive purchase replies, while adviceListener and
 * mReversalListener receive the advice and reversal replies.
 */
public class KharidActivity extends AMainTimeoutActivity implements TransactionCallback {
    /**
     * Static and public, so it keeps the value from the most recent callApiVerifyPayGhadir call;
     * it holds the part of mTrack2 up to the '=' separator as returned by substringBetween.
     */
    public static String mTrackGhadirPay;
    /**
     * Rewrites the amount field on every edit: digits are turned into English, commas are
     * stripped, and the raw digits are formatted again into mAmount.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The previous value is kept so the field is rewritten only when formatting actually
            // changed something.
            String oldAmount = mAmount;
            // Empty text leaves mAmount as it was, so clearing the field does not reset mAmount
            // and the comparison below does not rewrite the field.
            if (!TextUtils.isEmpty(s)) {
                String currentAmount = s.toString();
                currentAmount = FormatUtils.toEnglishDigits(currentAmount);
                currentAmount = currentAmount.replace(",", "");
                mAmount = FormatUtils.formatAmount(currentAmount);
            }

            // setText fires onTextChanged again; on that second pass the formatted text gives the
            // same mAmount, so this comparison ends the loop after one rewrite.
            if (!mAmount.equalsIgnoreCase(oldAmount)) {
                mAmountEt.setText(FormatUtils.toPersianDigits(mAmount));
                // The cursor is moved to the end so the next typed digit is appended rather than
                // inserted in the middle.
                mAmountEt.setSelection(mAmount.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Row holding the purchase id input; it is shown only when the intent requested a purchase
     * with an id.
     */
    LinearLayout mPurchaseIdLayout;
    /**
     * The purchase reply, set in onGetData and read afterwards by the advice, verify, print and
     * result-screen steps; it stays null until the first purchase reply arrives.
     */
    private Transaction mPnaMessage;
    private EditText mAmountEt, mPinEt;

    private Dialog mDialog;

    private String mGhadirAmount;
    private String mShenaseGhabzQadir;
    private String mFamilyNameQadir;
    private String mMainAmount;
    /**
     * Starts as a non-digit value, so the first formatted amount always differs from it and is
     * written back to the field.
     */
    private String mAmount = "*";
    private String mPin;
    private String mTrack2;
    private int mKharidShenaseType;
    /**
     * The purchase id from the intent, defaulting to empty; in barcode mode it fills the field,
     * and in with-info mode it is used directly as mPurchaseID.
     */
    private String mKharidShenaseId;
    private boolean mKharidShenase = false;
    private String mPurchaseID;
    private String mPurchaseIdForShow;
    private EditText mPurchaseIdED;
    private Handler mHandler, mPrintDialogTimeOutHandler;
    /**
     * firstPrint and secondPrint hold receipt-type codes as strings of enum ordinals; these
     * defaults are replaced by checkReceiptTypes when a purchase succeeds, and doPrintWhenSuccess
     * compares them as strings.
     */
    private String firstPrint = PrintSettings.getOptionalPrintCode();
    private String secondPrint = PrintSettings.getNoPrintCode();
    private PinController mPasswordDialog;
    /**
     * Stays null unless the user picks an account in the iban dialog; it is passed unchanged into
     * PurchaseRequest.
     */
    private String selectedIban;
    /**
     * Receives the advice reply; both of its callbacks end in receipt handling, so a failed advice
     * still leads to printing or the result screen.
     */
    private final TransactionCallback adviceListener = new TransactionCallback() {
        @Override
        public void onGetData(Transaction pnaMessage) {
            Logger.debug(this, "advice response code is:" + pnaMessage.getResponseCode());
            Logger.log(KharidActivity.this, "advice onGetData", "KharidActivity");
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

            // With a Ghadir amount, the verify-payment call runs first and its response path calls
            // adviceHandler, which clears the flag and prints; without one, this listener does
            // that work itself.
            if (mGhadirAmount != null && !mGhadirAmount.isEmpty()) {
                try {
                    callApiVerifyPayGhadir(pnaMessage);
                } catch (NoSuchAlgorithmException e) {
                    // The checked exceptions declared by callApiVerifyPayGhadir are rethrown
                    // unchecked because onGetData cannot declare them.
                    throw new RuntimeException(e);
                } catch (KeyManagementException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // A pending response code leaves the advice-needed flag set by onGetData in place;
                // any other code clears it.
                if (!CardUtils.isPendingResponse(pnaMessage.getResponseCode())) {
                    PersistenceFlags.setAdviceNeeded(false);
                }
                Logger.log(KharidActivity.this, "advice onGetData pnamessage amount = " + mPnaMessage.getAmount(), "KharidActivity");
                doPrintWhenSuccess();
            }
        }

        // The advice-needed flag is not cleared on error, so it keeps the true value set when the
        // purchase succeeded.
        @Override
        public void onGetError(Exception e, String message) {
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
            Logger.log(KharidActivity.this, "advice onGetError " + message, "KharidActivity");
            Logger.log(KharidActivity.this, "advice onGetData pnamessage amount = " + mPnaMessage.getAmount(), "KharidActivity");
            doPrintWhenSuccess();
        }
    };
    /**
     * Receives the reversal reply; both outcomes try to print a reversal receipt and end on the
     * transaction result screen with KEY_IS_REVERSAL true.
     */
    private final TransactionCallback mReversalListener = new TransactionCallback() {
        @Override
        public void onGetData(Transaction reversalMessage) {
            Logger.debug(this, "reversal response code is:" + reversalMessage.getResponseCode());
            Logger.log(KharidActivity.this, "reversal onGetData", "KharidActivity");

            // Same rule as for advice: only a non-pending code clears the reversal-needed flag.
            if (!CardUtils.isPendingResponse(reversalMessage.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
            }

            runOnUiThread(this::showPrintingProgress);
            // A print state of 0 is the same ready condition OnConfirm and getPin require before a
            // purchase; any other state skips printing and shows the check-printer dialog.
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int statusCode) {
                        runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                        // Status 0 means the receipt printed, so the reversal-print flag is
                        // cleared and the counter raised. Otherwise the dialog is shown, and its
                        // confirm button opens the same result screen.
                        if (statusCode == 0) {
                            CounterUtils.incrementS0();
                            PersistenceFlags.setReversalPrintNeeded(false);
                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            Navigator.showTransactionResult(KharidActivity.this, bundle);
                        } else {
                            runOnUiThread(KharidActivity.this::showReversalNotPrintedDialog);
                        }
                    }
                });
            } else {
                runOnUiThread(this::showNotPrintedAndDismiss);
            }

        }

        // On error the reversal-needed flag is left as it was, but a reversal receipt is still
        // attempted exactly as on a reply.
        @Override
        public void onGetError(Exception exception, String message) {
            Logger.log(KharidActivity.this, "reversal onGetError " + message, "KharidActivity");

            runOnUiThread(this::showPrintingProgressAgain);
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int statusCode) {
                        runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                        if (statusCode == 0) {
                            CounterUtils.incrementS0();
                            PersistenceFlags.setReversalPrintNeeded(false);

                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            Navigator.showTransactionResult(KharidActivity.this, bundle);
                        } else {
                            runOnUiThread(KharidActivity.this::showReversalNotPrintedDialog);
                        }
                    }
                });
            } else {
                runOnUiThread(this::showNotPrinted);
            }

        }

        // Dismissing first and then showing means only one progress dialog is visible, now with
        // the printing message.
        private void showPrintingProgressAgain() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.in_print_resid), false);
        }

        private void showPrintingProgress() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.in_print_resid), false);
        }

        private void showNotPrinted() {
            showReversalNotPrintedDialog();
        }

        // Unlike showNotPrinted, this also dismisses the progress dialog after showing the printer
        // dialog.
        private void showNotPrintedAndDismiss() {
            showReversalNotPrintedDialog();
            ProgressDialogManager.getInstance().dismiss();
        }
    };


    /**
     * Enter starts the PIN flow by clicking mPinEt only when focus is not in an EditText; inside a
     * field the event continues to that field's own key listener.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_ENTER:
                    if (!(getCurrentFocus() instanceof EditText)) {
                        mPinEt.callOnClick();
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kharid);
        Application.setServiceRunning(true);
        // mToolbar is not declared here; it comes from the base class.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Every value has a default, so a missing intent or extras leaves track2 and the Ghadir
        // amount null and turns off purchase-id mode.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mTrack2 = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRACK2, null);
            mKharidShenase = getIntent().getExtras().getBoolean(TypeFaceActivity.KHARID_SHENASE, false);
            mKharidShenaseType = getIntent().getExtras().getInt(TypeFaceActivity.KHARID_SHENASE_TYPE, 0);
            mKharidShenaseId = getIntent().getExtras().getString(TypeFaceActivity.KHARID_SHENASE_ID, "");

            mGhadirAmount = getIntent().getExtras().getString(KEY_GHADIR_AMOUNT, null);
            mShenaseGhabzQadir = getIntent().getExtras().getString(KEY_SHENASE_GHABZ_QADIR, "");
            mFamilyNameQadir = getIntent().getExtras().getString(KEY_FAMILY_NAME_QADIR, "");

            // Only whether track2 is present is logged, not its value.
            Logger.debug("*********", "TRuck2 is= " + (mTrack2 != null ? "present" : "null"));
        }
        // The pad closed here is opened again with initPad in onDestroy; the two calls form a
        // pair.
        mPasswordDialog = new PinController(this);
        mPasswordDialog.closePad();
        initUi();
    }

    /**
     * bind xml to code
     */
    private void initUi() {
        // The watcher is attached before the initial setText, so an amount passed in the intent is
        // formatted as it is set.
        mAmountEt = (EditText) findViewById(R.id.et_amount);
        EditTextSetup.configure(mAmountEt,true,mTextWatcher);
        if (getIntent() != null && getIntent().getExtras() != null) {
            mAmountEt.setText(getIntent().getExtras().getString(TypeFaceActivity.KEY_AMOUNT, ""));
        }
        mPinEt = (EditText) findViewById(R.id.et_pin);
        // The 15-character limit is set after the initial setText, so it limits later edits; the
        // intent value was set before it existed.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(15);
        mAmountEt.setFilters(FilterArray);
        mPinEt.setOnClickListener(pinClickListener);
        // mPinEt cannot take focus and works only as a button: a click runs pinClickListener.
        mPinEt.setFocusable(false);
        mPinEt.setFocusableInTouchMode(false);
        initToolbar();
        // '#' and F9 append three zeros, '*' appends two zeros to the amount
        mAmountEt.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_POUND:
                    case KeyEvent.KEYCODE_F9:
                        String temp = mAmountEt.getText().toString().replace(",", "");
                        temp = temp + "000";
                        mAmountEt.setText(temp);
                        return true;
                    case KeyEvent.KEYCODE_STAR:
                        String tempp = mAmountEt.getText().toString().replace(",", "");
                        tempp = tempp + "00";
                        mAmountEt.setText(tempp);
                        return true;
                    case KeyEvent.KEYCODE_ENTER:
                        mPinEt.callOnClick();
                        return true;

                    default:
                        return false;
                }
            } else {
                return false;
            }
        });

        // A Ghadir payment fixes the amount: the field is disabled, and mAmount is then set to the
        // raw value, replacing what the watcher stored during setText.
        if (mGhadirAmount != null) {
            mAmountEt.setText(mGhadirAmount);
            mAmountEt.setEnabled(false);
            mAmountEt.clearFocus();
            mAmount = mGhadirAmount;
            hideKeyBoard();
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.root);
            relativeLayout.requestFocus();

        } else {
            mAmountEt.requestFocus();
            mAmountEt.requestFocus();
            // For a normal purchase the amount field gets focus and the soft keyboard is shown.
            FormatUtils.showKeyboard(Application.getAppContext(), mAmountEt);
        }

        mPurchaseIdED = (EditText) findViewById(R.id.et_purchase_id);
        InputFilter[] FilterArray2 = new InputFilter[1];
        // Purchase ids are limited to 20 characters when typed; with-info ids come from the intent
        // and skip this field, and getShowablePurchaseId handles 30-character ids.
        FilterArray2[0] = new InputFilter.LengthFilter(20);
        mPurchaseIdED.setFilters(FilterArray2);
        mPurchaseIdED.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // Enter in the purchase id field moves on to the amount and restarts the
                    // inactivity timeout.
                    case KeyEvent.KEYCODE_ENTER:
                        resetTimeout();
                        mAmountEt.requestFocus();
                        return true;
                    default:
                        return false;
                }
            } else {
                return false;
            }
        });
        mPurchaseIdLayout = (LinearLayout) findViewById(R.id.purchase_id_lay);
        // There are three purchase-id modes. In barcode mode the scanned id is shown read-only. In
        // with-info mode the row is hidden and the id is taken from the intent in OnConfirm.
        // Otherwise the id is typed, the barcode row is hidden and the timeout is 60000 ms instead
        // of the default.
        if (mKharidShenase) {
            mPurchaseIdLayout.setVisibility(View.VISIBLE);
            if (mKharidShenaseType == TypeFaceActivity.KHARID_SHENASE_BARCODE) {
                Logger.info(this, "KHARID_SHENASE_BARCODE");
                mPurchaseIdED.setEnabled(false);
                mPurchaseIdED.setText(mKharidShenaseId);
                resetTimeout();
            } else if (mKharidShenaseType == TypeFaceActivity.KHARID_SHENASE_WITH_INFO) {
                Logger.info(this, "KHARID_SHENASE_WITH_INFO");
                mPurchaseIdLayout.setVisibility(View.GONE);
            } else {
                Logger.info(this, "Normal Purchase ID");
                mPurchaseIdED.requestFocus();
                mPurchaseIdED.requestFocus();
                findViewById(R.id.barcode_lay).setVisibility(View.GONE);
                resetTimeout(60000L);
            }
            // In purchase-id modes the amount prompt is spoken when the amount field gains focus,
            // because focus starts on the id field; without an id it is spoken at once.
            mAmountEt.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_amount);
                }
            });
        } else {
            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_amount);
            resetTimeout();
        }
        // Immersive mode is set only in test mode.
        if (CardUtils.isTestMode()) FormatUtils.setImmersiveMode(this);
    }

    /**
     * Opens the scanner as the bill screen type with barcode purchase-id data, passing mTrack2
     * along so the flow can come back to a purchase.
     */
    private void openBarcodeScanner(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_QABZ);
        bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.KHARID_SHENASE_BARCODE);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
        Navigator.openScanner(this, bundle);
    }

    /**
     * Checks the entered data and sends the purchase request.
     *
     * @param view: clicked view, may be null
     */
    public void OnConfirm(View view) {
        Logger.log(this, "OnConfirm", "KharidActivity");
        Logger.info(this, "OnConfirm");
        // Every failed check below shows a dialog and restores the click handler and enabled state
        // on mPinEt that getPin removed, so the user can start again.
        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            mDialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
            mDialog.show();
            mPinEt.setClickable(true);
            mPinEt.setEnabled(true);
            mPinEt.setOnClickListener(pinClickListener);
            return;
        }
        Logger.info(this, "OnConfirm1");
        int state = ReceiptPrinter.getInstance().getPrintState();
        Logger.debug(this, "Print Res is : " + state);
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            mDialog = DialogFactory.createConfirmTextDialog(this, ReceiptPrinter.getInstance().getStatusMessage(state), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
            mDialog.show();
            mPinEt.setClickable(true);
            mPinEt.setEnabled(true);
            mPinEt.setOnClickListener(pinClickListener);
            return;
        }
        Logger.info(this, "OnConfirm2");
        if (mKharidShenase) {
            // In with-info mode the id from the intent is used and reformatted for display; in
            // other modes the typed text, with English digits, is both the id sent and the id
            // shown.
            if (mKharidShenaseType == TypeFaceActivity.KHARID_SHENASE_WITH_INFO) {
                mPurchaseID = mKharidShenaseId;

                mPurchaseIdForShow = getShowablePurchaseId(mPurchaseID);
            } else {
                mPurchaseID = FormatUtils.toEnglishDigits(mPurchaseIdED.getText().toString());
                mPurchaseIdForShow = mPurchaseID;
            }
            if (!InputValidator.isFilled(mPurchaseID)) {
                mDialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_insert_purchase_id), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
                mDialog.show();
                mPinEt.setClickable(true);
                mPinEt.setEnabled(true);
                mPinEt.setOnClickListener(pinClickListener);
                return;
            }
        }
        // The amount is read again from the field, not from mAmount, and commas are removed so it
        // can be parsed as a long.
        mMainAmount = FormatUtils.toEnglishDigits(mAmountEt.getText().toString());
        mMainAmount = mMainAmount.replace(",", "");
        Logger.info(this, "OnConfirm3");
        if (!InputValidator.isValidAmount(mMainAmount)) {
            mDialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.amount_input_message), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
            mDialog.show();
            mPinEt.setClickable(true);
            mPinEt.setEnabled(true);
            mPinEt.setOnClickListener(pinClickListener);
            return;
        } else {
            long amount = Long.parseLong(mMainAmount);
            // parseLong runs only after isValidAmount accepts the string. The range is inclusive:
            // 999 is rejected, while 1000 and exactly MAX_AMOUNT are accepted.
            if (amount < 1000L || amount > AmountLimits.MAX_AMOUNT) {
                mDialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.amount_range_error_message, FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")), FormatUtils.toPersianDigits(FormatUtils.formatAmount(String.valueOf(AmountLimits.MAX_AMOUNT)))), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
                mDialog.show();
                mPinEt.setClickable(true);
                mPinEt.setEnabled(true);
                mPinEt.setOnClickListener(pinClickListener);
                return;
            }
        }
        Logger.info(this, "OnConfirm4");
        // mPin is filled by the PinController callback in getPin just before that callback calls
        // this method.
        if (!InputValidator.isFilled(mPin)) {
            mDialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.pin_input_message), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
            mDialog.show();
            mPinEt.setClickable(true);
            mPinEt.setEnabled(true);
            mPinEt.setOnClickListener(pinClickListener);
            return;
        }
        // The inactivity timeout is removed before the request; from here on, navigation happens
        // only through the reply handlers.
        removeTimeout();
        Logger.info(this, "OnConfirm5");
        ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.purchase_transaction_message), false);
        // The PurchaseRequest object is not kept. Its constructor runs on the AsyncTask thread,
        // and the reply arrives only through the callbacks given as KharidActivity.this.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Only the purchase-id mode passes mPurchaseID; both forms pass selectedIban,
                // which may be null.
                if (mKharidShenase)
                    new PurchaseRequest(AppPreferences.getInstance().getHost(-1), AppPreferences.getInstance().getPort(-1), mMainAmount, mPin, mTrack2, KharidActivity.this, mPurchaseID, false, null, selectedIban);
                else
                    new PurchaseRequest(AppPreferences.getInstance().getHost(-1), AppPreferences.getInstance().getPort(-1), mMainAmount, mPin, mTrack2, KharidActivity.this, false, null, selectedIban);
                return null;
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued callbacks stops a pending postDelay return-home from running after the
        // activity is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mPrintDialogTimeOutHandler != null) {
            mPrintDialogTimeOutHandler.removeCallbacksAndMessages(null);
        }

        mPasswordDialog.initPad();
    }

    @Override
    public void onGetData(Transaction pnaMessage) {
        Logger.log(this, "purchase onGetData", "KharidActivity");

        // Both reversal flags are set before the reply is examined, so the persisted state asks
        // for a reversal until one of the branches below clears it.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);

        Logger.debug(this, "code is :" + Integer.parseInt(pnaMessage.getResponseCode()) + " pna rrn is:" + pnaMessage.getRrn());
        ProgressDialogManager.getInstance().dismiss();
        mPnaMessage = pnaMessage;
        // Terminal info in the reply, when present, replaces the stored terminal id.
        if (pnaMessage.terminalInfo != null) {
            AppPreferences.getInstance().setTerminalId(pnaMessage.terminalInfo);
        }

        // On "00", checkReceiptTypes must run before doWhenSuccess, because the advice path later
        // calls doPrintWhenSuccess, which reads firstPrint and secondPrint.
        if (mPnaMessage.getResponseCode().equalsIgnoreCase("00")) {

            PersistenceFlags.setAdviceNeeded(true);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            PersistenceFlags.setTransactionPrintNeeded(true);

            checkReceiptTypes(pnaMessage);

            // The stored transaction is marked "S" with the reply's code, date and time.
            TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "S", mPnaMessage.getResponseCode(), mPnaMessage.getDate(), mPnaMessage.getTime());

            playSuccessfulVoice();
            doWhenSuccess();
        } else {
            // Retry-type codes lead to a reversal; any other failure clears both reversal flags
            // and only reports the failure.
            boolean shouldBeReversed = CardUtils.isRetryResponse(mPnaMessage.getResponseCode());
            playUnSuccessfulVoice();

            if (shouldBeReversed) {
                doWhenNotSuccessAndReversal();
            } else {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                doWhenNotSuccessAndNotReversal();
            }
        }

    }

    @Override
    public void onGetError(Exception exception, String message) {
        Logger.log(this, "purchase onGetError " + message, "KharidActivity");
        runOnUiThread(() -> {
            if (!isFinishing()) {
                ProgressDialogManager.getInstance().dismiss();
            }
        });
        SoundPlayer.playSound(Application.getAppContext(), R.raw.beep);
        // A timeout or an invalid message leaves the outcome unknown, so the transaction is
        // recorded as "R" with code "199" and a reversal is sent. Connection failures only show a
        // dialog whose button returns to the main menu.
        if (exception instanceof ResponseTimeoutException || exception instanceof InvalidMessageException) {
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
            TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "R", "199", null, null);
            runOnUiThread(() -> {
                // isFinishing guards keep progress dialogs from being touched on an activity that
                // is closing.
                if (!isFinishing()) {
                    ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.reversal_transaction_message), false);
                }
            });
            doReversal();
        } else {
            if (exception instanceof ConnectException || exception instanceof ConnectionException) {
                runOnUiThread(() -> {
                    mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, getString(R.string.not_connect_to_server),
                            -1, getString(R.string.confirm), v -> {
                        mDialog.dismiss();
                        Navigator.openMainMenu(KharidActivity.this, null);
                    }, false);
                    mDialog.show();
                });
            } else {
                runOnUiThread(() -> {
                    mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, getString(R.string.not_response_from_server),
                            -1, getString(R.string.confirm), v -> {
                        mDialog.dismiss();
                        Navigator.openMainMenu(KharidActivity.this, null);
                    }, false);
                    mDialog.show();
                });
            }
        }

    }

    /**
     * Reads the stored count, adds one with pre-increment and writes it back; for example 4
     * becomes 5.
     */
    private void increaseDigitalResultCount() {
        Integer i = AppPreferences.getInstance().getDisplayedOnlyDigitalCount();

        AppPreferences.getInstance().setDisplayedOnlyDigitalCount(++i);

    }

    /**
     * Handles a declined purchase that needs no reversal: it clears both reversal flags again and
     * records the reply as "S".
     */
    private void doWhenNotSuccessAndNotReversal() {
        Logger.log(this, "doWhenNotSuccessAndNotReversal", "KharidActivity");
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setReversalNeeded(false);

        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "S", mPnaMessage.getResponseCode(), mPnaMessage.getDate(), mPnaMessage.getTime());
        // A customer-print setting of 4 or more skips both the receipt and the result screen and
        // goes straight home.
        if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, mPnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, mPurchaseIdForShow);

            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

            // Code "99" is not printed; the prepared bundle is handed to logOnRequest instead.
            if (!mPnaMessage.getResponseCode().equals("99")) {
                Runnable runnable = null;
                // Pick-up codes show a warning message instead of the printing message while the
                // receipt prints.
                if (CardUtils.isPickUpResponse(mPnaMessage.getResponseCode())) {
                    runnable = () -> ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.warning), false);
                } else {
                    runnable = () -> ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.in_print_resid), false);
                }
                runOnUiThread(runnable);

                // The first copy is printed with the second boolean true; the delayed second copy
                // uses false for it.
                ReceiptPrinter.getInstance().printTransactionAmount(false, true, mPnaMessage, ACTIVITY_KHARID, mTrack2, null, null, mPurchaseIdForShow, null, null, null, null, -1, false, new IntCallback() {
                    @Override
                    public void onResult(int statusCode) {
                        // Status 0 only adds the voice prompt and counter; the navigation below
                        // runs whatever the print status.
                        if (statusCode == 0) {
                            SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
                            CounterUtils.incrementX();
                        }

                        // For pick-up codes a second copy is printed 5000 ms later, its result is
                        // ignored, and the screen returns home; other codes go to the result
                        // screen.
                        if (CardUtils.isPickUpResponse(mPnaMessage.getResponseCode())) {

                            // second copy is printed after a short delay
                            new Handler().postDelayed(() -> {
                                runOnUiThread(() -> {

                                    ReceiptPrinter.getInstance().printTransactionAmount(false, false, mPnaMessage, ACTIVITY_KHARID, mTrack2, null, null, mPurchaseIdForShow, null, null, null, null, -1, false, new IntCallback() {
                                        @Override
                                        public void onResult(int statusCode) {


                                        }

                                    });

                                    ProgressDialogManager.getInstance().dismiss();

                                    Navigator.goHome(KharidActivity.this);
                                });

                            }, 5000);
                        } else {
                            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

                            Navigator.showTransactionResult(KharidActivity.this, bundle);
                        }
                    }
                });

            } else {
                logOnRequest(bundle);
            }
        } else {

            Navigator.goHome(this);
        }
    }

    /**
     * Sets both reversal flags, records the reply as "R" with its code, date and time, then sends
     * the reversal.
     */
    private void doWhenNotSuccessAndReversal() {
        Logger.log(this, "doWhenNotSuccessAndReversal", "KharidActivity");
        PersistenceFlags.setReversalPrintNeeded(true);
        PersistenceFlags.setReversalNeeded(true);
        TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "R", mPnaMessage.getResponseCode(), mPnaMessage.getDate(), mPnaMessage.getTime());

        doReversal();
    }

    /**
     * Counts the successful transaction, then sends an AdviceRequest built from the purchase
     * reply's amount, rrn and stan; adviceListener continues the flow.
     */
    private void doWhenSuccess() {
        Logger.log(this, "doWhenSuccess", "KharidActivity");
        long count = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(++count);
        runOnUiThread(() -> {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.advice_message_request), false);
        });
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AdviceRequest(AppPreferences.getInstance().getHost(-1), AppPreferences.getInstance().getPort(-1),
                        mPnaMessage.getAmount(), mPnaMessage.getRrn(), mPnaMessage.getStan(), TRANSACTION_KHARID, adviceListener);
                return null;
            }
        }.execute();
    }


    /**
     * Splits a 30-digit purchase id into three numbers joined by dashes.
     */
    private String getShowablePurchaseId(String purchaseId) {
        // Ids of any other length are returned unchanged. For a 30-digit id split into ten-digit
        // chunks such as "0000000123", "0000000456" and "0000000789", parseLong drops the leading
        // zeros and the result is "123-456-789".
        if (purchaseId.length() != 30) return purchaseId;

        List<String> chunks = StringChunks.splitIntoChunks(purchaseId, 10);
        StringBuilder ret = new StringBuilder();
        for (String chunk : chunks) {
            long value = Long.parseLong(chunk);
            ret.append(value).append("-");
        }
        // This removes the dash left after the last chunk.
        ret.deleteCharAt(ret.length() - 1);

        return ret.toString();
    }

    /**
     * ReversalClient gets only host, port and listener, so the transaction to reverse is not
     * passed from here; the listener prints the reversal receipt.
     */
    private void doReversal() {
        Logger.log(this, "doReversal", "KharidActivity");
        runOnUiThread(() -> {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.reversal_transaction_message), false);
        });
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalClient(AppPreferences.getInstance().getHost(-1), AppPreferences.getInstance().getPort(-1), mReversalListener);
                return null;
            }
        }.execute();
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_kharid);
        setToolBarTitle(getString(R.string.main_menu_purchase));
        initBackButton(mToolbar);
    }

    private void playSuccessfulVoice() {
        // A customer-print setting of 2 plays a double beep instead of the normal success sound.
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 2) {
            SoundPlayer.playSound(Application.getAppContext(), R.raw.beep_double);
        } else {
            SoundPlayer.playSound(Application.getAppContext(), R.raw.s);

        }
    }

    private void playUnSuccessfulVoice() {
        SoundPlayer.playSound(Application.getAppContext(), R.raw.beep);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    private void callApiVerifyPayGhadir(final Transaction pnaMessage) throws KeyManagementException, NoSuchAlgorithmException {
        runOnUiThread(() -> ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.ghadir_inquiry_message2), false));
        // This takes the part of mTrack2 up to '=' and stores it in the static field; it is sent
        // in the verify request.
        mTrackGhadirPay = FormatUtils.substringBetween(mTrack2, "", "=");
        // The rrn comes from mPnaMessage, the purchase reply, and is sent both as a long and as a
        // string; the pnaMessage parameter is the advice reply and is only passed on to
        // adviceHandler. Account type, account id and the Ghadir amount are parsed from strings.
        TransactionRequest verifyPayment = new TransactionRequest(Integer.parseInt(AppPreferences.getInstance().getAccountType()), Long.parseLong(AppPreferences.getInstance().getAccountId()),
                Integer.parseInt(mGhadirAmount), DeviceSerial.getInstance().getSerialNumber(), Long.parseLong(mPnaMessage.getRrn()), mPnaMessage.getRrn(),
                mTrackGhadirPay, System.currentTimeMillis() + "", mShenaseGhabzQadir);
        Gson gson = new Gson();
        String obj = gson.toJson(verifyPayment);
        RequestBody body = RequestBody.create(MediaTypes.JSON, obj);
        Request request = new Request.Builder()
                .url(ApiUrls.VERIFY_PAYMENT).post(body)
                .addHeader("Authorization", "Bearer " + AppPreferences.getInstance().getToken())
                .build();

        // A new client is built with 120-second timeouts. enqueue runs the call asynchronously and
        // calls back on an OkHttp worker thread, so all UI work below is posted with
        // runOnUiThread.
        new OkHttpClient()
                .newBuilder().connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful() && response.body() != null) {
                            VerifyPayment verifyPayment = gson.fromJson(response.body().string(), VerifyPayment.class);
                            runOnUiThread(() -> {
                                ProgressDialogManager.getInstance().dismiss();
                                // With status true, the returned id and the Ghadir name and bill
                                // id are copied into mPnaMessage and the stored transaction. With
                                // status false they are cleared and the service's description is
                                // shown in a snackbar.
                                if (verifyPayment.isStatus()) {

                                    mPnaMessage.setSandoghId("" + verifyPayment.getInfoVerifyPayment().getResualtSandoghId());
                                    mPnaMessage.setShenaseGhabz(mShenaseGhabzQadir);
                                    mPnaMessage.setFamilyName(mFamilyNameQadir);

                                    TransactionQueries.updateRrnResponse(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId(), "" + verifyPayment.getInfoVerifyPayment().getResualtSandoghId(), mFamilyNameQadir, mShenaseGhabzQadir, mPnaMessage.getDate(), mPnaMessage.getTime());

                                } else {
                                    mPnaMessage.setSandoghId(null);
                                    mPnaMessage.setShenaseGhabz(null);
                                    mPnaMessage.setFamilyName(null);
                                    SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), verifyPayment.getPosServiceDescription(), "", null);
                                }
                            });
                        } else {
                            response.close();
                            runOnUiThread(() -> {
                                ProgressDialogManager.getInstance().dismiss();
                                Toast.makeText(KharidActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                                onBackPressed();
                            });
                        }

                        // adviceHandler runs after both successful and unsuccessful HTTP
                        // responses; onFailure never reaches it, so a network failure ends with
                        // the toast and back press and no receipt.
                        adviceHandler(pnaMessage);

                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.debug("ERROR-API-VERIFY", Objects.requireNonNull(e.getMessage()));
                        runOnUiThread(() -> {
                            ProgressDialogManager.getInstance().dismiss();
                            Toast.makeText(KharidActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        });
                    }
                });
    }

    /**
     * Does the same as the non-Ghadir branch of adviceListener: clears the advice flag unless the
     * code is pending, then goes to receipt handling.
     */
    private void adviceHandler(Transaction pnaMessage) {

        runOnUiThread(() -> {
            ProgressDialogManager.getInstance().dismiss();
        });

        if (!CardUtils.isPendingResponse(pnaMessage.getResponseCode())) {
            PersistenceFlags.setAdviceNeeded(false);
        }
        Logger.log(KharidActivity.this, "advice onGetData pnamessage amount = " + mPnaMessage.getAmount(), "KharidActivity");

        doPrintWhenSuccess();
    }

    /**
     * Button action of the check-printer dialog: it schedules a return home after 90000 ms and
     * retries printing.
     */
    private final View.OnClickListener retryPrintListener = v -> {

        postDelay();
        doPrintWhenSuccess();

    };

    /**
     * This closes a dialog that is still showing before mDialog is replaced by a new one.
     */
    private void checkDialogState() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    /**
     * Resolves the first and second receipt types; switch based types are taken from the switch settings.
     */
    private void checkReceiptTypes(Transaction pnaMessage) {
        firstPrint = "" + AppPreferences.getInstance().getFirstReceiptType();
        secondPrint = "" + AppPreferences.getInstance().getSecondReceiptType();
        MerchantData settings = SipaMessageBuilder.parseTlvFields(pnaMessage.getAdditionalData());
        if (Objects.equals(firstPrint, "" + PrintSettings.PrintMode.SWITCH_BASED.ordinal())) {
            if (settings != null && settings.firstReceiptType != null) {
                firstPrint = settings.firstReceiptType.isEmpty() ? "" + PrintSettings.PrintMode.REQUIRED.ordinal() : settings.firstReceiptType;
            } else {
                firstPrint = PrintSettings.getOptionalPrintCode();
            }
        }
        // The second receipt is compared against PrintRequirement ordinals. An empty switch value
        // becomes OPTIONAL, and a missing value becomes the no-print code.
        if (Objects.equals(secondPrint, "" + PrintSettings.PrintRequirement.SWITCH_BASED.ordinal())) {
            if (settings != null && settings.secondReceiptType != null) {
                secondPrint = settings.secondReceiptType.isEmpty() ? "" + PrintSettings.PrintRequirement.OPTIONAL.ordinal() : settings.secondReceiptType;
            } else {
                secondPrint = PrintSettings.getNoPrintCode();
            }
        }
    }


    /**
     * When the current switch type has accounts and the setting is on, the user picks an iban
     * first. A non-empty choice continues to getPin; an empty choice stores "" and stops there.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Account> switchlist = AccountRepository.listForOwner(KharidActivity.this, AppPreferences.getInstance().getSwitchType());
            if (!switchlist.isEmpty() && AppPreferences.getInstance().isChooseAccountWhilePurchase()) {
                ArrayList<String> ibans = new ArrayList<>();
                for (int i = 0; i < switchlist.size(); i++) {
                    ibans.add(switchlist.get(i).getSheba());
                }
                mDialog = DialogFactory.createChargeTypeDialog(KharidActivity.this, ibans, iban -> {
                    if (mDialog != null && !isFinishing() && !isDestroyed())
                        mDialog.dismiss();
                    if (iban != null && !iban.isEmpty()) {
                        selectedIban = iban;
                        getPin();
                    } else selectedIban = "";
                });
                if (!isFinishing()&&!isDestroyed())
                mDialog.show();
            } else getPin();
        }
    };

    /**
     * The PIN button is disabled and its listener removed while checks and PIN entry run; every
     * failure path below puts them back.
     */
    private void getPin() {
        mPinEt.setClickable(false);
        mPinEt.setEnabled(false);
        mPinEt.setOnClickListener(null);
        Logger.log(KharidActivity.this, "pinClickListener", "KharidActivity");
        hideKeyBoard();
        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            checkDialogState();
            mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
            mDialog.show();
            mPinEt.setClickable(true);
            mPinEt.setEnabled(true);
            mPinEt.setOnClickListener(pinClickListener);
            return;
        }

        // The print state is checked before asking for a PIN, so a purchase is not started when a
        // receipt could not be printed.
        int state = ReceiptPrinter.getInstance().getPrintState();
        Logger.debug(KharidActivity.this, "Print Res is : " + state);
        if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            checkDialogState();
            mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, ReceiptPrinter.getInstance().getStatusMessage(state), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
            mDialog.show();
            mPinEt.setClickable(true);
            mPinEt.setEnabled(true);
            mPinEt.setOnClickListener(pinClickListener);
            return;
        }

        if (mKharidShenase) {
            // In with-info mode the field is not read, so mPurchaseID keeps the value it already
            // had when it reaches the validator.
            if (mKharidShenaseType != TypeFaceActivity.KHARID_SHENASE_WITH_INFO) {
                mPurchaseID = FormatUtils.toEnglishDigits(mPurchaseIdED.getText().toString());
                if (!InputValidator.isFilled(mPurchaseID)) {
                    checkDialogState();
                    mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, getString(R.string.please_insert_purchase_id), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
                    mDialog.show();
                    mPinEt.setClickable(true);
                    mPinEt.setEnabled(true);
                    mPinEt.setOnClickListener(pinClickListener);
                    return;
                }
            }
        }
        mMainAmount = FormatUtils.toEnglishDigits(mAmountEt.getText().toString());
        mMainAmount = mMainAmount.replace(",", "");

        if (!InputValidator.isValidAmount(mMainAmount)) {
            checkDialogState();
            mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, getString(R.string.amount_input_message), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
            mDialog.show();
            mPinEt.setClickable(true);
            mPinEt.setEnabled(true);
            mPinEt.setOnClickListener(pinClickListener);
        } else {
            long amount = Long.parseLong(mMainAmount);
            if (amount < 1000L || amount > AmountLimits.MAX_AMOUNT) {
                mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, getString(R.string.amount_range_error_message, FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")), FormatUtils.toPersianDigits(FormatUtils.formatAmount(String.valueOf(AmountLimits.MAX_AMOUNT)))), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
                mDialog.show();
                mPinEt.setClickable(true);
                mPinEt.setEnabled(true);
                mPinEt.setOnClickListener(pinClickListener);
            } else if (!PurchaseIdValidator.isValid(mPurchaseID, amount)) {
                mDialog = DialogFactory.createConfirmTextDialog(KharidActivity.this, getString(R.string.purchase_id_is_incorrect_based_on_algorithm), -1, getString(R.string.confirm), v -> mDialog.dismiss(), true);
                mDialog.show();
                mPinEt.setClickable(true);
                mPinEt.setEnabled(true);
                mPinEt.setOnClickListener(pinClickListener);
            } else {
                resetTimeout();
                // PinController receives track2 and the amount. A non-null PIN is stored and
                // OnConfirm(null) repeats the checks and sends the purchase; a null PIN stops the
                // flow there.
                mPasswordDialog.requestPin(mTrack2, pin -> {
                    mPin = pin;
                    OnHideKeyboard(mPinEt);
                    if (mPin != null) {
                        OnConfirm(null);
                    }
                }, mMainAmount);

            }

        }
    }

    /**
     * The dialog appears only if the activity is not finishing, but the progress dialog is
     * dismissed in every case; the dialog's button runs retryPrintListener.
     */
    private void showCheckPrinterDialog() {
        Logger.log(KharidActivity.this, "showCheckPrinterDialog ", "KharidActivity");
        runOnUiThread(() -> {
            if (!isFinishing()) {

                mDialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer), -1, retryPrintListener, false);
                mDialog.show();

            }
            ProgressDialogManager.getInstance().dismiss();
        });
    }

    /**
     * Confirming leaves for the result screen marked as a reversal, the same destination as a
     * printed reversal.
     */
    private void showReversalNotPrintedDialog() {
        mDialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_check_printer), -1, getString(R.string.confirm), v -> {
            mDialog.dismiss();
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
            Navigator.showTransactionResult(KharidActivity.this, bundle);
        }, false);
        mDialog.show();
    }

    /**
     * Each call creates a new Handler and keeps only the latest in mHandler, which is the one
     * onDestroy clears.
     */
    private void postDelay() {
        mHandler = new Handler();
        mHandler.postDelayed(() -> Navigator.goHome(KharidActivity.this), 90000);

    }

    /**
     * Branches on firstPrint. NO_PRINT clears the print flag and shows the result. OPTIONAL shows
     * the result with both types and leaves the flag set. AMOUNT_BASED shows the result after
     * clearing the flag for small amounts. Any other code prints the first receipt now.
     */
    private void doPrintWhenSuccess() {
        if (firstPrint.equals("" + PrintSettings.PrintMode.NO_PRINT.ordinal())) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, mPnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, mPurchaseIdForShow);
            bundle.putString(KEY_SECOND_RECEIPT_TYPE, secondPrint);
            Navigator.showTransactionResult(KharidActivity.this, bundle);
        } else if (firstPrint.equals("" + PrintSettings.PrintMode.OPTIONAL.ordinal())) {

            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, mPnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, mPurchaseIdForShow);
            bundle.putString(KEY_FIRST_RECEIPT_TYPE, firstPrint);
            bundle.putString(KEY_SECOND_RECEIPT_TYPE, secondPrint);
            Navigator.showTransactionResult(KharidActivity.this, bundle);
        } else if (firstPrint.equals("" + PrintSettings.PrintMode.AMOUNT_BASED.ordinal())) {
            // Example: an amount of 50000 with a no-print threshold of 100000 clears the
            // print-needed flag; 150000 leaves it set. The amount is parsed as an int.
            if (Integer.parseInt(mPnaMessage.getAmount()) <= AppPreferences.getInstance().getAmountNotPrint()) {
                PersistenceFlags.setTransactionPrintNeeded(false);
            }
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, mPnaMessage);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
            bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, mPurchaseIdForShow);
            bundle.putString(KEY_FIRST_RECEIPT_TYPE, firstPrint);
            bundle.putString(KEY_SECOND_RECEIPT_TYPE, secondPrint);
            Navigator.showTransactionResult(KharidActivity.this, bundle);
        } else {
            Logger.log(KharidActivity.this, "doPrintWhenSuccess ", "KharidActivity");
            runOnUiThread(() -> ProgressDialogManager.getInstance().show(KharidActivity.this, getString(R.string.in_print_resid), false));
            ReceiptPrinter.getInstance().printTransactionAmount(true, true, mPnaMessage, ACTIVITY_KHARID, mTrack2, null, null,
                    mPurchaseIdForShow, null, null, null, null, -1, false, new IntCallback() {
                        @Override
                        public void onResult(int statusCode) {
                            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                            // After a successful print, a NO_PRINT second type goes home;
                            // otherwise the result screen gets the second type. A failed print
                            // opens the check-printer dialog, whose button calls this method
                            // again.
                            if (statusCode == 0) {
                                PersistenceFlags.setTransactionPrintNeeded(false);
                                SoundPlayer.playVoice(Application.getAppContext(), R.raw.s_resid);
                                CounterUtils.incrementPurchasePrintCount();
                                if (secondPrint.equals("" + PrintSettings.PrintMode.NO_PRINT.ordinal())) {
                                    Navigator.goHome(KharidActivity.this);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                                    bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, mPnaMessage);
                                    bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                                    bundle.putBoolean(KEY_TRANSACTION_STATUS, true);
                                    bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
                                    bundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, mPurchaseIdForShow);
                                    bundle.putString(KEY_SECOND_RECEIPT_TYPE, secondPrint);
                                    Navigator.showTransactionResult(KharidActivity.this, bundle);
                                }
                            } else {
                                showCheckPrinterDialog();
                            }
                        }
                    });
        }
    }

    /**
     * Cancels the print-dialog timeout callbacks and closes both dialogs before printing, so the
     * timeout cannot act while the print runs.
     */
    private final View.OnClickListener doPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.log(KharidActivity.this, "doPrintListener", KharidActivity.this.getClass().getSimpleName());
            mPrintDialogTimeOutHandler.removeCallbacksAndMessages(null);
            if (mDialog != null) mDialog.dismiss();
            ProgressDialogManager.getInstance().dismiss();
            doPrintWhenSuccess();
        }
    };

}
