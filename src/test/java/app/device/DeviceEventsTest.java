/*
 * Drives the app's device paths under Robolectric and checks what reaches the app's listeners and
 * callbacks. setUp resets the app state, registers the devices from DeviceStandIns and installs
 * the content provider. Each test then injects a hardware event through a static entry point: a
 * swipe, key presses or a card tap. The swipe and tap tests collect callbacks in a blocking queue
 * and poll it with a five-second limit, so a missing event fails the assertion as null instead of
 * hanging. The PIN test runs the main looper by hand around the key presses and checks the PIN
 * block by decrypting it with the local des3 helper.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.bankcard.FormatUtils;
import app.emv.kernel.PosEmvCoreClient;
import app.emv.kernel.PosEmvCoreListener;
import app.emv.tlv.TlvEntry;
import app.emv.tlv.TlvParser;
import app.emv.tlv.TlvTag;
import app.persistence.PersistenceFlags;
import app.persistence.StatusDao;
import app.prefs.AppPreferences;
import cardreader.CardReader;
import cardreader.CardReaderListener;
import config.TerminalConfigurator;
import device.DeviceStandIns;
import device.EmvKernelStandIn;
import device.HsmStandIn;
import device.MagCardReaderStandIn;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.model.provider.main.PnContentProvider;

/**
 * The terminal's devices as the app reaches them through the stand-ins: a swipe on the magnetic
 * reader, PIN keys on the PIN pad, a contactless tap on the EMV kernel.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    /**
     * Full track 2: PAN 6037991234567890, separator, then the rest of the track. All three tests
     * use it.
     */
    private static final String TRACK2 = "6037991234567890=2512101123456789012";

    @Before
    public void setUp() throws Exception {
        // Starts from fresh app state so that singletons and preferences from an earlier test do
        // not carry over.
        start.StartApp.newProcess();
        // Must run before any reader, PIN pad or kernel is created, so that they reach the
        // registered devices.
        DeviceStandIns.register();
        // StatusDao and the persistence flags go through this provider, so it is installed under
        // the authority the app queries.
        Robolectric.setupContentProvider(PnContentProvider.class, "ir.co.meldavo.pos.provider.main");
        AppPreferences.getInstance().setSwitchType(0);
    }

    /**
     * Each swipe must produce exactly one callback. Otherwise a leftover event would be polled by
     * the next assertion and shift every later check.
     */
    @Test
    public void swipeReachesTheReaderListenerOnceTheTerminalIsReady() throws Exception {
        // A configured terminal (as configuration and logon leave it) and the status row MainActivity seeds
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setIpAddress("127.0.0.1");
        prefs.setIpPort(7000);
        prefs.setMerchantId("000000000123456");
        prefs.setTerminalId("12345678");
        prefs.setGkeyInserted(true);
        prefs.setPinMac(true);
        // Seeds the single status row the reader consults before it hands a swipe to the listener.
        StatusDao.insertStatus(Application.getAppContext(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");

        // Callbacks can arrive on the reader's own thread, so a thread-safe queue carries them
        // back to the test thread.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        CardReader reader = new CardReader(Robolectric.buildActivity(Activity.class).setup().get(), new CardReaderListener() {
            public void onCardRead(String track2) { events.add("read " + track2); }
            public void onNeedReversal(String track2) { events.add("reversal " + track2); }
            public void onNeedReversalPrint(String track2) { events.add("reversal print"); }
            public void onNeedTransactionPrint() { events.add("transaction print"); }
            public void onErrorNoInternet() { events.add("no internet"); }
            public void onErrorDeviceIsDeActive() { events.add("inactive"); }
            public void onErrorProblemReaderCardData() { events.add("bad data"); }
        });
        reader.start();
        try {
            // A short track is refused, and the reader goes on reading
            MagCardReaderStandIn.swipe("6037991234567890=2512101");
            assertEquals("bad data", events.poll(5, TimeUnit.SECONDS));

            // A pending reversal takes the next swipe
            PersistenceFlags.setReversalNeeded(true);
            MagCardReaderStandIn.swipe(TRACK2);
            assertEquals("reversal " + TRACK2, events.poll(5, TimeUnit.SECONDS));

            // With nothing pending the full track reaches onCardRead
            PersistenceFlags.setReversalNeeded(false);
            // The leading ';' start sentinel is dropped: the expected read carries TRACK2 without
            // it.
            MagCardReaderStandIn.swipe(";" + TRACK2);
            assertEquals("read " + TRACK2, events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally keeps the reader's loop from taking swipes meant for later
            // tests, even when an assertion fails.
            reader.stop();
        }
    }

    @Test
    public void pinKeysOnThePinDialogGiveThePinBlockToTheCaller() throws Exception {
        // Logon loads the master key, then the PIN key encrypted under it
        byte[] masterKey = FormatUtils.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        // The clear PIN key. The PIN pad receives it only encrypted under the master key, as a
        // logon would deliver it.
        byte[] pinKey = FormatUtils.hexToBytes("1111111111111111AAAAAAAAAAAAAAAA");
        PinPad pad = new PinPad();
        pad.updateMasterKey(FormatUtils.bytesToHex(masterKey));
        pad.updatePinKey(FormatUtils.bytesToHex(des3(Cipher.ENCRYPT_MODE, masterKey, pinKey)),
                "22222222222222222222222222222222", "33333333333333333333333333333333");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] pinBlock = new String[1];
        // The callback writes into a one-element array because a lambda cannot assign a local
        // variable.
        new PinController(activity).requestPin(TRACK2, pin -> pinBlock[0] = pin, "50000");
        // Lets the PIN dialog come up on the main looper before any key is pressed.
        ShadowLooper.idleMainLooper();
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        // The PIN block callback is posted to the main looper, so it runs only after this second
        // idle.
        ShadowLooper.idleMainLooper();

        // ISO 9564 format 0: the PIN field XOR the 12 PAN digits before the check digit
        assertNotNull(pinBlock[0]);
        // The pad encrypts the block under the clear PIN key, so decrypting with that key undoes
        // it.
        byte[] clear = des3(Cipher.DECRYPT_MODE, pinKey, FormatUtils.hexToBytes(pinBlock[0]));
        // PAN field: four zeros, then the 12 PAN digits before the check digit. 603799123456789
        // without its leading digits gives 799123456789.
        byte[] pan = FormatUtils.hexToBytes("0000799123456789");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        // 0 is the format, 4 the PIN length, then PIN 1234 padded with F.
        assertEquals("041234FFFFFFFFFF", FormatUtils.bytesToHex(clear).toUpperCase());
    }

    @Test
    public void contactlessTapRaisesTheKernelEventsWithTheCardData() throws Exception {
        // The kernel configuration the app loads on the kernel's request
        TerminalConfigurator.loadTerminalParams();
        TerminalConfigurator.loadAidConfigs();
        PosEmvCoreClient emvCore = PosEmvCoreClient.getInstance();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Answers each kernel step as the Kahroba purchase screen does
        PosEmvCoreListener listener = new PosEmvCoreListener.Stub() {
            public void onEvent(int cmd, Bundle bundle) {
                if (cmd == 17) {
                    // Tag 57 is track-2-equivalent data. Its F padding is removed and its D
                    // separator becomes '=', which rebuilds the swiped TRACK2.
                    events.add("card " + tag(bundle.getByteArray("data"), "57").replace("F", "").replace("D", "="));
                }
                Bundle answer = new Bundle();
                answer.putByteArray("tlv", new byte[0]);
                // Every kernel event is answered with an empty "tlv" byte array.
                emvCore.stopSession(answer);
            }
            public void onResult(Bundle bundle) {
                // Only 9F27 is reported. Its expected value 80 is the cryptogram information that
                // marks an online request.
                events.add("online " + tag(emvCore.getDataBlock(new String[] { "9F27", "9F10", "9F34" }), "9F27"));
                emvCore.startSession(new Bundle());
            }
            public void onStatus(int cmd, Bundle bundle) {
                byte[] emvData = bundle.getByteArray("emvData");
                // The tag values come from the "emvData" bundle, which can be absent. Status -5
                // arrives without it, so only the code is queued.
                events.add("status " + cmd + (emvData == null ? "" : " " + tag(emvData, "5A") + " " + tag(emvData, "9F02") + " " + tag(emvData, "9F1A")));
            }
            public void onCardDetected(List<String> list, boolean flag) { }
            public void onComplete() { }
            public void onData(int i, Bundle bundle) { }
            public void onError(int i) { }
            public void onProgress(Bundle bundle) { }
        };

        // A card of the configured AID goes through card read, online request and result
        emvCore.startListenedTransaction(purchase(50000), listener);
        EmvKernelStandIn.tapCard("A0000008030001", TRACK2);
        assertEquals("card " + TRACK2, events.poll(5, TimeUnit.SECONDS));
        assertEquals("online 80", events.poll(5, TimeUnit.SECONDS));
        assertEquals("status 0 6037991234567890 000000050000 0364", events.poll(5, TimeUnit.SECONDS));

        // A card of another AID ends the transaction with -5
        emvCore.startListenedTransaction(purchase(1000), listener);
        EmvKernelStandIn.tapCard("A0000000041010", TRACK2);
        assertEquals("status -5", events.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Builds the transaction bundle the kernel starts from. The amount goes in as a long and later
     * comes back as 12-digit 9F02.
     */
    private static Bundle purchase(long amount) {
        Bundle bundle = new Bundle();
        bundle.putInt("transType", 0);
        bundle.putLong("transAmount", amount);
        bundle.putLong("transAmountOther", 0);
        bundle.putInt("transMode", 2);
        return bundle;
    }

    /**
     * Returns the upper-cased hex text of the first entry with the given tag, or null when the
     * data has none.
     */
    private static String tag(byte[] tlv, String tag) {
        TlvEntry node = new TlvParser().parse(tlv).findFirst(new TlvTag(tag));
        return node == null ? null : node.getValueText().toUpperCase();
    }

    /**
     * Two-key triple DES: the 16-byte key becomes K1, K2, K1. ECB without padding needs data whose
     * length is a multiple of 8 bytes.
     */
    private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception {
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, 16);
        // Copies the first 8 bytes again as the third key part. For example, key 0123…EF FEDC…10
        // becomes 0123…EF FEDC…10 0123…EF.
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }
}
