package ir.co.meldavo.pos.view.kharid;

import static start.StartApp.await;
import static start.StartApp.pinEntered;
import static start.StartApp.follow;
import static start.StartApp.layOut;
import static start.StartApp.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.bankcard.FormatUtils;
import app.billing.PrintSettings;
import app.prefs.AppPreferences;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * The card purchase as the merchant makes it: from the main menu a swipe opened, the purchase tile,
 * the amount and Enter, the PIN on the PIN pad, the switch's answer, the receipt and the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseJobTest {
    /**
     * Appended after the card number to form the track 2 that a swipe carries into the screens.
     */
    private static final String EXPIRY = "=2512101123456789012";

    /**
     * Receipt images land here through the pos.printer.dir property; receipts() counts the .png
     * files in it.
     */
    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;

    @Before
    public void terminal() throws Exception {
        // Set before the terminal starts, so output goes to this test's own temporary folder.
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(0);
        // The shop's print settings: the customer copy prints at once, the merchant copy on request
        AppPreferences.getInstance().setFirstReceiptType(PrintSettings.PrintMode.REQUIRED.ordinal());
        AppPreferences.getInstance().setSecondReceiptType(PrintSettings.PrintRequirement.OPTIONAL.ordinal());
        // Runs after the print settings are stored, so the session after logon starts with them.
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        // Also run mid-test by the SIPA test before its restart.
        terminal.stop();
    }

    @Test
    public void approvedPurchaseDebitsTheCardPrintsAndShowsTheAmount() throws Exception {
        // Every tested card purchase starts from a 50,000,000 balance: here 50,000,000 - 1,500,000
        // leaves 48,500,000.
        Activity result = purchase(BankSwitchStandIn.DEFAULT_CARD, "1500000", "1234");
        assertEquals(48_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        // Processing code 000000 in field 3 picks the purchase out of every request the switch
        // logged, including those from logon.
        assertEquals("0200", bankSwitch.getRequests().stream().filter(r -> "000000".equals(r.field(3))).findFirst().get().mti);
        assertTrue("no receipt printed", receipts() > 0);
        String shown = visibleText(result.getWindow().getDecorView());
        // Amounts appear grouped by thousands and in Persian digits, so the expected text goes
        // through the same conversion.
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("1,500,000")));
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits(BankSwitchStandIn.TERMINAL_ID)));
    }

    @Test
    public void purchasePastTheBalanceIsDeclinedWithoutDebit() throws Exception {
        // The card holds 100,000 and the amount is 5,000,000, so the switch must refuse.
        Activity result = purchase(BankSwitchStandIn.LOW_BALANCE_CARD, "5000000", "4321");
        assertEquals(100_000L, bankSwitch.getAccount(BankSwitchStandIn.LOW_BALANCE_CARD).getBalance());
        assertEquals("51", bankSwitch.getLastRequest().getResponseCode());
        String shown = visibleText(result.getWindow().getDecorView());
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(shown, shown.contains(context.getString(R.string.res_e_mojodi_kafi_nist)));
        // The result screen shows the refusal message and the response code.
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("51")));
    }

    @Test
    public void reprintsByTheReceiptsReferenceAndTrackingNumbersFindThePurchase() throws Exception {
        Activity result = purchase(BankSwitchStandIn.DEFAULT_CARD, "1500000", "1234");
        BankSwitchStandIn.Request paid = bankSwitch.getRequests().stream().filter(r -> "000000".equals(r.field(3))).findFirst().get();
        // The reply's field 37 is the reference number and field 11 the trace number; the result
        // screen shows them as trace/reference.
        String rrn = paid.reply.get(37), stan = paid.reply.get(11);
        assertTrue(visibleText(result.getWindow().getDecorView()).contains(ui.format.FormatUtils.toPersianDigits(stan + "/" + rrn)));
        // The shop menu's two reprint rows open the form with these types; the merchant types the number
        for (String[] by : new String[][]{{"2002", rrn}, {"2003", stan}}) {
            // Counted before each reprint, so a new file proves this reprint printed and the
            // receipt from the purchase does not count.
            int printedBefore = receipts();
            Intent row = new Intent(RuntimeEnvironment.getApplication(), ir.co.meldavo.pos.view.setting.SettingFormActivity.class)
                    .putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, Integer.parseInt(by[0]));
            Activity form = Robolectric.buildActivity(ir.co.meldavo.pos.view.setting.SettingFormActivity.class, row).setup().visible().get();
            ((EditText) form.findViewById(R.id.et_1)).setText(by[1]);
            form.findViewById(R.id.confirm_btn).performClick();
            // The found purchase opens in a new screen, laid out so its text can be read.
            Activity found = follow(form);
            layOut(found);
            String shown = visibleText(found.getWindow().getDecorView());
            assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits(rrn)));
            assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("1,500,000")));
            found.findViewById(R.id.confirm_btn).performClick();
            // await keeps polling while the supplier returns null, so the lambda gives null until
            // the file count grows.
            assertNotNull("the reprint printed nothing", await(() -> receipts() > printedBefore ? true : null));
        }
    }

    /** From the main menu to the result screen, as the merchant and the card holder act. */
    private Activity purchase(String pan, String amount, String pin) throws Exception {
        // Building the main menu with track 2 in the intent stands in for the swipe at home that
        // opens it.
        Intent swiped = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra(TypeFaceActivity.KEY_TRACK2, pan + EXPIRY);
        Activity menu = Robolectric.buildActivity(MainMenuActivity.class, swiped).setup().visible().get();
        GridView tiles = menu.findViewById(R.id.gridView);
        // The grid creates its children only during layout; without this, getChildAt(0) would
        // return null.
        layOut(menu);
        // Tile 0 is the plain purchase, which the next assertion confirms by checking the class of
        // the screen it opens.
        tiles.performItemClick(tiles.getChildAt(0), 0, tiles.getAdapter().getItemId(0));
        Activity kharid = follow(menu);
        assertEquals(KharidActivity.class, kharid.getClass());
        EditText amountField = kharid.findViewById(R.id.et_amount);
        amountField.setText(amount);
        amountField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Runs the work the Enter key posted to the main thread before the PIN is entered.
        ShadowLooper.idleMainLooper();
        Intent next = pinEntered(kharid, pin);
        assertEquals(KharidResultActivity.class.getName(), next.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(KharidResultActivity.class, next).setup().visible().get();
        layOut(result);
        return result;
    }

    private int receipts() {
        File[] files = printed.getRoot().listFiles((dir, name) -> name.endsWith(".png"));
        // listFiles gives null when the folder cannot be read, which counts here as no receipts.
        return files == null ? 0 : files.length;
    }

    @Test
    public void identifiedPurchaseCarriesItsIdToTheSwitchTheRowTheReceiptAndTheResult() throws Exception {
        Activity menu = swipedAtHome();
        assertEquals(MainMenuActivity.class, menu.getClass());
        GridView tiles = menu.findViewById(R.id.gridView);
        layOut(menu);
        // Tile 4 opens the purchase form that also takes a purchase id.
        tiles.performItemClick(tiles.getChildAt(4), 4, tiles.getAdapter().getItemId(4));  // purchase with id
        Activity kharid = follow(menu);
        ((EditText) kharid.findViewById(R.id.et_purchase_id)).setText("4455667788");
        EditText amountField = kharid.findViewById(R.id.et_amount);
        amountField.setText("300000");
        amountField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        Intent next = pinEntered(kharid, "1234");
        BankSwitchStandIn.Request paid = bankSwitch.getRequests().stream().filter(r -> "000000".equals(r.field(3))).findFirst().get();
        // The purchase id travels to the switch in data element 50.
        assertEquals("4455667788", paid.data.get("50"));
        // 50,000,000 - 300,000 leaves 49,700,000.
        assertEquals(49_700_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        app.transactions.TransactionRecord row = app.transactions.TransactionQueries.findFirstByProcessCode(
                RuntimeEnvironment.getApplication(), AppPreferences.getInstance().getLastTransactionId());
        assertEquals("4455667788", row.getPaymentId());
        assertEquals("00", row.getResponseCode());
        assertTrue("no receipt printed", receipts() > 0);
        Activity result = Robolectric.buildActivity(KharidResultActivity.class, next).setup().visible().get();
        String shown = visibleText(result);
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("4455667788")));
    }

    @Test
    public void fixedAmountSetByTheShopIsPaidWithASwipeAtHomeAndAPin() throws Exception {
        // The services list of the shop settings (behind the shop password) opens this setting
        Activity setting = Robolectric.buildActivity(ir.co.meldavo.pos.view.setting.SettingFixedAmountActivity.class).setup().visible().get();
        ((android.widget.Spinner) setting.findViewById(R.id.customer_print_spinner)).setSelection(app.billing.PricingMode.FIXED_AMOUNT.ordinal());
        // Lets the spinner's selection reach its listener before the amount is typed and
        // confirmed.
        ShadowLooper.idleMainLooper();
        ((EditText) setting.findViewById(R.id.amount_et)).setText("120000");
        setting.findViewById(R.id.confirm_btn).performClick();
        Activity fixed = swipedAtHome();
        // With a fixed amount saved, the swipe at home opens the fixed-amount screen rather than
        // the main menu.
        assertEquals(FixedAmountActivity.class, fixed.getClass());
        assertTrue(visibleText(fixed).contains(ui.format.FormatUtils.toPersianDigits("120,000")));
        // A key-up Enter here, unlike the key-down used on the amount fields, confirms the fixed
        // amount.
        fixed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        Intent next = pinEntered(fixed, "1234");
        assertEquals(KharidResultActivity.class.getName(), next.getComponent().getClassName());
        // Field 4 holds the amount zero-padded to 12 digits: 120000 becomes 000000120000.
        assertEquals("000000120000", bankSwitch.getRequests().stream().filter(r -> "000000".equals(r.field(3))).findFirst().get().field(4));
        // 50,000,000 - 120,000 leaves 49,880,000.
        assertEquals(49_880_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        assertTrue("no receipt printed", receipts() > 0);
        Activity result = Robolectric.buildActivity(KharidResultActivity.class, next).setup().visible().get();
        String shown = visibleText(result);
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("120,000")));
    }

    /** The launcher starts the app, the card is swiped at home; the screen the swipe opens. */
    private Activity swipedAtHome() throws Exception {
        Activity main = Robolectric.buildActivity(ir.co.meldavo.pos.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The launcher screen starts the home screen on its own, and await polls until it has.
        Intent toHome = await(() -> Shadows.shadowOf(main).getNextStartedActivity());
        Activity home = Robolectric.buildActivity(ir.co.meldavo.pos.view.cart.CartActivity.class, toHome).setup().visible().get();
        device.MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + EXPIRY);
        Intent swiped = await(() -> Shadows.shadowOf(home).getNextStartedActivity());
        assertNotNull("the swipe at home opened nothing", swiped);
        // The class comes from the started intent, so this returns whichever screen the current
        // settings make the swipe open.
        return Robolectric.buildActivity(Class.forName(swiped.getComponent().getClassName()).asSubclass(Activity.class), swiped)
                .setup().visible().get();
    }

    @Test
    public void sipaPurchaseGoesToTheAccountChosenAmongThoseTheConfigurationBrought() throws Exception {
        // Replaces the terminal built in the before method with a type 1 terminal; the after
        // method stops this one.
        terminal.stop();
        terminal.terminal(1);  // a SIPA terminal
        terminal.behindTheLogon();
        // The home screen's configuration exchange, where a successful logon hands over, brings the accounts
        Activity home = follow(Robolectric.buildActivity(ir.co.meldavo.pos.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
        // The method is read through reflection and made accessible, so the test can call it
        // directly on the home screen.
        java.lang.reflect.Method configuration = ir.co.meldavo.pos.view.cart.CartActivity.class.getDeclaredMethod("fetchConfiguration");
        configuration.setAccessible(true);
        configuration.invoke(home);
        // Waits until the configuration reply has stored both accounts for owner 1.
        assertNotNull(await(() -> sheba.AccountRepository.listForOwner(home, 1).size() == 2 ? true : null));
        // The account setting of the shop settings (behind the shop password): several accounts, chosen at purchase
        Activity setting = Robolectric.buildActivity(ir.co.meldavo.pos.view.setting.AccountSettingActivity.class).setup().visible().get();
        // Chooses several accounts, turns on the choice at purchase, and lays the list out so its
        // rows exist.
        setting.findViewById(R.id.rbMultiAccount).performClick();
        setting.findViewById(R.id.multi_account_switch).performClick();
        layOut(setting);
        ((androidx.recyclerview.widget.RecyclerView) setting.findViewById(R.id.rvAccounts)).getChildAt(0).performClick();
        android.view.ViewGroup form = (android.view.ViewGroup) setting.findViewById(R.id.radioGroup).getParent();
        // The Confirm button is the last child of the form that holds the radio group.
        form.getChildAt(form.getChildCount() - 1).performClick();  // Confirm
        Intent swiped = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra(TypeFaceActivity.KEY_TRACK2, BankSwitchStandIn.DEFAULT_CARD + EXPIRY);
        Activity menu = Robolectric.buildActivity(MainMenuActivity.class, swiped).setup().visible().get();
        GridView tiles = menu.findViewById(R.id.gridView);
        layOut(menu);
        tiles.performItemClick(tiles.getChildAt(0), 0, tiles.getAdapter().getItemId(0));
        Activity kharid = follow(menu);
        EditText amountField = kharid.findViewById(R.id.et_amount);
        amountField.setText("200000");
        amountField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        // With several accounts enabled, Enter on the amount opens a dialog listing them; row 1
        // picks the second account.
        android.widget.ListView accounts = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, accounts.getAdapter().getItemId(1));
        Intent next = pinEntered(kharid, "1234");
        String second = sheba.AccountRepository.listForOwner(kharid, 1).get(1).getSheba();
        BankSwitchStandIn.Request paid = bankSwitch.getRequests().stream().filter(r -> "000000".equals(r.field(3))).findFirst().get();
        // This terminal type sends its purchase with MTI 1200, not the 0200 of the other tests.
        assertEquals("1200", paid.mti);
        // The chosen account's sheba goes to the switch in data element 55 and is stored on the
        // transaction row.
        assertEquals(second, paid.data.get("55"));
        // 50,000,000 - 200,000 leaves 49,800,000.
        assertEquals(49_800_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        assertEquals(second, app.transactions.TransactionQueries.findFirstByProcessCode(
                RuntimeEnvironment.getApplication(), AppPreferences.getInstance().getLastTransactionId()).getAccount());
        assertTrue("no receipt printed", receipts() > 0);
        String shown = visibleText(Robolectric.buildActivity(KharidResultActivity.class, next).setup().visible().get());
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("200,000")));
    }
}
