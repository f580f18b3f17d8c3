/*
 * Validates a JSON request passed in the "Data" extra, then waits for a card swipe under a timeout
 * and hands the swiped card to the purchase or bill screen. CardReaderListener receives the reader
 * events, stores track2 in this activity and first runs any pending advice, receipt print,
 * reversal or inquiry reversal recorded in PersistenceFlags and AppPreferences. It then starts
 * IAPActivity for TransactionType 0 and 4 (request 2002) or IAQActivity for type 1 (request 2003),
 * and onActivityResult passes the child's result back to the caller unchanged. Types 10 and 5
 * finish without a swipe: 10 returns the account list and 5 prints an image file. Every rejection
 * goes through finishWithError as a JSON result whose Status is ERROR, and the shared dialog field
 * holds the one dialog currently being managed.
 */
package ir.co.meldavo.pos.view.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;
import app.billing.DataUtils;
import app.billing.PosChecks;
import dialog.DialogFactory;
import app.handshake.AdviceRequest;
import app.handshake.KalaBargInquiryReverse;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;
import app.ui.ProgressDialogManager;
import app.util.AppUtils;
import app.util.CounterUtils;

import device.info.DeviceInfo;
import validation.InputValidator;

import config.AmountLimits;

import device.info.DeviceModel;
import device.info.DeviceUtil;

import logging.Logger;

import validation.PurchaseIdValidator;

import cardreader.CardReader;

import region.TimeZoneCheck;

import sheba.Account;
import sheba.AccountRepository;

import sound.SoundPlayer;

import transaction.AdviceData;
import callback.TransactionCallback;

import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ExtActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.IAPActivity;
import ir.co.meldavo.pos.view.qabz.IAQActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPCartActivity extends ExtActivity {

    /**
     * Created and started in onCreate and stopped in onPause; CardReaderListener also stops and
     * restarts it directly through this package-private field.
     */
    CardReader cardReader;
    /**
     * Bound to the main thread because it is created with the activity; used only to post and
     * remove pollRunnable.
     */
    Handler handler = new Handler();
    private ImageView adviceIcon;
    private TextView statusView;
    /**
     * A single shared slot for the current dialog, written by this class and by
     * CardReaderListener; each new dialog overwrites the reference, so an older one must be
     * dismissed before it is replaced or it can no longer be reached.
     */
    Dialog dialog;
    private TextView dateView;
    private ImageView logoView;
    private ImageView reversalIcon;
    /**
     * Kept as the raw request string and parsed with Integer.parseInt at each use, so every
     * routing decision reads the same value that onCreate validated.
     */
    String transactionType;
    private Handler timeoutHandler;
    /**
     * Defaults to 30,000 ms and is replaced by a numeric SwipeCardTimeout from the request, used
     * as milliseconds as given; for example "60000" gives one minute before the iap_timeout error.
     */
    private long timeoutMillis = 30 * 1000;
    private LinearLayout insertCartBox;
    /**
     * Card data from the last swipe; CardReaderListener fills it and it is forwarded as KEY_TRACK2
     * to the child activity.
     */
    String track2;
    /**
     * Created in startClock and cleared in onDestroy so the one-second clock update stops with the
     * activity.
     */
    Handler dateHandler;


    /**
     * Called by CardReaderListener only after a swipe has passed the track2 length check.
     */
    final void playBeep() {
        SoundPlayer.play(this, R.raw.beep_cart);
    }

    /**
     * Shared by ReversalTask and ReversalReaderTask; its methods can run off the main thread, so
     * view changes go through runOnUiThread.
     */
    final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction isoMessage) {
            Logger.log(IAPCartActivity.this, "reversal onGetData",
                    "IAPCartActivity");
            runOnUiThread(() -> dismissProgress());
            // A response that is not pending counts as a finished reversal: the flag is cleared
            // and the flow continues to the child activity as a normal swipe would. A pending code
            // leaves the flag set so the reversal is tried again.
            if (!CardUtils.isPendingResponse(isoMessage.getResponseCode())) {

                PersistenceFlags.setReversalNeeded(false);
                runOnUiThread(() -> updateReversalIcon());
                Intent cartIntent = null;
                // Types 0 and 4 open IAPActivity with request code 2002 and type 1 opens
                // IAQActivity with 2003; any other type starts nothing here.
                if (Integer.parseInt(transactionType) == 0 || Integer.parseInt(transactionType) == 4) {
                    cartIntent = new Intent(IAPCartActivity.this, IAPActivity.class);
                    cartIntent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                    cartIntent.putExtra("Data", getIntent().getStringExtra("Data"));
                    startActivityForResult(cartIntent, 2002);
                } else if (Integer.parseInt(transactionType) == 1) {
                    cartIntent = new Intent(IAPCartActivity.this, IAQActivity.class);
                    cartIntent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                    cartIntent.putExtra("Data", getIntent().getStringExtra("Data"));
                    cartIntent.putExtra(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.QABZ_IAP);
                    startActivityForResult(cartIntent, 2003);
                }

                // Cancels the swipe timeout so it cannot finish this activity with error 201 while
                // the child activity is open.
                removeTimeout();
            } else {
                resetCardReader();
            }


        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void updateReversalIcon() {
            if (PersistenceFlags.isReversalNeeded()) {
                reversalIcon.setVisibility(View.VISIBLE);
            } else {
                reversalIcon.setVisibility(View.GONE);
            }
        }

        // The reversal flag is left untouched on error, so the next swipe sees it still set and
        // sends the reversal again.
        @Override
        public void onGetError(Exception e, String msg) {
            Logger.log(IAPCartActivity.this, "reversal onGetError " + msg,
                    "IAPCartActivity");
            runOnUiThread(() -> resetAndDismiss());
        }

        private void resetAndDismiss() {
            resetCardReader();
            ProgressDialogManager.getInstance().dismiss();
        }
    };

    private void playInsertCartSound() {
        SoundPlayer.play(this, R.raw.plz_insert_cart);
    }

    /**
     * Sends the stored inquiry reversal, if any, and clears it afterwards.
     */
    final void resumePendingTransaction() {
        // The stored inquiry is a JSON string with amount, track2 and stan; a null or empty value
        // means there is nothing to resend.
        String inquiry = AppPreferences.getInstance().getInquiryReverse();
        if (inquiry != null && !inquiry.isEmpty()) {
            try {
                JSONObject inquiryData = new JSONObject(inquiry);
                String amount = inquiryData.getString("amount");
                String track2Value = inquiryData.getString("track2");
                String stan = inquiryData.getString("stan");

                // The request is built on a background thread; constructing KalaBargInquiryReverse
                // with the callback is the only step here, and the outcome arrives through the
                // callback.
                new AsyncTask<Void, Void, Void>() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    protected Void doInBackground(Void... voids) {
                        TransactionCallback callback = new TransactionCallback() {
                            @Override
                            public void onGetData(Transaction isoMessage) {
                                ProgressDialogManager.getInstance().dismiss();
                                // Success and error both clear the stored inquiry and hide the
                                // reversal icon, so each stored inquiry is attempted once.
                                runOnUiThread(() -> clearReversalState());
                            }

                            @Override
                            public void onGetError(Exception e, String message) {
                                ProgressDialogManager.getInstance().dismiss();
                                runOnUiThread(() -> clearReversalStateOnError());
                            }

                            private void clearReversalState() {
                                reversalIcon.setVisibility(View.GONE);
                                AppPreferences.getInstance().clearInquiryReverse();
                            }

                            private void clearReversalStateOnError() {
                                reversalIcon.setVisibility(View.GONE);
                                AppPreferences.getInstance().clearInquiryReverse();
                            }
                        };

                        new KalaBargInquiryReverse(
                                AppPreferences.getInstance().getIpAddress(-1),
                                AppPreferences.getInstance().getIpPort(-1),
                                amount,
                                track2Value,
                                stan,
                                callback
                        );
                        return null;
                    }
                }.execute();

            } catch (JSONException ignored) {
            }
        }
    }


    /**
     * Called before a new dialog is assigned to the shared field so the one already showing is
     * closed first.
     */
    final void checkDialogState() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Runs only while the transaction-print flag is set and prints the record looked up by the
     * last stored transaction id. The flag is cleared only from the printer callback, so a failed
     * print leaves it set for the next attempt.
     */
    final void printTransaction() {

        if (PersistenceFlags.isTransactionPrintNeeded()) {
            TransactionRecord data = TransactionQueries.findFirstByProcessCode(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId());
            // With no stored record, the print flag stays set, so the next call looks again.
            if (data == null) {
                return;
            }
            // For a record whose menu id is 1003 and that carries extra info, the flag is cleared
            // whatever the printer status is, so this kind of receipt is never retried.
            if (CardUtils.getTransactionMenuId(data.getProcessCode()) == ACTIVITY_CHARGE && data.getExtraInfo() != null) {
                ReceiptPrinter.getInstance().printTransaction(data, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int status) {
                        PersistenceFlags.setTransactionPrintNeeded(false);
                        resetCardReader();
                    }
                });
            } else {
                ReceiptPrinter.getInstance().printTransaction(data, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int status) {
                        // Status 0 is success. Any other status keeps the flag and shows a
                        // check-printer dialog whose button calls this method again through
                        // printTransactionListener.
                        if (status == 0) {
                            PersistenceFlags.setTransactionPrintNeeded(false);
                            resetCardReader();
                        } else {
                            runOnUiThread(() -> {
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                                dialog = DialogFactory.createIconConfirmDialog(IAPCartActivity.this, getString(R.string.please_check_printer),
                                        -1, printTransactionListener, false);

                                dialog.show();
                                ProgressDialogManager.getInstance().dismiss();
                            });
                        }


                    }
                });
            }
        }

    }

    /**
     * Button handler for the check-printer dialogs shown by printReversal; it retries only while
     * the reversal-print flag is still set.
     */
    View.OnClickListener printerRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(() -> hideDialog());

            if (PersistenceFlags.isReversalPrintNeeded()) {
                printReversal();
            }
        }

        private void hideDialog() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * The progress dialog is shown on the UI thread and the advice request is sent from a
     * background thread; adviceCallback handles the reply.
     */
    final void sendAdvice() {

        runOnUiThread(() -> showAdviceProgress());


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                AdviceData aData = null;
                try {
                    // AdviceData is built from stored advice data; if its constructor throws
                    // JSONException, no request is sent.
                    aData = new AdviceData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    adviceCallback.onGetError(e, e.getMessage());
                }
                if (aData != null) {
                    // The card data is passed through DataUtils.encode before sending, and the
                    // empty string argument is passed as it stands.
                    new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            aData.getRequestData(),
                            AppPreferences.getInstance().getRnn(),
                            "",
                            DataUtils.encode(aData.getCardData()),
                            adviceCallback
                    );

                }

                return null;
            }
        }.execute();


    }

    /**
     * Handles the advice reply the same way reversalCallback handles a reversal: a response that
     * is not pending clears the advice flag and continues to the child activity for the request's
     * type.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction isoMessage) {
            Logger.log(IAPCartActivity.this, "advice onGetData",
                    "IAPCartActivity");
            // The reader reset and progress dismissal run on every reply, before the response code
            // is checked.
            runOnUiThread(() -> resetAndDismiss());

            if (!CardUtils.isPendingResponse(isoMessage.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
                Bundle bundle = new Bundle();
                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                runOnUiThread(() -> updateAdviceIcon());

                Intent cartIntent = null;

                if (Integer.parseInt(transactionType) == 0 || Integer.parseInt(transactionType) == 4) {

                    cartIntent = new Intent(IAPCartActivity.this, IAPActivity.class);

                    cartIntent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                    cartIntent.putExtra("Data", getIntent().getStringExtra("Data"));
                    startActivityForResult(cartIntent, 2002);

                } else if (Integer.parseInt(transactionType) == 1) {

                    cartIntent = new Intent(IAPCartActivity.this, IAQActivity.class);
                    cartIntent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                    cartIntent.putExtra("Data", getIntent().getStringExtra("Data"));
                    cartIntent.putExtra(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.QABZ_IAP);
                    startActivityForResult(cartIntent, 2003);
                }

                removeTimeout();

            } else {
                // A pending response leaves the advice flag set, so the advice is sent again on
                // the next swipe.
                resetCardReader();
            }

        }

        @Override
        public void onGetError(Exception e, String msg) {
            Logger.log(IAPCartActivity.this, "advice onGetError " + msg,
                    "IAPCartActivity");
            // On error the advice flag is kept, so the next swipe retries it.
            runOnUiThread(() -> resetAndDismiss());
        }

        private void resetAndDismiss() {
            resetCardReader();
            ProgressDialogManager.getInstance().dismiss();
        }

        private void updateAdviceIcon() {
            if (PersistenceFlags.isAdviceNeeded()) {
                adviceIcon.setVisibility(View.VISIBLE);
            } else {
                adviceIcon.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Prints only when getPrintState returns 0; any other value shows the check-printer dialog at
     * once. After a successful print the counter is incremented and the reversal-print flag is
     * cleared. Retries go through printerRetryListener, which calls this method again while the
     * flag is set.
     */
    final void printReversal() {
        if (ReceiptPrinter.getInstance().getPrintState() ==
                0) {
            ReceiptPrinter.getInstance().printReversal(true,
                    new IntCallback() {
                        @Override
                        public void onResult(int status) {
                            if (status == 0) {
                                CounterUtils.incrementReversePrintCount();
                                PersistenceFlags.setReversalPrintNeeded(false);
                                resetCardReader();
                            } else {

                                dialog = DialogFactory.createIconConfirmDialog(
                                        IAPCartActivity.this,
                                        getString(R.string.please_check_printer),
                                        -1,
                                        printerRetryListener,
                                        false);
                                dialog.show();

                            }
                        }
                    });

        } else {
            dialog = DialogFactory.createIconConfirmDialog(
                    this,
                    getString(R.string.please_check_printer),
                    -1,
                    printerRetryListener,
                    false);
            dialog.show();
        }
    }

    private final View.OnClickListener printAdviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(
                    () -> dismissAndPrintWithAdvice(),
                    1000);
        }

        private void dismissAndPrintWithAdvice() {
            dialog.dismiss();
            printWithAdvice();
        }
    };
    private final View.OnClickListener printTransactionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The retry waits 1000 ms, then dismisses whatever dialog the shared field holds at
            // that moment and reruns printTransaction.
            new Handler().postDelayed(
                    () -> dismissAndPrintTransaction(),
                    1000);
        }

        private void dismissAndPrintTransaction() {
            dialog.dismiss();
            printTransaction();
        }

    };

    private void printWithAdvice() {
        if (PersistenceFlags.isTransactionPrintNeeded()) {
            TransactionRecord data = TransactionQueries.findFirstByProcessCode(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId());
            // With no stored record, the print flag stays set, so the next call looks again.
            if (data == null) {
                return;
            }
            if (CardUtils.getTransactionMenuId(data.getProcessCode()) == ACTIVITY_CHARGE && data.getExtraInfo() != null) {
                ReceiptPrinter.getInstance().printTransaction(data, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int status) {
                        PersistenceFlags.setTransactionPrintNeeded(false);
                        sendAdvice();
                        resetCardReader();
                    }
                });
            } else {
                ReceiptPrinter.getInstance().printTransaction(data, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int status) {
                        if (status == 0) {
                            PersistenceFlags.setTransactionPrintNeeded(false);
                            sendAdvice();
                            resetCardReader();
                        } else {
                            runOnUiThread(() -> {
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                                dialog = DialogFactory.createIconConfirmDialog(IAPCartActivity.this,
                                        getString(R.string.please_check_printer),
                                        -1, printTransactionListener, false);

                                dialog.show();
                                ProgressDialogManager.getInstance().dismiss();
                            });
                        }


                    }
                });
            }
        }
    }


    /**
     * The isFinishing check keeps a progress dialog from being attached to an activity that is
     * already closing.
     */
    private void showAdviceProgress() {
        if (!isFinishing())
            ProgressDialogManager.getInstance().show(this,
                    getString(R.string.advice_message_request),
                    false);
    }

    /**
     * Posted by postDelay; if the child activity has not started by then, the activity finishes
     * with response code 201.
     */
    Runnable timeoutRunnable = () -> showTimeoutError();

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(pollRunnable, 3000);
        }
    };

    /**
     * Opens the system date settings and finishes this activity; it is used for the time-zone
     * dialog shown in onResume.
     */
    View.OnClickListener dateSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivityForResult(
                    new Intent(Settings.ACTION_DATE_SETTINGS),
                    0);
            dialog.dismiss();
            finish();
        }
    };
    /**
     * Created when the activity is constructed and handed to CardReader in onCreate; it reaches
     * back into this activity through its cartActivity field.
     */
    private final CardReaderListener cardListener = new CardReaderListener(this);

    private void showTimeoutError() {
        // Error code 201, type 01, with the timeout message as the description.
        finishWithError(getString(R.string.iap_timeout), "201", "01");
    }

    private void dismissDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Result of the image print for TransactionType 5: status 0 finishes without setting a result,
     * and any other status finishes with error 126.
     */
    private void onPrinterResult(int result) {
        if (result == 0) {
            finish();
        } else {
            finishWithError(getString(R.string.please_check_printer), "126", "01");
        }
    }

    void resetCardReader() {
        Logger.debug(this, "magStripeCardReader");
        cardReader.start();
    }

    /**
     * Returns each account as an object with Index, Caption, IBAN, BankName and AccountName under
     * AdditionalData, with Status OK; an empty list gives an empty array. If JSON building throws,
     * the trace is printed and the activity stays open without a result.
     */
    private void returnBankList(ArrayList<Account> listAccounts) {
        Intent intent = new Intent();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (Account singleAccount : listAccounts) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Index", singleAccount.getIndex());
                jsonObject.put("Caption", singleAccount.getTitle());
                jsonObject.put("IBAN", singleAccount.getSheba());
                jsonObject.put("BankName", singleAccount.getBankName());
                jsonObject.put("AccountName", singleAccount.getOwnerName());
                jsonArray.put(jsonObject);

            }
            JSONObject finalResult = new JSONObject();
            finalResult.put("Status", "OK");
            finalResult.put("AndroidPosMessageHeader", "@@PNA@@");
            finalResult.put("AdditionalData", jsonArray);

            intent.putExtra("Result", finalResult.toString());

            setResult(RESULT_OK, intent);
            removeTimeout();
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first update runs after 10 ms and each run reposts itself one second later; onDestroy
     * removes all callbacks to stop it.
     */
    private void startClock() {
        dateHandler = new Handler(getMainLooper());
        dateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dateView.setText(
                        FormatUtils.formatDateTimeHeader(Application.getAppContext()));
                dateHandler.postDelayed(this, 1000);
            }
        }, 10);
    }

    /**
     * Fills the header with the version, store name, terminal id and switch type, starts the
     * clock, prints any pending transaction receipt and plays the insert-card prompt. onCreate
     * calls it before the request is validated, so all of this also happens for requests that are
     * later rejected.
     */
    private void init() {
        hiddenToolbar();
        this.statusView = (TextView) findViewById(R.id.cart_tv_status);
        this.dateView = (TextView) findViewById(R.id.cart_tv_date);
        TextView versionView = (TextView) findViewById(R.id.cart_tv_version);
        this.logoView = (ImageView) findViewById(R.id.imageview2);
        final TextView marchandInfo = (TextView) findViewById(R.id.tv_merchant_name);
        final TextView merchantno = (TextView) findViewById(R.id.tv_merchant_no);
        final TextView switchtype = (TextView) findViewById(R.id.tv_switch_type);

        versionView.setText(getString(R.string.version) +
                AppUtils.getAppVersionName(this));

        // A null store name or terminal id leaves the text that the layout already shows.
        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            marchandInfo.setText(AppPreferences.getInstance().getStoryName(-1));
        }
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            merchantno.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));
        }
        // Switch type 0 shows S1 and 1 shows S2; any other value leaves the view unchanged.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            switchtype.setText("S1");
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            switchtype.setText("S2");
        }
        versionView.setText(getString(R.string.version) + AppUtils.getAppVersionName(this));
        startClock();

        printTransaction();

        playInsertCartSound();


    }

    /**
     * Creates a new Handler on each call and keeps only the latest one in timeoutHandler, so
     * removeTimeout can cancel only the timeout posted by the most recent call.
     */
    private void postDelay() {
        timeoutHandler = new Handler();
        Logger.debug("", "timeout is : " + timeoutMillis);
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * Builds the error result as JSON with Status ERROR, the request header, the terminal id in
     * English digits when one is stored, and the given code, type and description. For example, a
     * request without ECRType yields ResponseCode 103 and ResponseType 01. The result code is
     * RESULT_OK even for errors, so the caller must read Status to tell the outcome.
     */
    public void finishWithError(String description, String responseCode, String responseType) {
        Intent intent = new Intent();
        JSONObject finalResult = new JSONObject();
        try {
            finalResult.put("Status", "ERROR");
            finalResult.put("AndroidPosMessageHeader", "@@PNA@@");
            if (AppPreferences.getInstance().getTerminalId(-1) != null)
                finalResult.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
            finalResult.put("ResponseCode", responseCode);
            finalResult.put("ResponseType", responseType);
            finalResult.put("Description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Result", finalResult.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Whatever request code arrives, whether 2002, 2003 or 0 from the date settings, the child's
     * result code and data become this activity's result unchanged and the activity finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(this, "onActivityResult1" + "-" + resultCode + "-" + requestCode);
        Logger.log(this, "onActivityResult1" + "-" + resultCode + "-" + requestCode, "IAPCartActivity");
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("IAPCartActivity", "onActivityResult2");
        setResult(resultCode, data);
        finish();
    }

    /**
     * The order is: load the layout, show any message passed in the "ms" extra, start the card
     * reader, fill the header through init, and then validate the request. Each validation failure
     * calls finishWithError and returns. Types 0, 1 and 4 end by posting the swipe timeout, type
     * 10 finishes at once with the account list, and type 5 is handled after the JSON block.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_iap);

        Logger.log(this, "IAPCartActivity onCreate",
                "IAPCartActivity");
        // Marks the background service as not running before this screen takes over card reading.
        Application.setServiceRunning(false);

        this.reversalIcon = (ImageView) findViewById(R.id.iv_reversal_icon);
        adviceIcon = (ImageView) findViewById(R.id.iv_advice_icon);

        insertCartBox = (LinearLayout) findViewById(R.id.insert_cart_box);
        if (getIntent().getStringExtra("ms") != null) {
            dialog = DialogFactory.createConfirmTextDialog(this, getIntent().getStringExtra("ms"),
                    -1,
                    getString(R.string.confirm),
                    view -> dismissDialog(view),
                    true);
            dialog.show();
        }

        // The reader is started before validation, so it is already listening while the request is
        // checked. The home screen's reader is stopped first, as the other request screens do.
        if (CartActivity.cardReader != null) {
            CartActivity.cardReader.stop();
        }
        cardReader = new CardReader(this, cardListener);
        cardReader.start();


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(getmToolbar());
        init();
        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("Data"));
            // A missing header, or a header that does not match the expected value (ignoring
            // case), is rejected as a format error with code 101.
            if (!jsonObject.has("AndroidPosMessageHeader")) {
                finishWithError(getString(R.string.message_format_error), "101", "01");
                return;
            } else if (!jsonObject.getString("AndroidPosMessageHeader").equalsIgnoreCase("@@PNA@@")) {
                finishWithError(getString(R.string.message_format_error), "101", "01");
                return;
            }

            // A missing TransactionType makes getString throw JSONException, which the catch at
            // the end turns into error 101.
            transactionType = jsonObject.getString("TransactionType");
            try {
                Integer.parseInt(transactionType);
            } catch (NumberFormatException e) {
                finishWithError(getString(R.string.transaction_type_value_error), "108", "01");
                return;
            }

            // An empty or negative type is rejected with code 108.
            if (transactionType == null || (TextUtils.isEmpty(transactionType)) || Integer.parseInt(transactionType) < 0) {
                finishWithError(getString(R.string.transaction_type_value_error), "108", "01");
                return;
            }
            // Type 0 is a plain purchase. It is refused with code 101 when both split-payment
            // settings are enabled, because that setup is served by type 4.
            if (Integer.parseInt(transactionType) == 0) {
                if (AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                    finishWithError(getString(R.string.message_format_error), "101", "01");
                    return;
                }
                if (!jsonObject.has("ECRType")) {
                    finishWithError(getString(R.string.get_ecr_error), "103", "01");
                    return;
                } else if (!jsonObject.has("Amount")) {
                    finishWithError(getString(R.string.get_amount_error), "104", "01");
                    return;
                } else if (!jsonObject.has("TransactionType")) {
                    finishWithError(getString(R.string.get_transaction_type_error), "105", "01");
                    return;
                }
                String ecr = jsonObject.getString("ECRType");
                Logger.debug("", "ECR = " + ecr);
                // ECRType must be 1 or 2; any other value gives code 106.
                if (!ecr.equalsIgnoreCase("1") && !ecr.equalsIgnoreCase("2")) {

                    finishWithError(getString(R.string.ecr_value_error), "106", "01");

                    return;
                }
                String amount = jsonObject.getString("Amount");
                if (amount == null || (TextUtils.isEmpty(amount))) {
                    finishWithError(getString(R.string.amount_value_error), "107", "01");
                    return;
                } else if (!InputValidator.isValidAmount(amount)) {
                    finishWithError(getString(R.string.amount_value_error), "107", "01");
                    return;
                }
                long amountLong = Long.parseLong(amount);
                // The amount must lie between 1000 and AmountLimits.maxAmount inclusive; for
                // example "999" fails with code 107 and a message that shows both limits in
                // Persian digits.
                if (amountLong < 1000 || amountLong > AmountLimits.maxAmount) {
                    finishWithError(getString(R.string.amount_range_error_message,
                                    FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")),
                                    FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + AmountLimits.maxAmount))),
                            "107", "01");
                    return;
                }

                if (jsonObject.has("SwipeCardTimeout") && (InputValidator.isValidNumber(jsonObject.getString("SwipeCardTimeout")))) {
                    timeoutMillis = Long.parseLong(jsonObject.getString("SwipeCardTimeout"));

                }


                // A BillNo that is present must pass the format check; when an identified purchase
                // type is configured, it must also pass PurchaseIdValidator against the amount.
                if (jsonObject.has("BillNo") && !InputValidator.isValidBillNo(jsonObject.getString("BillNo"))) {
                    finishWithError(getString(R.string.bill_no_is_invalid), "124", "01");
                    return;
                }

                if (AppPreferences.getInstance().getIdentifiedPurchaseType() != 0) {
                    if (jsonObject.has("BillNo")) {
                        if (!PurchaseIdValidator.isValid(jsonObject.getString("BillNo"), amountLong)) {
                            finishWithError(getString(R.string.purchase_id_is_incorrect_based_on_algorithm), "124", "01");
                            return;
                        }
                    } else {
                        finishWithError(getString(R.string.purchase_id_is_required_based_on_algorithm), "124", "01");
                    }
                }

                postDelay();

            } else if (Integer.parseInt(transactionType) == 1) {
                if (!jsonObject.has("ECRType")) {
                    finishWithError(getString(R.string.get_ecr_error), "103", "01");
                    return;
                } else if (!jsonObject.has("BillId")) {
                    finishWithError(getString(R.string.bill_id_not_found), "118", "01");
                    return;
                } else if (!jsonObject.has("PaymentId")) {
                    finishWithError(getString(R.string.payment_id_not_found), "119", "01");
                    return;
                } else if (!jsonObject.has("TransactionType")) {
                    finishWithError(getString(R.string.get_transaction_type_error), "105", "01");
                    return;
                }
                String ecr = jsonObject.getString("ECRType");
                Logger.debug("", "ECR = " + ecr);
                if (!ecr.equalsIgnoreCase("1") && !ecr.equalsIgnoreCase("2")) {

                    finishWithError(getString(R.string.ecr_value_error), "106", "01");

                    return;
                }
                String billId = jsonObject.getString("BillId");
                if (billId == null || (TextUtils.isEmpty(billId)) || billId.length() > 13) {
                    finishWithError(getString(R.string.bill_id_value_error), "120", "01");

                    return;
                }
                String paymentId = jsonObject.getString("PaymentId");
                if (paymentId == null || (TextUtils.isEmpty(paymentId)) || paymentId.length() > 13
                        || paymentId.length() < 6) {
                    finishWithError(getString(R.string.payment_id_value_error), "121", "01");
                    return;
                }

                if (jsonObject.has("SwipeCardTimeout") && (InputValidator.isValidNumber(jsonObject.getString("SwipeCardTimeout")))) {
                    timeoutMillis = Long.parseLong(jsonObject.getString("SwipeCardTimeout"));

                }
                postDelay();
            } else if (Integer.parseInt(transactionType) == 10) {
                if (!PosChecks.isReadyForPayment()) {
                    finishWithError(getString(R.string.device_not_config_yet), "109", "01");
                    return;
                }
                if (AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {


                    ArrayList<Account> listAccounts = AccountRepository.listForOwner(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                    returnBankList(listAccounts);


                } else {
                    finishWithError(getString(R.string.device_dont_have_tashim),
                            110 + "",
                            "01");
                    return;
                }
            } else if (Integer.parseInt(transactionType) == 4) {
                if (!(AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1))) {
                    finishWithError(getString(R.string.message_format_error), "101", "01");
                    return;
                }

                if (!jsonObject.has("ECRType")) {
                    finishWithError(getString(R.string.get_ecr_error), "103", "01");
                    return;
                } else if (!jsonObject.has("Amount")) {
                    finishWithError(getString(R.string.get_amount_error), "104", "01");
                    return;
                } else if (!jsonObject.has("TransactionType")) {
                    finishWithError(getString(R.string.get_transaction_type_error), "105", "01");
                    return;
                } else if (!jsonObject.has("AdditionalData")) {
                    finishWithError(getString(R.string.not_send_tashim_info), "113", "01");
                    return;
                }
                String ecr = jsonObject.getString("ECRType");
                Logger.debug("", "ECR = " + ecr);
                if (!ecr.equalsIgnoreCase("1") && !ecr.equalsIgnoreCase("2")) {

                    finishWithError(getString(R.string.ecr_value_error), "106", "01");

                    return;
                }
                String amount = jsonObject.getString("Amount");
                if (amount == null || (TextUtils.isEmpty(amount))) {
                    finishWithError(getString(R.string.amount_value_error), "107", "01");
                    return;
                } else if (!InputValidator.isValidAmount(amount)) {
                    finishWithError(getString(R.string.amount_value_error), "107", "01");
                    return;
                }
                long amountLong = Long.parseLong(amount);
                if (amountLong < 1000 || amountLong > AmountLimits.maxAmount) {
                    finishWithError(getString(R.string.amount_range_error_message,
                                    FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")),
                                    FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + AmountLimits.maxAmount))),
                            "107", "01");
                    return;
                }

                // Each AdditionalData entry names an account Index that must already exist (code
                // 123) and an AccountAmount that must be a non-negative whole number (code 114).
                // The amounts are summed into totalAmount for the check below.
                ArrayList<Account> listAccounts = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("AdditionalData");
                int totalAmount = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmpObject = jsonArray.getJSONObject(i);
                    String index = tmpObject.getString("Index");
                    if (!AccountRepository.existsForIdx(this, index)) {
                        finishWithError(getString(R.string.sended_indexs_not_valid), "123", "01");
                        return;
                    }
                    Account newAccount = new Account("", index, "", "", "", "", "", "", tmpObject.getString("AccountAmount"));
                    listAccounts.add(newAccount);
                    try {
                        totalAmount += Integer.parseInt(tmpObject.getString("AccountAmount"));
                    } catch (NumberFormatException e) {
                        finishWithError(getString(R.string.sended_amounts_not_valid), "114", "01");
                        return;
                    }
                    if (Integer.parseInt(tmpObject.getString("AccountAmount")) < 0 || (tmpObject.getString("AccountAmount").contains("."))) {
                        finishWithError(getString(R.string.sended_amounts_not_valid), "114", "01");
                        return;
                    }
                }
                // The split amounts must add up exactly to Amount; for example Amount 5000 with
                // shares 3000 and 2000 passes, while 3000 and 1000 fails with code 115.
                if (Integer.parseInt(amount) != totalAmount) {
                    finishWithError(getString(R.string.sended_amounts_not_equal_with_total_amounts), "115", "01");
                    return;
                }
                // ReceiptType is optional, but when present it must be 1 or 2.
                if (jsonObject.has("ReceiptType")) {
                    int receiptType = jsonObject.getInt("ReceiptType");
                    if (receiptType < 1 || receiptType > 2) {
                        finishWithError(getString(R.string.message_format_error), "101", "01");
                        return;
                    }
                }

                if (jsonObject.has("SwipeCardTimeout") && (InputValidator.isValidNumber(jsonObject.getString("SwipeCardTimeout")))) {
                    timeoutMillis = Long.parseLong(jsonObject.getString("SwipeCardTimeout"));

                }

                if (jsonObject.has("BillNo") && !InputValidator.isValidBillNo(jsonObject.getString("BillNo"))) {
                    finishWithError(getString(R.string.bill_no_is_invalid), "124", "01");
                    return;
                }

                postDelay();

            }
        } catch (JSONException e) {
            e.printStackTrace();
            finishWithError(getString(R.string.message_format_error), "101", "01");
            return;
        }
        // Type 5 prints an image found in the public Pictures directory and never waits for a
        // card. The print result is handled by onPrinterResult.
        if (transactionType != null && Integer.parseInt(transactionType) == 5) {
            try {
                // Without read access to external storage the request ends with code 128.
                boolean readExternalPermissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;

                if (!readExternalPermissionGranted) {
                    finishWithError(getString(R.string.without_storage_permission), "128", "01");
                    return;
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File[] files = dir.listFiles();
                File bitmapFile = null;

                String[] strs = new String[]{"png", "jpg", "jpeg", "pdf", "JPG", "PNG", "JPEG", "PDF"};
                // Names are lowercased and compared with "image." plus each extension, and the
                // first file in listing order that matches is used; a null listing leaves
                // bitmapFile null.
                if (files != null) {
                    for (File f : files) {
                        String name = f.getName().toLowerCase();
                        for (int i = 0; i < 8; i++) {
                            if (name.equals("image." + strs[i])) {
                                bitmapFile = f;
                                break;
                            }
                        }
                        if (bitmapFile != null) {
                            break;
                        }
                    }
                }
                // If no matching file exists, the request ends with code 125.
                if (bitmapFile == null) {
                    finishWithError(getString(R.string.not_found_any_image), "125", "01");
                    return;
                }
                String bitmapFileName = bitmapFile.getName().toLowerCase();
                if (!bitmapFileName.endsWith(".png") && !bitmapFileName.endsWith(".jpg") && !bitmapFileName.endsWith(".jpeg") && !bitmapFileName.endsWith(".pdf")) {
                    finishWithError(getString(R.string.image_hos_not_correct_format), "127", "01");
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                if (bitmap != null) {
                    ReceiptPrinter.getInstance().printBitmap(bitmap, (status) -> {
                        onPrinterResult(status);
                    });
                } else {
                    finishWithError(getString(R.string.image_hos_not_correct_format), "127", "01");
                }
                return;

            } catch (Exception e) {
                e.printStackTrace();
                finishWithError(getString(R.string.not_found_any_image), "125", "01");
                return;
            }


        }

    }

    /**
     * Stops the clock and the swipe timeout so neither runs after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dateHandler != null) dateHandler.removeCallbacksAndMessages(null);
        removeTimeout();
    }

    /**
     * The reader and the poll loop are stopped whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cardReader.stop();
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flow continues only when the device is not rooted, or when the detected model is
        // SMARTPIC whatever its root state; otherwise the request ends with code 301.
        if (!DeviceInfo.isRooted() || DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC)) {
            // If the device time zone is not Tehran, a dialog leads to the date settings and the
            // rest of the resume work is skipped.
            if (!TimeZoneCheck.isTehran()) {
                dialog = DialogFactory.createConfirmTextDialog(
                        this,
                        getString(R.string.device_timezone_error),
                        -1,
                        getString(R.string.confirm),
                        dateSettingsListener,
                        false);
                dialog.show();
            } else {
                // The icons mirror the persisted flags so that a reversal or advice left over from
                // an earlier session is visible before the next swipe.
                if (PersistenceFlags.isReversalNeeded()) {
                    //need to show reversal icon
                    reversalIcon.setVisibility(View.VISIBLE);
                } else {
                    reversalIcon.setVisibility(View.GONE);
                }

                if (PersistenceFlags.isAdviceNeeded()) {
                    adviceIcon.setVisibility(View.VISIBLE);
                } else {
                    adviceIcon.setVisibility(View.GONE);
                }
                resetCardReader();

                handler.post(pollRunnable);
            }
        } else {
            finishWithError(getString(R.string.root_error_messsage),
                    "301",
                    "01");
            finish();

        }

    }

    /**
     * Does nothing if postDelay never ran, for example for types 5 and 10 or for requests rejected
     * before the timeout was posted.
     */
    public void removeTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }


}
