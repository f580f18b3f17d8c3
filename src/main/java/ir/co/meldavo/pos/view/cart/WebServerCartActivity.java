/*
 * Serves a purchase request that arrives through the embedded server. It waits for a card, clears
 * any reversal, advice or receipt-print work still flagged in PersistenceFlags, then launches
 * WebServerKharidActivity with the card's track 2 data. That activity's result returns through
 * kharidLauncher to handleKharidResult, which builds a JSON reply, hands it and a status to
 * Application.apiClient, and finishes. The card-reader listener, both transaction callbacks and
 * the printer handlers all share the track2Data and dialog fields, so any of them may replace a
 * dialog another one opened. onCreate registers kharidLauncher before the reader starts, because
 * the reader callbacks and the transaction callbacks launch through it.
 */
package ir.co.meldavo.pos.view.cart;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.handshake.AdviceRequest;
import app.handshake.ReversalClient;
import transaction.AdviceData;
import callback.TransactionCallback;

import cardreader.CardReader;
import cardreader.CardReaderListener;
import app.bankcard.CardUtils;
import app.bankcard.Transaction;

import app.persistence.PersistenceFlags;
import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;
import app.print.ReceiptPrinter;
import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.util.AppUtils;
import app.util.CounterUtils;
import logging.Logger;
import sound.SoundPlayer;
import app.ui.ProgressDialogManager;
import network.NetworkUtils;
import app.billing.DataUtils;
import app.billing.PosChecks;
import fi.iki.elonen.NanoHTTPD;
import androidx.activity.result.contract.ActivityResultContracts;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ExtActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.WebServerKharidActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServerCartActivity extends ExtActivity {
    private ImageView reversalIcon, adviceIcon;
    private TextView statusText, dateText;
    /**
     * Drives the status-text animation: blinkRunnable reposts itself on this handler, so it keeps
     * running until removeTimeout removes it.
     */
    Handler handler = new Handler();
    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass plays a 500 ms swing and schedules the next pass 3000 ms later, so the
            // text moves once every three seconds.
            YoYo.with(Techniques.Swing).duration(500).playOn(statusText);
            handler.postDelayed(this, 3000);
        }
    };
    /**
     * onCardRead always overwrites this value. The need-reversal, need-reversal-print and
     * need-advice callbacks set it only while it is still null, so a card already read keeps
     * priority. The value is forwarded under KEY_TRACK2.
     */
    private String track2Data;
    /**
     * A single slot shared by every dialog on this screen. Showing a new dialog overwrites the
     * reference, so an earlier dialog can only be dismissed through its own button.
     */
    private Dialog dialog;
    Handler clockHandler;
    private CardReader cardReader;
    /**
     * Copied from the starting intent's extras in onCreate and left null when an extra is absent.
     * Both values are echoed back in every JSON reply built by handleKharidResult.
     */
    private String amount, trackingNumber;
    private ActivityResultLauncher<Intent> kharidLauncher;

    /**
     * Stops the status blink. It is called right after each launch of the purchase screen.
     */
    public void removeTimeout() {
        if (handler != null)
            handler.removeCallbacks(blinkRunnable);

    }

    private void playBeep() {
        SoundPlayer.play(this, R.raw.beep_cart);
    }

    /**
     * Receives the reversal reply from ReversalClient, which is started on a background thread, so
     * UI work is posted through runOnUiThread. A response code that CardUtils does not treat as a
     * retry clears the reversal flag and moves on to the purchase screen. A retry code only
     * dismisses the progress dialog and leaves the flag set.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(final Transaction transaction) {
            Logger.d(WebServerCartActivity.this, "reversal onGetData",
                    "webServerCartActivity");
            runOnUiThread(() -> dismissProgress());
            if (!CardUtils.isRetryResponse(transaction.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
                // Refers to this callback's own updateIconVisibility, which reads the flag just
                // cleared and therefore hides the reversal icon.
                runOnUiThread(this::updateIconVisibility);
                Intent kharidIntent = new Intent(WebServerCartActivity.this, WebServerKharidActivity.class);
                kharidIntent.putExtra(TypeFaceActivity.KEY_TRACK2, track2Data);
                // Forwards the "Data" extra of this activity's own intent, whereas the card-read
                // path sends the amount extra instead.
                kharidIntent.putExtra("Data", getIntent().getStringExtra("Data"));
                kharidLauncher.launch(kharidIntent);
                removeTimeout();
            }
        }

        @Override
        public void onGetError(final Exception error, final String errorTag) {
            Logger.d(WebServerCartActivity.this, "reversal onGetError " + errorTag,
                    "webServerCartActivity");
            // The reversal flag is left untouched here, so the next card read sees it still set
            // and sends the reversal again.
            runOnUiThread(() -> dismissProgressOnError());
        }

        private static void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void updateIconVisibility() {
            if (PersistenceFlags.isReversalNeeded()) {
                reversalIcon.setVisibility(View.VISIBLE);
            } else {
                reversalIcon.setVisibility(View.GONE);
            }
        }

        private static void dismissProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
        }
    };
    /**
     * Mirrors reversalCallback for the advice message: a non-retry response clears the advice
     * flag, hides the advice icon and launches the purchase screen, and an error only dismisses
     * the progress dialog.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        @Override
        public void onGetData(final Transaction transaction) {
            Logger.d(WebServerCartActivity.this, "advice onGetData",
                    "webServerCartActivity");
            runOnUiThread(() -> dismissProgress());
            if (!CardUtils.isRetryResponse(transaction.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
                Bundle bundle = new Bundle();
                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2Data);
                runOnUiThread(this::updateIconVisibility);
                Intent kharidIntent = new Intent(WebServerCartActivity.this, WebServerKharidActivity.class);
                kharidIntent.putExtra(TypeFaceActivity.KEY_TRACK2, track2Data);
                kharidIntent.putExtra("Data", getIntent().getStringExtra("Data"));
                kharidLauncher.launch(kharidIntent);
                removeTimeout();
            }

        }

        @Override
        public void onGetError(final Exception error, final String errorTag) {
            Logger.d(WebServerCartActivity.this, "advice onGetError " + errorTag,
                    "webServerCartActivity");
            runOnUiThread(() -> dismissProgressOnError());
        }


        private static void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void updateIconVisibility() {
            if (PersistenceFlags.isAdviceNeeded()) {
                adviceIcon.setVisibility(View.VISIBLE);
            } else {
                adviceIcon.setVisibility(View.GONE);
            }
        }

        private static void dismissProgressOnError() {
            ProgressDialogManager.getInstance().dismiss();
        }
    };

    /**
     * Reprints the last stored transaction only while the print-needed flag is set. The record is
     * looked up by the last transaction id kept in AppPreferences. init, onCardRead and the
     * printer-error retry all call this method.
     */
    private void printTransaction() {
        if (PersistenceFlags.isTransactionPrintNeeded() ){
            final TransactionRecord record =
                    TransactionQueries.findFirstByProcessCode(Application.getAppContext(),
                            AppPreferences.getInstance().getLastTransactionId());
            // Menu id 1003 with an RRN is printed without the printer-error dialog on failure
            if (CardUtils.getTransactionMenuId(record.getProcessCode()) ==
                    ACTIVITY_CHARGE && record.getRrn() != null) {
                // resetPendingFlag ignores the print status, so on this path the flag is cleared
                // whether or not the print succeeds.
                ReceiptPrinter.getInstance().printTransaction(record, null, -1,
                        WebServerCartActivity::resetPendingFlag);
            } else {
                // onPrintResult clears the flag only on status 0. Any other status opens a dialog
                // whose button calls this method again.
                ReceiptPrinter.getInstance().printTransaction(record, null, -1,
                        this::onPrintResult);
            }
        }
    }

    /**
     * Shows the advice progress dialog on the UI thread, then builds and sends the advice message
     * on an AsyncTask. If the AdviceData constructor throws JSONException, no request is made and
     * adviceCallback gets the error.
     */
    private void sendAdvice() {
        runOnUiThread(this::showAdviceProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AdviceData adviceData = null;
                try {
                    adviceData = new AdviceData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    adviceCallback.onGetError(e, e.getMessage());
                }
                if (adviceData != null) {
                    // Host and port come from preferences at index -1, together with the stored
                    // Rnn, an empty string and the encoded raw data. The reply reaches
                    // adviceCallback.
                    new AdviceRequest(
                            AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            adviceData.getMessage(),
                            AppPreferences.getInstance().getRnn(),
                            "",
                            DataUtils.encode(adviceData.getRawData()),
                            adviceCallback);
                }
                return null;
            }
        }.execute();
    }

    /**
     * With print state 0, the reversal receipt is printed and the outcome goes to onPrinterStatus.
     * With any other state, a check-printer dialog opens instead, and its retryListener calls back
     * into this method while the reversal-print flag stays set.
     */
    private void printReversal() {
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true,
                    this::onPrinterStatus);
        } else {
            dialog = DialogFactory.createIconConfirmDialog(this,
                    getString(R.string.please_check_printer), -1,
                    retryListener,
                    false);
            dialog.show();
        }
    }


    /**
     * Together with printReversal and onPrinterStatus this forms a retry loop that ends only when
     * a successful print clears the reversal-print flag.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
     * The int parameter is needed only to match the printer callback's shape; its value is not
     * read.
     */
    private static void resetPendingFlag(final int printStatus) {
        PersistenceFlags.setTransactionPrintNeeded(false);
    }


    /**
     * Closes any dialog that is showing before opening the printer prompt, then also dismisses the
     * shared progress dialog.
     */
    private void showPrinterError() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = DialogFactory.createIconConfirmDialog(this,
                getString(R.string.please_check_printer), -1,
                dismissListener,
                false);
        dialog.show();
        ProgressDialogManager.getInstance().dismiss();

    }

    /**
     * Status 0 clears the transaction-print flag. Any other value posts showPrinterError to the UI
     * thread.
     */
    private void onPrintResult(final int printStatus) {
        if (printStatus == 0) {
            PersistenceFlags.setTransactionPrintNeeded(false);
        } else {
            runOnUiThread(this::showPrinterError);
        }
    }

    /**
     * Waits 1000 ms on a new Handler, then dismisses the dialog and calls printTransaction. The
     * flag is still set at that point, so the print is attempted again, and this cycle repeats
     * until onPrintResult sees status 0.
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(this::dismissAndPrintTransaction, 1000);

        }

        private void dismissAndPrintTransaction() {
            dialog.dismiss();
            printTransaction();
        }
    };

    /**
     * The isFinishing guard keeps the progress dialog from being attached to an activity that is
     * closing.
     */
    private void showAdviceProgress() {
        if (!isFinishing())
            ProgressDialogManager.getInstance().show(this,
                    getString(R.string.advice_message_request), false);
    }

    /**
     * A successful reversal print increments the S0 counter and clears the reversal-print flag. A
     * failure opens the retry dialog that leads back to printReversal.
     */
    private void onPrinterStatus(final int printStatus) {
        if (printStatus == 0) {
            CounterUtils.incrementS0();
            PersistenceFlags.setReversalPrintNeeded(false);
        } else {
            dialog = DialogFactory.createIconConfirmDialog(this,
                    getString(R.string.please_check_printer), -1,
                    retryListener,
                    false);
            dialog.show();
        }
    }

    /**
     * Converts the purchase screen's result into the server reply. The "Result" extra is
     * URL-decoded as UTF-8 and parsed, header fields are dropped, and Amount and TrackingNumber
     * are overwritten with this activity's values. Iban is added when a non-empty account is
     * selected. For example, {"ResponseCode":"51","Description":"X"} gets ER "X" and status OK.
     * Parse errors are rethrown as RuntimeException.
     */
    private void handleKharidResult(ActivityResult activityResult) {
        // Result code 2006 carries the purchase result JSON in the "Result" extra
        if (activityResult.getResultCode() == 2006) {
            try {
                String result = URLDecoder.decode(activityResult.getData().getExtras().getString("Result"),
                        "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                jsonObject.remove("AndroidPosMessageHeader");
                jsonObject.remove("ResponseType");
                jsonObject.put("Amount", amount);
                jsonObject.put("TrackingNumber", trackingNumber);
                String selectedIban = AppPreferences.getInstance().getSelectedAccount();
                if (selectedIban != null && !selectedIban.isEmpty()) {
                    jsonObject.put("Iban", selectedIban);
                }
                // get throws JSONException when ResponseCode is missing. The comparison is against
                // the String "00", so a ResponseCode parsed as a JSON number goes to the else
                // branch.
                if (jsonObject.get("ResponseCode").equals("00")) {
                    // On success the returned Description is replaced with the local success text
                    // and ER is emptied.
                    jsonObject.put("Description", getString(R.string.operation_done_successfully));
                    jsonObject.put("ER", "");
                } else {
                    jsonObject.put("ER", jsonObject.get("Description"));
                }
                Log.d("WebServerCartActivity", "result: " + jsonObject);
                Application.apiClient.setResponse(jsonObject);
                Application.apiClient.setStatus(NanoHTTPD.Response.Status.OK);
                finish();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Every other result code, including a cancelled screen, produces a fixed reply with
            // an empty ResponseCode, the echoed Amount and TrackingNumber, a fixed ER text and
            // status BAD_REQUEST.
            try {
                Log.d("WebServerCartActivity", "NOT OK");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ResponseCode", "");
                jsonObject.put("Amount", amount);
                jsonObject.put("TrackingNumber", trackingNumber);
                jsonObject.put("ER", "خطا");
                Log.d("WebServerCartActivity", "result: " + jsonObject);
                Application.apiClient.setResponse(jsonObject);
                Application.apiClient.setStatus(NanoHTTPD.Response.Status.BAD_REQUEST);
                finish();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_iap);
        Logger.d(WebServerCartActivity.this, "WebServerCartActivity onCreate",
                "WebServerCartActivity");
        // Application.setServiceRunning(false) is called on every creation of this screen, before
        // any extras are read.
        Application.setServiceRunning(false);
        reversalIcon = findViewById(R.id.iv_reversal_icon);
        adviceIcon = findViewById(R.id.iv_advice_icon);
        if (getIntent().getStringExtra("amount") != null) {
            amount = getIntent().getStringExtra("amount");
        }
        if (getIntent().getStringExtra("trackingNumber") != null) {
            trackingNumber = getIntent().getStringExtra("trackingNumber");
        }
        // androidx requires registerForActivityResult to run before the activity is started, so
        // this call stays in onCreate, ahead of cardReader.start().
        kharidLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleKharidResult);
        // Releases the reader held in CartActivity's static field before this screen creates and
        // starts its own.
        if (CartActivity.cardReader != null) {
            CartActivity.cardReader.stop();
        }
        cardReader = new CardReader(this, new CardReaderListener() {
            @Override
            public void onNeedReversal(String track2Data) {
                Logger.log("onNeedReversal", "onNeedReversal");
                // A track already read by onCardRead is kept; the reader's value is used only
                // when none has been stored yet.
                if (WebServerCartActivity.this.track2Data == null) {
                    WebServerCartActivity.this.track2Data = track2Data;
                }
                printReversal();
            }

            @Override
            public void onNeedTransactionPrint() {
                Logger.log("onNeedTransactionPrint", "onNeedTransactionPrint");
            }

            @Override
            public void onErrorProblemReaderCardData() {
                Logger.log("onErrorProblemReaderCardData", "onErrorProblemReaderCardData");
                if (!isFinishing() && !isDestroyed()) {
                    runOnUiThread(this::showReadErrorDialog);
                }
            }

            @Override
            public void onNeedReversalPrint(String track2Data) {
                Logger.log("onNeedReversalPrint", "onNeedReversalPrint");
                if (WebServerCartActivity.this.track2Data == null) {
                    WebServerCartActivity.this.track2Data = track2Data;
                }
                printReversal();
            }

            @Override
            public void onErrorNoInternet() {
                Logger.log("onErrorNoInternet", "onErrorNoInternet");
                // The dialog is shown only if NetworkUtils still reports no network when this
                // callback runs.
                if (!NetworkUtils.isNetworkAvailable(Application.getAppContext())) {
                    if (!isFinishing() && !isDestroyed()) {
                        checkDialogState();
                        runOnUiThread(this::showNoInternetDialog);
                    }
                }
            }

            @Override
            public void onErrorDeviceIsDeActive() {
                Logger.log("onErrorDeviceIsDeActive", "onErrorDeviceIsDeActive");
                if (!isFinishing() && !isDestroyed()) {
                    runOnUiThread(this::showNotConfiguredDialog);
                }
            }

            // Runs the card-read sequence in a fixed order. It first validates the track and
            // checks configuration and network, then starts any pending advice, transaction print,
            // reversal print and reversal, and finally launches the purchase screen. The pending
            // tasks run asynchronously, and the launch below does not wait for them.
            @Override
            public void onCardRead(final String cardData) {
                if (cardData != null) {
                    Logger.logData(WebServerCartActivity.this, "card reader data" + cardData.length());
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                WebServerCartActivity.this.track2Data = cardData;
                Logger.log("Track2=>", "track2 read: " + (track2Data != null));

                // A null track, or one shorter than 33 characters, opens the read-error dialog.
                // Nothing here returns, so the later steps still run and may replace this dialog.
                if ((track2Data) == null || track2Data.length() < 33) {
                    dialog = DialogFactory.createConfirmTextDialog(
                            WebServerCartActivity.this,
                            getString(R.string.error_in_read_cart),
                            -1,
                            getString(R.string.confirm),
                            this::onReadErrorOkOnRead,
                            true);
                    dialog.show();
                }
                playBeep();
                // PosChecks.isReadyForCharge returning false opens the not-configured dialog,
                // taking over the shared dialog slot.
                if (!PosChecks.isReadyForCharge()) {
                    dialog = DialogFactory.createIconConfirmDialog(
                            WebServerCartActivity.this,
                            getString(R.string.device_not_configured),
                            -1,
                            this::onNotConfiguredOkOnRead,
                            true);
                    dialog.show();
                }
                // With no network, whatever dialog is showing is closed and the no-connection
                // message replaces it.
                if (!NetworkUtils.isNetworkAvailable(Application.getAppContext())) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    dialog = DialogFactory.createMessageWithIconDialog(
                            WebServerCartActivity.this,
                            getString(R.string.not_connected_message),
                            R.drawable.ic_no_internet_connection);
                    dialog.show();
                }
                if (PersistenceFlags.isAdviceNeeded()) {
                    Logger.d(WebServerCartActivity.this, "mag reader do advice",
                            "webServerCartActivity");
                    sendAdvice();
                }
                if (PersistenceFlags.isTransactionPrintNeeded()) {
                    Logger.d(WebServerCartActivity.this,
                            "mag reader do print transaction with advice",
                            "webServerCartActivity");
                    printTransaction();
                }
                Logger.log(this, "need Reversal : " + PersistenceFlags.isReversalNeeded()
                        + " and need advice : " + PersistenceFlags.isAdviceNeeded());
                if (PersistenceFlags.isReversalPrintNeeded()) {
                    Logger.d(WebServerCartActivity.this, "mag reader do print reversal",
                            "webServerCartActivity");
                    printReversal();
                }
                // The reversal is sent from a background thread, and its reply arrives at
                // reversalCallback.
                if (PersistenceFlags.isReversalNeeded()) {
                    Logger.d(WebServerCartActivity.this, "mag reader do reversal",
                            "webServerCartActivity");
                    ProgressDialogManager.getInstance().show(WebServerCartActivity.this,
                            getString(R.string.reversal_transaction_message), false);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            new ReversalClient(
                                    AppPreferences.getInstance().getIpAddress(-1),
                                    AppPreferences.getInstance().getIpPort(-1),
                                    reversalCallback);
                            return null;
                        }
                    }.execute();
                }
                // This launch passes the amount extra, while the reversal and advice callbacks
                // pass the "Data" extra from this activity's intent.
                Intent kharidIntent = new Intent(WebServerCartActivity.this, WebServerKharidActivity.class);
                kharidIntent.putExtra(TypeFaceActivity.KEY_TRACK2, track2Data);
                kharidIntent.putExtra("amount", amount);
                kharidLauncher.launch(kharidIntent);
                removeTimeout();

            }

            private void onReadErrorOkOnRead(View v) {
                dialog.dismiss();
            }

            private void onNotConfiguredOkOnRead(View v) {
                dialog.dismiss();
            }

            // Closes any showing dialog first, so only the not-configured prompt remains on
            // screen.
            private void showNotConfiguredDialog() {
                checkDialogState();
                dialog = DialogFactory.createIconConfirmDialog(WebServerCartActivity.this, getString(R.string.device_not_configured),
                        -1, this::onNotConfiguredOk, true);
                dialog.show();
            }

            // Stores the track only if none is held yet, then sends the advice; success continues
            // to the purchase screen through adviceCallback.
            @Override
            public void onNeedAdvice(String track2Data) {
                Logger.log("onNeedAdvice", "onNeedAdvice");
                if (WebServerCartActivity.this.track2Data == null) {
                    WebServerCartActivity.this.track2Data = track2Data;
                }
                sendAdvice();

            }

            private void showNoInternetDialog() {
                dialog = DialogFactory.createMessageWithIconDialog(WebServerCartActivity.this,
                        getString(R.string.not_connected_message), R.drawable.ic_no_internet_connection);
                dialog.show();
            }

            private void showReadErrorDialog() {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(
                        WebServerCartActivity.this,
                        getString(R.string.error_in_read_cart),
                        -1,
                        getString(R.string.confirm),
                        this::onReadErrorOk,
                        true);
                dialog.show();
            }

            private void onReadErrorOk(View v) {
                dialog.dismiss();
            }

            private void onNotConfiguredOk(View v) {
                dialog.dismiss();
            }

        });
        // Started last among the reader steps, after both the listener and kharidLauncher exist,
        // because any callback may launch the purchase screen.
        cardReader.start();
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getmToolbar());
        init();
    }

    /**
     * The first update runs after 10 ms and then repeats every 1000 ms on the main looper.
     * dateText must already be bound, which init does before calling this method.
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

    /**
     * Dismisses the shared dialog only when it exists and is showing. The reference itself is
     * kept.
     */
    private void checkDialogState() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * Binds the header views before startClock and the blink begin, since both write to dateText
     * and statusText.
     */
    private void init() {
        hiddenToolbar();
        statusText = findViewById(R.id.cart_tv_status);
        dateText = findViewById(R.id.cart_tv_date);
        TextView versionTextView = findViewById(R.id.cart_tv_version);
        TextView tvMerchantName = findViewById(R.id.tv_merchant_name);
        TextView tvMerchantNo = findViewById(R.id.tv_merchant_no);
        TextView tvSwitchType = findViewById(R.id.tv_switch_type);
        versionTextView.setText(getString(R.string.version) + AppUtils.getAppVersionName(this));
        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            tvMerchantName.setText(AppPreferences.getInstance().getStoryName(-1));
        }
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            tvMerchantNo.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));
        }
        // Switch type 0 shows "S1" and 1 shows "S2". Any other value leaves the view's default
        // text.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            tvSwitchType.setText("S1");
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            tvSwitchType.setText("S2");
        }
        versionTextView.setText(getString(R.string.version) +
                AppUtils.getAppVersionName(this));
        statusText.setShadowLayer(5, 0, 0, Color.BLACK);
        startClock();
        // A receipt left pending by an earlier run is retried as soon as this screen opens, before
        // any card is read.
        printTransaction();
        // Posting without a delay starts the first swing immediately, and blinkRunnable then
        // schedules the rest.
        handler.post(blinkRunnable);
    }
}
