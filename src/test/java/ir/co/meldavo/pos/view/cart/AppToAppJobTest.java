package ir.co.meldavo.pos.view.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import java.util.function.Supplier;
import app.bankcard.FormatUtils;
import app.billing.PrintSettings;
import app.persistence.StatusDao;
import app.prefs.AppPreferences;
import device.HsmStandIn;
import device.MagCardReaderStandIn;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.kharid.IAPActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import ir.co.meldavo.pos.view.qabz.IAQActivity;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * A payment asked for by another app: the caller starts the exported PAYMENT screen for a result
 * with a JSON request, the card is swiped, the PIN entered, the switch approves, the receipt
 * prints, and the JSON result goes back to the caller; a malformed request is refused at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppToAppJobTest {
    /**
     * Receipts are printed as image files into this folder, which setUp points the printer at
     * through the pos.printer.dir property.
     */
    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;
    /**
     * Set by request(), so it stays null when a test fails before sending one; stop() checks for
     * that.
     */
    private ActivityController<IAPCartActivity> cart;

    @Before
    public void terminal() throws Exception {
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(0);
        // The first receipt is required and the second optional, so an approved purchase must
        // leave at least one printed image.
        AppPreferences.getInstance().setFirstReceiptType(PrintSettings.PrintMode.REQUIRED.ordinal());
        AppPreferences.getInstance().setSecondReceiptType(PrintSettings.PrintRequirement.OPTIONAL.ordinal());
        // The terminal's app has run before (its launcher seeds the status row of pending work)
        StatusDao.insertStatus(RuntimeEnvironment.getApplication(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        // The cart screen is taken through pause, stop and destroy before the terminal stops.
        if (cart != null) cart.pause().stop().destroy();
        terminal.stop();
    }

    @Test
    public void appToAppPurchaseReturnsApprovedResultAndDebitsTheCard() throws Exception {
        shadowOf(Robolectric.buildActivity(CartActivity.class).create().get()).clearNextStartedActivities(); // the home screen, reading, behind the request
        // A purchase request for 1,500,000.
        Activity caller = request("{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":\"0\",\"ECRType\":\"1\",\"Amount\":\"1500000\"}");
        cart.pause().resume(); // the screen goes off and on while the customer finds the card
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        // The swipe makes the cart screen start the payment screen for a result, and await polls
        // until it appears.
        ShadowActivity.IntentForResult toPay = await(() -> shadowOf(caller).getNextStartedActivityForResult());
        assertNotNull("the swipe opened nothing", toPay);
        assertEquals(IAPActivity.class.getName(), toPay.intent.getComponent().getClassName());
        Activity pay = Robolectric.buildActivity(IAPActivity.class, toPay.intent).setup().visible().get();
        EditText amount = pay.findViewById(R.id.et_amount);
        // The requested 1500000 is shown grouped as 1,500,000 and written in Persian digits.
        assertEquals(ui.format.FormatUtils.toPersianDigits("1,500,000"), amount.getText().toString());
        // ENTER on the amount field moves on to PIN entry, after the main looper runs.
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        ShadowActivity.IntentForResult toReceipt = await(() -> shadowOf(pay).getNextStartedActivityForResult());
        assertNotNull("the approved purchase opened no result screen", toReceipt);
        // The card starts at 50,000,000, as the timeout test shows, so 50,000,000 − 1,500,000 =
        // 48,500,000.
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        assertTrue("no receipt printed", printed.getRoot().listFiles((d, n) -> n.endsWith(".png")).length > 0);
        // The merchant confirms on the result screen; each screen hands its result back up
        Activity receipt = Robolectric.buildActivity(KharidResultActivity.class, toReceipt.intent).setup().visible().get();
        receipt.findViewById(R.id.confirm_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The separately built activities do not pass results to each other, so the test relays
        // them by hand: the receipt screen's result to the payment screen, then the payment
        // screen's result to the caller.
        shadowOf(pay).receiveResult(toReceipt.intent, shadowOf(receipt).getResultCode(), shadowOf(receipt).getResultIntent());
        shadowOf(caller).receiveResult(toPay.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(caller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
        JSONObject result = new JSONObject(shadowOf(caller).getResultIntent().getStringExtra("Result"));
        assertEquals("OK", result.getString("Status"));
        assertEquals("@@PNA@@", result.getString("AndroidPosMessageHeader"));
        assertEquals("00", result.getString("ResponseCode"));
        assertEquals(BankSwitchStandIn.TERMINAL_ID, result.getString("TerminalID"));
        // Only the first six and last four digits of the card number appear in the result.
        assertEquals("603799***7890", result.getString("CustomerCardNO"));
        // The STAN in the result must equal field 11 of the first 0200 message the switch
        // received.
        assertEquals(bankSwitch.getRequests().stream().filter(r -> "0200".equals(r.mti)).findFirst().get().field(11), result.getString("STAN"));
        assertTrue(result.toString(), result.getString("RRN").length() > 0);
    }

    @Test
    public void pinEnteredAfterTheTimeoutResultSendsNoPurchase() throws Exception {
        Activity caller = request("{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":\"0\",\"ECRType\":\"1\",\"Amount\":\"1500000\"}");
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        ShadowActivity.IntentForResult toPay = await(() -> shadowOf(caller).getNextStartedActivityForResult());
        assertNotNull("the swipe opened nothing", toPay);
        Activity pay = Robolectric.buildActivity(IAPActivity.class, toPay.intent).setup().visible().get();
        ((EditText) pay.findViewById(R.id.et_amount)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Advances the main looper clock by 30 seconds while the PIN pad waits. The payment screen
        // must end with response code 201 before any PIN arrives.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS); // the PIN pad is open when the 30 s run out
        assertTrue(pay.isFinishing());
        assertEquals("201", new JSONObject(shadowOf(pay).getResultIntent().getStringExtra("Result")).getString("ResponseCode"));
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        StartApp.settle(3000);
        // Keys pressed after the timeout must send no 0200 message, and the balance must stay at
        // its starting 50,000,000.
        assertEquals("a purchase went out after the timeout", 0, bankSwitch.getRequests().stream().filter(r -> "0200".equals(r.mti)).count());
        assertEquals(50_000_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
    }

    @Test
    public void appToAppBillIsPaidAtTheSwitch() throws Exception {
        org.robolectric.shadows.ShadowBuild.setModel("D300"); // the terminal this app is built for, whose PIN pad the bill screen asks
        // An electricity bill with valid check digits, 1,500,000 rial by its payment id
        Activity caller = request("{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":\"1\",\"ECRType\":\"1\",\"BillId\":\"9876543220\",\"PaymentId\":\"150031201\"}");
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        ShadowActivity.IntentForResult toPay = await(() -> shadowOf(caller).getNextStartedActivityForResult());
        assertNotNull("the swipe opened nothing", toPay);
        assertEquals(IAQActivity.class.getName(), toPay.intent.getComponent().getClassName());
        Activity pay = Robolectric.buildActivity(IAQActivity.class, toPay.intent).setup().visible().get();
        pay.findViewById(R.id.check_btn).performClick();
        pay.findViewById(R.id.et_5).performClick(); // the PIN field opens the PIN pad
        start.StartApp.settle(200);
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        // Waits until the bill screen is finishing. The lambda returns null until then, so a
        // timeout surfaces as a null here.
        assertNotNull("the bill screen did not end", await(() -> pay.isFinishing() ? pay : null));
        JSONObject result = new JSONObject(shadowOf(pay).getResultIntent().getStringExtra("Result"));
        assertEquals(result.toString(), "OK", result.getString("Status"));
        assertTrue(bankSwitch.isBillPaid("9876543220", "150031201"));
        // 50,000,000 − 1,500,000 = 48,500,000 after the bill.
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
    }

    @Test
    public void appToAppBillBeyondIntRangeIsPaidItsExactAmount() throws Exception {
        org.robolectric.shadows.ShadowBuild.setModel("D300");
        // The balance is raised so the 3,000,000,000 bill can be covered. That amount is beyond
        // Integer.MAX_VALUE (2,147,483,647).
        bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).setBalance(5_000_000_000L);
        // 3,000,000 thousand rial by its payment id, more than an int holds
        Activity caller = request("{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":\"1\",\"ECRType\":\"1\",\"BillId\":\"9876543220\",\"PaymentId\":\"300000031200\"}");
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        ShadowActivity.IntentForResult toPay = await(() -> shadowOf(caller).getNextStartedActivityForResult());
        assertNotNull("the swipe opened nothing", toPay);
        Activity pay = Robolectric.buildActivity(IAQActivity.class, toPay.intent).setup().visible().get();
        EditText amount = pay.findViewById(R.id.et_3);
        // Digits are converted back to English so the grouped amount can be compared as plain
        // text.
        assertEquals("3,000,000,000", ui.format.FormatUtils.toEnglishDigits(amount.getText().toString()));
        pay.findViewById(R.id.check_btn).performClick();
        // Pressing check must leave the amount intact rather than truncated to int range.
        assertEquals("3,000,000,000", ui.format.FormatUtils.toEnglishDigits(amount.getText().toString()));
        pay.findViewById(R.id.et_5).performClick();
        start.StartApp.settle(200);
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        assertNotNull("the bill screen did not end", await(() -> pay.isFinishing() ? pay : null));
        assertTrue(bankSwitch.isBillPaid("9876543220", "300000031200"));
        // 5,000,000,000 − 3,000,000,000 = 2,000,000,000, so the full long amount was debited.
        assertEquals(2_000_000_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
    }

    @Test
    public void malformedRequestIsRefusedWithFormatError() throws Exception {
        // JSON cut off after a key makes the cart screen finish at once, still with RESULT_OK, but
        // with an ERROR status.
        Activity caller = request("{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":");
        assertTrue(caller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
        JSONObject result = new JSONObject(shadowOf(caller).getResultIntent().getStringExtra("Result"));
        assertEquals("ERROR", result.getString("Status"));
        assertEquals("101", result.getString("ResponseCode"));
        assertEquals("01", result.getString("ResponseType"));
        assertEquals(caller.getString(R.string.message_format_error), result.getString("Description"));
    }

    /** Another app's request, sent by the action the manifest exports, started for a result. */
    private Activity request(String json) {
        // The request travels as the Data extra of the action the manifest exports.
        Intent payment = new Intent("ir.co.meldavo.pos.d300.PAYMENT").putExtra("Data", json);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(payment, 0);
        assertNotNull("no screen takes the PAYMENT action", target);
        assertTrue(target.activityInfo.exported);
        assertEquals(IAPCartActivity.class.getName(), target.activityInfo.name);
        // The resolved component is set on the intent so Robolectric builds exactly that activity,
        // IAPCartActivity.
        payment.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        // The controller is kept in cart so tests can pause and resume it and stop() can destroy
        // it.
        cart = Robolectric.buildActivity(IAPCartActivity.class, payment).setup().visible();
        return cart.get();
    }

    // The reader, the switch and the printer answer on their own threads: up to 15 s
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Callers treat a null result as the value never appearing and assert on it.
        return StartApp.await(value, 50);
    }
}
