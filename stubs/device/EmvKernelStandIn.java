/*
 * Stand-in for the EMV kernel service registered as "com.pos.service.emvcore", reached through
 * PosEmvCoreClient. The app's names for the kernel calls do not tell what they do; the stand-in
 * does what their callers use them for (config/TerminalConfigurator, the Kahroba screens):
 * - configuration: executeCommand(n, bundle), getParam(n, bundle) and processTransaction(bundle)
 *   store kernel configuration n (executeCommand 1 carries the terminal parameters, whose
 *   TerminalCountryCode and TransCurrencyCode go into the card data); configureKernel adds an
 *   AID, loadTerminal a CA key, applyConfig an exception-file PAN, loadKeys a revoked
 *   certificate, and selectApplication, initCard, verifyPin and readCardData clear those lists
 *   before they are filled again.
 * - a transaction: startListenedTransaction(bundle, listener) waits for a card, with the amount
 *   (transAmount, transAmountOther) and type (transType) of the bundle.
 * - the person: EmvKernelStandIn.tapCard(aid, track2) taps a contactless card with that AID and
 *   track 2 (e.g. "6037991234567890=2512101"). A card whose AID is not among the configured AIDs
 *   ends with onStatus(-5). Otherwise the kernel reads the card and raises onEvent(17) with the
 *   card record (57, 5A) and waits for the app's stopSession, asks for online processing with
 *   onResult(emvData) and waits for startSession, and ends with onStatus(0, emvData). emvData
 *   holds the card and terminal data of field 55, with an ARQC (9F27 80) whose cryptogram 9F26 is
 *   taken from a SHA-256 of those data. An answer that does not come in 30 s ends the
 *   transaction with onStatus(-2).
 * - getDataBlock gives the named tags of the card data; setParams takes the PIN result; sendData
 *   and setTimeout take the app's answers to application selection.
 */
package device;

import android.os.Bundle;
import android.os.IBinder;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.emv.kernel.AidConfig;
import app.emv.kernel.AidSelectionConfig;
import app.emv.kernel.CapkConfig;
import app.emv.kernel.ConfigParams;
import app.emv.kernel.PosEmvCore;
import app.emv.kernel.PosEmvCoreListener;

public class EmvKernelStandIn extends PosEmvCore.Stub {
    static final EmvKernelStandIn INSTANCE = new EmvKernelStandIn();

    private final Map<Integer, Bundle> configs = new HashMap<>();
    private final List<String> aids = new ArrayList<>();
    private final List<CapkConfig> caKeys = new ArrayList<>();
    private final List<ConfigParams> exceptionFile = new ArrayList<>();
    private final List<AidSelectionConfig> revokedCerts = new ArrayList<>();
    private final LinkedBlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
    private final SecureRandom random = new SecureRandom();
    private Bundle transaction;
    private PosEmvCoreListener listener;
    private Map<String, String> cardData = new LinkedHashMap<>();
    private Bundle pinResult;
    private byte[] appAnswer;
    private int atc;

    private EmvKernelStandIn() {
        attachInterface(this, "com.pos.sdk.emvcore.IPosEmvCore");
    }

    public static void tapCard(String aid, String track2) {
        PosEmvCoreListener cardListener;
        synchronized (INSTANCE) {
            if (INSTANCE.listener == null) {
                return;
            }
            cardListener = INSTANCE.listener;
            INSTANCE.listener = null;
            INSTANCE.answers.clear();
        }
        new Thread(() -> INSTANCE.runCard(cardListener, aid, track2), "emv-kernel").start();
    }

    private void runCard(PosEmvCoreListener cardListener, String aid, String track2) {
        Map<String, String> data = new LinkedHashMap<>();
        synchronized (this) {
            if (!aids.isEmpty() && !aids.contains(aid.toUpperCase())) {
                cardListener.onStatus(-5, new Bundle());
                return;
            }
            String pan = track2.split("=")[0];
            String equivalent = track2.replace('=', 'D');
            data.put("57", equivalent.length() % 2 == 0 ? equivalent : equivalent + "F");
            data.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
            data.put("84", aid.toUpperCase());
            data.put("82", "1980");
            data.put("95", "8000000000");
            data.put("9A", new SimpleDateFormat("yyMMdd").format(new Date()));
            int type = transaction.getInt("transType", -1);
            data.put("9C", type < 0 ? "00" : String.format("%02d", type));
            data.put("9F02", String.format("%012d", transaction.getLong("transAmount")));
            data.put("9F03", String.format("%012d", transaction.getLong("transAmountOther")));
            Bundle terminal = configs.get(1);
            if (terminal != null && terminal.getByteArray("TerminalCountryCode") != null) {
                data.put("9F1A", new String(terminal.getByteArray("TerminalCountryCode")));
            }
            if (terminal != null && terminal.getByteArray("TransCurrencyCode") != null) {
                data.put("5F2A", new String(terminal.getByteArray("TransCurrencyCode")));
            }
            byte[] unpredictable = new byte[4];
            random.nextBytes(unpredictable);
            data.put("9F37", IccCardReaderStandIn.toHex(unpredictable));
            data.put("9F36", String.format("%04X", ++atc & 0xFFFF));
            data.put("9F10", "06010A03A00000");
            data.put("9F34", "420300");
            data.put("9F27", "80");
            data.put("9F26", cryptogram(data));
            cardData = data;
        }
        Bundle record = new Bundle();
        record.putByteArray("data", tlv(data, "57", "5A"));
        cardListener.onEvent(17, record);
        if (!awaitAnswer(cardListener)) {
            return;
        }
        Bundle online = new Bundle();
        online.putByteArray("emvData", tlv(data, data.keySet().toArray(new String[0])));
        cardListener.onResult(online);
        if (!awaitAnswer(cardListener)) {
            return;
        }
        Bundle result = new Bundle();
        result.putByteArray("emvData", tlv(data, data.keySet().toArray(new String[0])));
        cardListener.onStatus(0, result);
    }

    private boolean awaitAnswer(PosEmvCoreListener cardListener) {
        try {
            if (answers.poll(30, TimeUnit.SECONDS) != null) {
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cardListener.onStatus(-2, new Bundle());
        return false;
    }

    private static String cryptogram(Map<String, String> data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String value : data.values()) {
                digest.update(IccCardReaderStandIn.fromHex(value));
            }
            return IccCardReaderStandIn.toHex(digest.digest()).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The named tags that are present, each as tag, length and value.
    private static byte[] tlv(Map<String, String> data, String... tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            String value = data.get(tag);
            if (value != null) {
                sb.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
            }
        }
        return IccCardReaderStandIn.fromHex(sb.toString());
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized int startListenedTransaction(Bundle bundle, PosEmvCoreListener listener) {
        this.transaction = bundle;
        this.listener = listener;
        return 0;
    }

    @Override
    public synchronized byte[] getDataBlock(String[] tags) {
        return tlv(cardData, tags);
    }

    @Override
    public synchronized int executeCommand(int i, Bundle bundle) {
        configs.put(i, bundle);
        return 0;
    }

    @Override
    public synchronized int getParam(int i, Bundle bundle) {
        configs.put(i, bundle);
        return 0;
    }

    @Override
    public synchronized int processTransaction(Bundle bundle) {
        configs.put(0, bundle);
        return 0;
    }

    @Override
    public synchronized int configureKernel(AidConfig aidConfig) {
        aids.add(IccCardReaderStandIn.toHex(aidConfig.aid));
        return 0;
    }

    @Override
    public synchronized int loadTerminal(CapkConfig capkConfig) {
        caKeys.add(capkConfig);
        return 0;
    }

    @Override
    public synchronized int applyConfig(ConfigParams configParams) {
        exceptionFile.add(configParams);
        return 0;
    }

    @Override
    public synchronized int loadKeys(AidSelectionConfig aidSelectionConfig) {
        revokedCerts.add(aidSelectionConfig);
        return 0;
    }

    @Override
    public synchronized int selectApplication(Bundle bundle) {
        aids.clear();
        return 0;
    }

    @Override
    public synchronized int initCard(Bundle bundle) {
        caKeys.clear();
        return 0;
    }

    @Override
    public synchronized int verifyPin(Bundle bundle) {
        exceptionFile.clear();
        return 0;
    }

    @Override
    public synchronized int readCardData(Bundle bundle) {
        revokedCerts.clear();
        return 0;
    }

    @Override
    public void stopSession(Bundle bundle) {
        answers.offer(bundle != null ? bundle : new Bundle());
    }

    @Override
    public void startSession(Bundle bundle) {
        answers.offer(bundle != null ? bundle : new Bundle());
    }

    @Override
    public synchronized void setParams(Bundle bundle) {
        pinResult = bundle;
    }

    @Override
    public synchronized void sendData(byte[] bytes) {
        appAnswer = bytes;
    }

    @Override
    public synchronized void setTimeout(int i) {
        appAnswer = new byte[] { (byte) i };
    }
}
