/*
 * Renders a customer receipt for one transaction onto an off-screen bitmap, hands it to the device
 * print queue and reports the result through a callback. printTransaction draws rows from top to
 * bottom and tracks the vertical position in row units, which lineHeight converts to pixels.
 * Labels are right-aligned, values start at the left edge, and centerX places centred lines. The
 * finished drawing is cropped to the height actually used, queued and started; the print callback
 * then releases the bitmaps, stops the printer and updates the persisted print flag. getPrintState
 * and getStatusMessage turn the printer's numeric state into a message.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.bankcard.CardUtils;
import app.billing.PosChecks;
import device.info.DeviceModel;
import device.info.DeviceUtil;
import format.FormatUtils;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import log.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import printdriver.PrintCallback;
import printdriver.PrintQueue;
import app.transactions.TransactionRecord;
import app.util.AppUtils;
import java.util.Objects;

// Builds and prints transaction receipts and reports the printer state.
public class ReceiptPrinter {

    private static ReceiptPrinter instance;
    /**
     * Print queue that receives the finished receipt bitmap and is started by printTransaction; it
     * is final, so every call in this class uses the same queue.
     */
    private final PrintQueue printer;
    private final int paperWidth;
    private final int lineHeightPx;
    private final Typeface typeface;
    private final Typeface boldTypeface;
    private Paint headerPaint;
    private Paint headerPaint2;
    /**
     * Paint for the right-aligned row labels and the two header lines; getRightAlignedX and
     * centerX are given the same paint that draws the text, so the positions follow its rendered
     * width.
     */
    private Paint labelPaint;
    /**
     * Paint for the horizontal rules that frame the status and amount row on approved receipts.
     */
    private Paint dividerPaint;
    /**
     * Paint for the values drawn from the left edge opposite each label.
     */
    private Paint valuePaint;
    private Paint titlePaint;
    private Paint boldPaint2;
    /**
     * Paint for the IBAN value.
     */
    private Paint accentPaint;
    /**
     * Paint for the response message printed when the response code is not "00", whether centred
     * or wrapped.
     */
    private Paint accentPaint2;
    /**
     * Paint for both sides of the status and amount row on approved receipts.
     */
    private Paint amountPaint;
    /**
     * Paint for both sides of the discount row.
     */
    private Paint discountPaint;
    private Paint warningPaint;
    private float lineSpacing;

    /**
     * Draws a full receipt for mPrintData and prints it. The callback gets 0 when printing
     * finishes, or the driver's error code from onError, and the method returns before printing
     * completes. transactionType selects the extra rows: 1013 adds the voucher code and credit,
     * 1004 the bill and payment ids, 1003 the phone number and 1001 the discount. Only 1001, 1013,
     * 1002, 1003 and 1004 print an amount. The response code must be non-null, because it is
     * compared with "00" to choose between the approved layout and the error message.
     */
    public void printTransaction(final TransactionRecord mPrintData, final int transactionType, final IntCallback callback) {
        Logger.logWithTag(this, "doPrintWithTENew", "PrintManager");
        // Placeholder shown when no terminal id is stored in preferences.
        String TID = "-";
        Logger.logWithTag(this, mPrintData.getAmount() + "-" + mPrintData.getDate() + "-" + mPrintData.getStan() + "-"
                + mPrintData.getResponseCode() + "-" + mPrintData.getReferenceNumber() + "-" + mPrintData.getTime() + "-"
                + mPrintData.getTraceNumber() + "-" + mPrintData.getSerialNumber(), "PrintManager");

        resetPrinter();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Setting inDensity and inTargetDensity to the same display density keeps BitmapFactory
        // from scaling the logo, so it decodes at its stored pixel size.
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        final Bitmap shaparakLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, options);

        // The canvas is 384 pixels wide, matching the midpoint 192 used by centerX, and 2000
        // pixels tall. Everything drawn must end above that height, because the crop below cannot
        // exceed it.
        final Bitmap canvasBitmap = Bitmap.createBitmap(384, 2000, Bitmap.Config.ARGB_8888);
        // Erased to white so that undrawn areas print blank.
        canvasBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(canvasBitmap);
        // y counts rows, not pixels: each baseline sits at y times lineHeight. So y = 1 puts the
        // title at 23 px, and the usual step of 0.7 advances about 16.1 px per row.
        float y = 1;
        canvas.drawText(Application.getAppContext().getString(R.string.again_invoice) + " " + Application.getAppContext().getString(R.string.customer), centerX(Application.getAppContext().getString(R.string.again_invoice) + " " + Application.getAppContext().getString(R.string.customer), labelPaint), y * lineHeight() + 0, labelPaint);
        // A step of 1.5 rows (34.5 px) separates the title from the store name and phone. Both
        // share one baseline, with the name at the right and the phone at the left.
        y += 1.5;
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1), getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint), y * lineHeight() + 0, labelPaint);
        canvas.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), 0, y * lineHeight() + 0, labelPaint);
        y += 0.7;

        // Type 1002 shows the menu title alone; every other type appends the again_invoice string
        // after a slash.
        if (transactionType == 1002) {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()), getRightAlignedX(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()), labelPaint), y * lineHeight() + 0, labelPaint);
        } else {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()) + "/" + Application.getAppContext().getString(R.string.again_invoice), getRightAlignedX(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()) + "/" + Application.getAppContext().getString(R.string.again_invoice), labelPaint), y * lineHeight() + 0, labelPaint);
        }
        // Date and time share the title row at the left edge.
        canvas.drawText(bankcard.FormatUtils.formatDate(mPrintData.getDate()) + " - " + bankcard.FormatUtils.formatTime(mPrintData.getTime()), 0, y * lineHeight() + 0, labelPaint);
        y += 0.7;

        String preTerminalId = AppPreferences.getInstance().getTerminalId(-1);
        // A null or empty stored terminal id keeps the "-" placeholder.
        if (preTerminalId != null && !preTerminalId.isEmpty()) TID = preTerminalId;
        // With a reference number, both label and value pair terminal and reference, separated by
        // a slash; without one, only the terminal is printed.
        if (mPrintData.getReferenceNumber() != null && !mPrintData.getReferenceNumber().isEmpty()) {
            canvas.drawText(Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal), getRightAlignedX(Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal), labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(TID + "/" + mPrintData.getReferenceNumber()), 0, y * lineHeight() + 0, valuePaint);
        } else {
            canvas.drawText(Application.getAppContext().getString(R.string.terminal), getRightAlignedX(Application.getAppContext().getString(R.string.terminal), labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(TID), 0, y * lineHeight() + 0, valuePaint);
        }
        y += 0.7;

        if (mPrintData.getPan() != null && !mPrintData.getPan().isEmpty()) {
            String panMask = mPrintData.getPan();
            // The first six characters of the PAN are the lookup key for the bank name, while the
            // value shown is the masked form from CardUtils.maskCardNumber.
            String bankCode = panMask.substring(0, 6);
            String bankName = CardUtils.getBankName(bankCode);
            canvas.drawText(bankName, getRightAlignedX(bankName, labelPaint), y * lineHeight() + 0, labelPaint); // Bank name
            canvas.drawText(CardUtils.maskCardNumber(panMask), 0, y * lineHeight() + 0, valuePaint); // Card PAN
            y += 0.7;
        }

        if (mPrintData.getIban() != null && !mPrintData.getIban().isEmpty()) {
            String iban = mPrintData.getIban();
            // The IBAN itself is the key into the bank-name map; when it has no entry, or an empty
            // one, the generic iban label is used instead.
            String tedadiBank = (String) AppUtils.getBankNames().get(iban);
            if (tedadiBank == null || tedadiBank.isEmpty()) {
                tedadiBank = Application.getAppContext().getString(R.string.iban);
            }
            canvas.drawText(tedadiBank, getInstance().getRightAlignedX(tedadiBank, labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(iban), 0, y * lineHeight() + 0, accentPaint); // Iban
            y += 0.7;
        }

        if (transactionType == 1013) {

            if (mPrintData.getKalaBargCode() != null && !mPrintData.getKalaBargCode().isEmpty()) {
                canvas.drawText(Application.getAppContext().getString(R.string.kala_barg_code) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.kala_barg_code) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
                canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getKalaBargCode()), 0, y * lineHeight() + 0, valuePaint);
                y += 0.7;
            }

            // Credit and total rows appear only for approved responses; Objects.equals keeps a
            // null response code from throwing here.
            if (mPrintData.getKalaBargCredit() != null && !mPrintData.getKalaBargCredit().isEmpty() && Objects.equals(mPrintData.getResponseCode(), "00")) {
                canvas.drawText(Application.getAppContext().getString(R.string.kalabarg_credit) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.kalabarg_credit) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + Long.parseLong(mPrintData.getKalaBargCredit()))) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, valuePaint);
                y += 0.7;
                // The total is the transaction amount plus the voucher credit, both parsed as int.
                // For example, 150000 and 50000 print as a total of 200000 rial.
                Integer totalAmount = Integer.parseInt(mPrintData.getAmount()) + Integer.parseInt(mPrintData.getKalaBargCredit());
                canvas.drawText(Application.getAppContext().getString(R.string.total_amount) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.total_amount) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + Long.parseLong(totalAmount + ""))) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, valuePaint);
                y += 0.7;
            }
        }

        // These three rows test only for null, so an empty string still prints its label with a
        // blank value.
        if (mPrintData.getFamilyName() != null) { // شناسه خانوادگی
            canvas.drawText(Application.getAppContext().getString(R.string.family_name_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getFamilyName()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
        }
        if (mPrintData.getQadirBillId() != null) { // شناسه قبض
            canvas.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getQadirBillId()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
        }
        if (mPrintData.getFundTrackingCode() != null) { // پیگیری صندوق
            canvas.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh), getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getFundTrackingCode()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
        }
        if (transactionType == 1004) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getBillId()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
            canvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getPaymentId()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
        }
        if (transactionType == 1003 && mPrintData.getPhoneNumber() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.phone_number) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.phone_number) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getPhoneNumber()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
        }
        // The bill number row is skipped for both null and empty strings.
        if (mPrintData.getBillNumber() != null && !TextUtils.isEmpty(mPrintData.getBillNumber())) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_no) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.bill_no) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(identity(mPrintData.getBillNumber())), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
        }

        String status = mPrintData.getResponseCode();
        // "00" is the only code treated as approved, ignoring case. It adds the discount, the
        // card-verification rows and the framed status and amount line; any other code prints only
        // the response message further down.
        if (status.equalsIgnoreCase("00")) {
            if (transactionType == 1001 && mPrintData.getDiscountAmount() != null && !mPrintData.getDiscountAmount().isEmpty()) {
                canvas.drawText(Application.getAppContext().getString(R.string.with_discount), getRightAlignedX(Application.getAppContext().getString(R.string.with_discount), discountPaint), y * lineHeight() + 0, discountPaint);
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + Long.parseLong(mPrintData.getDiscountAmount()))) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, discountPaint);
                y += 0.7;
            }
            // A cvm above zero adds four fixed rows describing the contactless payment. A value of
            // 2 prints with_pass on the last row, and any other positive value prints
            // without_pass.
            if (mPrintData.cvm.intValue() > 0) {
                canvas.drawText(Application.getAppContext().getString(R.string.application_name), getRightAlignedX(Application.getAppContext().getString(R.string.application_name), labelPaint), y * lineHeight() + 0, labelPaint);
                canvas.drawText(Application.getAppContext().getString(R.string.debit_card), 0, y * lineHeight() + 0, valuePaint);
                y += 0.7;
                canvas.drawText(Application.getAppContext().getString(R.string.tools_type), getRightAlignedX(Application.getAppContext().getString(R.string.tools_type), labelPaint), y * lineHeight() + 0, labelPaint);
                canvas.drawText(Application.getAppContext().getString(R.string.mobile), 0, y * lineHeight() + 0, valuePaint);
                y += 0.7;
                canvas.drawText(Application.getAppContext().getString(R.string.connection_type), getRightAlignedX(Application.getAppContext().getString(R.string.connection_type), labelPaint), y * lineHeight() + 0, labelPaint);
                canvas.drawText(Application.getAppContext().getString(R.string.NFC), 0, y * lineHeight() + 0, valuePaint);
                y += 0.7;
                canvas.drawText(Application.getAppContext().getString(R.string.authorization), getRightAlignedX(Application.getAppContext().getString(R.string.authorization), labelPaint), y * lineHeight() + 0, labelPaint);
                String cvm = mPrintData.cvm.intValue() == 2 ? Application.getAppContext().getString(R.string.with_pass) : Application.getAppContext().getString(R.string.without_pass);
                canvas.drawText(cvm, 0, y * lineHeight() + 0, valuePaint);
                y += 0.7;
            }
            // The 0.3 and 0.2 steps surround the divider. It is drawn 18 px above the baseline at
            // y and runs across the full width with a two-pixel drop; its 400 px end lies past the
            // 384 px canvas edge.
            y += 0.3;
            canvas.drawLine(0F, y * lineHeight() - 18, 400F, y * lineHeight() + 2 - 18, dividerPaint);
            y += 0.2;
            // The response message sits at the right of the amount row, in amountPaint.
            canvas.drawText(CardUtils.getResponseMessage(status), getRightAlignedX(CardUtils.getResponseMessage(status), amountPaint), y * lineHeight() + 0, amountPaint);
            // Each listed type draws the same amount text, and any other type leaves the amount
            // side empty. Parsing through Long.parseLong drops leading zeros, so "000150000"
            // becomes 150000 before grouping and digit conversion.
            if (transactionType == 1001 || transactionType == 1013) {
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(mPrintData.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, amountPaint);
            } else if (transactionType == 1002) {
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(mPrintData.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, amountPaint);
            } else if (transactionType == 1004) {
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(mPrintData.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, amountPaint);
            } else if (transactionType == 1003) {
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(mPrintData.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, amountPaint);
            }
            // Together these two steps move 1.1 rows (25.3 px) below the amount line, and the
            // closing divider is drawn 20 px above the new baseline.
            y += 0.1;
            y += 1.0;
            canvas.drawLine(0F, y * lineHeight() - 20, 400F, y * lineHeight() + 2 - 20, dividerPaint);
        }

        // Built for every response but drawn only for codes other than "00", as the message
        // followed by the code in Persian digits.
        String success = CardUtils.getResponseMessage(status) + " - " + FormatUtils.toPersianDigits(status);
        if (!status.equalsIgnoreCase("00")) {
            y += 1.5;
            // Messages longer than 30 characters go to drawWrappedText, whose returned row
            // position replaces y so that later steps continue below it.
            if (success.length() > 30) {
                y = drawWrappedText(success, canvas, y, accentPaint2);
            } else {
                // A short message is centred and drawn 20 px above the baseline for y.
                canvas.drawText(success, centerX(success, accentPaint2), y * lineHeight() - 20, accentPaint2);
            }
        }
        // These two device models get half an extra row (11.5 px) of paper at the end.
        if (DeviceUtil.detectModel().equals(DeviceModel.M500) || DeviceUtil.detectModel().equals(DeviceModel.SZZT))
            y += 0.5;

        // Keeps only the used top of the canvas, with a height of y times 23 minus 10; for example
        // y = 12 keeps 266 px. The height must not exceed 2000 px, which limits y to about 87
        // rows.
        final Bitmap receiptBitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, canvasBitmap.getWidth(), (int) (y * lineHeight()) - 10);
        printer.addBitmap(receiptBitmap);
        // The flag is set to true before the job starts and is cleared in this class only in
        // onFinish, so it stays true after an error.
        PersistenceFlags.setShaparakPrintEnabled(true);

        final Bitmap logoRef = shaparakLogo;
        printer.start(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int i, String s) {
                // The caller receives the driver's error code before the bitmaps are recycled and
                // the printer stopped.
                callback.onResult(i);
                // getPrintState resets and queries the printer; any nonzero state, such as 3 for
                // no paper, sets the print flag again.
                if (getPrintState() != 0)
                    PersistenceFlags.setShaparakPrintEnabled(true);
                // All three bitmaps are recycled in both callbacks, so none of them can be drawn
                // or printed again once the job ends.
                canvasBitmap.recycle();

                if (logoRef != null) {
                    logoRef.recycle();
                }

                if (receiptBitmap != null) {
                    receiptBitmap.recycle();
                }
                stopPrinter();
            }

            @Override
            public void onFinish() {
                Logger.log(ReceiptPrinter.this, "onFinish");
                // Success always reports 0 to the caller, before the printer is stopped, the flag
                // cleared and printEndSlip run.
                callback.onResult(0);
                stopPrinter();
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                canvasBitmap.recycle();
                if (logoRef != null) {
                    logoRef.recycle();
                }
                if (receiptBitmap != null) {
                    receiptBitmap.recycle();
                }
            }
        });
    }

    /**
     * Returns the left x that centres text on the 384-pixel line, truncated to int. Text 100 px
     * wide gives 192 - 50 = 142, and text wider than 384 px gives a negative x.
     */
    public int centerX(String text, Paint paint) {
        float textWidth = measureTextWidth(text, paint);
        // centred on a 384-pixel wide line
        float x = 192.0F - textWidth / 2.0F;
        return (int) x;
    }

    /**
     * Fixed row height in pixels that turns every row position y into a baseline; changing it
     * rescales the whole receipt, including the final crop.
     */
    public int lineHeight() {
        return 23;
    }

    /**
     * Returns the queue's state after resetting the printer, or 4 when there is no queue, which
     * getStatusMessage reports as printer_not_exist.
     */
    public int getPrintState() {
        resetPrinter();
        if (printer == null) return 4;
        int state = printer.getState();
        Logger.log(this, "get print state is = " + state);
        return state;
    }

    /**
     * Maps the state codes 0 to 4 from getPrintState to localized messages; any other code yields
     * an empty string.
     */
    public String getStatusMessage(int status) {
        String message = "";
        switch (status) {
            case 0:
                message = Application.getAppContext().getString(R.string.printer_is_ok);
                break;
            case 1:
                message = Application.getAppContext().getString(R.string.printer_is_in_action);
                break;
            case 2:
                message = Application.getAppContext().getString(R.string.printer_temprature_is);
                break;
            case 3:
                message = Application.getAppContext().getString(R.string.printer_out_of_paper);
                break;
            case 4:
                message = Application.getAppContext().getString(R.string.printer_not_exist);
                break;
        }
        return message;
    }

}
