/*
 * Runs the card-swipe screen of a cart payment. It shows the amount, a clock, a blinking status
 * text and a seconds countdown while the card reader waits. A card read triggers any pending
 * advice, reversal or reversal-print work, then launches PC2PosActivity with the card data, the
 * amount and the remaining time. Whatever that activity returns, and any timeout or back press, is
 * turned into a JSON string for Application.paymentManager, then CartActivity opens and this
 * screen finishes. All dialogs share the single dialog field. timeoutMillis is both the inactivity
 * delay and the time left, shrinking with each countdown tick.
 */
package ir.co.meldavo.pos.view.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.handshake.AdviceRequest;
import app.handshake.ReversalClient;

import app.bankcard.Transaction;
import app.bankcard.CardUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.PC2PosActivity;

import dialog.DialogFactory;

import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import app.print.ReceiptPrinter;
import app.util.AppUtils;
import app.util.CounterUtils;
import app.billing.DataUtils;
import app.billing.PosChecks;
import ui.format.FormatUtils;

import network.NetworkUtils;
import transaction.AdviceData;
import callback.TransactionCallback;
import cardreader.CardReader;
import cardreader.CardReaderListener;
import logging.Logger;
import sound.SoundPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must build cardReader and launcher before init and startCountdown, because the timers
 * those start end in finishWithCode, which calls cardReader.stop.
 */
public class PC2PosCartActivity extends AMainTimeoutActivity {
    private TextView dateView;
    private CardReader cardReader;
    /**
     * Set by onCardRead; the onNeed* callbacks only fill it while it is still null, so the first
     * card data seen is kept and forwarded to PC2PosActivity.
     */
    private String track2;
    /**
     * One slot for every dialog here. Assigning a new dialog drops the reference to the previous
     * one, which is why checkDialogState or an isShowing check runs before some reassignments.
     */
    private Dialog dialog;
    private TextView statusView;
    Handler dateHandler;
    private ImageView reversalIcon;
    private ImageView adviceIcon;
    private TextView amountView;
    private TextView timerView;
    /**
     * Taken from the KEY_AMOUNT extra and null when that extra is absent; it is forwarded to
     * PC2PosActivity and written as "AM" in the fallback result.
     */
    private String amount;
    private CountDownTimer countDownTimer;
    /**
     * Replaced in onCreate by the preference value in milliseconds. Each countdown tick subtracts
     * 1000, so resetTimeout and the KEY_TIME_OUT extra use the time left. For example, 60000 after
     * ten ticks becomes 50000, and a reset then schedules a 50 s timeout.
     */
    private long timeoutMillis = 30 * 1000;
    /**
     * Stays null until postDelay runs from init; removeTimeout and resetTimeout check for null so
     * they do nothing before that.
     */
    private Handler timeoutHandler;
    /**
     * Registered in onCreate, since the Activity Result API requires registration before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> launcher;

    /**
     * finishes with result code "99" once the timeout elapses
     */
    Runnable timeoutRunnable = this::onTimeout;


    /**
     * Shares the "99" result code with the countdown's onFinish and the back key, so all three
     * take the same exit path.
     */
    private void onTimeout() {
        finishWithCode("99");
    }

    /**
     * Created while the activity is constructed, so it posts to the looper of that thread.
     */
    Handler blinkHandler = new Handler();

    /**
     * Swings statusView for 500 ms and reposts itself every 3000 ms; the loop runs until
     * removeTimeout removes it.
     */
    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.Swing).duration(500).playOn(statusView);
            blinkHandler.postDelayed(this, 3000);
        }
    };

    private void playBeep() {
        SoundPlayer.play(this, R.raw.beep_cart);
    }

    /**
     * Printing starts only when getPrintState returns 0. Any other state shows a printer-check
     * dialog whose retryListener calls back here while the reversal-print flag stays set.
     */
    private void printReceipt() {
        resetTimeout();
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true, this::onPrinterResult);
        } else {
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer),
                    -1, retryListener, false);
            dialog.show();
        }
    }

    /**
     * UI changes go through runOnUiThread, so they run on the main thread whichever thread calls
     * the callback.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {

        @Override
        public void onGetData(Transaction transaction) {
            Logger.logToFile(PC2PosCartActivity.this, "reversal onGetData", "IAPCartActivity");
            runOnUiThread(this::dismissProgress);
            // Only a non-pending response code clears the reversal flag and relaunches
            // PC2PosActivity. A pending code leaves the flag set, so the next card read tries the
            // reversal again.
            if (!CardUtils.isPendingResponse(transaction.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
                runOnUiThread(this::updateReversalIcon);
                Intent intent = new Intent(PC2PosCartActivity.this, PC2PosActivity.class);
                intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                intent.putExtra(TypeFaceActivity.KEY_AMOUNT, amount);
                intent.putExtra(TypeFaceActivity.KEY_TIME_OUT, timeoutMillis);
                launcher.launch(intent);
                // Stops the inactivity runnable and the blink loop while PC2PosActivity is in
                // front.
                removeTimeout();
            }

        }

        private void updateReversalIcon() {
            if (PersistenceFlags.isReversalNeeded())
                reversalIcon.setVisibility(View.VISIBLE);
            else
                reversalIcon.setVisibility(View.GONE);
        }


        @Override
        public void onGetError(Exception e, String message) {
            Logger.logToFile(PC2PosCartActivity.this, "reversal onGetError " + message, "IAPCartActivity");
            // Only closes the progress dialog; the reversal flag is left as it was.
            runOnUiThread(this::dismissProgressOnError);
        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void dismissProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
        }

    };


    /**
     * Mirrors reversalCallback for the advice request. A non-pending response clears the advice
     * flag, refreshes adviceIcon and relaunches PC2PosActivity with the same extras.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {

        @Override
        public void onGetData(Transaction transaction) {
            Logger.logToFile(PC2PosCartActivity.this, "advice onGetData", "IAPCartActivity");
            runOnUiThread(this::dismissProgress);
            if (!CardUtils.isPendingResponse(transaction.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
                Bundle bundle = new Bundle();
                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                runOnUiThread(this::updateAdviceIcon);
                Intent intent = new Intent(PC2PosCartActivity.this, PC2PosActivity.class);
                intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                intent.putExtra(TypeFaceActivity.KEY_AMOUNT, amount);
                intent.putExtra(TypeFaceActivity.KEY_TIME_OUT, timeoutMillis);
                launcher.launch(intent);
                removeTimeout();
            }
        }

        private void updateAdviceIcon() {
            if (PersistenceFlags.isAdviceNeeded())
                adviceIcon.setVisibility(View.VISIBLE);
            else
                adviceIcon.setVisibility(View.GONE);
        }

        @Override
        public void onGetError(Exception e, String message) {
            Logger.logToFile(PC2PosCartActivity.this, "advice onGetError " + message, "IAPCartActivity");
            runOnUiThread(this::dismissProgressOnError);
        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void dismissProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
        }

    };

    /**
     * Closes the printer dialog and prints again only while the reversal-print flag is still set,
     * so a print that succeeded in the meantime is not repeated.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(this::dismissDialog);
            if (PersistenceFlags.isReversalPrintNeeded())
                printReceipt();
        }

        private void dismissDialog() {
            if (dialog != null)
                dialog.dismiss();
        }
    };

    /**
     * Both timers are stopped first so that neither onFinish nor timeoutRunnable can reach
     * finishWithCode again after this screen has handed off. The data goes to paymentManager only
     * when one is set, and CartActivity is always started.
     */
    private void finishWithResult(String data) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        removeTimeout();
        if (Application.paymentManager != null)
            Application.paymentManager.submitRequest(data);
        startActivity(new Intent(this, CartActivity.class));
        finish();
    }

    /**
     * The progress dialog is shown on the UI thread. The advice data is built and the request is
     * constructed on a background AsyncTask with adviceCallback. If AdviceData throws
     * JSONException, no request is made and adviceCallback's error path closes the dialog.
     */
    private void sendAdvice() {
        runOnUiThread(this::showAdviceMessage);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AdviceData adviceData = null;
                try {
                    adviceData = new AdviceData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    adviceCallback.onGetError(e, e.getMessage());
                }

                if (adviceData != null)
                    new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            adviceData.getRequestData(), AppPreferences.getInstance().getRnn(), "",
                            DataUtils.encode(adviceData.getRawData()),
                            adviceCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Showing the progress dialog is skipped once the activity is finishing, since it would have
     * no live window to attach to.
     */
    private void showAdviceMessage() {
        resetTimeout();
        if (!isFinishing())
            ProgressDialogManager.getInstance().show(this, getString(R.string.advice_message_request), false);
    }

    /**
     * Code 0 resets all counters and clears the reversal-print flag. Any other code shows the
     * printer dialog, whose retry calls printReceipt again.
     */
    private void onPrinterResult(int code) {
        if (code == 0) {
            CounterUtils.resetAll();
            PersistenceFlags.setReversalPrintNeeded(false);
        } else {
            dialog = DialogFactory.
                    createIconConfirmDialog(this, getString(R.string.please_check_printer), -1, retryListener, false);
            dialog.show();
        }

    }


    private void dismissDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Result code 2012 with extras passes the "Result" string through unchanged. Every other
     * outcome, including a cancel with no data, builds a fallback JSON. When amount is null,
     * JSONObject.put removes "AM", so the result holds only "TM". A JSONException is rethrown
     * unchecked.
     */
    private void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == 2012 && result.getData() != null && result.getData().getExtras() != null) {
            String data = result.getData().getExtras().getString("Result");
            finishWithResult(data);
        } else {
            try {
                Log.d("PC2PosCartActivity", "NOT OK");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("AM", amount);
                jsonObject.put("TM", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
                Log.d("PC2PosCartActivity", "result: " + jsonObject);
                finishWithResult(jsonObject.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * First update after 10 ms, then the header date and time are refreshed every second on the
     * main looper.
     */
    private void startClock() {
        dateHandler = new Handler(getMainLooper());
        dateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dateView.setText(FormatUtils.formatDateTimeHeader(Application.getAppContext()));
                dateHandler.postDelayed(this, 1000);
            }
        }, 10);
    }

    /**
     * Ticks every 1000 ms and shows the remaining whole seconds in Persian digits. timeoutMillis
     * is clamped at 0, so a value of 500 at a tick becomes 0 rather than -500.
     */
    private void startCountdown() {
        countDownTimer = new CountDownTimer(timeoutMillis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                long seconds = millisUntilFinished / 1000;
                timerView.setText(FormatUtils.toPersianDigits(seconds +
                        "") + " " + getString(R.string.second));
                if (timeoutMillis >= 1000)
                    timeoutMillis -= 1000;
                else
                    timeoutMillis = 0;
            }

            @Override
            public void onFinish() {
                // Countdown expiry exits through the same "99" path as the inactivity timeout.
                finishWithCode("99");
            }
        }.start();
    }

    /**
     * Dismisses only a dialog that is actually showing, so callers can run it before replacing
     * dialog.
     */
    private void checkDialogState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The views are looked up before the clock and blink runnables are posted, because those
     * runnables write to dateView and statusView.
     */
    private void init() {
        hiddenToolbar();
        statusView = findViewById(R.id.cart_tv_status);
        dateView = findViewById(R.id.cart_tv_date);
        TextView versionView = findViewById(R.id.cart_tv_version);
        Button homeButton = findViewById(R.id.home);
        versionView.setText(getString(R.string.version) + AppUtils.getAppVersionName(this));
        versionView.setText(getString(R.string.version) + AppUtils.getAppVersionName(this));
        homeButton.setVisibility(View.GONE);

        // add shadow to text
        statusView.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);

        // start clock
        startClock();

        // set blink status message
        blinkHandler.post(blinkRunnable);
        // Schedules the inactivity timeout with timeoutMillis, which onCreate has already loaded
        // from preferences before calling init.
        postDelay();
    }

    /**
     * Creates a new Handler on each call, so timeoutHandler refers to the latest one.
     */
    private void postDelay() {
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * Builds {"RS": rsCode, "TM": terminal id in English digits}. A JSONException is only printed,
     * so the partly built object is still sent. The reader is stopped before handing off.
     */
    public void finishWithCode(String rsCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RS", rsCode);
            jsonObject.put("TM", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cardReader.stop();
        finishWithResult(jsonObject.toString());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Only the release of the back key is taken over. super is not called for it, so the
        // default back handling, which would finish without a result, does not run.
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCode("99");
            return false;

        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc2pos_cart);
        Logger.logToFile(this, "PC2PosCartActivity onCreate", "PC2PosCartActivity");
        Application.setServiceRunning(false);
        reversalIcon = findViewById(R.id.iv_reversal_icon);
        adviceIcon = findViewById(R.id.iv_advice_icon);
        amountView = findViewById(R.id.tv_amount);
        timerView = findViewById(R.id.tv_timer);
        // The preference is in seconds. Multiplying by 1000L keeps the product a long, so 45 gives
        // 45000 ms.
        timeoutMillis = AppPreferences.getInstance().getPc2posTimeout() * 1000L;
        // An optional "ms" extra is shown as a confirm dialog that the user closes with
        // dismissDialog.
        if (getIntent().getStringExtra("ms") != null) {
            dialog = DialogFactory.
                    createConfirmTextDialog(this, getIntent().getStringExtra("ms"), -1,
                            getString(R.string.confirm), this::dismissDialog, true);
            dialog.show();
        }

        if (getIntent().getStringExtra(TypeFaceActivity.KEY_AMOUNT) != null) {
            amount = getIntent().getStringExtra(TypeFaceActivity.KEY_AMOUNT);
            amountView.setVisibility(View.VISIBLE);
            amountView.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(amount) +
                    " " + getString(R.string.rial)));
        }
        // Results from every PC2PosActivity launch, both here and in the callbacks, arrive in
        // onActivityResult.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onActivityResult);
        cardReader = new CardReader(this, new CardReaderListener() {
            @Override
            public void onCardRead(String track2) {
                // Any card event restarts the inactivity timeout with the current timeoutMillis.
                resetTimeout();
                if (track2 != null) {
                    Logger.logData(PC2PosCartActivity.this, "card reader data" + track2.length());
                }
                if (dialog != null)
                    dialog.dismiss();
                PC2PosCartActivity.this.track2 = track2;
                // only the length of the card data is logged
                Logger.debug("Track2=>", "track2ByteArray length=" + (PC2PosCartActivity.this.track2 == null ? "null" : PC2PosCartActivity.this.track2.length()));
                Logger.debug("Track2=>", PC2PosCartActivity.this.track2 == null ? "null" : "length " + PC2PosCartActivity.this.track2.length());
                // Null card data, or data shorter than 33 characters (for example 20), shows the
                // read-error dialog in the shared slot.
                if (PC2PosCartActivity.this.track2 == null || PC2PosCartActivity.this.track2.length() < 33) {
                    dialog = DialogFactory.
                            createConfirmTextDialog(PC2PosCartActivity.this, getString(R.string.error_in_read_cart), -1,
                                    getString(R.string.confirm), this::dismissReadErrorDialog, true);
                    dialog.show();
                    return;
                }
                playBeep();
                if (!PosChecks.isReadyForCharge()) {
                    dialog = DialogFactory.
                            createIconConfirmDialog(PC2PosCartActivity.this, getString(R.string.device_not_configured), -1, this::dismissCurrentDialog, true);
                    dialog.show();
                    return;
                }

                if (!NetworkUtils.isConnected(Application.getAppContext())) {
                    // Any dialog from the checks above is closed before the no-internet dialog
                    // takes the slot.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = DialogFactory.createMessageWithIconDialog(PC2PosCartActivity.this, getString(R.string.not_connected_message),
                            R.drawable.ic_no_internet_connection);
                    dialog.show();
                    return;
                }

                // Pending advice, reversal print and reversal are each started if their persisted
                // flag is set. Each runs on its own, and their callbacks may relaunch
                // PC2PosActivity.
                boolean pending = PersistenceFlags.isAdviceNeeded() || PersistenceFlags.isReversalNeeded();
                if (PersistenceFlags.isAdviceNeeded()) {
                    Logger.logToFile(PC2PosCartActivity.this, "mag reader do advice", "IAPCartActivity");
                    sendAdvice();
                }
                Logger.debug(this, "need Reversal : " + PersistenceFlags.isReversalNeeded() + " "
                        + "and need advice : " + PersistenceFlags.isAdviceNeeded());
                if (PersistenceFlags.isReversalPrintNeeded()) {
                    Logger.logToFile(PC2PosCartActivity.this, "mag reader do print reversal", "IAPCartActivity");
                    printReceipt();
                }
                if (PersistenceFlags.isReversalNeeded()) {
                    Logger.logToFile(PC2PosCartActivity.this, "mag reader do reversal", "IAPCartActivity");
                    ProgressDialogManager.getInstance().show(PC2PosCartActivity.this, getString(R.string.reversal_transaction_message), false);
                    // The reversal client is constructed off the UI thread, and its result comes
                    // back through reversalCallback.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),
                                    AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                            return null;
                        }
                    }.execute();
                }
                if (pending)
                    return;
                // The countdown, the reader and the inactivity timer all stop before the launch,
                // so this screen cannot time out while PC2PosActivity runs. timeoutMillis carries
                // over the time left.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                cardReader.stop();
                removeTimeout();
                Intent intent = new Intent(PC2PosCartActivity.this, PC2PosActivity.class);
                intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                intent.putExtra(TypeFaceActivity.KEY_AMOUNT, amount);
                intent.putExtra(TypeFaceActivity.KEY_TIME_OUT, timeoutMillis);
                launcher.launch(intent);
            }

            @Override
            public void onNeedReversalPrint(String track2) {
                Logger.debug("onNeedReversalPrint", "onNeedReversalPrint");
                if (PC2PosCartActivity.this.track2 == null) {
                    PC2PosCartActivity.this.track2 = track2;
                }
                printReceipt();
            }

            @Override
            public void onNeedAdvice(String track2) {
                Logger.debug("onNeedAdvice", "onNeedAdvice");
                if (PC2PosCartActivity.this.track2 == null) {
                    PC2PosCartActivity.this.track2 = track2;
                }
                sendAdvice();
            }

            @Override
            public void onNeedReversal(String track2) {
                Logger.debug("onNeedReversal", "onNeedReversal");
                if (PC2PosCartActivity.this.track2 == null) {
                    PC2PosCartActivity.this.track2 = track2;
                }
                runOnUiThread(() -> ProgressDialogManager.getInstance().show(PC2PosCartActivity.this, getString(R.string.reversal_transaction_message), false));
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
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
            public void onErrorNoInternet() {
                Logger.debug("onErrorNoInternet", "onErrorNoInternet");
                if (!NetworkUtils.isConnected(Application.getAppContext())) {
                    if (!isFinishing() && !isDestroyed()) {
                        checkDialogState();
                        cardReader.stop();
                        runOnUiThread(this::showNoInternetDialog);
                    }

                }

            }

            @Override
            public void onErrorProblemReaderCardData() {
                Logger.debug("onErrorProblemReaderCardData", "onErrorProblemReaderCardData");
                if (!isFinishing() && !isDestroyed()) {
                    cardReader.stop();
                    runOnUiThread(this::showReadErrorDialog);

                }
            }

            @Override
            public void onErrorDeviceIsDeActive() {
                Logger.debug("onErrorDeviceIsDeActive", "onErrorDeviceIsDeActive");
                if (!isFinishing() && !isDestroyed()) {
                    runOnUiThread(this::showDeviceNotConfigured);

                }
            }

            private void dismissReadErrorDialog(View view) {
                dialog.dismiss();
            }

            private void showNoInternetDialog() {
                dialog = DialogFactory.createMessageWithIconDialog(PC2PosCartActivity.this,
                        getString(R.string.not_connected_message),
                        R.drawable.ic_no_internet_connection);
                dialog.show();
                cardReader.start();

            }

            // The timeout is reset and any showing dialog is closed before the error dialog
            // replaces it.
            private void showReadErrorDialog() {
                resetTimeout();
                checkDialogState();
                dialog = DialogFactory.
                        createConfirmTextDialog(PC2PosCartActivity.this, getString(R.string.error_in_read_cart), -1,
                                getString(R.string.confirm), this::dismissErrorDialog, true);
                dialog.show();
                cardReader.start();
            }


            private void dismissErrorDialog(View view) {
                dialog.dismiss();
            }

            private void dismissNotConfiguredDialog(View view) {
                dialog.dismiss();
            }


            private void showDeviceNotConfigured() {
                checkDialogState();
                dialog = DialogFactory.createIconConfirmDialog(PC2PosCartActivity.this,
                        getString(R.string.device_not_configured), -1,
                        this::dismissNotConfiguredDialog, true);
                dialog.show();
            }

            private void dismissCurrentDialog(View view) {
                dialog.dismiss();
            }
        });
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getmToolbar());
        init();
        this.startCountdown();
        playBeep();
        cardReader.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null)
            countDownTimer.cancel();
        removeTimeout();
        if (dateHandler != null)
            dateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels the inactivity runnable and the blink loop. The countdown is separate and is
     * cancelled in finishWithResult, onCardRead and onDestroy.
     */
    @Override
    public void removeTimeout() {
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
        if (blinkHandler != null)
            blinkHandler.removeCallbacks(blinkRunnable);

    }

    @Override
    public void resetTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }

    }
}
