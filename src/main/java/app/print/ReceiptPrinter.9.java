/*
 * Renders a transaction receipt onto an Android canvas, sends it to a print queue, and starts
 * report printing through a separate task. printTransaction draws each row on a 384-pixel-wide
 * white canvas: the label goes at the x from getRightAlignedX and the value starts at x=0 on the
 * same baseline. A running row counter moves down after each row. The canvas is then cropped to
 * the used height, appended to the shared PrintQueue and printed. The listener callbacks report a
 * result code, update persisted flags, recycle the bitmaps and stop the printer.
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
import app.bankcard.DateTimeUtils;
import app.billing.PosChecks;
import app.log.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.printer.PrintListener;
import app.printer.PrintQueue;
import app.transactions.TransactionRecord;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

public class ReceiptPrinter {

    /**
     * Print queue shared by receipt printing and by every ReportPrintTask started from printAsync,
     * so both kinds of job feed the same device queue.
     */
    private final PrintQueue printer;
    private final int paperWidth;
    private final Typeface typeface;
    private final Typeface boldTypeface;
    /**
     * Static, so one ReceiptPrinter can be reached across the process; nothing in this method body
     * reads or writes it.
     */
    private static ReceiptPrinter instance;
    private final int lineHeight;
    private float lineSpacing;

    // Paint objects for different styles
    private Paint valuePaint;
    /**
     * Right-aligned row labels use this paint, while valuePaint draws the value at the left edge
     * of the same row.
     */
    private Paint labelPaint;
    private Paint dividerPaint;
    private Paint headerPaint;
    private Paint boldPaint;
    private Paint footerPaint;
    private Paint titlePaint;
    private Paint accentPaint;
    private Paint discountPaint;
    private Paint amountPaint;
    private Paint headerPaint2;
    private Paint boldPaint2;
    private Paint warningPaint;
    private Paint accentPaint2;

    /**
     * Builds and prints one receipt for the record, then reports through callback: 0 when printing
     * finishes, or the printer's return code on error. The record must have a non-null response
     * code. A card number, when present, needs at least six characters. Amounts for the listed
     * types must parse as a long.
     */
    public void printTransaction(final TransactionRecord record, final Bitmap logo, final int operatorIndex, final IntCallback callback) {
        // The menu id picks which optional blocks appear: 1002 changes the title row, 1004 adds
        // bill and payment ids, 1003 adds charge and phone rows, and the amount switch below
        // covers five ids.
        int cardTransactionType = CardUtils.getTransactionMenuId(record.getTransactionCode());
        // Only an exact "00" (case ignored) counts as success. Only successful records get the
        // divider, response message and amount block.
        final boolean isSuccess = record.getResponseCode().equalsIgnoreCase("00");
        Logger.d(this, "doPrintTrToAmountNewDb - isSuccess : " + isSuccess, "PrintManager");

        // The queue is cleared before a new bitmap is appended, so rows from an earlier job are
        // not printed again.
        resetPrinter();
        // With inDensity equal to inTargetDensity, BitmapFactory decodes the resource at its own
        // pixel size without density scaling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        final Bitmap shaparakLogo = BitmapFactory.decodeResource(
                Application.getAppContext().getResources(),
                R.drawable.shaparak_pna,
                options);
        // The canvas is fixed at 384x2000. The final crop height of currentY*23 must stay within
        // 1..2000, or createBitmap throws.
        final Bitmap canvasBitmap = Bitmap.createBitmap(384, 2000, Bitmap.Config.ARGB_8888);
        canvasBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(canvasBitmap);
        // Row position in units of 23px; each row advances by 0.7 of a unit
        float currentY = 1.0F;
        // Store name goes at the right and store phone at the left on the first baseline, y =
        // 1.0*23 = 23px.
        canvas.drawText(AppPreferences.getInstance().getStoreName(-1), getRightAlignedX(AppPreferences.getInstance().getStoreName(-1), labelPaint), currentY * 23.0F, labelPaint);
        canvas.drawText( FormatUtils.toPersianDigits(AppPreferences.getInstance().getStorePhone(-1)),0, currentY * 23.0F, labelPaint);
        // Each row adds 0.7 units (about 16px). Tracing the three header rows: 1.0 → 1.7 → 2.4 →
        // 3.1, with baselines at 23, 39.1 and 55.2px.
        currentY += 0.7;
        if(cardTransactionType == 1002) {
            canvas.drawText(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber()), getRightAlignedX(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber()), labelPaint), currentY * 23.0F, labelPaint);
        } else {
            canvas.drawText(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber())+ "/" +   PosChecks.getResidenceStatus(true), getRightAlignedX(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber())+ "/" +  PosChecks.getResidenceStatus(true), labelPaint), currentY * 23.0F, labelPaint);
        }
        canvas.drawText( DateTimeUtils.formatDate(record.getDate()) + " - " + DateTimeUtils.formatTime(record.getTime()),0, currentY * 23.0F, labelPaint);
        currentY += 0.7;
        String terminal = AppPreferences.getInstance().getTerminalId(-1);
        // An unset terminal id prints as "-", so the value column is never blank.
        if (terminal == null || terminal.isEmpty()) terminal = "-";
        String reference = record.getReferenceNumber();
        if (reference != null && !reference.isEmpty()) {
            canvas.drawText(Application.getAppContext().getString(R.string.refrence)+ "/" + Application.getAppContext().getString(R.string.terminal), getRightAlignedX(Application.getAppContext().getString(R.string.refrence)+ "/" + Application.getAppContext().getString(R.string.terminal), labelPaint), currentY * 23.0F, labelPaint);
            // With a reference number, the value becomes "terminal/reference" under a combined
            // two-part label. Without one, only the terminal is printed, under the terminal label
            // alone.
            terminal += "/" + reference;
        } else
            canvas.drawText(Application.getAppContext().getString(R.string.terminal), getRightAlignedX(Application.getAppContext().getString(R.string.terminal), labelPaint), currentY * 23.0F, labelPaint);
        canvas.drawText( FormatUtils.toPersianDigits(terminal),0, currentY * 23.0F, valuePaint);
        currentY += 0.7;
        String pan = record.getCardNumber();

        if (pan != null && !pan.isEmpty()) {
            // The first six digits of the card number choose the bank name on the left. The number
            // itself is printed masked, never in full.
            String prefix = pan.substring(0, 6);
            canvas.drawText(CardUtils.getBankName(prefix), getRightAlignedX(CardUtils.getBankName(prefix), labelPaint), currentY * 23.0F, labelPaint);

            canvas.drawText(CardUtils.maskCardNumber(pan),0, currentY * 23.0F, valuePaint);
            currentY += 0.7;
        }
        // These three rows are skipped only for null. An empty string still uses up a 0.7 row.
        if (record.getFamilyName() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.family_name_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint), currentY * 23.0F, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getFamilyName()),0, currentY * 23.0F, valuePaint);
            currentY += 0.7;
        }
        if (record.getQadirBillId() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint), currentY * 23.0F, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getQadirBillId()),0, currentY * 23.0F, valuePaint);
            currentY += 0.7;
        }
        if (record.getFundTrackingId() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh), getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint), currentY * 23.0F, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getFundTrackingId()),0, currentY * 23.0F, valuePaint);
            currentY += 0.7;
        }
        // Type 1004 always prints both bill id and payment id rows, whatever their values.
        if (cardTransactionType == 1004) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":",     getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint), currentY * 23.0F, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getBillId()),0, currentY * 23.0F, valuePaint);
            currentY += 0.7;

            canvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":",     getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint), currentY * 23.0F, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getPaymentId()),0, currentY * 23.0F, valuePaint);
            currentY += 0.7;
        }


        if (cardTransactionType == 1003) {
            if (record.getChargeSerial() != null && record.getChargeCode() != null) {
                // The extra 0.7 advance before the serial leaves a blank gap of about 16px above
                // the charge rows.
                currentY += 0.7;
                canvas.drawText(Application.getAppContext().getString(R.string.charge_serial) + ":",     getRightAlignedX(Application.getAppContext().getString(R.string.charge_serial) + ":", labelPaint), currentY * 23.0F, labelPaint);

                canvas.drawText( FormatUtils.toPersianDigits(record.getChargeSerial()),0, currentY * 23.0F, valuePaint);
                currentY += 0.7;

                String operatorName = PosChecks.getOperatorName(operatorIndex);
                if (!operatorName.isEmpty()) {
                    canvas.drawText(Application.getAppContext().getString(R.string.charge_code)  + " " + operatorName + ":",    getRightAlignedX(Application.getAppContext().getString(R.string.charge_code)+ " " + operatorName + ":", labelPaint), currentY * 23.0F, labelPaint);
                } else {
                    canvas.drawText(Application.getAppContext().getString(R.string.charge_code) + ":",    getRightAlignedX(Application.getAppContext().getString(R.string.charge_code)+ ":", labelPaint), currentY * 23.0F, labelPaint);
                }
                canvas.drawText( FormatUtils.toPersianDigits(record.getChargeCode()),0, currentY * 23.0F, valuePaint);
                currentY += 0.7;
            }
        }
        if (cardTransactionType == 1003) {
            // The phone/operator row needs both a phone number and an operatorIndex other than -1,
            // separately from the charge block above.
            if (record.getPhoneNumber() != null && operatorIndex != -1) {
                String operatorName = PosChecks.getOperatorName(operatorIndex);
                canvas.drawText(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator),     getRightAlignedX(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator), labelPaint), currentY * 23.0F, labelPaint);

                canvas.drawText( FormatUtils.toPersianDigits(record.getPhoneNumber()) + "/" + operatorName,0, currentY * 23.0F, valuePaint);
                currentY += 0.7;
            }
        }
        // TextUtils.isEmpty already treats null as empty, so the row appears only for a non-empty
        // bill number.
        if( record.getBillNumber() != null && !TextUtils.isEmpty(record.getBillNumber())){
            canvas.drawText(Application.getAppContext().getString(R.string.bill_no) + ":",getRightAlignedX(Application.getAppContext().getString(R.string.bill_no) + ":", labelPaint), currentY * 23.0F, labelPaint);
            canvas.drawText( FormatUtils.toPersianDigits(record.getBillNumber()),0, currentY * 23.0F, valuePaint);
            currentY += 0.7;
        }

        if(isSuccess){
            // The line runs from x=0 to 400 with a 2px downward slope. The canvas clips everything
            // past 384px, so it spans the full paper width, drawn 18px above the current baseline.
            canvas.drawLine(0, currentY * 23.0F - 18, 400, currentY * 23.0F - 18 + 2, amountPaint);
            currentY += 0.2;
            canvas.drawText(CardUtils.getResponseMessage(record.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(record.getResponseCode()), amountPaint), currentY * 23.0F, amountPaint);
            // Types outside 1001, 1013, 1002, 1004 and 1003 print the response message with no
            // amount.
            switch (cardTransactionType) {
                case 1001:
                case 1013:
                    // Parsing and re-stringifying removes leading zeros before grouping, for
                    // example "000150000" → 150000 → "150000", then the value is formatted, turned
                    // into Persian digits and followed by the rial label.
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * 23.0F, amountPaint);
                    break;
                case 1002:
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * 23.0F, amountPaint);
                    break;
                case 1004:
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * 23.0F, amountPaint);
                    break;
                case 1003:
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * 23.0F, amountPaint);
                    break;
            }
            // Example with no optional rows but a card number: currentY is 3.8 here. It goes 3.8 →
            // 4.0 for the message, then 5.0, 5.1 for the second divider, then 5.2 and 6.2. The
            // crop height is then (int)(6.2*23) = 142px.
            currentY += 1;

            currentY += 0.1;
            canvas.drawLine(0, currentY * 23.0F - 20, 400, currentY * 23.0F - 20 + 2, dividerPaint);
            currentY += 0.1;
            currentY += 1;
        }

        // Only the rows drawn so far are kept, so paper use follows content length rather than the
        // 2000px canvas.
        final Bitmap receiptBitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, canvasBitmap.getWidth(), (int) (currentY * 23.0F));
        printer.appendBitmap(receiptBitmap);
        // The flag is raised before printing starts and cleared only in onFinished. On error it is
        // raised again when the print state is non-zero.
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.startPrint(new PrintListener() {
            @Override
            public void onPageDone() {
                try {
                    Thread.sleep(500L);
                    ReceiptPrinter.this.printMainReceipt(record, logo, operatorIndex);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFinished() {
                // The callback fires before the flag reset and cleanup steps, so callers see
                // success before the printer is stopped.
                callback.onResult(0);
                PersistenceFlags.setShaparakPrintEnabled(false);
                ReceiptPrinter.this.printMainReceipt(record, logo, operatorIndex);
                canvasBitmap.recycle();
                if (shaparakLogo != null) {
                    shaparakLogo.recycle();
                }
                if (receiptBitmap != null) {
                    receiptBitmap.recycle();
                }
                ReceiptPrinter.this.stopPrinter();
            }

            @Override
            public void onError(int retCode, String message) {
                callback.onResult(retCode);
                // getPrintState is read after reporting retCode. A state other than 3 also marks
                // the printer as out of paper in preferences.
                int printState = ReceiptPrinter.this.getPrintState();
                if (printState != 0) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (printState != 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                // The error path releases the same bitmaps and stops the printer just as
                // onFinished does, so neither outcome leaves the canvas allocated.
                canvasBitmap.recycle();
                if (shaparakLogo != null) {
                    shaparakLogo.recycle();
                }
                if (receiptBitmap != null) {
                    receiptBitmap.recycle();
                }
                ReceiptPrinter.this.stopPrinter();
            }
        });
    }

    public void printAsync(
            int type,
            int appType,
            long startDate,
            long endDate,
            int status,
            String title,
            String subTitle
    ) {
        // Gives the report filters, the titles and the shared printer queue to a new
        // ReportPrintTask and starts it. This object keeps no reference to the task and gets no
        // result back from it.
        new ReportPrintTask(
                type,
                appType,
                startDate,
                endDate,
                printer,
                status,
                title,
                subTitle
        ).execute();
    }

}
