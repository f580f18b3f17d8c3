/*
 * Builds printed receipts as images. Each method draws text, dividers and barcodes onto a white
 * 384×2000 ARGB canvas, crops it to the height actually used, queues it on the shared PrintQueue
 * and starts printing. Rows are placed by a float `count` multiplied by a 23-pixel line height,
 * which gives each row's text baseline. Labels go through getRightAlignedX or centerX, and values
 * start at x = 0. Before printing, the shaparak print flag in PersistenceFlags is set, and only a
 * success callback clears it. On success the callback chains to a follow-up slip and then recycles
 * every bitmap the method created.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import calendar.CalendarUtils;
import calendar.JalaliDate;

import app.bankcard.Amounts;
import app.bankcard.CardUtils;
import bankcard.DateFormatter;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import barcode.BarcodeUtils;
import app.billing.PosChecks;
import device.SerialFormatter;
import device.info.DeviceModel;
import device.info.DeviceUtil;
import format.FormatUtils;
import log.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import printqueue.PrintCallback;
import printqueue.PrintQueue;
import app.device2.DeviceSerial;
import sheba.AccountRepository;
import time.CurrentTime;
import app.util.AppUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import java.util.Calendar;

// Draws receipts onto a bitmap and hands them to the print queue.
public class ReceiptPrinter {

    private Paint valuePaint, labelPaint, dividerPaint, headerPaint, footerPaint, titlePaint, boldPaint;
    private Paint smallPaint, accentPaint, amountPaint, boldAmountPaint, accentBoldPaint, discountPaint;
    private final int paperWidth;
    /**
     * Fraction of a line that the transaction slip adds to `count` after most rows; at 23 pixels
     * per line, a row at count c has its baseline at 23·c.
     */
    private float lineSpacing;
    /**
     * Queue shared by both slips: each slip is added with add and then sent with print, and the
     * queue reports back through a PrintCallback.
     */
    private final PrintQueue printer;
    private final Typeface typeface, boldTypeface;

    /**
     * Prints the device serial as text and as a barcode, plus the current date and time, then
     * chains to printEndSlip on success. Rows use count as a line multiplier at 23 px per line.
     */
    public void printSupervisorInfo() {
        Logger.info("", "doPrintSupervisorInfo");
        resetPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        float count = 3;
        float linecount = 23f;
        // Rows are drawn on a fixed 2000-pixel canvas and cropped later. Content must end above
        // that height, or the crop on the later createBitmap call throws.
        Bitmap captionBitmap = Bitmap.createBitmap(384 , 2000, Bitmap.Config.ARGB_8888);
        captionBitmap.eraseColor(Color.WHITE);
        Canvas cnvSlides = new Canvas(captionBitmap);

        // The title sits on the first baseline (y = 23). The serial label and its value share the
        // second baseline (y = 46): the label is right-aligned and the value starts at x = 0.
        cnvSlides.drawText(Application.getAppContext().getString(R.string.base_information), centerX(Application.getAppContext().getString(R.string.base_information), dividerPaint), linecount, dividerPaint);
        cnvSlides.drawText(Application.getAppContext().getString(R.string.serial_fa) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.serial_fa) + ":", labelPaint), linecount * 2, labelPaint);
        cnvSlides.drawText(FormatUtils.toPersianDigits(DeviceSerial.getInstance().getSerialNumber()), 0, linecount * 2, valuePaint);

        // On SMARTPIC only, two notice lines are drawn at y = 92 and y = 126.5. The date row then
        // moves from count 3 (y = 69) to count 5 + 0.5 + 1 + 1 = 7.5 (y = 172.5).
        if(DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC)){
            cnvSlides.drawText(Application.getAppContext().getString(R.string.serial_notice1), getRightAlignedX(Application.getAppContext().getString(R.string.serial_notice1), amountPaint), linecount * 4, amountPaint);
            cnvSlides.drawText(Application.getAppContext().getString(R.string.serial_notice2), getRightAlignedX(Application.getAppContext().getString(R.string.serial_notice2), amountPaint), linecount * (5+0.5f), amountPaint);
            count = 5+0.5f+1+1f;
        }

        CurrentTime currentTime = new CurrentTime();
        Calendar calender = Calendar.getInstance();
        currentTime.setDate(calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DATE));
        // The Jalali date is built from the same Calendar instance, converted to Persian digits
        // and centred on row `count`.
        final JalaliDate jalali = CalendarUtils.createJalaliDate(Application.getAppContext(), calender);
        cnvSlides.drawText(FormatUtils.toPersianDigits(jalali.toDateTimeString()), centerX(FormatUtils.toPersianDigits(jalali.toDateTimeString()), labelPaint), count * linecount, labelPaint);

        count++;
        try {
            Bitmap barcodeBitmap;
            // SMARTPIC barcodes encode the serial passed through SerialFormatter.format, while
            // other models encode the raw serial. In both cases the barcode's top edge is at x =
            // 50, y = count·23. If generation throws, the second increment is skipped and the crop
            // ends one row higher.
            if(DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC)) {
                barcodeBitmap = BarcodeUtils.generate(SerialFormatter.format(DeviceSerial.getInstance().getSerialNumber()));
                cnvSlides.drawBitmap(barcodeBitmap, 50, count * linecount, getCaptionPaint());
            } else {
                barcodeBitmap = BarcodeUtils.generate(DeviceSerial.getInstance().getSerialNumber());
                cnvSlides.drawBitmap(barcodeBitmap, 50, count * linecount, getCaptionPaint());
            }
            count++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Crop height is count·23 plus 275 pixels. For example, a non-SMARTPIC device with a
        // barcode reaches count 5, giving 115 + 275 = 390 pixels. A SMARTPIC device reaches count
        // 9.5, giving 218 + 275 = 493 pixels.
        final Bitmap targetBitmap3 = Bitmap.createBitmap(captionBitmap, 0, 0, captionBitmap.getWidth(), ((int) (count * linecount)) + 275);
        printer.add(targetBitmap3);
        // The flag is raised before print and lowered only in onSuccess, so a print that never
        // reports success leaves it set.
        PersistenceFlags.setShaparakPrintEnabled(true);
        final Bitmap finalCaptionBitmap = captionBitmap;
        printer.print(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // The flag is cleared first. Then the end slip is chained, and only then are this
                // slip's bitmaps recycled and the printer stopped.
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                finalCaptionBitmap.recycle();
                if (targetBitmap3 != null)
                    targetBitmap3.recycle();
                stopPrinter();
            }

            @Override
            public void onError(int retVal, String e) {
                // A non-zero printer state keeps the flag set. State 3 also records no paper in
                // AppPreferences.
                int printerState = getPrintState();
                if (printerState != 0)
                    PersistenceFlags.setShaparakPrintEnabled(true);

                if (printerState == 3)
                    AppPreferences.getInstance().setPrinterNoPaper(true);

                finalCaptionBitmap.recycle();
                if (targetBitmap3 != null)
                    targetBitmap3.recycle();
                stopPrinter();
            }
        });
    }

    /**
     * Draws the first part of a payment receipt: merchant, terminal, card and payment-type rows,
     * then the response and amount section when isSuccess is true. It reports 0 or the print error
     * code through resultCallback. On success it chains printAmountResult with the same
     * transaction data.
     */
    public void printTransactionAmount(boolean isSuccess, boolean isResident, Transaction transaction, int paymentType
            , String requestShaparakCardNumber, String paymentId, String billId, String billNumber
            , String chargeSerial, String chargeCode, String mobileNumber, Bitmap image, int operator, boolean hasPendingData, IntCallback resultCallback) {
        Logger.debug(this, "doPrintTrToAmountNew isSuccess = " + isSuccess, "PrintManager");

        resetPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        final Bitmap shaparakLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna,options);

        float count = 1; //factor of line height
        float linecount = 23; //height value = font height + margin
        Bitmap captionBitmap = Bitmap.createBitmap(384 , 2000, Bitmap.Config.ARGB_8888);
        captionBitmap.eraseColor(Color.WHITE);
        Canvas cnvSlides = new Canvas(captionBitmap);

        // 1. Header: Merchant & Terminal Info
        String storyName = AppPreferences.getInstance().getStoryName(-1);
        // Both header values are read with -1 as the argument. Only the phone is converted to
        // Persian digits.
        String storyPhone = FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1));

        // Store name and phone share the first row (y = 23): the name is right-aligned and the
        // phone starts at x = 0. Every later row uses this same label/value split.
        cnvSlides.drawText(storyName, getRightAlignedX(storyName, labelPaint), linecount * (count), labelPaint);
        cnvSlides.drawText(storyPhone, 0, linecount * (count), labelPaint);
        count += lineSpacing;

        // Payment type 1002 shows only the menu title. Every other type appends "/" and the
        // residence status.
        if (paymentType == 1002) {
            String menuTitle = PosChecks.getMenuTitle(paymentType, mobileNumber);
            cnvSlides.drawText(menuTitle, getRightAlignedX(menuTitle, labelPaint), linecount * (count), labelPaint);
        } else {
            String menuTitle = PosChecks.getMenuTitle(paymentType, mobileNumber)+"/"+ PosChecks.getResidenceStatus(isResident);
            cnvSlides.drawText(menuTitle, getRightAlignedX(menuTitle, labelPaint), linecount * (count), labelPaint);
        }

        // Transaction date and time go on the same row as the menu title, at x = 0.
        cnvSlides.drawText(
                DateFormatter.formatDate(transaction.getDate()) + " - " + DateFormatter.formatTime(transaction.getTime())
                , 0, linecount * (count), valuePaint
        );

        count += lineSpacing;
        String terminalId = AppPreferences.getInstance().getTerminalId(-1);
        // A null or empty terminal id prints as "-" rather than a blank.
        if(terminalId == null || terminalId.isEmpty())
            terminalId = "-";
        String refrence = transaction.getReferenceNumber();
        // When a reference number exists, the label reads "reference/terminal" and the value reads
        // "terminalId/reference" on a single row. Otherwise only the terminal row is drawn. Either
        // way, exactly one row is used.
        if (refrence != null && !refrence.isEmpty()) {
            cnvSlides.drawText(
                    Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal)
                    , getRightAlignedX(Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.terminal), labelPaint)
                    , linecount * (count)
                    , labelPaint
            );
            cnvSlides.drawText(
                    FormatUtils.toPersianDigits(terminalId + "/" + refrence)
                    , 0 , linecount * (count)
                    , valuePaint
            );
        } else {
            cnvSlides.drawText(
                    Application.getAppContext().getString(R.string.terminal)
                    , getRightAlignedX(Application.getAppContext().getString(R.string.terminal), labelPaint)
                    , linecount * (count)
                    , labelPaint
            );
            cnvSlides.drawText(
                    FormatUtils.toPersianDigits(terminalId)
                    , 0, linecount * (count)
                    , valuePaint
            );
        }

        count += lineSpacing;
        // The card row is drawn only when the request string contains '='. The part before the
        // first '=' is the PAN, and its first six characters select the bank name. A string
        // starting with '=' yields an empty PAN and no row.
        if (requestShaparakCardNumber != null && requestShaparakCardNumber.contains("=")) {
            String fullPan = requestShaparakCardNumber.split("=")[0];
            if (fullPan != null && fullPan.length() >= 6) {
                String bankName = CardUtils.getBankName(fullPan.substring(0, 6));
                // The left side shows the masked PAN from CardUtils.maskCardNumber, never the full
                // number.
                String maskedPan = CardUtils.maskCardNumber(fullPan);
                cnvSlides.drawText(bankName, getRightAlignedX(bankName, labelPaint), linecount * (count), labelPaint);
                cnvSlides.drawText(maskedPan, 0, linecount * (count), valuePaint);
                count += lineSpacing;
            }
        }

        // The holder, bill identifier and tracking rows each need only a non-null value, so an
        // empty string still takes a row.
        if (transaction.getHolderName() != null) {
            cnvSlides.drawText(Application.getAppContext().getString(R.string.family_name_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(transaction.getHolderName()), 0, linecount * (count), valuePaint);
            count += lineSpacing;
        }
        if (transaction.getBillIdentifier() != null) {
            cnvSlides.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(transaction.getBillIdentifier()), 0, linecount * (count), valuePaint);
            count += lineSpacing;
        }
        if (transaction.getTrackingNumber() != null) {
            cnvSlides.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh), getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(transaction.getTrackingNumber()), 0, linecount * (count), valuePaint);
            count += lineSpacing;
        }
        // Type 1004 adds two rows, bill id then payment id, each label ending in ':'.
        if (paymentType == 1004) {
            cnvSlides.drawText(Application.getAppContext().getString(R.string.bill_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(billId), 0, linecount * (count), valuePaint);
            count += lineSpacing;
            cnvSlides.drawText(Application.getAppContext().getString(R.string.payment_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(paymentId), 0, linecount * (count), valuePaint);
            count += lineSpacing;
        }

        // Charge serial and code are printed only for type 1003, for a resident, and when both
        // values are non-null. The code label includes the operator name when PosChecks returns a
        // non-empty one.
        if (paymentType == 1003 && chargeSerial != null && chargeCode != null) {
            if(isResident) {
                cnvSlides.drawText(Application.getAppContext().getString(R.string.charge_serial) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.charge_serial) + ":", labelPaint), linecount * (count), labelPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(chargeSerial), 0, linecount * (count), valuePaint);
                count += lineSpacing;
                String operatorName = PosChecks.getOperatorName(operator);
                if (!operatorName.isEmpty()) {
                    cnvSlides.drawText(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":", getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":", labelPaint), linecount * (count), labelPaint);
                } else {
                    cnvSlides.drawText(Application.getAppContext().getString(R.string.charge_code) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + ":", labelPaint), linecount * (count), labelPaint);
                }
                cnvSlides.drawText(FormatUtils.toPersianDigits(chargeCode), 0, linecount * (count), valuePaint);
                // An extra 0.2 of a line is left below the charge code.
                count = (float) (count + lineSpacing + 0.2);
            }
        }

        // The phone/operator row also needs type 1003 and residence, plus an operator other than
        // -1.
        if (paymentType == 1003 && mobileNumber != null && isResident && operator != -1) {
            String operatorName = PosChecks.getOperatorName(operator);

            cnvSlides.drawText(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator), getRightAlignedX(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator), labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(mobileNumber) + "/" + operatorName, 0, linecount * (count), valuePaint);
            count += lineSpacing;
        }
        // TextUtils.isEmpty is true for null as well, so the null test is covered twice.
        if (billNumber != null && !TextUtils.isEmpty(billNumber)) {
            cnvSlides.drawText(Application.getAppContext().getString(R.string.bill_no), getRightAlignedX(Application.getAppContext().getString(R.string.bill_no), labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(billNumber), 0, linecount * (count), valuePaint);
            count += lineSpacing;
        }
        // Type 1002 always prints the fixed amount "1800", formatted, with the rial label.
        if (paymentType == 1002) {
            cnvSlides.drawText(Application.getAppContext().getString(R.string.karmozd), getRightAlignedX(Application.getAppContext().getString(R.string.karmozd), labelPaint), linecount * (count), labelPaint);
            cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("1800") + " " + Application.getAppContext().getString(R.string.rial)), 0, linecount * (count), valuePaint);
            count += lineSpacing;
        }
        // 3. Response & Amount Section
        if (isSuccess) {
            // For type 1001 with a non-resident payer, the account caption from AccountRepository
            // for the current switch type is looked up in AppUtils.getBankNames(). If a name is
            // found, it takes its own row and the caption moves to the next row. Otherwise the
            // caption sits beside the iban label. Either way, count advances by whole lines, not
            // lineSpacing.
            if (paymentType == 1001) {
                String recipientIban = AccountRepository.getDefaultCaption(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                if (!isResident && recipientIban != null && !recipientIban.isEmpty()) {
                    String bankName = (String) AppUtils.getBankNames().get(recipientIban);
                    if (bankName != null && !bankName.isEmpty()) {
                        cnvSlides.drawText(bankName, getRightAlignedX(bankName, labelPaint), linecount * count, labelPaint);
                        count+=1;
                        cnvSlides.drawText(FormatUtils.toPersianDigits(recipientIban), 0, linecount * count, valuePaint);
                    } else {
                        String ibanLabel = Application.getAppContext().getString(R.string.iban);
                        cnvSlides.drawText(ibanLabel, getRightAlignedX(ibanLabel, labelPaint), linecount * count, labelPaint);
                        cnvSlides.drawText(FormatUtils.toPersianDigits(recipientIban), 0, linecount * count, valuePaint);
                    }
                    count+=1;
                }
                if (transaction.hasDiscount()) {
                    cnvSlides.drawText(Application.getAppContext().getString(R.string.with_discount), getRightAlignedX(Application.getAppContext().getString(R.string.with_discount), discountPaint), linecount * count, discountPaint);
                    // Long.parseLong drops leading zeros before formatting ("000500" prints as
                    // 500), and it throws on a null or non-numeric discount.
                    cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(("" + Long.parseLong(transaction.getDiscountAmount()))))+" "+Application.getAppContext().getString(R.string.rial), 0, linecount * count, discountPaint);
                    count+=1;
                }
            }

            // The divider is drawn 18 px above the baseline at count + 0.3 and slopes 2 px over
            // its length. It runs to x = 400, so anything past the 384-pixel width is not drawn.
            // For example, count 6 gives 6.3·23 = 144.9, so the line runs from y 126.9 to 128.9.
            // The amount row then sits at count 6.5, which is y = 149.5.
            count+=0.3;
            cnvSlides.drawLine(0, (linecount * count)-18, 400, (linecount * count)-18+2, dividerPaint);
            count+=0.2;

            // Types 1001 and 1013 show the response message right-aligned and the amount at x = 0
            // on one row. Types 1004 and 1003 draw that same row the same way. An amount that is
            // not numeric makes parseLong throw before printing.
            if (paymentType == 1001 || paymentType == 1013) {
                cnvSlides.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint), linecount * (count), amountPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((Long.parseLong(transaction.getAmount()) + ""))) + " " + Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
            } else if (paymentType == 1002) {
                // For type 1002, amounts come from the transaction's TLV data. The response
                // message is centred on its own row, followed by a divider 12 px above the next
                // baseline and two balance rows spaced 1.5 lines apart.
                Amounts amounts = SipaMessageBuilder.parseTlvPairs(transaction.getTlvData());
                cnvSlides.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()), centerX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint), linecount * (count), amountPaint);
                count+=1;
                cnvSlides.drawLine(0, (linecount * count)-12, 400, (linecount * count)-12+2, dividerPaint);
                count+=0.5;
                cnvSlides.drawText(Application.getAppContext().getString(R.string.real_balance), getRightAlignedX(Application.getAppContext().getString(R.string.real_balance), accentPaint), linecount * (count), accentPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(("" + amounts.getAmount()))) + " " + Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
                count += 1;
                count += 0.5;
                cnvSlides.drawText(Application.getAppContext().getString(R.string.removable_balance), getRightAlignedX(Application.getAppContext().getString(R.string.removable_balance), accentPaint), linecount * (count), accentPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(("" + amounts.getBalance()))) + " " + Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
            } else if (paymentType == 1004) {
                cnvSlides.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint), linecount * (count), amountPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((Long.parseLong(transaction.getAmount()) + "")))+" "+Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
            } else if (paymentType == 1003) {
                cnvSlides.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint), linecount * (count), amountPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((Long.parseLong(transaction.getAmount()) + "")))+" "+Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
            }

            // The closing divider sits 1.1 lines below the last amount row. On SZZT devices, type
            // 1002 then moves back half a line and every other type moves forward half a line.
            count = (float) (count + 1f + 0.1);
            cnvSlides.drawLine(0, (linecount * count)-18, 400, (linecount * count)-18+2, dividerPaint);
            if(DeviceUtil.detectModel().equals(DeviceModel.SZZT)){
                if(paymentType == 1002) {
                    count-=0.5;
                } else {
                    count+=0.5;
                }
            }
        }

        // Every type except 1002 gets half a line of bottom margin. This also applies when
        // isSuccess is false and the response section was skipped.
        if (paymentType != 1002) {
            count += 0.5;
        }

        float dy = linecount * count;
        Logger.info(this.getClass().getCanonicalName(), "doPrintTrToAmountNew count is : "+count);
        // The crop height is the final baseline minus 23 pixels for a resident, or plus 8 pixels
        // otherwise. For example, count 10 gives 230, so the crop is 207 or 238 pixels tall.
        final Bitmap targetBitmap3 = Bitmap.createBitmap(captionBitmap, 0, 0, captionBitmap.getWidth(), (int) dy - (isResident ? 23 : -8));
        printer.add(targetBitmap3);
        PersistenceFlags.setShaparakPrintEnabled(true);
        final Bitmap finalCaptionBitmap = captionBitmap;
        final Bitmap finalShaparakLogo = shaparakLogo;
        printer.print(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // The caller gets 0 before the flag is cleared and before printAmountResult draws
                // the follow-up slip from the same arguments.
                resultCallback.onResult(0);
                PersistenceFlags.setShaparakPrintEnabled(false);
                printAmountResult(isSuccess, isResident, transaction, paymentType, chargeSerial, chargeCode, image, operator);
                finalCaptionBitmap.recycle();
                if (finalShaparakLogo != null)
                    finalShaparakLogo.recycle();
                if(targetBitmap3 != null)
                    targetBitmap3.recycle();
            }

            @Override
            public void onError(int retVal, String e) {
                // The caller receives the printer's error code first. Printer-state handling then
                // matches the supervisor slip: a non-zero state keeps the flag set, state 3 marks
                // no paper, and then the bitmaps are recycled and the printer is stopped.
                resultCallback.onResult(retVal);
                int printerState = getPrintState();
                if (printerState != 0) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }

                if (printerState == 3)
                    AppPreferences.getInstance().setPrinterNoPaper(true);

                finalCaptionBitmap.recycle();
                if (finalShaparakLogo != null)
                    finalShaparakLogo.recycle();
                if(targetBitmap3 != null)
                    targetBitmap3.recycle();
                stopPrinter();
            }
        });
    }

}
