package ir.co.meldavo.pos.view.kalabarg;

import static start.StartApp.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import java.util.TimeZone;
import java.util.function.Supplier;

import app.bankcard.FormatUtils;
import app.billing.PrintSettings;
import app.billing.ProductCatalog;
import app.prefs.AppPreferences;
import device.DeviceStandIns;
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
    private final BankSwitchStandIn bankSwitch = new BankSwitchStandIn();

    @Before
    public void terminal() throws Exception {
        StartApp.closeLeftoverReaders();
        // A new process on the terminal: the app's singletons start empty
        for (Class<?> type : new Class<?>[]{AppPreferences.class, app.db.DatabaseHelper.class, alarm.AlarmScheduler.class,
                app.print.ReceiptPrinter.class, app.ui.ProgressDialogManager.class, cardreader2.PosCardReaderManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        int port = bankSwitch.start(0);
        DeviceStandIns.register();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // A SIPA terminal (the dialect of the goods-credit messages) of a grocery with Kala Barg on,
        // as the support settings leave it
        AppPreferences settings = AppPreferences.getInstance();
        settings.setSwitchType(1);
        settings.setIpAddress("127.0.0.1");
        settings.setIpPort(port);
        settings.setTerminalId(BankSwitchStandIn.TERMINAL_ID);
        settings.setMerchantId(BankSwitchStandIn.MERCHANT_ID);
        settings.setStoryName("فروشگاه نمونه");
        settings.setStoryPhone("02100000000");
        settings.setFirstReceiptType(PrintSettings.PrintMode.REQUIRED.ordinal());
        settings.setSecondReceiptType(PrintSettings.PrintRequirement.OPTIONAL.ordinal());
        settings.setKalabargEnabled(true);
        settings.setKalabargGuild(ProductCatalog.ShopType.values()[1].getTitle());
        // Just behind the logon, whose key install needs the app's hidden general key: the switch
        // issues keys at a logon, and the PIN pad holds them as the key install would put them
        settings.setVersionWasChecked(true);
        settings.setGkeyInserted(true);
        settings.setPinMac(true);
        start.StartApp.keysAsTheLogonLeavesThem(bankSwitch);
    }

    @After
    public void stop() {
        // The screens' reader threads would otherwise outlive this test and take the next swipe
        StartApp.closeLeftoverReaders();
        bankSwitch.stop();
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

    private static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return root;
    }

    // The switch answers on AndroidAsync's thread and the screens post to the main looper: up to 15 s
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T got = value.get();
        for (int i = 0; i < 300 && got == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            got = value.get();
        }
        return got;
    }
}
