/*
 * Draws receipt slips as text on a white in-memory ARGB bitmap 384 px wide and 2000 px tall, then
 * crops it to the rows used and hands it to the PrintQueue. Each row sits at a baseline of y*23
 * pixels, where y counts rows from 1. printRequest builds a request-confirmation slip from a
 * Transaction plus store details in AppPreferences. printReversal builds a failed-transaction slip
 * from the last stored TransactionRecord and reports the result through an IntCallback. Both call
 * resetPrinter first and set the Shaparak print flag before startPrint; on success they clear it,
 * call printEndSlip, recycle their bitmaps and call stopPrinter.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;
import app.billing.PosChecks;
import log.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import queue.PrintCallback;
import queue.PrintQueue;
import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import format.FormatUtils;

// Renders receipts as bitmaps and hands them to the printer queue.
public class ReceiptPrinter {

    /**
     * One row step; every y is multiplied by 23 to get a pixel baseline, so one step moves the
     * text down 23 px.
     */
    private static final int LINE_SPACING = 1;
    /**
     * Used as the canvas width, so text that extends past 384 px is clipped off the slip.
     */
    private static final int PAPER_WIDTH = 384;
    private static ReceiptPrinter instance;

    private final int lineHeight;
    private Paint headerPaint, dividerPaint, titlePaint, valuePaint, labelPaint, footerPaint, boldPaint;
    private Paint headerPaint2, accentPaint, boldPaint2;
    private Paint warningPaint, discountPaint;
    private final int paperWidth;
    /**
     * Receives each cropped bitmap through addBitmap and then runs the job; the result arrives
     * through a PrintCallback.
     */
    private final PrintQueue printer;
    private float lineSpacing;



    /**
     * Prints a slip for a request that was set successfully. It returns before printing finishes,
     * and cleanup happens in the callback.
     */
    public void printRequest(Transaction transaction, String locname) {

        Logger.info("", "doPrintRequest");
        // ================== PRINTER RESET ==================
        resetPrinter();

        // The first row starts at 1, not 0, so its baseline is 23 px and the text isn't cut off at
        // the top edge.
        float y = 1f;

        final int width = PAPER_WIDTH;
        // The canvas height is fixed. Rows past about 86 (2000 / 23) fall off the canvas, and the
        // crop below would then ask for more height than the source bitmap has, which
        // Bitmap.createBitmap rejects.
        final int height = 2000;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, options);

        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        dst.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(dst);
        String desc = "-";
        // Only a null store name falls back to "-"; an empty name is drawn as an empty row.
        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            desc = AppPreferences.getInstance().getStoryName(-1);
        }

        canvas.drawText(desc, centerX(desc, dividerPaint), y * 23.0F, dividerPaint);


        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.shop_phone) + ": ";
        canvas.drawText(desc, getRightAlignedX(desc, valuePaint), y * 23.0F, valuePaint);

        desc = "-";
        if (AppPreferences.getInstance().getStoryPhone(-1)!= null) {
            desc = AppPreferences.getInstance().getStoryPhone(-1);
        }
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * 23.0F, labelPaint);
        y += LINE_SPACING;
        // If locname is null, string concatenation prints the word "null" here.
        desc = locname + " / " + Application.getAppContext().getString(R.string.resid_pazirande);
        canvas.drawText(desc, centerX(desc, dividerPaint), y * 23.0F, dividerPaint);

        // the divider sits 0.3 of a row below the header rows
        y += 0.3f;
        // With y = 3.3, the line is drawn at about 75.9 px. It runs to x = 400, past the 384 px
        // canvas, so the canvas clips it at the edge.
        canvas.drawLine(0, y * 23.0F, 400, y * 23.0F + 1, dividerPaint);

        // y becomes 4.3, so every row after the divider keeps the extra 0.3 offset.
        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.terminal_number) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
        desc = "-";
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            desc = AppPreferences.getInstance().getTerminalId(-1);
        }
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * 23.0F, valuePaint);
        y += LINE_SPACING;

        // The terminal id is read again. Here an empty value also becomes "-", unlike the
        // terminal-number row above, which replaces only null.
        String terminalNo = AppPreferences.getInstance().getTerminalId(-1);
        if (terminalNo == null || terminalNo.isEmpty()) {
            terminalNo = "-";
        }

        // With a reference number, the value row reads terminal/reference, for example "1234/5678"
        // in Persian digits; without one, only the terminal is shown.
        String refNo = transaction.getReferenceNumber();
        if (refNo != null && !refNo.isEmpty()) {
            desc = Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
            desc = terminalNo + "/" + refNo;
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * 23.0F, valuePaint);
        } else {
            desc = Application.getAppContext().getString(R.string.terminal);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
            desc = terminalNo;
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * 23.0F, valuePaint);
        }


        y += LINE_SPACING;
        // The optional family name, bill id and tracking rows each advance y only when present, so
        // the rows below them move up when they are absent.
        if (transaction.getFamilyName() != null) {
            desc = Application.getAppContext().getString(R.string.family_name_qadir);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
            desc = transaction.getFamilyName();
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * 23.0F, valuePaint);

            y += LINE_SPACING;
        }

        if (transaction.getBillId() != null) {
            desc = Application.getAppContext().getString(R.string.shenase_qabz_qadir);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
            desc = transaction.getBillId();
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * 23.0F, valuePaint);

            y += LINE_SPACING;
        }

        if (transaction.getTrackingNumber() != null) {
            desc = Application.getAppContext().getString(R.string.peygiri_sandogh);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
            desc = transaction.getTrackingNumber();
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * 23.0F, valuePaint);

            y += LINE_SPACING;
        }
        desc = Application.getAppContext().getString(R.string.transaction_date) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);

        // The date and time come from bankcard.FormatUtils, not the imported format.FormatUtils,
        // and are not converted to Persian digits.
        String transactionDateTime = bankcard.FormatUtils.formatDate(transaction.getDate()) + " - " + bankcard.FormatUtils.formatTime(transaction.getTime());

        canvas.drawText(transactionDateTime, 0, y * 23.0F, labelPaint);

        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.set_request_successfully);
        canvas.drawText(desc, centerX(desc, labelPaint), y * 23.0F, labelPaint);

        // The crop height keeps one spare row below the last baseline. With no optional rows, y
        // ends at 7.3, so the height is (int)(8.3 * 23) = 190 px.
        Bitmap finalBitmap = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), (int) ((y + 1.0F) * 23.0F));

        printer.addBitmap(finalBitmap);

        // The flag is set before startPrint, so it is already set while the job runs and stays set
        // unless onSuccess clears it.
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                // The flag is cleared before printEndSlip runs, and the bitmaps are recycled only
                // after the queue reports success.
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();

                dst.recycle();
                if (finalBitmap != null)
                    finalBitmap.recycle();
                stopPrinter();
            }

            @Override
            public void onError(int code, String message) {
                // A non-zero state sets the flag again, and a state of 3 also sets the
                // printer-no-paper preference. The bitmaps are recycled whatever the state.
                int pstate = getPrintState();
                if (pstate != 0)
                    PersistenceFlags.setShaparakPrintEnabled(true);
                if (pstate == 3)
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                dst.recycle();
                if (finalBitmap != null)
                    finalBitmap.recycle();
                stopPrinter();
            }

        });

    }


    /**
     * Prints a failed-transaction slip for the transaction found by getLastTransactionId. The
     * callback gets -10000 when no record matches, 0 on success, or the queue's error code.
     */
    public void printReversal(boolean isResid, final IntCallback callback) {
        Logger.info(this, "doPrintReversal");
        Logger.debug(this, "doPrintReversal", "PrintManager");

        TransactionRecord transaction = TransactionQueries.findFirstByProcessCode(
                Application.getAppContext(),
                AppPreferences.getInstance().getLastTransactionId()
        );

        // The method returns before resetPrinter when no record is found, so nothing is drawn or
        // queued.
        if (transaction == null){
            callback.onResult(-10000);
            return;
        }

        resetPrinter();

        float y = 1f;

        final int width = PAPER_WIDTH;
        final int height = 2000;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        // Unlike in printRequest, the decoded logo is kept here so both callbacks can recycle it.
        final Bitmap logo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, options);

        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        dst.eraseColor(Color.WHITE);

        String desc;
        Canvas canvas = new Canvas(dst);

        desc = AppPreferences.getInstance().getStoryName(-1);

        canvas.drawText(desc, centerX(desc, dividerPaint), y * 23.0F, dividerPaint);


        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.shop_phone) + "/" + Application.getAppContext().getString(R.string.postal_code);
        canvas.drawText(desc, getRightAlignedX(desc, valuePaint), y * 23.0F, valuePaint);

        // The values follow the label's order, postal code then phone, each converted to Persian
        // digits.
        desc = FormatUtils.toPersianDigits(AppPreferences.getInstance().getPostalCode(-1)) + "/" + FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1));
        canvas.drawText(desc, 0, y * 23.0F, labelPaint);
        // the divider sits 0.3 of a row below the header rows
        y += 1.3f;
        canvas.drawLine(0, y*23.0F, 400, y*23.0F+1, dividerPaint);

        y = y + LINE_SPACING;
        // The title joins the transaction type for the process code with the residence status from
        // isResid.
        desc = CardUtils.getTransactionTitle(transaction.getProcessCode()) + " / " + PosChecks.getResidenceStatus(isResid);
        canvas.drawText(desc, centerX(desc, dividerPaint), y * 23.0F, dividerPaint);
        y += LINE_SPACING;

        desc = Application.getAppContext().getString(R.string.terminal_number) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
        desc = AppPreferences.getInstance().getTerminalId(-1);
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * 23.0F, valuePaint);
        y += LINE_SPACING;
        String cardNo = transaction.getCardNumber();
        // The bank lookup takes the first six characters, so a card number shorter than six
        // characters would throw here. Empty or null numbers skip the row entirely.
        if (cardNo != null && !cardNo.isEmpty()) {
            desc = CardUtils.getBankName(cardNo.substring(0,6));
            // The label is moved 10 px left of its computed position.
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint)-10, y * 23.0F, labelPaint);
            desc = CardUtils.maskCardNumber(cardNo);
            canvas.drawText(desc, 0, y * 23.0F, valuePaint);
            y += 1f;
        }

        desc = Application.getAppContext().getString(R.string.peygiri_num) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * 23.0F, labelPaint);
        desc = transaction.getTraceNumber();
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * 23.0F, valuePaint);
        y += LINE_SPACING;

        desc = Application.getAppContext().getString(R.string.transaction_date) + ":";
        // The x position is computed from the label without its colon and then moved 10 px left.
        canvas.drawText(desc, getRightAlignedX(Application.getAppContext().getString(R.string.transaction_date), labelPaint)-10, y * 23.0F, labelPaint);

        // This slip uses formatRecordDate for the stored record's date, where printRequest uses
        // formatDate.
        String transactionDateTime = bankcard.FormatUtils.formatRecordDate(transaction.getDate()) + " - " + bankcard.FormatUtils.formatTime(transaction.getTime());

        canvas.drawText(transactionDateTime, 0, y * 23.0F, labelPaint);

        y += LINE_SPACING;

        //انجام نشد
        String red = "در صورت کسر وجه از حساب شما،مبلغ";

        canvas.drawText(red, centerX(red, labelPaint), y * 23.0F, labelPaint);

        y += LINE_SPACING;
        red = "مذکور طی 72 ساعت به حساب شما";

        canvas.drawText(red, centerX(red, labelPaint), y * 23.0F, labelPaint);
        y += LINE_SPACING;
        red = "واریز خواهدشد. در غیر اینصورت جهت";

        canvas.drawText(red, centerX(red, labelPaint), y * 23.0F, labelPaint);
        y += LINE_SPACING;
        red = "پیگیری با شماره تلفن ۱۲۳۴۵-۰۰۰ ";

        // This row is centered by the width of a longer string that includes the next row's first
        // word, so it sits further left than its own width would place it.
        canvas.drawText(red, centerX("پیگیری با شماره تلفن ۱۲۳۴۵-۰۰۰ تماس", labelPaint), y * 23.0F, labelPaint);
        y += LINE_SPACING;
        red = "تماس حاصل فرمایید";

        canvas.drawText(red, centerX(red, labelPaint), y * 23.0F, labelPaint);


        y += LINE_SPACING;
        // The closing row joins the result text for false with the invalid-transaction message.
        desc = PosChecks.getTransactionResult(false) + " / " + Application.getAppContext().getString(R.string.invalid_transaction);
        canvas.drawText(desc, centerX(desc, labelPaint), y * 23.0F, labelPaint);

        // The crop keeps one spare row below the last baseline, the same rule as printRequest.
        final Bitmap finalBitmap = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), (int) ((y + 1.0F) * 23.0F));

        printer.addBitmap(finalBitmap);
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                // The caller gets 0 before the flag is cleared and before printEndSlip and the
                // cleanup run.
                callback.onResult(0);
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                dst.recycle();
                if (logo != null)
                    logo.recycle();
                if (finalBitmap != null)
                    finalBitmap.recycle();
                stopPrinter();
            }

            @Override
            public void onError(int code, String message) {
                // The queue's error code is passed to the caller first. The printer state then
                // decides the flag and the no-paper preference, as in printRequest.
                callback.onResult(code);
                int pstate = getPrintState();
                if (getPrintState() != 0)
                    PersistenceFlags.setShaparakPrintEnabled(true);

                if (pstate == 3)
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                dst.recycle();
                if (logo != null)
                    logo.recycle();
                if (finalBitmap != null)
                    finalBitmap.recycle();
                stopPrinter();
            }
        });

    }
}
