package ir.co.meldavo.pos.view.kharid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import app.bankcard.FormatUtils;
import app.persistence.StatusDao;
import app.prefs.AppPreferences;
import device.HsmStandIn;
import device.MagCardReaderStandIn;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.cart.PC2PosCartActivity;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * A purchase asked for by the cash register over TCP (PC2POS): the home screen listens, the
 * register sends the amount, the card is swiped, the PIN entered, the switch approves, and the
 * approval goes back to the register on the same connection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CashRegisterJobTest {
    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;
    private int registerPort;

    @Before
    public void terminal() throws Exception {
        // Debug logging off, as on a shop's terminal: the home screen's first resume then uploads no
        // logs (that upload, when it ends, starts the home screen's reader again)
        logging.Logger.debugEnabled = false;
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(0);
        // The shop's PC2POS setting: on, on a free port of the terminal
        try (ServerSocket free = new ServerSocket(0)) { registerPort = free.getLocalPort(); }
        AppPreferences.getInstance().setPc2posEnabled(true);
        AppPreferences.getInstance().setPc2posPort(registerPort);
        AppPreferences.getInstance().setPc2posTimeout(60);
        StatusDao.insertStatus(RuntimeEnvironment.getApplication(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        if (Application.paymentManager != null) Application.paymentManager.stop();
        logging.Logger.debugEnabled = true;
        terminal.stop();
    }

    @Test
    public void registerAmountIsChargedToTheSwipedCardAndTheApprovalGoesBack() throws Exception {
        Activity home = Robolectric.buildActivity(CartActivity.class).setup().visible().get();
        // The cash register connects to the terminal and sends the amount: AM, its length, the value
        Socket register = await(() -> {
            try { return new Socket("127.0.0.1", registerPort); } catch (java.io.IOException e) { return null; }
        });
        assertNotNull("the home screen does not listen for the cash register", register);
        register.setSoTimeout(15000);
        register.getOutputStream().write("0012AM0071500000".getBytes());
        Intent toCart = await(() -> shadowOf(home).getNextStartedActivity());
        assertNotNull("the register's amount opened nothing", toCart);
        assertEquals(PC2PosCartActivity.class.getName(), toCart.getComponent().getClassName());
        ShadowLooper.idleMainLooper(); // the home screen stops its own reader on the main thread
        Activity cart = Robolectric.buildActivity(PC2PosCartActivity.class, toCart).setup().visible().get();
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        Intent toPay = await(() -> shadowOf(cart).getNextStartedActivity());
        assertNotNull("the swipe opened nothing", toPay);
        assertEquals(PC2PosActivity.class.getName(), toPay.getComponent().getClassName());
        Activity pay = Robolectric.buildActivity(PC2PosActivity.class, toPay).setup().visible().get();
        EditText amount = pay.findViewById(R.id.et_amount);
        assertEquals(ui.format.FormatUtils.toPersianDigits("1,500,000"), amount.getText().toString());
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        Intent toResult = await(() -> shadowOf(pay).getNextStartedActivity());
        assertNotNull("the approved purchase opened no result screen", toResult);
        assertEquals(KharidResultActivity.class.getName(), toResult.getComponent().getClassName());
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        // The register's answer: a four-digit length, "RS" and the block's length, then each field
        // as tag, three-digit length and value
        String answer = new BufferedReader(new InputStreamReader(register.getInputStream())).readLine();
        register.close();
        assertNotNull("the register got no answer", answer);
        assertEquals(answer.length() - 4, Integer.parseInt(answer.substring(0, 4)));
        assertEquals("RS" + String.format("%03d", answer.length() - 9), answer.substring(4, 9));
        Map<String, String> got = new HashMap<>();
        for (int i = 9; i < answer.length(); i += 5 + Integer.parseInt(answer.substring(i + 2, i + 5)))
            got.put(answer.substring(i, i + 2), answer.substring(i + 5, i + 5 + Integer.parseInt(answer.substring(i + 2, i + 5))));
        assertEquals(answer, "00", got.get("RS"));
        assertEquals(answer, 1_500_000L, Long.parseLong(got.get("AM")));
        assertEquals(answer, BankSwitchStandIn.TERMINAL_ID, got.get("TM"));
        assertEquals(answer, "6037990000007890", got.get("PN"));
        String stan = bankSwitch.getRequests().stream().filter(r -> "0200".equals(r.mti)).findFirst().get().field(11);
        assertEquals(answer, Long.parseLong(stan), Long.parseLong(got.get("SR")));
        assertTrue(answer, got.get("RN").length() > 0);
    }

    // The listener, the reader, the switch and the printer answer on their own threads: up to 15 s
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        return StartApp.await(value, 50);
    }
}
