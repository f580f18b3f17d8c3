/*
 * Runs a contactless card purchase: the user types an amount, the EMV kernel client reads the card
 * through the nested listener, and the collected track 2, field 55 data, card value and optional
 * PIN go online through PurchaseSession. The activity is its own TransactionCallback, so the host
 * reply lands in onGetData or onGetError. These set the persisted reversal, advice and print flags
 * and then choose one path: advice then receipt, a PIN inquiry followed by a resend, or a
 * reversal. Advice and reversal replies come back through two callback fields and end in printing
 * and navigation to the result screen or the main menu. Fields such as track2, pin, DATA_C,
 * pnaResponse and the receipt types are filled by earlier steps and read by later ones, so the
 * card must be read before sendOnlineRequest, and the purchase reply must arrive before any print
 * or reversal step.
 */
package ir.co.meldavo.pos.view.kahroba;

import app.bankcard.CardUtils;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.billing.PrintSettings;
import callback.TransactionCallback;
import app.device.PinController;
import dialog.DialogFactory;
import transaction.TransactionRequest;
import app.emv.kernel.PosEmvCoreClient;
import app.emv.kernel.PosEmvCoreListener;
import app.emv.tlv.Field55Data;
import app.emv.tlv.HexUtils;
import app.emv.tlv.TlvEncoder;
import app.emv.tlv.TlvEntry;
import app.emv.tlv.TlvNodeList;
import app.emv.tlv.TlvParser;
import app.emv.tlv.TlvTag;
import app.emv.tlv.TlvTagFilter;
import app.emv.tlv.TransactionConfig;
import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;
import app.handshake.AdviceRequest;
import app.handshake.PurchaseSession;
import app.handshake.ReversalClient;
import logging.Logger;
import navigation.Navigator;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.snackbar.SnackbarFactory;
import sound.SoundPlayer;
import config.TerminalConfigurator;
import terminal.TerminalDataLoader;
import app.transactions.TransactionQueries;
import app.ui.ProgressDialogManager;
import app.util.CounterUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cardreader.IccCardReader;
import cardreader.PosCardReaderManager;

import device.info.ExecutorProvider;

import dialog.OptionDialog;

import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class KahrobaPurchaseActivity extends AMainTimeoutActivity implements TransactionCallback {

    /**
     * Holds the process type most recently reported through the listener's onData callback,
     * written on the main executor.
     */
    private int emvProcessType;
    /**
     * Record handed to the kernel for the current attempt; it is replaced on each start with
     * status -999 and later filled by the listener with the kernel type, transaction data, VAS
     * result and the status code from onStatus.
     */
    private TransactionRequest transaction;

    /**
     * Transaction type placed in every start bundle and record; onCreate sets it to -1 and nothing
     * else in this class changes it.
     */
    private int transType;
    private RelativeLayout nfcBox;
    /**
     * When true, the next start asks the kernel for transMode 4 instead of the normal mode.
     * onStatus raises it for results -9 and -4, and each start clears it right after the kernel
     * call, so it lasts for exactly one attempt.
     */
    private boolean fallbackMode;
    private EmvCoreListener emvListener;

    /**
     * Field 55 data passed to PurchaseSession. It is built from the card's TLV list in onEvent and
     * rebuilt from the final emvData in onStatus, so the later build is the one sent.
     */
    private Field55Data DATA_C;

    private PosEmvCoreClient emvCore;

    private CountDownTimer countDownTimer;
    private Button confirmButton;
    private TextView timerText;
    private ScrollView scrollView;

    private EditText amountInput;

    private Dialog dialog;
    /**
     * PIN from the inquiry pad. It is null for the first online attempt, and its presence selects
     * PIN mode 2 instead of 1 in every result bundle and print call.
     */
    private String pin;
    /**
     * Track 2 taken from tag 57 with 'F' removed and 'D' turned into '='. sendOnlineRequest and
     * startInquiryFlow take the PAN as the text before the first '='.
     */
    private String track2;
    /**
     * Last purchase reply from the host; the advice, print and reversal steps read it after
     * onGetData stores it.
     */
    private Transaction pnaResponse;
    private String amountText = "";
    /**
     * Trimmed value of tag 9F25 sent with the purchase; stays empty when the card data carries no
     * such tag.
     */
    private String cardIdentifier = "";
    /**
     * True while the 30 second card wait runs; startPurchase returns at once while it is set, so a
     * second transaction cannot start over the first.
     */
    private boolean timerRunning = false;
    /**
     * Lets the scroll view jump to the bottom only on the first tick of each wait; error paths and
     * the timer's finish reset it.
     */
    private boolean scrollDone = false;
    private Handler postDelayHandler;
    /**
     * Receipt settings start as the optional-print and no-print codes and are replaced by
     * checkReceiptTypes when a reply with code 00 arrives.
     */
    private String firstReceiptType = PrintSettings.getOptionalPrintCode();
    private String secondReceiptType = PrintSettings.getNoPrintCode();
    private PinController pinController;

    /**
     * PIN pad callback for the inquiry flow. A null PIN stops here without a second online
     * request; any other value is stored and the purchase is resent with it.
     */
    private void onPinEntered(String pin) {
        this.pin = pin;
        if (pin != null) {
            sendOnlineRequest();
        }
    }

    /**
     * Opens the PIN pad for the given PAN with the current amount; the result comes back through
     * onPinEntered.
     */
    private void startInquiry(String pan) {
        pinController.requestPin(
                pan,
                this::onPinEntered,
                getAmount()
        );
    }

    /**
     * Retry button of the check-printer dialog. It schedules the 90 second return to the main
     * menu, then runs the receipt decision again, which prints once more when the first receipt
     * type calls for printing.
     */
    private void onRetryClick(View v) {
        postDelay();
        doPrintWhenSuccess();
    }

    /**
     * Skips the dismiss once the activity is finishing, so a late network callback does not touch
     * a dialog of a closing window.
     */
    private void dismissProgress() {
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().dismiss();
        }
    }

    private void showReversalProgress() {
        if (!isFinishing()) {
            ProgressDialogManager.getInstance().show(
                    this,
                    getString(R.string.reversal_transaction_message),
                    false
            );
        }
    }

    private void onConnectRetryClick(View v) {
        dialog.dismiss();
        Navigator.navigateHome(this, null);
    }

    /**
     * Shown when the host cannot be reached; its only button closes the dialog and goes home, like
     * the no-response dialog below.
     */
    private void showConnectError() {
        dialog = DialogFactory.createConfirmTextDialog(
                this,
                getString(R.string.not_connect_to_server),
                -1,
                getString(R.string.confirm),
                this::onConnectRetryClick,
                false
        );
        dialog.show();
    }

    private void onNoResponseRetryClick(View v) {
        dialog.dismiss();
        Navigator.navigateHome(this, null);
    }

    private void showNoResponseDialog() {
        dialog = DialogFactory.createConfirmTextDialog(
                this,
                getString(R.string.not_response_from_server),
                -1,
                getString(R.string.confirm),
                this::onNoResponseRetryClick,
                false
        );
        dialog.show();
    }

    private void returnToMainMenu() {
        Navigator.navigateToMainMenu(this);
    }

    private void showPurchaseProgress() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.purchase_transaction_message), false);
    }

    private void dismissErrorDialog(View view) {
        dialog.dismiss();
    }

    /**
     * The dialog is kept in the shared dialog field so checkDialogState can close it before
     * another one replaces it.
     */
    private void showErrorDialog(String message) {
        dialog = DialogFactory.createIconConfirmDialog(
                this,
                message,
                -1,
                this::dismissErrorDialog,
                true
        );
        dialog.show();
    }

    /**
     * Confirm button of the reversal-not-printed dialog: opens the result screen as a reversal.
     * Track 2 comes from the stored purchase reply, and the PIN mode is 2 when a PIN was entered,
     * 1 otherwise.
     */
    private void onReversalRetryClick(View v) {
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaResponse.getTrack2());
        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        int transactionMode = (pin != null) ? 2 : 1;
        bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, transactionMode);
        Navigator.navigateToResult(this, bundle);
    }

    /**
     * Logs the end of the transaction 300 ms later on the main looper. It runs after a rejected
     * kernel start and after a kernel timeout reported by onStatus.
     */
    private void scheduleTransactionEndLog() {
        int endDelay = 300;
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Logger.logTransactionEnd(this, "KahrobaActivity onTransEnd");
            }
        }, endDelay);
    }

    /**
     * Restarts the kernel after a retry or fallback result from onStatus. Unlike startPurchase, it
     * takes the enabled interfaces and the special timeout from TransactionConfig, copies the
     * amount into transAmountOther, and does not start the on-screen timer.
     */
    @SuppressLint("DefaultLocale")
    private void startTransaction() {
        // The amount parse sits outside the try, so a field that does not parse as a long throws
        // out of this method rather than reaching the catch below.
        long transAmount = Long.parseLong(getAmount());

        transaction = null;
        try {
            Bundle bundle = new Bundle();

            /**
             * 交易类型
             **/
            bundle.putInt("transType", transType);

            bundle.putLong("transAmount", transAmount);
            bundle.putLong("transAmountOther", transAmount);
            bundle.putBoolean("useUSAVisa", false);

            /**
             * 是否保存往来数据data
             **/
            bundle.putBoolean("log", true);

            /**
             * 读卡成功
             **/
            bundle.putBoolean("useCardReadSuccess", true);

            /** 交易时是否需要选择kernel **/
            bundle.putBoolean("useSelectKernel", true);

            /** 延时PIN **/
            bundle.putBoolean("useDelayPIN", false);

            // Fallback forces transMode 4 alone. For example, after result -9 the restart asks for
            // 4 even if contact and contactless are both enabled.
            if (fallbackMode) {
                bundle.putInt("transMode", 4);
                bundle.putBoolean("transFallback", true);
            } else {
                // transMode is a bit set built from the configured interfaces: contact adds 1,
                // contactless 2 and magstripe 4. With contact and contactless enabled the value is
                // 3.
                int isTransMode = 0;
                if (TransactionConfig.isSupportContact()) {
                    isTransMode |= 1;
                }

                if (TransactionConfig.isSupportContactless()) {
                    isTransMode |= 2;
                }

                if (TransactionConfig.isSupportMagstripe()) {
                    isTransMode |= 4;
                }
                bundle.putInt("transMode", isTransMode);

                if (TransactionConfig.isSupportApple()) {
                    bundle.putBoolean("appleVas", true);
                } else {
                    bundle.putBoolean("appleVas", false);
                }
            }

            bundle.putBoolean("useFilter", true);

            // A delay that parses to a positive number turns on both special modes with that value
            // as their time. Zero, a negative value or text that does not parse turns them off.
            try {
                String NFCTransactionDelay = TransactionConfig.getNfcTransactionDelay();

                int useTimeout = Integer.parseInt(NFCTransactionDelay);

                if (useTimeout > 0) {
                    /** 特殊接触IC卡 **/
                    bundle.putBoolean("specialContact", true);
                    /** 是否是特殊刷卡 **/
                    bundle.putBoolean("specialMagstripe", true);
                    /** 特殊接触IC卡超时时间 **/
                    bundle.putInt("specialContactTime", useTimeout);
                    /** 特殊磁条卡超时时间 **/
                    bundle.putInt("specialMagstripeTime", useTimeout);
                } else {
                    /** 特殊接触IC卡 **/
                    bundle.putBoolean("specialContact", false);
                    /** 是否是特殊刷卡 **/
                    bundle.putBoolean("specialMagstripe", false);
                }
            } catch (NumberFormatException ignore) {
                /** 特殊接触IC卡 **/
                bundle.putBoolean("specialContact", false);
                /** 是否是特殊刷卡 **/
                bundle.putBoolean("specialMagstripe", false);
            }

            // Written again after the branches, so transFallback is true in every start bundle,
            // whatever fallbackMode was.
            bundle.putBoolean("transFallback", true);

            transaction = new TransactionRequest();
            transaction.setTransType(transType);
            transaction.setAmount(transAmount);
            transaction.setStatus(-999);

            // The kernel reports through emvListener. Codes 255 and -30 are rejected starts that
            // show a toast and log the end; every other code returns and leaves the transaction
            // running.
            int code = emvCore.startListenedTransaction(bundle, emvListener);
            // Cleared right after the call so a fallback request applies only to this attempt.
            fallbackMode = false;
            if (255 == code) {
                Toast.makeText(this, "startTransaction exception error", Toast.LENGTH_LONG).show();
            } else if (-30 == code) {
                Toast.makeText(this, "startTransaction encrypt error", Toast.LENGTH_LONG).show();
            } else {
                return;
            }

            scheduleTransactionEndLog();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hardware keys act on key-up only. Back goes to the main menu, Enter starts the purchase,
     * star appends "00" and pound or F9 append "000" to the amount; for example "12" becomes
     * "1200" or "12000".
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                    Navigator.navigateToMainMenu(this);
                    break;

                case KeyEvent.KEYCODE_ENTER:
                    startPurchase();
                    break;

                case KeyEvent.KEYCODE_STAR:
                    // setText runs the amount watcher, which formats the new value with separators
                    // again.
                    amountInput.setText(getAmount() + "00");
                    break;

                case KeyEvent.KEYCODE_POUND:
                case KeyEvent.KEYCODE_F9:
                    amountInput.setText(getAmount() + "000");
                    break;

                default:
                    break;
            }
            // Every key-up is consumed here and not passed to the superclass; only other actions
            // such as key-down reach super.dispatchKeyEvent.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Wires the views and the amount watcher, takes the shared kernel client, creates the listener
     * and loads all terminal configuration into the kernel before the user can start a purchase.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kahroba);
        scrollView = findViewById(R.id.scroll_view);
        amountInput = findViewById(R.id.et_amount);
        EditTextSetup.configure(amountInput, true, amountWatcher);
        nfcBox = findViewById(R.id.nfc_box);
        confirmButton = findViewById(R.id.confirm_btn);
        timerText = findViewById(R.id.timer_txt);

        amountInput.requestFocus();
        // -1 is the transaction type every start in this class sends to the kernel.
        transType = -1;
        emvCore = PosEmvCoreClient.getInstance();
        transaction = new TransactionRequest();
        emvListener = new EmvCoreListener();
        initToolbar();
        resetAllState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the card-wait timer so its ticks do not update views of a destroyed activity.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Purchase reply from PurchaseSession. The code 00 leads to advice and receipt; 76 drops the
     * stored row and starts a PIN inquiry that resends the purchase; other codes either reverse or
     * end, as CardUtils.isRetryResponse decides.
     */
    @Override
    public void onGetData(Transaction pnaMessage) {
        Logger.logFlow(this, "purchase onGetData", "KahrobaActivity");

        // Both reversal flags are raised before the code is looked at; each branch lowers them
        // only once it has decided that no reversal is owed.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        ProgressDialogManager.getInstance().dismiss();
        this.pnaResponse = pnaMessage;
        // On success the advice and print flags are set and the stored transaction row for the
        // last id is marked "S" with the reply's code, date, time and PAN before the advice is
        // sent.
        if (pnaMessage.getResponseCode().equalsIgnoreCase("00")) {
            PersistenceFlags.setAdviceNeeded(true);
            PersistenceFlags.setTransactionPrintNeeded(true);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            checkReceiptTypes(pnaMessage);
            TransactionQueries.applyRevAdvWithPaid(this, AppPreferences.getInstance().getLastTransactionId(), "S", pnaResponse.getResponseCode(),
                    pnaResponse.getDate(), pnaResponse.getTime(), pnaResponse.getPan());
            playSuccessfulVoice();

            doWhenSuccess();
        } else if (pnaResponse.getResponseCode().equalsIgnoreCase("76")) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            PersistenceFlags.setReversalNeeded(false);
            PersistenceFlags.setReversalPrintNeeded(false);
            PersistenceFlags.setAdviceNeeded(false);
            TransactionQueries.deleteByProcessCode(this, AppPreferences.getInstance().getLastTransactionId());
            startInquiryFlow();
        } else {
            // Other codes either go through a reversal or are recorded as final; in both cases the
            // failure sound plays first.
            boolean reversal = CardUtils.isRetryResponse(pnaResponse.getResponseCode());
            playUnSuccessfulVoice();
            if (reversal) {
                doWhenNotSuccessAndReversal();
            } else {
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                doWhenNotSuccessAndNotReversal();
            }
        }
    }


    /**
     * Network failure of the purchase. A response timeout or invalid message may mean the host
     * acted on the request, so the row is marked "R" with code "199" and a reversal is sent.
     * Connection failures and any other exception only show a dialog that returns home.
     */
    @Override
    public void onGetError(Exception exception, String message) {
        Logger.logFlow(this, "purchase onGetError " + message, "KahrobaActivity");
        // UI work is posted with runOnUiThread, so dialogs run on the main thread whichever thread
        // delivers this callback.
        runOnUiThread(() -> {
            dismissProgress();
        });
        SoundPlayer.playSoundEffect(Application.getAppContext(), R.raw.beep);

        if (exception instanceof ResponseTimeoutException || exception instanceof InvalidMessageException) {
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
            TransactionQueries.applyRevAdvWithPaid(this, AppPreferences.getInstance().getLastTransactionId(), "R", "199", null, null, null);
            runOnUiThread(() -> {
                showReversalProgress();
            });
            doReversal();
        } else {
            if (exception instanceof ConnectException || exception instanceof ConnectionException) {
                // Once the activity is finishing no dialog is shown; otherwise any open dialog is
                // closed first so the new one takes the shared field.
                if (isFinishing()) return;
                checkDialogState();
                runOnUiThread(() -> {
                    showConnectError();
                });
            } else {
                if (isFinishing()) return;
                checkDialogState();
                runOnUiThread(() -> {
                    showNoResponseDialog();
                });
            }
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the typed amount as plain digits: separators are removed and digits are converted
     * with FormatUtils.toEnglishDigits, so a field showing "12,000" yields "12000". An empty field
     * yields an empty string.
     */
    private String getAmount() {
        return FormatUtils.toEnglishDigits(amountInput.getText().toString().replaceAll(",", ""));
    }


    // Logs the cardholder verification flags carried in tag DC.
    public static void logCvmResult(byte[] data) {
        // Only the first DC tag in the data is read; nothing is logged when the tag is absent.
        TlvEntry dc=new TlvParser().parse(data).findFirst(new TlvTag("DC"));
        if (dc!=null){
            byte[] value=dc.getRawValue();
            boolean nocvm=true,signature=false,onlinePin=false,encipherPin=false,plaintextPin=false,cdcvm=false;
            // The flags come from the third byte of the value. For example, 0x50 sets onlinePin
            // (0x40) and plaintextPin (0x10) and makes nocvm false. A value shorter than three
            // bytes logs the defaults: nocvm true and all others false.
            if (value!=null&&value.length>=3){
                nocvm = value[2] == (byte) 0x00;
                signature = (value[2] & 0x80) == 0x80;
                onlinePin = (value[2] & 0x40) == 0x40;
                encipherPin = (value[2] & 0x20) == 0x20;
                plaintextPin = (value[2] & 0x10) == 0x10;
                cdcvm = (value[2] & 0x08) == 0x08;

            }

            Logger.logDebug("KahrobaActivity","nocvm:" + nocvm + " signature:" + signature + " onlinePin:" + onlinePin + " encipherPin:" + encipherPin + " plaintextPin:" + plaintextPin + " cdcvm:" + cdcvm);
        }
    }

    /**
     * Receives the kernel's callbacks for the running transaction. onEvent answers kernel requests
     * and ends each with stopSession unless it returns early; onStatus handles the final result.
     * Work that touches views or restarts the kernel is posted to the main executor, and onResult
     * works on the IO executor.
     */
    public class EmvCoreListener extends PosEmvCoreListener.Stub {

        private String logTag = "PosEmvCoreListener";

        /**
         * Builds a reply bundle for the kernel request cmd. Branches that do not return send it
         * through stopSession at the end; branches 49, 48, 32 and 64 return early and reply in
         * their own way, or not at all.
         */
        @Override
        public void onEvent(int cmd, Bundle bundle) {
            Logger.logDebug(logTag, "onConfirmCardInfo mode:" + cmd);

            Bundle newBundle = new Bundle();

            // For request 1 the reply carries the fixed strings "11" and "22" as amount and other
            // amount.
            if (cmd == 1) {
                newBundle.putString("amount", "11");
                newBundle.putString("amountOther", "22");
            } else if (cmd == 0 || cmd == 2) {
                newBundle.putBoolean("confirm", true);
            } else if (cmd == 17) {
                byte[] data = bundle.getByteArray("data");
                TlvParser parser = new TlvParser();
                TlvNodeList nodelist = parser.parse(data);
                for (TlvEntry node : nodelist.getNodes()) {
                    Logger.logInfo(logTag, String.format("%1$-4s", node.getTag().asText()));
                    switch (node.getTag().asText()) {
                        case "57":
                            String track = node.getValueText();
                            // Normalises track 2: for example, a value "1234D5678F" becomes
                            // "1234=5678", and the PAN taken later is "1234".
                            KahrobaPurchaseActivity.this.track2 = track.replace("F", "").replace("D", "=").trim();
                            break;
                        case "9F25":
                            KahrobaPurchaseActivity.this.cardIdentifier = node.getValueText().trim();
                            break;
                        case "9F1A":
                            String countryCode= node.getValueText().trim();
                            Logger.logEvent("9F1A", countryCode);
                            break;
                    }

                }
                DATA_C = new Field55Data(nodelist);
                newBundle.putByteArray("tlv", new byte[0]);
            } else if (cmd == 49) {
                Logger.logDebug(logTag, "CMD_GPO_BEFORE");
                emvCore.sendData(HexUtils.hexToBytes("DF3A050040000000"));

                byte[] data = emvCore.getDataBlock(new String[]{"DF40"});
                if (data != null) {
                    Logger.logInfo(logTag, "GetKernel2:" + HexUtils.bytesToHex(data));
                }

                // The DF20 value is read two bytes at a time, each pair as four hex digits; the
                // inner i++ steps over the second byte. For example, bytes 01 02 03 give only
                // "0102", and an odd last byte is dropped.
                List<String> list = new ArrayList<>();
                data = bundle.getByteArray("data");
                TlvParser parser = new TlvParser();
                TlvNodeList nodelist = parser.parse(data);
                for (TlvEntry node : nodelist.getNodes()) {
                    if (node.getTag().asText().equalsIgnoreCase("DF20")) {

                        data = node.getRawValue();
                        for (int i = 0; i + 1 < data.length; i++) {
                            list.add(String.format("%02X%02X", data[i], data[i + 1]));
                            i++;
                        }
                        break;
                    } else {
                        continue;
                    }
                }

                // With no pairs the kernel gets an empty reply at once. Otherwise the reply is
                // sent only after the user picks an entry, and the chosen index goes back under
                // tag DF20.
                if (list.isEmpty()) {
                    newBundle.putByteArray("tlv", new byte[0]);
                    emvCore.stopSession(newBundle);
                    return;
                } else {

                    OptionDialog aidOptionDialog = new OptionDialog(KahrobaPurchaseActivity.this);

                    aidOptionDialog.showSingleChoiceDialog("Select Application", list.toArray(new String[]{}), (arg0) -> {
                        TlvEncoder encoder = new TlvEncoder();
                        encoder.appendInt(new TlvTag("DF20"), arg0);

                        emvCore.sendData(encoder.toBytes());

                        newBundle.putByteArray("tlv", new byte[0]);
                        emvCore.stopSession(newBundle);
                    });
                    return;
                }
            } else if (cmd == 48) {
                byte[] data = bundle.getByteArray("data");
                TlvParser parser = new TlvParser();
                TlvNodeList nodelist = parser.parse(data);
                List<TlvEntry> list = nodelist.findAll(new TlvTag("DF01"));

                String[] aids = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    aids[i] = list.get(i).getValueText();
                }

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < aids.length; i++) {
                    TlvParser parsertlv = new TlvParser();

                    TlvNodeList nodelisttlv = parsertlv.parse(HexUtils.hexToBytes(aids[i]));
                    nodelisttlv.findFirst(new TlvTag("4F"));
                    nodelisttlv.findFirst(new TlvTag("50"));
                    nodelisttlv.findFirst(new TlvTag("9F12"));
                    nodelisttlv.findFirst(new TlvTag("87"));
                    switch (i) {
                        case 0:
                            sb.append("20");
                            break;
                        case 1:
                            sb.append("10");
                            break;
                        default:
                            sb.append("50");
                            break;
                    }

                }
                TlvEncoder encoder = new TlvEncoder();
                encoder.appendValue(new TlvTag("DF40"), HexUtils.hexToBytes(sb.toString()));
                emvCore.sendData(encoder.toBytes());
                return;
            } else if (cmd == 18) {
                newBundle.putByteArray("tlv", new byte[0]);
            } else if (cmd == 19) {
                newBundle.putByteArray("tlv", new byte[0]);
            } else if (cmd == 32) {
                // Request 32 hands the data to TerminalDataLoader and returns without a reply
                // bundle.
                byte[] data = bundle.getByteArray("data");
                TerminalDataLoader.loadData(data);
                return;
            } else if (cmd == 64) {
                Logger.logDebug(logTag, "CMD_CARD_READ_SUCCESS");
                return;
            } else {
                newBundle.putByteArray("tlv", new byte[0]);
            }

            // Ends the kernel request with the reply built above; for most codes that reply is
            // just an empty tlv.
            emvCore.stopSession(newBundle);
        }

        /**
         * Final result of a kernel attempt. -1 and -2 show the timeout message at once. Every
         * other code is handled on the main executor: listed codes restart the kernel, -5 and -3
         * show a failure, and any other code stores the data and, when track 2 was captured, sends
         * the purchase online.
         */
        @Override
        public void onStatus(int cmd, Bundle bundle) {

            Logger.logInfo(logTag, "onTransactionResult " + cmd);

            if (cmd == -2 || cmd == -1) {
                showErrorMessage(getString(R.string.iap_timeout));
                scheduleTransactionEndLog();
                return;
            }

            ExecutorProvider.getInstance().getMainExecutor().execute(() -> {
                // -40 and -31 are the values used when the bundle lacks the key, so appleResult !=
                // -40 below means a VAS result was present.
                int appleResult = bundle.getInt("appleResult", -40);
                int encryptResult = bundle.getInt("encryptResult", -31);
                if (appleResult != -1) {
                    Logger.logInfo(logTag, "VAS Result : " + appleResult);
                }
                if (encryptResult != -1) {
                    Logger.logInfo(logTag, "Encrypt Result : " + encryptResult);
                }

                byte[] appleData = bundle.getByteArray("appleData");
                if (appleData != null) {
                    Logger.logInfo(logTag, "VAS Data : " + HexUtils.bytesToHex(appleData));
                }
                byte[] appleMerchant = bundle.getByteArray("appleMerchant");
                if (appleMerchant != null) {
                    Logger.logInfo(logTag, "VAS Merchant : " + HexUtils.bytesToHex(appleMerchant));
                }
                byte[] emvData = bundle.getByteArray("emvData");
                if (emvData != null) {
                    Logger.logInfo(logTag, "Trans Data : " + HexUtils.bytesToHex(emvData));
                }
                byte[] encryptData = bundle.getByteArray("encryptData");
                if (encryptData != null) {
                    Logger.logInfo(logTag, "Encrypt Data : " + HexUtils.bytesToHex(encryptData));
                }
                byte[] scriptResult = bundle.getByteArray("scriptResult");
                if (scriptResult != null) {
                    Logger.logInfo(logTag, "Script Result : " + HexUtils.bytesToHex(scriptResult));
                }

                // Rebuilds emvData from its parsed nodes, logging each one and the children of
                // constructed ones, and rebuilds the field 55 data from the same list. When
                // encryptResult is 0, the nodes of encryptData are appended after the EMV nodes.
                if (emvData != null) {
                    TlvEncoder encoder = new TlvEncoder();
                    TlvNodeList nodelist = new TlvParser().parse(emvData);
                    for (TlvEntry node : nodelist.getNodes()) {
                        encoder.appendNode(node);
                        if (node.isConstructed()) {
                            Logger.logInfo(logTag, String.format("Tag : %1$-4s  >>", node.getTag().asText()));
                            for (TlvEntry child : node.getChildren()) {
                                Logger.logInfo(logTag, String.format("1Tag : %1$-4s", child.getTag().asText()) + " Value : " + child.getValueText());
                            }
                            Logger.logInfo(logTag, String.format("2Tag : %1$-4s  <<", node.getTag().asText()));
                        } else {
                            Logger.logInfo(logTag, String.format("3Tag : %1$-4s", node.getTag().asText()) + " Value : " + node.getValueText());
                        }
                    }
                    DATA_C = new Field55Data(nodelist);

                    if (encryptResult == 0 && encryptData != null) {
                        for (TlvEntry node : new TlvParser().parse(encryptData).getNodes()) {
                            encoder.appendNode(node);
                            Logger.logInfo(logTag, String.format("Tag : %1$-4s", node.getTag().asText()) + " Value : " + node.getValueText());
                        }
                    }
                    emvData = encoder.toBytes();
                }

                // These codes restart the kernel in normal mode through startTransaction, which
                // reads the interfaces from TransactionConfig rather than the contactless-only
                // mode of startPurchase.
                if (cmd == -43 || cmd == -42 || cmd == -13) {
                    startTransaction();
                } else if (cmd == -9) {
                    // -9 restarts in fallback mode, so the next start bundle asks for transMode 4.
                    fallbackMode = true;
                    startTransaction();
                } else if (cmd == -6) {
                    startTransaction();
                } else if (cmd == -5 || cmd == -3) {
                    timerRunning = false;
                    updateTimerUi();
                    showErrorMessage(getString(R.string.command_fail_error));
                } else if (cmd == -4) {
                    // -4 also restarts in fallback mode, then opens the ICC reader, resets it and
                    // logs by the reset result; the finally closes the reader even when open or
                    // reset throws.
                    fallbackMode = true;
                    startTransaction();
                    IccCardReader reader = PosCardReaderManager.getInstance(KahrobaPurchaseActivity.this).getIccCardReader();

                    try {
                        reader.open();
                        int ret;
                        ret = reader.reset();
                        if (ret != 0) {
                            Logger.logDebug(logTag, "EMVFALLBACK");
                        } else {
                            Logger.logDebug(logTag, "GAV !9000");
                        }
                    } finally {
                        reader.close();
                    }
                } else {
                    // VAS nodes from appleData and appleMerchant are merged into one TLV blob on
                    // the transaction record.
                    if (appleResult != -40) {
                        TlvEncoder encoder = new TlvEncoder();
                        if (appleData != null) {
                            for (TlvEntry node : new TlvParser().parse(appleData).getNodes()) encoder.appendNode(node);
                        }

                        if (appleMerchant != null) {
                            for (TlvEntry node : new TlvParser().parse(appleMerchant).getNodes()) encoder.appendNode(node);
                        }

                        transaction.setVasResult(appleResult);
                        transaction.setVasData(encoder.toBytes());
                    }
                    transaction.setTransData(emvData);
                    transaction.setStatus(cmd);

                    // The purchase goes online only when the data parses and track 2 came from tag
                    // 57 earlier. Both paths stop the card wait and restore the entry controls;
                    // without emvData nothing more happens.
                    if (emvData != null) {
                        TlvParser emvDocument = new TlvParser();
                        if (emvDocument.parse(emvData) != null && track2 != null && !track2.isEmpty()) {
                            // Timeout and scroll state are reset before sending so the progress
                            // dialog and later screens start from a fresh state.
                            resetTimeout();
                            scrollDone = false;
                            timerRunning = false;
                            updateTimerUi();
                            sendOnlineRequest();
                        } else {
                            timerRunning = false;
                            updateTimerUi();
                            showErrorMessage(getString(R.string.command_fail_error));
                        }
                    }
                }
            });

        }

        /**
         * Stores the reported type on the transaction record as its kernel type.
         */
        @Override
        public void onError(int type) {
            Logger.logDebug(logTag, "onKernelType type:" + type);
            transaction.setKernelType(type);
        }

        @Override
        public void onComplete() {
            Logger.logDebug(logTag, "onSecondTapCard");

            ExecutorProvider.getInstance().getMainExecutor().execute(() -> {
            });
        }

        /**
         * Records the process type on the main executor; for type 4 any track1, track2 or track3
         * bytes in the bundle are logged as text.
         */
        @Override
        public void onData(int type, Bundle bundle) {
            Logger.logDebug(logTag, "onEmvProcess type:" + type);

            ExecutorProvider.getInstance().getMainExecutor().execute(new Runnable() {

                @Override
                public void run() {

                    emvProcessType = type;
                    if (type == 4) {
                        byte[] track1 = bundle.getByteArray("track1");
                        if (track1 != null) Logger.logInfo(logTag, "track1 " + new String(track1));

                        // This local track2 shadows the field, so the field filled from tag 57 is
                        // not changed here.
                        byte[] track2 = bundle.getByteArray("track2");
                        if (track2 != null) Logger.logInfo(logTag, "track2 " + new String(track2));

                        byte[] track3 = bundle.getByteArray("track3");
                        if (track3 != null) Logger.logInfo(logTag, "track3 " + new String(track3));
                    }
                }
            });
        }

        /**
         * Online request from the kernel, handled on the IO executor: it logs the bundle, the CVM
         * flags and a kernel block for 9F27, 9F10 and 9F34, stores the rebuilt transaction and VAS
         * data, then calls startSession with an empty bundle.
         */
        @Override
        public void onResult(Bundle bundle) {
            Logger.logDebug(logTag, "onRequestOnlineProcess");
            ExecutorProvider.getInstance().getMainExecutor().execute(() -> {
            });

            ExecutorProvider.getInstance().getIoExecutor().execute(() -> {
                int appleResult = bundle.getInt("appleResult", -40);
                int encryptResult = bundle.getInt("encryptResult", -31);
                if (appleResult != -1) {
                    Logger.logInfo(logTag, "VAS Result : " + appleResult);
                }
                if (encryptResult != -1) {
                    Logger.logInfo(logTag, "Encrypt Result : " + encryptResult);
                }

                byte[] kernelData = emvCore.getDataBlock(new String[]{"9F27", "9F10", "9F34"});
                if (kernelData != null) {
                    Logger.logInfo(logTag, "GetKernel " + HexUtils.bytesToHex(kernelData));
                }
                byte[] appleData = bundle.getByteArray("appleData");
                if (appleData != null) {
                    Logger.logInfo(logTag, "VAS Data : " + HexUtils.bytesToHex(appleData));
                }
                byte[] appleMerchant = bundle.getByteArray("appleMerchant");
                if (appleMerchant != null) {
                    Logger.logInfo(logTag, "VAS Merchant : " + HexUtils.bytesToHex(appleMerchant));
                }
                byte[] emvData = bundle.getByteArray("emvData");
                if (emvData != null) {
                    Logger.logInfo(logTag, "Trans Data : " + HexUtils.bytesToHex(emvData));
                    logCvmResult(emvData);
                }
                byte[] encryptData = bundle.getByteArray("encryptData");
                if (encryptData != null) {
                    Logger.logInfo(logTag, "Encrypt Data : " + HexUtils.bytesToHex(encryptData));
                }

                TlvTagFilter.filterByTags(emvData);
                if (emvData != null) {
                    TlvEncoder encoder = new TlvEncoder();
                    for (TlvEntry node : new TlvParser().parse(emvData).getNodes()) encoder.appendNode(node);

                    // Here encryptData is only searched for DF34, which is logged; unlike
                    // onStatus, its nodes are not appended to emvData.
                    if (encryptResult == 0) {
                        if (encryptData != null) {
                            for (TlvEntry node : new TlvParser().parse(encryptData).getNodes()) {
                                if (node.getTag().equals(new TlvTag("DF34"))) {
                                    Logger.logDebug(logTag, "DF34:" + node.getHexValue());
                                }
                            }
                        }
                    }
                    emvData = encoder.toBytes();
                }

                transaction.setTransData(emvData);
                if (appleResult != -40) {
                    TlvEncoder encoder = new TlvEncoder();
                    if (appleData != null) {
                        for (TlvEntry node : new TlvParser().parse(appleData).getNodes()) encoder.appendNode(node);
                    }

                    if (appleMerchant != null) {
                        for (TlvEntry node : new TlvParser().parse(appleMerchant).getNodes()) encoder.appendNode(node);
                    }

                    transaction.setVasResult(appleResult);
                    transaction.setVasData(encoder.toBytes());
                }

                Bundle bundleLoadPin = new Bundle();
                emvCore.startSession(bundleLoadPin);
            });
        }

        /**
         * Sends the purchase online as soon as the kernel reports this event; sendOnlineRequest
         * does nothing until track 2 is known.
         */
        @Override
        public void onProgress(Bundle bundle) {
            Logger.logDebug(logTag, "onRequestInputPin");
            sendOnlineRequest();
        }

        /**
         * Logs AID, label, preferred name and priority of each application entry, then asks the
         * user to choose one; the chosen index is passed to emvCore.setTimeout. findFirst is
         * expected to return an entry for all four tags.
         */
        @Override
        public void onCardDetected(List<String> apps, boolean full) {
            Logger.logDebug(logTag, "onSelectApplication:" + apps.toString());

            ExecutorProvider.getInstance().getMainExecutor().execute(() -> {
                String[] appArray = apps.toArray(new String[0]);
                for (String tlv : apps) {

                    TlvParser parser = new TlvParser();

                    TlvNodeList nodelist = parser.parse(HexUtils.hexToBytes(tlv));
                    TlvEntry tlv_DF20 = nodelist.findFirst(new TlvTag("4F"));
                    TlvEntry tlv_DF12 = nodelist.findFirst(new TlvTag("50"));
                    TlvEntry tlv_DF04 = nodelist.findFirst(new TlvTag("9F12"));
                    TlvEntry tlv_DF18 = nodelist.findFirst(new TlvTag("87"));
                    if (tlv_DF20.getRawValue() != null && tlv_DF20.getRawValue().length != 0)
                        Logger.logInfo(logTag, "aid:" + tlv_DF20.getValueText());
                    if (tlv_DF12.getRawValue() != null && tlv_DF12.getRawValue().length != 0)
                        Logger.logInfo(logTag, "label:" + tlv_DF12.getValueText());
                    if (tlv_DF04.getRawValue() != null && tlv_DF04.getRawValue().length != 0)
                        Logger.logInfo(logTag, "preferredName:" + tlv_DF04.getValueText());
                    if (tlv_DF18.getRawValue() != null && tlv_DF18.getRawValue().length != 0)
                        Logger.logInfo(logTag, "priority:" + tlv_DF18.getValueText());
                }

                OptionDialog aidOptionDialog = new OptionDialog(KahrobaPurchaseActivity.this);
                aidOptionDialog.showSingleChoiceDialog("Select Application", appArray, (arg0) -> {
                    emvCore.setTimeout(arg0);
                });
            });
        }
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);

        setToolbarIcon(mToolbar, R.drawable.ic_kharid);

        String purchaseTitle = getString(R.string.kahroba_purchase);
        setToolBarTitle(purchaseTitle);
        initBackButton(mToolbar);
    }

    /**
     * Reformats the amount while the user types: it turns the text into plain digits, adds
     * separators with formatAmount and writes it back with Persian digits. Writing back calls this
     * method again, but then the new value equals the stored one, so the loop stops after one
     * round.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String oldAmount = amountText;
            // An empty field leaves amountText at its previous value, so clearing the field causes
            // no write-back.
            if (!TextUtils.isEmpty(s)) {
                amountText = FormatUtils.toEnglishDigits(s.toString()).replaceAll(",", "");
                amountText = FormatUtils.formatAmount(amountText);
            }
            if (!amountText.equalsIgnoreCase(oldAmount)) {
                amountInput.setText(FormatUtils.toPersianDigits(amountText));
                // The caret moves to the end only while the formatted text is at most 15
                // characters long.
                if (amountText.length() <= 15) {
                    amountInput.setSelection(amountText.length());
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Plays a double beep when the customer print setting is 2, otherwise the other sound.
     */
    private void playSuccessfulVoice() {
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 2) {
            SoundPlayer.playSoundEffect(Application.getAppContext(), R.raw.beep_double);
        } else {
            SoundPlayer.playSoundEffect(Application.getAppContext(), R.raw.s);
        }
    }

    private void playUnSuccessfulVoice() {
        SoundPlayer.playSoundEffect(Application.getAppContext(), R.raw.beep);
    }

    /**
     * Returns to the main menu after 90000 ms, that is 90 seconds, on a new Handler each call.
     */
    private void postDelay() {
        postDelayHandler = new Handler();
        postDelayHandler.postDelayed(this::returnToMainMenu, 90000);
    }

    /**
     * Starts the PIN inquiry after code 76: a new PinController is made and its pad closed first,
     * then the pad is opened on the UI thread for the PAN before '=' in track 2.
     */
    private void startInquiryFlow() {
        pinController = new PinController(this);
        pinController.closePad();

        final String pan = track2.split("=")[0];
        runOnUiThread(() -> {
            startInquiry(pan);
        });
    }

    /**
     * Loads terminal parameters, AID and CAPK configuration, the exception file, default AIDs,
     * each kernel configuration and the combination profiles through TerminalConfigurator; it runs
     * once from onCreate before any transaction.
     */
    private void resetAllState() {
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

    private void showPrintingProgress() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    /**
     * Shown when a receipt failed to print. isFinishing is checked again inside the posted
     * runnable because the activity may start finishing before it runs. The progress dialog is
     * dismissed either way.
     */
    private void showCheckPrinterDialog() {
        Logger.logFlow(this, "showCheckPrinterDialog ", "KahrobaActivity");
        if (!isFinishing()) {
            checkDialogState();
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    dialog = DialogFactory.createIconConfirmDialog(
                            KahrobaPurchaseActivity.this,
                            getString(R.string.please_check_printer),
                            -1,
                            retryClickListener,
                            false
                    );
                    dialog.show();
                }
                ProgressDialogManager.getInstance().dismiss();
            });
        }
    }

    /**
     * Lets the user leave a reversal whose slip did not print; the confirm button opens the result
     * screen through onReversalRetryClick.
     */
    private void showReversalNotPrintedDialog() {
        if (!isFinishing()) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(
                    this,
                    getString(R.string.please_check_printer),
                    -1,
                    getString(R.string.confirm),
                    this::onReversalRetryClick,
                    false
            );
            dialog.show();
        }
    }

    private static void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Printer result for the success receipt. 0 clears the print flag, plays the sound, counts the
     * print and opens the result screen with the second receipt type. Any other value shows the
     * check-printer dialog, whose retry prints again.
     */
    private void onPrintResult(int result) {
        runOnUiThread(KahrobaPurchaseActivity::hideProgress);

        if (result == 0) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            SoundPlayer.playSound(Application.getAppContext(), R.raw.s_resid);
            CounterUtils.incrementKahrobaPrintCount();

            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaResponse);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaResponse.getTrack2());
            int transactionMode = (pin != null) ? 2 : 1;
            bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, transactionMode);
            bundle.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
            Navigator.navigateToResult(this, bundle);
        } else {
            showCheckPrinterDialog();
        }
    }

    /**
     * The current progress dialog is dismissed before the reversal message is shown, so only one
     * progress dialog is visible.
     */
    private void showReversalMessage() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
    }

    private void showWarningMessage() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.warning), false);
    }

    private void showPrintingMessage() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private static void dismissAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void showAdviceProgress() {
        ProgressDialogManager.getInstance().dismiss();
        ProgressDialogManager.getInstance().show(this, getString(R.string.advice_message_request), false);
    }

    /**
     * Reply to the advice sent after a successful purchase. A data reply clears the advice flag
     * unless the code counts as pending, then goes on to the receipt. An error leaves the flag set
     * and goes on to the receipt only when the customer print setting is below 4.
     */
    private final TransactionCallback adviceCallback = new TransactionCallback() {

        @Override
        public void onGetData(Transaction pnaMessage) {
            Logger.logEvent(this, "advice response code is:" + pnaMessage.getResponseCode());

            Logger.logFlow(KahrobaPurchaseActivity.this, "advice onGetData", "KahrobaActivity");
            runOnUiThread(this::dismissSuccessProgress);

            if (!CardUtils.isPendingResponse(pnaMessage.getResponseCode())) {
                PersistenceFlags.setAdviceNeeded(false);
            }
            Logger.logFlow(KahrobaPurchaseActivity.this, "advice onGetData pnamessage amount = " + pnaResponse.getAmount(), "KahrobaActivity");
            doPrintWhenSuccess();
        }

        @Override
        public void onGetError(Exception exception, String errorMessage) {
            runOnUiThread(this::dismissErrorProgress);
            Logger.logFlow(KahrobaPurchaseActivity.this, "advice onGetError " + errorMessage, "KahrobaActivity");
            Logger.logFlow(KahrobaPurchaseActivity.this, "advice onGetData pnamessage amount = " + pnaResponse.getAmount(), "KahrobaActivity");
            if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
                doPrintWhenSuccess();
            }
        }

        private void dismissSuccessProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        private void dismissErrorProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }
    };

    /**
     * Declared as a field so the check-printer dialog always gets the same listener, which routes
     * to onRetryClick.
     */
    private final View.OnClickListener retryClickListener = this::onRetryClick;
    /**
     * Closes the dialog currently kept in the shared field, if it is showing, before a new one
     * replaces it.
     */
    private void checkDialogState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Works out both receipt types for a successful reply. Each preference value is compared as
     * the decimal string of an ordinal; only SWITCH_BASED takes the value from the merchant data
     * in field 55. For example, an empty first type there becomes the REQUIRED ordinal, and
     * merchant data that is missing falls back to the optional-print code.
     */
    private void checkReceiptTypes(Transaction pnaMessage) {
        firstReceiptType = AppPreferences.getInstance().getFirstReceiptType() + "";
        secondReceiptType = AppPreferences.getInstance().getSecondReceiptType() + "";
        MerchantData merchantData = SipaMessageBuilder.parseTlvFields(pnaMessage.getField55());
        if (Objects.equals(firstReceiptType, PrintSettings.PrintMode.SWITCH_BASED.ordinal() + "")) {
            if (merchantData != null && merchantData.firstReceiptType != null) {
                if (merchantData.firstReceiptType.isEmpty()) {
                    firstReceiptType = PrintSettings.PrintMode.REQUIRED.ordinal() + "";
                } else {
                    firstReceiptType = merchantData.firstReceiptType;
                }
            } else {
                firstReceiptType = PrintSettings.getOptionalPrintCode();
            }
        }

        // The second type follows the same rule, but an empty merchant value becomes OPTIONAL, and
        // missing merchant data becomes the no-print code.
        if (Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.SWITCH_BASED.ordinal() + "")) {
            if (merchantData != null && merchantData.secondReceiptType != null) {
                if (merchantData.secondReceiptType.isEmpty()) {
                    secondReceiptType = PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "";
                } else {
                    secondReceiptType = merchantData.secondReceiptType;
                }
            } else {
                secondReceiptType = PrintSettings.getNoPrintCode();
            }
        }
    }

    /**
     * Chooses what happens after the advice. NO_PRINT, OPTIONAL and AMOUNT_BASED open the result
     * screen with the receipt types and leave printing to it; any other first type prints the
     * receipt here and continues in onPrintResult.
     */
    private void doPrintWhenSuccess() {
        Bundle bundle;
        // NO_PRINT clears the print flag, since no receipt is owed for this purchase.
        if (firstReceiptType.equals(PrintSettings.PrintMode.NO_PRINT.ordinal() + "")) {
            PersistenceFlags.setTransactionPrintNeeded(false);
            bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaResponse);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaResponse.getTrack2());
            int transactionMode;
            if (pin == null) {
                transactionMode = 1;
            } else {
                transactionMode = 2;
            }
            bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, transactionMode);
        } else if (firstReceiptType.equals(PrintSettings.PrintMode.OPTIONAL.ordinal() + "")) {
            bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaResponse);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaResponse.getTrack2());
            int transactionMode;
            if (pin == null) {
                transactionMode = 1;
            } else {
                transactionMode = 2;
            }
            bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, transactionMode);
            bundle.putString(TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE, firstReceiptType);
        } else if (firstReceiptType.equals(PrintSettings.PrintMode.AMOUNT_BASED.ordinal() + "")) {
            // The printed amount is compared with the configured limit: for example, with amount
            // 50000 and limit 100000 the print flag is cleared, while 150000 keeps it. The result
            // screen opens in both cases.
            int amount = Integer.parseInt(pnaResponse.getAmount());
            int amountNotPrint = AppPreferences.getInstance().getAmountNotPrint();
            if (amount <= amountNotPrint) {
                PersistenceFlags.setTransactionPrintNeeded(false);
            }
            bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaResponse);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaResponse.getTrack2());
            int transactionMode;
            if (pin == null) {
                transactionMode = 1;
            } else {
                transactionMode = 2;
            }
            bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, transactionMode);
            bundle.putString(TypeFaceActivity.KEY_FIRST_RECEIPT_TYPE, firstReceiptType);
        } else {
            // Printing happens in this activity for first types outside the three above, such as
            // REQUIRED.
            Logger.logFlow(this, "doPrintWhenSuccess ", "KharidActivity");
            runOnUiThread(this::showPrintingProgress);

            ReceiptPrinter.getInstance().printTransactionReceipt(
                    true,
                    true,
                    pnaResponse,
                    ACTIVITY_KHARID,
                    null, null, null, null,
                    null, null, null,
                    -1, false,
                    pin != null,
                    this::onPrintResult
            );
            return;
        }
        // Every branch that reaches here passes the second receipt type to the result screen.
        bundle.putString(TypeFaceActivity.KEY_SECOND_RECEIPT_TYPE, secondReceiptType);
        Navigator.navigateToResult(this, bundle);
    }

    /**
     * Shows the reversal message and builds a ReversalClient on a background task; its reply
     * arrives in reversalCallback.
     */
    private void doReversal() {
        Logger.logFlow(this, "doReversal", "KahrobaActivity");
        runOnUiThread(this::showReversalMessage);

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Final decline with no reversal: the flags are cleared and the row is marked "S" with the
     * reply's code. With a customer print setting below 4 a failure slip is handled below;
     * otherwise it returns straight to the main menu.
     */
    private void doWhenNotSuccessAndNotReversal() {
        Logger.logFlow(this, "doWhenNotSuccessAndNotReversal", "KahrobaActivity");
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setReversalNeeded(false);
        TransactionQueries.applyRevAdvWithPaid(this, AppPreferences.getInstance().getLastTransactionId(),
                "S", pnaResponse.getResponseCode(), pnaResponse.getDate(),
                pnaResponse.getTime(), pnaResponse.getPan());

        if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, pnaResponse);
            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
            bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaResponse.track2);
            bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, pin != null ? 2 : 1);

            runOnUiThread(KahrobaPurchaseActivity::dismissAdviceProgress);

            // Code 99 hands the result bundle to logOnRequest instead of printing.
            if (pnaResponse.getResponseCode().equals("99")) {
                logOnRequest(bundle);
            } else {
                // A pick-up code shows the warning message while printing; other codes show the
                // printing message.
                if (CardUtils.isPickUpResponse(pnaResponse.getResponseCode())) {
                    runOnUiThread(this::showWarningMessage);
                } else {
                    runOnUiThread(this::showPrintingMessage);
                }

                ReceiptPrinter.getInstance().printTransactionReceipt(
                        false, true, pnaResponse,
                        ACTIVITY_KHARID,
                        null, null, null, null,
                        null, null, null,
                        -1, false, pin != null,
                        new IntCallback() {
                    @Override
                    public void onResult(int value) {
                        if (value == 0) {
                            SoundPlayer.playSound(Application.getAppContext(), R.raw.s_resid);
                            CounterUtils.incrementX();
                        }

                        // After a pick-up code a second slip prints 5 seconds later, and the flow
                        // ends at the main menu rather than the result screen. The sound and
                        // counter only follow a print result of 0.
                        if (CardUtils.isPickUpResponse(pnaResponse.getResponseCode())) {
                            new Handler().postDelayed(() -> runOnUiThread(() -> {
                                ReceiptPrinter.getInstance().printTransactionReceipt(
                                        false, false, pnaResponse,
                                        ACTIVITY_KHARID,
                                        null, null, null, null,
                                        null, null, null,
                                        -1, false, pin != null, noOpPrintResult -> {
                                        });
                                ProgressDialogManager.getInstance().dismiss();
                                Navigator.navigateToMainMenu(KahrobaPurchaseActivity.this);
                            }), 5000);
                        } else {
                            runOnUiThread(() -> ProgressDialogManager.getInstance().dismiss());
                            Navigator.navigateToResult(KahrobaPurchaseActivity.this, bundle);
                        }
                    }
                });
            }
        } else {
            Navigator.navigateToMainMenu(this);
        }
    }

    /**
     * Decline that needs a reversal: both flags are raised, the row is marked "R" with the reply's
     * code, and the reversal is sent.
     */
    private void doWhenNotSuccessAndReversal() {
        Logger.logFlow(this, "doWhenNotSuccessAndReversal", "KahrobaActivity");
        PersistenceFlags.setReversalPrintNeeded(true);
        PersistenceFlags.setReversalNeeded(true);
        TransactionQueries.applyRevAdvWithPaid(this, AppPreferences.getInstance().getLastTransactionId(),
                "R", pnaResponse.getResponseCode(), pnaResponse.getDate(),
                pnaResponse.getTime(), pnaResponse.getPan());
        doReversal();
    }

    /**
     * Counts the purchase in preferences, shows the advice progress and sends the advice with the
     * reply's amount, RRN and trace number on a background task; adviceCallback continues from
     * there.
     */
    private void doWhenSuccess() {
        Logger.logFlow(this, "doWhenSuccess", "KahrobaActivity");
        long transactionCount = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(transactionCount + 1);
        runOnUiThread(this::showAdviceProgress);

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... objects) {
                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                        pnaResponse.getAmount(), pnaResponse.getRrn(), pnaResponse.getTraceNumber(),
                        TRANSACTION_KHARID, adviceCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Sends the purchase to the host on a background task, with the typed amount, pin, track 2,
     * the PAN before '=', the field 55 data and the card value; the reply comes back to this
     * activity's onGetData or onGetError. Nothing is sent when track 2 is empty or null.
     */
    private void sendOnlineRequest() {
        if (track2 != null && !track2.isEmpty()) {
            final String tag = track2.split("=")[0];
            runOnUiThread(() -> showPurchaseProgress());
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new PurchaseSession(
                            AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            getAmount(), pin, track2, tag, DATA_C,
                            KahrobaPurchaseActivity.this, false,
                            cardIdentifier, null
                    );
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Click handler named in the layout for the confirm button; it behaves like the Enter key.
     */
    public void OnConfirm(View v) {
        startPurchase();
    }

    /**
     * Any open dialog is closed and the scroll flag reset before the error dialog is posted;
     * nothing is shown once the activity is finishing.
     */
    private void showErrorMessage(String message) {
        if (!isFinishing()) {
            checkDialogState();
            scrollDone = false;
            runOnUiThread(() -> showErrorDialog(message));
        }
    }

    /**
     * First start of the kernel transaction for the typed amount. It is ignored while the card
     * wait runs and needs a non-empty amount. On an accepted start it begins the 30 second wait;
     * on a rejected start it shows a toast and logs the end.
     */
    public void startPurchase() {
        if (timerRunning) {
            return;
        }

        if (getAmount().isEmpty()) {
            SnackbarFactory.makeSnackbar(

                    this,
                    findViewById(android.R.id.content),
                    getString(R.string.amount_input_message),
                    null,
                    null
            );
            return;
        }

        // The screen timeout is reset and the keyboard hidden before the kernel takes over.
        resetTimeout();
        hideKeyBoard();

        long transAmount = Long.parseLong(getAmount());
        try {
            Bundle bundle = new Bundle();

            /**
             * 交易类型
             **/
            bundle.putInt("transType", transType);

            bundle.putLong("transAmount", transAmount);
            // Unlike startTransaction, the first attempt sends 0 as the other amount.
            bundle.putLong("transAmountOther", 0);
            bundle.putBoolean("useUSAVisa", false);

            /**
             * 是否保存往来数据data
             **/
            bundle.putBoolean("log", true);

            /**
             * 读卡成功
             **/
            bundle.putBoolean("useCardReadSuccess", true);

            /** 交易时是否需要选择kernel **/
            bundle.putBoolean("useSelectKernel", true);

            /** 延时PIN **/
            bundle.putBoolean("useDelayPIN", false);

            if (fallbackMode) {
                bundle.putInt("transMode", 4);
                bundle.putBoolean("transFallback", true);
            } else {
                // Outside fallback the first attempt always asks for transMode 2 with VAS off,
                // whatever TransactionConfig enables.
                bundle.putInt("transMode", 2);
                bundle.putBoolean("appleVas", false);
            }

            bundle.putBoolean("useFilter", true);

            try {
                // With the literal "0" the parse gives 0, so only the branch that turns the
                // special modes off runs here.
                String NFCTransactionDelay = "0";

                int useTimeout = Integer.parseInt(NFCTransactionDelay);

                if (useTimeout > 0) {
                    /** 特殊接触IC卡 **/
                    bundle.putBoolean("specialContact", true);
                    /** 是否是特殊刷卡 **/
                    bundle.putBoolean("specialMagstripe", true);
                    /** 特殊接触IC卡超时时间 **/
                    bundle.putInt("specialContactTime", useTimeout);
                    /** 特殊磁条卡超时时间 **/
                    bundle.putInt("specialMagstripeTime", useTimeout);
                } else {
                    /** 特殊接触IC卡 **/
                    bundle.putBoolean("specialContact", false);
                    /** 是否是特殊刷卡 **/
                    bundle.putBoolean("specialMagstripe", false);
                }
            } catch (NumberFormatException ignore) {
                /** 特殊接触IC卡 **/
                bundle.putBoolean("specialContact", false);
                /** 是否是特殊刷卡 **/
                bundle.putBoolean("specialMagstripe", false);
            }

            bundle.putBoolean("transFallback", true);

            transaction = new TransactionRequest();
            transaction.setTransType(transType);
            transaction.setAmount(transAmount);
            transaction.setAmountOther(0.0);
            transaction.setStatus(-999);

            int code = emvCore.startListenedTransaction(bundle, emvListener);
            fallbackMode = false;
            if (255 == code) {
                Toast.makeText(this, "startTransaction exception error", Toast.LENGTH_LONG).show();
            } else if (-30 == code) {
                Toast.makeText(this, "startTransaction encrypt error", Toast.LENGTH_LONG).show();
            } else {
                // The wait starts only after the kernel accepts the start; startTimer itself does
                // nothing while a wait already runs.
                startTimer();
                return;
            }

            scheduleTransactionEndLog();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the 30 second card wait with a tick each second. Each tick shows the card box, hides
     * the confirm button and shows the seconds left; onFinish restores the entry controls.
     */
    private void startTimer() {
        if (!timerRunning) {
            int countDownInterval = 1000;
            long maxTimerInterval = 30000;
            countDownTimer = new CountDownTimer(maxTimerInterval, countDownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    nfcBox.setVisibility(View.VISIBLE);
                    updateTimerUi();
                    if (!scrollDone) {

                        scrollView.post(this::scrollToBottom);
                        scrollDone = true;

                    }
                    // Whole seconds are shown rounded down: 29400 ms left displays as 29.
                    long seconds = (millisUntilFinished / 1000);
                    String timer = FormatUtils.toPersianDigits( seconds +"")+ " " + getString(R.string.second);
                    timerText.setText(timer);
                }

                @Override
                public void onFinish() {
                    scrollDone = false;
                    timerRunning = false;
                    updateTimerUi();
                }

                private void scrollToBottom() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }.start();

            // Set after start so startPurchase and this method refuse another start until the wait
            // ends or updateTimerUi is called with the flag false.
            timerRunning = true;
        }
    }

    /**
     * Switches between the card-wait view and the entry view. Turning the wait off also cancels
     * the timer, so a result from onStatus ends the countdown early.
     */
    private void updateTimerUi() {
        if (timerRunning) {
            nfcBox.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            amountInput.setEnabled(false);
        } else {
            if (countDownTimer != null) countDownTimer.cancel();
            nfcBox.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            amountInput.setEnabled(true);
        }
    }

    /**
     * Reply to a reversal. A data reply clears the reversal flag unless the code counts as
     * pending. Both paths print the reversal slip when the printer state is 0; a printed slip
     * clears the print flag and opens the result screen as a reversal, and a failed or skipped
     * print shows the not-printed dialog.
     */
    private final TransactionCallback reversalCallback = new TransactionCallback() {
        @Override
        public void onGetData(Transaction pnaMessage) {
            Logger.logEvent(this, "reversal response code is:" + pnaMessage.getResponseCode());

            Logger.logFlow(KahrobaPurchaseActivity.this, "reversal onGetData", "KahrobaActivity");
            if (!CardUtils.isPendingResponse(pnaMessage.getResponseCode())) {
                PersistenceFlags.setReversalNeeded(false);
            }

            runOnUiThread(this::showPrintingDialog);
            // With any printer state other than 0 no print is tried, and the not-printed dialog is
            // shown at once.
            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int value) {
                        runOnUiThread(this::dismissProgress);
                        if (value == 0) {
                            CounterUtils.incrementS0();
                            PersistenceFlags.setReversalPrintNeeded(false);

                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaMessage.getTrack2());
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            int transactionMode = (pin != null) ? 2 : 1;
                            bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, transactionMode);
                            Navigator.navigateToResult(KahrobaPurchaseActivity.this, bundle);
                        } else {
                            runOnUiThread(KahrobaPurchaseActivity.this::showReversalNotPrintedDialog);
                        }
                    }

                    private void dismissProgress() {
                        ProgressDialogManager.getInstance().dismiss();
                    }
                });
            } else {
                runOnUiThread(this::showReversalNotPrintedAndDismiss);
            }
        }

        // Reversal without a host reply: the reversal flag stays set, and the slip is still
        // printed when the printer state is 0.
        @Override
        public void onGetError(Exception exception, String errorMessage) {
            Logger.logFlow(KahrobaPurchaseActivity.this, "reversal onGetError " + errorMessage, "KahrobaActivity");
            runOnUiThread(this::showPrintingDialogOnError);

            if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                    @Override
                    public void onResult(int value) {
                        runOnUiThread(this::dismissProgress);
                        if (value == 0) {
                            CounterUtils.incrementS0();
                            PersistenceFlags.setReversalPrintNeeded(false);

                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                            // Here track 2 comes from the stored purchase reply, as there is no
                            // reversal reply to take it from.
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, pnaResponse.getTrack2());
                            int transactionMode = (pin != null) ? 2 : 1;
                            bundle.putInt(TypeFaceActivity.KEY_KAHROBA_PIN, transactionMode);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            Navigator.navigateToResult(KahrobaPurchaseActivity.this, bundle);
                        } else {
                            runOnUiThread(KahrobaPurchaseActivity.this::showReversalNotPrintedDialog);
                        }
                    }

                    private void dismissProgress() {
                        ProgressDialogManager.getInstance().dismiss();
                    }
                });
            } else {
                runOnUiThread(this::showReversalNotPrinted);
            }
        }

        private void showPrintingDialog() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(
                    KahrobaPurchaseActivity.this,
                    getString(R.string.in_print_resid),
                    false
            );
        }

        private void showReversalNotPrintedAndDismiss() {
            showReversalNotPrintedDialog();
            ProgressDialogManager.getInstance().dismiss();
        }

        private void showPrintingDialogOnError() {
            ProgressDialogManager.getInstance().dismiss();
            ProgressDialogManager.getInstance().show(
                    KahrobaPurchaseActivity.this,
                    getString(R.string.in_print_resid),
                    false
            );
        }

        private void showReversalNotPrinted() {
            showReversalNotPrintedDialog();
        }
    };

}
