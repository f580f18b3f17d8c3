/*
 * Renders receipts and a settings report onto a white ARGB bitmap with Android Canvas, crops the
 * bitmap to the rows used and hands it to a PrintQueue. Each print method follows the same order:
 * resetPrinter, draw, addBitmap, set the busy flag in PersistenceFlags, then startPrint with a
 * PrintCallback. That callback reports the result, stops the printer, handles the busy flag and
 * recycles the bitmaps. Layout is tracked by a float row counter y, where one row is 23 pixels, so
 * half steps give 11.5-pixel gaps. The PrintQueue, typefaces and Paint fields live on one
 * instance, which a static field keeps.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.util.CounterUtils;
import logging.Logger;
import network.NetworkUtils;
import printer.PrintCallback;
import printer.PrintQueue;
import model.invoice.Invoice;
import ui.format.FormatUtils;

/**
 * Every job, whether reached directly or through getInstance, goes through the same PrintQueue and
 * the same shared Paint fields.
 */
public class ReceiptPrinter {

    /**
     * Receives one bitmap per job through addBitmap and runs it on startPrint; each method calls
     * resetPrinter before adding and stopPrinter in both callbacks.
     */
    private final PrintQueue printer;
    private final Typeface typeface;
    private final Typeface boldTypeface;
    private final int paperWidth;
    private final int lineHeight;
    private float lineSpacing;

    private static ReceiptPrinter instance;
    /**
     * Paints shared by all layouts: labelPaint draws most labels and values, valuePaint some
     * values, centerPaint the separators and centered text, amountPaint the payable row,
     * discountPaint the discount row and titlePaint the title.
     */
    private Paint valuePaint;
    private Paint labelPaint;
    private Paint centerPaint;
    private Paint headerPaint;
    private Paint footerPaint;
    private Paint boldPaint;
    private Paint accentPaint;
    private Paint warningPaint;
    private Paint subHeaderPaint;
    private Paint amountPaint;
    private Paint smallPaint;
    private Paint largePaint;
    private Paint titlePaint;
    private Paint discountPaint;

    /*========== Printing methods ==========*/

    public void printReceipt(Invoice invoice, String blankText, IntCallback callback) {
        // Runs before anything is queued; every print method starts this way and ends with
        // stopPrinter in its callback.
        resetPrinter();

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmpFactoryOptions.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        bmpFactoryOptions.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        // Fixed 384 by 2000 pixel white canvas; all content must end within it, since the final
        // crop takes (int)(23 * y) + 5 rows and createBitmap throws once that exceeds 2000, which
        // happens when y passes about 86.7.
        Bitmap bitmap = Bitmap.createBitmap(384, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // Text baselines sit at y * 23, so y = 1 puts the first baseline 23 pixels down.
        float y = 1f;

        // Header section
        if (invoice.title != null && !invoice.title.isEmpty()){
            // The title uses a fixed baseline of 23 whatever y is, but y still advances, so
            // everything below moves one row down when a title exists.
            canvas.drawText(invoice.title, centerX(invoice.title, titlePaint), 23f, titlePaint);
            y++;
        }

        // Dates section
        Paint paint = new Paint();
        // A local stroke paint at size 16 draws both boxes and their text; its size is raised to
        // 24 before the invoice number box.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setAlpha(0xFF);
        paint.setTextSize(16);
        paint.setTypeface(typeface);
        paint.setStrokeWidth(2);

        int firstX = 15;
        int firstY = 40;
        int rectWidth = 135;
        int rectHeight = 110;
        // The date box spans x 15 to 150 and y 40 to 150 with 12-pixel corner radii, and is an
        // outline because the style is STROKE.
        canvas.drawRoundRect(firstX, firstY, firstX + rectWidth, firstY + rectHeight, 12, 12, paint);

        String dateCreated, timeCreated;
        Rect bounds = new Rect();
        dateCreated = FormatUtils.toPersianDigits(invoice.farsiDate);
        timeCreated = FormatUtils.toPersianDigits(invoice.creationTime);
        paint.getTextBounds(dateCreated, 0, dateCreated.length(), bounds);
        // Centering uses int arithmetic on the measured bounds: for a date 75 wide and 12 high, x
        // is (135 - 75) / 2 + 15 = 45 and the baseline is (110 + 12) / 3 + 40 = 80.
        canvas.drawText(dateCreated, (rectWidth - bounds.width()) / 2 + firstX, (rectHeight + bounds.height()) / 3 + firstY, paint);
        // The time is placed from the date's bounds rather than its own, 20 pixels right and 30
        // lower, so with the numbers above it lands at (65, 110).
        canvas.drawText(timeCreated, (rectWidth - bounds.width()) / 2 + firstX + 20, (rectHeight + bounds.height()) / 3 + firstY + 30, paint);

        // Invoice number section
        paint.setTextSize(24);
        // The box extends leftwards from x = 350
        rectWidth = -140;
        // The box covers x 210 to 350 at the same height as the date box, and the text inside is
        // measured at size 24.
        canvas.drawRoundRect(350, firstY, 350 + rectWidth, firstY + rectHeight, 12, 12, paint);
        String invoiceNumber, invoiceText;
        invoiceText = Application.getAppContext().getString(R.string.factor_number);
        invoiceNumber = FormatUtils.toPersianDigits("" + invoice.num);
        paint.getTextBounds(invoiceText, 0, invoiceText.length(), bounds);
        // With rectWidth negative, x becomes (-140 - w) / 2 + 350; a label 60 wide starts at -200
        // / 2 + 350 = 250. The number below reuses the label's bounds and is shifted 50 right and
        // 30 down.
        canvas.drawText(invoiceText, (rectWidth - bounds.width()) / 2 + 350,  (rectHeight + bounds.height()) / 3 + firstY, paint);
        canvas.drawText(invoiceNumber, (rectWidth - bounds.width()) / 2 + 350 + 50, (rectHeight + bounds.height()) / 3 + firstY + 30, paint);

        // Additional information section
        y += 8f;
        // Each info row prints only for a non-null, non-empty value: the label with a colon goes
        // at the x from getRightAlignedX, the value at x = 0 on the same baseline, then y moves
        // one row, so absent fields leave no gap.
        if (invoice.customerName != null && !invoice.customerName.isEmpty()) {
            String invoiceCustomerName = Application.getAppContext().getString(R.string.customer_name) + ":";
            canvas.drawText(invoiceCustomerName, getRightAlignedX(Application.getAppContext().getString(R.string.customer_name) + ":", labelPaint), y * 23f, labelPaint);
            canvas.drawText(invoice.customerName, 0, y * 23f, labelPaint);
            y++;
        }

        if (invoice.phoneNumber != null && !invoice.phoneNumber.isEmpty()) {
            String phoneNumberText = Application.getAppContext().getString(R.string.phone) + ":";
            canvas.drawText(phoneNumberText, getRightAlignedX(Application.getAppContext().getString(R.string.phone) + ":", labelPaint), y * 23f, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(invoice.phoneNumber), 0, y * 23f, labelPaint);
            y++;
        }

        if (invoice.waiterName != null && !invoice.waiterName.isEmpty()) {
            String waiterNameText = Application.getAppContext().getString(R.string.host_name) + ":";
            canvas.drawText(waiterNameText, getRightAlignedX(Application.getAppContext().getString(R.string.host_name) + ":", labelPaint), y * 23f, labelPaint);
            canvas.drawText(invoice.waiterName, 0, y * 23f, labelPaint);
            y++;
        }

        if (invoice.visitorName != null && !invoice.visitorName.isEmpty()) {
            String visitorNameText = Application.getAppContext().getString(R.string.visitor_name) + ":";
            canvas.drawText(visitorNameText, getRightAlignedX(Application.getAppContext().getString(R.string.visitor_name) + ":", labelPaint), y * 23f, labelPaint);
            canvas.drawText(invoice.visitorName, 0, y * 23f, labelPaint);
            y++;
        }

        if (invoice.customerDocId != null && !invoice.customerDocId.isEmpty()) {
            String customerDocIdText = Application.getAppContext().getString(R.string.customer_doc_id) + ":";
            canvas.drawText(customerDocIdText, getRightAlignedX(Application.getAppContext().getString(R.string.customer_doc_id) + ":", labelPaint), y * 23f, labelPaint);
            canvas.drawText(invoice.customerDocId, 0, y * 23f, labelPaint);
            y++;
        }

        // Table and guest count share row y; neither branch moves y itself, the combined check
        // afterwards adds 1.5 rows if either printed.
        if (invoice.tableName != null && !invoice.tableName.isEmpty()) {
            String tableText = Application.getAppContext().getString(R.string.table_num) + ": " + FormatUtils.toPersianDigits(invoice.tableName);
            canvas.drawText(tableText, getRightAlignedX(Application.getAppContext().getString(R.string.table_num) + ": " + invoice.tableName, labelPaint), y * 23f, labelPaint);
        }

        // A guestQty of -1 or less means absent; 0 still prints.
        if (invoice.guestQty > -1) {
            String guestQtyText = Application.getAppContext().getString(R.string.tedad) + ": " + FormatUtils.toPersianDigits("" + invoice.guestQty);
            canvas.drawText(guestQtyText, 0, y * 23f, valuePaint);
        }

        // Table and guest count share one row
        if ((invoice.tableName != null && !invoice.tableName.isEmpty()) || invoice.guestQty > -1) y += 1.5f;

        // Separators start 12 pixels above baseline y * 23 and fall 2 pixels across the 400-pixel
        // span, so y = 12 draws from (0, 264) to (400, 266).
        canvas.drawLine(0, y * 23f - 12, 400, y * 23f - 12 + 2, centerPaint);

        // The half row after a separator puts the next baseline at y * 23 + 11.5, which is 23.5
        // pixels below the line.
        y += 0.5f;

        // Product details
        // Column headers
        canvas.drawText(Application.getAppContext().getString(R.string.commodity_name), 310, y * 23, labelPaint);
        canvas.drawText(Application.getAppContext().getString(R.string.tedad), 100, y * 23, labelPaint);
        canvas.drawText(Application.getAppContext().getString(R.string.total), 0, y * 23, labelPaint);
        y++;

        canvas.drawLine(0, y * 23f - 12, 400, y * 23f - 12 + 2, centerPaint);

        y += 0.5;

        // Each item's name is drawn by drawWrappedRightAligned, and its returned y replaces the
        // counter; quantity and unitPrice go on that returned row. The item then takes 2 more
        // rows, or 3.5 with a unit line, so a unit-less item whose name call returns 14 leaves y
        // at 16.
        for (int i = 0; i < invoice.details.size(); i++) {
            Invoice.InvoiceItem invoiceItem = invoice.details.get(i);

            y = drawWrappedRightAligned(invoiceItem.name, canvas, y, labelPaint);

            // tedad
            String tedad = FormatUtils.toPersianDigits("" + invoiceItem.quantity);
            canvas.drawText(tedad, 110, y * 23, labelPaint);

            // total
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoiceItem.unitPrice)), 0, y * 23, labelPaint);

            // A unit that is only whitespace is skipped; otherwise it gets its own right-aligned
            // row below the name plus half a row of padding.
            if (invoiceItem.unit != null && !invoiceItem.unit.trim().isEmpty()) {
                // Extra line under the item name
                y++;
                canvas.drawText(invoiceItem.unit, getRightAlignedX(invoiceItem.unit, labelPaint), y * 23f, labelPaint);
                y += 0.5f;
            }

            y += 2;

        }

        // Summary section
        canvas.drawLine(0, y * 23 - 12, 400, y * 23 - 12 + 2, centerPaint);
        // Summary content
        y += 0.5;

        // Totals row: the total_item label at x 200, sumQty at 110 and sumPrice at 0, formatted
        // with formatAmount and then converted to Persian digits.
        canvas.drawText(Application.getAppContext().getString(R.string.total_item), 200, y * 23, labelPaint);
        canvas.drawText(FormatUtils.toPersianDigits("" + invoice.sumQty), 110, y * 23, labelPaint);
        canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoice.sumPrice)), 0, y * 23, labelPaint);
        y++;

        canvas.drawLine(0, y * 23 - 12, 400, y * 23 - 12 + 2, centerPaint);
        y++;

        // Optional rows follow here; each prints only when present and only printed rows advance
        // y.
        if (invoice.description != null && !invoice.description.isEmpty()) { // Description
            canvas.drawText(invoice.description, centerX(invoice.description, labelPaint), y * 23, centerPaint);
            y++;
        }

        // Amount rows use -1 as the absent marker: any value above -1, including 0, prints a
        // labelled row.
        if (invoice.taxAmount > -1) { // Tax Amount
            String taxText = Application.getAppContext().getString(R.string.tax) + ":";
            canvas.drawText(taxText, getRightAlignedX(Application.getAppContext().getString(R.string.tax) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoice.taxAmount)), 0, y * 23, labelPaint);
            y++;
        }

        if (invoice.discountAmount > -1) { // Discount Amount
            String discountText = Application.getAppContext().getString(R.string.discount) + ":";
            // The discount label is both measured and drawn with discountPaint, so its right
            // alignment matches that paint.
            canvas.drawText(discountText, getRightAlignedX(Application.getAppContext().getString(R.string.discount) + ":", discountPaint), y * 23, discountPaint);
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoice.discountAmount)), 0, y * 23, discountPaint);
            y++;
        }

        if (invoice.roundedAmount > -1) { // Rounded Amount
            String rounded_amountText = Application.getAppContext().getString(R.string.rounded_amount) + ":";
            canvas.drawText(rounded_amountText, getRightAlignedX(Application.getAppContext().getString(R.string.rounded_amount) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoice.roundedAmount)), 0, y * 23, labelPaint);
            y++;
        }

        if (invoice.creditPrice > -1) { // Credit Price (Club)
            String clubCreditText = Application.getAppContext().getString(R.string.club_credit) + ":";
            canvas.drawText(clubCreditText, getRightAlignedX(Application.getAppContext().getString(R.string.club_credit) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoice.creditPrice)), 0, y * 23, labelPaint);
            y++;
        }

        if (invoice.serviceAmount > -1) { // Service Charge
            String serviceText = Application.getAppContext().getString(R.string.service) + ":";
            canvas.drawText(serviceText, getRightAlignedX(Application.getAppContext().getString(R.string.service) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoice.serviceAmount)), 0, y * 23, labelPaint);
            y++;
        }

        // One blank row separates the payable amount from the optional rows; invoice.price always
        // prints, in amountPaint.
        y++;
        String payableText = Application.getAppContext().getString(R.string.payable_amount) + ":";
        canvas.drawText(payableText, getRightAlignedX(Application.getAppContext().getString(R.string.payable_amount) + ":", amountPaint), y * 23, amountPaint);
        canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + invoice.price)), 0, y * 23, amountPaint);
        y++;

        // Footer
        if (invoice.restaurantName != null && !invoice.restaurantName.isEmpty()) {
            // Footer rows (restaurant name, then blankText) each get their own separator and
            // half-row gap, and each is skipped when null or empty.
            canvas.drawLine(0, y * 23 - 12, 400, y * 23 - 12 + 2, centerPaint);

            y += 0.5;
            canvas.drawText(invoice.restaurantName, centerX(invoice.restaurantName, labelPaint), y * 23, centerPaint);
            y++;
        }

        if (blankText != null && !blankText.isEmpty()) {
            canvas.drawLine(0, y * 23 - 12, 400, y * 23 - 12 + 2, centerPaint);

            y += 0.5f;
            canvas.drawText(blankText, centerX(blankText, labelPaint), y * 23, centerPaint);
            y++;
        }

        // Crops to the used height plus 5 pixels: for y = 30.5 that is (int) 701.5 + 5 = 706 rows
        // at the full 384-pixel width.
        final Bitmap compBitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), (int) (23 * y) + 5);

        printer.addBitmap(compBitmap);

        // Set before startPrint, so the flag is already raised when either callback runs.
        PersistenceFlags.setBusy(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onFinish() {
                // The caller hears 0 before the printer is stopped and the busy flag cleared, then
                // printBlankSlip runs. The bitmaps are recycled only here or in onError, after the
                // queue has reported back, so they stay valid while queued.
                Logger.log(ReceiptPrinter.this, "onFinish");
                callback.onResult(0);
                stopPrinter();
                PersistenceFlags.setBusy(false);
                printBlankSlip();
                bitmap.recycle();
                if (compBitmap != null) {
                    compBitmap.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The caller receives the queue's errorCode, a nonzero getPrintState raises the
                // busy flag again, and the bitmaps are recycled before stopPrinter; no blank slip
                // follows a failure.
                callback.onResult(errorCode);
                int pState = getPrintState();
                if (pState != 0) {
                    PersistenceFlags.setBusy(true);
                }
                bitmap.recycle();
                if (compBitmap != null) {
                    compBitmap.recycle();
                }
                stopPrinter();
            }
        });
    }

    /**
     * Prints a caller-supplied bitmap through the same queue flow as printReceipt. Only a mutable
     * ARGB_8888 copy is queued and recycled, so the bitmap passed in is never recycled here and
     * stays the caller's to free.
     */
    public void printBitmap(Bitmap bitmap, IntCallback callback) {

        resetPrinter();

        final Bitmap compBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        new Canvas(compBitmap);

        printer.addBitmap(compBitmap);

        PersistenceFlags.setBusy(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                Logger.log(ReceiptPrinter.this, "onFinish");
                callback.onResult(0);
                stopPrinter();
                PersistenceFlags.setBusy(false);
                printBlankSlip();
                if (compBitmap != null) compBitmap.recycle();
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onResult(errorCode);

                int pState = getPrintState();
                if (pState != 0) {
                    PersistenceFlags.setBusy(true);
                }

                if (compBitmap != null) compBitmap.recycle();
                stopPrinter();
            }
        });
    }

    // Print setting report
    public void printSettingsReport() {
        // Builds a report of stored shop, terminal and network settings on the same 384 by 2000
        // canvas and row scheme as printReceipt. It takes no result callback, and on success also
        // runs printEndSlip and CounterUtils.incrementN.
        Logger.log("", "doPrintSettingInfo");

        resetPrinter();

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmpFactoryOptions.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        bmpFactoryOptions.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        Bitmap settingDetailLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, bmpFactoryOptions);

        Bitmap bitmap = Bitmap.createBitmap(384, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        float y = 1f;

        canvas.drawText(Application.getAppContext().getString(R.string.setting_report), centerX(Application.getAppContext().getString(R.string.setting_report), centerPaint), y * 23, centerPaint);
        y++;

        String shopNameText = Application.getAppContext().getString(R.string.shop_name) + ":";
        canvas.drawText(shopNameText, getRightAlignedX(Application.getAppContext().getString(R.string.shop_name) + ":", labelPaint), y * 23, labelPaint);
        // Preference getters are called with -1 and a null result prints "-"; values are fetched
        // again for drawing, so each of these fields queries AppPreferences twice.
        String shopName = AppPreferences.getInstance().getStoryName(-1);
        canvas.drawText(shopName != null ? AppPreferences.getInstance().getStoryName(-1) : "-", 0, y * 23, labelPaint);
        y++;

        String terminalName = AppPreferences.getInstance().getTerminalId(-1);
        // The terminal row prints only for a non-null, non-empty id, whereas merchant id, phone,
        // postal code and address always print, with "-" as fallback.
        if (terminalName != null && !terminalName.isEmpty()) {
            String merchantNameText = Application.getAppContext().getString(R.string.terminal) + ":";
            canvas.drawText(merchantNameText, getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.terminal) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(terminalName), 0, y * 23, valuePaint);
            y++;
        }

        String merchantLabelText = Application.getAppContext().getString(R.string.merchant_label) + ":";
        canvas.drawText(merchantLabelText, getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.merchant_label) + ":", labelPaint), y * 23, labelPaint);
        String merchantId = AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-";
        canvas.drawText(FormatUtils.toPersianDigits(merchantId), 0, y * 23, valuePaint);
        y++;

        String phoneText = Application.getAppContext().getString(R.string.shop_phone) + ":";
        canvas.drawText(phoneText, getInstance().getRightAlignedX(Application.getAppContext().getString(R.string.shop_phone) + ":", labelPaint), y * 23, labelPaint);
        String phoneNum = AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-";
        canvas.drawText(FormatUtils.toPersianDigits(phoneNum), 0, y * 23, labelPaint);
        y++;


        String postalText = Application.getAppContext().getString(R.string.shop_postal_code) + ":";
        canvas.drawText(postalText, getRightAlignedX(Application.getAppContext().getString(R.string.shop_postal_code), labelPaint), y * 23, labelPaint);
        String postalCode = AppPreferences.getInstance().getPostalCode(-1) != null ? AppPreferences.getInstance().getPostalCode(-1) : "-";
        canvas.drawText(postalCode, 0, y * 23, valuePaint);
        y++;

        String locationText = Application.getAppContext().getString(R.string.shop_address) + ":";
        canvas.drawText(locationText, getRightAlignedX(Application.getAppContext().getString(R.string.shop_address) + ":", labelPaint), y * 23, labelPaint);
        // The address goes on its own row, right-aligned below its label instead of at x = 0
        // beside it, so it always takes two rows.
        y++;
        String address = AppPreferences.getInstance().getMerchantAddress(-1) != null ? AppPreferences.getInstance().getMerchantAddress(-1) : "-";
        canvas.drawText(address, getRightAlignedX(address, labelPaint), y * 23, labelPaint);
        y++;


        String ipAddressText = Application.getAppContext().getString(R.string.ip_address) + ":";
        canvas.drawText(ipAddressText, getRightAlignedX(Application.getAppContext().getString(R.string.ip_address) + ":", labelPaint), y * 23, labelPaint);
        String ip = AppPreferences.getInstance().getIpAddress(-1) != null ? AppPreferences.getInstance().getIpAddress(-1) : "-";
        canvas.drawText(ip, 0, y * 23, valuePaint);
        y++;

        String portAddressText = Application.getAppContext().getString(R.string.port_address) + ":";
        canvas.drawText(portAddressText, getRightAlignedX(Application.getAppContext().getString(R.string.port_address) + ":", labelPaint), y * 23, labelPaint);
        // A port of -1 prints "-"; any other value prints as a plain number.
        String port = AppPreferences.getInstance().getIpPort(-1) != -1 ? "" + AppPreferences.getInstance().getIpPort(-1) : "-";
        canvas.drawText(port, 0, y * 23, valuePaint);
        y++;

        // Device IP and subnet mask rows are skipped when NetworkUtils returns an empty string;
        // the gateway check also skips null.
        String ipText = NetworkUtils.getDeviceIp(Application.getAppContext());
        if (!ipText.isEmpty()) {
            String deviceIpText = Application.getAppContext().getString(R.string.ip_device) + ":";
            canvas.drawText(deviceIpText, getRightAlignedX(Application.getAppContext().getString(R.string.ip_device) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(ipText, 0, y * 23, valuePaint);
            y++;
        }

        String gateway = NetworkUtils.getGateway(Application.getAppContext());
        if (gateway != null && !gateway.isEmpty()) {
            String gatewayText = Application.getAppContext().getString(R.string.gateway) + ":";
            canvas.drawText(gatewayText, getRightAlignedX(Application.getAppContext().getString(R.string.gateway) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(gateway, 0, y * 23, valuePaint);
            y++;
        }

        String subnetMaskText = NetworkUtils.getSubnetMask(Application.getAppContext());
        if (!subnetMaskText.isEmpty()) {
            String subnetMask = Application.getAppContext().getString(R.string.subnetmask) + ":";
            canvas.drawText(subnetMask, getRightAlignedX(Application.getAppContext().getString(R.string.subnetmask) + ":", labelPaint), y * 23, labelPaint);
            canvas.drawText(subnetMaskText, 0, y * 23, valuePaint);
            y++;
        }

        String funcTypeText = Application.getAppContext().getString(R.string.func_type) + ":";
        canvas.drawText(funcTypeText, getRightAlignedX(Application.getAppContext().getString(R.string.func_type) + ":", labelPaint), y * 23, labelPaint);
        // A function type of 1 prints the normal string; any other value prints the in-app payment
        // string.
        String funcType = (AppPreferences.getInstance().getFuncType() == 1) ? Application.getAppContext().getString(R.string.normal) : Application.getAppContext().getString(R.string.in_app_payment);
        canvas.drawText(funcType, 0, y * 23, valuePaint);
        y++; // Should be last one


        // Crop height is exactly (int)(23 * y) with no margin; y already points one row past the
        // last line, so the cut falls 23 pixels below the last baseline.
        final Bitmap compBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (23 * y));

        printer.addBitmap(compBitmap);

        PersistenceFlags.setBusy(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                // The busy flag is cleared first, then printEndSlip runs, the bitmaps are recycled
                // and CounterUtils.incrementN is called before stopPrinter; no caller is notified.
                PersistenceFlags.setBusy(false);
                printEndSlip();
                bitmap.recycle();
                if (compBitmap != null) {
                    compBitmap.recycle();
                }
                CounterUtils.incrementN();
                stopPrinter();
            }

            @Override
            public void onError(int errorCode, String message) {
                int pState = getPrintState();
                if (pState != 0) {
                    PersistenceFlags.setBusy(true);
                }
                // Print state 3 also records the no-paper flag in AppPreferences; any nonzero
                // state keeps the busy flag raised, and the error code and message go nowhere
                // else.
                if (pState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();
                if (compBitmap != null) {
                    compBitmap.recycle();
                }
                stopPrinter();
            }

        });


    }

}
