/*
 * Builds printed slips by drawing text onto a white 384-pixel-wide ARGB bitmap, cropping it to the
 * height actually used and handing the crop to the print queue. Every public method repeats the
 * same sequence: reset the printer, draw rows, crop, enqueue, set the Shaparak print flag in
 * PersistenceFlags, then start the job with a callback. Vertical placement uses a float row
 * counter y, and each row's baseline sits at y * 23 pixels. Labels are right-aligned with
 * getRightAlignedX and values start at the left margin, so each row reads label on the right and
 * value on the left. The callbacks free the bitmaps and update the shared flags once the job ends.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import calendar.CalendarUtils;
import calendar.JalaliDate;
import clock.CurrentTime;

import app.log.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.printer.PrintCallback;
import app.printer.PrintQueue;
import app.util.AppUtils;
import app.util.CounterUtils;
import app.device2.DeviceSerial;
import sheba.Account;
import sheba.AccountRepository;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.factor.factor.model.Factor;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

import java.util.ArrayList;
import java.util.Calendar;

public class ReceiptPrinter {

    /**
     * State codes compared against the result of getPrintState() inside the error callbacks.
     */
    private static final int PRINTER_STATE_READY = 0;
    private static final int PRINTER_STATE_PAPER_NOT_EXIST = 3;

    /**
     * Height of the scratch bitmap every slip is drawn on; only the rows actually used are cropped
     * off and printed, so the content must fit within this many pixels.
     */
    private static final int PAPER_HEIGHT = 2000;
    /**
     * X position where value text starts, at the left edge of the page.
     */
    private static final int TEXT_MARGIN = 0;

    /**
     * Paints shared by every print method; each row picks one per label or value, so changing a
     * paint changes the look of all slips that use it.
     */
    private Paint valuePaint;
    private Paint labelPaint;
    private Paint dividerPaint;
    private Paint titlePaint;
    private Paint headerPaint;
    private Paint footerPaint;
    private Paint boldPaint;
    private Paint headerPaint2;
    private Paint accentPaint;
    private Paint amountPaint;
    private Paint inverseLabelPaint;
    private final int paperWidth;
    private float textSize;
    /**
     * Queue that receives the cropped bitmap through addBitmap and runs the job when start is
     * called; the callbacks passed to start drive all cleanup.
     */
    private final PrintQueue printer;

    /**
     * Prints the merchant configuration slip: shop name and phone, a title, a success line, then
     * terminal, merchant and IBAN rows. A null preference prints "-" instead. Cleanup and flag
     * changes happen only in the callback, after the job ends.
     */
    public void printConfiguration() {
        Logger.log("", "doPrintConfiguration");

        // Reset runs first so a new job does not build on the previous printer state.
        resetPrinter();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, opt);

        final Bitmap page = Bitmap.createBitmap(384, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);
        // The header rows use fixed baselines (23, 46, 69, 115), so y starts at row 5 and the
        // divider and data rows follow below the header.
        float y = 5F;

        can.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-",
                centerX(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", dividerPaint), 23F, dividerPaint);
        can.drawText(Application.getAppContext().getString(R.string.shop_phone) + ": ", getRightAlignedX(Application.getAppContext().getString(R.string.shop_phone) + ": ", valuePaint), 23F * 2F, valuePaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), TEXT_MARGIN, 23F * 2F, labelPaint);


        can.drawText(Application.getAppContext().getString(R.string.configuration), centerX(Application.getAppContext().getString(R.string.configuration), dividerPaint), 23F * 3F, dividerPaint);

        can.drawText(Application.getAppContext().getString(R.string.get_merchant_information_done_successfully), centerX(Application.getAppContext().getString(R.string.get_merchant_information_done_successfully), labelPaint), 23F * 5F, labelPaint);

        // Moving y to 5.3 puts the divider at about 121.9 pixels, just under the success line at
        // 115. The line runs to x = 400, and drawing past the 384-pixel bitmap edge is clipped by
        // the canvas.
        y += 0.3;
        can.drawLine(0, y * 23F, 400, y * 23F + 1, dividerPaint);
        y += 1;

        String terminalNumberText = Application.getAppContext().getString(R.string.terminal_number) + ":";
        can.drawText(terminalNumberText, getRightAlignedX(terminalNumberText, labelPaint), y * 23F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), TEXT_MARGIN, y * 23F, valuePaint);
        y += 1;

        String merchantNumberText = Application.getAppContext().getString(R.string.merchant_number) + ":";
        can.drawText(merchantNumberText, getRightAlignedX(merchantNumberText, labelPaint), y * 23F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-"), TEXT_MARGIN, y * 23F, valuePaint);
        y += 1;

        // This row appears only when a non-empty terminal id is stored, so the final height
        // changes with it.
        String terminalid = AppPreferences.getInstance().getTerminalId(-1);
        if (terminalid != null && !terminalid.isEmpty()) {
            String terminalText = Application.getAppContext().getString(R.string.terminal) + ":";
            can.drawText(terminalText, getInstance().getRightAlignedX(terminalText, labelPaint), y * 23F, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(terminalid), TEXT_MARGIN, y * 23F, valuePaint);
            y += 1;
        }

        // One row per account, numbered from 1. An empty list adds no rows and no height.
        ArrayList<Account> accounts = AccountRepository.listForOwner(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
        for (int i = 0; i < accounts.size(); i++) {
            String ibanText = Application.getAppContext().getString(R.string.iban) + FormatUtils.toPersianDigits((i + 1) + "") + ":";
            can.drawText(ibanText, getRightAlignedX(ibanText, labelPaint), y * 23F, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(accounts.get(i).getIban()), TEXT_MARGIN, y * 23F, valuePaint);
            y += 1;
        }

        // Crops to the rows drawn. Example with no accounts and a terminal id: y goes 5.3 → 6.3
        // after the divider, then 7.3, 8.3 and 9.3 after the three rows, so the crop height is
        // (int)(213.9) = 213. Because y already points one row past the last baseline, descenders
        // of the last row stay inside the crop.
        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (y * 23F));
        printer.addBitmap(tmp);
        // The flag is set before start, and the callbacks either clear it or keep it set depending
        // on the outcome.
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.start(new PrintCallback() {
            @Override
            public void onStart() {
            }

            // On success the flag is cleared, the end slip is printed, both bitmaps are recycled,
            // the counter is incremented and the printer is stopped. The bitmaps must not be used
            // after this point.
            @Override
            public void onFinish() {
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                page.recycle();
                if (tmp != null)
                    tmp.recycle();
                CounterUtils.incrementN();
                stopPrinter();
            }

            // On failure the flag stays set whenever the printer is not ready. A missing-paper
            // state is also saved in preferences. The bitmaps are recycled and the printer is
            // stopped, but no end slip is printed and the counter does not change.
            @Override
            public void onError(int i, String s) {
                int state = getPrintState();
                if (state != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (state == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                page.recycle();
                if (tmp != null)
                    tmp.recycle();
                stopPrinter();
            }
        });
    }

    /**
     * Prints a device information slip: title, shop name and phone, merchant and optional terminal
     * rows, device model, serial, OS release and app version, then today's Jalali date centered at
     * the bottom. It uses the same crop, enqueue and callback flow as printConfiguration.
     */
    public void printDeviceInfo() {
        Logger.log("", "doPrintDeviceInfo");
        resetPrinter();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        final Bitmap page = Bitmap.createBitmap(384, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);
        // The header uses fixed baselines 23, 46 and 69, so y starts at 3 and the divider lands at
        // 3.3 * 23 ≈ 75.9 pixels, under the phone row.
        float y = 3F;

        can.drawText(Application.getAppContext().getString(R.string.terminal_information), centerX(Application.getAppContext().getString(R.string.terminal_information), dividerPaint), 23F, dividerPaint);
        can.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", centerX(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", dividerPaint), 23F * 2F, dividerPaint);
        can.drawText(Application.getAppContext().getString(R.string.shop_phone) + ": ", getRightAlignedX(Application.getAppContext().getString(R.string.shop_phone) + ": ", labelPaint), 23F * 3F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), TEXT_MARGIN, 23F * 3F, labelPaint);


        y += 0.3;
        can.drawLine(0, y * 23F, 400, y * 23F + 1, dividerPaint);
        y += 1;
        String merchantMame = Application.getAppContext().getString(R.string.merchant_label) + ":";
        can.drawText(merchantMame, getRightAlignedX(merchantMame, labelPaint), y * 23F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-"), TEXT_MARGIN, y * 23F, valuePaint);
        y += 1;

        String terminalid = AppPreferences.getInstance().getTerminalId(-1);
        if (terminalid != null && !terminalid.isEmpty()) {
            String terminalText = Application.getAppContext().getString(R.string.terminal) + ":";
            can.drawText(terminalText, getInstance().getRightAlignedX(terminalText, labelPaint), y * 23F, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(terminalid), TEXT_MARGIN, y * 23F, valuePaint);
            y += 1;
        }

        String modelText = Application.getAppContext().getString(R.string.model_fa) + ":";
        can.drawText(modelText, getRightAlignedX(modelText, labelPaint), y * 23F, labelPaint);
        can.drawText(Build.MODEL, TEXT_MARGIN, y * 23F, valuePaint);
        y += 1;

        String serialText = Application.getAppContext().getString(R.string.serial_fa) + ":";
        can.drawText(serialText, getRightAlignedX(serialText, labelPaint), y * 23F, labelPaint);
        can.drawText(DeviceSerial.getInstance().getSerialNumber(), TEXT_MARGIN, y * 23F, valuePaint);
        y += 1;

        String systemVersionText = Application.getAppContext().getString(R.string.system_version) + ":";
        can.drawText(systemVersionText, getRightAlignedX(systemVersionText, labelPaint), y * 23F, labelPaint);
        can.drawText(Build.VERSION.RELEASE, TEXT_MARGIN, y * 23F, valuePaint);
        y += 1;

        String versionText = Application.getAppContext().getString(R.string.software_version) + ":";
        can.drawText(versionText, getRightAlignedX(versionText, labelPaint), y * 23F, labelPaint);
        can.drawText(AppUtils.getAppVersionName(Application.getAppContext()), TEXT_MARGIN, y * 23F, valuePaint);
        y += 1;

        // The date comes from Calendar.getInstance(), meaning the current time in the default time
        // zone. CalendarUtils converts it to the Jalali date that is printed.
        CurrentTime ct = new CurrentTime();
        Calendar calendar = Calendar.getInstance();
        ct.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        JalaliDate jalaliInfo = CalendarUtils.createJalaliDate(Application.getAppContext(), calendar);
        can.drawText(FormatUtils.toPersianDigits(jalaliInfo.getFormattedDate()), centerX(FormatUtils.toPersianDigits(jalaliInfo.getFormattedDate()), labelPaint), y * 23F, labelPaint);

        // Moves y one row past the date so the crop includes it. With a terminal id present, y
        // ends at 4.3 + 7 = 11.3, for a crop height of (int)(259.9) = 259.
        y += 1;

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (y * 23F));
        printer.addBitmap(tmp);
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.start(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                page.recycle();
                if (tmp != null)
                    tmp.recycle();
                CounterUtils.incrementN();
                stopPrinter();
            }

            @Override
            public void onError(int i, String s) {
                int state = getPrintState();
                if (state != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (state == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                page.recycle();
                if (tmp != null)
                    tmp.recycle();
                stopPrinter();
            }
        });
    }

    /**
     * Prints an invoice slip: a shop header, invoice serial and dates, and the customer name. If
     * factor.isSent() is true it then prints every product with its fee and quantity, followed by
     * the total. Otherwise it prints a single centered message. The logo bitmap is decoded here
     * and recycled in both callbacks.
     */
    public void printFactor(Factor factor, String invoiceMessage, final IsoMessage isoMessage) {
        Logger.debug(this, "doPrintFactor = " + factor, "PrintManager");
        resetPrinter();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        final Bitmap logo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, opt);

        final Bitmap page = Bitmap.createBitmap(384, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);
        float y = 1F;

        // Unlike the other methods, shop name and phone are drawn here without a "-" fallback.
        can.drawText(AppPreferences.getInstance().getStoryName(-1), getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint), y * 23F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), TEXT_MARGIN, y * 23F, labelPaint);

        y++;
        // The serial row is skipped when the serial is null or empty, and every row below moves up
        // by one.
        if (factor.getSerial() != null && !factor.getSerial().isEmpty()) {
            can.drawText(Application.getAppContext().getString(R.string.factor_serial), getRightAlignedX(Application.getAppContext().getString(R.string.factor_serial), labelPaint), y * 23F, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(factor.getSerial()), TEXT_MARGIN, y * 23F, valuePaint);
            y++;
        }

        can.drawText(Application.getAppContext().getString(R.string.factor_create_date), getRightAlignedX(Application.getAppContext().getString(R.string.factor_create_date), labelPaint), y * 23F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(factor.getCreateDate()), TEXT_MARGIN, y * 23F, valuePaint);
        y++;

        can.drawText(Application.getAppContext().getString(R.string.factor_date), getRightAlignedX(Application.getAppContext().getString(R.string.factor_date), labelPaint), y * 23F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(factor.getDate()), TEXT_MARGIN, y * 23F, valuePaint);
        y++;

        can.drawText(Application.getAppContext().getString(R.string.customer), getRightAlignedX(Application.getAppContext().getString(R.string.customer), labelPaint), y * 23F, labelPaint);
        can.drawText(factor.getCustomer().getFirstName() + " " + factor.getCustomer().getLastName(), TEXT_MARGIN, y * 23F, valuePaint);

        y++;
        // Placing the divider at y * 23 - 18 puts it just under the row above rather than on the
        // next baseline. With a serial present, y is 6 here, so the line runs from 120 to 122
        // pixels.
        can.drawLine(0, y * 23F - 18, 400, y * 23F - 18 + 2, dividerPaint);

        if (factor.isSent()) {
            for (FactorProduct factorProduct : factor.getProducts()) {
                // Each product block is three rows plus a divider. The extra 0.2 row adds gap
                // below the previous divider, so the first name baseline is at 6.2 * 23 = 142.6
                // and that product's divider lands at 9.2 * 23 - 18 = 193.6.
                y += 0.2;
                can.drawText(FormatUtils.toPersianDigits(factorProduct.getName()), getRightAlignedX(FormatUtils.toPersianDigits(factorProduct.getName()), amountPaint), y * 23F, amountPaint);

                y++;
                can.drawText(Application.getAppContext().getString(R.string.fee), getRightAlignedX(Application.getAppContext().getString(R.string.fee), labelPaint), y * 23F, labelPaint);
                // The fee is cast to int before formatting, so any fractional part is dropped from
                // the printed amount.
                can.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(String.valueOf((int) factorProduct.getFee()))) + " " + Application.getAppContext().getString(R.string.rial), TEXT_MARGIN, y * 23F, labelPaint);

                y++;
                can.drawText(Application.getAppContext().getString(R.string.sell_value), getRightAlignedX(Application.getAppContext().getString(R.string.sell_value), labelPaint), y * 23F, labelPaint);
                can.drawText(FormatUtils.toPersianDigits(String.valueOf(FormatUtils.formatNumber(factorProduct.getSellValue()))) + " " + factorProduct.getUnit().getName(), TEXT_MARGIN, y * 23F, labelPaint);

                y++;
                can.drawLine(0, y * 23F - 18, 400, y * 23F - 18 + 2, dividerPaint);
            }


            // The total row uses amountPaint like the product names. It is followed by a closing
            // divider 1.1 rows further down.
            y += 0.2;
            can.drawText(Application.getAppContext().getString(R.string.total_factor_amount), getRightAlignedX(Application.getAppContext().getString(R.string.total_factor_amount), amountPaint), y * 23F, amountPaint);
            can.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(String.valueOf(factor.getTotalAmount()))) + " " + Application.getAppContext().getString(R.string.rial), TEXT_MARGIN, y * 23F, amountPaint);

            y++;
            y += 0.1;
            can.drawLine(0, y * 23F - 18, 400, y * 23F - 18 + 2, dividerPaint);
        } else {
            // When the invoice was not sent, the provided message is printed if it is non-empty;
            // otherwise the error_in_send_invoice string is used. It is drawn 20 pixels above the
            // row baseline and centered.
            y++;
            String message;
            if (invoiceMessage != null && !invoiceMessage.isEmpty())
                message = invoiceMessage;
            else
                message = Application.getAppContext().getString(R.string.error_in_send_invoice);

            can.drawText(message, centerX(message, labelPaint), y * 23F - 20, labelPaint);
            y++;
        }

        // Half a row of bottom padding is added before cropping.
        y += 0.5;

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (y * 23F));
        printer.addBitmap(tmp);
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.start(new PrintCallback() {
            @Override
            public void onStart() {
            }

            // This success path recycles the bitmaps before printing the end slip. It neither
            // increments the counter nor calls stopPrinter, unlike the configuration and
            // device-info slips.
            @Override
            public void onFinish() {
                PersistenceFlags.setShaparakPrintEnabled(false);
                page.recycle();
                if (logo != null)
                    logo.recycle();
                if (tmp != null) {
                    tmp.recycle();
                }
                printEndSlip();
            }

            // Error handling matches the other slips, and the decoded logo is also recycled here.
            @Override
            public void onError(int i, String s) {
                int state = getPrintState();
                if (state != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (state == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                page.recycle();
                if (logo != null)
                    logo.recycle();
                if (tmp != null)
                    tmp.recycle();
                stopPrinter();
            }
        });
    }

    /**
     * Prints one centered success line at baseline 46 onto a fixed 92-pixel (23 * 4) crop. Neither
     * callback calls stopPrinter here.
     */
    public void printIcCartInjected(){
        resetPrinter();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        final Bitmap logo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, opt);

        final Bitmap page = Bitmap.createBitmap(384, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);

        can.drawText(Application.getAppContext().getString(R.string.ic_cart_inject_successfully),
                centerX(Application.getAppContext().getString(R.string.ic_cart_inject_successfully),
                        dividerPaint), 23F * 2F, dividerPaint);

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (23F * 4F));
        printer.addBitmap(tmp);
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.start(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                page.recycle();
                if (logo != null)
                    logo.recycle();
                if (tmp != null)
                    tmp.recycle();
            }

            @Override
            public void onError(int i, String s) {
                int state = getPrintState();
                if (state != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (state == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                page.recycle();
                if (logo != null)
                    logo.recycle();
                if (tmp != null)
                    tmp.recycle();
            }
        });
    }

    /**
     * Prints the given message centered at baseline 46 on a fixed 92-pixel crop. The Shaparak flag
     * is not set before the job starts, and only the error path sets it.
     */
    public void printIcCartMessage(String message) {
        Logger.log(this, "doPrintIcCartSuccessfully");
        resetPrinter();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        final Bitmap logo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, opt);

        final Bitmap page = Bitmap.createBitmap(384, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);

        can.drawText(message, centerX(message, dividerPaint), 23F * 2F, dividerPaint);

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (23F * 4F));
        printer.addBitmap(tmp);
        printer.start(new PrintCallback() {
            @Override
            public void onStart() {
            }

            // The success path prints the end slip, recycles the bitmaps and stops the printer. It
            // does not touch the Shaparak flag or the counter.
            @Override
            public void onFinish() {
                printEndSlip();
                page.recycle();
                if (logo != null)
                    logo.recycle();
                if (tmp != null)
                    tmp.recycle();
                stopPrinter();
            }

            @Override
            public void onError(int i, String s) {
                // The flag is set unconditionally here, so the state check below it does not
                // change whether the flag ends up set; that check matters only for the
                // missing-paper preference.
                PersistenceFlags.setShaparakPrintEnabled(true);
                int state = getPrintState();
                if (state != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (state == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                page.recycle();
                if (logo != null)
                    logo.recycle();
                if (tmp != null)
                    tmp.recycle();
                stopPrinter();
            }
        });
    }
}
