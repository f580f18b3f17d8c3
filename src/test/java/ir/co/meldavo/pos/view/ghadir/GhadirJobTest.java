package ir.co.meldavo.pos.view.ghadir;

import static start.StartApp.await;
import static start.StartApp.pinEntered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.billing.PrintSettings;
import app.prefs.AppPreferences;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.KharidActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import server.BankSwitchStandIn;
import server.RestStandIn;
import start.StartApp;

/**
 * A Ghadir loan installment as the fund's agent takes it: the loan number on the Ghadir screen, the
 * sign-in and inquiry at the Ghadir server, the inquiry dialog's confirm, the card payment with its
 * PIN at the switch, and the payment verified at the Ghadir server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GhadirJobTest {
    private static final String EXPIRY = "=2512101123456789012";

    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;
    private final RestStandIn rest = terminal.rest;

    @Before
    public void terminal() throws Exception {
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(0);
        // The app signs in to the Ghadir server with the user and password written in GhadirActivity
        rest.setGhadirUser("pos", "PASSWORD_PLACEHOLDER");
        AppPreferences settings = AppPreferences.getInstance();
        settings.setStoryName("صندوق قرض الحسنه نمونه");
        // Receipt settings are stored before logon, with the first copy required and the second
        // optional.
        settings.setFirstReceiptType(PrintSettings.PrintMode.REQUIRED.ordinal());
        settings.setSecondReceiptType(PrintSettings.PrintRequirement.OPTIONAL.ordinal());
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
    }

    @Test
    public void loanInstallmentPaidByCardIsDebitedAndVerified() throws Exception {
        long balance = bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance();
        // Read before the payment so the final check is a difference: the holding must drop by
        // exactly the 2,500,000 paid.
        long remaining = rest.getHolding(5, RestStandIn.MEMBER_LOAN);
        Intent swiped = new Intent(RuntimeEnvironment.getApplication(), GhadirActivity.class)
                .putExtra(TypeFaceActivity.KEY_TRACK2, BankSwitchStandIn.DEFAULT_CARD + EXPIRY);
        Activity ghadir = Robolectric.buildActivity(GhadirActivity.class, swiped).setup().visible().get();
        ghadir.findViewById(R.id.radio_loanNo).performClick();
        ((EditText) ghadir.findViewById(R.id.accountNumber)).setText(String.valueOf(RestStandIn.MEMBER_LOAN));
        EditText amount = ghadir.findViewById(R.id.amount);
        amount.setText("2500000");
        // The Enter key-up on the amount field is what starts the inquiry.
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // No token yet: the inquiry is refused, the app signs in and asks again, then shows the loan
        Dialog inquiry = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing dialog with the Ghadir confirm button counts; await gets null until
            // one appears.
            return d != null && d.isShowing() && d.findViewById(R.id.confirm_qadir) != null ? d : null;
        });
        assertNotNull("no inquiry dialog", inquiry);
        inquiry.findViewById(R.id.confirm_qadir).performClick();
        Intent pay = Shadows.shadowOf(ghadir).getNextStartedActivity();
        assertNotNull("the Ghadir screen opened nothing", pay);
        assertEquals(KharidActivity.class.getName(), pay.getComponent().getClassName());
        // The amount typed on the Ghadir screen is passed on unchanged as a string extra.
        assertEquals("2500000", pay.getStringExtra("KEY_GHADIR_AMOUNT"));
        Activity kharid = Robolectric.buildActivity(KharidActivity.class, pay).setup().visible().get();
        // Enter on the purchase screen moves it to the PIN step; the looper is idled so the pad is
        // up before pinEntered types.
        kharid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        Intent next = pinEntered(kharid, "1234");
        assertEquals(KharidResultActivity.class.getName(), next.getComponent().getClassName());
        // The card and the loan both moved by 2,500,000, so the switch debit and the Ghadir
        // verification each happened once.
        assertEquals(balance - 2_500_000L, bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD).getBalance());
        assertEquals(remaining - 2_500_000L, rest.getHolding(5, RestStandIn.MEMBER_LOAN));
    }
}
