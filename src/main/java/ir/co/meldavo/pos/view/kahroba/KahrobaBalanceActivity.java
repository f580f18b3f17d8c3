/*
 * Runs a contactless balance inquiry on a payment terminal. It configures the EMV kernel, starts a
 * card read behind a 30-second on-screen countdown, and collects track-2 text and card tags from
 * kernel callbacks. It then asks for a PIN, sends the balance request, and opens the result screen
 * with the reply. EmvCoreCallback receives the kernel callbacks and writes shared fields (track2,
 * last4Pan, emvTags, transRequest, useFallback, timerRunning) that later steps read. The order is:
 * startTransaction, then onEvent fills track2 and emvTags, then onStatus or onProgress calls
 * startPinEntry, then onPinEntered and fetchBalance, and finally onGetData or onGetError. Retry
 * statuses restart the read, and some of them switch it to magstripe fallback.
 */
package ir.co.meldavo.pos.view.kahroba;

import app.device.PinController;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.handshake.KahrobaBalanceRequest;

import app.bankcard.Transaction;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import dialog.DialogFactory;

import app.emv.tlv.Field55Data;
import app.emv.tlv.TlvEncoder;
import app.emv.tlv.TlvEntry;
import app.emv.tlv.TlvNodeList;
import app.emv.tlv.TlvParser;
import app.emv.tlv.TlvTag;
import app.emv.tlv.TlvTagFilter;
import app.emv.tlv.TransactionConfig;
import app.emv.tlv.HexUtils;

import app.emv.kernel.PosEmvCoreClient;
import app.emv.kernel.PosEmvCoreListener;

import app.prefs.AppPreferences;

import app.ui.ProgressDialogManager;

import dialog.OptionDialog;

import cardreader.IccCardReader;
import cardreader.PosCardReaderManager;

import device.info.ExecutorProvider;

import ui.format.FormatUtils;

import callback.TransactionCallback;

import navigation.Navigator;
import logging.Logger;
import sound.SoundPlayer;
import config.TerminalConfigurator;
import terminal.TerminalDataLoader;
import transaction.TransactionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Implements TransactionCallback so that fetchBalance can pass the activity itself to the balance
 * request, and the reply comes back through onGetData or onGetError.
 */
public class KahrobaBalanceActivity extends AMainTimeoutActivity implements TransactionCallback {

    /**
     * Holds only the most recently created dialog. showMessage and showBalanceError overwrite it,
     * and checkDialogState dismisses whatever it points to, so an earlier dialog is no longer
     * tracked once a new one is made.
     */
    private Dialog dialog;
    private RelativeLayout nfcBox;
    /**
     * Set by onGetData and read by openPrintScreen; it stays null until a host reply arrives.
     */
    private Transaction balanceResponse;

    private PosEmvCoreClient emvKernel;
    private EmvCoreCallback emvListener;
    /**
     * Set to -1 in onCreate and sent unchanged as transType in every start bundle and every
     * TransactionRequest.
     */
    private int transType;
    /**
     * Rebuilt at each start. Kernel callbacks then fill in the kernel type, transaction data, VAS
     * data and final status.
     */
    private TransactionRequest transRequest;

    /**
     * Card tags, replaced on event 17 in onEvent and again when onStatus receives emvData. They
     * are passed as-is to the balance request.
     */
    private Field55Data emvTags;
    /**
     * Built from tag 57 in onEvent with '=' as the separator. startPinEntry and fetchBalance both
     * take the PAN as the text before the first '='.
     */
    private String track2;
    /**
     * Null until the PIN pad returns a block. openPrintScreen reports 2 when it is set and 1 when
     * it is not.
     */
    private String pinBlock;

    private TextView timerText;
    private CountDownTimer countDownTimer;
    /**
     * True while the countdown runs. startTransaction refuses to start a second read while it is
     * set, and onFinish and the error and completed-read paths in onStatus clear it.
     */
    private boolean timerRunning = false;
    private ScrollView scrollView;
    /**
     * Makes each countdown scroll to the bottom only once. It is cleared at countdown end and in
     * showErrorMessage.
     */
    private boolean scrolledToBottom = false;
    /**
     * Set by onStatus for statuses -9 and -4 and read by the next start. Each start resets it to
     * false right after calling the kernel, so fallback lasts for a single attempt.
     */
    private boolean useFallback;
    private PinController pinHandler;
    private EditText passwordField;
    /**
     * Filled from tag 9F25 in onEvent. It stays empty when the card data carries no such tag and
     * is sent to the balance request either way.
     */
    private String last4Pan = "";

    /**
     * Logs flags from the third byte of tag DC in a TLV buffer, and logs nothing when DC is
     * absent. onResult calls it on the raw kernel data before that data is rebuilt.
     */
    public static void logCvmResult(byte[] data) {
        TlvParser parser = new TlvParser();
        TlvNodeList root = parser.parse(data);

        TlvEntry dc = root.findFirst(new TlvTag("DC"));
        if (dc != null) {
            byte[] value = dc.getRawValue();
            boolean nocvm = true, signature = false, onlinePin = false, encipherPin = false, plaintextPin = false, cdcvm = false;
            // If the value is null or shorter than three bytes, the defaults are logged: nocvm
            // true and every other flag false.
            if (value != null) {
                if (value.length >= 3) {
                    byte byte2 = value[2];
                    // Each flag tests one bit of that byte. For example, 0x48 gives nocvm false,
                    // onlinePin true (0x40 set), cdcvm true (0x08 set) and the rest false. nocvm
                    // is true only when the whole byte is zero.
                    nocvm = (byte2 == 0x00);
                    signature = (byte2 & 0x80) == 0x80;
                    onlinePin = (byte2 & 0x40) == 0x40;
                    encipherPin = (byte2 & 0x20) == 0x20;
                    plaintextPin = (byte2 & 0x10) == 0x10;
                    cdcvm = (byte2 & 0x08) == 0x08;
                }
            }
            Logger.logError("KahrobaBalanceActivity", "nocvm:" + nocvm + " signature:" + signature + " onlinePin:" + onlinePin + " encipherPin:" + encipherPin + " plaintextPin:" + plaintextPin + " cdcvm:" + cdcvm);
        }
    }

    /**
     * Opens PIN entry for the card just read; onProgress and the completed-read path of onStatus
     * call it. track2 must already be set, because it is split here without a null check.
     */
    private void startPinEntry() {
        pinHandler = new PinController(this);
        // closePad is called on the fresh controller before any request is made.
        pinHandler.closePad();

        // For example, "1234567890123456=2512101" yields "1234567890123456". If the text has no
        // '=', the whole string is used as the PAN.
        String[] iso2Data = track2.split("=");
        String decryptedPan = iso2Data[0];

        // Posted with runOnUiThread so the pad request runs on the UI thread whichever thread
        // called startPinEntry.
        runOnUiThread(() -> requestPinBlock(decryptedPan));
    }

    /**
     * Loads terminal parameters, AIDs, keys, the exception list, default AIDs, per-kernel settings
     * and combination profiles. onCreate runs it once, before any start can reach the kernel.
     */
    private void loadTerminalConfigs() {
        TerminalConfigurator.loadTerminalParams();
        TerminalConfigurator.loadAidConfigs();
        TerminalConfigurator.loadCapkConfig();
        TerminalConfigurator.loadExceptionFile();
        TerminalConfigurator.loadDefaultAids();
        TerminalConfigurator.loadKernel3Config();
        TerminalConfigurator.loadKernel4Config();
        TerminalConfigurator.loadKernel5Config();
        TerminalConfigurator.loadKernel6Config();
        TerminalConfigurator.loadKernel7Config();
        TerminalConfigurator.loadKernel8Config();
        TerminalConfigurator.loadKernel1Config();
        TerminalConfigurator.loadKernel2Config();
        TerminalConfigurator.loadCombinationProfiles();
        TerminalConfigurator.loadKernel25Config();
    }

    /**
     * Result callback of the PIN pad. The block is stored even when it is null, so openPrintScreen
     * later sees whether one was entered. Only a non-null block goes on to fetchBalance; a null
     * one ends the flow here with no message.
     */
    private void onPinEntered(String pb) {
        this.pinBlock = pb;
        if (pb != null) {
            fetchBalance();
        }
    }

    private void requestPinBlock(String decryptedPan) {
        // onPinEntered receives the result, and the PAN taken from track2 is passed to the pad.
        pinHandler.requestPin(
                decryptedPan,
                this::onPinEntered,
                "0"
        );
    }

    /**
     * Click on the password field starts a read the same way Enter does, and the timerRunning
     * guard blocks repeats.
     */
    private void onEnterClicked(View view) {
        startTransaction();
    }

    /**
     * OK on the balance error dialog closes it and leaves the screen, so a failed inquiry ends
     * this activity's flow.
     */
    private void onBalanceErrorOk(View view) {
        dialog.dismiss();
        Navigator.goBack(this);
    }

    private void showBalanceError() {
        // The progress dialog from fetchBalance is hidden first so the error dialog is not left
        // behind it.
        ProgressDialogManager.getInstance().dismiss();
        dialog = DialogFactory.createConfirmTextDialog(
                this,
                getString(R.string.get_balance_error),
                -1,
                getString(R.string.confirm),
                this::onBalanceErrorOk,
                false
        );
        dialog.show();
    }

    private void showProcessing() {
        // Shown by fetchBalance while the request runs. onGetData and showBalanceError dismiss it.
        ProgressDialogManager.getInstance().show(
                this,
                getString(R.string.purchase_transaction_message),
                false
        );
    }

    private void onMessageOk(View view) {
        dialog.dismiss();
    }

    private void showMessage(String errorMessage) {
        // The new dialog goes into the shared field so that checkDialogState can dismiss it before
        // the next message.
        dialog = DialogFactory.createIconConfirmDialog(
                this,
                errorMessage,
                -1,
                this::onMessageOk,
                true
        );

        dialog.show();
    }

    private void scheduleTransEndLog() {
        // Logs an end-of-transaction trace 300 ms later on the main looper. It runs after a start
        // call returned 255 or -30, and after a timeout status.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logTrace(this, "KahrobaBalanceActivity" + " onTransEnd");
            }
        }, 300);
    }

    @SuppressLint("DefaultLocale")
    private void restartTransaction() {

        transRequest = null;
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("transType", transType);
            bundle.putLong("transAmount", 0);
            bundle.putLong("transAmountOther", 0);
            bundle.putBoolean("useUSAVisa", false);
            bundle.putBoolean("log", true);

            bundle.putBoolean("useCardReadSuccess", true);
            bundle.putBoolean("useSelectKernel", true);
            bundle.putBoolean("useDelayPIN", false);

            if (useFallback) {
                // Fallback reads magstripe only, which is bit 0x04 of transMode.
                bundle.putInt("transMode", 0x04);
                bundle.putBoolean("transFallback", true);
            } else {
                // Each supported interface adds a bit: 0x01 contact, 0x02 contactless, 0x04
                // magstripe. For example, contact plus contactless without magstripe gives 0x03.
                int transMode = 0;
                if (TransactionConfig.isSupportContact()) {
                    transMode |= 0x01;
                }
                if (TransactionConfig.isSupportContactless()) {
                    transMode |= 0x02;
                }
                if (TransactionConfig.isSupportMagstripe()) {
                    transMode |= 0x04;
                }
                bundle.putInt("transMode", transMode);
                boolean enableVas = TransactionConfig.isSupportApple();
                bundle.putBoolean("appleVas", enableVas);
            }

            bundle.putBoolean("useFilter", true);

            try {
                // A positive delay turns on the special contact and magstripe timing with that
                // value. Zero, a negative value or non-numeric text turns both off.
                int delay = Integer.parseInt(TransactionConfig.getNfcTransactionDelay());
                if (delay > 0) {
                    bundle.putBoolean("specialContact", true);
                    bundle.putBoolean("specialMagstripe", true);
                    bundle.putInt("specialContactTime", delay);
                    bundle.putInt("specialMagstripeTime", delay);
                } else {
                    bundle.putBoolean("specialContact", false);
                    bundle.putBoolean("specialMagstripe", false);
                }
            } catch (NumberFormatException e) {
                bundle.putBoolean("specialContact", false);
                bundle.putBoolean("specialMagstripe", false);
            }

            // This later put overwrites the fallback branch, so transFallback is true in every
            // bundle.
            bundle.putBoolean("transFallback", true);

            transRequest = new TransactionRequest();

            transRequest.setTransType(transType);
            transRequest.setAmount(0);
            transRequest.setStatus(-999);

            // On a normal return, the kernel reports through emvListener. result only tells
            // whether the start was accepted.
            int result = emvKernel.startListenedTransaction(bundle, emvListener);
            useFallback = false;
            // Only 255 and -30 count as start failures; they show a toast and log the end. Any
            // other value returns and waits for callbacks.
            if (255 == result) {
                Toast.makeText(this, "startTransaction exception error", Toast.LENGTH_LONG).show();
            } else if (result == -30) {
                Toast.makeText(this, "startTransaction encrypt error", Toast.LENGTH_LONG).show();
            } else {
                return;
            }

            scheduleTransEndLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the balance inquiry. It returns silently when track2 is null or empty, and then no
     * progress dialog appears.
     */
    private void fetchBalance() {
        if (track2 == null || track2.isEmpty()) {
            return;
        }

        String[] iso2Data = track2.split("=");
        String decryptedPan = iso2Data[0];

        // The progress dialog is posted to the UI thread, while the request itself is built inside
        // AsyncTask.execute, off the UI thread.
        runOnUiThread(() -> showProcessing());

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Host address and port come from preferences. The activity is passed as the
                // listener, so the outcome arrives at onGetData or onGetError.
                new KahrobaBalanceRequest(
                        AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        pinBlock,
                        track2,
                        decryptedPan,
                        emvTags,
                        KahrobaBalanceActivity.this,
                        false,
                        last4Pan,
                        null
                );
            }
        });
    }

    private void checkDialogState() {
        // Dismisses only a dialog that is still showing. A null field or an already-closed dialog
        // is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Replaces any visible dialog with an icon dialog showing the message. It does nothing while
     * the activity is finishing, so no dialog is attached to a closing window.
     */
    private void showErrorMessage(String message) {
        if (isFinishing()) {
            return;
        }

        checkDialogState();
        // Cleared so the next countdown scrolls the view to the bottom again.
        scrolledToBottom = false;

        runOnUiThread(() -> showMessage(message));
    }

    /**
     * Opens the next screen through Navigator with the host reply, activity type 1002, reversal
     * false and status true. It relies on balanceResponse being set, which holds because only
     * onGetData calls it, and onGetData assigns the field first.
     */
    private void openPrintScreen() {
        Logger.logDebug(this, "doPrintWhenSuccess ", "KahrobaActivity");
        Bundle bundle = new Bundle();

        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_MANDE);
        bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, balanceResponse);
        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
        bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, balanceResponse.getTrack2());
        // 2 means a PIN block was entered and 1 means none was.
        bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, pinBlock != null ? 2 : 1);
        Navigator.openResult(this, bundle);
    }


    /**
     * Starts a 30-second countdown with one-second ticks, unless one is already running.
     */
    private void startCountdown() {
        if (!timerRunning) {
            countDownTimer = new CountDownTimer(30000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Every tick forces the NFC box visible. The scroll to the bottom is posted
                    // only on the first tick of each countdown.
                    nfcBox.setVisibility(View.VISIBLE);
                    updateTimerVisibility();
                    if (!scrolledToBottom) {
                        scrollView.post(this::scrollToBottom);
                        scrolledToBottom = true;
                    }

                    // Whole seconds are truncated. For example, 29400 ms left shows 29, converted
                    // to Persian digits and followed by the seconds label.
                    long seconds = (millisUntilFinished / 1000);
                    timerText.setText(FormatUtils.toPersianDigits(seconds + "") + " " + getString(R.string.second));
                }

                private void scrollToBottom() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }

                // At the end, both flags are cleared before updateTimerVisibility, so the box is
                // hidden and a new start is allowed.
                public void onFinish() {
                    scrolledToBottom = false;
                    timerRunning = false;
                    updateTimerVisibility();
                }
            }.start();
            // Set right after start(). startTransaction reads this flag to refuse a second start
            // while the reader waits.
            timerRunning = true;
        }
    }

    /**
     * Shows the box while running. Otherwise it cancels any timer and hides the box. Callers that
     * want to stop the countdown clear timerRunning first, as onStatus does.
     */
    private void updateTimerVisibility() {
        if (timerRunning) {
            nfcBox.setVisibility(View.VISIBLE);
        } else {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            nfcBox.setVisibility(View.GONE);
        }
    }

    private void initToolbar() {
        // mToolbar comes from the base activity. The back button is wired there as well.
        mToolbar = findViewById(R.id.toolbar);
        setToolbarIcon(mToolbar, R.drawable.credit_card);
        setToolBarTitle(getString(R.string.main_menu_mande));
        initBackButton(mToolbar);
    }

    /**
     * Plays a double beep when the customer bill print setting equals 2, and the other sound for
     * any other value.
     */
    private void playSuccessfulVoice() {
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 2) {
            SoundPlayer.play(Application.getAppContext(), R.raw.beep_double);
        } else {
            SoundPlayer.play(Application.getAppContext(), R.raw.s);
        }
    }

    private void playUnSuccessfulVoice() {
        SoundPlayer.play(Application.getAppContext(), R.raw.beep);
    }

    /**
     * Public click entry that behaves the same as the Enter key.
     */
    public void OnConfirm(View view) {
        startTransaction();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events never reach super here. Back leaves the screen, Enter starts a read, and
        // all of them return false. Other actions, such as key down, go to the base class.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Navigator.goBack(this);
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                startTransaction();
            } else {
                return false;
            }
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Begins a contactless read from user input. A second call while the countdown runs is
     * ignored.
     */
    public void startTransaction() {
        // prevent double start (e.g., repeated Enter)
        if (timerRunning) {
            return;
        }

        // The base activity's inactivity timeout is reset before the read starts.
        resetTimeout();
        hideKeyBoard();

        try {
            Bundle bundle = new Bundle();
            bundle.putInt("transType", transType);
            bundle.putLong("transAmount", 0);
            bundle.putLong("transAmountOther", 0);
            bundle.putBoolean("useUSAVisa", false);
            bundle.putBoolean("log", true);

            bundle.putBoolean("useCardReadSuccess", true);
            bundle.putBoolean("useSelectKernel", true);
            bundle.putBoolean("useDelayPIN", false);

            if (useFallback) {
                bundle.putInt("transMode", 0x04);     //MAGSTRIPE
                bundle.putBoolean("transFallback", true);
            } else {
                // Without fallback, only the contactless bit 0x02 is requested and VAS is off,
                // whatever TransactionConfig says.
                bundle.putInt("transMode", 0x02);
                bundle.putBoolean("appleVas", false);
            }

            bundle.putBoolean("useFilter", true);

            try {
                // The parsed text is the constant "0", so delay is 0 and both special flags end up
                // false.
                int delay = Integer.parseInt("0");
                if (delay > 0) {
                    bundle.putBoolean("specialContact", true);
                    bundle.putBoolean("specialMagstripe", true);
                    bundle.putInt("specialContactTime", delay);
                    bundle.putInt("specialMagstripeTime", delay);
                } else {
                    bundle.putBoolean("specialContact", false);
                    bundle.putBoolean("specialMagstripe", false);
                }
            } catch (NumberFormatException e) {
                bundle.putBoolean("specialContact", false);
                bundle.putBoolean("specialMagstripe", false);
            }

            bundle.putBoolean("transFallback", true);

            transRequest = new TransactionRequest();

            transRequest.setTransType(transType);
            transRequest.setAmount(0);
            transRequest.setAmountOther(0);
            transRequest.setStatus(-999);

            // Only an accepted start launches the countdown. From then on, timerRunning blocks
            // further starts until the countdown ends or a path in onStatus clears it.
            int result = emvKernel.startListenedTransaction(bundle, emvListener);
            useFallback = false;
            if (255 == result) {
                Toast.makeText(this, "startTransaction exception error", Toast.LENGTH_LONG).show();
            } else if (result == -30) {
                Toast.makeText(this, "startTransaction encrypt error", Toast.LENGTH_LONG).show();
            } else {
                startCountdown();
                return;
            }

            scheduleTransEndLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before anything else, because startCountdown and updateTimerVisibility
        // use nfcBox, timerText and scrollView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_kahroba);
        scrollView = findViewById(R.id.scroll_view);
        nfcBox = findViewById(R.id.nfc_box);
        timerText = findViewById(R.id.timer_txt);
        passwordField = findViewById(R.id.et_pass);
        transType = -1;
        // The kernel client is shared, and emvListener is the one callback object passed on every
        // start and restart.
        emvKernel = PosEmvCoreClient.getInstance();
        transRequest = new TransactionRequest();
        emvListener = new EmvCoreCallback();
        passwordField.setOnClickListener(this::onEnterClicked);
        initToolbar();
        // Configs are loaded before the user can start a read, so the kernel has its parameters
        // for the first transaction.
        loadTerminalConfigs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so no tick touches views after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onGetData(Transaction response) {
        Logger.logDebug(this, "purchase onGetData", "KahrobaActivity");
        ProgressDialogManager.getInstance().dismiss();

        balanceResponse = response;
        if (balanceResponse.getResponseCode().equalsIgnoreCase("00")) {
            long transCount = AppPreferences.getInstance().getTransactionCount();
            AppPreferences.getInstance().setTransactionCount(transCount + 1);
            playSuccessfulVoice();
        } else {
            playUnSuccessfulVoice();
        }
        openPrintScreen();
    }

    @Override
    public void onGetError(Exception ex, String errorMsg) {
        Logger.logDebug(this, "balance onGetError " + errorMsg, "KahrobaBalanceActivity");

        SoundPlayer.play(Application.getAppContext(), R.raw.beep);
        if (!isFinishing() && !isDestroyed()) {
            runOnUiThread(this::showBalanceError);
        }
    }

    /**
     * Kernel listener. Most callbacks hand their work to the main executor before touching views
     * or shared fields. onResult does its work on the IO executor, and onProgress and the timeout
     * branch of onStatus rely on runOnUiThread inside the methods they call.
     */
    public class EmvCoreCallback extends PosEmvCoreListener.Stub {
        private String tag = "PosEmvCoreListener";

        /**
         * Treated as the kernel's request for a PIN: it goes straight to startPinEntry, and the
         * bundle is not read.
         */
        @Override
        public void onProgress(Bundle amount) {
            Logger.logError(tag, "onRequestInputPin");
            startPinEntry();
        }

        /**
         * Receives the candidate applications as hex TLV strings. On the main executor, it logs
         * tags 4F, 50, 9F12 and 87 of each when they are non-empty, then shows the raw strings in
         * a single-choice dialog. The chosen index goes back to the kernel through setTimeout, as
         * on the purchase screen, and it matches appList order because apps is built from the
         * same list.
         */
        @Override
        public void onCardDetected(List<String> appList, boolean forceOnline) {
            Logger.logError(tag, "onSelectApplication:" + appList.toString());

            Executor executor = ExecutorProvider.getInstance().getMainExecutor();
            executor.execute(() -> {
                String[] apps = appList.toArray(new String[0]);
                for (String app : appList) {
                    TlvNodeList appNodeList = new TlvParser().parse(HexUtils.hexToBytes(app));
                    TlvEntry aid = appNodeList.findFirst(new TlvTag("4F"));
                    TlvEntry label = appNodeList.findFirst(new TlvTag("50"));
                    TlvEntry preferredName = appNodeList.findFirst(new TlvTag("9F12"));
                    TlvEntry priority = appNodeList.findFirst(new TlvTag("87"));
                    if (aid != null && aid.getRawValue() != null && aid.getRawValue().length != 0) {
                        Logger.logInfo(tag, "aid:" + aid.getText());
                    }
                    if (label != null && label.getRawValue() != null && label.getRawValue().length != 0) {
                        Logger.logInfo(tag, "label:" + label.getText());
                    }
                    if (preferredName != null && preferredName.getRawValue() != null && preferredName.getRawValue().length != 0) {
                        Logger.logInfo(tag, "preferredName:" + preferredName.getText());
                    }
                    if (priority != null && priority.getRawValue() != null && priority.getRawValue().length != 0) {
                        Logger.logInfo(tag, "priority:" + priority.getText());
                    }
                }

                OptionDialog dialog = new OptionDialog(KahrobaBalanceActivity.this);
                dialog.showSingleChoiceDialog("Select Application", apps, index -> {
                    emvKernel.setTimeout(index);
                });
            });
        }

        @Override
        public void onComplete() {
            Logger.logError(tag, "onSecondTapCard");

            Executor mainExecutor = ExecutorProvider.getInstance().getMainExecutor();
            mainExecutor.execute(() -> {
            });
        }

        /**
         * Only type 0x04 is inspected; other types are just logged.
         */
        @Override
        public void onData(int type, Bundle data) {
            Logger.logError(tag, "onEmvProcess type:" + type);
            Executor mainExecutor = ExecutorProvider.getInstance().getMainExecutor();
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    if (type == 0x04) {
                        // only lengths are logged, track data is cardholder data
                        byte[] track1 = data.getByteArray("track1");
                        if (track1 != null) {
                            Logger.logInfo(tag, "track1 length " + track1.length);
                        }

                        byte[] track2 = data.getByteArray("track2");
                        if (track2 != null) {
                            Logger.logInfo(tag, "track2 length " + track2.length);
                        }

                        byte[] track3 = data.getByteArray("track3");
                        if (track3 != null) {
                            Logger.logInfo(tag, "track3 length " + track3.length);
                        }
                    }
                }
            });
        }

        /**
         * The received code is recorded as the kernel type on transRequest and nothing else
         * happens.
         */
        @Override
        public void onError(int errorCode) {
            Logger.logError(tag, "onKernelType type:" + errorCode);
            transRequest.setKernelType(errorCode);
        }

        //交易结束
        @Override
        public void onStatus(int status, Bundle transData) {
            // Final status of a read. Statuses -1 and -2 show the timeout message and log the end
            // without reading transData. The rest is handled on the main executor.
            Logger.logInfo(tag, "onTransactionResult " + status);
            if (status == -2 || status == -1) {
                showErrorMessage(getString(R.string.iap_timeout));
                scheduleTransEndLog();
                return;
            }

            Executor mainExecutor = ExecutorProvider.getInstance().getMainExecutor();
            mainExecutor.execute(() -> {
                // -40 and -31 are the defaults when a key is missing. Later checks against -40
                // therefore tell whether a VAS result was supplied at all.
                int appleResult = transData.getInt("appleResult", -40);
                int encryptResult = transData.getInt("encryptResult", -31);

                if (appleResult != -1) {
                    Logger.logInfo(tag, "VAS Result : " + appleResult);
                }

                if (encryptResult != -1) {
                    Logger.logInfo(tag, "Encrypt Result : " + encryptResult);
                }

                byte[] appleData = transData.getByteArray("appleData");
                if (appleData != null) {
                    Logger.logInfo(tag, "VAS Data : " + HexUtils.bytesToHex(appleData));
                }

                byte[] appleMerchant = transData.getByteArray("appleMerchant");
                if (appleMerchant != null) {
                    Logger.logInfo(tag, "VAS Merchant : " + HexUtils.bytesToHex(appleMerchant));
                }

                byte[] emvData = transData.getByteArray("emvData");
                if (emvData != null) {
                    Logger.logInfo(tag, "Trans Data : " + HexUtils.bytesToHex(emvData));
                }

                byte[] encryptData = transData.getByteArray("encryptData");
                if (encryptData != null) {
                    Logger.logInfo(tag, "Encrypt Data : " + HexUtils.bytesToHex(encryptData));
                }

                byte[] scriptResult = transData.getByteArray("scriptResult");
                if (scriptResult != null) {
                    Logger.logInfo(tag, "Script Result : " + HexUtils.bytesToHex(scriptResult));
                }


                // Rebuilds emvData by copying each top-level node into an encoder. Constructed
                // nodes are logged with their children between the >> and << lines.
                if (emvData != null) {
                    TlvEncoder encoder = new TlvEncoder();

                    TlvNodeList root = new TlvParser().parse(emvData);

                    for (TlvEntry field : root.getNodes()) {
                        encoder.appendNode(field);
                        if (field.isConstructed()) {
                            Logger.logInfo(tag, String.format("Tag : %1$-4s  >>", field.getTag().asText()));
                            for (TlvEntry e : field.getChildren()) {
                                Logger.logInfo(tag, String.format("Tag : %1$-4s", e.getTag().asText()) + " Value : " + e.getText());
                            }
                            Logger.logInfo(tag, String.format("Tag : %1$-4s  <<", field.getTag().asText()));
                        } else {
                            Logger.logInfo(tag, String.format("Tag : %1$-4s", field.getTag().asText()) + " Value : " + field.getText());
                        }

                    }

                    // Built from the kernel nodes only, before any encrypted nodes are appended,
                    // so emvTags never contains those.
                    emvTags = new Field55Data(root);

                    // Encrypted nodes are appended only when encryptResult is 0 and data is
                    // present. emvData then holds the kernel nodes followed by the encrypted ones.
                    if (encryptResult == 0x00 && encryptData != null) {
                        TlvNodeList temp = new TlvParser().parse(encryptData);
                        for (TlvEntry field : temp.getNodes()) {
                            encoder.appendNode(field);
                            Logger.logInfo(tag, String.format("Tag : %1$-4s", field.getTag().asText()) + " Value : " + field.getText());
                        }
                    }

                    emvData = encoder.toBytes();
                }

                // Routes the status. -43, -42, -13 and -6 restart in the same mode. -9 and -4 set
                // fallback, so the restart is magstripe only. -5 and -3 stop the countdown and
                // show a failure. Any other value is treated as a completed read.
                switch (status) {
                    case -43:
                    case -42:
                    case -13:
                        restartTransaction();
                        break;
                    case -9:
                        useFallback = true;
                        restartTransaction();
                        break;
                    case -6:
                        restartTransaction();
                        break;
                    case -5:
                    case -3:
                        timerRunning = false;
                        updateTimerVisibility();
                        showErrorMessage(getString(R.string.command_fail_error));
                        break;
                    case -4: {
                        useFallback = true;
                        restartTransaction();

                        // After the fallback restart, this opens the contact reader, resets it and
                        // logs one of two texts depending on whether reset returned 0. The finally
                        // block closes the reader even if reset throws. The outcome is only
                        // logged.
                        IccCardReader iccCardReader = PosCardReaderManager.getInstance(KahrobaBalanceActivity.this).getIccCardReader();
                        try {
                            iccCardReader.open();
                            if (iccCardReader.reset() != 0x0000) {
                                Logger.logError(tag, "EMVFALLBACK");
                            } else {
                                Logger.logError(tag, "GAV !9000");
                            }
                        } finally {
                            iccCardReader.close();
                        }
                        break;
                    }
                    default:
                        // VAS data is packed only when a result other than the missing-key default
                        // arrived: nodes from appleData, then nodes from appleMerchant.
                        if (appleResult != -40) {
                            TlvEncoder encoder = new TlvEncoder();

                            if (appleData != null) {
                                TlvNodeList root = new TlvParser().parse(appleData);
                                for (TlvEntry field : root.getNodes()) {
                                    encoder.appendNode(field);
                                }
                            }

                            if (appleMerchant != null) {
                                TlvNodeList root = new TlvParser().parse(appleMerchant);
                                for (TlvEntry field : root.getNodes()) {
                                    encoder.appendNode(field);
                                }
                            }

                            transRequest.setVasResult(appleResult);
                            transRequest.setVasData(encoder.toBytes());
                        }

                        transRequest.setTransData(emvData);
                        transRequest.setStatus(status);

                        // With emvData present, a successful decode and a non-empty track2 reset
                        // the timeout, stop the countdown, hide the box and open PIN entry;
                        // otherwise the countdown stops and a failure is shown. When emvData is
                        // null, none of this runs and the countdown continues.
                        if (emvData != null) {
                            TlvParser decoder = new TlvParser();

                            if (decoder.parse(emvData) == null || track2 == null || track2.isEmpty()) {
                                timerRunning = false;
                                updateTimerVisibility();
                                showErrorMessage(getString(R.string.command_fail_error));
                            } else {
                                resetTimeout();
                                scrolledToBottom = false;
                                timerRunning = false;
                                updateTimerVisibility();
                                startPinEntry();
                            }
                        }
                        break;
                }
            });
        }

        /**
         * Handles the kernel's online-processing request. On the IO executor it logs the VAS and
         * encryption results, reads 9F27, 9F10 and 9F34 from the kernel for logging, and logs the
         * DC flags. It then rebuilds and stores emvData and any VAS data, and finally calls
         * startSession with an empty bundle.
         */
        @Override
        public void onResult(Bundle data) {
            Logger.logError(tag, "onRequestOnlineProcess");

            Executor mainExecutor = ExecutorProvider.getInstance().getMainExecutor();
            mainExecutor.execute(() -> { /*UI_Thread*/
            });

            Executor ioExecutor = ExecutorProvider.getInstance().getIoExecutor();
            ioExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();

                    int appleResult = data.getInt("appleResult", -40);
                    int encryptResult = data.getInt("encryptResult", -31);

                    if (appleResult != -1) {
                        Logger.logInfo(tag, "VAS Result : " + appleResult);
                    }

                    if (encryptResult != -1) {
                        Logger.logInfo(tag, "Encrypt Result : " + encryptResult);
                    }

                    byte[] kernelData = emvKernel.getDataBlock(new String[]{"9F27", "9F10", "9F34"});
                    if (kernelData != null) {
                        Logger.logInfo(tag, "GetKernel " + HexUtils.bytesToHex(kernelData));
                    }

                    byte[] appleData = data.getByteArray("appleData");
                    if (appleData != null) {
                        Logger.logInfo(tag, "VAS Data : " + HexUtils.bytesToHex(appleData));
                    }

                    byte[] appleMerchant = data.getByteArray("appleMerchant");
                    if (appleMerchant != null) {
                        Logger.logInfo(tag, "VAS Merchant : " + HexUtils.bytesToHex(appleMerchant));
                    }

                    byte[] emvData = data.getByteArray("emvData");
                    if (emvData != null) {
                        Logger.logInfo(tag, "Trans Data : " + HexUtils.bytesToHex(emvData));

                        logCvmResult(emvData);
                    }

                    byte[] encryptData = data.getByteArray("encryptData");
                    if (encryptData != null) {
                        Logger.logInfo(tag, "Encrypt Data : " + HexUtils.bytesToHex(encryptData));
                    }

                    TlvTagFilter.filterByTags(emvData);


                    // Each top-level node is copied into a new encoder, so the stored transaction
                    // data is a re-encoding of the parsed nodes.
                    if (emvData != null) {
                        TlvEncoder encoder = new TlvEncoder();
                        TlvNodeList root = new TlvParser().parse(emvData);

                        for (TlvEntry field : root.getNodes()) {
                            encoder.appendNode(field);
                        }

                        // Unlike onStatus, encrypted nodes are not added here; only the DF34 value
                        // is logged.
                        if (encryptResult == 0x00 && encryptData != null) {
                            TlvNodeList temp = new TlvParser().parse(encryptData);

                            for (TlvEntry field : temp.getNodes()) {
                                if (field.getTag().equals(new TlvTag("DF34"))) {
                                    Logger.logError(tag, "DF34:" + field.getHexValue());
                                }
                            }
                        }

                        emvData = encoder.toBytes();
                    }

                    transRequest.setTransData(emvData);

                    // Same packing as in onStatus: it runs only when the VAS result is not the -40
                    // default, with appleData nodes first, then appleMerchant nodes.
                    if (appleResult != -40) {
                        TlvEncoder encoder = new TlvEncoder();
                        if (appleData != null) {
                            TlvNodeList root = new TlvParser().parse(appleData);
                            for (TlvEntry field : root.getNodes()) {
                                encoder.appendNode(field);
                            }
                        }

                        if (appleMerchant != null) {
                            TlvNodeList root = new TlvParser().parse(appleMerchant);
                            for (TlvEntry field : root.getNodes()) {
                                encoder.appendNode(field);
                            }
                        }

                        transRequest.setVasResult(appleResult);
                        transRequest.setVasData(encoder.toBytes());
                    }

                    emvKernel.startSession(bundle);
                }
            });
        }

        @Override
        public void onEvent(int event, Bundle data) {
            // Answers kernel requests by filling one reply bundle and sending it with stopSession
            // at the end. Events 64, 48 and 32, and event 49 when it offers applications, return
            // early and skip that shared reply.
            Logger.logError(tag, "onConfirmCardInfo mode:" + event);

            Bundle bundle = new Bundle();
            switch (event) {
                case 1:
                    // Event 1 is answered with these fixed amount strings.
                    bundle.putString("amount", "0");
                    bundle.putString("amountOther", "0");
                    break;
                case 0:
                case 2:
                    bundle.putBoolean("confirm", true);
                    break;
                case 17:
                    // Card data event. The reply is an empty tlv, and the data is mined for the
                    // PAN ending, the track-2 text and the tag set.
                    byte[] cardData = data.getByteArray("data");
                    bundle.putByteArray("tlv", new byte[]{});

                    TlvNodeList root = new TlvParser().parse(cardData);
                    for (TlvEntry field : root.getNodes()) {
                        Logger.logInfo(tag, String.format("%1$-4s", field.getTag().asText()));
                        switch (field.getTag().asText()) {
                            case "9F25":  //Last four character of PAN
                                last4Pan = field.getText().trim();
                                break;
                            case "57":    // Track 2 Equivalent Data
                                // Every F is dropped and every D becomes '='. For example,
                                // "1234567890123456D2512101F" gives "1234567890123456=2512101",
                                // whose part before '=' is the PAN used for PIN entry.
                                track2 = field.getText().replace(
                                        "F", ""
                                ).replace(
                                        "D", "="
                                ).trim();
                                break;
                            default:
                                break;
                        }
                    }

                    // Every node of this card data becomes the tag set sent with the balance
                    // request, until onStatus replaces it.
                    emvTags = new Field55Data(root);
                    break;

                case 18:
                    bundle.putByteArray("tlv", new byte[]{});
                    break;
                case 19:
                    bundle.putByteArray("tlv", new byte[]{});
                    break;
                case 64:
                    Logger.logError(tag, "CMD_CARD_READ_SUCCESS");
                    return;
                case 49:
                    Logger.logError(tag, "CMD_GPO_BEFORE");

                    // A fixed TLV is sent to the kernel first. DF40 is then read back only for
                    // logging.
                    emvKernel.sendData(HexUtils.hexToBytes("DF3A050040000000"));

                    byte[] kernelData = emvKernel.getDataBlock(new String[]{"DF40"});
                    if (kernelData != null) {
                        Logger.logInfo(tag, "GetKernel2:" + HexUtils.bytesToHex(kernelData));
                    }

                    List<String> appList = new ArrayList<String>();

                    byte[] gpoData = data.getByteArray("data");
                    TlvNodeList gpoNodes = new TlvParser().parse(gpoData);

                    // The first DF20 node's value is split into two-byte entries shown as four hex
                    // characters. For example, bytes 01 02 A0 0B give "0102" and "A00B". Each step
                    // reads two bytes, so an even-length value is expected.
                    for (TlvEntry taf : gpoNodes.getNodes()) {
                        if (taf.getTag().asText().equalsIgnoreCase("DF20")) {
                            byte[] value = taf.getRawValue();

                            for (int i = 0; i < value.length; i += 2) {
                                String app = String.format("%02X%02X", value[i], value[i + 1]);
                                appList.add(app);
                            }
                            break;
                        }
                    }

                    // 弹窗选择应用
                    if (!appList.isEmpty()) {
                        // The chosen index is sent as a DF20 integer and followed by stopSession
                        // inside the dialog callback. The return keeps the shared stopSession
                        // below from answering before the user picks.
                        OptionDialog dialog = new OptionDialog(KahrobaBalanceActivity.this);
                        dialog.showSingleChoiceDialog("Select Application", appList.toArray(new String[0]), index -> {
                            TlvEncoder encoder = new TlvEncoder();
                            encoder.appendInt(new TlvTag("DF20"), index);
                            emvKernel.sendData(encoder.toBytes());

                            Bundle selectBundle = new Bundle();
                            selectBundle.putByteArray("tlv", new byte[]{});
                            emvKernel.stopSession(selectBundle);
                        });

                        return;
                    }
                    // With no DF20 entries, the event gets the plain empty-tlv reply.
                    bundle.putByteArray("tlv", new byte[]{});
                    break;


                // For each DF01 entry, one byte is appended: 20 for the first, 10 for the second
                // and 50 for the rest. For example, three entries give "201050", sent as DF40
                // through sendData. The return skips stopSession for this event.
                case 48:
                    byte[] appListData = data.getByteArray("data");

                    List<TlvEntry> appListDF01 = new TlvParser().parse(appListData).findAll(new TlvTag("DF01"));

                    String[] applicationList = new String[appListDF01.size()];
                    for (int i = 0; i < appListDF01.size(); i++) {
                        applicationList[i] = appListDF01.get(i).getText();
                    }

                    StringBuilder afTafValue = new StringBuilder();
                    for (int i = 0; i < applicationList.length; i++) {

                        TlvNodeList appNodeList = new TlvParser().parse(HexUtils.hexToBytes(applicationList[i]));
                        TlvEntry aid = appNodeList.findFirst(new TlvTag("4F"));
                        TlvEntry label = appNodeList.findFirst(new TlvTag("50"));
                        TlvEntry preferredName = appNodeList.findFirst(new TlvTag("9F12"));
                        TlvEntry priority = appNodeList.findFirst(new TlvTag("87"));

                        switch (i) {
                            case 0:
                                afTafValue.append("20");
                                break;
                            case 1:
                                afTafValue.append("10");
                                break;
                            default:
                                afTafValue.append("50");
                                break;
                        }
                    }

                    TlvEncoder df40Encoder = new TlvEncoder();
                    df40Encoder.appendValue(new TlvTag("DF40"), HexUtils.hexToBytes(afTafValue.toString()));
                    emvKernel.sendData(df40Encoder.toBytes());
                    return;
                case 32:
                    // Parameter data goes to TerminalDataLoader, and no stopSession reply is sent.
                    byte[] paramData = data.getByteArray("data");
                    TerminalDataLoader.loadData(paramData);
                    return;
                default:
                    // Any other event gets an empty tlv reply.
                    bundle.putByteArray("tlv", new byte[]{});
                    break;
            }

            // Sends the reply for every case that breaks out of the switch.
            emvKernel.stopSession(bundle);
        }

    }

}
