/*
 * Exercises ReceiptPrinter end to end: each test draws a receipt or report and checks both the PNG
 * slips the printer writes and the text drawn on them. Output goes into a per-test temporary
 * folder through the pos.printer.dir property. Every Canvas.drawText call is logged into a static
 * list by the TextRecordingCanvas shadow before it is forwarded to the native Canvas. setUp clears
 * that list and the paper-out flag, and tearDown clears the flag and property again, because both
 * are static and would otherwise leak between tests. Amounts and reference numbers are checked in
 * the Persian-digit form the receipts use.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.bankcard.Iso8583Messages;
import app.bankcard.Transaction;
import app.prefs.AppPreferences;
import app.printer.PrinterDriver;
import app.transactions.TransactionQueries;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.model.provider.main.PnContentProvider;
import ui.format.FormatUtils;

/**
 * Receipts drawn by ReceiptPrinter and printed through PrintQueue to the printer stand-in, which
 * writes each slip as a PNG; the text drawn on the slips is recorded by a Canvas shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, shadows = ReceiptPrinterTest.TextRecordingCanvas.class)
public class ReceiptPrinterTest {
    // An approved S2M purchase reply (layout: Iso8583Frame): length, TPDU, MTI 0210, bitmap of
    // fields 4, 11, 12, 13, 37, 39, 41, then amount 50000, STAN 000123, 10:15:30, 03/15,
    // RRN "123456789012", response "00", terminal "21008456" (text fields as ASCII hex)
    private static final String APPROVED_PURCHASE = "0000" + "6002120000" + "0210" + "103800000A800000"
            + "000000050000" + "000123" + "101530" + "0315"
            + "313233343536373839303132" + "3030" + "3231303038343536";

    /**
     * Receives every PNG written during one test, so assertSlipsPrinted sees only that test's
     * slips.
     */
    @Rule
    public TemporaryFolder printed = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The singletons would otherwise keep an earlier test's context and queue
        start.StartApp.newProcess();
        // Paper-out is static on PrinterDriver; the no-paper test sets it.
        PrinterDriver.setPaperOut(false);
        // The drawn list is static and shared by every Canvas, so it must start empty in each
        // test.
        TextRecordingCanvas.drawn.clear();
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        context = Application.getAppContext();
        Robolectric.setupContentProvider(PnContentProvider.class, "ir.co.meldavo.pos.provider.main");
        // Fixed before any reply is parsed or printed.
        AppPreferences.getInstance().setSwitchType(0);
        // The shop and terminal data the configuration reply stores
        AppPreferences.getInstance().setStoryName("Test Shop");
        AppPreferences.getInstance().setStoryPhone("02188776655");
        AppPreferences.getInstance().setPostalCode("1234567890");
        // The same terminal as field 41 of APPROVED_PURCHASE.
        AppPreferences.getInstance().setTerminalId("21008456");
        AppPreferences.getInstance().setMerchantId("000000123456789");
    }

    @After
    public void tearDown() {
        PrinterDriver.setPaperOut(false);
        System.clearProperty("pos.printer.dir");
    }

    @Test
    public void approvedPurchaseReceiptCarriesAmountAndReference() throws IOException {
        Transaction reply = Iso8583Messages.parseMessage(APPROVED_PURCHASE);
        // Starts at -1, so a callback that never runs shows up as -1 rather than a status.
        int[] result = {-1};
        // As the purchase screen prints after an approval
        ReceiptPrinter.getInstance().printTransactionAmount(true, true, reply, 1001, "6037991234567890=2512",
                null, null, null, null, null, null, null, -1, false, status -> result[0] = status);

        // Status 0 is the success the callback reports once every slip is out.
        assertEquals(0, result[0]);
        assertSlipsPrinted();
        // Field 4 000000050000 is printed as the formatted amount in Persian digits.
        assertDrawn(FormatUtils.toPersianDigits(FormatUtils.formatAmount("50000")));
        assertDrawn(FormatUtils.toPersianDigits("123456789012"));
    }

    @Test
    public void reversalSlipCarriesTraceNumber() throws IOException {
        // The purchase row a client starts before sending, with the STAN it is about to use
        AppPreferences.getInstance().setStan(4711);
        TransactionQueries.startTransaction(context, "000000", "50000", "6037991234567890=2512", null, null, null, null, null);
        int[] result = {-1};
        ReceiptPrinter.getInstance().printReversal(true, status -> result[0] = status);

        assertEquals(0, result[0]);
        assertSlipsPrinted();
        assertDrawn(FormatUtils.toPersianDigits("4711"));
    }

    @Test
    public void dailyReportPrintsTheDaysPurchases() throws IOException {
        TransactionQueries.startTransaction(context, "000000", "50000", "6037991234567890=2512", null, null, null, null, null);
        String transId = AppPreferences.getInstance().getLastTransactionId();
        // Stores RRN 123456789012 and response "00" on the row, so the report lists it with that
        // reference.
        TransactionQueries.updateResponseWithDiscount(context, transId, "123456789012", null, null, null, "S", "00", null, null, null);
        // The report task's background work runs on this thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The time range 0 to now covers the row stored just above.
        ReceiptPrinter.getInstance().printReport(2016, 2112, 0L, System.currentTimeMillis(), 0, null, null);

        assertSlipsPrinted();
        assertDrawn(FormatUtils.toPersianDigits("123456789012"));
        // Print state 0 again after the report shows that the printer is not stuck in a busy or
        // error state.
        assertEquals(0, ReceiptPrinter.getInstance().getPrintState());
    }

    @Test
    public void noPaperIsReportedToTheCallerAndByThePrintState() {
        // With paper out, the same call that succeeds above reports 3 both to the callback and
        // through getPrintState.
        PrinterDriver.setPaperOut(true);
        int[] result = {-1};
        ReceiptPrinter.getInstance().printTransactionAmount(true, true, Iso8583Messages.parseMessage(APPROVED_PURCHASE), 1001,
                "6037991234567890=2512", null, null, null, null, null, null, null, -1, false, status -> result[0] = status);

        assertEquals(3, result[0]);
        assertEquals(3, ReceiptPrinter.getInstance().getPrintState());
    }

    // Every slip the printer got is a 384-pixel-wide PNG, and the slips show some dark pixels
    private void assertSlipsPrinted() throws IOException {
        File[] files = printed.getRoot().listFiles();
        assertTrue("no slip printed", files.length > 0);
        boolean inked = false;
        for (File file : files) {
            BufferedImage slip = ImageIO.read(file);
            assertEquals(file.getName(), 384, slip.getWidth());
            // A pixel counts as ink when its low (blue) byte is below 0x80 and its alpha is above
            // 0x80. Opaque black 0xFF000000 counts; transparent 0x00000000 does not.
            for (int y = 0; y < slip.getHeight(); y++)
                for (int x = 0; x < slip.getWidth(); x++)
                    inked |= (slip.getRGB(x, y) & 0xFF) < 0x80 && (slip.getRGB(x, y) >>> 24) > 0x80;
        }
        assertTrue("the slips are blank", inked);
    }

    /**
     * The logged texts are joined with newlines, so a match must lie within one drawText call.
     */
    private static void assertDrawn(String text) {
        assertTrue("'" + text + "' not drawn in " + TextRecordingCanvas.drawn,
                String.join("\n", TextRecordingCanvas.drawn).contains(text));
    }

    /** Canvas as Robolectric draws it natively, also keeping each drawn text. */
    @Implements(value = Canvas.class, callNativeMethodsByDefault = true)
    public static class TextRecordingCanvas extends ShadowNativeCanvas {
        static final List<String> drawn = new ArrayList<>();
        @RealObject
        private Canvas canvas;

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // The text is logged before drawing, so it is recorded even if the native draw fails.
            drawn.add(text);
            // The reflector calls the real drawText past this shadow, which avoids recursion and
            // still puts the text on the slip.
            reflector(CanvasReflector.class, canvas).drawText(text, x, y, paint);
        }
    }

    @ForType(Canvas.class)
    interface CanvasReflector {
        @Direct
        void drawText(String text, float x, float y, Paint paint);
    }
}
