/*
 * Draws a transaction receipt as one bitmap and sends it to the print queue, then hands the
 * outcome to a listener. The method resets the printer and paints labelled rows top to bottom on a
 * tall white scratch canvas, using a float row cursor so blocks can add fractional gaps. It then
 * crops the canvas to the rows used, queues the crop and starts printing. The print callback
 * reports the result code, sets or clears the persisted print flag, calls printAmountResult on
 * success and recycles the bitmaps. The bitmap must be queued before print is called, and none of
 * these bitmaps may be used once a callback has run.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.bankcard.Amounts;
import app.bankcard.CardUtils;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.bankcard.TransactionFormats;
import app.billing.PosChecks;
import app.logging.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.printer.PrintCallback;
import app.printer.PrintQueue;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

/**
 * Lays out a receipt with captions right-aligned and values starting at x 0 on the same baseline,
 * so each row reads right to left across the 384 px paper.
 */
public class ReceiptPrinter {

    /**
     * Width in pixels of every receipt bitmap; getRightAlignedX positions captions against this
     * width.
     */
    private static final int PAPER_WIDTH = 384;
    /**
     * Pixel height of one row; the baseline of row n is LINE_HEIGHT * (n + 1), so row 0 sits at y
     * 23.
     */
    private static final int LINE_HEIGHT = 23;

    /**
     * Receives the cropped bitmap through addBitmap and prints it through print with a
     * PrintCallback.
     */
    private final PrintQueue printer;

    /**
     * Of these paints, the receipt method uses labelPaint for captions, valuePaint for row values,
     * dividerPaint for the horizontal rules, amountPaint for the amount and balance rows and
     * accentPaint for the balance captions.
     */
    private Paint titlePaint;
    private Paint labelPaint;
    private Paint valuePaint;
    private Paint dividerPaint;

    private Paint headerPaint;
    private Paint footerPaint;
    private Paint boldPaint;
    private Paint headerPaint2;
    private Paint accentPaint2;
    private Paint amountPaint;
    private Paint discountPaint;
    private Paint accentPaint;

    private final int canvasWidth;
    private final int canvasHeight;

    private final Typeface typeface;

    private float lineSpacing;

    /**
     * Draws every row from the transaction and the passed fields, then prints. transactionType
     * selects the optional blocks, isSuccess adds the bordered amount section, and isResource
     * together with savaedPic changes the crop height. The outcome goes to listener through
     * onResult, with 0 on finish and the printer's error code on error.
     */
    public void doPrintTrToAmountNew(boolean isSuccess, boolean isResource, final Transaction transaction, final int transactionType
            , String track2data, String paymentId, String billId, String strToAccNo, String kalaBargCode, String chargeSerial, String chargeCode
            , String customerPhone, final Bitmap logo, final int providerCode, boolean savaedPic, PrintResultListener listener) {

        Logger.debug(this, "doPrintTrToAmountNew isSuccess = " + isSuccess, "PrintManager");

        // Called before anything is drawn or queued, so it also runs before the addBitmap and
        // print calls below.
        resetPrinter();

        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Setting inDensity equal to inTargetDensity decodes the resource at its own pixel size,
        // with no density scaling.
        ops.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        ops.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap shetab = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, ops);

        float lineCount = 0;

        // The scratch canvas is 2000 px tall and is cropped later. Rows drawn below 2000 px are
        // lost, and the crop at the end throws if the computed height exceeds 2000.
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, 2000, Bitmap.Config.ARGB_8888);
        // A white fill keeps the unpainted areas blank on the printout.
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);

        // هدر فروشگاه
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1),
                getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint),
                LINE_HEIGHT * (lineCount + 1), labelPaint);
        // The store name and the store phone share row 0: the name is right-aligned and the phone
        // starts at x 0.
        canvas.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), 0, LINE_HEIGHT * (lineCount + 1), labelPaint);
        lineCount++;


        // For type 1002 the title is printed alone. Every other type appends "/" and the residence
        // status derived from isResource.
        if (transactionType == 1002) {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, customerPhone),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, customerPhone), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
        } else {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, customerPhone) + "/" + PosChecks.getResidenceStatus(isResource),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, customerPhone) + "/" + PosChecks.getResidenceStatus(isResource), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
        }
        canvas.drawText(TransactionFormats.formatDate(transaction.getDate()) + " - "
                +  TransactionFormats.formatTime(transaction.getTime()), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
        lineCount++;

        // ترمینال / شماره رسید
        String terminalCode = AppPreferences.getInstance().getTerminalId(-1);
        // A null or empty terminal id prints as "-", so the row is never blank.
        if (terminalCode == null || terminalCode.isEmpty()) terminalCode = "-";

        String referenceNumber = transaction.getReferenceNumber();
        // With no reference number only the terminal row is printed. Otherwise the caption and the
        // value both take the "reference/terminal" form.
        if (referenceNumber == null || referenceNumber.isEmpty()) {
            canvas.drawText(Application.getAppContext().getString(R.string.terminal),
                    getRightAlignedX(Application.getAppContext().getString(R.string.terminal), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(terminalCode), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
        } else {
            canvas.drawText(Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal),
                    getRightAlignedX(Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(terminalCode + "/" + referenceNumber), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
        }
        lineCount++;


        // شماره کارت
        if (track2data != null && track2data.contains("=")) {
            String cardNumber = track2data.split("=")[0];
            if (cardNumber != null && cardNumber.length() >= 6) {
                // The first six digits select the bank name shown as the caption, and the value is
                // the masked card number.
                canvas.drawText(CardUtils.getBankName(cardNumber.substring(0, 6)),
                        getRightAlignedX(CardUtils.getBankName(cardNumber.substring(0, 6)), labelPaint),
                        LINE_HEIGHT * (lineCount + 1), labelPaint);
                canvas.drawText(CardUtils.maskCardNumber(cardNumber), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
                lineCount++;
            }
        }

        if (transaction.getFamilyName() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.family_name_qadir),
                    getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            // Here the cursor is advanced before the value is drawn, so LINE_HEIGHT * lineCount
            // gives the same baseline as the caption. For example, with lineCount 4 both are drawn
            // at y 115 and the cursor ends at 5.
            lineCount++;
            canvas.drawText(FormatUtils.toPersianDigits(transaction.getFamilyName()), 0, LINE_HEIGHT * (lineCount), valuePaint);

        }
        if (transaction.getQadirBillId() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir),
                    getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            lineCount++;
            canvas.drawText(FormatUtils.toPersianDigits(transaction.getQadirBillId()), 0, LINE_HEIGHT * (lineCount), valuePaint);

        }
        if (transaction.getFundTrackingNumber() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh),
                    getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            lineCount++;
            canvas.drawText(FormatUtils.toPersianDigits(transaction.getFundTrackingNumber()), 0, LINE_HEIGHT * (lineCount), valuePaint);

        }

        // The printed real amount is the total minus the credit, computed as a double: amount
        // "100000" with credit "30000" gives "70000.0". Both values must be integer strings,
        // because Integer.parseInt throws NumberFormatException otherwise, including on
        // creditAmount at the next line.
        String realAmount = String.valueOf(Integer.parseInt(transaction.getAmount()) - Double.parseDouble(transaction.creditAmount));
        String stringTotalAmount = String.valueOf(Integer.parseInt(transaction.creditAmount));
        if (kalaBargCode != null && !kalaBargCode.isEmpty()) {
            canvas.drawText(Application.getAppContext().getString(R.string.kala_barg_code),
                    getRightAlignedX(Application.getAppContext().getString(R.string.kala_barg_code), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            lineCount++;
            canvas.drawText(FormatUtils.toPersianDigits(kalaBargCode), 0, LINE_HEIGHT * (lineCount), valuePaint);

        }
        // The credit row is always printed, even when no kalaBargCode row appears above it.
        canvas.drawText(Application.getAppContext().getString(R.string.kalabarg_credit),
                getRightAlignedX(Application.getAppContext().getString(R.string.kalabarg_credit), labelPaint),
                LINE_HEIGHT * (lineCount + 1), labelPaint);
        canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(stringTotalAmount)) + " " + Application.getAppContext().getString(R.string.rial), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
        lineCount++;


        // The total row shows the full transaction amount, before the credit is subtracted.
        canvas.drawText(Application.getAppContext().getString(R.string.total_amount),
                getRightAlignedX(Application.getAppContext().getString(R.string.total_amount), labelPaint),
                LINE_HEIGHT * (lineCount + 1), labelPaint);
        canvas.drawText(
                FormatUtils.toPersianDigits(FormatUtils.formatAmount(transaction.getAmount()) + " " + Application.getAppContext().getString(R.string.rial)),
                0, LINE_HEIGHT * (lineCount + 1), valuePaint
        );
        lineCount++;


        // Type 1004 adds two rows: the bill id, then the payment id.
        if (transactionType == 1004) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(billId), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
            lineCount++;
            canvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(paymentId), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
            lineCount++;
        }
        // The charge block needs type 1003, isResource, and both the serial and the code non-null.
        // If any is missing, neither row is drawn.
        if (transactionType == 1003
                && chargeSerial != null
                && chargeCode != null && isResource) {

            canvas.drawText(Application.getAppContext().getString(R.string.charge_serial) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.charge_serial) + ":", labelPaint)
                    , LINE_HEIGHT * (lineCount + 1), labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(chargeSerial), 0,
                    LINE_HEIGHT * (lineCount + 1), valuePaint);
            lineCount++;

            String operatorName = PosChecks.getOperatorName(providerCode);
            // The operator name is added to the charge-code caption only when getOperatorName
            // returns a non-empty string.
            if (!operatorName.isEmpty()) {
                canvas.drawText(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":", labelPaint)
                        , LINE_HEIGHT * (lineCount + 1), labelPaint);
            } else {
                canvas.drawText(Application.getAppContext().getString(R.string.charge_code) + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + ":", labelPaint)
                        , LINE_HEIGHT * (lineCount + 1), labelPaint);
            }
            canvas.drawText(FormatUtils.toPersianDigits(chargeCode), 0,
                    LINE_HEIGHT * (lineCount + 1), valuePaint);
            lineCount++;
            // Each charge block adds an extra 0.2 row, which is 4.6 px, of spacing below itself.
            lineCount += (float) 0.2;
        }
        // The phone/operator row needs a known provider; a providerCode of -1 skips it.
        if (transactionType == 1003 && customerPhone != null && isResource && providerCode != -1) {
            String operatorName = PosChecks.getOperatorName(providerCode);
            canvas.drawText(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator),
                    getRightAlignedX(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator), labelPaint)
                    , LINE_HEIGHT * (lineCount + 1), labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(customerPhone) + "/" + operatorName, 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
            lineCount++;
            lineCount += (float) 0.2;
        }

        // The destination row is printed only for a non-empty strToAccNo.
        if (strToAccNo != null && !TextUtils.isEmpty(strToAccNo)) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_no),
                    getRightAlignedX(Application.getAppContext().getString(R.string.bill_no), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(strToAccNo), 0,
                    LINE_HEIGHT * (lineCount + 1), valuePaint);
            lineCount++;
        }

        if (transactionType == 1002) {
            canvas.drawText(Application.getAppContext().getString(R.string.karmozd),
                    getRightAlignedX(Application.getAppContext().getString(R.string.karmozd), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
            // For type 1002 this row always shows the fixed value "1800" plus the rial label.
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("1800") + " " + Application.getAppContext().getString(R.string.rial)), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
            lineCount++;
        }

        if (isSuccess) {
            // The cursor is moved 0.3 rows before the rule is placed. For example, with lineCount
            // 5 the rule is at 23 * 6.3 - 18 = 126.9, about 12 px below the last baseline at y
            // 115. The line runs from x 0 to 400 and drops 2 px across the paper.
            lineCount += (float) 0.3;
            float dividerY = LINE_HEIGHT * (lineCount + 1) - 18;
            canvas.drawLine(0, dividerY, 400, dividerY + 2, dividerPaint);
            lineCount += (float) 0.2;

            // ✅ مبلغ کل تراکنش
            switch (transactionType) {
                // Types 1001 and 1013 print realAmount, the total minus the credit. Types 1003 and
                // 1004 print the full amount. Any other type draws no amount row, but both rules
                // are still drawn.
                case 1001:
                case 1013:
                    canvas.drawText(CardUtils.getAmountLabel(transaction.getAmountType()),
                            getRightAlignedX(CardUtils.getAmountLabel(transaction.getAmountType()), amountPaint),
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(realAmount + "")) + " " + Application.getAppContext().getString(R.string.rial), 0,
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    break;


                case 1004:
                    canvas.drawText(CardUtils.getAmountLabel(transaction.getAmountType()),
                            getRightAlignedX(CardUtils.getAmountLabel(transaction.getAmountType()), amountPaint),
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    // Long.parseLong normalises the amount before formatting: "000500" becomes
                    // "500". Non-numeric text throws NumberFormatException.
                    canvas.drawText(
                            FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmount()) + "")) + " "
                                    + Application.getAppContext().getString(R.string.rial), 0,
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    break;

                case 1003:
                    canvas.drawText(CardUtils.getAmountLabel(transaction.getAmountType()),
                            getRightAlignedX(CardUtils.getAmountLabel(transaction.getAmountType()), amountPaint),
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0,
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    break;

                case 1002:

                    // Type 1002 prints no amount. Instead it shows a centred caption, a rule, and
                    // then the real and removable balances parsed from the additional amounts.
                    Amounts balances = SipaMessageBuilder.parseAmounts(transaction.getAdditionalAmounts());

                    canvas.drawText(CardUtils.getAmountLabel(transaction.getAmountType()),
                            centerX(CardUtils.getAmountLabel(transaction.getAmountType()), amountPaint),
                            LINE_HEIGHT * (lineCount + 1), amountPaint);

                    lineCount++;

                    // This rule uses an offset of 12 instead of 18, so it sits closer to the
                    // centred caption. The following 0.5 row gap leaves room before the
                    // real-balance row.
                    float balanceDividerY = LINE_HEIGHT * (lineCount + 1) - 12;
                    canvas.drawLine(0, balanceDividerY, 400, balanceDividerY + 2, dividerPaint);
                    lineCount += (float) 0.5;


                    canvas.drawText(Application.getAppContext().getString(R.string.real_balance),
                            getRightAlignedX(Application.getAppContext().getString(R.string.real_balance), accentPaint),
                            LINE_HEIGHT * (lineCount + 1), accentPaint);

                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + balances.getRealBalance()))
                                    + " " + Application.getAppContext().getString(R.string.rial),
                            0, LINE_HEIGHT * (lineCount + 1), amountPaint);

                    // The 1.5 row step puts a blank half row between the two balance rows.
                    lineCount += (float) 1.5;

                    canvas.drawText(Application.getAppContext().getString(R.string.removable_balance),
                            getRightAlignedX(Application.getAppContext().getString(R.string.removable_balance), accentPaint),
                            LINE_HEIGHT * (lineCount + 1), accentPaint);

                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(balances.getRemovableBalance() + ""))
                                    + " " + Application.getAppContext().getString(R.string.rial),
                            0, LINE_HEIGHT * (lineCount + 1), amountPaint);
                    break;

            }


            // The closing rule is placed 1.1 rows after the last amount row, using the same -18
            // offset as the top rule.
            lineCount += (float) 1.1;
            float bottomDividerY = LINE_HEIGHT * (lineCount + 1) - 18;
            canvas.drawLine(0, bottomDividerY, 400, bottomDividerY + 2, dividerPaint);
        }

        // The half row added here is trailing margin, kept whether or not the amount section was
        // drawn.
        lineCount += (float) 0.5;
        Logger.info(getClass().getCanonicalName(), "doPrintTrToAmountNew count is : " + (lineCount + 1));

        // The crop height is the truncated pixel height of the rows used, adjusted by the flags.
        // For example, lineCount 6.5 gives 23 * 7.5 = 172.5, truncated to 172. That is cut by 23
        // to 149 when isResource is true and savaedPic is false, kept at 172 when both are true,
        // and grown by 8 to 180 when isResource is false.
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (LINE_HEIGHT * (lineCount + 1)) - (isResource ? savaedPic ? 0 : LINE_HEIGHT : -8));

        printer.addBitmap(finalBitmap);
        // The flag is set before printing starts. Only onFinish clears it, so it stays true after
        // any error.
        PersistenceFlags.setShaparakPrintEnabled(true);
        final Bitmap finalShetab = shetab;
        printer.print(new PrintCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

                // The listener is told 0 first. printAmountResult then runs with the same
                // transaction data before the bitmaps are recycled; logo is passed on and is not
                // recycled here.
                listener.onResult(0);
                PersistenceFlags.setShaparakPrintEnabled(false);
                printAmountResult(isSuccess, isResource, transaction, transactionType,
                        chargeSerial, chargeCode, logo, providerCode);
                bitmap.recycle();
                if (finalShetab != null) {
                    finalShetab.recycle();
                }
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }
            }

            @Override
            public void onError(int error, String message) {

                listener.onResult(error);
                // getPrintState is read after the listener has received the error code. A non-zero
                // state sets the flag again, and state 3 also records setPrinterNoPaper(true).
                int state = getPrintState();
                if (state != 0) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (state == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                // Recycling happens in both callbacks, so a bitmap never outlives the print
                // attempt. stopPrinter is called only on this error path.
                bitmap.recycle();
                if (finalShetab != null) {
                    finalShetab.recycle();
                }
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }

                stopPrinter();
            }
        });

    }


}
