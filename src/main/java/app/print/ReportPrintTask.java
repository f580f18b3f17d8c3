/*
 * Renders one of three transaction reports as a single tall bitmap, then hands it to a PrintQueue
 * and prints it in the background. The constructor captures the report kind, the transaction type,
 * the time range, a terminal index, an optional code filter and an optional shift ID.
 * doInBackground picks one build method, which draws rows top to bottom on a white 384-pixel-wide
 * canvas and advances a fractional row counter. Each build method crops the canvas to the last
 * separator line, queues it with addBitmap, sets the PersistenceFlags print flag and calls
 * startPrint. The PrintCallback then clears or keeps the flag, releases the bitmaps and signals
 * the queue through notifyFinished.
 */
package app.print;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.widget.TextView;

import app.bankcard.CardUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import app.printer.PrintCallback;
import app.printer.PrintQueue;

import device.info.DeviceModel;
import device.info.DeviceUtil;

import app.util.AppUtils;
import app.util.CounterUtils;

import logging.Logger;

import app.persistence.PersistenceFlags;

import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;

import ui.format.FormatUtils;

import app.prefs.AppPreferences;

import app.billing.PosChecks;

import app.shifts.ShiftQueries;

import static ui.format.FormatUtils.toPersianDigits;

/**
 * Runs one report build on an AsyncTask worker thread. It takes no input and returns no result, so
 * all output goes to the printer queue, the persistence flags and the counters.
 */
public class ReportPrintTask extends AsyncTask<Void, Void, Void> {
    /**
     * Queue that receives the rendered bitmap and the start and finish notifications. The notify
     * helpers check it for null, but every build method calls addBitmap and startPrint on it
     * directly, so a null queue fails there.
     */
    private final PrintQueue printer;
    /**
     * Selects which transactions the queries return. In the sub-transaction report it also picks
     * the printed title.
     */
    private final int transactionType;
    /**
     * Start of the reporting range, passed to every query and printed in the header through
     * FormatUtils.formatTimeDate.
     */
    private final long fromDate;
    /**
     * End of the reporting range, printed on the same header row as the start time.
     */
    private final long toDate;
    /**
     * The four paints are fetched once from the ReceiptPrinter singleton in the constructor and
     * shared by every drawText call in this task.
     */
    private final Paint valuePaint;
    private final Paint labelPaint;
    private final Paint titlePaint;
    private final Paint accentPaint;
    /**
     * Paper width in pixels, shared by centerX, rightX and the canvas of the sum report. The other
     * two reports pass the same 384 literally to createBitmap.
     */
    private final int width = 384;

    /**
     * Chooses the build method in doInBackground. A value matching none of its branches draws and
     * prints nothing.
     */
    private final int reportType;
    /**
     * Index passed to AppPreferences for shop, terminal and merchant data. Its decimal string is
     * also compared with each record's terminal ID in the summary loops.
     */
    private final int terminalId;
    /**
     * Optional code forwarded to every query of the sub and sum reports. The sum report also looks
     * it up in AppUtils.getBankNames and prints it.
     */
    private String codeFilter;
    /**
     * Optional shift ID. When it is non-empty, the sub and sum reports print the shift's name and
     * pass it to the queries.
     */
    private String shiftId;

    /**
     * Stores the parameters without validating them. The type argument becomes transactionType.
     */
    public ReportPrintTask(int reportType,
                          int type,
                          long from,
                          long to,
                          PrintQueue printer,
                           int terminalId, String code, String shiftId) {
        this.transactionType = type;
        this.fromDate = from;
        this.toDate = to;
        this.printer = printer;
        // Each call goes back to the ReceiptPrinter singleton, so the paints are whatever that
        // instance holds when the task is constructed.
        this.valuePaint = ReceiptPrinter.getInstance().getBodyPaint();
        this.labelPaint = ReceiptPrinter.getInstance().getLabelPaint();
        this.titlePaint = ReceiptPrinter.getInstance().getCaptionPaint();
        this.accentPaint = ReceiptPrinter.getInstance().getSubtitlePaint();
        this.reportType = reportType;
        this.terminalId = terminalId;
        this.codeFilter = code;
        this.shiftId = shiftId;
    }

    /**
     * Runs on the worker thread. It returns null whichever branch runs, and the printing itself
     * continues later through the callbacks of each build method.
     */
    @Override
    protected Void doInBackground(Void... voids) {

        // Exactly one of the three build methods runs, chosen by comparing reportType with the report
        // activity types. Any other value only reaches the return.
        if (reportType == TypeFaceActivity.ACTIVITY_SETTING_SHOP_SUB_TRANSACTION) {
            Logger.debug(this, "print sub transaction");
            buildSubTransactionReport();
        } else if (reportType == TypeFaceActivity.ACTIVITY_SETTING_SHOP_ALL_TRANSACTION) {
            Logger.debug(this,"print sum transaction");
            buildSumTransactionReport();
        } else if(reportType == TypeFaceActivity.ACTIVITY_SETTING_SHOP_DAILY_REPORT){
            Logger.debug(this,"print daily report");
            buildDailyReport();
        }
        return null;
    }

    /**
     * Tells the queue that a report task began. Every build method calls this as its first step.
     */
    private void notifyStarted() {
        if (printer != null) {
            printer.onTaskStarted();
        }
    }

    /**
     * Counterpart of notifyStarted. It is called from the print callbacks, or where a build returns
     * before startPrint, at that return.
     */
    private void notifyFinished() {
        if (printer != null) {
            printer.onTaskFinished();
        }
    }


    /**
     * Builds the per-transaction listing. The layout is shop header, title, terminal, merchant,
     * optional shift, time range and column header. Then comes one line per record, with optional
     * IBAN, credit and discount lines, a three-row grouped breakdown, the credit count and total,
     * and a final separator.
     */
    private void buildSubTransactionReport() {
        notifyStarted();
        // Decoding with inDensity equal to inTargetDensity keeps the drawable at its stored pixel
        // size instead of scaling it for the display density.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap bmpLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(),
                R.drawable.shaparak_pna, options);

        // The height is a fixed upper bound on report length, and rows drawn below it are clipped.
        // With a line height of 24 px that is about 2083 rows. The unused area is cropped away
        // before printing.
        Bitmap fullBitmap = Bitmap.createBitmap(384, 50000, Bitmap.Config.ARGB_8888);
        fullBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(fullBitmap);

        // lines define row set
        int paddedY = ReceiptPrinter.getInstance().lineHeight();
        // Rows sit at multiples of the printer line height. Here the shop name is centred on row 1
        // and the phone and postal rows use rows 2 and 3. With paddedY = 24 their baselines are
        // 24, 48 and 72.
        String shopName = AppPreferences.getInstance().getStoryName(terminalId);
        canvas.drawText(shopName, centerX(AppPreferences.getInstance().getStoryName(terminalId), titlePaint), 1 * paddedY, titlePaint);

        String label = Application.getAppContext().getString(R.string.shop_phone) + ": ";
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.shop_phone) + ": ", valuePaint), 2 * paddedY, valuePaint);
        // Values are drawn from x = 0 while their labels are right-aligned, so a label and its
        // value share one baseline at opposite edges of the paper.
        canvas.drawText(toPersianDigits(AppPreferences.getInstance().getStoryPhone(terminalId)), 0, 2 * paddedY, labelPaint);

        // Postal code
        label = Application.getAppContext().getString(R.string.postal_code) + ": ";
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.postal_code) + ": ", labelPaint), 3 * paddedY, valuePaint);
        canvas.drawText(toPersianDigits(AppPreferences.getInstance().getPostalCode(terminalId)), 0, 3 * paddedY, valuePaint);


        // Only the four listed type values get a specific title resource. Any other type,
        // including 0, prints the generic R.string.sub_transaction title.
        String title = "";
        // The row counter starts at 4 because rows 1 to 3 were placed with literal multipliers
        // above.
        float unit = 4;
        switch (transactionType) {
            case TypeFaceActivity.TRANSACTION_QABZ:
                title = Application.getAppContext().getString(R.string.sub_transaction_bill);
                break;
            case TypeFaceActivity.TRANSACTION_CHARGE:
                title = Application.getAppContext().getString(R.string.sub_transaction_charge);
                break;
            case TypeFaceActivity.TRANSACTION_KHARID:
                title = Application.getAppContext().getString(R.string.sub_transaction_purchase);
                break;
            case TypeFaceActivity.TRANSACTION_KALABARG_KHARID:
                title = Application.getAppContext().getString(R.string.sub_transaction_kb);
                break;
            default:
                title = Application.getAppContext().getString(R.string.sub_transaction);
                break;
        }
        canvas.drawText(title, centerX(title, titlePaint), unit * paddedY, titlePaint);

        // A fractional step places a separator just under the title instead of a full row lower.
        // With paddedY = 24, the title baseline is 96 and the line is drawn at 103.2.
        unit += 0.3;
        float line0Y = unit * paddedY;
        canvas.drawLine(0, line0Y, 400, line0Y + 1, titlePaint);
        // The full increment after the separator puts the report date at unit 5.3. All later rows
        // inherit the 0.3 offset.
        unit++;

        label = Application.getAppContext().getString(R.string.report_date) + ":";
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.report_date) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(toPersianDigits(FormatUtils.formatDateTimeHeader(Application.getAppContext()))), 0, unit * paddedY, labelPaint);
        unit++;

        // TERMINAL NUMBER
        label = Application.getAppContext().getString(R.string.terminal_number) + ":";
        String text = AppPreferences.getInstance().getTerminalId(terminalId);
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.terminal_number) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(text), 0, unit * paddedY, valuePaint);
        unit++;


        // MERCHANT NUMBER
        label = Application.getAppContext().getString(R.string.merchant_label) + ":";
        text = AppPreferences.getInstance().getMerchantId(terminalId);
        canvas.drawText(label, ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.merchant_label) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(text), 0, unit * paddedY, valuePaint);
        unit++;

        // SHIFT INFO
        if(shiftId != null && !shiftId.isEmpty()) {
            // Fetches the shift by ID and reads its name right away, so an ID that ShiftQueries
            // cannot resolve is not handled here.
            String shiftName = ShiftQueries.getShiftById(Application.getAppContext(), shiftId).getName();
            label = Application.getAppContext().getString(R.string.shift) + ":";
            canvas.drawText(label, ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.shift) + ":", labelPaint), unit * paddedY, labelPaint);
            canvas.drawText(toPersianDigits(shiftName), 0, unit * paddedY, valuePaint);
            unit++;
        }

        // Both range ends are formatted with FormatUtils.formatTimeDate and converted to Persian
        // digits before being concatenated with their labels.
        String text1 = Application.getAppContext().getString(R.string.from) + ": " + toPersianDigits(FormatUtils.formatTimeDate(Application.getAppContext(), fromDate));
        String text2 = Application.getAppContext().getString(R.string.to) + ": " + toPersianDigits(FormatUtils.formatTimeDate(Application.getAppContext(), toDate));
        // "From" is right-aligned and "to" starts at x = 0, so the two ends of the range share one
        // row.
        canvas.drawText(text1, rightX(text1, labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(text2, 0, unit * paddedY, valuePaint);
        unit++;

        // Header
        String reference = Application.getAppContext().getString(R.string.sub_transaction_header_for_print);
        canvas.drawText(reference, rightX(Application.getAppContext().getString(R.string.sub_transaction_header_for_print), labelPaint), unit * paddedY, valuePaint);
        label = Application.getAppContext().getString(R.string.amount_rial);
        canvas.drawText(label, 0, unit * paddedY, labelPaint);
        // A second 0.3 step places the line under the column header. The offset now totals 0.6
        // rows, which the later subtraction of 0.6 works against.
        unit += 0.3;


         float line1Y = unit * paddedY;
        canvas.drawLine(0, line1Y, 400, line1Y + 1, titlePaint);
        unit++;

        // Lists every matching record for the type, range, terminal, code and shift. This first
        // loop draws each returned row without checking its terminal ID.
        Cursor cursor = TransactionQueries.queryBySwitch(Application.getAppContext(),
                transactionType,
                fromDate,
                toDate, terminalId, codeFilter, shiftId);

        // With no matching rows the method returns here. Nothing is queued, the print flag is left
        // alone and no print starts.
        if (cursor.getCount() == 0) {
            cursor.close();
            notifyFinished();
            return;
        }

        // These accumulate across the listing loop and feed only the credit count and total rows
        // printed after the breakdown.
        int amount = 0;
        int countKb = 0;
        // Standard cursor walk: moveToFirst, read until isAfterLast, advance with moveToNext at
        // the end of each pass.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TransactionRecord record = TransactionQueries.readRecord(cursor);

                // The amount string goes through Long.parseLong before formatting, so a
                // non-numeric or empty amount throws and aborts the build. The string is formatted
                // as parsed, without currency.
                String amountStr = toPersianDigits(FormatUtils.formatAmount("" + Long.parseLong(record.getAmount())));
                canvas.drawText(amountStr, 0, unit * paddedY, valuePaint);
                // The record line joins the process title, short time, compact date and
                // trace number with two spaces. It is right-aligned opposite the amount.
                text = CardUtils.getTransactionTitle(record.getProcessCode()) + "  " + toPersianDigits(FormatUtils.formatTimeShort(record.getTime())) + "  " +
                        toPersianDigits(FormatUtils.formatCompactDateShort(Application.getAppContext(), record.getDate())) + "  " + toPersianDigits(record.getTraceNumber());
                canvas.drawText(text, ReceiptPrinter.getInstance().getRightAlignedX(text, labelPaint), unit * paddedY, labelPaint);
                unit++;

                // An extra line is added only when the record carries a non-empty IBAN.
                if (record.getIban() != null && !record.getIban().isEmpty()) {
                    String iban = record.getIban();
                    // The IBAN is a key into AppUtils.getBankNames. A missing or empty name falls
                    // back to the generic R.string.iban label.
                    String bankNames =  AppUtils.getBankNames().get(iban);
                    if(bankNames == null || bankNames.isEmpty()){
                        bankNames = Application.getAppContext().getString(R.string.iban);
                    }

                    canvas.drawText(bankNames, ReceiptPrinter.getInstance().getRightAlignedX(bankNames, labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(iban), 0, unit * paddedY, accentPaint);
                    unit++;
                }

                // For records with a non-empty credit value, this prints the credit and adds it to
                // the running total. Integer.parseInt means the value must be a plain integer
                // string.
                if (record.getKalabargCredit() != null && !record.getKalabargCredit().isEmpty()) {
                    String kb = Application.getAppContext().getString(R.string.kalabarg_credit) + ":";
                    canvas.drawText(kb, rightX(Application.getAppContext().getString(R.string.kalabarg_credit) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(FormatUtils.formatAmount(record.getKalabargCredit())), 0, unit * paddedY, labelPaint);
                    amount += Integer.parseInt(record.getKalabargCredit());
                    countKb++;
                    unit++;
                }

                // The discount line is centred on its text without the trailing currency string,
                // then drawn with the currency appended, so the suffix extends right of centre.
                if (record.getDiscount() != null && !record.getDiscount().isEmpty()) {
                    text = Application.getAppContext().getString(R.string.with_discount) + ": "
                            + toPersianDigits(FormatUtils.formatAmount(record.getDiscount())) + Application.getAppContext().getString(R.string.rial);
                    // centered without the currency suffix
                    canvas.drawText(text, centerX(Application.getAppContext().getString(R.string.with_discount) + ": "
                            + toPersianDigits(FormatUtils.formatAmount(record.getDiscount())), labelPaint), unit * paddedY, labelPaint);
                    unit++;
                }

                // Advancing at the end of the pass means every branch above runs before the next
                // record is read.
                cursor.moveToNext();
            }
            // The cursor is closed only when moveToFirst succeeded, and that always holds once
            // getCount passed the empty check.
            cursor.close();
        }


        // Every row ends with unit++, so subtracting 0.6 draws the separator just under the last
        // printed row. If the last row ended at unit 20, the line lands at 19.4 × paddedY.
        unit -= 0.6;
        float line2Y = unit * paddedY;
        canvas.drawLine(0, line2Y, 400, line2Y + 1, titlePaint);
        unit++;
        // Only whether this summary cursor has a first row is used. It decides between the grouped
        // breakdown and the zero-valued fallback rows, and none of its columns are read here.
        cursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(),
                fromDate,
                toDate,
                transactionType, terminalId, codeFilter, shiftId);

        // Counters per process-code group. Their sum is later added to the sub-lines print counter whatever
        // branch ran.
        int count1 = 0;
        int count2 = 0;
        int count3 = 0;
        int count0 = 0;

        if (cursor.moveToFirst()) {

            // Re-queries the same records so they can be grouped by process code independently of
            // the listing loop above.
            Cursor c = TransactionQueries.queryBySwitch(Application.getAppContext(),
                    transactionType,
                    fromDate,
                    toDate, terminalId, codeFilter, shiftId);

            long sum0 = 0;
            long sum1 = 0;
            long sum2 = 0;
            long sum3 = 0;

            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        TransactionRecord rec = TransactionQueries.readRecord(c);
                        // Unlike the listing loop, this pass skips any record whose terminal ID
                        // string differs from String.valueOf(terminalId). Those records are left
                        // out of the breakdown and the sub-lines count.
                        if(!rec.getTerminalId().equals(String.valueOf(terminalId))){
                            c.moveToNext();
                            continue;
                        }
                        // Records with a process code outside the listed cases are read but
                        // neither counted nor summed.
                        switch (rec.getProcessCode()) {
                            case "170000":
                                count2++;
                                sum2 += Long.parseLong(rec.getAmount());
                                break;
                            case "180000":
                            case "220000":
                            case "999000":
                                count1++;
                                sum1 += Long.parseLong(rec.getAmount());
                                break;
                            case "000000":
                                count0++;
                                // For this code the discount replaces the amount when present.
                                // Amount "50000" with discount "45000" adds 45000 to sum0, and
                                // amount "50000" with no discount adds 50000.
                                String discount = rec.getDiscount() != null && !rec.getDiscount().isEmpty() ? rec.getDiscount() : rec.getAmount();
                                sum0 += Long.parseLong(discount);
                                break;
                            case "690002":
                                count3++;
                                sum3 += Long.parseLong(rec.getAmount());
                                // parsed but the value is not used
                                Long.parseLong(rec.getKalabargCredit());
                                break;
                        }
                        c.moveToNext();
                    }
                    c.close();
                }

                // The R.string.kharid row merges two groups. Its amount is sum0 + sum3 and its
                // count is count0 + count3.
                String t = FormatUtils.formatAmount((sum0 + sum3) + "");
                canvas.drawText(toPersianDigits(t), 0, unit * paddedY, valuePaint);
                canvas.drawText(Application.getAppContext().getString(R.string.kharid), ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.kharid), labelPaint), unit * paddedY, labelPaint);
                // Counts are drawn at the fixed x = 275, between the right-aligned group label and
                // the left-aligned amount.
                canvas.drawText(toPersianDigits(String.valueOf(count0 + count3)), 275, unit * paddedY, labelPaint);

                unit++;
                t = FormatUtils.formatAmount((sum1) + "");
                canvas.drawText(toPersianDigits(t), 0, unit * paddedY, valuePaint);
                canvas.drawText(Application.getAppContext().getString(R.string.charge), ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.charge), labelPaint), unit * paddedY, labelPaint);
                canvas.drawText(toPersianDigits(String.valueOf(count1)), 275, unit * paddedY, labelPaint);

                unit++;
                t = FormatUtils.formatAmount((sum2) + "");
                canvas.drawText(toPersianDigits(t), 0, unit * paddedY, valuePaint);
                canvas.drawText(Application.getAppContext().getString(R.string.qabz), ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.qabz), labelPaint), unit * paddedY, labelPaint);
                canvas.drawText(toPersianDigits(String.valueOf(count2)), 275, unit * paddedY, labelPaint);
                unit++;
            } else {
                c.close();
            }

            // Same pull-back as after the listing, so the separator sits under the last breakdown
            // row rather than a full row below it.
            unit -= 0.6;
            float line3Y = unit * paddedY;
            canvas.drawLine(0, line3Y, 400, line3Y + 1, titlePaint);
            unit++;

            // Fara count
            String fara = Application.getAppContext().getString(R.string.fara_count) + ":";
            // countKb and amount come from the listing loop, which counted every record with a
            // non-empty credit value whatever its process code or terminal.
            String t = toPersianDigits(countKb + "");
            canvas.drawText(fara, rightX(Application.getAppContext().getString(R.string.fara_count) + ":", labelPaint), unit * paddedY, labelPaint);
            canvas.drawText(t, 0, unit * paddedY, labelPaint);
            unit++;

            // Fara total amount
            fara = Application.getAppContext().getString(R.string.fara_total_amount) + ":";
            t = toPersianDigits(FormatUtils.formatAmount(amount + ""));
            canvas.drawText(fara, rightX(Application.getAppContext().getString(R.string.fara_total_amount) + ":", labelPaint), unit * paddedY, labelPaint);
            canvas.drawText(t + Application.getAppContext().getString(R.string.rial_with_space), 0, unit * paddedY, labelPaint);
            unit++;

            // Closes the summary cursor. The fallback branch below closes it too.
            cursor.close();
        } else {
            cursor.close();
            // Fallback when the summary query is empty: a count of 0 and a total of 0 at fixed
            // label positions 280 and 300 instead of right alignment.
            String tedad = Application.getAppContext().getString(R.string.tedad) + PosChecks.getMenuTitle(transactionType, null) + ":";
            canvas.drawText(tedad, 280, unit * paddedY, labelPaint);
            canvas.drawText(toPersianDigits("0"), 0, unit * paddedY, valuePaint);
            unit++;

            String majmo = Application.getAppContext().getString(R.string.majmo) + ":";
            canvas.drawText(majmo, 300, unit * paddedY, labelPaint);
            canvas.drawText(toPersianDigits(FormatUtils.formatAmount("0")), 0, unit * paddedY, valuePaint);
            unit++;
        }

        // A 0.4-row gap before the closing separator, measured from the row after the last one
        // drawn.
        unit += 0.4;
        // Devices for which DeviceUtil.detectModel() reports DeviceModel.SZZT get the closing line
        // another half row lower.
        if(DeviceUtil.detectModel().equals(DeviceModel.SZZT)){
            unit += 0.5;
        }
        float line4Y = unit * paddedY;
        canvas.drawLine(0, line4Y, 400, line4Y + 1, titlePaint);

        // The closing separator's y, truncated to int, becomes the crop height, so everything
        // below it on the 50000-pixel canvas is discarded.
        int newHeight = (int) line4Y;
        Logger.debug(this, "new height is " + newHeight + " count is " + unit);
        int width = fullBitmap.getWidth();
        // Crops from the top-left corner at full width. The source canvas stays allocated until
        // onFinish recycles it.
        Bitmap trimmedBitmap = Bitmap.createBitmap(fullBitmap, 0, 0, width, newHeight);
        // The bitmap is queued before startPrint. startPrint is called later in this method, after
        // the print flag is set and the counters are updated.
        printer.addBitmap(trimmedBitmap);
        // The flag is raised for the duration of the print. onFinish clears it, and onError raises
        // it again when the print state is non-zero.
        PersistenceFlags.setShaparakPrintEnabled(true);

        // The counters are updated before printing starts, so they change even if the print later
        // fails.
        CounterUtils.incrementSubPrintCount();

        // Adds the number of records that fell into the four grouped process codes, not the number
        // of listed rows.
        CounterUtils.addToSubLinesPrintCount(count0 + count2 + count1 + count3);

        // Final copies let the anonymous callback reference the bitmaps it must recycle after
        // printing.
        final Bitmap finalTrimmedBitmap = trimmedBitmap;

        final Bitmap finalBmpLogo = bmpLogo;

        // The callback methods run after this build method has already returned to doInBackground.
        printer.startPrint(new PrintCallback() {
            @Override
            public void onSuccess() {
                // After a successful print it waits 1.5 seconds, then asks ReceiptPrinter to print
                // its end slip. An interrupt during the wait is rethrown unchecked and the slip is
                // skipped.
                try {
                    Thread.sleep(1500);
                    ReceiptPrinter.getInstance().printEndSlip();
                } catch (InterruptedException err) {
                    throw new RuntimeException(err);
                }
            }

            @Override
            public void onFinish() {
                // Clears the print flag and recycles the full canvas, the decoded logo and the
                // cropped bitmap, then signals the queue. Each bitmap must not be used after this
                // point.
                PersistenceFlags.setShaparakPrintEnabled(false);
                fullBitmap.recycle();
                if (finalBmpLogo != null) {
                    finalBmpLogo.recycle();
                }
                if (finalTrimmedBitmap != null) {
                    finalTrimmedBitmap.recycle();
                }
                notifyFinished();
            }

            @Override
            public void onError(int code, String message) {
                // Reads the printer's state from ReceiptPrinter instead of using the callback's
                // code and message arguments. Any non-zero state raises the print flag again.
                int state = ReceiptPrinter.getInstance().getPrintState();
                if (state != 0) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }

                // state 3: printer has no paper
                if (state == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                notifyFinished();
            }
        });
    }

    /**
     * Builds the grouped summary report. After the shop and terminal header, an optional IBAN
     * line, an optional shift line and the range, it prints three rows of count and amount per
     * process-code group. Then it prints either the credit count and total or per-type count and
     * total rows taken from the summary query.
     */
    private void buildSumTransactionReport() {
        notifyStarted();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap bmpLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(),
                R.drawable.shaparak_pna, options);

        // Uses the width field with a 20000-pixel height. This is a smaller upper bound than the
        // listing reports, since the content is a fixed set of rows.
        Bitmap fullBitmap = Bitmap.createBitmap(width, 20000, Bitmap.Config.ARGB_8888);
        fullBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(fullBitmap);

        // lines define row set
        int paddedY = ReceiptPrinter.getInstance().lineHeight();
        // Unlike the sub report, every header row here advances the counter, starting from row 1.
        float unit = 1;

        String shopName = AppPreferences.getInstance().getStoryName(terminalId);
        canvas.drawText(shopName, centerX(AppPreferences.getInstance().getStoryName(terminalId), titlePaint), unit * paddedY, titlePaint);
        unit++;

        String label = Application.getAppContext().getString(R.string.shop_phone) + ": ";
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.shop_phone) + ": ", valuePaint), unit * paddedY, valuePaint);
        canvas.drawText(toPersianDigits(AppPreferences.getInstance().getStoryPhone(terminalId)), 0, unit * paddedY, labelPaint);
        unit++;

        // Postal code
        label = Application.getAppContext().getString(R.string.postal_code) + ": ";
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.postal_code) + ": ", labelPaint), unit * paddedY, valuePaint);
        canvas.drawText(toPersianDigits(AppPreferences.getInstance().getPostalCode(terminalId)), 0, unit * paddedY, valuePaint);
        unit++;

        // The title is centred with titlePaint, and a separator is drawn 0.4 rows below it.
        canvas.drawText(Application.getAppContext().getString(R.string.sum_transaction), centerX(Application.getAppContext().getString(R.string.sum_transaction), titlePaint), unit * paddedY, titlePaint);
        unit += 0.4;
        float line0Y = unit * paddedY;
        canvas.drawLine(0, line0Y, 400, line0Y + 1, titlePaint);
        unit++;
        label = Application.getAppContext().getString(R.string.report_date) + ":";
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.report_date) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(toPersianDigits(FormatUtils.formatDateTimeHeader(Application.getAppContext()))), 0, unit * paddedY, labelPaint);
        unit++;

        ///// Terminal number /////
        label = Application.getAppContext().getString(R.string.terminal_number) + ":";
        String text = AppPreferences.getInstance().getTerminalId(terminalId);
        canvas.drawText(label, ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.terminal_number) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(text), 0, unit * paddedY, valuePaint);
        unit++;

        // MERCHANT NUMBER
        label = Application.getAppContext().getString(R.string.merchant_number) + ":";
        text = AppPreferences.getInstance().getMerchantId(terminalId);
        canvas.drawText(label, ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.merchant_number) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(text), 0, unit * paddedY, valuePaint);
        unit++;

        // IBAN
        if(codeFilter != null && !codeFilter.isEmpty()) {
            // The filter code is shown as an IBAN. Its bank name comes from AppUtils.getBankNames,
            // with R.string.iban as fallback, and the value itself is drawn with accentPaint.
            String iban = codeFilter;
            String bankNames =  AppUtils.getBankNames().get(iban);
            if(bankNames == null || bankNames.isEmpty()){
                bankNames = Application.getAppContext().getString(R.string.iban);
            }
            canvas.drawText(bankNames, ReceiptPrinter.getInstance().getRightAlignedX(bankNames, labelPaint), unit * paddedY, labelPaint);
            canvas.drawText(toPersianDigits(codeFilter), 0, unit * paddedY, accentPaint);
            unit++;
        }

        // SHIFT INFO
        if(shiftId != null && !shiftId.isEmpty()) {
            String shiftName = ShiftQueries.getShiftById(Application.getAppContext(), shiftId).getName();
            label = Application.getAppContext().getString(R.string.shift) + ":";
            canvas.drawText(label, ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.shift) + ":", labelPaint), unit * paddedY, labelPaint);
            canvas.drawText(toPersianDigits(shiftName), 0, unit * paddedY, valuePaint);
            unit++;
        }

        // FROM AND TO DATE
        String text1 = Application.getAppContext().getString(R.string.from) + ": " + toPersianDigits(FormatUtils.formatTimeDate(Application.getAppContext(), fromDate));
        String text2 = Application.getAppContext().getString(R.string.to) + ": " + toPersianDigits(FormatUtils.formatTimeDate(Application.getAppContext(), toDate));
        canvas.drawText(text1, rightX(text1, labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(text2, 0, unit * paddedY, valuePaint);
        unit++;

        // Header: type, count, amount
        String reference = Application.getAppContext().getString(R.string.type);
        // The column headers use fixed x positions: type at 360, count at 260, and the amount
        // header at 0.
        canvas.drawText(reference, 360, unit * paddedY, labelPaint);
        label = Application.getAppContext().getString(R.string.tedad);
        canvas.drawText(label, 260, unit * paddedY, labelPaint);
        String label3 = Application.getAppContext().getString(R.string.amount_rial);
        canvas.drawText(label3, 0, unit * paddedY, labelPaint);
        unit += 0.3;

        float line1Y = unit * paddedY;
        canvas.drawLine(0, line1Y, 400, line1Y + 1, titlePaint);
        unit++;

        // Same listing query as the sub report. Here it is used only for grouping, never drawn row
        // by row.
        Cursor cursor = TransactionQueries.queryBySwitch(Application.getAppContext(),
                transactionType,
                fromDate,
                toDate, terminalId, codeFilter, shiftId);

        // An empty result ends the method before any grouping rows, queuing or printing.
        if (cursor.getCount() <= 0) {
            cursor.close();
            notifyFinished();
            return;
        }

        // Long accumulators for each group, plus sumKb for the credit values of the "690002"
        // group.
        long sum0 = 0;
        long sum1 = 0;
        long sum2 = 0;
        long sum3 = 0;
        long sumKb = 0;

        int count1 = 0;
        int count2 = 0;
        int count3 = 0;
        int count0 = 0;

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TransactionRecord rec = TransactionQueries.readRecord(cursor);
                 // Records from another terminal ID are skipped, as in the sub report's breakdown
                 // pass.
                 if(!rec.getTerminalId().equals(String.valueOf(terminalId))){
                    cursor.moveToNext();
                    continue;
                }
                // Same grouping as the sub report. Here the "690002" case also sums the credit
                // with Long.parseLong, so a record of that code needs a numeric credit string.
                switch (rec.getProcessCode()) {
                    case "170000":
                        count2++;
                        sum2 += Long.parseLong(rec.getAmount());
                        break;
                    case "180000":
                    case "220000":
                    case "999000":
                        count1++;
                        sum1 += Long.parseLong(rec.getAmount());
                        break;
                    case "000000":
                        count0++;
                        String discount = rec.getDiscount() != null && !rec.getDiscount().isEmpty() ? rec.getDiscount() : rec.getAmount();
                        sum0 += Long.parseLong(discount);
                        break;
                    case "690002":
                        count3++;
                        sum3 += Long.parseLong(rec.getAmount());
                        sumKb += Long.parseLong(rec.getKalabargCredit());
                        break;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Three fixed rows follow, in order: the R.string.kharid row (sum0 + sum3, count0 +
        // count3), the R.string.charge row (sum1, count1) and the R.string.qabz row (sum2,
        // count2).
        String text_kharid = FormatUtils.formatAmount((sum0 + sum3) + "");
        canvas.drawText(toPersianDigits(text_kharid), 0, unit * paddedY, valuePaint);
        canvas.drawText(Application.getAppContext().getString(R.string.kharid), ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.kharid), labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(String.valueOf(count0 + count3)), 275, unit * paddedY, labelPaint);
        unit++;
        text_kharid = FormatUtils.formatAmount((sum1) + "");
        canvas.drawText(toPersianDigits(text_kharid), 0, unit * paddedY, valuePaint);
        canvas.drawText(Application.getAppContext().getString(R.string.charge), ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.charge), labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(String.valueOf(count1)), 275, unit * paddedY, labelPaint);
        unit++;
        text_kharid = FormatUtils.formatAmount((sum2) + "");
        canvas.drawText(toPersianDigits(text_kharid), 0, unit * paddedY, valuePaint);
        canvas.drawText(Application.getAppContext().getString(R.string.qabz), ReceiptPrinter.getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.qabz), labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(String.valueOf(count2)), 275, unit * paddedY, labelPaint);

        // No unit++ follows the last group row, so the separator is placed 0.3 rows below it and
        // the following rows start 1.3 rows lower.
        unit += 0.3;
        float line2Y = unit * paddedY;
        canvas.drawLine(0, line2Y, 400, line2Y + 1, titlePaint);
        unit++;

        // Each summary row with a non-null terminal ID must match terminalId to draw the credit
        // count and total. Rows with a null terminal ID instead supply their own "count" and
        // "totalAmount" columns.
        cursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(),
                fromDate,
                toDate,
                transactionType, terminalId, codeFilter, shiftId);
        // if cursor has a record
        if (cursor.moveToFirst()) {
            String fara = "";
            String t = "";
            String items = "";
            // loop on records
            while (!cursor.isAfterLast()) {
                TransactionRecord rec = TransactionQueries.readRecord(cursor);
                // A summary row with a terminal ID is read as a record. Without one, it is treated
                // as an aggregate row whose columns are read by name.
                if (rec.getTerminalId() != null) {
                    if(!rec.getTerminalId().equals(String.valueOf(terminalId))){
                        cursor.moveToNext();
                        continue;
                    }
                    // The credit count printed here is count3, the number of "690002" records. The
                    // total is sumKb from the grouping loop. Each matching summary row draws this
                    // pair again.
                    fara = Application.getAppContext().getString(R.string.fara_count) + ":";
                    t = toPersianDigits(count3 + "");
                    canvas.drawText(fara, rightX(Application.getAppContext().getString(R.string.fara_count) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(t, 0, unit * paddedY, labelPaint);
                    unit++;

                    // Fara total amount
                    fara = Application.getAppContext().getString(R.string.fara_total_amount) + ":";
                    t = toPersianDigits(FormatUtils.formatAmount(sumKb + ""));
                    canvas.drawText(fara, rightX(Application.getAppContext().getString(R.string.fara_total_amount) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(t + Application.getAppContext().getString(R.string.rial_with_space), 0, unit * paddedY, labelPaint);
                    unit++;
                } else {
                    // getColumnIndexOrThrow throws if the summary cursor lacks a "count" or
                    // "totalAmount" column. Both values are printed as the strings the cursor
                    // returns.
                    String fieldName = cursor.getString(cursor.getColumnIndexOrThrow("count"));
                    String fieldValue = cursor.getString(cursor.getColumnIndexOrThrow("totalAmount"));
                    Logger.info(this, "Count is:" + fieldName + " Amount is:" + fieldValue);
                    items = Application.getAppContext().getString(R.string.tedad) + " " + PosChecks.getMenuTitle(transactionType, null) + ":";
                    canvas.drawText(items, rightX(Application.getAppContext().getString(R.string.tedad) + " " + PosChecks.getMenuTitle(transactionType, null) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(fieldName), 0, unit * paddedY, valuePaint);
                    unit++;

                    fara = Application.getAppContext().getString(R.string.total_amount) + ":";
                    t = toPersianDigits(FormatUtils.formatAmount(fieldValue));
                    canvas.drawText(fara, rightX(Application.getAppContext().getString(R.string.total_amount) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(t + Application.getAppContext().getString(R.string.rial_with_space), 0, unit * paddedY, labelPaint);
                    unit++;
                }
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
            // With an empty summary cursor this prints a zero count and a zero total,
            // right-aligned, instead of the fixed x positions used by the other two reports.
            String tedad = Application.getAppContext().getString(R.string.tedad) + PosChecks.getMenuTitle(transactionType, null) + ":";
            canvas.drawText(tedad, rightX(Application.getAppContext().getString(R.string.tedad) + PosChecks.getMenuTitle(transactionType, null) + ":", labelPaint), unit * paddedY, labelPaint);
            canvas.drawText(toPersianDigits("0"), 0, unit * paddedY, valuePaint);
            unit++;

            String majmo = Application.getAppContext().getString(R.string.majmo) + ":";
            canvas.drawText(majmo, rightX(Application.getAppContext().getString(R.string.majmo) + ":", labelPaint), unit * paddedY, labelPaint);
            canvas.drawText(toPersianDigits(FormatUtils.formatAmount("0")), 0, unit * paddedY, valuePaint);
            unit++;
        }

        // The same 0.4-row gap as the sub report, without the extra half row for SZZT.
        unit += 0.4;
        float line3Y = unit * paddedY;
        canvas.drawLine(0, line3Y, 400, line3Y + 1, titlePaint);

         // The crop height is the closing separator's truncated y, as in the sub report.
         int newHeight = (int) line3Y;
        Logger.debug(this, "new height is " + newHeight + " count is " + unit);
        Bitmap trimmedBitmap = Bitmap.createBitmap(fullBitmap, 0, 0, fullBitmap.getWidth(), newHeight);

        // Queues the crop and raises the print flag before starting, the same order as the sub
        // report. No counter is touched before printing here.
        printer.addBitmap(trimmedBitmap);
        PersistenceFlags.setShaparakPrintEnabled(true);

        final Bitmap finalTrimmedBitmap = trimmedBitmap;

        final Bitmap finalBmpLogo = bmpLogo;

        // This callback does nothing on success. Its end slip and counter update happen in
        // onFinish instead.
        printer.startPrint(new PrintCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFinish() {
                // Releases the three bitmaps and signals the queue before the end slip is printed.
                PersistenceFlags.setShaparakPrintEnabled(false);
                fullBitmap.recycle();
                if (finalBmpLogo != null) {
                    finalBmpLogo.recycle();
                }
                if (finalTrimmedBitmap != null) {
                    finalTrimmedBitmap.recycle();
                }
                notifyFinished();
                // Waits 250 ms, prints the end slip and only then counts the sum print. An interrupt
                // during the wait rethrows and skips both the slip and the counter.
                try {
                    Thread.sleep(250);
                    ReceiptPrinter.getInstance().printEndSlip();
                    CounterUtils.incrementSumPrintCount();
                } catch (InterruptedException err) {
                    throw new RuntimeException(err);
                }
            }

            @Override
            public void onError(int code, String message) {
                // Reads the printer state from ReceiptPrinter. A non-zero state keeps the print
                // flag raised.
                int state = ReceiptPrinter.getInstance().getPrintState();
                if (state != 0) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }

                // state 3: printer has no paper
                if (state == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }

                // On error this callback also recycles the bitmaps and signals the queue itself.
                fullBitmap.recycle();
                if (finalBmpLogo != null) {
                    finalBmpLogo.recycle();
                }
                if (finalTrimmedBitmap != null) {
                    finalTrimmedBitmap.recycle();
                }
                notifyFinished();
            }
        });
    }

    /**
     * Builds a per-transaction daily report. A title, date and terminal header is followed by a
     * block per record with title, time, optional card and bank, trace and reference numbers,
     * optional credit and discount, and the amount. The credit count and total close the report.
     * Nothing is printed when the query returns no rows.
     */
    private void buildDailyReport() {
        notifyStarted();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap bmpLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(),
                R.drawable.shaparak_pna, options);
        // Same fixed upper bound as the sub report, since the length grows with the number of
        // records.
        Bitmap fullBitmap = Bitmap.createBitmap(384, 50000, Bitmap.Config.ARGB_8888);
        fullBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(fullBitmap);

        // lines define row set
        int paddedY = ReceiptPrinter.getInstance().lineHeight();
        // The row counter starts at 1 for the centred title, and each header row advances it by
        // one.
        float unit = 1;

        canvas.drawText(Application.getAppContext().getString(R.string.daily_report), centerX(Application.getAppContext().getString(R.string.daily_report), titlePaint), unit * paddedY, titlePaint);
        unit++;

        String label = Application.getAppContext().getString(R.string.date) + ":";
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.date) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(FormatUtils.formatDateTimeHeader(Application.getAppContext())), 0, unit * paddedY, valuePaint);
        unit++;

        // Terminal information
        label = Application.getAppContext().getString(R.string.terminal_number) + ":";
        // The terminal row does not advance the counter. The first separator's 0.4 step below it
        // provides the spacing.
        String shaparakTerminalIdTemp = AppPreferences.getInstance().getTerminalId(terminalId);
        canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.terminal_number) + ":", labelPaint), unit * paddedY, labelPaint);
        canvas.drawText(toPersianDigits(shaparakTerminalIdTemp), 0, unit * paddedY, valuePaint);

        // The code and shift filters are passed as null, so only the type, range and terminal
        // narrow this query.
        Cursor cursor = TransactionQueries.queryBySwitch(Application.getAppContext(),
                transactionType,
                fromDate,
                toDate, terminalId, null,null);

        // Everything that follows, including queuing and printing, happens only when the query has
        // rows. With none, the method ends after drawing the header onto a bitmap that is never
        // printed.
        if (cursor.getCount() > 0) {
            unit += 0.4;
            float line0Y = unit * paddedY;
            canvas.drawLine(0, line0Y, 400, line0Y + 1, titlePaint);
            unit++;

            // These count the records with a non-empty credit value and sum those credits as int,
            // for the closing rows.
            int count = 0;
            int amount = 0;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    TransactionRecord rec = TransactionQueries.readRecord(cursor);
                    // Each record block starts with its process title, centred.
                    String txnLabel = CardUtils.getTransactionTitle(rec.getProcessCode());
                    canvas.drawText(txnLabel, centerX(txnLabel, labelPaint), unit * paddedY, labelPaint);
                    unit++;

                    label = Application.getAppContext().getString(R.string.date) + ":";
                    canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.date) + ":", labelPaint), unit * paddedY, labelPaint);
                    // The record's timestamp string is parsed with Long.parseLong, so a missing or
                    // non-numeric timestamp aborts the build.
                    canvas.drawText(toPersianDigits(FormatUtils.formatDateTime(Application.getAppContext(), Long.parseLong(rec.getTimestamp()))), 0, unit * paddedY, labelPaint);
                    unit++;

                    // A card line is added only when the record has a non-empty card number.
                    String cardNumber = rec.getCardNumber();
                    if (cardNumber != null && !cardNumber.isEmpty()) {
                        // The first six characters select the bank name through
                        // CardUtils.getBankName, so the card number must be at least six
                        // characters long, or substring throws.
                        String bankName = CardUtils.getBankName(cardNumber.substring(0,6));
                        String bankLabel = bankName + ":";
                        canvas.drawText(bankLabel, rightX(bankName + ":", labelPaint), unit * paddedY, labelPaint);
                        canvas.drawText(toPersianDigits(cardNumber), 0, unit * paddedY, labelPaint);
                        unit++;
                    }

                    label = Application.getAppContext().getString(R.string.peygiri_num) + ":";
                    canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.peygiri_num) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(rec.getTraceNumber()), 0, unit * paddedY, labelPaint);
                    unit++;

                    label = Application.getAppContext().getString(R.string.refrence_num) + ":";
                    canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.refrence_num) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(rec.getRefNumber()), 0, unit * paddedY, labelPaint);
                    unit++;

                    // The credit line and the running totals use Integer.parseInt, so the value
                    // must fit in an int.
                    if (rec.getKalabargCredit() != null && !rec.getKalabargCredit().isEmpty()) {
                        String kb = Application.getAppContext().getString(R.string.kalabarg_credit) + ":";
                        canvas.drawText(kb, rightX(Application.getAppContext().getString(R.string.kalabarg_credit) + ":", labelPaint), unit * paddedY, labelPaint);
                        canvas.drawText(toPersianDigits(FormatUtils.formatAmount(rec.getKalabargCredit())) + Application.getAppContext().getString(R.string.rial), 0, unit * paddedY, labelPaint);
                        amount += Integer.parseInt(rec.getKalabargCredit());
                        count++;
                        unit++;
                    }

                    // Unlike the sub report, the discount here is a right-aligned label with its
                    // value and currency on the left.
                    if (rec.getDiscount() != null && !rec.getDiscount().isEmpty()) {
                        String discount = rec.getDiscount();
                        String discountLabel = Application.getAppContext().getString(R.string.with_discount) + ":";
                        canvas.drawText(discountLabel, rightX(Application.getAppContext().getString(R.string.with_discount) + ":", labelPaint), unit * paddedY, labelPaint);
                        canvas.drawText(toPersianDigits(FormatUtils.formatAmount(discount)) + Application.getAppContext().getString(R.string.rial), 0, unit * paddedY, labelPaint);

                        unit++;
                    }

                    // The amount row is always printed and ends each block. The amount is parsed
                    // with Long.parseLong, as in the other reports.
                    label = Application.getAppContext().getString(R.string.amount) + ":";
                    canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.amount) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(FormatUtils.formatAmount(Long.parseLong(rec.getAmount()) + "")) + Application.getAppContext().getString(R.string.rial), 0, unit * paddedY, labelPaint);

                    // A separator 0.3 rows under the amount closes each record block. The next
                    // block starts 1.3 rows lower.
                    unit += 0.3;
                    float line1Y = unit * paddedY;
                    canvas.drawLine(0, line1Y, 400, line1Y + 1, titlePaint);
                    unit++;

                    cursor.moveToNext();
                }
                cursor.close();
            }

            // The summary query drives only how many times the credit rows are drawn. Its columns
            // are read only for logging.
            cursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(),
                    fromDate,
                    toDate,
                    transactionType, terminalId, null, null);
            // The count and total drawn for each summary row are the same values from the record
            // loop, so several summary rows repeat the pair.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    label = Application.getAppContext().getString(R.string.fara_count) + ":";
                    canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.fara_count) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(count + ""), 0, unit * paddedY, labelPaint);
                    unit++;

                    label = Application.getAppContext().getString(R.string.fara_total_amount) + ":";
                    canvas.drawText(label, rightX(Application.getAppContext().getString(R.string.fara_total_amount) + ":", labelPaint), unit * paddedY, labelPaint);
                    canvas.drawText(toPersianDigits(FormatUtils.formatAmount(amount + "")) + Application.getAppContext().getString(R.string.rial_with_space), 0, unit * paddedY, labelPaint);
                    unit++;

                    // getColumnIndexOrThrow requires the summary cursor to expose "count" and
                    // "totalAmount", even though they are only logged.
                    Logger.info(this, "Count is:" + cursor.getString(cursor.getColumnIndexOrThrow("count")) + " Amount is:"
                            + cursor.getString(cursor.getColumnIndexOrThrow("totalAmount")));
                    cursor.moveToNext();
                }
                cursor.close();
            } else {
                cursor.close();
                // With no summary rows, this prints a zero count and a zero total at fixed x
                // positions 280 and 300.
                String tedad = Application.getAppContext().getString(R.string.tedad) + PosChecks.getMenuTitle(transactionType, null) + ":";
                canvas.drawText(tedad, 280, unit * paddedY, labelPaint);
                canvas.drawText(toPersianDigits("0"), 0, unit * paddedY, valuePaint);
                unit++;

                String majmo = Application.getAppContext().getString(R.string.majmo) + ":";
                canvas.drawText(majmo, 300, unit * paddedY, labelPaint);
                canvas.drawText(toPersianDigits(FormatUtils.formatAmount("0")), 0, unit * paddedY, valuePaint);
                unit++;
            }
            // Leaves 0.4 rows before the closing separator, whose truncated y becomes the crop
            // height.
            unit += 0.4;
            float line11Y = unit * paddedY;
            canvas.drawLine(0, line11Y, 400, line11Y + 1, titlePaint);

            int newHeight = (int) line11Y;
            Logger.debug(this, "new height is " + newHeight + " count is " + unit);
            int width = fullBitmap.getWidth();
            Bitmap trimmedBitmap = Bitmap.createBitmap(fullBitmap, 0, 0, width, newHeight);

            // Queues the crop and raises the print flag, then starts printing. No counter is
            // updated in this report.
            printer.addBitmap(trimmedBitmap);
            PersistenceFlags.setShaparakPrintEnabled(true);

            final Bitmap finalTrimmedBitmap = trimmedBitmap;

            final Bitmap finalBmpLogo = bmpLogo;

            // Success does nothing here either. The end slip follows in onFinish.
            printer.startPrint(new PrintCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                    // Here the queue is signalled first, then the flag is cleared and the bitmaps
                    // recycled. A 250 ms wait and the end slip follow.
                    notifyFinished();
                    PersistenceFlags.setShaparakPrintEnabled(false);
                    fullBitmap.recycle();
                    if (finalBmpLogo != null) {
                        finalBmpLogo.recycle();
                    }
                    if (finalTrimmedBitmap != null) {
                        finalTrimmedBitmap.recycle();
                    }
                    try {
                        Thread.sleep(250);
                        ReceiptPrinter.getInstance().printEndSlip();
                    } catch (InterruptedException err) {
                        throw new RuntimeException(err);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // Same state handling as the other reports. This callback signals the queue
                    // but does not recycle the bitmaps.
                    int state = ReceiptPrinter.getInstance().getPrintState();

                    if (state != 0) {
                        PersistenceFlags.setShaparakPrintEnabled(true);
                    }

                    // state 3: printer has no paper
                    if (state == 3) {
                        AppPreferences.getInstance().setPrinterNoPaper(true);
                    }
                    notifyFinished();
                }
            });
        } else {
            cursor.close();
            notifyFinished();
        }
    }

    /**
     * Left x that centres text on the paper. With width 384 and a measured width of 100, it
     * returns 192 − 50 = 142. Text wider than the paper gives a negative x.
     */
    public int centerX(String text, Paint paint) {
        return (int)((width / 2.0f) - (measureWidth(text, paint) / 2));
    }

    /**
     * Left x that makes text end at the right edge. With a measured width of 100, it returns 384 −
     * 100 = 284.
     */
    public int rightX(String text, Paint paint) {
        return (int)(width - measureWidth(text, paint));
    }

    /**
     * The result comes from paint.measureText(text), so alignment depends on the paint passed in,
     * not on the paint used for drawing. A null text throws at text.length().
     */
    private float measureWidth(String text, Paint paint){
        Rect rect = new Rect();
        TextView textView = new TextView(Application.getAppContext());
        textView.setText(text);
        int length = text.length();
        TextPaint tp = textView.getPaint();
        tp.getTextBounds(text, 0, length, rect);

        return paint.measureText(text);
    }

}
