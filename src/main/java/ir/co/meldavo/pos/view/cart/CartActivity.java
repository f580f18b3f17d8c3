/*
 * Runs the terminal's idle card screen: a static CardReader waits for swipes while the header
 * shows the merchant, the terminal, the settlement account and a ticking clock, and icons mark
 * pending reversal and advice work. Before any card, Kahroba or KalaBarg flow starts, pending work
 * is cleared one item per call in a fixed order: advice, reversal, reversal receipt print, then
 * the stored inquiry reversal. Network exchanges run in AsyncTasks whose TransactionCallback
 * results arrive off the main thread and return to it through runOnUiThread. Every dialog lives in
 * the single dialog field, which the helper classes also write, so each new dialog first dismisses
 * the old one.
 */
package ir.co.meldavo.pos.view.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import calendar.CalendarUtils;
import calendar.JalaliDate;

import app.handshake.AdviceRequest;
import app.handshake.KalaBargInquiryReverse;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;

import app.billing.DataUtils;
import app.billing.PosChecks;
import app.billing.ProductCatalog;

import app.device.DeviceSerial;

import dialog.DialogFactory;
import app.dialog.UpdateDialogHelper;

import app.persistence.PersistenceFlags;

import app.prefs.AppPreferences;

import app.print.IntCallback;
import app.print.ReceiptPrinter;

import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;

import app.ui.ProgressDialogManager;

import app.util.AppUtils;
import app.util.CounterUtils;

import service.timer.TimerManager;

import ui.format.FormatUtils;

import ir.co.meldavo.pos.controller.restws.model.DeviceLogRequest;
import ir.co.meldavo.pos.controller.restws.model.StatusResult;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import device.info.DeviceModel;
import device.info.DeviceUtil;
import device.info.EmulatorDetector;

import transaction.AdviceData;
import callback.TransactionCallback;

import cardreader.CardReader;

import navigation.Navigator;
import files.AppFiles;
import device.info.DeviceInfo;
import network.NetworkUtils;

import pos.server.PosSocketServer;
import pos.server.PosRequestHandler;

import config.AmountLimits;
import config.AppState;

import region.TimeZoneCheck;

import logging.Logger;

import sound.SoundPlayer;

import location.LocationProvider;

import util.codec.ZipUtils;

import network.MediaTypes;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends TypeFaceActivity {

    /**
     * Static so that CardReaderCallback and the static stopReader can reach it. Each onCreate
     * replaces it with a new reader bound to the newest instance, and restartCardReader returns
     * early while it is still null.
     */
    protected static CardReader cardReader;
    /**
     * This status text gets a shadow in init and the repeating swing animation from blinkRunnable.
     */
    private TextView statusView;
    TextView merchantNameView;
    TextView merchantNoView;
    /**
     * Track data of the last swiped card. onCardRead always overwrites it, while the advice,
     * reversal and print-reversal reader events fill it only when it is still null. The reversal
     * and advice listeners pass it on under KEY_TRACK2.
     */
    String track2;
    /**
     * The one dialog slot shared by this activity, CardReaderCallback, LogonKeyCallback and
     * ConfigCallback. A new dialog is assigned only after the old one is dismissed, and every
     * dismiss handler acts on whatever this field holds when it is clicked.
     */
    Dialog dialog;
    /**
     * Set only by startKeyUpdate; while its update dialog is showing, onCardRead ignores swipes,
     * so a card cannot start a payment over the update prompt.
     */
    UpdateDialogHelper keyLoader;
    ArrayList<String> accountNames = new ArrayList<>();
    private TextView dateView, selectedAccountView;
    /**
     * True after onCreate, so the first onResume with debug logging on uploads log files once; it
     * stays true while debug logging is off.
     */
    private boolean firstResume;
    private ImageView reversalIcon;
    private ImageView adviceIcon;
    /**
     * Holds the main-looper handler that drives the clock, which startDateClock updates once per
     * second.
     */
    Handler dateHandler;
    // Section: navigation
    private void onAppsClick(View v) {
        // The reader is stopped before leaving, since the static instance would otherwise keep
        // listening behind the next screen.
        cardReader.stop();
        Navigator.openApps(CartActivity.this, null);
        finish();
    }

    private void onKalaBargClick(View v) {
        handleKalaBargAction();
    }

    private void onKahrobaClick(View v) {
        handleKahrobaAction();
    }

    // Section: reversal tasks
    final TransactionCallback reversalListener = new TransactionCallback() {
        // ReversalTask uses this listener for reversals the reader asks for. A response that
        // CardUtils does not report as pending clears both the reversal and advice flags,
        // refreshes the icon and opens the payment screen with track2. A pending response or an
        // error leaves every flag set, so the same reversal is tried again on the next trigger.
        @Override
        public void onGetData(final Transaction transaction) {
            Logger.logTagged(CartActivity.this, "reversal onGetData", "CartActivity");
            // onGetData runs on the network thread, so the progress dialog and the icon are
            // touched only through runOnUiThread.
            runOnUiThread(this::dismissProgress);
            if (!CardUtils.isPendingResponse(transaction.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setAdviceNeeded(false);
                runOnUiThread(this::updateReversalIcon);
                Bundle bundle = new Bundle();
                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                // This is the same choice a fresh swipe makes: a fixed-amount type above zero
                // opens the fixed-amount screen, and anything else opens the main menu.
                if (hasFixedAmount()) {
                    Navigator.openFixedAmount(CartActivity.this, bundle);
                } else {
                    Navigator.openMainMenu(CartActivity.this, bundle);
                }
                cardReader.stop();
            } else {
                CartActivity.this.logReaderEvent();
            }
        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void updateReversalIcon() {
            // The icon stays visible while either the reversal flag or the stored inquiry reversal
            // string is set; the advice flag plays no part here.
            reversalIcon.setVisibility(PersistenceFlags.isReversalNeeded() || !AppPreferences.getInstance().getInquiryReverse().isEmpty() ?
                    View.VISIBLE : View.GONE);
        }

        @Override
        public void onGetError(final Exception e, final String str) {
            Logger.logTagged(CartActivity.this, "reversal onGetError " + str, "CartActivity");
            runOnUiThread(this::onReversalFailed);
        }

        private void onReversalFailed() {
            CartActivity.this.logReaderEvent();
            ProgressDialogManager.getInstance().dismiss();
        }
    };

    /**
     * KahrobaReversalTask uses this listener. On a non-pending response it clears the reversal and
     * advice flags, as reversalListener does, but then stops the reader and opens the Kahroba
     * screen with an empty bundle instead of a payment screen.
     */
    final TransactionCallback kahrobaReversalListener = new TransactionCallback() {
        @Override
        public void onGetData(final Transaction transaction) {
            Logger.logTagged(CartActivity.this, "kahroba reversal onGetData", "CartActivity");
            runOnUiThread(this::dismissProgress);
            if (!CardUtils.isPendingResponse(transaction.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setAdviceNeeded(false);
                runOnUiThread(this::updateReversalIcon);
                cardReader.stop();
                Bundle bundle = new Bundle();
                Navigator.openKahrobaScreen(CartActivity.this, bundle);
            } else {
                CartActivity.this.logReaderEvent();
            }
        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void updateReversalIcon() {
            reversalIcon.setVisibility(PersistenceFlags.isReversalNeeded() || !AppPreferences.getInstance().getInquiryReverse().isEmpty() ?
                    View.VISIBLE : View.GONE);
        }

        @Override
        public void onGetError(final Exception e, final String str) {
            Logger.logTagged(CartActivity.this, "kahroba reversal onGetError " + str, "CartActivity");
            runOnUiThread(this::onReversalFailed);
        }

        private void onReversalFailed() {
            CartActivity.this.logReaderEvent();
            ProgressDialogManager.getInstance().dismiss();
        }
    };
    /**
     * KalaBargReversalTask uses this listener. A non-pending response clears only the reversal
     * flag and calls handleKalaBargAction again, which walks its pending-work chain once more: a
     * remaining advice is sent next, and only a fully clear state reaches the barcode screen.
     */
    final TransactionCallback kalaBargReversalListener = new TransactionCallback() {

        @Override
        public void onGetData(final Transaction transaction) {
            Logger.logTagged(CartActivity.this, "kalabarg reversal onGetData", "CartActivity");
            runOnUiThread(this::dismissProgress);
            if (!CardUtils.isPendingResponse(transaction.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
                runOnUiThread(this::updateReversalIcon);
                runOnUiThread(CartActivity.this::handleKalaBargAction);
            } else {
                CartActivity.this.logReaderEvent();
            }
        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void updateReversalIcon() {
            reversalIcon.setVisibility(PersistenceFlags.isReversalNeeded() || !AppPreferences.getInstance().getInquiryReverse().isEmpty() ?
                    View.VISIBLE : View.GONE);
        }

        @Override
        public void onGetError(final Exception e, final String str) {
            Logger.logTagged(CartActivity.this, "kahroba reversal onGetError " + str, "CartActivity");
            runOnUiThread(this::onReversalFailed);
        }

        private void onReversalFailed() {
            CartActivity.this.logReaderEvent();
            ProgressDialogManager.getInstance().dismiss();
        }
    };
    /**
     * Receives the result of sendAdvice. Any non-pending response clears the advice, reversal and
     * reversal-print flags, and only a success response also records the advice on the last stored
     * transaction. The user then moves on to the fixed-amount or main menu screen with track2.
     */
    private final TransactionCallback adviceListener = new TransactionCallback() {
        @Override
        public void onGetData(final Transaction transaction) {
            Logger.logTagged(CartActivity.this, "advice onGetData", "CartActivity");
            runOnUiThread(this::dismissProgress);
            if (!CardUtils.isPendingResponse(transaction.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                runOnUiThread(this::updateAdviceIcon);
                if (CardUtils.isSuccessResponse(transaction.getResponseCode())) {
                    // The record is found by the stored last transaction id and updated with "S"
                    // plus the response code, date and time from the advice reply.
                    TransactionQueries.applyRevAdv(CartActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", transaction.getResponseCode(), transaction.getTransDate(), transaction.getTransTime());
                }
                Bundle bundle = new Bundle();
                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                if (hasFixedAmount()) {
                    Navigator.openFixedAmount(CartActivity.this, bundle);
                } else {
                    Navigator.openMainMenu(CartActivity.this, bundle);
                }
                cardReader.stop();
            } else {
                CartActivity.this.logReaderEvent();
            }
        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        // Only the advice flag controls this icon, unlike the reversal icon.
        private void updateAdviceIcon() {
            adviceIcon.setVisibility(PersistenceFlags.isAdviceNeeded() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onGetError(final Exception e, final String str) {
            Logger.logTagged(CartActivity.this, "advice onGetError " + str, "CartActivity");
            runOnUiThread(this::onReversalFailed);
        }

        private void onReversalFailed() {
            CartActivity.this.logReaderEvent();
            ProgressDialogManager.getInstance().dismiss();
        }
    };
    /**
     * This is the button action of the check-printer dialog raised by printReversalReceipt and
     * onPrintResult. It reprints only while the reversal print flag is still set, so if another
     * path has already cleared the flag, a retry just closes the dialog.
     */
    View.OnClickListener printRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(this::dismissPrinterDialog);
            if (PersistenceFlags.isReversalPrintNeeded()) {
                Logger.logTagged(CartActivity.this, "mag reader do print reversal", "CartActivity");
                printReversalReceipt();
            }
        }

        private void dismissPrinterDialog() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };
    private final View.OnClickListener printReversalWithAdviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The retry waits one second on the handler of the thread that took the click; only
            // then is the dialog dismissed and the print retried.
            new Handler().postDelayed(this::retryPrint, 1000);
        }

        private void retryPrint() {
            dialog.dismiss();
            printReversalWithAdvice();
        }
    };
    private final View.OnClickListener printAdviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is the same delayed retry, but for the last-transaction receipt through
            // printAdviceTransaction.
            new Handler().postDelayed(this::retryPrint, 1000);
        }

        private void retryPrint() {
            dialog.dismiss();
            printAdviceTransaction();
        }
    };
    // Section: PC2POS
    private static void onPc2PosResult(ActivityResult activityResult) {
    }
    /**
     * Closes every activity in the task, so the root/emulator dialog leaves the app entirely.
     */
    private void exitApp(View view) {
        finishAffinity();
    }
    /**
     * onCreate raises this dialog when DeviceInfo.isRooted or EmulatorDetector matches; its only action
     * is exitApp.
     */
    private void showRootEmulatorDialog() {
        checkDialogState();
        dialog = DialogFactory.createIconConfirmDialog(this,
                getString(R.string.device_is_root_emulator),
                -1,
                this::exitApp,
                false);
        dialog.show();
    }

    private void onMessageOkClick(View v) {
        dialog.dismiss();
    }

    private void onRootErrorClick(View v) {
        // Unlike exitApp, this finishes only the cart screen.
        finish();
    }

    /**
     * Opens the system location settings and closes the alert behind it.
     */
    private void openLocationSettings(View v) {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();
    }

    /**
     * Static so that onAmountReceived can pass it as a method reference without capturing the
     * activity.
     */
    private static void stopReader() {
        cardReader.stop();
    }

    /**
     * PosSocketServer calls this with the amount it received. Null, empty, zero and negative
     * amounts are ignored, so "0" does nothing. An amount such as "15000" stops the reader, wakes
     * the screen and opens PC2PosCartActivity with the amount under KEY_AMOUNT.
     */
    private void onAmountReceived(String amount) {
        if (amount != null && !amount.isEmpty() && Long.parseLong(amount) > 0) {
            // The amount arrives on the socket thread, so the reader is stopped on the UI thread.
            runOnUiThread(CartActivity::stopReader);
            acquireWakeLock();
            Logger.logMessage("PC2PosServer", amount);
            Intent intent = new Intent(CartActivity.this, PC2PosCartActivity.class);
            intent.putExtra(TypeFaceActivity.KEY_AMOUNT, amount);
            pc2PosLauncher.launch(intent);
        }
    }

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the activity is started; onPc2PosResult does nothing with what comes back.
     */
    ActivityResultLauncher<Intent> pc2PosLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    CartActivity::onPc2PosResult
            );

    // Section: background tasks
    private void fetchLogonKeys() {
        // On a "00" reply, LogonKeyCallback prints the logon receipt when the printer state allows
        // and then calls fetchConfiguration, so keys always come before configuration.
        new LogonKeyTask(this).execute();
    }

    /**
     * Each log file is uploaded separately, and exceptions are caught per file, so one failure
     * does not stop the rest. Each file is zipped into the log directory, encoded to Base64 and
     * wrapped in a DeviceLogRequest with the serial number, the terminal id for the current switch
     * type and a timestamp.
     */
    private void uploadLogFiles(ArrayList<File> files) {
        for (File file : files) {
            try {
                // Create zip file
                String zipFilePath = AmountLimits.logDirectory + "/" + file.getName().split("\\.")[0] + ".zip";
                ZipUtils.zipFiles(new String[]{file.getAbsolutePath()}, zipFilePath);

                String b64 = AppFiles.encodeFile(zipFilePath);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                JalaliDate jd = CalendarUtils.createJalaliDate(Application.getAppContext(), cal);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
                Date date = new Date();
                // The timestamp is the Jalali date in dash form, an underscore, then the time as
                // HHmmss; at 14:30:05 the part after the underscore is "143005".
                String trandate = jd.toDashString() + "_" + timeFormat.format(date);
                DeviceLogRequest req =
                        new DeviceLogRequest(DeviceSerial.getInstance().getSerialNumber(),
                                "Urovo",
                                AppPreferences.getInstance().getTerminalId(AppPreferences.getInstance().getSwitchType()),
                                trandate, b64);

                Gson gson = new Gson();
                String content = gson.toJson(req);
                StatusResult result = gson.fromJson(MediaTypes.post(content), StatusResult.class);
                // Only a non-null, true status deletes the source log; a null or false status
                // keeps it for a later upload.
                if (result != null && result.getStatus() != null && result.getStatus()) {
                    file.delete();
                }

                //zip file delete
                File zipFile = new File(zipFilePath);
                // The zip is removed after each attempt whatever the status, as long as no
                // exception was thrown before this point.
                zipFile.delete();
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException | JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when offline or when the log directory holds no files. Otherwise the reader is
     * stopped and a non-cancelable progress dialog covers the upload, which the background thread
     * closes through runOnUiThread.
     */
    private void sendLogFileToServer() {
        Logger.logEvent(this, "sendLogFileToServer");
        if (!NetworkUtils.isNetworkAvailable(Application.getAppContext())) {
            return;
        }

        final ArrayList<File> files = AppFiles.listLogFiles(Application.getAppContext(), AmountLimits.logDirectory);
        if (files.size() > 0) {
            cardReader.stop();
            ProgressDialogManager.getInstance().show(CartActivity.this, getString(R.string.in_connection_with_server), false);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // The uploads run on the AsyncTask thread because they do network and file
                    // work.
                    uploadLogFiles(files);
                    runOnUiThread(this::dismissProgress);
                    CartActivity.this.logReaderEvent();
                    return null;
                }

                private void dismissProgress() {
                    ProgressDialogManager.getInstance().dismiss();
                }
            }.execute();
        }
    }

    private void startDateClock() {//date time
        // Bound to the main looper so that setText runs on the UI thread. The first tick comes
        // after 10 ms, and each run then reposts itself one second later.
        dateHandler = new Handler(getMainLooper());
        dateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dateView.setText(FormatUtils.formatDateTimeHeader(Application.getAppContext()));
                dateHandler.postDelayed(this, 1000);
            }
        }, 10);
    }

    private void startKeyUpdate() {
        // Kept in keyLoader so that onCardRead can check whether the update dialog is on screen;
        // onCreate calls this only on the first launch.
        keyLoader = new UpdateDialogHelper(this, AppState.updateUrl);
        keyLoader.showUpdateDialog(AppState.forceUpdate);
    }

    private void startServer() {
        // When enabled, a new PosRequestHandler is created, published in Application.apiClient and
        // started, and a start failure is only printed. When disabled, a running handler from
        // earlier is stopped. onDestroy also stops it.
        if (AppPreferences.getInstance().isNanoWebServerEnabled()) {
            PosRequestHandler requestHandler = new PosRequestHandler(this, 8082);
            Application.apiClient = requestHandler;
            try {
                requestHandler.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (Application.apiClient != null && Application.apiClient.isAlive()) {
                Application.apiClient.stop();
            }
        }
    }

    private void startSocketListener() {
        // Each call creates a new PosSocketServer and thread and overwrites the previous
        // references in Application; received amounts go to onAmountReceived.
        Application.paymentManager =
                new PosSocketServer(amount -> onAmountReceived(amount));
        Application.mainThread = new Thread(Application.paymentManager);
        Application.mainThread.start();
    }

    //acquire WakeLock
    final void acquireWakeLock() {
        // getSystemService can return null, in which case nothing happens.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock gets
            // the dim-screen preference as its timeout and is released at once.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName() + ":tag");
            wakeLock.acquire(AppPreferences.getInstance().getDimScreen());
            wakeLock.release();
        }
    }

    //check if any dialog is open
    final void checkDialogState() {
        // Called before a new dialog is assigned to the shared field, so the previous one is not
        // left showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    //beep tone
    final void playBeep() {
        SoundPlayer.play(CartActivity.this, R.raw.beep_cart);
    }

    // check if fixed amount is set
    final boolean hasFixedAmount() {
        // Any type above zero counts as set; zero and negative values send a swipe to the main
        // menu.
        return AppPreferences.getInstance().getFixedAmountType() > 0;
    }

    /**
     * Binds the views and listeners and fills the header from preferences. It then starts the
     * clock, retries a pending receipt print, starts TimerManager when any of four pending flags
     * is set and loads the inquiry menu titles. Last, it runs checkConfiguration, which may show a
     * dialog or start the logon and configuration chain.
     */
    private void init() {
        Button menu, apps, kalaBarg, kahroba;
        TextView version, switchCode;
        TextView notConfigText;
        hiddenToolbar();
        statusView = findViewById(R.id.cart_tv_status);
        dateView = findViewById(R.id.cart_tv_date);
        version = findViewById(R.id.cart_tv_version);
        merchantNameView = findViewById(R.id.tv_merchant_name);
        merchantNoView = findViewById(R.id.tv_merchant_no);
        selectedAccountView = findViewById(R.id.selected_account);
        menu = findViewById(R.id.menu);
        menu.setVisibility(View.VISIBLE);
        apps = findViewById(R.id.b_apps);
        kalaBarg = findViewById(R.id.b_kala_barg);
        kahroba = findViewById(R.id.b_kahroba);
        switchCode = findViewById(R.id.tv_switch_type);
        notConfigText = findViewById(R.id.tv_device_not_config);
        menu.setOnClickListener(this::onMenuClick);
        apps.setOnClickListener(this::onAppsClick);
        // The button is only made visible here; when KalaBarg is off it keeps its layout
        // visibility. Its click handler is attached either way and checks the same setting itself.
        if (AppPreferences.getInstance().isKalabargEnabled()) {
            kalaBarg.setVisibility(View.VISIBLE);
        }
        kalaBarg.setOnClickListener(this::onKalaBargClick);
        kahroba.setOnClickListener(this::onKahrobaClick);
        version.setText(getString(R.string.version) + AppUtils.getAppVersionName(this));
        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            merchantNameView.setText(AppPreferences.getInstance().getStoryName(-1));
        }
        // The Kahroba button needs both a stored terminal id and AppUtils.isAllowed, and
        // handleKahrobaAction checks the same two conditions again.
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            merchantNoView.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));
            if (AppUtils.isAllowed()) {
                kahroba.setVisibility(View.VISIBLE);
            }
        }
        if (!AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
            String acNo = AppPreferences.getInstance().getSelectedAccount();
            // A known account shows its bank name. Any other account is cut to its last six
            // characters plus "...", so "IR1234567890" shows as "567890..." in Persian digits; an
            // account of six or fewer characters is shown whole.
            if (AppUtils.getBankNames().containsKey(acNo)) {
                selectedAccountView.setText(getString(R.string.settlement_iban) + ": " + FormatUtils.toPersianDigits(AppUtils.getBankNames().get(acNo)));
            } else {
                String acStr;
                if (acNo.length() > 6) {
                    acStr = acNo.substring(acNo.length() - 6);
                } else {
                    acStr = acNo;
                }
                selectedAccountView.setText(getString(R.string.settlement_iban) + ": " + FormatUtils.toPersianDigits(acStr) + "...");
            }
        } else {
            // With no selected account, the field stays disabled and keeps its layout text.
            selectedAccountView.setEnabled(false);
        }
        // Type 0 shows "S1" and type 1 shows "S2"; any other type leaves the label untouched.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            switchCode.setText("S1");
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            switchCode.setText("S2");
        }
        statusView.setShadowLayer(10.0f, 0.0f, 0.0f, Color.BLACK);
        startDateClock();
        // Prints a receipt left unprinted by an earlier transaction as soon as the screen starts;
        // it does nothing when that flag is clear.
        printAdviceTransaction();
        // TimerManager runs only while some reversal, advice or print work is pending; onDestroy
        // stops it.
        if (PersistenceFlags.isReversalNeeded() || PersistenceFlags.isAdviceNeeded() || PersistenceFlags.isReversalPrintNeeded() || PersistenceFlags.isTransactionPrintNeeded()) {
            TimerManager.getInstance().start();
        }
        accountNames = PosChecks.getInquiryMenuTitles();
        checkConfiguration();
    }
    //pending reversal in inquiery
    final void sendPendingReversal() {
        // The stored string is a JSON object with "amount", "track2" and "stan". A missing key or
        // malformed JSON raises JSONException, which is swallowed and leaves the string stored, so
        // the next attempt parses it again.
        String pendingReverse = AppPreferences.getInstance().getInquiryReverse();
        if (pendingReverse != null && !pendingReverse.isEmpty()) {
            try {
                JSONObject jo = new JSONObject(pendingReverse);
                final String amount = jo.getString("amount");
                // This local track2 shadows the field, which the inquiry reversal leaves
                // unchanged.
                final String track2 = jo.getString("track2");
                final String stan = jo.getString("stan");
                new AsyncTask<Void, Void, Void>() {

                    @SuppressLint("StaticFieldLeak")
                    @Override
                    protected Void doInBackground(Void... voids) {

                        // A reply and an error both clear the stored inquiry reversal, hide the
                        // reversal icon and start the reader again. Each stored entry that parses
                        // is therefore attempted once.
                        new KalaBargInquiryReverse(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), amount, track2, stan, new TransactionCallback() {
                            @Override
                            public void onGetData(final Transaction transaction) {
                                ProgressDialogManager.getInstance().dismiss();
                                runOnUiThread(this::onReversalSuccess);
                            }

                            private void onReversalSuccess() {
                                reversalIcon.setVisibility(View.GONE);
                                AppPreferences.getInstance().clearInquiryReverse();
                                cardReader.start();
                            }

                            @Override
                            public void onGetError(final Exception e, final String str) {
                                ProgressDialogManager.getInstance().dismiss();
                                runOnUiThread(this::onReversalFailure);
                            }

                            private void onReversalFailure() {
                                reversalIcon.setVisibility(View.GONE);
                                AppPreferences.getInstance().clearInquiryReverse();
                                cardReader.start();
                            }
                        });
                        return null;
                    }
                }.execute();
            } catch (JSONException e) {
            }
        }
    }
    // Section: service management
    private void manageServices() {
        // Runs on every onResume. With PC2POS on and a listener thread already present, the
        // running listener is kept unless the device IP has changed to a new non-empty value; in
        // that case the new IP is stored and a fresh listener is started. Without a thread, a
        // listener is started directly. When PC2POS is off, the not-answered preference is set, a
        // live thread's reference is dropped, and the payment manager is stopped and cleared.
        if (AppPreferences.getInstance().isPc2posEnabled()) {
            if (Application.mainThread != null) {
                if (!AppPreferences.getInstance().isPc2posNotAnsweredEnabled()) {
                    // This fixed message is submitted only when the not-answered option is off.
                    Application.paymentManager.submitRequest("{\"RS\":99}");
                }
                String ip = NetworkUtils.getDeviceIp(this);
                String ipPrefs = AppPreferences.getInstance().getPc2posIp();
                // An empty IP, or one equal to the stored value, returns here and keeps the
                // running listener.
                if (ip.isEmpty() || ip.equals(ipPrefs)) {
                    return;
                }
                AppPreferences.getInstance().setPc2posIp(ip);
                if (Application.paymentManager != null) {
                    Application.paymentManager.stop();
                }
            }
            startSocketListener();
        } else {
            AppPreferences.getInstance().setPc2posNotAnsweredEnabled(true);
            if (Application.mainThread != null && Application.mainThread.isAlive()) {
                Application.mainThread = null;
            }
            if (Application.paymentManager != null) {
                Application.paymentManager.stop();
                Application.paymentManager = null;
            }
        }
    }
    // screen auto dim
    private void keepScreenOn() {
        // A dim-screen preference of -1 keeps the screen on for good; any other value leaves the
        // system timeout in place.
        if (AppPreferences.getInstance().getDimScreen() == -1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    //show transaction info with advice
    final void printAdviceTransaction() {
        // Reprints the last stored transaction when its print flag is set. For menu id 1003 with
        // an RRN, the flag is cleared whatever the print result. For any other transaction it is
        // cleared only on result 0, and a failure raises a check-printer dialog whose button
        // retries this method after a second.
        if (PersistenceFlags.isTransactionPrintNeeded()) {
            TransactionRecord lastTrans = TransactionQueries.findFirstByProcessCode(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId());
            // With no stored record, the print flag stays set, so the next call looks again.
            if (lastTrans == null) {
                return;
            }
            if (CardUtils.getTransactionMenuId(lastTrans.getProcessCode()) == ACTIVITY_CHARGE && lastTrans.getRrn() != null) {
                ReceiptPrinter.getInstance().printTransaction(lastTrans, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int result) {
                        PersistenceFlags.setTransactionPrintNeeded(false);
                        CartActivity.this.logReaderEvent();
                    }
                });
            } else {
                ReceiptPrinter.getInstance().printTransaction(lastTrans, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 0) {
                            PersistenceFlags.setTransactionPrintNeeded(false);
                            CartActivity.this.logReaderEvent();
                        } else {
                            runOnUiThread(this::showPrinterDialog);
                        }
                    }

                    // Runs on the UI thread. Besides replacing the shared dialog, it closes any
                    // progress dialog still open from the flow that started the print.
                    private void showPrinterDialog() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = DialogFactory.createIconConfirmDialog(CartActivity.this, getString(R.string.please_check_printer),
                                -1, printAdviceListener, false);
                        dialog.show();
                        ProgressDialogManager.getInstance().dismiss();
                    }
                });
            }
        }
    }
    //check configuration
    private void checkConfiguration() {
        // A supported version saves the checked flag before any check, so later calls return at
        // once even when a check failed; an unsupported version sets nothing and is checked again
        // on every init. IP and port are reset to their defaults first. The first failing test
        // shows its dialog, in this order: network, merchant credentials (switch type 0 only),
        // basic switch settings.
        if (AppPreferences.getInstance().wasVersionChecked()) {
            return;
        }
        if (PosChecks.isVersionSupported(AppUtils.getAppVersionName(this))) {
            String message, confirmation;
            View.OnClickListener listener;
            AppPreferences.getInstance().setVersionWasChecked(true);
            AppPreferences.getInstance().setIpAddress(AmountLimits.defaultIp);
            AppPreferences.getInstance().setIpPort(Integer.parseInt(AmountLimits.defaultPort));
            if (!NetworkUtils.isNetworkAvailable(Application.getAppContext())) {
                checkDialogState();
                message = getString(R.string.not_connected_message);
                confirmation = getString(R.string.confirm);
                listener = this::dismissNotConnected;
            } else if (AppPreferences.getInstance().getSwitchType() == 0 && !PosChecks.hasAllCredentials()) {
                checkDialogState();
                message = getString(R.string.please_first_enter_merchant_info);
                confirmation = getString(R.string.confirm);
                listener = this::dismissMerchantInfo;
            } else if (!PosChecks.hasBasicSettings()) {
                checkDialogState();
                message = getString(R.string.please_config_swich_info);
                confirmation = getString(R.string.confirm);
                listener = this::dismissSwitchInfo;
            } else {
                // When every check passes, no dialog is shown; the logon key task chain takes
                // over.
                fetchLogonKeys();
                return;
            }
            dialog = DialogFactory.createConfirmTextDialog(this,
                    message,
                    -1,
                    confirmation,
                    listener,
                    true);
            dialog.show();
        }
    }
    //send advice
    final void sendAdvice() {
        // The progress dialog is shown on the UI thread first. AdviceData is then built in the
        // background, and an AdviceRequest is sent with the stored IP, port and RNN, the merchant
        // id, an empty string and the formatted batch size; adviceListener receives the reply.
        runOnUiThread(this::showAdviceProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                AdviceData advice = null;
                try {
                    advice = new AdviceData();
                } catch (final JSONException e) {
                    e.printStackTrace();
                    adviceListener.onGetError(e, e.getMessage());
                }
                if (advice != null) {
                    new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), advice.getMerchantId(), AppPreferences.getInstance().getRnn(), "", DataUtils.encode(advice.getBatchSize()), adviceListener);
                }
                return null;
            }
        }.execute();
    }
    //show reversal receipt
    final void printReversalReceipt() {
        // A print state of 0 prints at once, with onPrintResult as the callback; any other state
        // shows the check-printer dialog, whose retry button comes back here.
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true, this::onPrintResult);
        } else {
            checkDialogState();
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.please_check_printer),
                    -1,
                    printRetryListener,
                    false);
            dialog.show();
        }
    }
    //show reversal and advice
    final void printReversalWithAdvice() {
        // Works like printAdviceTransaction, but each clearing of the print flag is followed by
        // sendAdvice. The advice therefore goes out only after the receipt has printed or, for
        // menu id 1003 with an RRN, after any print attempt.
        if (PersistenceFlags.isTransactionPrintNeeded()) {
            TransactionRecord lastTrans = TransactionQueries.findFirstByProcessCode(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId());
            if (lastTrans == null) {
                return;
            }
            if (CardUtils.getTransactionMenuId(lastTrans.getProcessCode()) == ACTIVITY_CHARGE && lastTrans.getRrn() != null) {
                ReceiptPrinter.getInstance().printTransaction(lastTrans, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int result) {
                        PersistenceFlags.setTransactionPrintNeeded(false);
                        sendAdvice();
                        CartActivity.this.logReaderEvent();
                    }
                });
            } else {
                ReceiptPrinter.getInstance().printTransaction(lastTrans, null, -1, new IntCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 0) {
                            PersistenceFlags.setTransactionPrintNeeded(false);
                            sendAdvice();
                            CartActivity.this.logReaderEvent();
                        } else {
                            runOnUiThread(this::showPrinterDialog);
                        }
                    }

                    private void showPrinterDialog() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = DialogFactory.createIconConfirmDialog(CartActivity.this, getString(R.string.please_check_printer),
                                -1, printReversalWithAdviceListener, false);
                        dialog.show();
                        ProgressDialogManager.getInstance().dismiss();
                    }
                });
            }

        }
    }
    //update configuration
    final void fetchConfiguration() {
        // LogonKeyCallback chains here after a successful logon; ConfigCallback stores the result
        // and refreshes the header.
        new ConfigTask(this).execute();
    }
    //kahroba action
    private void handleKahrobaAction() {
        // Needs AppUtils.isAllowed and a stored terminal id, the same conditions that show the
        // Kahroba button. Pending work is handled one item per call: advice, reversal, reversal
        // print, then inquiry reversal. The Kahroba screen opens only when all are clear. A
        // reversal sent from here reports to kahrobaReversalListener, which opens the Kahroba
        // screen itself on success.
        if (AppUtils.isAllowed() && AppPreferences.getInstance().getTerminalId(-1) != null) {
            if (PersistenceFlags.isAdviceNeeded()) {
                sendAdvice();
            } else if (PersistenceFlags.isReversalNeeded()) {
                // The reversal shows a progress dialog, so the call moves to the UI thread.
                runOnUiThread(this::sendKahrobaReversal);
            } else if (PersistenceFlags.isReversalPrintNeeded()) {
                printReversalReceipt();
            } else if (!AppPreferences.getInstance().getInquiryReverse().isEmpty()) {
                sendPendingReversal();
            } else {
                cardReader.stop();
                Bundle data = new Bundle();
                Navigator.openKahrobaScreen(CartActivity.this, data);
            }
        }
    }
    //kala barg action
    private void handleKalaBargAction() {
        // Follows the same pending-work order as handleKahrobaAction but is gated on the KalaBarg
        // setting. With nothing pending, a guild code that is null, empty or equal to the title of
        // the first ShopType counts as unset and shows a dialog. Otherwise the reader stops and
        // the barcode screen opens with KALA_BARG_BARCODE_FIRST.
        if (AppPreferences.getInstance().isKalabargEnabled()) {
            if (PersistenceFlags.isAdviceNeeded()) {
                sendAdvice();
            } else if (PersistenceFlags.isReversalNeeded()) {
                runOnUiThread(this::sendKalaBargReversal);
            } else if (PersistenceFlags.isReversalPrintNeeded()) {
                printReversalReceipt();
            } else if (!AppPreferences.getInstance().getInquiryReverse().isEmpty()) {
                sendPendingReversal();
            } else {
                String code = AppPreferences.getInstance().getKalabargGuild();
                if (code == null || code.isEmpty() || code.equals(ProductCatalog.ShopType.values()[0].getTitle())) {
                    dialog = DialogFactory.createMessageWithConfirmDialog(this, getString(R.string.ask_supporter_to_set_guild), -1, getString(R.string.back), this::dismissDialog, true);
                    dialog.show();
                } else {
                    cardReader.stop();
                    Bundle data = new Bundle();
                    Navigator.openKalaBargBarcode(CartActivity.this, data, KALA_BARG_BARCODE_FIRST);
                }
            }

        }
    }

    private void dismissDialog(View view) {
        dialog.dismiss();
    }

    private void sendKahrobaReversal() {
        // The progress dialog stays until kahrobaReversalListener dismisses it.
        ProgressDialogManager.getInstance().show(CartActivity.this, getString(R.string.reversal_transaction_message), false);
        new KahrobaReversalTask(this).execute();
    }

    private void sendKalaBargReversal() {
        // kalaBargReversalListener dismisses this progress dialog when the reversal returns.
        ProgressDialogManager.getInstance().show(CartActivity.this, getString(R.string.reversal_transaction_message), false);
        new KalaBargReversalTask(this).execute();
    }

    private void dismissNotConnected(View v) {
        dialog.dismiss();
    }

    private void dismissMerchantInfo(View v) {
        dialog.dismiss();
    }

    private void dismissSwitchInfo(View v) {
        dialog.dismiss();
    }

    private void showAdviceProgress() {
        // A dialog shown on a finishing activity would have no window to attach to, so the
        // progress is skipped then.
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().show(CartActivity.this, getString(R.string.advice_message_request), false);
        }
    }

    private void onPrintResult(int result) {
        // Result 0 increments the S0 counter and clears the reversal print flag. Any other result
        // shows the check-printer dialog, whose button reprints while the flag is still set.
        if (result == 0) {
            CounterUtils.incrementS0();
            PersistenceFlags.setReversalPrintNeeded(false);
            CartActivity.this.logReaderEvent();
        } else {
            checkDialogState();
            dialog = DialogFactory.createIconConfirmDialog(CartActivity.this, getString(R.string.please_check_printer),
                    -1,
                    printRetryListener,
                    false);
            dialog.show();
        }
    }

    private void onMenuClick(View v) {
        // Stops the static reader and finishes, so the cart screen does not keep reading behind
        // the menu.
        cardReader.stop();
        Navigator.openMenu(CartActivity.this, null);
        finish();
    }

    View.OnClickListener dateSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is the button of the time-zone dialog: it opens the system date settings,
            // closes the dialog and finishes this screen.
            startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
            dialog.dismiss();
            finish();
        }
    };

    void logReaderEvent() {
        // Callers stop the reader for their work and call this when it is done: it logs the event
        // and starts the magnetic-stripe reader again.
        Logger.logEvent(this, "magStripeCardReader");
        cardReader.start();
    }

    void restartCardReader() {
        // The reader is null before the first onCreate has created one.
        if (cardReader == null) {
            return;
        }
        // SZZT readers are just started. SMARTPIC readers are stopped, given 500 ms, then started.
        // Other models keep their current reader state. The sleep blocks the calling thread, which
        // is the UI thread when onResume calls this.
        if (DeviceUtil.detectModel().equals(DeviceModel.SZZT)) {
            cardReader.start();
        } else if (DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC)) {
            cardReader.stop();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cardReader.start();
        }
    }

    public void showLocationAlert() {
        // onResume stops the reader after raising this alert, so no card is read while location is
        // off.
        checkDialogState();
        dialog = DialogFactory.createConfirmTextDialog(this,
                getString(R.string.location_alert),
                -1,
                getString(R.string.confirm),
                this::openLocationSettings,
                false);
        dialog.show();
    }

    /**
     * Only key-up events are acted on. Keys 1, 2, 3 and 8 replace the current dialog with a
     * password dialog given 5001 and the key code. Key 0 runs the Kahroba action, 9 the KalaBarg
     * action, and Enter only wakes the screen. These keys return false without passing the up
     * event to super; every other key goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key code is followed by a literal '0', so KEYCODE_1 (8) logs "dispatchKeyEvent80".
        Logger.logEvent(this, "dispatchKeyEvent" + event.getKeyCode() + '0');
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_8: {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = DialogFactory.createCheckPassDialog(CartActivity.this, PASSWORD_TYPE_SHOP, event.getKeyCode());
                    dialog.show();
                }
                break;
                case KeyEvent.KEYCODE_0:
                    handleKahrobaAction();
                    break;
                case KeyEvent.KEYCODE_9:
                    handleKalaBargAction();
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    acquireWakeLock();
                    break;
                default:
                    return super.dispatchKeyEvent(event);
            }
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back never closes the screen directly: super is not called, and a password dialog given 5003
     * is shown instead.
     */
    @Override
    public void onBackPressed() {
        checkDialogState();
        dialog = DialogFactory.createCheckPassDialog(this, PASSWORD_TYPE_EXIT, 0);
        dialog.show();
    }

    // Section: activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        // This only warns; the dialog offers an exit, but the rest of onCreate still runs.
        if (DeviceInfo.isRooted() || EmulatorDetector.isEmulator()) {
            runOnUiThread(this::showRootEmulatorDialog);
        }
        // Broadcasts with this action only hide the reversal and advice icons once their flags are
        // cleared; the receiver is unregistered in onDestroy.
        registerReceiver(iconStateReceiver, new IntentFilter("ir.co.meldavo.reversal"));
        // Each permission that is not yet granted is requested separately, with its own request
        // code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1002);
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1003);
        }
        // Phone state
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 1004);
        }
        reversalIcon = findViewById(R.id.iv_reversal_icon);
        adviceIcon = findViewById(R.id.iv_advice_icon);
        // An "ms" extra from the starting intent is shown in a confirm dialog.
        if (getIntent().getStringExtra("ms") != null) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(CartActivity.this,
                    getIntent().getStringExtra("ms"),
                    -1,
                    getString(R.string.confirm),
                    CartActivity.this::onMessageOkClick,
                    true);
            dialog.show();
        }
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getmToolbar());
        init();
        firstResume = true;
        // A fresh reader bound to this instance replaces the static one. It is created after init
        // has bound the views and fields its callbacks use.
        cardReader = new CardReader(this, new CardReaderCallback(this));
        cardReader.start();
        logReaderEvent();
        // The flag is cleared before startKeyUpdate, so the key update dialog appears only on the
        // first launch.
        if (AppState.firstLaunch) {
            AppState.firstLaunch = false;
            startKeyUpdate();
        }
        Application.refreshWebSocketService();
        startServer();
        keepScreenOn();
    }

    @Override
    protected void onDestroy() {
        Logger.logEvent(this, "onDestroy");
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The request-handler server stops with the screen; the PC2POS socket listener is left to
        // manageServices.
        if (Application.apiClient != null && Application.apiClient.isAlive()) {
            Application.apiClient.stop();
        }
        unregisterReceiver(iconStateReceiver);
        TimerManager.getInstance().stop();
        dateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Home press starts tracking and is consumed. onKeyUp then consumes the matching
        // release only when tracking was started and not cancelled.
        if ((keyCode == KeyEvent.KEYCODE_HOME) && (event.getRepeatCount() == 0)) {
            Logger.logEvent(this, "onKeyDown KEYCODE_HOME");
            event.startTracking();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_HOME) && event.isTracking()
                && !event.isCanceled()) {
            Logger.logEvent(this, "onKeyUp KEYCODE_HOME");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logEvent(this, "onPause");
        // Stops the swing animation; onResume posts it again.
        blinkHandler.removeCallbacks(blinkRunnable);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            new UpdateDialogHelper(this, AppState.updateUrl).showUpdateDialog(AppState.forceUpdate);
        }
    }

    Handler blinkHandler = new Handler();
    /**
     * Swings the status text for 500 ms every three seconds while the screen is resumed.
     */
    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.Swing).duration(500).playOn(statusView);
            blinkHandler.postDelayed(this, 3000);
        }
    };
    BroadcastReceiver iconStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only hides icons whose flag is cleared; only onResume and the listeners
            // show them again.
            if (!PersistenceFlags.isReversalNeeded()) {
                reversalIcon.setVisibility(View.GONE);
            }
            if (!PersistenceFlags.isAdviceNeeded()) {
                adviceIcon.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logEvent(this, "onResume");
        // On a rooted device other than SMARTPIC, only the root error dialog is shown, and this
        // resume leaves the reader, icons and services untouched.
        if (DeviceInfo.isRooted() && !DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC)) {
            checkDialogState();
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.root_error_messsage),
                    -1,
                    CartActivity.this::onRootErrorClick,
                    false);
            dialog.show();
        } else {
            // A failing time-zone check shows the date-settings dialog instead, also without
            // starting the reader.
            if (TimeZoneCheck.isTehran()) {
                restartCardReader();
                logReaderEvent();
                if (firstResume && Logger.debugEnabled) {
                    sendLogFileToServer();
                    firstResume = false;
                }
                // With location off, the reader stays stopped until the user comes back from
                // settings and onResume runs again.
                if (!LocationProvider.isLocationEnabled(this)) {
                    showLocationAlert();
                    cardReader.stop();
                }
                reversalIcon.setVisibility(PersistenceFlags.isReversalNeeded() || !AppPreferences.getInstance().getInquiryReverse().isEmpty() ? View.VISIBLE : View.GONE);
                adviceIcon.setVisibility(PersistenceFlags.isAdviceNeeded() ? View.VISIBLE : View.GONE);
                // Paired with removeCallbacks in onPause, so only one blink loop runs at a time.
                blinkHandler.post(blinkRunnable);
                Application.setServiceRunning(false);
                // Test mode hides the system bars and lets the root layout draw behind them.
                if (CardUtils.isTestMode()) {
                    FormatUtils.setImmersiveMode(this);
                    CoordinatorLayout root = findViewById(R.id.root);
                    root.setFitsSystemWindows(false);
                }
                // Runs last, so the PC2POS state follows the latest preferences each time the
                // screen resumes.
                manageServices();
            } else {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.device_timezone_error),
                        -1,
                        getString(R.string.confirm),
                        dateSettingsListener,
                        false);
                dialog.show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logEvent(this, "onStop");
    }
}
