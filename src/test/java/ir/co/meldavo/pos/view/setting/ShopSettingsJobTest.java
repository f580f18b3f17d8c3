/*
 * Drives the merchant's shop and support settings screens end to end under Robolectric. Each test
 * seeds the terminal's preferences and transaction rows directly, then opens screens and taps
 * their visible text as a user would. setUp starts the StartApp terminal and points the printer at
 * a temporary folder, so printed slips can be counted as .png files; tearDown removes any inserted
 * card, stops the terminal and clears that property. Screens are chained by following the intent
 * the previous screen started, and work done off the main thread is awaited by polling.
 */
package ir.co.meldavo.pos.view.setting;

import static app.bankcard.FormatUtils.bytesToHex;
import static app.bankcard.FormatUtils.hexToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static start.StartApp.follow;
import static start.StartApp.layOut;
import static start.StartApp.visibleText;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.persistence.StatusDao;
import app.prefs.AppPreferences;
import app.transactions.TransactionQueries;
import device.IccCardReaderStandIn;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.cart.SipaIcCartActivity;
import ir.co.meldavo.pos.view.setting.shift.ShiftOpenActivity;
import ir.co.meldavo.pos.view.setting.shift.ShiftSettingActivity;
import ir.co.meldavo.pos.view.setting.subtransaction.SubTransactionActivity;
import server.BankSwitchStandIn;
import start.StartApp;
import ui.format.FormatUtils;

/**
 * The merchant's settings behind the shop password. The gate (DialogFactory check 5001) stays in
 * force: its own test only meets wrong passwords; the jobs behind it begin at the screen the gate
 * opens on success, ShopSettingActivity with KEY_SETING_TYPE 4001. The support settings behind the
 * support password (check 5002, which accepts nothing) begin likewise at KEY_SETING_TYPE 4002.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopSettingsJobTest {
    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        terminal.terminal();
        // Set anew before each test because tearDown clears it; slips() counts the files that land
        // in this folder.
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        // The terminal as its key card and logon leave it
        AppPreferences.getInstance().setGkeyInserted(true);
        AppPreferences.getInstance().setPinMac(true);
    }

    @After
    public void tearDown() throws Exception {
        // Takes out any card loadKeyCard inserted, so the next test starts with an empty reader.
        IccCardReaderStandIn.remove();
        terminal.stop();
        System.clearProperty("pos.printer.dir");
    }

    @Test
    public void dayReportShowsAndPrintsTheDaysPurchases() throws Exception {
        // Both report rows share one helper; only the menu row and the purchase amount differ.
        reportShowsAndPrintsThePurchase(R.string.sum_transaction, "50000");
    }

    @Test
    public void dailyReportShowsAndPrintsTheDaysPurchases() throws Exception {
        reportShowsAndPrintsThePurchase(R.string.daily_report, "60000");
    }

    /**
     * A purchase, then the shop menu's report row that goes through the date form to the result
     * screen (the form's range is today unless the merchant picks other dates): the report shows
     * the purchase and prints.
     */
    private void reportShowsAndPrintsThePurchase(int row, String paid) throws Exception {
        // The purchase row is written before the shop screen opens, so it falls inside the form's
        // default range of today.
        approvedPurchase(paid);
        Activity shop = behindTheGate();
        tap(shop, row);
        Activity form = follow(shop);
        tap(form, R.string.preview);
        Activity report = follow(form);
        // The report shows amounts grouped and in Persian digits, so the expected text is built
        // with the same two formatters rather than compared as the raw string.
        String amount = FormatUtils.toPersianDigits(FormatUtils.formatAmount(paid));
        assertTrue("the report shows no purchase", await(() -> visibleText(report).contains(amount)));
        // Confirm starts printing off the main thread, which is why the slip count is polled
        // rather than read once.
        report.findViewById(R.id.confirm_btn).performClick();
        assertTrue("nothing printed", await(() -> slips() > 0));
    }

    @Test
    public void switchChoiceTurnsTheTerminalToS2mAndBack() throws Exception {
        AppPreferences.getInstance().setSwitchType(1); // the type a new terminal stores (SIPA)
        StatusDao.insertStatus(context, "1", "0", "0", "0", "0", "0", "0", "0", "0", "1"); // the row the start seeds
        ActivityController<ShopSettingActivity> support = support();
        // Index 0 on the switch spinner stores type 0, and the support menu then shows the key
        // card row for that switch; index 1 brings back the SIPA card row.
        chooseSwitch(support, 0);
        assertEquals(0, AppPreferences.getInstance().getSwitchType());
        assertTrue(visibleText(support.get()).contains(context.getString(R.string.key_cart_loading_a)));
        chooseSwitch(support, 1);
        assertEquals(1, AppPreferences.getInstance().getSwitchType());
        assertTrue(visibleText(support.get()).contains(context.getString(R.string.sipa_loading_ic_cart_a)));
    }

    @Test
    public void sipaKeyCardsAAndBLoadTheMasterKey() throws Exception {
        AppPreferences.getInstance().setSwitchType(1);
        // Each key is 32 hex characters, a 16-byte double-length triple-DES key.
        String master = "0123456789ABCDEFFEDCBA9876543210", factory = "00112233445566778899AABBCCDDEEFF";
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives a 128-byte modulus, so raw RSA below turns each 16-byte input into
        // a 128-byte block.
        rsa.initialize(1024);
        KeyPair pair = rsa.generateKeyPair();
        BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
        // Card A: its RSA key pair, public key in file 2 and private key in file 3 (modulus, exponent)
        Map<String, String> cardA = keyCard("0002", "81");
        // ISO 7816 READ RECORD answers: P2 14 selects short file 2 and 1C short file 3, record 1
        // holds the modulus and record 2 the exponent, and each answer ends in status 9000.
        cardA.put("00B2011400", hex(modulus) + "9000");
        cardA.put("00B2021400", hex(((RSAPublicKey) pair.getPublic()).getPublicExponent()) + "9000");
        cardA.put("00B2011C00", hex(modulus) + "9000");
        cardA.put("00B2021C00", hex(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent()) + "9000");
        assertTrue(loadKeyCard(R.string.sipa_loading_ic_cart_a, cardA).contains(context.getString(R.string.inject_cart_a_successfully)));
        // Card B: the factory key and the master key under it, each sealed under card A's public key
        Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
        // A two-key triple-DES key expanded to the 24 bytes DESede needs by appending its first 8
        // bytes (16 hex characters) as the third key: 32 + 16 = 48 hex characters.
        des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(factory + factory.substring(0, 16)), "DESede"));
        // No padding, so each 16-byte plaintext is enciphered as an integer below the modulus, and
        // the terminal must use card A's private exponent to recover it.
        Cipher seal = Cipher.getInstance("RSA/ECB/NoPadding");
        seal.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        Map<String, String> cardB = keyCard("0004", "82");
        cardB.put("00B0840000", bytesToHex(seal.doFinal(hexToBytes(factory))) + "9000");
        // The master key is enciphered twice: first under the factory key with triple DES, then
        // sealed under card A's public key. The check below passes only if the terminal peels off
        // both layers.
        cardB.put("00B0850000", bytesToHex(seal.doFinal(des3.doFinal(hexToBytes(master)))) + "9000");
        assertTrue(loadKeyCard(R.string.sipa_loading_ic_cart_b, cardB).contains(context.getString(R.string.inject_cart_b_successfully)));
        // Compared ignoring case, since the stored hex may use either case.
        assertTrue(master.equalsIgnoreCase(AppPreferences.getInstance().getMasterTokenKey()));
        // Each of the two card loads prints a slip.
        assertTrue("the loads did not print", await(() -> slips() >= 2));
    }

    @Test
    public void rollAndServiceRequestsAreAnsweredAndPrinted() throws Exception {
        // A SIPA terminal as its connection form and configuration leave it
        BankSwitchStandIn sipa = new BankSwitchStandIn();
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setSwitchType(1);
        prefs.setIpAddress("127.0.0.1");
        // start(0) lets the server take a free port and returns it; the terminal then dials it on
        // the loopback address.
        prefs.setIpPort(sipa.start(0));
        prefs.setTerminalId(BankSwitchStandIn.TERMINAL_ID);
        prefs.setMerchantId(BankSwitchStandIn.MERCHANT_ID);
        prefs.setStoryName("نام ثبت شده");
        prefs.setStoryPhone("02100000000");
        prefs.setPostalCode("1234567890");
        // try/finally stops the server even when an assertion fails.
        try {
            Activity support = support().get();
            // Each request is tapped, awaited and its result dialog dismissed before the next one,
            // so dialogText cannot still show the previous success.
            for (int request : new int[]{R.string.roll_request, R.string.destruction_request}) {
                tap(support, request);
                // The failure message is the dialog text at the moment the wait gives up.
                assertTrue(dialogText(), await(() -> dialogText().contains(context.getString(R.string.successfull_request))));
                ShadowDialog.getLatestDialog().dismiss();
            }
            // One count of each shows that each tap sent exactly one request.
            assertEquals(1, sipa.getRollRequests());
            assertEquals(1, sipa.getDestructionNotices());
            assertTrue("the requests did not print", await(() -> slips() >= 2));
        } finally {
            sipa.stop();
        }
    }

    @Test
    public void openShiftIsCarriedByThePurchaseAndClosed() throws Exception {
        Activity shop = behindTheGate();
        tap(shop, R.string.shift_setting);
        ShiftSettingActivity shifts = (ShiftSettingActivity) follow(shop);
        // Turns shifts on, which the management and open rows tapped next rely on.
        shifts.findViewById(R.id.shiftSwitch).performClick();
        // A shift the merchant names on the shift list
        tap(shifts, R.string.shift_management);
        // The shift list is started for a result, so it is built from
        // getNextStartedActivityForResult rather than follow.
        Activity list = forResult(shifts);
        tap(list, "Add Shift");
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.et_2)).setText("صبح");
        // The name dialog's field et_2 takes the shift name, and b_ok adds it to the list checked
        // below.
        named.findViewById(R.id.b_ok).performClick();
        assertTrue(visibleText(list).contains("صبح"));
        // Open it
        tap(shifts, R.string.open_shift);
        ShiftOpenActivity open = (ShiftOpenActivity) forResult(shifts);
        tap(open, "Confirm");
        Intent opened = Shadows.shadowOf(open).getResultIntent();
        assertNotNull("the open screen returned no shift", opened);
        // Robolectric does not hand results back by itself; receiveResult delivers the open
        // screen's result intent to the shift settings screen, which then records the current
        // shift id.
        Shadows.shadowOf(shifts).receiveResult(new Intent(shifts, ShiftOpenActivity.class), Activity.RESULT_OK, opened);
        String shiftId = AppPreferences.getInstance().getCurrentShiftId();
        assertNotNull("no shift open", shiftId);
        // A purchase now carries the shift
        approvedPurchase("70000");
        // Rows from time 0 up to now, filtered by the open shift's id; exactly one row shows the
        // purchase was tagged with that shift.
        Cursor rows = TransactionQueries.queryBySwitch(context, 2141, 0L, System.currentTimeMillis(), 0, "", shiftId);
        assertEquals(1, rows.getCount());
        rows.close();
        // Close it, and print the shift's summary it offers
        tap(shifts, R.string.close_shift);
        // The first confirm closes the shift, after which the id is null or empty; the second
        // confirm accepts the offered summary print.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(AppPreferences.getInstance().getCurrentShiftId() == null || AppPreferences.getInstance().getCurrentShiftId().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue("the shift summary did not print", await(() -> slips() > 0));
        // With no shift open, the screen offers to open one again.
        assertTrue(visibleText(shifts).contains(context.getString(R.string.open_shift)));
    }

    @Test
    public void wrongShopPasswordIsRefusedAndTheFifthBlocks() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        // Each wrong password raises the fail count by one, and the block flag turns on only at
        // the fifth try; comparing it with tries == 5 also proves it stayed off for tries 1 to 4.
        for (int tries = 1; tries <= 5; tries++) {
            tap(settings, R.string.setting_shop);
            Dialog check = ShadowDialog.getLatestDialog();
            ((EditText) check.findViewById(R.id.et_1)).setText("1357");
            check.findViewById(R.id.b_ok).performClick();
            // Runs anything the click posted, so a screen start would already be recorded when it
            // is checked.
            ShadowLooper.idleMainLooper();
            assertNull("a wrong password opened a screen", Shadows.shadowOf(settings).getNextStartedActivity());
            assertEquals(tries, AppPreferences.getInstance().getShopPassFailCount());
            assertEquals(tries == 5, AppPreferences.getInstance().isShopPassBlocked());
        }
        // Blocked: the shop row now only tells so
        tap(settings, R.string.setting_shop);
        Dialog told = ShadowDialog.getLatestDialog();
        // The blocking notice is read from the dialog's own window, because it is not part of the
        // activity's layout.
        assertTrue(start.StartApp.visibleText(told.getWindow().getDecorView()).contains(context.getString(R.string.shop_pass_is_blocked)));
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void tmsFormKeepsTheTmsNiiThatTheVersionCheckSends() throws Exception {
        AppPreferences.getInstance().setNiiTms("0444"); // the TMS's NII, as this form stored it earlier
        Activity support = support().get();
        tap(support, R.string.tms_configuration);
        Activity form = follow(support);
        // The form loads the stored NII into its fifth field.
        assertEquals("0444", ((EditText) form.findViewById(R.id.et_5)).getText().toString());
        // Change saves the form and closes it.
        tap(form, R.string.change);
        assertTrue(form.isFinishing());
        tap(support, R.string.check_version);
        // The version check reaches the terminal's TMS server asynchronously, so its last request
        // is polled for.
        assertTrue("the TMS got no request", await(() -> terminal.tms.getLastRequest() != null));
        assertEquals("0444", terminal.tms.getLastRequest().get("NII"));
    }

    @Test
    public void refusedFixedAmountLeavesThePricingModeAsItWas() throws Exception {
        Activity setting = Robolectric.buildActivity(SettingFixedAmountActivity.class).setup().visible().get();
        ((Spinner) setting.findViewById(R.id.customer_print_spinner)).setSelection(app.billing.PricingMode.FIXED_AMOUNT.ordinal());
        // Lets the spinner's selection listener run before the amount is entered.
        ShadowLooper.idleMainLooper();
        ((EditText) setting.findViewById(R.id.amount_et)).setText("999");
        setting.findViewById(R.id.confirm_btn).performClick();
        // The amount 999 is refused, so the stored type is expected to stay INACTIVE, the mode
        // before the change.
        assertEquals(app.billing.PricingMode.INACTIVE.ordinal(), AppPreferences.getInstance().getFixedAmountType());
    }

    @Test
    public void shopPasswordDialogIsBackWhenTheSettingsScreenIsRecreated() throws Exception {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup().visible();
        tap(settings.get(), R.string.setting_shop);
        // recreate destroys the screen and builds a new instance; the dialog must be shown again
        // by that new instance, with its password field.
        settings.recreate();
        ShadowLooper.idleMainLooper();
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check.isShowing());
        assertNotNull(check.findViewById(R.id.et_1));
    }

    @Test
    public void subTransactionReportStillListsThePurchaseWhenRecreated() throws Exception {
        approvedPurchase("80000");
        Activity shop = behindTheGate();
        tap(shop, R.string.sub_transaction);
        Activity form = follow(shop);
        tap(form, R.string.preview);
        // Built from the intent the form started, rather than through follow, so the controller is
        // kept and the report can be recreated.
        ActivityController<SubTransactionActivity> report = Robolectric.buildActivity(SubTransactionActivity.class, Shadows.shadowOf(form).getNextStartedActivity());
        report.setup().visible().recreate();
        String amount = FormatUtils.toPersianDigits(FormatUtils.formatAmount("80000"));
        assertTrue("the recreated report shows no purchase", await(() -> visibleText(report.get()).contains(amount)));
    }

    /** The screen the gate opens on a right shop password, with the bundle it hands on. */
    private Activity behindTheGate() {
        AppPreferences.getInstance().setFirstTimeMerchantPass(false); // the merchant chose a password earlier
        // 4001 is the type the gate hands on success, which opens the shop menu rather than the
        // support one.
        Intent intent = new Intent(context, ShopSettingActivity.class).putExtra("KEY_SETING_TYPE", 4001);
        return Robolectric.buildActivity(ShopSettingActivity.class, intent).setup().visible().get();
    }

    /** The screen the support password gate opens, with the bundle it hands on. */
    private ActivityController<ShopSettingActivity> support() {
        // Returns the controller rather than the activity, so chooseSwitch can pause and resume
        // the support screen.
        Intent intent = new Intent(context, ShopSettingActivity.class).putExtra("KEY_SETING_TYPE", 4002);
        return Robolectric.buildActivity(ShopSettingActivity.class, intent).setup().visible();
    }

    /** The switch row, the type picked on its screen, confirm, and back in the support menu. */
    private static void chooseSwitch(ActivityController<ShopSettingActivity> support, int type) throws Exception {
        tap(support.get(), R.string.select_switch);
        Activity choice = follow(support.get());
        ((Spinner) choice.findViewById(R.id.type_spinner)).setSelection(type);
        tap(choice, "Confirm");
        assertTrue(choice.isFinishing());
        // Pauses and resumes the support screen, as coming back from the choice screen would,
        // before the caller reads its text.
        support.pause().resume();
    }

    /** A key card of the SIPA application answering select of its key file and verify of PIN 1234. */
    private static Map<String, String> keyCard(String file, String pinReference) {
        // Maps each command APDU, as hex, to the response the card gives; the reader uses it for
        // every command the terminal sends.
        Map<String, String> card = new HashMap<>();
        card.put("00A4040007F0000000020001", "9000");
        // SELECT by file identifier, appended after the 02-byte length.
        card.put("00A4020C02" + file, "9000");
        // VERIFY with the given PIN reference; the 8-byte PIN block carries PIN 1234 padded with
        // F, which is the PIN loadKeyCard types.
        card.put("002000" + pinReference + "08241234FFFFFFFFFF", "9000");
        return card;
    }

    /** The card in the slot, its row in the support menu, its PIN, confirm: what the screen then says. */
    private String loadKeyCard(int row, Map<String, String> card) throws Exception {
        // Puts the card in the slot with these answer-to-reset bytes and the command map.
        IccCardReaderStandIn.insert(hexToBytes("3B6900FF4A434F503331563232"), card);
        Activity support = support().get();
        tap(support, row);
        Activity screen = follow(support);
        assertTrue(screen instanceof SipaIcCartActivity);
        View confirm = screen.findViewById(R.id.confirm_btn);
        // Card detection runs asynchronously; the confirm button shows only once the card is
        // found.
        assertTrue("the card was not detected", await(() -> confirm.getVisibility() == View.VISIBLE));
        ((EditText) screen.findViewById(R.id.et_2)).setText("1234");
        confirm.performClick();
        // Lets the load finish and its result dialog appear before its text is read.
        ShadowLooper.idleMainLooper();
        return dialogText();
    }

    private static String hex(BigInteger value) {
        // toByteArray is big-endian two's complement, so a value with its top bit set gains a
        // leading 00 byte; a 1024-bit modulus therefore becomes 129 bytes, 258 hex characters
        // starting 00.
        return bytesToHex(value.toByteArray());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when there is no dialog or it is closed, so the contains checks
        // fail instead of throwing.
        return dialog == null || !dialog.isShowing() ? "" : start.StartApp.visibleText(dialog.getWindow().getDecorView());
    }

    /** An approved card purchase row, written as the purchase client and screen write it. */
    private void approvedPurchase(String amount) {
        // startTransaction opens the row and records its id as the last transaction id, which the
        // next two calls read back to complete the approval.
        TransactionQueries.startTransaction(context, "000000", amount, "6037991234567890=2512", null, null, null, null, null);
        String transId = AppPreferences.getInstance().getLastTransactionId();
        TransactionQueries.updateResponseWithDiscount(context, transId, "123456789012", null, null, null, "R", "199", null, null, null);
        TransactionQueries.applyRevAdv(context, transId, "S", "00", null, null);
    }

    private int slips() {
        // listFiles returns null when the folder cannot be read, hence the zero below.
        File[] files = printed.getRoot().listFiles((dir, name) -> name.endsWith(".png"));
        return files == null ? 0 : files.length;
    }

    private static Activity forResult(Activity from) throws Exception {
        // The target class is loaded by name from the intent's component, and the screen is built
        // with that same intent so it sees its extras.
        Intent next = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
    }

    /**
     * Resolves the resource through the screen, so the text matches what it displays.
     */
    private static void tap(Activity screen, int text) { tap(screen, screen.getString(text)); }

    /** Clicks the row or button that shows text, as a finger would. */
    private static void tap(Activity screen, String text) {
        View hit = find(layOut(screen), text);
        assertNotNull("'" + text + "' is not on " + screen.getClass().getSimpleName(), hit);
        while (!hit.isClickable()) hit = (View) hit.getParent();
        hit.performClick();
        // Runs what the click posted, such as screen starts and dialogs, before the caller checks
        // for them.
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        // A hidden view ends the search of its whole subtree, so text under a gone or invisible
        // parent is never matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters, so a styled or spanned text still matches plain text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            // Depth-first in child order: the first visible match wins.
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    // Loaders, print tasks and the printer answer off the main thread: up to 15 s
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // false is mapped to null and true to a value, and a non-null return from StartApp.await
        // is read as the condition having held.
        return StartApp.await(() -> done.getAsBoolean() ? true : null) != null;
    }
}
