package ir.co.meldavo.pos.view.mande;

import static start.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.bankcard.FormatUtils;
import device.HsmStandIn;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;
import ir.co.meldavo.pos.view.qabz.QabzActivity;
import menu.MainMenuItem;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * The balance inquiry and the bill payment as a user runs them: the card swiped at home opens the
 * main menu with its track 2, a tile opens the job's screen, the user types and enters the PIN on
 * the PIN pad, the switch stand-in answers, and the result screen shows what the switch holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InquiryJobsTest {
    private static final String CARD = BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012";
    // An electricity bill (second last digit 2) with valid check digits; the payment id without
    // its last five digits, 1500, makes 1,500,000 rial
    private static final String BILL_ID = "9876543220";
    private static final String PAYMENT_ID = "150031201";
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;
    @Rule
    public TemporaryFolder printed = new TemporaryFolder();

    @Before
    public void terminal() throws Exception {
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(0);
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("pos.printer.dir");
        terminal.stop();
    }

    @Test
    public void balanceShownIsTheSwitchsAccountBalance() throws Exception {
        Activity mande = openTile(27001);
        assertEquals(MandeActivity.class, mande.getClass());
        // A tap on the PIN field opens the PIN pad
        mande.findViewById(R.id.et_pass).performClick();
        enterPin("1234");
        Activity result = follow(mande);
        BankSwitchStandIn.Request request = bankSwitch.getLastRequest();
        assertEquals("310000", request.field(3));
        assertEquals("00", request.getResponseCode());
        String balance = ui.format.FormatUtils.toPersianDigits(String.format("%,d",
                bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance()));
        String shown = visibleText(result);
        assertTrue(shown, shown.contains(balance));
    }

    @Test
    public void billIsPaidAtTheSwitchAndTheResultShowsIt() throws Exception {
        Activity qabz = openTile(27003);
        assertEquals(QabzActivity.class, qabz.getClass());
        ((TextView) qabz.findViewById(R.id.et_1)).setText(BILL_ID);
        ((TextView) qabz.findViewById(R.id.et_2)).setText(PAYMENT_ID);
        qabz.findViewById(R.id.check_btn).performClick();
        // The amount comes from the payment id
        assertEquals("1,500,000", ui.format.FormatUtils.toEnglishDigits(((TextView) qabz.findViewById(R.id.et_3)).getText().toString()));
        qabz.findViewById(R.id.et_5).performClick();
        enterPin("1234");
        Activity result = follow(qabz);
        assertTrue(bankSwitch.isBillPaid(BILL_ID, PAYMENT_ID));
        BankSwitchStandIn.Request paid = bankSwitch.getRequests().get(bankSwitch.getRequests().size() - 2);
        assertEquals("170000", paid.field(3));
        // The bill's row holds the reply's RRN, date and time and the trace (tracking) number
        app.transactions.TransactionRecord row = app.transactions.TransactionQueries.findLatestByCode(RuntimeEnvironment.getApplication(), 2114);
        assertEquals(paid.reply.get(37), row.getRrn());
        assertEquals(java.time.Year.now() + paid.reply.get(13), row.getDate());
        assertEquals(paid.reply.get(12), row.getTime());
        assertEquals(Integer.parseInt(paid.reply.get(11)), Integer.parseInt(row.getStan()));
        // The advice followed, and the receipt was printed before the result screen opened
        assertEquals("0220", bankSwitch.getLastRequest().mti);
        assertTrue("no receipt printed", printed.getRoot().listFiles().length > 0);
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        String shown = visibleText(result);
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("1,500,000")));
        assertTrue(shown, shown.contains(getString(R.string.qabz_amount)));
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits(BankSwitchStandIn.TERMINAL_ID)));
    }

    @Test
    public void billBeyondIntRangeIsPaidItsExactAmount() throws Exception {
        bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).setBalance(5_000_000_000L);
        String paymentId = "300000031200"; // 3,000,000 thousand rial, more than an int holds
        Activity qabz = openTile(27003);
        ((TextView) qabz.findViewById(R.id.et_1)).setText(BILL_ID);
        ((TextView) qabz.findViewById(R.id.et_2)).setText(paymentId);
        qabz.findViewById(R.id.check_btn).performClick();
        assertEquals("3,000,000,000", ui.format.FormatUtils.toEnglishDigits(((TextView) qabz.findViewById(R.id.et_3)).getText().toString()));
        qabz.findViewById(R.id.et_5).performClick();
        enterPin("1234");
        follow(qabz);
        assertTrue(bankSwitch.isBillPaid(BILL_ID, paymentId));
        assertEquals(2_000_000_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
    }

    // The main menu as the swipe at home opens it, and a tap on the tile of the given type
    private Activity openTile(int type) throws Exception {
        Intent swipe = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra(TypeFaceActivity.KEY_TRACK2, CARD);
        Activity menu = Robolectric.buildActivity(MainMenuActivity.class, swipe).setup().visible().get();
        GridView grid = menu.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((MainMenuItem) grid.getItemAtPosition(i)).getType() == type)
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
        return follow(menu);
    }

    private static void enterPin(String pin) throws InterruptedException {
        settle(200);
        HsmStandIn.pressKeys(pin);
        HsmStandIn.pressEnter();
    }

    // Waits up to 20 s for the screen the activity starts, and starts it with the same intent
    private static Activity follow(Activity from) throws Exception {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            settle(100);
            next = Shadows.shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // The text on screen, with the window laid out as on the terminal's display
    private static String visibleText(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        return start.StartApp.visibleText(root);
    }

}
