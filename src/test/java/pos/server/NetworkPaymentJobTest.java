package pos.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import app.bankcard.FormatUtils;
import app.billing.PrintSettings;
import app.persistence.StatusDao;
import app.prefs.AppPreferences;
import device.HsmStandIn;
import device.MagCardReaderStandIn;
import ir.co.meldavo.pos.controller.services.web_socket.WPSocketService;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.cart.WPCartActivity;
import ir.co.meldavo.pos.view.cart.WebServerCartActivity;
import ir.co.meldavo.pos.view.kharid.WPActivity;
import ir.co.meldavo.pos.view.kharid.WebServerKharidActivity;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * Payments asked for over the network: a GET to the terminal's own HTTP server (PosRequestHandler,
 * which the home screen starts when its setting is on) and a "Sale" message over the web-pay
 * WebSocket (PosWebSocketServer, run by WPSocketService); the card is swiped, the PIN entered, the
 * switch approves, and the answer goes back to the network client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkPaymentJobTest {
    /**
     * A fresh folder for each test receives the printer's output, so the invoice test counts only
     * its own slips.
     */
    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    /**
     * Balances are read from this switch after each payment; the assertions expect 48,500,000 left
     * on the default card after a 1,500,000 sale.
     */
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;

    @Before
    public void terminal() throws Exception {
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(0);
        // Receipt modes are stored as their enum ordinals.
        AppPreferences.getInstance().setFirstReceiptType(PrintSettings.PrintMode.REQUIRED.ordinal());
        AppPreferences.getInstance().setSecondReceiptType(PrintSettings.PrintRequirement.OPTIONAL.ordinal());
        // Stores a status row of ten fields, the first and last "1" and the other eight "0".
        StatusDao.insertStatus(RuntimeEnvironment.getApplication(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        if (Application.apiClient != null) Application.apiClient.stop();
        if (Application.socketClient != null) Application.socketClient.stop();
        terminal.stop();
    }

    @Test
    public void paymentPostedToTheLocalHttpServerIsPaidAndAnswered() throws Exception {
        // The local HTTP server is started by the cart screen only when this setting is on, so the
        // setting has to be stored before the screen is built.
        AppPreferences.getInstance().setNanoWebServerEnabled(true);
        Robolectric.buildActivity(CartActivity.class).setup();
        // The client logs in with the server's own credentials (read from it, not written here)
        java.lang.reflect.Field secret = PosRequestHandler.class.getDeclaredField("password");
        secret.setAccessible(true);
        // The password is read from the running handler through reflection and URL-encoded for the
        // query string; the amount and tracking number are the values checked in the reply.
        String query = "username=webpos&password=" + URLEncoder.encode((String) secret.get(Application.apiClient), "UTF-8")
                + "&amount=1500000&trackingNumber=TR-77";
        // The GET blocks until the payment ends, so it runs on a pool thread while this thread
        // drives the screens; its 60 s read timeout outlasts the waits below.
        CompletableFuture<String[]> answer = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8082/pnapos/payment?" + query).openConnection();
                http.setReadTimeout(60_000);
                int code = http.getResponseCode();
                // For status 400 and above getInputStream throws, so the body is read from the
                // error stream; the \A delimiter makes next() return the whole body at once.
                InputStream body = code < 400 ? http.getInputStream() : http.getErrorStream();
                return new String[]{String.valueOf(code), new Scanner(body, "UTF-8").useDelimiter("\\A").next()};
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // await moves the main looper's clock 50 ms per poll, so posts the server delays on it run
        // while the test waits for the cart it asks to open.
        Intent opened = await(() -> startedFromServer(WebServerCartActivity.class));
        assertNotNull("the payment request opened no screen", opened);
        // The home screen's reader thread is closed first, or it would take the swipe meant for
        // the server's cart.
        start.StartApp.closeLeftoverReaders(); // the home screen's reader, as the app's own stop does
        Activity cart = Robolectric.buildActivity(WebServerCartActivity.class, opened).setup().visible().get();
        payOnScreen(cart, WebServerKharidActivity.class);
        // answered as the payment ends, not after a fixed wait
        String[] reply = answer.get(5, TimeUnit.SECONDS);
        // reply[0] holds the status code and reply[1] the body, which is shown if the status is
        // not 200.
        assertEquals(reply[1], "200", reply[0]);
        JSONObject result = new JSONObject(reply[1]);
        assertEquals("OK", result.getString("Status"));
        assertEquals("00", result.getString("ResponseCode"));
        assertEquals("1500000", result.getString("Amount"));
        assertEquals("TR-77", result.getString("TrackingNumber"));
        // The card number comes back masked, keeping six leading and four trailing digits.
        assertEquals("603799***7890", result.getString("CustomerCardNO"));
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
    }

    @Test
    public void saleSentOverTheWebPaySocketIsPaidAndAnswered() throws Exception {
        // Holds up to ten messages from the server; add throws once the queue is full.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        WebSocketClient browser = webPaySocket(received);
        // The Sale message carries only the type and the amount in AM; the server opens the
        // web-pay cart itself.
        browser.send("{\"RequestType\":\"Sale\",\"AM\":\"1500000\"}");
        Intent opened = await(() -> startedFromServer(WPCartActivity.class));
        assertNotNull("the sale opened no screen", opened);
        Activity cart = Robolectric.buildActivity(WPCartActivity.class, opened).setup().visible().get();
        payOnScreen(cart, WPActivity.class);
        // Waits up to 15 s after the pay screen's result reaches the cart, and gives null if
        // nothing arrives.
        String message = received.poll(15, TimeUnit.SECONDS);
        assertNotNull("no answer on the socket", message);
        JSONObject result = new JSONObject(message);
        assertEquals(message, "00", result.getString("ResponseCode"));
        assertEquals("00", result.getString("RS"));
        assertEquals("1500000", result.getString("AM"));
        assertEquals("4020", result.getString("SC"));
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        browser.closeBlocking();
    }

    @Test
    public void invoiceSentOverTheWebPaySocketIsPrinted() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        WebSocketClient register = webPaySocket(received);
        // A cash register's invoice: two lines, the payable amount and the shop's footer
        register.send("{\"RequestType\":\"receiptBitMap\",\"CompanyName\":\"Shop\",\"invoice\":{\"num\":12,\"price\":350000,"
                + "\"sumPrice\":350000,\"sumQty\":3,\"invoiceDetail\":[{\"name\":\"Tea\",\"qty\":2,\"sumUnitPrice\":100000},"
                + "{\"name\":\"Cake\",\"qty\":1,\"sumUnitPrice\":150000}]}}");
        String message = received.poll(15, TimeUnit.SECONDS);
        assertNotNull("no answer on the socket", message);
        // The answer's ER field must be empty; on failure the whole message is shown.
        assertEquals(message, "", new JSONObject(message).getString("ER"));
        // The invoice, then the blank slip after it
        java.io.File[] slips = await(() -> {
            // Returns null until exactly two PNG files exist, and null keeps await polling; one
            // slip or three leave slips null and fail the check below.
            java.io.File[] png = printed.getRoot().listFiles((dir, name) -> name.endsWith(".png"));
            return png.length == 2 ? png : null;
        });
        assertNotNull("the invoice was not printed", slips);
        // listFiles gives no order, so only the tallest image's height is checked and it does not
        // matter which file is the invoice.
        int tallest = 0;
        for (java.io.File slip : slips) tallest = Math.max(tallest, javax.imageio.ImageIO.read(slip).getHeight());
        assertTrue("the invoice's lines are missing", tallest > 300);
        register.closeBlocking();
    }

    /** Web pay turned on, its socket service started, and a client connected to it whose messages go to received. */
    private static WebSocketClient webPaySocket(BlockingQueue<String> received) throws Exception {
        // The setting has to be on before refreshWebSocketService, which then asks for
        // WPSocketService. Robolectric only records a started service, so the test builds and
        // starts the service itself from the recorded intent.
        AppPreferences.getInstance().setWebPayEnabled(true);
        Application.refreshWebSocketService();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WPSocketService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(WPSocketService.class, service).create().startCommand(0, 1);
        // Port 1372 is where the service's server listens; only onMessage does anything, so a
        // failed connect shows up only in the assert below.
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:1372")) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { received.add(message); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception ex) { }
        };
        boolean open = client.connectBlocking(5, TimeUnit.SECONDS);
        // The server may not be listening yet when the service starts, so a failed first connect
        // is retried up to 50 times, each reconnect blocking until it opens or fails.
        for (int i = 0; i < 50 && !open; i++) open = client.reconnectBlocking();
        assertTrue("the web-pay socket did not open", client.isOpen());
        return client;
    }

    /** The card holder swipes and enters the PIN; the pay screen's result goes back to the cart. */
    private void payOnScreen(Activity cart, Class<? extends Activity> payScreen) throws Exception {
        Thread.sleep(300); // the screen's own reader thread opens
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        // Started activities with a negative request code or no component are skipped and
        // consumed, so only an explicit start for a result is taken as the pay screen.
        ShadowActivity.IntentForResult toPay = await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(cart).getNextStartedActivityForResult();
            while (next != null && (next.requestCode < 0 || next.intent.getComponent() == null)) next = shadowOf(cart).getNextStartedActivityForResult();
            return next;
        });
        assertNotNull("the swipe opened nothing", toPay);
        assertEquals(payScreen.getName(), toPay.intent.getComponent().getClassName());
        Activity pay = Robolectric.buildActivity(payScreen, toPay.intent).setup().visible().get();
        EditText amount = pay.findViewById(R.id.et_amount);
        // The pay screen shows the request's amount with thousands separators, in Persian digits.
        assertEquals(ui.format.FormatUtils.toPersianDigits("1,500,000"), amount.getText().toString());
        // Enter on the amount field moves on, and idling the main looper runs what it posted
        // before the PIN keys are pressed.
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        // Once the pay screen finishes, its result code and intent are handed to the cart by hand,
        // because the two screens are built separately and Robolectric does not pass results
        // between them.
        assertNotNull("the pay screen did not finish", await(() -> pay.isFinishing() ? pay : null));
        shadowOf(cart).receiveResult(toPay.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    /** The next screen the app was asked to open that is of the given class (others skipped). */
    private static Intent startedFromServer(Class<? extends Activity> screen) {
        // Each skipped intent is taken off the application's queue and lost. null is returned when
        // the queue runs empty, so await polls again.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName())))
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next;
    }

    // The reader, the switch, the printer and the servers answer on their own threads: up to 15 s
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // With a tick of 50, the main looper's clock moves 50 ms at each poll, so delayed
        // main-thread posts come due during the wait.
        return StartApp.await(value, 50);
    }
}
