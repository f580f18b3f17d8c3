package app.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.bankcard.FormatUtils;
import app.bankcard.ServerResponse;
import app.bankcard.Transaction;
import app.device.PinController;
import app.device.PinPad;
import app.persistence.PersistenceFlags;
import app.persistence.StatusDao;
import app.prefs.AppPreferences;
import app.util.AppUtils;
import callback.TransactionCallback;
import device.DeviceStandIns;
import device.HsmStandIn;
import ir.co.meldavo.pos.controller.receiver.TmsReceiver;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.model.provider.main.PnContentProvider;
import ir.co.meldavo.pos.view.cart.CartActivity;
import server.BankSwitchStandIn;
import server.TmsStandIn;
import transaction.ResultListener;

/**
 * The bank switch and TMS clients of app/handshake against the stand-ins on loopback, each started
 * as its caller starts it, its reply read where the caller reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchClientsTest {
    private static final String TID = BankSwitchStandIn.TERMINAL_ID;
    private static final String CARD = BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012";
    private static final String LOW_CARD = BankSwitchStandIn.LOW_BALANCE_CARD + "=2512101123456789012";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final BankSwitchStandIn bankSwitch = new BankSwitchStandIn();
    private final TmsStandIn tms = new TmsStandIn();
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        start.StartApp.newProcess();
        Application.setServiceRunning(false);
        DeviceStandIns.register();
        Robolectric.setupContentProvider(PnContentProvider.class, "ir.co.meldavo.pos.provider.main");
        // The status row MainActivity seeds
        StatusDao.insertStatus(Application.getAppContext(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        prefs = AppPreferences.getInstance();
        bankSwitch.start(0);
        prefs.setTmsIpAddress("127.0.0.1");
        prefs.setTmsIpPort(tms.start(0));
        useSwitch(0);
    }

    @After
    public void tearDown() {
        logging.Logger.debugEnabled = true;
        bankSwitch.stop();
        tms.stop();
    }

    // The switch settings, kept per switch type
    private void useSwitch(int switchType) {
        prefs.setSwitchType(switchType);
        prefs.setIpAddress("127.0.0.1");
        prefs.setIpPort(bankSwitch.getPort());
        prefs.setConfigurationIpAddress("127.0.0.1");
        prefs.setConfigurationIpPort(bankSwitch.getPort());
        prefs.setTerminalId(TID);
        prefs.setMerchantId(BankSwitchStandIn.MERCHANT_ID);
    }

    @Test
    public void configurationStoresTheIdsAndShopTheSwitchSent() throws Exception {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).create().get();
        TextView header = cart.findViewById(R.id.tv_merchant_no);
        for (int switchType : new int[] { 0, 1 }) {
            useSwitch(switchType);
            prefs.setTerminalId("99999999");
            prefs.setMerchantId("000000000000001");
            header.setText("");
            // As LogonKeyCallback goes on after a logon: ConfigTask, then ConfigCallback stores the
            // reply and shows the terminal id in the header
            cartCall("fetchConfiguration", cart);
            assertNotNull(await(() -> header.getText().length() > 0 ? header : null));
            assertEquals(ui.format.FormatUtils.toPersianDigits(TID), header.getText().toString());
            assertEquals(switchType == 0 ? "0800" : "1804", bankSwitch.getLastRequest().mti);
            assertEquals("930000", bankSwitch.getLastRequest().field(3));
            assertEquals(TID, prefs.getTerminalId(-1));
            assertEquals(BankSwitchStandIn.MERCHANT_ID, prefs.getMerchantId(-1));
            assertEquals("فروشگاه نمونه", prefs.getStoryName(-1));
            assertEquals("1459973111", prefs.getPostalCode(-1));
        }
        // The card reader the screen started would take the swipes of later tests
        cartCall("stopReader", null);
    }

    private static void cartCall(String name, CartActivity cart) throws Exception {
        Method method = CartActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(cart);
    }

    @Test
    public void purchaseIsApprovedWithinTheBalanceAndDeclinedPastIt() throws Exception {
        keysFromLogon();
        Transaction approved = purchase("1500000", CARD, "1234");
        BankSwitchStandIn.Request request = bankSwitch.getLastRequest();
        assertEquals("00", approved.getResponseCode());
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        assertEquals(request.field(11), approved.getStan());
        assertEquals(request.reply.get(37), approved.getRrn());
        assertEquals(approved.getRrn(), prefs.getRnn());

        Transaction declined = purchase("5000000", LOW_CARD, "4321");
        assertEquals("51", declined.getResponseCode());
        assertEquals(100_000L, bankSwitch.getAccount(BankSwitchStandIn.LOW_BALANCE_CARD).getBalance());
    }

    @Test
    public void reversalAndAdviceAreAnswered() throws Exception {
        keysFromLogon();
        purchase("2000000", CARD, "1234");
        // As the purchase screens reverse the last purchase
        Reply reversal = new Reply();
        new ReversalClient(prefs.getIpAddress(-1), prefs.getIpPort(-1), reversal);
        assertEquals("00", reversal.await().getResponseCode());
        assertEquals("0400", bankSwitch.getLastRequest().mti);
        assertEquals(50_000_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());

        Transaction purchase = purchase("3000000", CARD, "1234");
        // As KharidActivity sends the advice of an approved purchase
        Reply advice = new Reply();
        new AdviceRequest(prefs.getHost(-1), prefs.getPort(-1), purchase.getAmount(), purchase.getRrn(), purchase.getStan(), 2112, advice);
        assertEquals("00", advice.await().getResponseCode());
        assertEquals("0220", bankSwitch.getLastRequest().mti);
        assertEquals(purchase.getRrn(), bankSwitch.getLastRequest().field(37));
    }

    @Test
    public void bootSendsThePendingReversalToTheSwitch() throws Exception {
        keysFromLogon();
        purchase("2000000", CARD, "1234");
        // The terminal went off before the purchase's answer was handled: the reversal is pending
        PersistenceFlags.setReversalNeeded(true);
        Application.getAppContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(await(() -> "0400".equals(bankSwitch.getLastRequest().mti) && !PersistenceFlags.isReversalNeeded() ? "sent" : null));
        assertEquals(50_000_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
    }

    @Test
    public void swipeAtHomeSendsTheOwedAdviceFirst() throws Exception {
        keysFromLogon();
        Transaction purchase = purchase("1500000", CARD, "1234");
        // The purchase was approved and the terminal went off before its advice: the flags as
        // KharidActivity leaves them on a "00"
        PersistenceFlags.setReversalNeeded(false);
        PersistenceFlags.setReversalPrintNeeded(false);
        PersistenceFlags.setAdviceNeeded(true);
        prefs.setVersionWasChecked(true);
        prefs.setGkeyInserted(true);
        prefs.setPinMac(true);
        // Debug logging off, as on a shop's terminal: the home screen uploads no logs
        logging.Logger.debugEnabled = false;
        CartActivity home = Robolectric.buildActivity(CartActivity.class).setup().get();
        device.MagCardReaderStandIn.swipe(CARD);
        // The screen the swipe opens (the permission and settings requests the screen makes skipped)
        Intent next = start.StartApp.await(() -> {
            Intent started = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
            while (started != null && started.getComponent() == null) started = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
            return started;
        });
        assertEquals(ir.co.meldavo.pos.view.mainmenu.MainMenuActivity.class.getName(), next.getComponent().getClassName());
        BankSwitchStandIn.Request advice = bankSwitch.getLastRequest();
        assertEquals("0220", advice.mti);
        assertEquals(purchase.getRrn(), advice.field(37));
        // The purchase's row keeps the advice reply's date and time
        app.transactions.TransactionRecord row = app.transactions.TransactionQueries.findFirstByProcessCode(home, prefs.getLastTransactionId());
        assertEquals("00", row.getResponseCode());
        assertEquals(advice.reply.get(13), row.getDate().substring(4));
        assertEquals(advice.reply.get(12), row.getTime());
        assertEquals(false, PersistenceFlags.isAdviceNeeded());
    }

    @Test
    public void tmsCheckGivesTheVersionTheTmsOffers() throws Exception {
        int version = AppUtils.getVersionNumber() + 1;
        tms.setVersion(version);
        tms.setApk(folder.newFile("App.apk").toPath());
        ServerResponse[] check = new ServerResponse[1];
        new TmsBeginClient(prefs.getTmsIpAddress(), prefs.getTmsIpPort(), new ResultListener() {
            public void onResponse(ServerResponse response) { check[0] = response; }
            public void onError(Exception e, String error) { }
        });
        assertEquals("00", await(() -> check[0]).getResponseCode());
        assertEquals(String.valueOf(version), check[0].getNewVersion());
        assertEquals("BEGIN", tms.getLastRequest().get("MT"));

        // TmsReceiver goes on to UpdateCheckClient for a newer version and stores the download
        new TmsReceiver().onReceive(Application.getAppContext(), new Intent());
        assertEquals(tms.getDownloadUrl(), await(prefs::getAppDownloadLink));
        assertEquals("UPDATE", tms.getLastRequest().get("MT"));
        assertEquals(TID, tms.getLastRequest().get("TID"));
    }

    @Test
    public void logonReachesTheSwitchButInstallsNoKeyWithoutTheGeneralKey() throws Exception {
        Reply logon = new Reply();
        new LogOnSession(prefs.getIpAddress(-1), prefs.getIpPort(-1), logon);
        BankSwitchStandIn.Request request = await(bankSwitch::getLastRequest);
        assertEquals("920000", request.field(3));
        assertEquals(TID, request.field(41));
        assertEquals("00", request.getResponseCode());
        // The key install needs the general key the app keeps as an encrypted literal: the logon
        // ends in an error, and its transaction reaches no caller
        assertNotNull(await(() -> logon.error));
        assertNull(logon.data);
    }

    @Test
    public void destructionNoticeAndRollRequestReachTheS2mSwitch() throws Exception {
        // As DestructionRequestTask and RollRequestTask send them on switch type 0
        Reply destruction = new Reply();
        new DestructionRequest(prefs.getConfigurationIpAddress(), prefs.getConfigurationIpPort(), destruction);
        assertEquals("00", destruction.await().getResponseCode());
        Reply roll = new Reply();
        new RollClient(prefs.getConfigurationIpAddress(), prefs.getConfigurationIpPort(), roll);
        assertEquals("00", roll.await().getResponseCode());
        assertEquals(1, bankSwitch.getDestructionNotices());
        assertEquals(1, bankSwitch.getRollRequests());
    }

    @Test
    public void masterKeyReplyThatArrivesInTwoPiecesIsReadWhole() throws Exception {
        // A relay in front of the switch hands its reply on in two writes, with a pause between
        ServerSocket relay = new ServerSocket(0);
        new Thread(() -> {
            try (Socket app = relay.accept(); Socket sw = new Socket("127.0.0.1", bankSwitch.getPort())) {
                sw.getOutputStream().write(readFrame(app));
                byte[] reply = readFrame(sw);
                app.getOutputStream().write(reply, 0, 20);
                Thread.sleep(300);
                app.getOutputStream().write(reply, 20, reply.length - 20);
            } catch (Exception ignored) {
            }
        }).start();
        prefs.setIpPort(relay.getLocalPort());
        // As ShopSettingActivity asks for the master key with the OTP the user typed
        Reply masterKey = new Reply();
        new MasterKeyClient(prefs.getIpAddress(-1), prefs.getIpPort(-1), masterKey, BankSwitchStandIn.DEFAULT_OTP);
        assertEquals("00", masterKey.await().getResponseCode());
        relay.close();
    }

    private static byte[] readFrame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readUnsignedShort();
        byte[] frame = new byte[2 + length];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        in.readFully(frame, 2, length);
        return frame;
    }

    // Begins just behind the logon's gate: the switch issues keys at a logon, and the PIN pad
    // holds them as the logon's key install would put them (the PIN key under the master key)
    private void keysFromLogon() throws Exception {
        new LogOnSession(prefs.getIpAddress(-1), prefs.getIpPort(-1), new Reply());
        await(() -> bankSwitch.getTerminal(TID));
        String master = BankSwitchStandIn.DEFAULT_MASTER_KEY;
        Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
        des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(FormatUtils.hexToBytes(master + master.substring(0, 16)), "DESede"));
        byte[] pinKey = des3.doFinal(FormatUtils.hexToBytes(bankSwitch.getTerminal(TID).getPinKey()));
        PinPad pad = new PinPad();
        pad.updateMasterKey(master);
        pad.updatePinKey(FormatUtils.bytesToHex(pinKey), null, null);
    }

    // As KharidActivity: the PIN pad gives the PIN block, then PurchaseRequest sends the amount,
    // the PIN block and track 2
    private Transaction purchase(String amount, String track2, String pin) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] pinBlock = new String[1];
        new PinController(activity).requestPin(track2, block -> pinBlock[0] = block, amount);
        ShadowLooper.idleMainLooper();
        HsmStandIn.pressKeys(pin);
        HsmStandIn.pressEnter();
        assertNotNull(await(() -> pinBlock[0]));
        Reply reply = new Reply();
        new PurchaseRequest(prefs.getHost(-1), prefs.getPort(-1), amount, pinBlock[0], track2, reply, false, null, null);
        return reply.await();
    }

    static class Reply implements TransactionCallback {
        volatile Transaction data;
        volatile String error;
        public void onGetData(Transaction transaction) { data = transaction; }
        public void onGetError(Exception e, String message) { error = e + ": " + message; }

        Transaction await() throws InterruptedException {
            SwitchClientsTest.await(() -> data != null || error != null ? this : null);
            assertNull(error);
            assertNotNull(data);
            return data;
        }
    }

    // AndroidAsync answers on its own thread, and some clients post to the main looper: up to 10 s
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200 && value.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return value.get();
    }
}
