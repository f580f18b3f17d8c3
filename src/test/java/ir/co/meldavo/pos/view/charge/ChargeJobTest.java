package ir.co.meldavo.pos.view.charge;

import static start.StartApp.await;
import static start.StartApp.pinEntered;
import static start.StartApp.layOut;
import static start.StartApp.visibleText;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.bankcard.FormatUtils;
import app.prefs.AppPreferences;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * The mobile top-up as the merchant makes it on a SIPA switch: from the main menu a swipe opened,
 * the charge tile, top-up in the charge list, phone number, operator and amount, the PIN on the
 * PIN pad, the switch's answer, the receipt and the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChargeJobTest {
    /**
     * Typed into the phone field and expected verbatim in field 57 of the request, and in Persian
     * digits on the result screen.
     */
    private static final String PHONE = "09121234567";

    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;

    @Before
    public void terminal() throws Exception {
        // Set before the terminal starts so receipts land as PNG files in this test's own
        // temporary folder, which pay lists to prove one printed.
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(1);
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception { terminal.stop(); }

    @Test
    public void approvedTopUpDebitsTheCardPrintsShowsThePhoneNumberCountsOnceAndIsReported() throws Exception {
        // Read before the purchase so the check is relative: one approved top-up must raise the
        // count by exactly 1.
        long counted = AppPreferences.getInstance().getTransactionCount();
        Activity charge = openTopUp();
        ((EditText) charge.findViewById(R.id.et_1)).setText(PHONE);
        ((NumberPicker) charge.findViewById(R.id.np0)).setValue(1);    // Hamrahe Aval
        ((NumberPicker) charge.findViewById(R.id.np6)).setValue(1);    // an amount of one's own,
        ((EditText) charge.findViewById(R.id.et_7)).setText("30000");  // shown in Persian digits
        String shown = pay(charge);
        // Taking the 50,000,000 the Kahroba balance test shows for the same card as the start,
        // 50,000,000 − 30,000 = 49,970,000, so the top-up was debited once.
        assertEquals(49_970_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        assertEquals(PHONE, chargeRequest().data.get("57"));
        assertEquals("12", chargeRequest().data.get("56"));
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits(PHONE)));
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits("30,000")));
        assertTrue(shown, shown.contains(ui.format.FormatUtils.toPersianDigits(BankSwitchStandIn.TERMINAL_ID)));
        assertEquals(counted + 1, AppPreferences.getInstance().getTransactionCount());
        // The approved charge is confirmed to the switch with an advice for its RRN
        assertTrue(bankSwitch.getRequests().stream().anyMatch(r -> "1220".equals(r.mti) && chargeRequest().reply.get(37).equals(r.field(37))));
        // The shop menu's transaction report, today's range as its date form opens: the row holds
        // the reply's time, reference (RRN) and trace (tracking) numbers
        Intent report = new Intent(charge, ir.co.meldavo.pos.view.form.DateFormActivity.class).putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2004);
        // Report type 2004 goes in the activity type extra; confirming the date form starts the
        // transaction list, built here from the intent the form left.
        Activity form = Robolectric.buildActivity(ir.co.meldavo.pos.view.form.DateFormActivity.class, report).setup().visible().get();
        form.findViewById(R.id.confirm_btn).performClick();
        Activity list = Robolectric.buildActivity(ir.co.meldavo.pos.view.setting.subtransaction.SubTransactionActivity.class,
                Shadows.shadowOf(form).getNextStartedActivity()).setup().visible().get();
        java.util.Map<Integer, String> reply = chargeRequest().reply;
        // The expected row has three parts. The RRN is used as sent. The trace number loses its
        // leading zeros by parsing, so "000123" becomes "123". The reply's time keeps its first
        // four digits as hh:mm, so "143005" becomes "14:30".
        String[] row = {reply.get(37), "" + Integer.parseInt(reply.get(11)), reply.get(12).substring(0, 2) + ":" + reply.get(12).substring(2, 4)};
        // Lays out and reads the list again until the RRN shows in Persian digits; await gets null
        // until then, and a null result fails the next assertion.
        String listed = await(() -> { layOut(list); String t = visibleText(list.getWindow().getDecorView());
            return t.contains(ui.format.FormatUtils.toPersianDigits(row[0])) ? t : null; });
        assertNotNull("the report lists no charge with the reply's RRN", listed);
        for (String value : row)
            assertTrue(listed, listed.contains(ui.format.FormatUtils.toPersianDigits(value)));
    }

    @Test
    public void amountPastTheOperatorsMaximumIsRefusedBeforeAnyRequest() throws Exception {
        Activity charge = openTopUp();
        // Counted after the screen opens, so only requests sent by the amount check would change
        // it.
        int before = bankSwitch.getRequests().size();
        ((EditText) charge.findViewById(R.id.et_1)).setText(PHONE);
        ((NumberPicker) charge.findViewById(R.id.np6)).setValue(1);    // an amount of one's own
        ((EditText) charge.findViewById(R.id.et_7)).setText("3000000");
        // Tapping the PIN field is what runs the amount check; idling the main looper lets the
        // refusal dialog show before it is read.
        charge.findViewById(R.id.et_3).performClick();
        ShadowLooper.idleMainLooper();
        String said = visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(said, said.contains(ui.format.FormatUtils.toPersianDigits("2,000,000")));
        // No new message reached the switch and no next screen started, so the refusal happened on
        // the terminal alone.
        assertEquals(before, bankSwitch.getRequests().size());
        assertNull(Shadows.shadowOf(charge).getNextStartedActivity());
    }

    /** From the main menu, swiped card, through the charge tile and the charge list to the top-up. */
    private Activity openTopUp() throws Exception {
        Intent swiped = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra(TypeFaceActivity.KEY_TRACK2, BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        Activity menu = Robolectric.buildActivity(MainMenuActivity.class, swiped).setup().visible().get();
        GridView tiles = menu.findViewById(R.id.gridView);
        // Laid out first so the grid has child views; getChildAt(2) would be null otherwise.
        layOut(menu);
        tiles.performItemClick(tiles.getChildAt(2), 2, tiles.getAdapter().getItemId(2));
        ShadowLooper.idleMainLooper();
        ListView kinds = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The item view is made through the adapter because the dialog's list may have no laid-out
        // children yet; position 0 is the top-up entry.
        kinds.performItemClick(kinds.getAdapter().getView(0, null, kinds), 0, kinds.getAdapter().getItemId(0));
        Intent next = Shadows.shadowOf(menu).getNextStartedActivity();
        assertNotNull("the charge list opened nothing", next);
        assertEquals(ChargeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ChargeActivity.class, next).setup().visible().get();
    }

    /** Taps the PIN field, the card holder enters the PIN; the switch approves, a receipt prints, the result shows. */
    private String pay(Activity charge) throws Exception {
        charge.findViewById(R.id.et_3).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = pinEntered(charge, "1234");
        assertEquals(KharidResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00", chargeRequest().getResponseCode());
        assertTrue("no receipt printed", printed.getRoot().listFiles((dir, name) -> name.endsWith(".png")).length > 0);
        Activity result = Robolectric.buildActivity(KharidResultActivity.class, next).setup().visible().get();
        layOut(result);
        return visibleText(result.getWindow().getDecorView());
    }

    private BankSwitchStandIn.Request chargeRequest() {
        // The top-up is the first 1200 message with processing code 180000. get() throws if the
        // switch never got one, failing the test. Each call streams the request list again.
        return bankSwitch.getRequests().stream().filter(r -> "1200".equals(r.mti) && "180000".equals(r.field(3))).findFirst().get();
    }
}
