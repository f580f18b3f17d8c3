package ir.co.meldavo.pos.view.kalabarg;

import static start.StartApp.await;
import static start.StartApp.layOut;
import static start.StartApp.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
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
import app.billing.ProductCatalog;
import app.prefs.AppPreferences;
import device.HsmStandIn;
import device.MagCardReaderStandIn;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.kalabarg.product_details.KBProductDetailsActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import ir.co.meldavo.pos.view.qabz.BarcodeScannerActivity;
import server.BankSwitchStandIn;
import start.StartApp;

/**
 * The goods-credit (Kala Barg) purchase as the merchant makes it: the Kala Barg button at home, a
 * product's barcode shown to the scanner, its count and price, the cart, a swipe, the switch's
 * credit inquiry, the PIN on the PIN pad, the purchase the switch approves, the receipt and result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KalaBargJobTest {
    private static final String CHEESE = "6655463344853";

    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final BankSwitchStandIn bankSwitch = terminal.bankSwitch;

    @Before
    public void terminal() throws Exception {
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        // A SIPA terminal (the dialect of the goods-credit messages) of a grocery with Kala Barg on,
        // as the support settings leave it
        terminal.terminal(1);
        AppPreferences settings = AppPreferences.getInstance();
        settings.setFirstReceiptType(PrintSettings.PrintMode.REQUIRED.ordinal());
        settings.setSecondReceiptType(PrintSettings.PrintRequirement.OPTIONAL.ordinal());
        settings.setKalabargEnabled(true);
        settings.setKalabargGuild(ProductCatalog.ShopType.values()[1].getTitle());
        terminal.behindTheLogon();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
    }

    @Test
    public void scannedProductBoughtWithGoodsCreditIsApproved() throws Exception {
        BankSwitchStandIn.Account card = bankSwitch.getAccount(BankSwitchStandIn.DEFAULT_CARD);
        long credit = card.getKalabargCredit(), balance = card.getBalance();
        // The app started as the launcher starts it, on to the home card screen and its Kala Barg button
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity home = open(Robolectric.buildActivity(ir.co.meldavo.pos.MainActivity.class, launcher).setup().get(), CartActivity.class);
        home.findViewById(R.id.b_kala_barg).performClick();
        Activity scanner = open(home, BarcodeScannerActivity.class);
        CodeScanner.showToCamera(barcode(CHEESE));
        Activity details = open(scanner, KBProductDetailsActivity.class);
        ((EditText) details.findViewById(R.id.et_weight)).setText("2");
        ((EditText) details.findViewById(R.id.et_amount)).setText("2500000");
        details.findViewById(R.id.btn_ok).performClick();
        // The details screen hands the product back to the scanner and opens the product list
        Shadows.shadowOf(scanner).receiveResult(Shadows.shadowOf(scanner).getNextStartedActivityForResult().intent,
                Shadows.shadowOf(details).getResultCode(), Shadows.shadowOf(details).getResultIntent());
        Activity list = open(details, ProductInfoActivity.class);
        assertTrue(visibleText(layOut(list)).contains(ProductCatalog.getProductTitle(CHEESE)));
        list.findViewById(R.id.b_next).performClick();
        StartApp.closeLeftoverReaders();
        Activity cart = open(list, KBCartActivity.class);
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        Activity kb = open(cart, KBActivity.class);
        // The switch's answer to the credit inquiry: the goods credit pays 2,000,000 of the cart
        TextView paid = kb.findViewById(R.id.tv_payed_amount);
        await(() -> paid.getText().length() > 0 ? paid : null);
        assertEquals(ui.format.FormatUtils.toPersianDigits("2,000,000"), paid.getText().toString());
        // The inquiry's pending reversal is kept with the card's track 2, not in clear
        android.content.SharedPreferences prefs = kb.getSharedPreferences("ir.co.meldavo.pos.PREF_NAME", 0);
        String pending = await(() -> prefs.getString("kbInquiryReverse", "").isEmpty() ? null : prefs.getString("kbInquiryReverse", ""));
        assertTrue(pending, !pending.contains(BankSwitchStandIn.DEFAULT_CARD) && AppPreferences.getInstance().getInquiryReverse().contains(BankSwitchStandIn.DEFAULT_CARD));
        kb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        kb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        Activity result = open(kb, KharidResultActivity.class);

        BankSwitchStandIn.Request purchase = bankSwitch.getRequests().stream()
                .filter(r -> "1200".equals(r.mti) && "690002".equals(r.field(3))).findFirst().get();
        assertEquals("00", purchase.getResponseCode());
        assertEquals(2_500_000L, Long.parseLong(purchase.field(4)));
        assertEquals(CHEESE + "|2|2500000", purchase.data.get("58"));
        assertEquals(0L, card.getKalabargCredit());
        assertEquals(2_500_000L, credit - card.getKalabargCredit() + balance - card.getBalance());
        assertTrue("no receipt printed", printed.getRoot().list((dir, name) -> name.endsWith(".png")).length > 0);
        // The result shows the goods credit spent and the rest the card paid, at this terminal
        String text = visibleText(layOut(result));
        assertTrue(text, text.contains(ui.format.FormatUtils.toPersianDigits("2,000,000")));
        assertTrue(text, text.contains(ui.format.FormatUtils.toPersianDigits("500,000")));
        assertTrue(text, text.contains(ui.format.FormatUtils.toPersianDigits(BankSwitchStandIn.TERMINAL_ID)));
    }

    /** A product's EAN-13 barcode as printed on its pack, drawn with zxing's writer. */
    private static Bitmap barcode(String code) throws Exception {
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 400, 160);
        Bitmap image = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bars.getWidth(); x++)
            for (int y = 0; y < bars.getHeight(); y++)
                image.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
        return image;
    }

    /** The screen that the given one started (within 15 s), brought up as Android would. */
    private static <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        Intent next = await(() -> Shadows.shadowOf(from).getNextStartedActivity());
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }
}
