/*
 * Renders card-transaction and logon receipts as bitmaps on an Android Canvas and hands them to a
 * PrintQueue. Each printout draws text rows onto a white bitmap 384 pixels wide. A fractional row
 * counter, multiplied by 23 pixels, gives each baseline, and the bitmap is then cropped to the
 * height actually used. Labels are drawn at the x returned by getRightAlignedX and values at x =
 * 0, so each row shows a label and its value on opposite sides. The print flag in PersistenceFlags
 * is raised before each job; the PrintCallback clears it on success or records printer state on
 * error, and recycles the bitmaps in both cases.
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
import app.bankcard.TransactionFormat;
import app.device.PrintCallback;
import app.device.PrintQueue;
import app.log.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.billing.PosChecks;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ui.format.FormatUtils;

public class ReceiptPrinter {

    // ── Layout metrics ────────────────────────────────────────────────────────
    private final int   paperWidth;
    private       float lineSpacing;

    // ── Dependencies ──────────────────────────────────────────────────────────
    private final PrintQueue printer;
    private final Typeface   typeface;
    private       Paint      headerPaint;
    private       Paint      headerPaint2;
    /**
     * Paint for row labels, also used to measure them in getRightAlignedX; in the logon slip it
     * also draws the shop phone number.
     */
    private       Paint      labelPaint;
    /**
     * Paint for the value side of each row drawn at x = 0, including the transaction date and
     * time.
     */
    private       Paint      valuePaint;
    private       Paint      boldPaint;
    /**
     * Draws only the two balance labels in the type 1002 success section.
     */
    private       Paint      accentPaint;
    private       Paint      accentPaint2;
    private       Paint      footerPaint;
    /**
     * Draws every divider line, and in the logon slip also the centred store name and logon label.
     */
    private       Paint      dividerPaint;
    private       Paint      titlePaint;
    /**
     * Draws the response message and the amount values in the success section.
     */
    private       Paint      amountPaint;
    private       Paint      discountPaint;

    // ── Public / internal entry points ────────────────────────────────────────

    public void printTransactionReceipt(final boolean isSuccess,
                                        final boolean residenceStatus,
                                        final Transaction transaction,
                                        final int transactionType,
                                        final String paymentId,
                                        final String billId,
                                        String bill_no,
                                        String kalabarg_code,
                                        String chargeSerial,
                                        String chargeCode,
                                        String phone_number,
                                        final Bitmap imageCurrentLanguage,
                                        int operator_id,final boolean isResendPrint,Integer authType,PrintResultListener listener) {

        // Resets the printer, then builds the receipt from top to bottom. Every optional row is
        // drawn only when its data is present, and its 0.7 advance (about 16 pixels) sits inside
        // the same branch, so skipped rows leave no gap. Preconditions: transaction and listener
        // must be non-null because they are dereferenced, and authType must be non-null when
        // isSuccess is true because it is unboxed for the comparison with 2.
        Logger.debug(this,"doPrintTrToAmountNew isSuccess = "+isSuccess,"PrintManager");
        resetPrinter();

        // Giving inDensity and inTargetDensity the same device dpi makes BitmapFactory decode the
        // drawable without density scaling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        final Bitmap imageShaparak = BitmapFactory.decodeResource(
                Application.getAppContext().getResources(), R.drawable.shaparak_pna, options);

        // The canvas is fixed at 384 by 2000 pixels, so the crop below must stay within 2000 rows;
        // Bitmap.createBitmap throws IllegalArgumentException when the requested height exceeds
        // the source or is not positive.
        Bitmap bitmap = Bitmap.createBitmap(384, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas myCanvas = new Canvas(bitmap);

        // ── Shop name (right) ──────────────────────────────────────────────────
        float currentLine = 1.0f;
        // Baselines are 23 pixels per row: row 1.0 gives y = 23 and row 2.0 gives y = 46. The shop
        // name and shop phone share this baseline, one at each side.
        float y = 23.0F * currentLine;
        myCanvas.drawText(AppPreferences.getInstance().getStoryName(-1),
                getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint), y, labelPaint);

        // ── Shop phone (left) ──────────────────────────────────────────────────
        String shopPhone = FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1));
        myCanvas.drawText(shopPhone, 0, y, labelPaint);

        // ── Menu title ──────────────────────────────────────────
        currentLine += 1f;
        y = 23.0F * currentLine;
        // Type 1002 shows the menu title alone; every other type appends "/" and the residence
        // status text from PosChecks.
        if (transactionType == 1002) {
            myCanvas.drawText(PosChecks.getMenuTitle(transactionType, phone_number),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, phone_number), labelPaint), y, labelPaint);
        } else {
        myCanvas.drawText(PosChecks.getMenuTitle(transactionType, phone_number) + "/" +
                                PosChecks.getResidenceStatus(residenceStatus),
                        getRightAlignedX(PosChecks.getMenuTitle(transactionType, phone_number) + "/" +
                                PosChecks.getResidenceStatus(residenceStatus), labelPaint), y, labelPaint);
        }
        // Date and time share the title row on the value side, joined with " - ".
        myCanvas.drawText(TransactionFormat.formatDate(transaction.getDate()) + " - " + TransactionFormat.formatTime(transaction.getTime()), 0, y, valuePaint);

        // ── Terminal / reference ───────────────────────────────────────────────
        currentLine += 0.7;
        // From row 2.0 this baseline is 23 × 2.7 = 62.1. The += with a double literal compiles
        // because compound assignment narrows the result back to float.
        y = 23.0F * currentLine;
        String terminalFa = AppPreferences.getInstance().getTerminalId(-1);
        // A missing or empty terminal id prints as "-" rather than blank.
        if (terminalFa == null || terminalFa.isEmpty()) terminalFa = "-";

        String refNo = transaction.getReferenceNumber();
        // With a reference number, the label and the value are each two parts joined by "/" on a
        // single row; without one, only the terminal label and id are printed.
        if (refNo != null && !refNo.isEmpty()) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.refrence) + "/" +
                                    Application.getAppContext().getString(R.string.terminal),
                            getRightAlignedX(Application.getAppContext().getString(R.string.refrence) + "/" +
                                    Application.getAppContext().getString(R.string.terminal), labelPaint), y, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(terminalFa + "/" + refNo), 0, y, valuePaint);
        } else {
            myCanvas.drawText(Application.getAppContext().getString(R.string.terminal),
                    getRightAlignedX(Application.getAppContext().getString(R.string.terminal), labelPaint), y, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(terminalFa), 0, y, valuePaint);
        }
        // ── Pan ────────────────────────────────────────────────────────────────
        currentLine += 0.7;
        y = 23.0F * currentLine;
        String pan = transaction.pan;
        // The first six characters of the PAN select the bank name from CardUtils, so a non-empty
        // pan must have at least six characters or substring throws. The value side shows
        // CardUtils.maskCardNumber applied to the full number.
        if (pan != null && !pan.isEmpty()) {
            String bankName = CardUtils.getBankName(pan.substring(0, 6));
            myCanvas.drawText(bankName, getRightAlignedX(CardUtils.getBankName(pan.substring(0, 6)), labelPaint), y, labelPaint);
            myCanvas.drawText(CardUtils.maskCardNumber(pan), 0, y, valuePaint);
            currentLine += 0.7;
        }

        // These three rows test only for null, so an empty string still takes a row with an empty
        // value; kalabarg_code below also skips empty text.
        if (transaction.getFamilyName() != null) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.family_name_qadir),
                    getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint), 23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(transaction.getFamilyName()), 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
        }
        if (transaction.getQadirBillId() != null) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir),
                    getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint), 23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(transaction.getQadirBillId()), 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
        }
        if (transaction.getFundTrackingNumber() != null) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh),
                    getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint), 23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(transaction.getFundTrackingNumber()), 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
        }
        if (kalabarg_code != null && !kalabarg_code.isEmpty()) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.kala_barg_code),
                    getRightAlignedX(Application.getAppContext().getString(R.string.kala_barg_code), labelPaint), 23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(kalabarg_code), 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // ── Bill / payment IDs ────────────────────────────────────────────────
        if (transactionType == 1004) {
            // For type 1004 the bill id and payment id are printed without any null or empty
            // check, each on its own row.
            myCanvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(billId), 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(paymentId), 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // Charge serial and code print only for type 1003 when residenceStatus is true and both
        // values are non-null.
        if (transactionType == 1003 && chargeSerial != null
                && chargeCode != null && residenceStatus) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.charge_serial) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.charge_serial) + ":", labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(chargeSerial), 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
            // The result of getOperatorName is tested with isEmpty, so it must be non-null; a
            // non-empty name is inserted between the charge-code label and the colon.
            String operatorName = PosChecks.getOperatorName(operator_id);

            if (!operatorName.isEmpty()) {
                myCanvas.drawText(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":", labelPaint),
                        23.0F * currentLine, labelPaint);
            } else {
                myCanvas.drawText(Application.getAppContext().getString(R.string.charge_code) + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + ":", labelPaint),
                        23.0F * currentLine, labelPaint);
            }

            myCanvas.drawText(FormatUtils.toPersianDigits(chargeCode), 0, 23.0F * currentLine, valuePaint);
            // The extra 0.2 after the code row gives 0.9 in total, leaving a little more space
            // before the next row.
            currentLine += 0.7;
            currentLine += 0.2;
        }

        // The phone/operator row needs type 1003, residenceStatus true, a non-null phone number
        // and an operator_id other than -1. It advances 1.2 rows, for example from 5.0 to 6.2,
        // wider than the usual 0.7.
        if (transactionType == 1003 && phone_number != null
                && residenceStatus && operator_id != -1) {
            String operatorName = PosChecks.getOperatorName(operator_id);
            myCanvas.drawText(
                    Application.getAppContext().getString(R.string.phone_number) + "/" +
                            Application.getAppContext().getString(R.string.operator),
                    getRightAlignedX(
                            Application.getAppContext().getString(R.string.phone_number) + "/" +
                                    Application.getAppContext().getString(R.string.operator), labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(phone_number) + "/" + operatorName,
                    0, 23.0F * currentLine, valuePaint);
            currentLine += 1f;
            currentLine += 0.2;
        }

        // ── Bill number ────────────────────────────────────────────────────────
        if (bill_no != null && !TextUtils.isEmpty(bill_no)) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.bill_no),
                    getRightAlignedX(Application.getAppContext().getString(R.string.bill_no), labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(bill_no),
                    0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // ── Karmozd (commission) ───────────────────────────────────────────────
        if (transactionType == 1002) {
            // Type 1002 gets a karmozd row whose amount is the fixed string "1800", run through
            // formatAmount and toPersianDigits rather than read from the transaction.
            myCanvas.drawText(Application.getAppContext().getString(R.string.karmozd),
                    getRightAlignedX(Application.getAppContext().getString(R.string.karmozd), labelPaint),
                    23.0F * currentLine, labelPaint);
            String karmozd = FormatUtils.toPersianDigits(
                    FormatUtils.formatAmount("1800") + " " +
                            Application.getAppContext().getString(R.string.rial));
            myCanvas.drawText(karmozd, 0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // ── Success-only section ───────────────────────────────────────────────
        if (isSuccess) {
            // The success-only rows (application name, tools type, connection type and
            // authorization) print fixed resource strings on the value side. Only the
            // authorization text depends on an argument, authType.
            myCanvas.drawText(Application.getAppContext().getString(R.string.application_name),
                    getRightAlignedX(Application.getAppContext().getString(R.string.application_name), labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(Application.getAppContext().getString(R.string.debit_card),
                    0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.tools_type),
                    getRightAlignedX(Application.getAppContext().getString(R.string.tools_type), labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(Application.getAppContext().getString(R.string.mobile),
                    0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.connection_type),
                    getRightAlignedX(Application.getAppContext().getString(R.string.connection_type), labelPaint),
                    23.0F * currentLine, labelPaint);
            myCanvas.drawText(Application.getAppContext().getString(R.string.NFC),
                    0, 23.0F * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.authorization),
                    getRightAlignedX(Application.getAppContext().getString(R.string.authorization), labelPaint),
                    23.0F * currentLine, labelPaint);
            String authText = Application.getAppContext().getString(R.string.without_pass);
            // Only authType 2 selects with_pass; any other value prints without_pass.
            if(authType == 2)
                authText = Application.getAppContext().getString(R.string.with_pass);
            myCanvas.drawText(authText, 0, 23.0F * currentLine, valuePaint);
            // After the authorization row the counter moves 1.3 rows, and the divider sits 18
            // pixels above that baseline. For example, authorization at row 6.0 moves to 7.3,
            // giving dividerY = 167.9 − 18 = 149.9. After the 0.2 below, the amount row's baseline
            // is 23 × 7.5 = 172.5.
            currentLine += 1f;
            currentLine += 0.3;

            // Divider
            float dividerY = 23.0F * currentLine - 18;
            // The line runs from x = 0 to 400, past the 384-pixel bitmap, so the canvas clips it;
            // the 2-pixel rise gives it a slight slope.
            myCanvas.drawLine(0, dividerY, 400, dividerY + 2, dividerPaint);
            currentLine += 0.2;

            // Amount section — varies by transaction type
            if (transactionType == 1001 ||
                    transactionType == 1013) {
                // Types 1001 and 1013 print the response message for the response code beside the
                // amount. The amount is concatenated into a string as returned, with no numeric
                // parsing.
                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        23.0F * currentLine, amountPaint);
                myCanvas.drawText(
                        FormatUtils.toPersianDigits(FormatUtils.formatAmount(transaction.getAmount() + "")) +
                                " " + Application.getAppContext().getString(R.string.rial),
                        0, 23.0F * currentLine, amountPaint);

            } else if (transactionType == 1002) {
                // For type 1002, SipaMessageBuilder.parseTlvPairs turns the balance data into an
                // Amounts object. Its real and removable balances fill two rows below the centred
                // response message.
                Amounts amounts = SipaMessageBuilder.parseTlvPairs(transaction.getBalanceData());

                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        centerX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        23.0F * currentLine, amountPaint);
                currentLine += 1f;
                // This divider sits 12 pixels above the following baseline rather than 18, closer
                // to the balance rows.
                float balanceDividerY = 23.0F * currentLine - 12;
                myCanvas.drawLine(0, balanceDividerY, 400, balanceDividerY + 2, dividerPaint);

                // The real balance sits half a row below the divider, and the removable balance
                // 1.5 rows below that. Labels use accentPaint while values use amountPaint.
                currentLine += 0.5f;
                myCanvas.drawText(Application.getAppContext().getString(R.string.real_balance),
                        getRightAlignedX(Application.getAppContext().getString(R.string.real_balance), accentPaint),
                        23.0F * currentLine, accentPaint);
                String kAmountR = FormatUtils.toPersianDigits(FormatUtils.formatAmount(amounts.getRealBalance() + ""))
                        + " " + Application.getAppContext().getString(R.string.rial);
                myCanvas.drawText(kAmountR, 0, 23.0F * currentLine, amountPaint);

                currentLine += 1f;
                currentLine += 0.5f;
                myCanvas.drawText(Application.getAppContext().getString(R.string.removable_balance),
                        getRightAlignedX(Application.getAppContext().getString(R.string.removable_balance), accentPaint),
                        23.0F * currentLine, accentPaint);

                String kAmount = FormatUtils.toPersianDigits(FormatUtils.formatAmount( amounts.getRemovableBalance() + ""))
                        + " " + Application.getAppContext().getString(R.string.rial);
                myCanvas.drawText(kAmount, 0, 23.0F * currentLine, amountPaint);

            } else if (transactionType == 1004) {
                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        23.0F * currentLine, amountPaint);
                // Types 1004 and 1003 parse the amount with Long.parseLong first, so it must be a
                // decimal string within long range or NumberFormatException is thrown. Parsing
                // drops leading zeros, for example "0050000" becomes "50000" before formatAmount.
                myCanvas.drawText(
                        FormatUtils.toPersianDigits(FormatUtils.formatAmount(
                                Long.parseLong(transaction.getAmount()) + "")) +
                                " " + Application.getAppContext().getString(R.string.rial),
                        0, 23.0F * currentLine, amountPaint);

            } else if (transactionType == 1003) {
                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        23.0F * currentLine, amountPaint);
                myCanvas.drawText(
                        FormatUtils.toPersianDigits(FormatUtils.formatAmount(
                                Long.parseLong(transaction.getAmount()) + "")) +
                                " " + Application.getAppContext().getString(R.string.rial),
                        0, 23.0F * currentLine, amountPaint);
            }

            // Any other type reaching this success branch draws no amount row, yet the counter
            // still advances 1.1 rows and the closing divider is still drawn.
            currentLine += 1f;
            currentLine += 0.1;
            // Closing divider
            float closingDividerY = 23.0F * currentLine - 18;
            myCanvas.drawLine(0, closingDividerY, 400, closingDividerY + 2, dividerPaint);

        }

        // count is the final row plus half a row, and the crop height is (int)(23 × count) −
        // padding. For example, currentLine 9.0 gives count 9.5, and 23 × 9.5 = 218.5 truncates to
        // 218.
        final float count = (float) (currentLine + 0.5);
        Logger.log(this.getClass().getCanonicalName(), "doPrintTrToAmountNew count is : " + count);

        // padding is 23 for a first print with residenceStatus, 0 for a resend with
        // residenceStatus, and −8 when residenceStatus is false, which makes the crop 8 pixels
        // taller. With the example above these give 195, 218 and 226 pixels.
        int padding = residenceStatus ? (isResendPrint ? 0 : 23) : -8;
        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (23.0F * count) - padding);

        // ── Print sequence ────────────────────────────────────────────────────
        printer.addBitmap(cropped);
        // The flag is raised before the job starts and cleared only in onSuccess, so it stays set
        // after a failed or unfinished print.
        PersistenceFlags.setShaparakPrintEnabled(true);

        printer.print(new PrintCallback() {
            @Override public void onProgress() { /* progress – no-op */ }

            @Override
            public void onSuccess() {
                // The listener is told 0 before the flag is cleared. printAmountResult then
                // receives a subset of this method's arguments; the ids, bill number, phone
                // number, resend flag, authType and listener are not passed on.
                listener.onResult(0);
                PersistenceFlags.setShaparakPrintEnabled(false);
                printAmountResult(isSuccess, residenceStatus, transaction, transactionType, chargeSerial, chargeCode, imageCurrentLanguage, operator_id);

                // Bitmaps are recycled only after printAmountResult returns. stopPrinter is not
                // called on this path, only in onError.
                bitmap.recycle();
                if (imageShaparak != null) imageShaparak.recycle();
                if (cropped != null) cropped.recycle();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The listener receives the device's error code. The flag is set again when
                // getPrintState returns non-zero, and state 3 additionally stores the no-paper
                // preference.
                listener.onResult(errorCode);
                int status = getPrintState();
                if (status != 0) PersistenceFlags.setShaparakPrintEnabled(true);
                if (status == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();
                if (imageShaparak != null) imageShaparak.recycle();
                if (cropped != null) cropped.recycle();
                // After the bitmaps are recycled, stopPrinter ends the job on the failure path.
                stopPrinter();
            }
        });
    }

    // ── Logon receipt ─────────────────────────────────────────────────────────
    public void printLogonReceipt() {
        // Builds the logon slip with a fixed layout and no row counter. Rows are multiples of y =
        // 23, drawn at 23, 46, 69 and 115 pixels, which leaves row 4 blank.
        Logger.log("", "doPrintLogOn");
        resetPrinter();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        BitmapFactory.decodeResource(
                Application.getAppContext().getResources(), R.drawable.shaparak_pna, options);

        // The canvas is 384 by 500 pixels.
        Bitmap bitmap = Bitmap.createBitmap(384, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas myCanvas = new Canvas(bitmap);

        float y = 23.0F * 1f;
        // A null store name or shop phone prints as "-"; the store name is centred using
        // dividerPaint.
        String storeName = AppPreferences.getInstance().getStoryName(-1) != null
                ? AppPreferences.getInstance().getStoryName(-1) : "-";
        myCanvas.drawText(storeName, centerX(storeName, dividerPaint), y, dividerPaint);

        myCanvas.drawText(Application.getAppContext().getString(R.string.shop_phone) + ": ",
                getRightAlignedX(Application.getAppContext().getString(R.string.shop_phone) + ": ", labelPaint),
                y * 2, valuePaint);

        String shopPhone = FormatUtils.toPersianDigits(
                AppPreferences.getInstance().getStoryPhone(-1) != null
                        ? AppPreferences.getInstance().getStoryPhone(-1) : "-");
        myCanvas.drawText(shopPhone, 0, y * 2, labelPaint);

        // ── "LogOn" label ──────────────────────────────────────────────────────
        String label = Application.getAppContext().getString(R.string.logon);
        myCanvas.drawText(label, centerX(label, dividerPaint), y * 3, dividerPaint);

        // ── Success message ────────────────────────────────────────────────────
        myCanvas.drawText(Application.getAppContext().getString(R.string.get_keys_done_successfully),
                centerX(Application.getAppContext().getString(R.string.get_keys_done_successfully), labelPaint),
                y * 5, labelPaint);

        // The crop keeps a fixed 7 rows, 23 × 7 = 161 pixels, with no padding, so the last text at
        // 115 pixels has 46 pixels of white below it.
        float count = 7f;
        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (23.0F * count));

        // ── Print & finish ─────────────────────────────────────────────────────
        printer.addBitmap(cropped);
        // As with the transaction receipt, the flag is raised before printing and cleared only on
        // success.
        PersistenceFlags.setShaparakPrintEnabled(true);

        printer.print(new PrintCallback() {
            @Override public void onProgress() { /* progress – no-op */ }

            @Override
            public void onSuccess() {
                // On success the flag is cleared and printEndSlip runs first; only then are the
                // bitmaps recycled and the printer stopped.
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                bitmap.recycle();
                if (cropped != null) cropped.recycle();
                stopPrinter();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Failure handling matches the transaction receipt: a non-zero getPrintState sets
                // the flag again, state 3 stores the no-paper preference, and stopPrinter is
                // called. This slip has no listener, so the error code goes nowhere else.
                int status = getPrintState();
                if (status != 0) PersistenceFlags.setShaparakPrintEnabled(true);
                if (status == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();
                if (cropped != null) cropped.recycle();
                stopPrinter();
            }
        });
    }

}
