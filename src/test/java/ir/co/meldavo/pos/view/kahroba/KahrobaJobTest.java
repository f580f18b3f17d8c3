package ir.co.meldavo.pos.view.kahroba;

import static start.StartApp.await;
import static start.StartApp.pinEntered;
import static start.StartApp.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import app.bankcard.FormatUtils;
import app.billing.PrintSettings;
import app.prefs.AppPreferences;
import device.EmvKernelStandIn;
import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * The contactless (Kahroba) purchase as the merchant and the card holder make it: the Kahroba
 * button at home, the purchase tile, the amount and Confirm, a tap on the EMV kernel, the switch's
 * answer, the receipt and the result screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KahrobaJobTest {
    // The AID config.TerminalConfigurator gives the kernel, and a card's track 2 on the tap
    private static final String AID = "A0000008030001";
    private static final String TRACK2 = BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012";

    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;

    @Before
    public void terminal() throws Exception {
        // Receipts are written as PNG files into this test's temporary folder, which the purchase
        // test lists to prove one printed.
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        // The contactless purchase message is built in the SIPA dialect (PurchaseSession)
        terminal.terminal(1);
        // First receipt required and second optional, set before logon.
        AppPreferences.getInstance().setFirstReceiptType(PrintSettings.PrintMode.REQUIRED.ordinal());
        AppPreferences.getInstance().setSecondReceiptType(PrintSettings.PrintRequirement.OPTIONAL.ordinal());
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
    }

    @Test
    public void tappedCardPurchaseIsApprovedDebitedPrintedAndShown() throws Exception {
        // The launcher starts the app, which seeds its status row and opens the home screen
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // MainActivity is not made visible; follow builds the screen it starts, and the test
        // checks that it is the cart screen.
        Activity home = follow(Robolectric.buildActivity(MainActivity.class, launcher).setup().get());
        assertEquals(CartActivity.class, home.getClass());
        home.findViewById(R.id.b_kahroba).performClick();
        Activity menu = follow(home);
        assertEquals(KahrobaMenuActivity.class, menu.getClass());
        ((GridView) menu.findViewById(R.id.gridView)).performItemClick(null, 0, 0);  // the purchase tile
        Activity purchase = follow(menu);
        assertEquals(KahrobaPurchaseActivity.class, purchase.getClass());

        ((EditText) purchase.findViewById(R.id.et_amount)).setText("250000");
        purchase.findViewById(R.id.confirm_btn).performClick();
        ShadowLooper.idleMainLooper();
        EmvKernelStandIn.tapCard(AID, TRACK2);
        // The result screen starts only after the switch answers, so the intent is polled for;
        // await gets null until then.
        Intent next = await(() -> Shadows.shadowOf(purchase).getNextStartedActivity());
        assertNotNull("the purchase screen opened nothing", next);
        assertEquals(KharidResultActivity.class.getName(), next.getComponent().getClassName());

        // The switch debited the tapped card, and its request carried the tap's card data
        assertEquals(49_750_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        // The balance just checked is 50,000,000 − 250,000 = 49,750,000. The purchase is the first
        // recorded request with processing code 000000, and get() throws if there is none.
        BankSwitchStandIn.Request request = bankSwitch.getRequests().stream()
                .filter(r -> "000000".equals(r.field(3))).findFirst().get();
        assertEquals("1200", request.mti);
        assertEquals(BankSwitchStandIn.DEFAULT_CARD, request.field(2));
        assertEquals(TRACK2, request.field(35));
        // Field 55 carries the kernel's data, and the card number must appear in it behind that
        // prefix.
        assertTrue(request.field(55), request.field(55).contains("5A08" + BankSwitchStandIn.DEFAULT_CARD));
        assertTrue("no receipt printed", printed.getRoot().listFiles((dir, name) -> name.endsWith(".png")).length > 0);

        Activity result = Robolectric.buildActivity(KharidResultActivity.class, next).setup().visible().get();
        String shown = visibleText(result);
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("250,000")));
        // The card shows masked, with only its leading and trailing digits.
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("603799***7890")));
    }

    @Test
    public void tappedCardBalanceReachesTheSwitchAndShowsTheBalance() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity home = follow(Robolectric.buildActivity(MainActivity.class, launcher).setup().get());
        home.findViewById(R.id.b_kahroba).performClick();
        Activity menu = follow(home);
        ((GridView) menu.findViewById(R.id.gridView)).performItemClick(null, 1, 1);  // the balance tile
        Activity balance = follow(menu);
        assertEquals(KahrobaBalanceActivity.class, balance.getClass());
        // Clicking the PIN field starts the wait for a card tap.
        balance.findViewById(R.id.et_pass).performClick();
        EmvKernelStandIn.tapCard(AID, TRACK2);
        // The NFC box hides once the tap has been read; only then is the PIN typed.
        await(() -> balance.findViewById(R.id.nfc_box).getVisibility() == View.GONE ? true : null);
        Intent next = pinEntered(balance, "1234");
        assertEquals(KharidResultActivity.class.getName(), next.getComponent().getClassName());

        // The balance inquiry is taken as the last request the switch got.
        BankSwitchStandIn.Request request = bankSwitch.getLastRequest();
        assertEquals("1200", request.mti);
        assertEquals("310000", request.field(3));
        assertEquals(BankSwitchStandIn.DEFAULT_CARD, request.field(2));
        assertEquals("00", request.getResponseCode());
        Activity result = Robolectric.buildActivity(KharidResultActivity.class, next).setup().visible().get();
        String shown = visibleText(result);
        // The default card's untouched balance, grouped and in Persian digits.
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("50,000,000")));
    }

    private static Activity follow(Activity from) throws Exception {
        // Polls for the started intent instead of reading it once; a null after the wait fails
        // with the starting screen's name.
        Intent next = await(() -> Shadows.shadowOf(from).getNextStartedActivity());
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
    }
}
