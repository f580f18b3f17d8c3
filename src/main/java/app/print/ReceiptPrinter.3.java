/*
 * Renders a transaction receipt as one bitmap on a white canvas 384 pixels wide and hands it to a
 * print queue, reporting the outcome through an IntCallback. Rows are laid out top-down by a float
 * row cursor; each row draws a right-aligned label and a value at x 0 on the same baseline. Which
 * rows appear depends on transactionType, the residence flag, which optional transaction fields
 * are non-null and whether the transaction succeeded. After drawing, the canvas is cropped to the
 * used height and queued. The queue callback then reports the result, prints a follow-up via
 * printAmountResult and recycles the bitmaps.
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
import app.bankcard.ValueFormatter;
import app.billing.PosChecks;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.queue.PrintCallback;
import app.print.queue.PrintQueue;
import app.util.Logger;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

public class ReceiptPrinter {

    private final int paperWidth;
    /**
     * Queue that receives the finished receipt bitmap through add and is then started with enqueue
     * and a PrintCallback.
     */
    private final PrintQueue printer;
    private final Typeface typeface;
    /**
     * labelPaint draws the right-aligned row labels and valuePaint the values at x 0; amountPaint,
     * accentPaint and dividerPaint serve the status, balance and divider rows further down.
     */
    private Paint labelPaint, valuePaint, titlePaint;
    private Paint headerPaint, footerPaint, dividerPaint;
    private Paint boldPaint, headerPaint2;

    private Paint amountPaint;
    private Paint discountPaint;
    private float lineSpacing;
    private Paint accentPaint;
    private Paint accentPaint2;


    /**
     * Prints a transaction receipt with all details
     *
     * @param isSuccess Transaction success status
     * @param isResident Is user a resident
     * @param transaction Transaction details
     * @param transactionType Type of transaction
     * @param paymentId Payment ID
     * @param billId Bill ID
     * @param billNo Bill number
     * @param chargeSerial Charge serial
     * @param chargeCode Charge code
     * @param phoneNumber Phone number
     * @param logo Company logo
     * @param operator Operator code
     * @param transactionTlvChip Keeps the full bottom margin when the user is a resident
     * @param isCardInsertion Selects the "with password" authorization label
     * @param callback Result callback
     */

    public void printTransactionReceipt(
            boolean isSuccess,
            boolean isResident,
            Transaction transaction,
            int transactionType,
            String paymentId,
            String billId,
            String billNo,
            String chargeSerial,
            String chargeCode,
            String phoneNumber,
            Bitmap logo,
            int operator,
            boolean transactionTlvChip,
            boolean isCardInsertion,
            IntCallback callback
    ) {
        Logger.debug(this,"doPrintTrToAmountNew isSuccess = " + isSuccess, "PrintManager");

        // Runs before any drawing, so every receipt starts from the same printer state.
        resetPrinter();
        Bitmap background;
        Bitmap image ;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inDensity equals inTargetDensity, so BitmapFactory applies a scale ratio of 1 and
        // decodes the drawable at its stored pixel size.
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        image = BitmapFactory.decodeResource(
                Application.getAppContext().getResources(),
                R.drawable.shaparak_pna,
                options
        );

        // The canvas is made deliberately tall and is cropped later to the height the rows
        // actually used. The layout therefore has to stay within 2000 pixels, or the crop would
        // fail.
        background = Bitmap.createBitmap(384, 2000, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(background);

        // Row cursor in units of 23 pixels: each row's baseline is 23 * count. A normal row
        // advances 0.7, or about 16 pixels. Example: the first baseline is 23 and the second is 23
        // * 1.7 = 39.1.
        float count = 1.0f;

        float startY = 23 * count;

        int baseX;
        // Store name right-aligned and store phone at the left edge share the first baseline.
        canvas.drawText(
                AppPreferences.getInstance().getStoryName(-1),
                getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint),
                startY,
                labelPaint
        );
        baseX = 0;
        canvas.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), baseX, startY, labelPaint);
        count += 0.7;
        startY = 23 * count;

        // For type 1002 the title row omits the "/residence status" suffix that every other type
        // gets.
        if (transactionType == 1002) {
            canvas.drawText(
                    PosChecks.getMenuTitle(transactionType, phoneNumber),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, phoneNumber), labelPaint),
                    startY,
                    labelPaint
            );
        } else {
            canvas.drawText(
                    PosChecks.getMenuTitle(transactionType, phoneNumber) + "/" + PosChecks.getResidenceStatus(isResident),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, phoneNumber) + "/" + PosChecks.getResidenceStatus(isResident), labelPaint),
                    startY,
                    labelPaint
            );
        }

        baseX = 0;

        // startY is not advanced before this call, so card number and date are printed on the same
        // baseline as the title row.
        canvas.drawText(ValueFormatter.formatCode(transaction.getCardNumber()) + " - " + ValueFormatter.formatValue(transaction.getTransactionDate()), baseX, startY, valuePaint);

        count += 0.7;
        startY = 23 * count;

        String terminalId = AppPreferences.getInstance().getTerminalId(-1);
        // A null or empty terminal id prints as "-" rather than a blank or "null" value.
        if (terminalId == null || terminalId.isEmpty()) {
            terminalId = "-";
        }

        String referenceNumber = transaction.getReferenceNumber();
        // With a reference number, the label and the value combine terminal and reference into one
        // row, as "terminal/reference". Without one, the row shows the terminal alone.
        if (referenceNumber != null && !referenceNumber.isEmpty()) {
            canvas.drawText(
                    Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal),
                    getRightAlignedX(Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal), labelPaint),
                    startY,
                    labelPaint
            );

            canvas.drawText(
                    FormatUtils.toPersianDigits(terminalId + "/" + referenceNumber),
                    0,
                    startY,
                    valuePaint
            );
        } else {
            canvas.drawText(
            Application.getAppContext().getString(R.string.terminal),
                    getRightAlignedX(Application.getAppContext().getString(R.string.terminal), labelPaint),
                    startY,
                    labelPaint
            );
            canvas.drawText(
                    FormatUtils.toPersianDigits(terminalId),
                    0,
                    startY,
                    valuePaint
            );
        }

        count += 0.7;
        startY = 23 * count;

        // The bank name is looked up from the first six characters. A non-empty card number
        // shorter than six characters makes substring throw before anything is queued.
        if (transaction.cardNumber != null && !transaction.cardNumber.isEmpty()) {
            String cardNumber = transaction.cardNumber;
            canvas.drawText(
                    CardUtils.getBankName(cardNumber.substring(0, 6)),
                    getRightAlignedX(CardUtils.getBankName(cardNumber.substring(0, 6)), labelPaint),
                    startY,
                    labelPaint
            );
            canvas.drawText(CardUtils.maskCardNumber(cardNumber), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;
        }



        // Only null suppresses these optional rows; an empty string still gets a labelled row with
        // a blank value.
        if (transaction.getFamilyName() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.family_name_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint), startY, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(transaction.getFamilyName()), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;
        }

        if (transaction.getQabzId() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint), startY, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(transaction.getQabzId()), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;
        }

        if (transaction.getTrackingCode() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh), getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint), startY, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(transaction.getTrackingCode()), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;
        }


        // Type 1004 adds two rows, bill id and then payment id, in that order.
        if (transactionType == 1004) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint), startY, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(billId), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;

            canvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint), startY, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(paymentId), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;
        }

        // The charge serial and code rows need all of these: type 1003, a resident, and both
        // values non-null. They end with an extra 0.2 gap, so 0.9 rows in total.
        if (transactionType == 1003 && chargeSerial != null && chargeCode != null && isResident) {
            canvas.drawText(Application.getAppContext().getString(R.string.charge_serial) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.charge_serial) + ":", labelPaint), startY, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(chargeSerial), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;

            String operatorName = PosChecks.getOperatorName(operator);
            // An empty operator name drops the name from the label instead of leaving a double
            // space before the colon.
            if (!operatorName.isEmpty()) {
                canvas.drawText(
                        Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":", labelPaint),
                        startY,
                        labelPaint
                );
            } else {
                canvas.drawText(
                        Application.getAppContext().getString(R.string.charge_code) + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + ":", labelPaint),
                        startY,
                        labelPaint
                );
            }
            canvas.drawText(FormatUtils.toPersianDigits(chargeCode), 0, startY, valuePaint);
            count += 0.7;
            count += 0.2;
            startY = 23 * count;
        }

        // Phone/operator row; operator -1 suppresses it. operatorName is printed as returned, even
        // if empty.
        if (transactionType == 1003 && phoneNumber != null && isResident && operator != -1) {
            String operatorName = PosChecks.getOperatorName(operator);

            canvas.drawText(
                    Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator),
                    getRightAlignedX(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator), labelPaint),
                    startY,
                    labelPaint
            );
            canvas.drawText(
                    FormatUtils.toPersianDigits(phoneNumber) + "/" + operatorName,
                    0,
                    startY,
                    valuePaint
            );
            count += 0.7;
            count += 0.2;
            startY = 23 * count;
        }

        // TextUtils.isEmpty already treats null as empty, so the explicit null check adds nothing
        // to the condition.
        if (billNo != null && !TextUtils.isEmpty(billNo)) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_no), getRightAlignedX(Application.getAppContext().getString(R.string.bill_no), labelPaint), startY, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(billNo), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;
        }

        if (transactionType == 1002) {
            canvas.drawText(Application.getAppContext().getString(R.string.karmozd), getRightAlignedX(Application.getAppContext().getString(R.string.karmozd), labelPaint), startY, labelPaint);
            // The fee value for type 1002 is the fixed literal 1800 with the rial unit, not a
            // value read from the transaction.
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("1800") + " " + Application.getAppContext().getString(R.string.rial)), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;
        }

        // Transaction Success Details
        if (isSuccess) {
            canvas.drawText(Application.getAppContext().getString(R.string.application_name), getRightAlignedX(Application.getAppContext().getString(R.string.application_name), labelPaint), startY, labelPaint);
            canvas.drawText(Application.getAppContext().getString(R.string.debit_card), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;

            canvas.drawText(Application.getAppContext().getString(R.string.tools_type), getRightAlignedX(Application.getAppContext().getString(R.string.tools_type), labelPaint), startY, labelPaint);
            canvas.drawText(Application.getAppContext().getString(R.string.mobile), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;


            canvas.drawText(Application.getAppContext().getString(R.string.connection_type), getRightAlignedX(Application.getAppContext().getString(R.string.connection_type), labelPaint), startY, labelPaint);
            canvas.drawText(Application.getAppContext().getString(R.string.NFC), 0, startY, valuePaint);
            count += 0.7;
            startY = 23 * count;


            canvas.drawText(Application.getAppContext().getString(R.string.authorization), getRightAlignedX(Application.getAppContext().getString(R.string.authorization), labelPaint), startY, labelPaint);
            // The initial value is always overwritten by the if/else below. isCardInsertion alone
            // picks the "with password" or "without password" label.
            String authorization = Application.getAppContext().getString(R.string.without_pass);
            if (isCardInsertion) {
                authorization = Application.getAppContext().getString(R.string.with_pass);
            } else {
                authorization = Application.getAppContext().getString(R.string.without_pass);
            }

            canvas.drawText(authorization, 0, startY, valuePaint);
            // Advances a full row (0.7 + 0.3) and puts the divider 18 pixels above the new
            // baseline. Example: count 5.0 becomes 6.0, the baseline is 138 and the line sits at y
            // 120.
            count += 0.7;
            count += 0.3;
            startY = 23 * count;
            float space = startY - 18;

            // Divider line
            canvas.drawLine(0, space, 400, space + 2, dividerPaint);
            // The extra 0.2 gives the status row a gap below the divider.
            count += 0.2;
            startY = 23 * count;

            // Transaction Status
            // Transaction continuation based on type
            switch (transactionType) {
                // Status message right-aligned and amount at left. Long.parseLong strips leading
                // zeros before formatting, e.g. "000150000" becomes 150000. A non-numeric amount
                // string throws NumberFormatException here.
                case 1001:
                case 1013:
                    canvas.drawText(
                            CardUtils.getResponseMessage(transaction.getResponseCode()),
                            getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                            startY,
                            amountPaint
                    );
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmountString()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, startY, amountPaint);
                    break;

                // Type 1002 shows balances parsed from the transaction's TLV data instead of a
                // single amount. The response message is centred on its own row, followed by a
                // divider 12 pixels above the next baseline.
                case 1002:
                    Amounts amounts = SipaMessageBuilder.parseAmounts(transaction.getTlvData());
                    canvas.drawText(
                            CardUtils.getResponseMessage(transaction.getResponseCode()),
                            getCenteredX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                            startY,
                            amountPaint
                    );

                    count += 0.7;
                    startY = 23 * count;

                    float xLength = startY - 12;

                    // Divider line
                    canvas.drawLine(0, xLength, 400, xLength + 2, dividerPaint);

                    // Balance Details
                    count += 0.5;
                    // Each balance row uses accentPaint for the label and amountPaint for the
                    // value, with 1.2 rows between the two rows.
                    startY = 23 * count;
                    canvas.drawText(Application.getAppContext().getString(R.string.real_balance), getRightAlignedX(Application.getAppContext().getString(R.string.real_balance), accentPaint), startY, accentPaint);
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + amounts.getAmount())) + " " + Application.getAppContext().getString(R.string.rial), 0, startY, amountPaint);

                    count += 0.7;
                    count += 0.5;
                    startY = 23 * count;
                    canvas.drawText(Application.getAppContext().getString(R.string.removable_balance), getRightAlignedX(Application.getAppContext().getString(R.string.removable_balance), accentPaint), startY, accentPaint);
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + amounts.getBalance())) + " " + Application.getAppContext().getString(R.string.rial), 0, startY, amountPaint);
                    break;

                // Same layout as the 1001/1013 case. Any transactionType not listed draws no
                // status row, but still gets the spacing and the closing divider below.
                case 1004:
                case 1003:
                    canvas.drawText(
                            CardUtils.getResponseMessage(transaction.getResponseCode()),
                            getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                            startY,
                            amountPaint
                    );
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmountString()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, startY, amountPaint);
                    break;
            }

            // Advances 1.1 rows and places the closing divider 18 pixels above where the next
            // baseline would be.
            count += 1f;
            count += 0.1;
            float xLength = 23 * count - 18;

            // Divider line
            canvas.drawLine(0, xLength, 400, xLength + 2, dividerPaint);
        }

        // Half a row of bottom margin, applied to both successful and failed receipts.
        count += 0.5f;

        Logger.info(getClass().getCanonicalName(), "doPrintTrToAmountNew count is : " + count);
        // The cast truncates. Example: a failed receipt with a card row ends at count 3.6, and 3.6
        // * 23 = 82.8 becomes 82.
        int height = (int) (count * 23); // Calculate the actual height used
        Bitmap background1 = Bitmap.createBitmap(background, 0, 0, background.getWidth(),
                height - (isResident ? transactionTlvChip ? 0 : 23 : -8));
        // The bitmap is added before enqueue starts the job, so the job already contains the
        // receipt when the callback is registered.
        printer.add(background1);

        // Effectively-final copies so the anonymous callback can recycle these bitmaps after
        // printing ends.
        Bitmap finalBackground = background;
        Bitmap finalImage = image;
        Bitmap finalBitmap1 = background1;
        // Set before printing starts. Only onSuccess clears it, so after an error the flag stays
        // set.
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.enqueue(new PrintCallback() {

            // Waits 1.5 seconds and then only calls printAmountResult with the original arguments;
            // the receipt bitmap itself is not re-added here. An interrupt during the wait is
            // rethrown as an unchecked RuntimeException.
            @Override
            public void retry() {
                try {
                    Thread.sleep(1500);
                    printAmountResult(
                            isSuccess,
                            isResident,
                            transaction,
                            transactionType,
                            chargeSerial,
                            chargeCode,
                            logo,
                            operator
                    );
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // The caller hears 0 first, then the flag is cleared and printAmountResult runs, and
            // only then are the bitmaps recycled. The caller-supplied logo is passed on and never
            // recycled here.
            @Override
            public void onSuccess() {
                callback.onResult(0);
                PersistenceFlags.setShaparakPrintEnabled(false);
                printAmountResult(
                        isSuccess,
                        isResident,
                        transaction,
                        transactionType,
                        chargeSerial,
                        chargeCode,
                        logo,
                        operator
                );

                finalBackground.recycle();

                if (finalImage != null) {
                    finalImage.recycle();
                }

                if (finalBitmap1 != null) {
                    finalBitmap1.recycle();
                }

            }

            // The caller receives the queue's errorCode unchanged. A non-zero printer state keeps
            // the print flag set, and state 3 also records the no-paper preference. The bitmaps
            // are recycled and the printer stopped last, so no follow-up print is attempted.
            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onResult(errorCode);
                int printerState = getPrintState();
                if (printerState != 0)
                    PersistenceFlags.setShaparakPrintEnabled(true);

                if (printerState == 3)
                    AppPreferences.getInstance().setPrinterNoPaper(true);

                finalBackground.recycle();

                if (finalImage != null) {
                    finalImage.recycle();
                }

                if (finalBitmap1 != null) {
                    finalBitmap1.recycle();
                }

                stopPrinter();
            }
        });
    }

}
