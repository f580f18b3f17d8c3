/*
 * Runs a card-swipe screen that reads a card, replays any pending recovery work and then hands the
 * card data and amount to WPActivity for the actual transaction. The CardReader listener drives
 * the flow. Error callbacks stop the reader, show a dialog and restart it. A successful read
 * checks the terminal and network, runs advice, reprint and reversal steps gated by
 * PersistenceFlags, then launches WPActivity. The outcome from WPActivity, the back key, or a
 * timeout is turned into a JSON message and sent over Application.socketClient. All dialogs share
 * one dialog field, so each new dialog replaces the reference to the previous one.
 */
package ir.co.meldavo.pos.view.cart;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.handshake.AdviceRequest;
import app.handshake.ReversalClient;

import app.bankcard.Transaction;
import app.bankcard.CardUtils;

import cardreader.CardReader;
import cardreader.CardReaderListener;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ExtActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.WPActivity;

import dialog.DialogFactory;

import app.billing.DataUtils;
import app.billing.PosChecks;

import app.persistence.PersistenceFlags;
import app.transactions.TransactionRecord;
import app.transactions.TransactionQueries;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import callback.TransactionCallback;
import transaction.AdviceData;
import app.ui.ProgressDialogManager;
import app.util.AppUtils;
import app.util.CounterUtils;
import logging.Logger;
import sound.SoundPlayer;
import network.NetworkUtils;
import navigation.Navigator;
import ui.format.FormatUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WPCartActivity extends ExtActivity {

    /**
     * Created in onCreate, and restarted after each error dialog; its listener callbacks decide
     * every step of this screen.
     */
    private CardReader cardReader;
    private TextView statusText;
    /**
     * Card data from the last read. Recovery callbacks fill it only while it is still null,
     * whereas onCardRead always overwrites it with the fresh swipe.
     */
    private String track2;
    private ImageView reversalIcon;

    /**
     * Shared by the check-printer dialogs of printReversal and handleReversalResult. It dismisses
     * the dialog on the UI thread and retries the reversal print while its flag is still set, so
     * repeated failures keep returning to this dialog until printing succeeds.
     */
    View.OnClickListener printerRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            runOnUiThread(this::dismissDialog);
            if (PersistenceFlags.isReversalPrintNeeded()) {
                printReversal();
            }
        }

        private void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };
    /**
     * Used by showPrinterError. The click waits one second before dismissing the dialog and
     * calling printTransaction again, which reprints only while the transaction-print flag is
     * still set.
     */
    private final View.OnClickListener printerDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new Handler().postDelayed(this::dismissAndRetryPrint, 1000);
        }

        private void dismissAndRetryPrint() {
            dialog.dismiss();
            printTransaction();
        }
    };


    private TextView dateText;
    Handler clockHandler;



    private String amount;
    /**
     * Back is caught on key release and reported as a failure with code 99 through
     * finishWithError. Returning false without calling super skips the activity's own back
     * handling; all other keys pass through unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            removeTimeout();
            finishWithError("عملیات انجام نشد", "99");
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    private Handler timeoutHandler;



    private ImageView adviceIcon;

    private ActivityResultLauncher<Intent> resultLauncher;

    private long timeoutMillis = 30_000;

    /**
     * Reports a timeout through onTimeout; removeTimeout cancels it once a read or a recovery
     * callback has handed off to WPActivity.
     */
    Runnable timeoutTask = () -> onTimeout();

    Handler animationHandler = new Handler();

    /**
     * Plays a 500 ms swing on the status text and reposts itself every 3000 ms, leaving about 2500
     * ms idle between swings. It keeps running until removeTimeout removes it from
     * animationHandler.
     */
    Runnable swingTask = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.Swing)
                    .duration(500)
                    .playOn(statusText);
            animationHandler.postDelayed(this, 3000);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wp_cart);

        Logger.logEvent(this, "WPCartActivity onCreate", "WPCartActivity");

        // Clears the service-running flag kept in Application as soon as this screen is created.
        Application.setServiceRunning(false);

        reversalIcon = findViewById(R.id.iv_reversal_icon);

        adviceIcon = findViewById(R.id.iv_advice_icon);

        // An optional "ms" extra is shown at once in a confirm dialog whose button only dismisses
        // it.
        if (getIntent().getStringExtra("ms") != null) {
            dialog = DialogFactory.createConfirmTextDialog(this, getIntent().getStringExtra("ms"), -1,
                    getString(R.string.confirm), this::onDialogOk, true);
            dialog.show();
        }

        // amount stays null when the extra is missing. It is forwarded to WPActivity and echoed as
        // AM in every reply sent over the socket.
        if (getIntent().getStringExtra("amount") != null) {
            amount = getIntent().getStringExtra("amount");
        }


        // Registered in onCreate because AndroidX result launchers must be registered before the
        // activity starts. Every hand-off to WPActivity goes through this launcher and ends in
        // handleActivityResult.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleActivityResult
        );

        // Stops any reader still held in CartActivity's static field before this screen creates
        // and starts its own reader.
        CardReader previousReader = CartActivity.cardReader;
        if (previousReader != null) {
            previousReader.stop();
        }
        // Error callbacks stop the reader, show a dialog on the UI thread and restart reading. The
        // need-advice and need-reversal callbacks keep card data already stored and start the
        // matching recovery step.
        cardReader = new CardReader(this, new CardReaderListener() {
            @Override
            public void onNeedReversal(String mFinalString) {
                Logger.debug("onNeedReversal", "onNeedReversal");
                if (track2 == null) {
                    track2 = mFinalString;
                }
                runOnUiThread(() -> ProgressDialogManager.getInstance().show(WPCartActivity.this, getString(R.string.reversal_transaction_message), false));
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                                AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                        return null;
                    }
                }.execute();
            }

            @Override
            public void onNeedTransactionPrint() {
                Logger.debug("onNeedTransactionPrint", "onNeedTransactionPrint");

            }

            @Override
            public void onErrorProblemReaderCardData() {
                Logger.debug("onErrorProblemReaderCardData", "onErrorProblemReaderCardData");
                // The isFinishing and isDestroyed guard keeps a dialog from being shown on a
                // window that is going away.
                if (!isFinishing() && !isDestroyed()) {
                    cardReader.stop();
                    runOnUiThread(this::showCartReadErrorDialog);
                }
            }

            // Dismisses whatever dialog is open and shows the read error. The reader is restarted
            // right away, without waiting for the user to confirm.
            private void showCartReadErrorDialog() {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(WPCartActivity.this,
                        getString(R.string.error_in_read_cart),
                        -1,
                        getString(R.string.confirm),
                        this::dismissErrorDialog,
                        true);
                dialog.show();
                cardReader.start();
            }

            private void dismissErrorDialog(View view) {
                dialog.dismiss();
            }

            @Override
            public void onNeedReversalPrint(String mFinalString) {
                Logger.debug("onNeedReversalPrint", "onNeedReversalPrint");
                if (track2 == null) {
                    track2 = mFinalString;
                }
                printReversal();
            }

            @Override
            public void onErrorNoInternet() {
                Logger.debug("onErrorNoInternet", "onErrorNoInternet");
                // Rechecks connectivity itself and acts only when the device is really offline and
                // the activity is still alive.
                if (!NetworkUtils.isConnected(Application.getAppContext()
                ) && !isFinishing() && !isDestroyed()) {
                    cardReader.stop();
                    checkDialogState();

                    runOnUiThread(this::showNoInternetDialog);
                }
            }

            private void showNoInternetDialog() {
                dialog = DialogFactory.createMessageWithIconDialog(WPCartActivity.this,
                        getString(R.string.not_connected_message),
                        R.drawable.ic_no_internet_connection);
                dialog.show();
                cardReader.start();
            }

            @Override
            public void onErrorDeviceIsDeActive() {

                Logger.debug("onErrorDeviceIsDeActive", "onErrorDeviceIsDeActive");
                if (!isFinishing() && !isDestroyed()) {
                    cardReader.stop();
                    runOnUiThread(this::showDeviceNotConfiguredDialog);
                }
            }

            // Replaces any open dialog with the not-configured notice and restarts reading
            // immediately, as the other error dialogs do.
            private void showDeviceNotConfiguredDialog() {
                checkDialogState();
                dialog = DialogFactory.createIconConfirmDialog(WPCartActivity.this,
                        getString(R.string.device_not_configured), -1, this::dismissCurrentDialog, true);
                dialog.show();
                cardReader.start();
            }

            private void dismissCurrentDialog(View view) {
                dialog.dismiss();
            }

            @Override
            public void onCardRead(String mFinalString) {

                // Only the length of the card data is logged, never its content.
                if (mFinalString != null) {
                    Logger.logMessage(WPCartActivity.this, "card reader data" + mFinalString.length());
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
                track2 = mFinalString;

                Logger.debug("Track2=>", "track2ByteArray length=" + (track2 == null ? "null" : String.valueOf(track2.length())));

                // Data that is null or shorter than 33 characters gets a read-error dialog and the
                // method returns without running the steps below.
                if (track2 == null || track2.length() < 33) {
                    dialog = DialogFactory.createConfirmTextDialog(WPCartActivity.this,
                            getString(R.string.error_in_read_cart),
                            -1,
                            getString(R.string.confirm),
                            this::dismissReadErrorDialog,
                            true);
                    dialog.show();
                    return;
                }


                playBeep();

                // PosChecks decides whether the terminal is set up for this operation; if it is
                // not, a confirm dialog is shown and the flow stops.
                if (!PosChecks.isReadyForCharge()) {
                    dialog = DialogFactory.createIconConfirmDialog(WPCartActivity.this,
                            getString(R.string.device_not_configured), -1, this::dismissDeviceNotConfiguredDialog, true);
                    dialog.show();
                    return;
                }

                // Dismisses whatever is showing first, since the offline dialog reuses the shared
                // dialog field.
                if (!NetworkUtils.isConnected(Application.getAppContext())) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = DialogFactory.createMessageWithIconDialog(WPCartActivity.this,
                            getString(R.string.not_connected_message),
                            R.drawable.ic_no_internet_connection);
                    dialog.show();
                    return;
                }

                boolean recoveryStarted = PersistenceFlags.isAdviceNeeded() || PersistenceFlags.isReversalNeeded();

                // Pending recovery work runs in a fixed order: advice, then transaction print,
                // then reversal print, then reversal. Each step is gated by its own persisted
                // flag, so nothing runs when all flags are clear.
                if (PersistenceFlags.isAdviceNeeded()) {
                    Logger.logEvent(WPCartActivity.this, "mag reader do advice", "IAPCartActivity");
                    sendAdvice();

                }

                if (PersistenceFlags.isTransactionPrintNeeded()) {
                    Logger.logEvent(WPCartActivity.this, "mag reader do print transaction with advice", "IAPCartActivity");

                    printTransaction();
                }

                Logger.debugFrom(this, "need Reversal : " + PersistenceFlags.isReversalNeeded() + " and need advice : " + PersistenceFlags.isAdviceNeeded());

                if (PersistenceFlags.isReversalPrintNeeded()) {
                    Logger.logEvent(WPCartActivity.this, "mag reader do print reversal", "IAPCartActivity");


                    printReversal();
                }


                if (PersistenceFlags.isReversalNeeded()) {
                    Logger.logEvent(WPCartActivity.this, "mag reader do reversal", "IAPCartActivity");

                    // The progress dialog cannot be cancelled by the user. reversalCallback
                    // dismisses it on both data and error. ReversalClient is built on a background
                    // thread from the stored address and port.
                    ProgressDialogManager.getInstance().show(WPCartActivity.this, getString(R.string.reversal_transaction_message), false);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                                    AppPreferences.getInstance().getIpPort(-1),
                                    reversalCallback);
                            return null;
                        }
                    }.execute();

                }
                // When advice or reversal was started, its callback hands off to WPActivity.
                if (recoveryStarted) {
                    return;
                }
                // Hands off to WPActivity with track2 and amount. removeTimeout then cancels the
                // timeout task and stops the swing animation.
                Intent intent = new Intent(WPCartActivity.this, WPActivity.class);
                intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                intent.putExtra("amount", amount);
                resultLauncher.launch(intent);
                removeTimeout();
            }

            private void dismissDeviceNotConfiguredDialog(View view) {
                dialog.dismiss();
            }

            private void dismissReadErrorDialog(View view) {
                dialog.dismiss();
            }

            @Override
            public void onNeedAdvice(String mFinalString) {

                Logger.debug("onNeedAdvice", "onNeedAdvice");
                // The stored card data is kept when a swipe already set it; otherwise the reader's
                // data is used before the advice is sent.
                if (track2 == null) {
                    track2 = mFinalString;
                }
                sendAdvice();
            }
        });

        cardReader.start();


        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getmToolbar());
        init();
    }

    private void playBeep() {
        SoundPlayer.play(this, R.raw.beep_cart);
    }

    /**
     * Reprints the last stored transaction only while its print flag is set. The record is found
     * with findFirstByProcessCode, using the last transaction id from AppPreferences. Records
     * whose process code maps to menu 1003 and that carry additional data clear the flag whatever
     * the printer returns. All other records go through handlePrintResult, which clears the flag
     * only on code 0.
     */
    private void printTransaction() {
        if (PersistenceFlags.isTransactionPrintNeeded()) {
            TransactionRecord record = TransactionQueries.findFirstByProcessCode(Application.getAppContext(),
                    AppPreferences.getInstance().getLastTransactionId());
            // With no stored record, the print flag stays set, so the next call looks again.
            if (record == null) {
                return;
            }
            if (CardUtils.getTransactionMenuId(record.getProcessCode()) == ACTIVITY_CHARGE
                    && record.getAdditionalData() != null) {
                ReceiptPrinter.getInstance().printTransaction(record, null,
                        -1, code -> resetPrintFlag(code));
            } else {
                ReceiptPrinter.getInstance().printTransaction(record, null, -1,
                        code -> handlePrintResult(code));
            }

        }
    }

    /**
     * Handles the result of sendAdvice. A response code that CardUtils does not treat as pending
     * clears the advice flag, refreshes the icon, and hands off to WPActivity with track2, amount
     * and the incoming Data extra. A pending code or an error only dismisses the progress dialog, so the
     * flag stays set for the next swipe.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction transactionData) {
            Logger.logEvent(WPCartActivity.this, "advice onGetData", "IAPCartActivity");
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

            if (!CardUtils.isPendingResponse(transactionData.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);

                Bundle bundle = new Bundle();
                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                runOnUiThread(this::updateAdviceIcon);

                Intent intent = new Intent(WPCartActivity.this, WPActivity.class);
                intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                intent.putExtra("amount", amount);
                intent.putExtra("Data", getIntent().getStringExtra("Data"));
                resultLauncher.launch(intent);
                removeTimeout();

            }

        }

        @Override
        public void onGetError(Exception exception, String errorMessage) {
            Logger.logEvent(WPCartActivity.this, "advice onGetError " + errorMessage, "IAPCartActivity");

            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

        }

        // Shows the icon while the advice flag is still set and hides it otherwise, so a completed
        // advice hides it.
        private void updateAdviceIcon() {
            int visibility = View.GONE;
            if (PersistenceFlags.isAdviceNeeded()) {
                visibility = View.VISIBLE;
            }
            adviceIcon.setVisibility(visibility);
        }
    };

    /**
     * Shows the progress dialog on the UI thread, then builds AdviceData and the AdviceRequest on
     * a background thread. The request uses the stored address, port and RRN plus the converted
     * card info. No request is made when AdviceData throws JSONException.
     */
    private void sendAdvice() {
        runOnUiThread(this::showAdviceProgress);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AdviceData adata = null;
                try {
                    adata = new AdviceData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                }
                if (adata != null) {
                    new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            adata.getRequestBody(),
                            AppPreferences.getInstance().getRnn(),
                            "", DataUtils.encode(adata.getCardInfo()),
                            adviceCallback);
                }

                return null;
            }
        }.execute();
    }

    /**
     * Skipped while the activity is finishing, so no dialog is attached to a window being torn
     * down.
     */
    private void showAdviceProgress() {
        if (!this.isFinishing()) {
            ProgressDialogManager.getInstance().show(this,
                    getString(R.string.advice_message_request), false);
        }

    }

    /**
     * Mirrors adviceCallback for reversals. A non-pending response code clears the reversal flag,
     * refreshes the icon and launches WPActivity; a pending code or an error only dismisses the
     * progress dialog.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction transactionData) {
            Logger.logEvent(WPCartActivity.this, "reversal onGetData", "IAPCartActivity");
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

            if (!CardUtils.isPendingResponse(transactionData.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
                runOnUiThread(this::updateReversalIcon);
                Intent intent = new Intent(WPCartActivity.this, WPActivity.class);
                intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                intent.putExtra("amount", amount);
                intent.putExtra("Data", getIntent().getStringExtra("Data"));
                resultLauncher.launch(intent);
                removeTimeout();
            }

        }

        @Override
        public void onGetError(Exception exception, String errorMessage) {
            Logger.logEvent(WPCartActivity.this, "reversal onGetError " + errorMessage, "IAPCartActivity");
            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());

        }


        private void updateReversalIcon() {

            int visibility = View.GONE;
            if (PersistenceFlags.isReversalNeeded()) {
                visibility = View.VISIBLE;
            }
            reversalIcon.setVisibility(visibility);
        }
    };


    /**
     * Prints the reversal receipt only when the printer state is 0. Any other state shows the
     * check-printer dialog, whose button calls this method again while the reversal-print flag is
     * set.
     */
    private void printReversal() {
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true,
                    code -> handleReversalResult(code));
        } else {
            dialog = DialogFactory.createIconConfirmDialog(this,
                    getString(R.string.please_check_printer), -1,
                    printerRetryListener, false);
            dialog.show();
        }

    }

    /**
     * Ignores the printer's result code and always clears the transaction-print flag.
     */
    private static void resetPrintFlag(int code) {
        PersistenceFlags.setTransactionPrintNeeded(false);
    }

    /**
     * Dismisses any visible dialog before showing the check-printer notice, then closes the
     * progress dialog as well.
     */
    private void showPrinterError() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer), -1, printerDoneListener, false);
        dialog.show();
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Code 0 clears the flag. Any other code, for example 1, opens the check-printer dialog on the
     * UI thread, and its button reprints after one second.
     */
    private void handlePrintResult(int code) {
        if (code == 0) {
            PersistenceFlags.setTransactionPrintNeeded(false);
        } else {
            runOnUiThread(this::showPrinterError);
        }
    }

    /**
     * Code 0 increments the counter through CounterUtils and clears the reversal-print flag. Any
     * other code opens the retry dialog, which calls printReversal again.
     */
    private void handleReversalResult(int code) {
        if (code == 0) {
            CounterUtils.incrementS0();
            PersistenceFlags.setReversalPrintNeeded(false);
        } else {
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer), -1, printerRetryListener, false);
            dialog.show();
        }
    }

    private void onHomeClick(View view) {
        Navigator.goHome(this);
    }

    /**
     * Reports the timeout with code 99, through the same path as the back key.
     */
    private void onTimeout() {
        finishWithError(getString(R.string.iap_timeout), "99");
    }

    private Dialog dialog;

    private void onDialogOk(View view) {
        dialog.dismiss();
    }

    /**
     * Only result code 2005 carries data. Its Result extra is URL-decoded as UTF-8, parsed as
     * JSON, stripped of two header fields and given the amount as AM. ResponseCode 00 sets a
     * success Description, an empty ER and RS 00; any other code copies Description into ER. Any
     * other result code sends only AM and a fixed error text. Both paths send on
     * Application.socketClient and move the task to the back instead of finishing. Decoding and
     * JSON errors are rethrown unchecked.
     */
    private void handleActivityResult(ActivityResult result) {
        if (result.getResultCode() == 2005) {
            String dat = null;
            try {
                dat = URLDecoder.decode(result.getData().getExtras().getString("Result"), "UTF-8");
                JSONObject object = new JSONObject(dat);
                object.remove("AndroidPosMessageHeader");
                object.remove("ResponseType");
                object.put("AM", amount);
                if(object.get("ResponseCode").equals("00")){
                    object.put("Description", getString(R.string.operation_done_successfully));
                    object.put("ER", "");
                    object.put("RS", "00");
                }else {
                    object.put("ER", object.get("Description"));
                }

                Log.d("WPCartActivity", "result: " + object);
                Application.socketClient.sendResponse(object);
                moveTaskToBack(true);


            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                Log.d("WPCartActivity", "NOT OK");
                JSONObject object = new JSONObject();
                object.put("AM", amount);
                object.put("ER", "خطا");
                Log.d("WPCartActivity", "result: " + object);
                Application.socketClient.sendResponse(object);
                moveTaskToBack(true);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }
    }


    /**
     * Refreshes the header date on the main looper, first after 10 ms and then every 1000 ms,
     * because the runnable reposts itself.
     */
    private void startClock() {
        clockHandler = new Handler(getMainLooper());
        clockHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dateText.setText(FormatUtils.formatDateTimeHeader(Application.getAppContext()));
                clockHandler.postDelayed(this, 1000);
            }
        }, 10);
    }

    @Override
    protected void onDestroy() {
        if (clockHandler != null) {
            clockHandler.removeCallbacksAndMessages(null);
        }
        removeTimeout();
        super.onDestroy();
    }

    /**
     * Dismisses the shared dialog only when it exists and is visible, so it can be called before
     * any dialog was created.
     */
    private void checkDialogState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Fills the header from AppPreferences. Store name and terminal id are set only when non-null,
     * the id in Persian digits. Switch type 0 shows S1 and 1 shows S2; other values leave the
     * laid-out text. Afterwards it starts the clock, retries any pending transaction print,
     * begins the swing animation and schedules the timeout.
     */
    private void init() {

        hiddenToolbar();


        statusText = findViewById(R.id.cart_tv_status);
        dateText = findViewById(R.id.cart_tv_date);

        TextView version = findViewById(R.id.cart_tv_version);


        TextView tvMerchantName = findViewById(R.id.tv_merchant_name);
        TextView tvMerchantNo = findViewById(R.id.tv_merchant_no);
        TextView tvSwitchType = findViewById(R.id.tv_switch_type);
        Button homeBtn = findViewById(R.id.home);


        version.setText(getString(R.string.version) + AppUtils.getAppVersionName(WPCartActivity.this));

        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            tvMerchantName.setText(AppPreferences.getInstance().getStoryName(-1));
        }
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            tvMerchantNo.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));
        }

        if (AppPreferences.getInstance().getSwitchType() == 0) {
            tvSwitchType.setText("S1");
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            tvSwitchType.setText("S2");
        }

        version.setText(getString(R.string.version) + AppUtils.getAppVersionName(WPCartActivity.this));

        homeBtn.setOnClickListener(this::onHomeClick);

        statusText.setShadowLayer(5, 0, 0, Color.BLACK);


        startClock();
        printTransaction();

        animationHandler.post(swingTask);
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutTask, timeoutMillis);


    }

    /**
     * Builds an error JSON with Status ERROR, the code in both ResponseCode and RS, and the
     * message in both ER and Description. When the socket is connected the JSON is sent and the
     * task moves to the back, leaving the activity alive. Otherwise the activity finishes without
     * sending anything.
     */
    public void finishWithError(String mes, String code) {
        JSONObject json = new JSONObject();


        try {
            json.put("Status", "ERROR");
            json.put("ResponseCode", code);
            json.put("RS", code);
            json.put("ER", mes);
            json.put("Description", mes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Application.socketClient.isConnected()) {
            Application.socketClient.sendResponse(json);
            moveTaskToBack(true);
        } else {
            finish();
        }

    }

    /**
     * Both handlers are null-checked. Removing swingTask stops the status animation, which
     * otherwise keeps reposting itself.
     */
    public void removeTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }

        if (animationHandler != null) {
            animationHandler.removeCallbacks(swingTask);
        }
    }
}
