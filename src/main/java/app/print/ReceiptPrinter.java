/*
 * Renders transaction receipt sections as bitmaps 384 pixels wide and queues them on a PrintQueue,
 * using one shared instance obtained through getInstance. The constructor picks typefaces by
 * device model and then builds a fixed set of Paint objects that every drawing method shares. Each
 * print method resets the queue and draws rows whose baseline is a row count times lineHeight. It
 * then crops the canvas to the rows used, adds it and an optional signature bitmap, and starts
 * printing with a callback. Both receipt methods chain printEndSlip from onFinish, and every job
 * sets the persisted print flag before printing and clears it on finish.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import app.bankcard.Amounts;
import app.bankcard.CardUtils;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.billing.PosChecks;
import logging.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.printer.PrintCallback;
import app.printer.PrintQueue;
import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;
import app.util.AppUtils;
import app.util.CounterUtils;
import app.device.DeviceSerial;
import date.DateFormatter;
import barcode.BarcodeUtils;
import calendar.CalendarUtils;
import calendar.JalaliDate;
import device.SerialFormatter;
import device.info.DeviceModel;
import device.info.DeviceUtil;
import model.invoice.Invoice;
import network.NetworkUtils;
import sheba.Account;
import sheba.AccountRepository;
import time.CurrentTime;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.factor.model.Factor;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

public class ReceiptPrinter {
    /**
     * Shared by all print methods; each one resets it before adding bitmaps, and the slip methods
     * and error callbacks stop it.
     */
    private final PrintQueue printer;
    private Paint captionPaint;
    private Paint captionPaint2;
    private Paint subtitlePaint;
    private Paint inverseCaptionPaint;
    private Paint inverseSubtitlePaint;
    private Paint titlePaint;
    private Paint captionPaint3;
    private Paint footerPaint;
    private Paint inverseLabelPaint;
    private Paint headingPaint;
    private Paint bodyPaint;
    private Paint labelPaint;
    private Paint inverseLargePaint;
    private Paint inverseHeadingPaint;
    private float lineSpacing = 0.7f;
    /**
     * Created on the first getInstance call and then reused, so all callers share the same paints
     * and queue.
     */
    private static ReceiptPrinter instance = null;
    private final Typeface typeface;
    private final Typeface boldTypeface;
    /**
     * Vertical pixels per text row. Row positions are a row count, sometimes fractional, times
     * this value; for example, row 2.5 sits at 57.5 pixels.
     */
    private final int lineHeight = 23;
    /**
     * Width of every bitmap drawn here, and the right edge that getRightAlignedX measures from.
     */
    private final int paperWidth = 384;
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
     * One row step; every y is multiplied by 23 to get a pixel baseline, so one step moves the
     * text down 23 px.
     */
    private static final int LINE_SPACING = 1;
    /**
     * Used as the canvas width, so text that extends past 384 px is clipped off the slip.
     */
    private static final int PAPER_WIDTH = 384;
    /**
     * Pixel height of one row; the baseline of row n is LINE_HEIGHT * (n + 1), so row 0 sits at y
     * 23.
     */
    private static final int LINE_HEIGHT = 23;
    private final int lineHeightPx;
    private final int canvasWidth;
    private final int canvasHeight;
    private float textSize;
    /**
     * Paint for the values drawn from the left edge opposite each label.
     */
    private Paint valuePaint;
    /**
     * Draws every divider line, and in the logon slip also the centred store name and logon label.
     */
    private Paint dividerPaint;
    /**
     * Draws the separators and the centred description and footer lines of the invoice receipt.
     */
    private Paint centerPaint;
    /**
     * Draws the response message and the amount values in the success section.
     */
    private Paint amountPaint;
    /**
     * Draws the two balance labels in the type 1002 success section and the IBAN value.
     */
    private Paint accentPaint;
    /**
     * Paint for the response message printed when the response code is not "00", whether centred
     * or wrapped.
     */
    private Paint accentPaint2;
    /**
     * Paint for both sides of the discount row.
     */
    private Paint discountPaint;
    private Paint headerPaint;
    private Paint headerPaint2;
    private Paint boldPaint;
    private Paint boldPaint2;
    private Paint warningPaint;
    private Paint subHeaderPaint;
    private Paint smallPaint;
    private Paint largePaint;
    private Paint boldAmountPaint;
    private Paint accentBoldPaint;

    private ReceiptPrinter() {
        printer = new PrintQueue(Application.getAppContext());
        DeviceModel model = DeviceUtil.detectModel();
        // SZZT devices load a separate yekan regular and bold pair. On M500 the bold file also
        // serves as the regular face, and all other models use the regular file.
        if (model.equals(DeviceModel.SZZT)) {
            typeface = Typeface.createFromAsset(Application.getAppContext().getAssets(),  "fonts/yekan.ttf");
            boldTypeface = Typeface.createFromAsset(Application.getAppContext().getAssets(),  "fonts/yekan_bold.ttf");
        } else {
            if (DeviceUtil.detectModel().equals(DeviceModel.M500)) {
                typeface = Typeface.createFromAsset(Application.getAppContext().getAssets(),  "fonts/iran_yekan_bold.ttf");
            } else {
                typeface = Typeface.createFromAsset(Application.getAppContext().getAssets(),  "fonts/iran_yekan_regular.ttf");
            }
            boldTypeface = Typeface.createFromAsset(Application.getAppContext().getAssets(),  "fonts/iran_yekan_bold.ttf");
        }

        // Runs only after both typefaces are assigned, because each init method copies typeface or
        // boldTypeface into its Paint. The order of the init calls does not matter, since each
        // builds an independent Paint.
        initBodyPaint();
        initLabelPaint();
        initCaptionPaint();
        initInverseLabelPaint();
        initInverseCaptionPaint();
        initInverseSubtitlePaint();
        initTitlePaint();
        initFooterPaint();
        initSubtitlePaint();
        initHeadingPaint();
        initInverseLargePaint();
        initInverseHeadingPaint();
        initCaptionPaint2();
        initCaptionPaint3();
        initValuePaint();
        initDividerPaint();
        initCenterPaint();
        initAmountPaint();
        initAccentPaint();
        initAccentPaint2();
        initDiscountPaint();
        lineHeightPx = lineHeight;
        canvasWidth = paperWidth;
        canvasHeight = PAPER_HEIGHT;
    }



    private String identity(String input) {
        return input;
    }

    /**
     * The returned width comes only from paint.measureText, so it depends on the size and typeface
     * of the paint passed in.
     */
    private float measureTextWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        TextView textView = new TextView(Application.getAppContext());
        textView.setText(text);
        TextPaint textPaint = textView.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        bounds.height();
        bounds.width();
        return paint.measureText(text);
    }

    private void resetPrinter() {
        if (printer != null) printer.reset();
    }

    public void prepare() { resetPrinter(); }

    // Draws centered text, split over two lines above 30 characters and three above 50; returns the last line used
    private float drawWrappedText(String text, Canvas canvas, float yStart, Paint paint) {
        // Words are split on single spaces, but the number of lines is chosen by character count.
        // For example, one 60-character word gives midIndex 0, so the first two lines are empty
        // and the third holds the whole word.
        String[] words = text.split(" ");
        int parts;
        String line1, line2, line3;

        int midIndex = words.length;

        if (text.length() > 50) {
            parts = 3;
            // Integer division puts the remainder on the last line. For example, 10 words give
            // midIndex 3, so the lines hold 3, 3 and 4 words.
            midIndex = words.length / parts;
            line1 = String.join(" ", Arrays.copyOfRange(words, 0, midIndex));
            line2 = String.join(" ", Arrays.copyOfRange(words, midIndex, midIndex * 2));
            line3 = String.join(" ", Arrays.copyOfRange(words, midIndex * 2, words.length));

            int x1 = centerX(line1, paint);
            // Each baseline is yStart * lineHeight - 10; yStart 1.5 gives 24.5. yStart then grows
            // by one for each further line.
            canvas.drawText(line1, x1, yStart * lineHeight - 10, paint);
            yStart += 1;
            int x2 = centerX(line2, paint);
            canvas.drawText(line2, x2, yStart * lineHeight - 10, paint);
            yStart += 1;
            int x3 = centerX(line3, paint);
            canvas.drawText(line3, x3, yStart * lineHeight - 10, paint);

        } else {
            if (text.length() > 30) {
                // With 7 words midIndex becomes 3, so line1 holds words 0 to 2 and line2 holds
                // words 3 to 6.
                midIndex /= 2;
                line1 = String.join(" ", Arrays.copyOfRange(words, 0, midIndex));
                line2 = String.join(" ", Arrays.copyOfRange(words, midIndex, words.length));

                int x1 = centerX(line1, paint);
                canvas.drawText(line1, x1, yStart * lineHeight - 10, paint);
                yStart += 1;

                int x2 = centerX(line2, paint);
                canvas.drawText(line2, x2, yStart * lineHeight - 10, paint);
            } else {
                int x1 = centerX(text, paint);
                canvas.drawText(text, x1, yStart * lineHeight - 10, paint);
            }
        }

        // Returns the row of the last line drawn, not the next free row, so callers add their own
        // step before the next row. Starting at 1.5, three lines return 3.5.
        return yStart;
    }

    // Same as drawWrappedText, but right-aligned and without the upward offset
    private float drawWrappedRightAligned(String text, Canvas canvas, float yStart, Paint paint) {
        // Splits exactly like drawWrappedText. Baselines use yStart * lineHeight without the -10
        // shift, so at the same yStart the text sits 10 pixels lower, with its right edge at
        // paperWidth.
        String[] words = text.split(" ");
        int parts;
        String line1, line2, line3;

        int midIndex = words.length;

        if (text.length() > 50) {
            parts = 3;
            midIndex = words.length / parts;
            line1 = String.join(" ", Arrays.copyOfRange(words, 0, midIndex));
            line2 = String.join(" ", Arrays.copyOfRange(words, midIndex, midIndex * 2));
            line3 = String.join(" ", Arrays.copyOfRange(words, midIndex * 2, words.length));

            int x1 = getRightAlignedX(line1, paint);
            canvas.drawText(line1, x1, yStart * lineHeight, paint);
            yStart += 1;
            int x2 = getRightAlignedX(line2, paint);
            canvas.drawText(line2, x2, yStart * lineHeight, paint);
            yStart += 1;
            int x3 = getRightAlignedX(line3, paint);
            canvas.drawText(line3, x3, yStart * lineHeight, paint);

        } else {
            if (text.length() > 30) {
                midIndex /= 2;
                line1 = String.join(" ", Arrays.copyOfRange(words, 0, midIndex));
                line2 = String.join(" ", Arrays.copyOfRange(words, midIndex, words.length));

                int x1 = getRightAlignedX(line1, paint);
                canvas.drawText(line1, x1, yStart * lineHeight, paint);
                yStart += 1;

                int x2 = getRightAlignedX(line2, paint);
                canvas.drawText(line2, x2, yStart * lineHeight, paint);
            } else {
                int x1 = getRightAlignedX(text, paint);
                canvas.drawText(text, x1, yStart * lineHeight, paint);
            }
        }

        return yStart;
    }

    /**
     * Largest black paint, 35 units, using the regular typeface with fake bold.
     */
    private void initTitlePaint() {
        titlePaint = new Paint();
        titlePaint.setTextSize(35);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setAlpha(255);
        titlePaint.setTypeface(typeface);
        titlePaint.setStrokeWidth(28);
        titlePaint.setFakeBoldText(true);
        titlePaint.setAntiAlias(true);
        titlePaint.setDither(true);
    }


    private void initCaptionPaint() {
        captionPaint = new Paint();
        captionPaint.setTextSize(16);
        captionPaint.setColor(Color.BLACK);
        captionPaint.setAlpha(255);
        captionPaint.setTypeface(typeface);
        captionPaint.setFakeBoldText(true);
        captionPaint.setAntiAlias(true);
        captionPaint.setDither(true);
    }

    /**
     * White text paint without anti-aliasing or fake bold, unlike the black paints.
     * inverseSubtitlePaint, footerPaint and inverseLabelPaint below use the same settings.
     */
    private void initInverseCaptionPaint() {
        inverseCaptionPaint = new Paint();
        inverseCaptionPaint.setTextSize(16);
        inverseCaptionPaint.setColor(Color.WHITE);
        inverseCaptionPaint.setTypeface(typeface);
    }

    /**
     * Size 22 on M500 and 20 elsewhere, with the bold typeface. printAmountResult uses it for the
     * failure message and warning lines.
     */
    private void initCaptionPaint2() {
        captionPaint2 = new Paint();
        if (DeviceUtil.detectModel().equals(DeviceModel.M500)) {
            captionPaint2.setTextSize(22);
        } else {
            captionPaint2.setTextSize(20);
        }
        captionPaint2.setColor(Color.BLACK);
        captionPaint2.setAlpha(255);
        captionPaint2.setTypeface(boldTypeface);
        captionPaint2.setFakeBoldText(true);
        captionPaint2.setAntiAlias(true);
        captionPaint2.setDither(true);
    }

    private void initCaptionPaint3() {
        captionPaint3 = new Paint();
        captionPaint3.setTextSize(22);
        captionPaint3.setColor(Color.BLACK);
        captionPaint3.setAlpha(255);
        captionPaint3.setTypeface(typeface);
        captionPaint3.setFakeBoldText(true);
        captionPaint3.setAntiAlias(true);
        captionPaint3.setDither(true);
    }

    /**
     * Black 27-unit paint; it is the only black paint besides captionPaint2 that uses
     * boldTypeface.
     */
    private void initHeadingPaint() {
        headingPaint = new Paint();
        headingPaint.setTextSize(27);
        headingPaint.setColor(Color.BLACK);
        headingPaint.setAlpha(255);
        headingPaint.setTypeface(boldTypeface);
        headingPaint.setFakeBoldText(true);
        headingPaint.setAntiAlias(true);
        headingPaint.setDither(true);
    }


    /**
     * Size 18 on M500 and 16 elsewhere, matching labelPaint.
     */
    private void initBodyPaint() {
        bodyPaint = new Paint();
        if (DeviceUtil.detectModel().equals(DeviceModel.M500)) {
            bodyPaint.setTextSize(18);
        } else {
            bodyPaint.setTextSize(16);
        }
        bodyPaint.setColor(Color.BLACK);
        bodyPaint.setAlpha(255);
        bodyPaint.setTypeface(typeface);
        bodyPaint.setFakeBoldText(true);
        bodyPaint.setAntiAlias(true);
        bodyPaint.setDither(true);
    }



    /**
     * Used for the implementation-method and customer-sign rows in both receipt methods.
     */
    private void initLabelPaint() {
        labelPaint = new Paint();
        if (DeviceUtil.detectModel().equals(DeviceModel.M500)) {
            labelPaint.setTextSize(18);
        } else {
            labelPaint.setTextSize(16);
        }

        labelPaint.setColor(Color.BLACK);
        labelPaint.setAlpha(255);
        labelPaint.setTypeface(typeface);
        labelPaint.setFakeBoldText(true);
        labelPaint.setAntiAlias(true);
        labelPaint.setDither(true);
    }


    private void initInverseSubtitlePaint() {
        inverseSubtitlePaint = new Paint();
        inverseSubtitlePaint.setTextSize(16);
        inverseSubtitlePaint.setColor(Color.WHITE);
        inverseSubtitlePaint.setTypeface(typeface);
    }

    /**
     * Smallest black paint at 15 units; printMainReceipt draws its failure line with it.
     */
    private void initSubtitlePaint() {
        subtitlePaint = new Paint();
        subtitlePaint.setTextSize(15);
        subtitlePaint.setColor(Color.BLACK);
        subtitlePaint.setAlpha(255);
        subtitlePaint.setTypeface(typeface);
        subtitlePaint.setFakeBoldText(true);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setDither(true);
    }


    private void initFooterPaint() {
        footerPaint = new Paint();
        footerPaint.setTextSize(16);
        footerPaint.setColor(Color.WHITE);
        footerPaint.setTypeface(typeface);
    }

    /**
     * White counterpart of titlePaint at the same 35-unit size.
     */
    private void initInverseLargePaint() {
        inverseLargePaint = new Paint();
        inverseLargePaint.setTextSize(35);
        inverseLargePaint.setColor(Color.WHITE);
        inverseLargePaint.setTypeface(typeface);
    }

    private void initInverseHeadingPaint() {
        inverseHeadingPaint = new Paint();
        inverseHeadingPaint.setTextSize(27);
        inverseHeadingPaint.setColor(Color.WHITE);
        inverseHeadingPaint.setTypeface(typeface);
    }

    /**
     * Called when the end and blank slips finish and in every error callback, after their bitmaps
     * are recycled.
     */
    private void stopPrinter() {
        if (printer != null) printer.stop();
    }

    private void initInverseLabelPaint() {
        inverseLabelPaint = new Paint();
        inverseLabelPaint.setTextSize(16);
        inverseLabelPaint.setColor(Color.WHITE);
        inverseLabelPaint.setTypeface(typeface);
    }

    /**
     * Same size as labelPaint, for the values drawn opposite the labels.
     */
    private void initValuePaint() {
        valuePaint = new Paint();
        if (DeviceUtil.detectModel().equals(DeviceModel.M500)) {
            valuePaint.setTextSize(18);
        } else {
            valuePaint.setTextSize(16);
        }
        valuePaint.setColor(Color.BLACK);
        valuePaint.setAlpha(255);
        valuePaint.setTypeface(typeface);
        valuePaint.setFakeBoldText(true);
        valuePaint.setAntiAlias(true);
        valuePaint.setDither(true);
    }

    /**
     * Bold 20-unit paint with a 2-pixel stroke, so it serves both the divider lines and the
     * centred slip titles.
     */
    private void initDividerPaint() {
        dividerPaint = new Paint();
        dividerPaint.setTextSize(20);
        dividerPaint.setColor(Color.BLACK);
        dividerPaint.setAlpha(255);
        dividerPaint.setTypeface(boldTypeface);
        dividerPaint.setStrokeWidth(2);
        dividerPaint.setFakeBoldText(true);
        dividerPaint.setAntiAlias(true);
        dividerPaint.setDither(true);
    }

    private void initCenterPaint() {
        centerPaint = new Paint();
        centerPaint.setTextSize(16);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setAlpha(255);
        centerPaint.setTypeface(typeface);
        centerPaint.setStrokeWidth(2);
        centerPaint.setFakeBoldText(true);
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);
    }

    /**
     * Largest receipt body paint, 22 units in the bold typeface, for the status and amount rows.
     */
    private void initAmountPaint() {
        amountPaint = new Paint();
        amountPaint.setTextSize(22);
        amountPaint.setColor(Color.BLACK);
        amountPaint.setAlpha(255);
        amountPaint.setTypeface(boldTypeface);
        amountPaint.setStrokeWidth(2);
        amountPaint.setFakeBoldText(true);
        amountPaint.setAntiAlias(true);
        amountPaint.setDither(true);
    }

    private void initAccentPaint() {
        accentPaint = new Paint();
        accentPaint.setTextSize(18);
        accentPaint.setColor(Color.BLACK);
        accentPaint.setAlpha(255);
        accentPaint.setTypeface(boldTypeface);
        accentPaint.setFakeBoldText(true);
        accentPaint.setAntiAlias(true);
        accentPaint.setDither(true);
    }

    /**
     * Size 22 on M500 and 20 elsewhere, like captionPaint2.
     */
    private void initAccentPaint2() {
        accentPaint2 = new Paint();
        if (DeviceUtil.detectModel().equals(DeviceModel.M500)) {
            accentPaint2.setTextSize(22);
        } else {
            accentPaint2.setTextSize(20);
        }
        accentPaint2.setColor(Color.BLACK);
        accentPaint2.setAlpha(255);
        accentPaint2.setTypeface(boldTypeface);
        accentPaint2.setFakeBoldText(true);
        accentPaint2.setAntiAlias(true);
        accentPaint2.setDither(true);
    }

    private void initDiscountPaint() {
        discountPaint = new Paint();
        discountPaint.setTextSize(18);
        discountPaint.setColor(Color.BLACK);
        discountPaint.setAlpha(255);
        discountPaint.setTypeface(typeface);
        discountPaint.setFakeBoldText(true);
        discountPaint.setAntiAlias(true);
        discountPaint.setDither(true);
    }




    /**
     * The first call loads fonts from assets through Application.getAppContext(), so the
     * application context must already be available.
     */
    public static ReceiptPrinter getInstance() {
        if (instance == null) {
            instance = new ReceiptPrinter();
        }
        return instance;
    }


    /**
     * The text ends at the paper edge: a width of 100 gives x = 384 - 100 = 284. Text wider than
     * 384 gives a negative x, and its left part falls outside the canvas.
     */
    public int getRightAlignedX(String text, Paint paint) {
        return (int) (paperWidth - measureTextWidth(text, paint));
    }

    /**
     * Returns the shared Paint itself, so a caller that changes it changes every later receipt.
     */
    public Paint getCaptionPaint() {
        return captionPaint;
    }

    public Paint getBodyPaint() {
        return bodyPaint;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public Paint getSubtitlePaint() {
        return subtitlePaint;
    }


    /**
     * Prints the lines that follow the amount, then the signature bitmap if given.
     *
     * @param isSuccess          Whether the transaction was successful
     * @param transaction        The transaction whose response code is printed on failure
     * @param tranId             Transaction menu ID
     * @param shaparakSignature  Bitmap printed after the text; may be null
     * @param type               Implementation method type
     */
    public void printAmountResult(boolean isSuccess, boolean isSign, Transaction transaction, int tranId, String shaparakReadId, String masterTraceId, Bitmap shaparakSignature, int type) {
        // The queue is reset before this job's bitmaps are added.
        Logger.info(this, "printAfterAmount");
        Logger.infoWithTag(this, "printAfterAmount -  isSuccess :" + isSuccess, "PrintManager");

        resetPrinter();

        // Rows are drawn on a 2000-pixel scratch canvas and cropped afterwards. The rows must stay
        // within 2000 pixels, about yPos 86, or the crop's createBitmap throws
        // IllegalArgumentException.
        int totalHeight = PAPER_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, totalHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF); // White background

        Canvas canvas = new Canvas(bitmap);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        float yPos = 0;
        if (!isSuccess) {
            // The first failure row starts at 1.5, so a single-line message has its baseline at
            // 1.5 * 23 - 10 = 24.5.
            yPos += 1.5f;

            // Messages over 30 characters go through drawWrappedText, which moves yPos to the row
            // of its last line; shorter ones stay on the current row.
            String shaparakMsg = CardUtils.getResponseMessage(transaction.getResponseCode()) + CardUtils.getStatusSuffix(transaction.getResponseCode());
            if (shaparakMsg.length() > 30) {
                yPos = drawWrappedText(shaparakMsg, canvas, yPos, captionPaint2);
            } else {
                int x = centerX(shaparakMsg, captionPaint2);
                canvas.drawText(shaparakMsg, x, yPos * lineHeight - 10, captionPaint2);
            }

            // For pickup response codes, when isSign is false, a warning line with the raw
            // response code is drawn one row lower.
            if (CardUtils.isPickUpResponse(transaction.getResponseCode()) && !isSign) {
                yPos += 1;
                String line = Application.getAppContext().getString(R.string.warning) + " - " + transaction.getResponseCode();
                int x = centerX(line, captionPaint2);
                canvas.drawText(line, x, yPos * lineHeight - 10, captionPaint2);
            }
        }

        // Implementation method row
        if (tranId == TypeFaceActivity.ACTIVITY_CHARGE
                && shaparakReadId != null
                && masterTraceId != null) {
            // Needs both ids to be non-null. The row is drawn one step down, centered, and after
            // it half a row is added as extra gap.
            yPos++;

            String chargeHelpMsg = Application.getAppContext().getString(R.string.implementation_method) + " " + PosChecks.getChargeHelp(type);

            int x = centerX(chargeHelpMsg, labelPaint);
            canvas.drawText(chargeHelpMsg, x, yPos * lineHeight,  labelPaint);
            yPos += 0.5f;
        }

        if ((tranId == TypeFaceActivity.ACTIVITY_QABZ ||
                tranId == TypeFaceActivity.ACTIVITY_KHARID ||
                tranId == TypeFaceActivity.ACTIVITY_CHARGE) && !isSign) {
            // For menu ids 1004, 1001 and 1003, when isSign is false, the label is right-aligned
            // on the next row. The following yPos++ keeps one more empty row inside the cropped
            // area.
            yPos++;

            String signMsg = Application.getAppContext().getString(R.string.customer_sign)+ ":";
            // Sign text
            int x = getRightAlignedX(signMsg, labelPaint);
            canvas.drawText(signMsg, x, yPos * lineHeight, labelPaint);
            yPos++;
        }

        // Worked example: a short failure message with tranId 1001 and no signature moves yPos
        // 1.5, then 2.5, then 3.5, so the height is (int) 80.5 + 5 = 85. A success with no rows
        // crops to only 5 pixels.
        totalHeight = (int) (yPos * lineHeight) + 5;

        Bitmap cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), totalHeight);
        printer.addBitmap(cropBitmap);

        // The signature is queued after the text bitmap, so it prints below it.
        if (shaparakSignature != null) printer.addBitmap(shaparakSignature);

        // The flag is set before printing and cleared only in onFinish; after an error it stays
        // true.
        PersistenceFlags.setShaparakPrintEnabled(true);

        Logger.debug(this, "printAfterAmount1");

        // This is the 2000-pixel scratch bitmap, recycled in both callbacks; the cropped copy is
        // not.
        final Bitmap finalBitmap = bitmap;

        printer.print(new PrintCallback() {

            @Override
            public void onStart() {
                Logger.debug(ReceiptPrinter.this, "printAfterAmount1 start");
            }

            @Override
            public void onFinish() {
                PersistenceFlags.setShaparakPrintEnabled(false);
                // The closing slip is printed only after a successful finish. printEndSlip resets
                // the queue and starts its own job.
                printEndSlip();

                finalBitmap.recycle();

                // The signature passed in is recycled here, so callers must not reuse it after
                // this call.
                if (shaparakSignature != null) {
                    shaparakSignature.recycle();
                }
            }

            @Override
            public void onError(int code, String message) {
                // State 3 sets the no-paper preference. A later end or blank slip that finishes in
                // state 0 counts a roll and clears that preference.
                int state = getPrintState();

                PersistenceFlags.setShaparakPrintEnabled(true);

                if (state == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }

                // After an error, no closing slip is printed.
                stopPrinter();

                finalBitmap.recycle();
                if (shaparakSignature != null) {
                    shaparakSignature.recycle();
                }
            }
        });
    }

    /**
     * Prints the main result of a stored transaction.
     *
     * @param transactionRecord The {@link TransactionRecord} object
     * @param shaparakSignature The signature bitmap, can be null.
     * @param type              The implementation method type, or -1.
     */
    public void printMainReceipt(TransactionRecord transactionRecord, Bitmap shaparakSignature,
                                 int type) {
        Logger.info(this, "Print Main 1");

        // Maps the stored transaction code to the same menu ids that printAmountResult compares
        // against.
        int tranId = CardUtils.getTransactionMenuId(transactionRecord.getTransactionCode());

        // Only the code "00" counts as success, in any letter case. A null response code throws
        // NullPointerException here.
        boolean isSuccess = transactionRecord.getResponseCode().equalsIgnoreCase("00");

        Logger.infoWithTag(this, "printMainAfterDb - isSuccess : " + isSuccess, "PrintManager");

        resetPrinter();

        int totalHeight = PAPER_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, totalHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF); // White background

        Canvas canvas = new Canvas(bitmap);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        // Rows here are whole integers without the -10 shift, so the failure line's baseline is at
        // 23.
        int lineNumber = 0;
        if (!isSuccess) {
            lineNumber++;
            // The code is appended after " - " and converted with FormatUtils.toPersianDigits. The
            // text is drawn on one line with no wrapping, whatever its length.
            String shaparakMsg =
                    CardUtils.getResponseMessage(transactionRecord.getResponseCode()) + " - " + FormatUtils.toPersianDigits(transactionRecord.getResponseCode());
            int x = centerX(shaparakMsg, subtitlePaint);
            canvas.drawText(shaparakMsg, x, lineNumber * lineHeight, subtitlePaint);
        }

        // Implementation method row
        if (tranId == TypeFaceActivity.ACTIVITY_CHARGE
                && transactionRecord.getShaparakReadId() != null
                && transactionRecord.getMasterTraceId() != null
                && type != -1) {
            // Besides the two ids, this row needs type other than -1. The label and the help text
            // are joined with no separator.
            lineNumber++;

            String chargeHelpMsg = Application.getAppContext().getString(R.string.implementation_method) + PosChecks.getChargeHelp(type);

            int x = centerX(chargeHelpMsg, labelPaint);
            canvas.drawText(chargeHelpMsg, x, lineNumber * lineHeight,  labelPaint);
        }

        // Example: a failure plus the implementation row gives 2 * 23 + 5 = 51 pixels; a success
        // with no rows gives 5.
        totalHeight = lineNumber * lineHeight + 5;

        Bitmap cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), totalHeight);
        printer.addBitmap(cropBitmap);

        // Unlike printAmountResult, neither callback here recycles the signature, so it stays with
        // the caller.
        if (shaparakSignature != null) printer.addBitmap(shaparakSignature);

        PersistenceFlags.setShaparakPrintEnabled(true);

        final Bitmap finalBitmap = bitmap;

        printer.print(new PrintCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();

                finalBitmap.recycle();

            }

            @Override
            public void onError(int code, String message) {
                final int stateInner = getPrintState();
                // The print flag is set again only when the state read after the error is nonzero.
                if (stateInner != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);

                }

                if (stateInner == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }

                finalBitmap.recycle();

                // The printer is stopped and no closing slip follows an error.
                stopPrinter();
            }
        });
    }

    /**
     * Prints the closing slip with the Shaparak logo.
     */
    public void printEndSlip() {
        Logger.info(this, "Print End");
        resetPrinter();

        int offset;
        // Galaxy S2 and P10 builds leave a 40-pixel top margin and others 50. The canvas is offset
        // + 65 tall, for example 115, so any part of the logo lower than 65 pixels below the
        // offset is cut off.
        if (AppUtils.isGalaxyS2() || AppUtils.isP10Build()) {
            offset = 40;
        } else {
            offset = 50;
        }

        int totalHeight = offset + 65;
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, totalHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF); // White background

        Canvas canvas = new Canvas(bitmap);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        // Draw logo
        Bitmap shaparakLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(),
                R.drawable.shaparak_pna, opt);
        // The logo's top-left corner is at x 0, y offset; it is not centered, and the bitmap is
        // queued uncropped.
        canvas.drawBitmap(shaparakLogo, 0, offset, captionPaint);

        printer.addBitmap(bitmap);

        PersistenceFlags.setShaparakPrintEnabled(true);

        final Bitmap finalBitmap = bitmap;

        printer.print(new PrintCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                Logger.debug(ReceiptPrinter.this, "print end result is = onFinish");
                PersistenceFlags.setShaparakPrintEnabled(false);

                // After a finish in state 0 with the no-paper preference set, the roll count rises
                // by one, for example from 4 to 5, and the preference is cleared. Each no-paper
                // event is therefore counted once.
                final int stateInner = getPrintState();
                if (stateInner == PRINTER_STATE_READY) {
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        long count = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(count + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }
                }

                finalBitmap.recycle();

                stopPrinter();
            }

            @Override
            public void onError(int code, String message) {
                // The error path only recycles and stops the printer, so the print flag stays
                // true.
                finalBitmap.recycle();

                stopPrinter();
            }
        });
    }

    /**
     * Prints a blank slip.
     */
    public void printBlankSlip() {
        Logger.info(this, "Print End");
        resetPrinter();

        // Queues 75 white pixel rows with nothing drawn on them. Its completion handling matches
        // printEndSlip, including the roll count.
        int totalHeight = 75;
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, totalHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF); // White background

        new Canvas(bitmap);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        printer.addBitmap(bitmap);

        PersistenceFlags.setShaparakPrintEnabled(true);

        final Bitmap finalBitmap = bitmap;

        printer.print(new PrintCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                Logger.debug(ReceiptPrinter.this, "print end result is = onFinish");
                PersistenceFlags.setShaparakPrintEnabled(false);

                // As in printEndSlip, the roll count rises and the no-paper preference clears only
                // when the state read after finishing is 0.
                final int stateInner = getPrintState();
                if (stateInner == PRINTER_STATE_READY) {
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        long count = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(count + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }
                }

                finalBitmap.recycle();

                stopPrinter();
            }

            @Override
            public void onError(int code, String message) {
                // The print flag is left set, since it is cleared only in onFinish.
                finalBitmap.recycle();

                stopPrinter();
            }
        });
    }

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

        final Bitmap page = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);
        // The header rows use fixed baselines (23, 46, 69, 115), so y starts at row 5 and the
        // divider and data rows follow below the header.
        float y = 5F;

        can.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-",
                centerX(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", dividerPaint), LINE_HEIGHT, dividerPaint);
        can.drawText(Application.getAppContext().getString(R.string.shop_phone) + ": ", getRightAlignedX(Application.getAppContext().getString(R.string.shop_phone) + ": ", valuePaint), LINE_HEIGHT * 2F, valuePaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), TEXT_MARGIN, LINE_HEIGHT * 2F, labelPaint);


        can.drawText(Application.getAppContext().getString(R.string.configuration), centerX(Application.getAppContext().getString(R.string.configuration), dividerPaint), LINE_HEIGHT * 3F, dividerPaint);

        can.drawText(Application.getAppContext().getString(R.string.get_merchant_information_done_successfully), centerX(Application.getAppContext().getString(R.string.get_merchant_information_done_successfully), labelPaint), LINE_HEIGHT * 5F, labelPaint);

        // Moving y to 5.3 puts the divider at about 121.9 pixels, just under the success line at
        // 115. The line runs to x = 400, and drawing past the 384-pixel bitmap edge is clipped by
        // the canvas.
        y += 0.3;
        can.drawLine(0, y * LINE_HEIGHT, 400, y * LINE_HEIGHT + 1, dividerPaint);
        y += 1;

        String terminalNumberText = Application.getAppContext().getString(R.string.terminal_number) + ":";
        can.drawText(terminalNumberText, getRightAlignedX(terminalNumberText, labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y += 1;

        String merchantNumberText = Application.getAppContext().getString(R.string.merchant_number) + ":";
        can.drawText(merchantNumberText, getRightAlignedX(merchantNumberText, labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-"), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y += 1;

        // This row appears only when a non-empty terminal id is stored, so the final height
        // changes with it.
        String terminalid = AppPreferences.getInstance().getTerminalId(-1);
        if (terminalid != null && !terminalid.isEmpty()) {
            String terminalText = Application.getAppContext().getString(R.string.terminal) + ":";
            can.drawText(terminalText, getInstance().getRightAlignedX(terminalText, labelPaint), y * LINE_HEIGHT, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(terminalid), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
            y += 1;
        }

        // One row per account, numbered from 1. An empty list adds no rows and no height.
        ArrayList<Account> accounts = AccountRepository.listForOwner(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
        for (int i = 0; i < accounts.size(); i++) {
            String ibanText = Application.getAppContext().getString(R.string.iban) + FormatUtils.toPersianDigits((i + 1) + "") + ":";
            can.drawText(ibanText, getRightAlignedX(ibanText, labelPaint), y * LINE_HEIGHT, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(accounts.get(i).getSheba()), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
            y += 1;
        }

        // Crops to the rows drawn. Example with no accounts and a terminal id: y goes 5.3 → 6.3
        // after the divider, then 7.3, 8.3 and 9.3 after the three rows, so the crop height is
        // (int)(213.9) = 213. Because y already points one row past the last baseline, descenders
        // of the last row stay inside the crop.
        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (y * LINE_HEIGHT));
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
                CounterUtils.incrementInfoPrintCount();
                stopPrinter();
            }

            // On failure the flag stays set whenever the printer is not ready. A missing-paper
            // state is also saved in preferences. The bitmaps are recycled and the printer is
            // stopped, but no end slip is printed and the counter does not change.
            @Override
            public void onError(int code, String message) {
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

        final Bitmap page = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);
        // The header uses fixed baselines 23, 46 and 69, so y starts at 3 and the divider lands at
        // 3.3 * 23 ≈ 75.9 pixels, under the phone row.
        float y = 3F;

        can.drawText(Application.getAppContext().getString(R.string.terminal_information), centerX(Application.getAppContext().getString(R.string.terminal_information), dividerPaint), LINE_HEIGHT, dividerPaint);
        can.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", centerX(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", dividerPaint), LINE_HEIGHT * 2F, dividerPaint);
        can.drawText(Application.getAppContext().getString(R.string.shop_phone) + ": ", getRightAlignedX(Application.getAppContext().getString(R.string.shop_phone) + ": ", labelPaint), LINE_HEIGHT * 3F, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), TEXT_MARGIN, LINE_HEIGHT * 3F, labelPaint);


        y += 0.3;
        can.drawLine(0, y * LINE_HEIGHT, 400, y * LINE_HEIGHT + 1, dividerPaint);
        y += 1;
        String merchantMame = Application.getAppContext().getString(R.string.merchant_label) + ":";
        can.drawText(merchantMame, getRightAlignedX(merchantMame, labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-"), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y += 1;

        String terminalid = AppPreferences.getInstance().getTerminalId(-1);
        if (terminalid != null && !terminalid.isEmpty()) {
            String terminalText = Application.getAppContext().getString(R.string.terminal) + ":";
            can.drawText(terminalText, getInstance().getRightAlignedX(terminalText, labelPaint), y * LINE_HEIGHT, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(terminalid), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
            y += 1;
        }

        String modelText = Application.getAppContext().getString(R.string.model_fa) + ":";
        can.drawText(modelText, getRightAlignedX(modelText, labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(Build.MODEL, TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y += 1;

        String serialText = Application.getAppContext().getString(R.string.serial_fa) + ":";
        can.drawText(serialText, getRightAlignedX(serialText, labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(DeviceSerial.getInstance().getSerialNumber(), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y += 1;

        String systemVersionText = Application.getAppContext().getString(R.string.system_version) + ":";
        can.drawText(systemVersionText, getRightAlignedX(systemVersionText, labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(Build.VERSION.RELEASE, TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y += 1;

        String versionText = Application.getAppContext().getString(R.string.software_version) + ":";
        can.drawText(versionText, getRightAlignedX(versionText, labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(AppUtils.getAppVersionName(Application.getAppContext()), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y += 1;

        // The date comes from Calendar.getInstance(), meaning the current time in the default time
        // zone. CalendarUtils converts it to the Jalali date that is printed.
        CurrentTime ct = new CurrentTime();
        Calendar calendar = Calendar.getInstance();
        ct.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        JalaliDate jalaliInfo = CalendarUtils.createJalaliDate(Application.getAppContext(), calendar);
        can.drawText(FormatUtils.toPersianDigits(jalaliInfo.toSlashString()), centerX(FormatUtils.toPersianDigits(jalaliInfo.toSlashString()), labelPaint), y * LINE_HEIGHT, labelPaint);

        // Moves y one row past the date so the crop includes it. With a terminal id present, y
        // ends at 4.3 + 7 = 11.3, for a crop height of (int)(259.9) = 259.
        y += 1;

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (y * LINE_HEIGHT));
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
                CounterUtils.incrementInfoPrintCount();
                stopPrinter();
            }

            @Override
            public void onError(int code, String message) {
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
    public void printFactor(Factor factor, String invoiceMessage, final Transaction isoMessage) {
        Logger.debug(this, "doPrintFactor = " + factor, "PrintManager");
        resetPrinter();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        opt.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        final Bitmap logo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, opt);

        final Bitmap page = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);
        float y = 1F;

        // Unlike the other methods, shop name and phone are drawn here without a "-" fallback.
        can.drawText(AppPreferences.getInstance().getStoryName(-1), getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), TEXT_MARGIN, y * LINE_HEIGHT, labelPaint);

        y++;
        // The serial row is skipped when the serial is null or empty, and every row below moves up
        // by one.
        if (factor.getSerialNumber() != null && !factor.getSerialNumber().isEmpty()) {
            can.drawText(Application.getAppContext().getString(R.string.factor_serial), getRightAlignedX(Application.getAppContext().getString(R.string.factor_serial), labelPaint), y * LINE_HEIGHT, labelPaint);
            can.drawText(FormatUtils.toPersianDigits(factor.getSerialNumber()), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
            y++;
        }

        can.drawText(Application.getAppContext().getString(R.string.factor_create_date), getRightAlignedX(Application.getAppContext().getString(R.string.factor_create_date), labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(factor.getCreateDate()), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y++;

        can.drawText(Application.getAppContext().getString(R.string.factor_date), getRightAlignedX(Application.getAppContext().getString(R.string.factor_date), labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(FormatUtils.toPersianDigits(factor.getIssueDate()), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);
        y++;

        can.drawText(Application.getAppContext().getString(R.string.customer), getRightAlignedX(Application.getAppContext().getString(R.string.customer), labelPaint), y * LINE_HEIGHT, labelPaint);
        can.drawText(factor.getBuyer().getName() + " " + factor.getBuyer().getLastName(), TEXT_MARGIN, y * LINE_HEIGHT, valuePaint);

        y++;
        // Placing the divider at y * 23 - 18 puts it just under the row above rather than on the
        // next baseline. With a serial present, y is 6 here, so the line runs from 120 to 122
        // pixels.
        can.drawLine(0, y * LINE_HEIGHT - 18, 400, y * LINE_HEIGHT - 18 + 2, dividerPaint);

        if (factor.isSent()) {
            for (FactorProduct factorProduct : factor.getProducts()) {
                // Each product block is three rows plus a divider. The extra 0.2 row adds gap
                // below the previous divider, so the first name baseline is at 6.2 * 23 = 142.6
                // and that product's divider lands at 9.2 * 23 - 18 = 193.6.
                y += 0.2;
                can.drawText(FormatUtils.toPersianDigits(factorProduct.getName()), getRightAlignedX(FormatUtils.toPersianDigits(factorProduct.getName()), amountPaint), y * LINE_HEIGHT, amountPaint);

                y++;
                can.drawText(Application.getAppContext().getString(R.string.fee), getRightAlignedX(Application.getAppContext().getString(R.string.fee), labelPaint), y * LINE_HEIGHT, labelPaint);
                // The fee is cast to int before formatting, so any fractional part is dropped from
                // the printed amount.
                can.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(String.valueOf((int) factorProduct.getQuantity()))) + " " + Application.getAppContext().getString(R.string.rial), TEXT_MARGIN, y * LINE_HEIGHT, labelPaint);

                y++;
                can.drawText(Application.getAppContext().getString(R.string.sell_value), getRightAlignedX(Application.getAppContext().getString(R.string.sell_value), labelPaint), y * LINE_HEIGHT, labelPaint);
                can.drawText(FormatUtils.toPersianDigits(String.valueOf(FormatUtils.formatNumber(factorProduct.getUnitPrice()))) + " " + factorProduct.getUnit().getName(), TEXT_MARGIN, y * LINE_HEIGHT, labelPaint);

                y++;
                can.drawLine(0, y * LINE_HEIGHT - 18, 400, y * LINE_HEIGHT - 18 + 2, dividerPaint);
            }


            // The total row uses amountPaint like the product names. It is followed by a closing
            // divider 1.1 rows further down.
            y += 0.2;
            can.drawText(Application.getAppContext().getString(R.string.total_factor_amount), getRightAlignedX(Application.getAppContext().getString(R.string.total_factor_amount), amountPaint), y * LINE_HEIGHT, amountPaint);
            can.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(String.valueOf(factor.getTotalPrice()))) + " " + Application.getAppContext().getString(R.string.rial), TEXT_MARGIN, y * LINE_HEIGHT, amountPaint);

            y++;
            y += 0.1;
            can.drawLine(0, y * LINE_HEIGHT - 18, 400, y * LINE_HEIGHT - 18 + 2, dividerPaint);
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

            can.drawText(message, centerX(message, labelPaint), y * LINE_HEIGHT - 20, labelPaint);
            y++;
        }

        // Half a row of bottom padding is added before cropping.
        y += 0.5;

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (y * LINE_HEIGHT));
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
            public void onError(int code, String message) {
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

        final Bitmap page = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);

        can.drawText(Application.getAppContext().getString(R.string.ic_cart_inject_successfully),
                centerX(Application.getAppContext().getString(R.string.ic_cart_inject_successfully),
                        dividerPaint), LINE_HEIGHT * 2F, dividerPaint);

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (LINE_HEIGHT * 4F));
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
            public void onError(int code, String message) {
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

        final Bitmap page = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        final Canvas can = new Canvas(page);

        can.drawText(message, centerX(message, dividerPaint), LINE_HEIGHT * 2F, dividerPaint);

        final Bitmap tmp = Bitmap.createBitmap(page, 0, 0, page.getWidth(), (int) (LINE_HEIGHT * 4F));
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
            public void onError(int code, String message) {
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
        background = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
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
        if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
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
        canvas.drawText(CardUtils.maskCardNumber(transaction.getCardNumber()) + " - " + DateFormatter.formatDate(transaction.getTransactionDate()), baseX, startY, valuePaint);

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
        if (transactionType == TypeFaceActivity.ACTIVITY_QABZ) {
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
        if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE && chargeSerial != null && chargeCode != null && isResident) {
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
        if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE && phoneNumber != null && isResident && operator != -1) {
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

        if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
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
                case TypeFaceActivity.ACTIVITY_KHARID:
                case TypeFaceActivity.ACTIVITY_KALABARG_KHARID:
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
                case TypeFaceActivity.ACTIVITY_MANDE:
                    Amounts amounts = SipaMessageBuilder.parseAmounts(transaction.getTlvData());
                    canvas.drawText(
                            CardUtils.getResponseMessage(transaction.getResponseCode()),
                            centerX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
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
                case TypeFaceActivity.ACTIVITY_QABZ:
                case TypeFaceActivity.ACTIVITY_CHARGE:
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
        // The bitmap is added before print starts the job, so the job already contains the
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
        printer.print(new PrintCallback() {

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
                if (printerState != PRINTER_STATE_READY)
                    PersistenceFlags.setShaparakPrintEnabled(true);

                if (printerState == PRINTER_STATE_PAPER_NOT_EXIST)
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
                                        int operator_id,final boolean isResendPrint,Integer authType,IntCallback listener) {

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
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas myCanvas = new Canvas(bitmap);

        // ── Shop name (right) ──────────────────────────────────────────────────
        float currentLine = 1.0f;
        // Baselines are 23 pixels per row: row 1.0 gives y = 23 and row 2.0 gives y = 46. The shop
        // name and shop phone share this baseline, one at each side.
        float y = LINE_HEIGHT * currentLine;
        myCanvas.drawText(AppPreferences.getInstance().getStoryName(-1),
                getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint), y, labelPaint);

        // ── Shop phone (left) ──────────────────────────────────────────────────
        String shopPhone = FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1));
        myCanvas.drawText(shopPhone, 0, y, labelPaint);

        // ── Menu title ──────────────────────────────────────────
        currentLine += 1f;
        y = LINE_HEIGHT * currentLine;
        // Type 1002 shows the menu title alone; every other type appends "/" and the residence
        // status text from PosChecks.
        if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
            myCanvas.drawText(PosChecks.getMenuTitle(transactionType, phone_number),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, phone_number), labelPaint), y, labelPaint);
        } else {
        myCanvas.drawText(PosChecks.getMenuTitle(transactionType, phone_number) + "/" +
                                PosChecks.getResidenceStatus(residenceStatus),
                        getRightAlignedX(PosChecks.getMenuTitle(transactionType, phone_number) + "/" +
                                PosChecks.getResidenceStatus(residenceStatus), labelPaint), y, labelPaint);
        }
        // Date and time share the title row on the value side, joined with " - ".
        myCanvas.drawText(DateFormatter.formatDate(transaction.getDate()) + " - " + FormatUtils.formatTime(transaction.getTime()), 0, y, valuePaint);

        // ── Terminal / reference ───────────────────────────────────────────────
        currentLine += 0.7;
        // From row 2.0 this baseline is 23 × 2.7 = 62.1. The += with a double literal compiles
        // because compound assignment narrows the result back to float.
        y = LINE_HEIGHT * currentLine;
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
        y = LINE_HEIGHT * currentLine;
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
                    getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint), LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(transaction.getFamilyName()), 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
        }
        if (transaction.getQadirBillId() != null) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir),
                    getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint), LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(transaction.getQadirBillId()), 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
        }
        if (transaction.getFundTrackingNumber() != null) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh),
                    getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint), LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(transaction.getFundTrackingNumber()), 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
        }
        if (kalabarg_code != null && !kalabarg_code.isEmpty()) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.kala_barg_code),
                    getRightAlignedX(Application.getAppContext().getString(R.string.kala_barg_code), labelPaint), LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(kalabarg_code), 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // ── Bill / payment IDs ────────────────────────────────────────────────
        if (transactionType == TypeFaceActivity.ACTIVITY_QABZ) {
            // For type 1004 the bill id and payment id are printed without any null or empty
            // check, each on its own row.
            myCanvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(billId), 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(paymentId), 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // Charge serial and code print only for type 1003 when residenceStatus is true and both
        // values are non-null.
        if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE && chargeSerial != null
                && chargeCode != null && residenceStatus) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.charge_serial) + ":",
                    getRightAlignedX(Application.getAppContext().getString(R.string.charge_serial) + ":", labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(chargeSerial), 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
            // The result of getOperatorName is tested with isEmpty, so it must be non-null; a
            // non-empty name is inserted between the charge-code label and the colon.
            String operatorName = PosChecks.getOperatorName(operator_id);

            if (!operatorName.isEmpty()) {
                myCanvas.drawText(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + " " + operatorName + ":", labelPaint),
                        LINE_HEIGHT * currentLine, labelPaint);
            } else {
                myCanvas.drawText(Application.getAppContext().getString(R.string.charge_code) + ":",
                        getRightAlignedX(Application.getAppContext().getString(R.string.charge_code) + ":", labelPaint),
                        LINE_HEIGHT * currentLine, labelPaint);
            }

            myCanvas.drawText(FormatUtils.toPersianDigits(chargeCode), 0, LINE_HEIGHT * currentLine, valuePaint);
            // The extra 0.2 after the code row gives 0.9 in total, leaving a little more space
            // before the next row.
            currentLine += 0.7;
            currentLine += 0.2;
        }

        // The phone/operator row needs type 1003, residenceStatus true, a non-null phone number
        // and an operator_id other than -1. It advances 1.2 rows, for example from 5.0 to 6.2,
        // wider than the usual 0.7.
        if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE && phone_number != null
                && residenceStatus && operator_id != -1) {
            String operatorName = PosChecks.getOperatorName(operator_id);
            myCanvas.drawText(
                    Application.getAppContext().getString(R.string.phone_number) + "/" +
                            Application.getAppContext().getString(R.string.operator),
                    getRightAlignedX(
                            Application.getAppContext().getString(R.string.phone_number) + "/" +
                                    Application.getAppContext().getString(R.string.operator), labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(phone_number) + "/" + operatorName,
                    0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 1f;
            currentLine += 0.2;
        }

        // ── Bill number ────────────────────────────────────────────────────────
        if (bill_no != null && !TextUtils.isEmpty(bill_no)) {
            myCanvas.drawText(Application.getAppContext().getString(R.string.bill_no),
                    getRightAlignedX(Application.getAppContext().getString(R.string.bill_no), labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(FormatUtils.toPersianDigits(bill_no),
                    0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // ── Karmozd (commission) ───────────────────────────────────────────────
        if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
            // Type 1002 gets a karmozd row whose amount is the fixed string "1800", run through
            // formatAmount and toPersianDigits rather than read from the transaction.
            myCanvas.drawText(Application.getAppContext().getString(R.string.karmozd),
                    getRightAlignedX(Application.getAppContext().getString(R.string.karmozd), labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            String karmozd = FormatUtils.toPersianDigits(
                    FormatUtils.formatAmount("1800") + " " +
                            Application.getAppContext().getString(R.string.rial));
            myCanvas.drawText(karmozd, 0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;
        }

        // ── Success-only section ───────────────────────────────────────────────
        if (isSuccess) {
            // The success-only rows (application name, tools type, connection type and
            // authorization) print fixed resource strings on the value side. Only the
            // authorization text depends on an argument, authType.
            myCanvas.drawText(Application.getAppContext().getString(R.string.application_name),
                    getRightAlignedX(Application.getAppContext().getString(R.string.application_name), labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(Application.getAppContext().getString(R.string.debit_card),
                    0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.tools_type),
                    getRightAlignedX(Application.getAppContext().getString(R.string.tools_type), labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(Application.getAppContext().getString(R.string.mobile),
                    0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.connection_type),
                    getRightAlignedX(Application.getAppContext().getString(R.string.connection_type), labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            myCanvas.drawText(Application.getAppContext().getString(R.string.NFC),
                    0, LINE_HEIGHT * currentLine, valuePaint);
            currentLine += 0.7;

            myCanvas.drawText(Application.getAppContext().getString(R.string.authorization),
                    getRightAlignedX(Application.getAppContext().getString(R.string.authorization), labelPaint),
                    LINE_HEIGHT * currentLine, labelPaint);
            String authText = Application.getAppContext().getString(R.string.without_pass);
            // Only authType 2 selects with_pass; any other value prints without_pass.
            if(authType == 2)
                authText = Application.getAppContext().getString(R.string.with_pass);
            myCanvas.drawText(authText, 0, LINE_HEIGHT * currentLine, valuePaint);
            // After the authorization row the counter moves 1.3 rows, and the divider sits 18
            // pixels above that baseline. For example, authorization at row 6.0 moves to 7.3,
            // giving dividerY = 167.9 − 18 = 149.9. After the 0.2 below, the amount row's baseline
            // is 23 × 7.5 = 172.5.
            currentLine += 1f;
            currentLine += 0.3;

            // Divider
            float dividerY = LINE_HEIGHT * currentLine - 18;
            // The line runs from x = 0 to 400, past the 384-pixel bitmap, so the canvas clips it;
            // the 2-pixel rise gives it a slight slope.
            myCanvas.drawLine(0, dividerY, 400, dividerY + 2, dividerPaint);
            currentLine += 0.2;

            // Amount section — varies by transaction type
            if (transactionType == TypeFaceActivity.ACTIVITY_KHARID ||
                    transactionType == TypeFaceActivity.ACTIVITY_KALABARG_KHARID) {
                // Types 1001 and 1013 print the response message for the response code beside the
                // amount. The amount is concatenated into a string as returned, with no numeric
                // parsing.
                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        LINE_HEIGHT * currentLine, amountPaint);
                myCanvas.drawText(
                        FormatUtils.toPersianDigits(FormatUtils.formatAmount(transaction.getAmount() + "")) +
                                " " + Application.getAppContext().getString(R.string.rial),
                        0, LINE_HEIGHT * currentLine, amountPaint);

            } else if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
                // For type 1002, SipaMessageBuilder.parseTlvPairs turns the balance data into an
                // Amounts object. Its real and removable balances fill two rows below the centred
                // response message.
                Amounts amounts = SipaMessageBuilder.parseTlvPairs(transaction.getBalanceData());

                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        centerX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        LINE_HEIGHT * currentLine, amountPaint);
                currentLine += 1f;
                // This divider sits 12 pixels above the following baseline rather than 18, closer
                // to the balance rows.
                float balanceDividerY = LINE_HEIGHT * currentLine - 12;
                myCanvas.drawLine(0, balanceDividerY, 400, balanceDividerY + 2, dividerPaint);

                // The real balance sits half a row below the divider, and the removable balance
                // 1.5 rows below that. Labels use accentPaint while values use amountPaint.
                currentLine += 0.5f;
                myCanvas.drawText(Application.getAppContext().getString(R.string.real_balance),
                        getRightAlignedX(Application.getAppContext().getString(R.string.real_balance), accentPaint),
                        LINE_HEIGHT * currentLine, accentPaint);
                String kAmountR = FormatUtils.toPersianDigits(FormatUtils.formatAmount(amounts.getAmount() + ""))
                        + " " + Application.getAppContext().getString(R.string.rial);
                myCanvas.drawText(kAmountR, 0, LINE_HEIGHT * currentLine, amountPaint);

                currentLine += 1f;
                currentLine += 0.5f;
                myCanvas.drawText(Application.getAppContext().getString(R.string.removable_balance),
                        getRightAlignedX(Application.getAppContext().getString(R.string.removable_balance), accentPaint),
                        LINE_HEIGHT * currentLine, accentPaint);

                String kAmount = FormatUtils.toPersianDigits(FormatUtils.formatAmount( amounts.getBalance() + ""))
                        + " " + Application.getAppContext().getString(R.string.rial);
                myCanvas.drawText(kAmount, 0, LINE_HEIGHT * currentLine, amountPaint);

            } else if (transactionType == TypeFaceActivity.ACTIVITY_QABZ) {
                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        LINE_HEIGHT * currentLine, amountPaint);
                // Types 1004 and 1003 parse the amount with Long.parseLong first, so it must be a
                // decimal string within long range or NumberFormatException is thrown. Parsing
                // drops leading zeros, for example "0050000" becomes "50000" before formatAmount.
                myCanvas.drawText(
                        FormatUtils.toPersianDigits(FormatUtils.formatAmount(
                                Long.parseLong(transaction.getAmount()) + "")) +
                                " " + Application.getAppContext().getString(R.string.rial),
                        0, LINE_HEIGHT * currentLine, amountPaint);

            } else if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE) {
                myCanvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                        getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                        LINE_HEIGHT * currentLine, amountPaint);
                myCanvas.drawText(
                        FormatUtils.toPersianDigits(FormatUtils.formatAmount(
                                Long.parseLong(transaction.getAmount()) + "")) +
                                " " + Application.getAppContext().getString(R.string.rial),
                        0, LINE_HEIGHT * currentLine, amountPaint);
            }

            // Any other type reaching this success branch draws no amount row, yet the counter
            // still advances 1.1 rows and the closing divider is still drawn.
            currentLine += 1f;
            currentLine += 0.1;
            // Closing divider
            float closingDividerY = LINE_HEIGHT * currentLine - 18;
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
        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (LINE_HEIGHT * count) - padding);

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
                if (status != PRINTER_STATE_READY) PersistenceFlags.setShaparakPrintEnabled(true);
                if (status == PRINTER_STATE_PAPER_NOT_EXIST) {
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
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas myCanvas = new Canvas(bitmap);

        float y = LINE_HEIGHT * 1f;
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
        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (LINE_HEIGHT * count));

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
                if (status != PRINTER_STATE_READY) PersistenceFlags.setShaparakPrintEnabled(true);
                if (status == PRINTER_STATE_PAPER_NOT_EXIST) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();
                if (cropped != null) cropped.recycle();
                stopPrinter();
            }
        });
    }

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
        final int height = PAPER_HEIGHT;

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

        canvas.drawText(desc, centerX(desc, dividerPaint), y * LINE_HEIGHT, dividerPaint);


        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.shop_phone) + ": ";
        canvas.drawText(desc, getRightAlignedX(desc, valuePaint), y * LINE_HEIGHT, valuePaint);

        desc = "-";
        if (AppPreferences.getInstance().getStoryPhone(-1)!= null) {
            desc = AppPreferences.getInstance().getStoryPhone(-1);
        }
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * LINE_HEIGHT, labelPaint);
        y += LINE_SPACING;
        // If locname is null, string concatenation prints the word "null" here.
        desc = locname + " / " + Application.getAppContext().getString(R.string.resid_pazirande);
        canvas.drawText(desc, centerX(desc, dividerPaint), y * LINE_HEIGHT, dividerPaint);

        // the divider sits 0.3 of a row below the header rows
        y += 0.3f;
        // With y = 3.3, the line is drawn at about 75.9 px. It runs to x = 400, past the 384 px
        // canvas, so the canvas clips it at the edge.
        canvas.drawLine(0, y * LINE_HEIGHT, 400, y * LINE_HEIGHT + 1, dividerPaint);

        // y becomes 4.3, so every row after the divider keeps the extra 0.3 offset.
        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.terminal_number) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
        desc = "-";
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            desc = AppPreferences.getInstance().getTerminalId(-1);
        }
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);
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
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
            desc = terminalNo + "/" + refNo;
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);
        } else {
            desc = Application.getAppContext().getString(R.string.terminal);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
            desc = terminalNo;
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);
        }


        y += LINE_SPACING;
        // The optional family name, bill id and tracking rows each advance y only when present, so
        // the rows below them move up when they are absent.
        if (transaction.getFamilyName() != null) {
            desc = Application.getAppContext().getString(R.string.family_name_qadir);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
            desc = transaction.getFamilyName();
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);

            y += LINE_SPACING;
        }

        if (transaction.getBillId() != null) {
            desc = Application.getAppContext().getString(R.string.shenase_qabz_qadir);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
            desc = transaction.getBillId();
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);

            y += LINE_SPACING;
        }

        if (transaction.getTrackingNumber() != null) {
            desc = Application.getAppContext().getString(R.string.peygiri_sandogh);
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
            desc = transaction.getTrackingNumber();
            desc = FormatUtils.toPersianDigits(desc);
            canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);

            y += LINE_SPACING;
        }
        desc = Application.getAppContext().getString(R.string.transaction_date) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);

        // The date and time are not converted to Persian digits.
        String transactionDateTime = DateFormatter.formatDate(transaction.getDate()) + " - " + FormatUtils.formatTime(transaction.getTime());

        canvas.drawText(transactionDateTime, 0, y * LINE_HEIGHT, labelPaint);

        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.set_request_successfully);
        canvas.drawText(desc, centerX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);

        // The crop height keeps one spare row below the last baseline. With no optional rows, y
        // ends at 7.3, so the height is (int)(8.3 * 23) = 190 px.
        Bitmap finalBitmap = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), (int) ((y + 1.0F) * LINE_HEIGHT));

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
                if (pstate != PRINTER_STATE_READY)
                    PersistenceFlags.setShaparakPrintEnabled(true);
                if (pstate == PRINTER_STATE_PAPER_NOT_EXIST)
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
        final int height = PAPER_HEIGHT;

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

        canvas.drawText(desc, centerX(desc, dividerPaint), y * LINE_HEIGHT, dividerPaint);


        y += LINE_SPACING;
        desc = Application.getAppContext().getString(R.string.shop_phone) + "/" + Application.getAppContext().getString(R.string.postal_code);
        canvas.drawText(desc, getRightAlignedX(desc, valuePaint), y * LINE_HEIGHT, valuePaint);

        // The values follow the label's order, postal code then phone, each converted to Persian
        // digits.
        desc = FormatUtils.toPersianDigits(AppPreferences.getInstance().getPostalCode(-1)) + "/" + FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1));
        canvas.drawText(desc, 0, y * LINE_HEIGHT, labelPaint);
        // the divider sits 0.3 of a row below the header rows
        y += 1.3f;
        canvas.drawLine(0, y*LINE_HEIGHT, 400, y*LINE_HEIGHT+1, dividerPaint);

        y = y + LINE_SPACING;
        // The title joins the transaction type for the process code with the residence status from
        // isResid.
        desc = CardUtils.getTransactionTitle(transaction.getProcessCode()) + " / " + PosChecks.getResidenceStatus(isResid);
        canvas.drawText(desc, centerX(desc, dividerPaint), y * LINE_HEIGHT, dividerPaint);
        y += LINE_SPACING;

        desc = Application.getAppContext().getString(R.string.terminal_number) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
        desc = AppPreferences.getInstance().getTerminalId(-1);
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);
        y += LINE_SPACING;
        String cardNo = transaction.getCardNumber();
        // The bank lookup takes the first six characters, so a card number shorter than six
        // characters would throw here. Empty or null numbers skip the row entirely.
        if (cardNo != null && !cardNo.isEmpty()) {
            desc = CardUtils.getBankName(cardNo.substring(0,6));
            // The label is moved 10 px left of its computed position.
            canvas.drawText(desc, getRightAlignedX(desc, labelPaint)-10, y * LINE_HEIGHT, labelPaint);
            desc = CardUtils.maskCardNumber(cardNo);
            canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);
            y += 1f;
        }

        desc = Application.getAppContext().getString(R.string.peygiri_num) + ":";
        canvas.drawText(desc, getRightAlignedX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);
        desc = transaction.getTraceNumber();
        desc = FormatUtils.toPersianDigits(desc);
        canvas.drawText(desc, 0, y * LINE_HEIGHT, valuePaint);
        y += LINE_SPACING;

        desc = Application.getAppContext().getString(R.string.transaction_date) + ":";
        // The x position is computed from the label without its colon and then moved 10 px left.
        canvas.drawText(desc, getRightAlignedX(Application.getAppContext().getString(R.string.transaction_date), labelPaint)-10, y * LINE_HEIGHT, labelPaint);

        // This slip formats the stored record's date the way printRequest formats the reply's.
        String transactionDateTime = DateFormatter.formatDate(transaction.getDate()) + " - " + FormatUtils.formatTime(transaction.getTime());

        canvas.drawText(transactionDateTime, 0, y * LINE_HEIGHT, labelPaint);

        y += LINE_SPACING;

        //انجام نشد
        String red = "در صورت کسر وجه از حساب شما،مبلغ";

        canvas.drawText(red, centerX(red, labelPaint), y * LINE_HEIGHT, labelPaint);

        y += LINE_SPACING;
        red = "مذکور طی 72 ساعت به حساب شما";

        canvas.drawText(red, centerX(red, labelPaint), y * LINE_HEIGHT, labelPaint);
        y += LINE_SPACING;
        red = "واریز خواهدشد. در غیر اینصورت جهت";

        canvas.drawText(red, centerX(red, labelPaint), y * LINE_HEIGHT, labelPaint);
        y += LINE_SPACING;
        red = "پیگیری با شماره تلفن ۱۲۳۴۵-۰۰۰ ";

        // This row is centered by the width of a longer string that includes the next row's first
        // word, so it sits further left than its own width would place it.
        canvas.drawText(red, centerX("پیگیری با شماره تلفن ۱۲۳۴۵-۰۰۰ تماس", labelPaint), y * LINE_HEIGHT, labelPaint);
        y += LINE_SPACING;
        red = "تماس حاصل فرمایید";

        canvas.drawText(red, centerX(red, labelPaint), y * LINE_HEIGHT, labelPaint);


        y += LINE_SPACING;
        // The closing row joins the result text for false with the invalid-transaction message.
        desc = PosChecks.getTransactionResult(false) + " / " + Application.getAppContext().getString(R.string.invalid_transaction);
        canvas.drawText(desc, centerX(desc, labelPaint), y * LINE_HEIGHT, labelPaint);

        // The crop keeps one spare row below the last baseline, the same rule as printRequest.
        final Bitmap finalBitmap = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), (int) ((y + 1.0F) * LINE_HEIGHT));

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
                if (getPrintState() != PRINTER_STATE_READY)
                    PersistenceFlags.setShaparakPrintEnabled(true);

                if (pstate == PRINTER_STATE_PAPER_NOT_EXIST)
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
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // Text baselines sit at y * 23, so y = 1 puts the first baseline 23 pixels down.
        float y = 1f;

        // Header section
        if (invoice.title != null && !invoice.title.isEmpty()){
            // The title uses a fixed baseline of 23 whatever y is, but y still advances, so
            // everything below moves one row down when a title exists.
            canvas.drawText(invoice.title, centerX(invoice.title, titlePaint), LINE_HEIGHT, titlePaint);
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
            canvas.drawText(invoiceCustomerName, getRightAlignedX(Application.getAppContext().getString(R.string.customer_name) + ":", labelPaint), y * LINE_HEIGHT, labelPaint);
            canvas.drawText(invoice.customerName, 0, y * LINE_HEIGHT, labelPaint);
            y++;
        }

        if (invoice.phoneNumber != null && !invoice.phoneNumber.isEmpty()) {
            String phoneNumberText = Application.getAppContext().getString(R.string.phone) + ":";
            canvas.drawText(phoneNumberText, getRightAlignedX(Application.getAppContext().getString(R.string.phone) + ":", labelPaint), y * LINE_HEIGHT, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(invoice.phoneNumber), 0, y * LINE_HEIGHT, labelPaint);
            y++;
        }

        if (invoice.waiterName != null && !invoice.waiterName.isEmpty()) {
            String waiterNameText = Application.getAppContext().getString(R.string.host_name) + ":";
            canvas.drawText(waiterNameText, getRightAlignedX(Application.getAppContext().getString(R.string.host_name) + ":", labelPaint), y * LINE_HEIGHT, labelPaint);
            canvas.drawText(invoice.waiterName, 0, y * LINE_HEIGHT, labelPaint);
            y++;
        }

        if (invoice.visitorName != null && !invoice.visitorName.isEmpty()) {
            String visitorNameText = Application.getAppContext().getString(R.string.visitor_name) + ":";
            canvas.drawText(visitorNameText, getRightAlignedX(Application.getAppContext().getString(R.string.visitor_name) + ":", labelPaint), y * LINE_HEIGHT, labelPaint);
            canvas.drawText(invoice.visitorName, 0, y * LINE_HEIGHT, labelPaint);
            y++;
        }

        if (invoice.customerDocId != null && !invoice.customerDocId.isEmpty()) {
            String customerDocIdText = Application.getAppContext().getString(R.string.customer_doc_id) + ":";
            canvas.drawText(customerDocIdText, getRightAlignedX(Application.getAppContext().getString(R.string.customer_doc_id) + ":", labelPaint), y * LINE_HEIGHT, labelPaint);
            canvas.drawText(invoice.customerDocId, 0, y * LINE_HEIGHT, labelPaint);
            y++;
        }

        // Table and guest count share row y; neither branch moves y itself, the combined check
        // afterwards adds 1.5 rows if either printed.
        if (invoice.tableName != null && !invoice.tableName.isEmpty()) {
            String tableText = Application.getAppContext().getString(R.string.table_num) + ": " + FormatUtils.toPersianDigits(invoice.tableName);
            canvas.drawText(tableText, getRightAlignedX(Application.getAppContext().getString(R.string.table_num) + ": " + invoice.tableName, labelPaint), y * LINE_HEIGHT, labelPaint);
        }

        // A guestQty of -1 or less means absent; 0 still prints.
        if (invoice.guestQty > -1) {
            String guestQtyText = Application.getAppContext().getString(R.string.tedad) + ": " + FormatUtils.toPersianDigits("" + invoice.guestQty);
            canvas.drawText(guestQtyText, 0, y * LINE_HEIGHT, valuePaint);
        }

        // Table and guest count share one row
        if ((invoice.tableName != null && !invoice.tableName.isEmpty()) || invoice.guestQty > -1) y += 1.5f;

        // Separators start 12 pixels above baseline y * 23 and fall 2 pixels across the 400-pixel
        // span, so y = 12 draws from (0, 264) to (400, 266).
        canvas.drawLine(0, y * LINE_HEIGHT - 12, 400, y * LINE_HEIGHT - 12 + 2, centerPaint);

        // The half row after a separator puts the next baseline at y * 23 + 11.5, which is 23.5
        // pixels below the line.
        y += 0.5f;

        // Product details
        // Column headers
        canvas.drawText(Application.getAppContext().getString(R.string.commodity_name), 310, y * 23, labelPaint);
        canvas.drawText(Application.getAppContext().getString(R.string.tedad), 100, y * 23, labelPaint);
        canvas.drawText(Application.getAppContext().getString(R.string.total), 0, y * 23, labelPaint);
        y++;

        canvas.drawLine(0, y * LINE_HEIGHT - 12, 400, y * LINE_HEIGHT - 12 + 2, centerPaint);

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
                canvas.drawText(invoiceItem.unit, getRightAlignedX(invoiceItem.unit, labelPaint), y * LINE_HEIGHT, labelPaint);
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
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onFinish() {
                // The caller hears 0 before the printer is stopped and the print flag cleared, then
                // printBlankSlip runs. The bitmaps are recycled only here or in onError, after the
                // queue has reported back, so they stay valid while queued.
                Logger.log(ReceiptPrinter.this, "onFinish");
                callback.onResult(0);
                stopPrinter();
                PersistenceFlags.setShaparakPrintEnabled(false);
                printBlankSlip();
                bitmap.recycle();
                if (compBitmap != null) {
                    compBitmap.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The caller receives the queue's errorCode, a nonzero getPrintState raises the
                // print flag again, and the bitmaps are recycled before stopPrinter; no blank slip
                // follows a failure.
                callback.onResult(errorCode);
                int pState = getPrintState();
                if (pState != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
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

        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                Logger.log(ReceiptPrinter.this, "onFinish");
                callback.onResult(0);
                stopPrinter();
                PersistenceFlags.setShaparakPrintEnabled(false);
                printBlankSlip();
                if (compBitmap != null) compBitmap.recycle();
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onResult(errorCode);

                int pState = getPrintState();
                if (pState != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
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
        // runs printEndSlip and CounterUtils.incrementInfoPrintCount.
        Logger.log("", "doPrintSettingInfo");

        resetPrinter();

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmpFactoryOptions.inDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;
        bmpFactoryOptions.inTargetDensity = Application.getAppContext().getResources().getDisplayMetrics().densityDpi;

        Bitmap settingDetailLogo = BitmapFactory.decodeResource(Application.getAppContext().getResources(), R.drawable.shaparak_pna, bmpFactoryOptions);

        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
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
        canvas.drawText(postalText, getRightAlignedX(postalText, labelPaint), y * 23, labelPaint);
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

        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.startPrint(new PrintCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                // The print flag is cleared first, then printEndSlip runs, the bitmaps are recycled
                // and CounterUtils.incrementInfoPrintCount is called before stopPrinter; no caller is notified.
                PersistenceFlags.setShaparakPrintEnabled(false);
                printEndSlip();
                bitmap.recycle();
                if (compBitmap != null) {
                    compBitmap.recycle();
                }
                CounterUtils.incrementInfoPrintCount();
                stopPrinter();
            }

            @Override
            public void onError(int errorCode, String message) {
                int pState = getPrintState();
                if (pState != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                // Print state 3 also records the no-paper flag in AppPreferences; any nonzero
                // state keeps the print flag raised, and the error code and message go nowhere
                // else.
                if (pState == PRINTER_STATE_PAPER_NOT_EXIST) {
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
        float linecount = LINE_HEIGHT;
        // Rows are drawn on a fixed 2000-pixel canvas and cropped later. Content must end above
        // that height, or the crop on the later createBitmap call throws.
        Bitmap captionBitmap = Bitmap.createBitmap(PAPER_WIDTH , PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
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
            public void onError(int retVal, String message) {
                // A non-zero printer state keeps the flag set. State 3 also records no paper in
                // AppPreferences.
                int printerState = getPrintState();
                if (printerState != PRINTER_STATE_READY)
                    PersistenceFlags.setShaparakPrintEnabled(true);

                if (printerState == PRINTER_STATE_PAPER_NOT_EXIST)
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
        Bitmap captionBitmap = Bitmap.createBitmap(PAPER_WIDTH , PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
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
        if (paymentType == TypeFaceActivity.ACTIVITY_MANDE) {
            String menuTitle = PosChecks.getMenuTitle(paymentType, mobileNumber);
            cnvSlides.drawText(menuTitle, getRightAlignedX(menuTitle, labelPaint), linecount * (count), labelPaint);
        } else {
            String menuTitle = PosChecks.getMenuTitle(paymentType, mobileNumber)+"/"+ PosChecks.getResidenceStatus(isResident);
            cnvSlides.drawText(menuTitle, getRightAlignedX(menuTitle, labelPaint), linecount * (count), labelPaint);
        }

        // Transaction date and time go on the same row as the menu title, at x = 0.
        cnvSlides.drawText(
                DateFormatter.formatDate(transaction.getDate()) + " - " + FormatUtils.formatTime(transaction.getTime())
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
        if (paymentType == TypeFaceActivity.ACTIVITY_QABZ) {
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
        if (paymentType == TypeFaceActivity.ACTIVITY_CHARGE && chargeSerial != null && chargeCode != null) {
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
        if (paymentType == TypeFaceActivity.ACTIVITY_CHARGE && mobileNumber != null && isResident && operator != -1) {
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
        if (paymentType == TypeFaceActivity.ACTIVITY_MANDE) {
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
            if (paymentType == TypeFaceActivity.ACTIVITY_KHARID) {
                String recipientIban = AccountRepository.getDefaultCaption(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                if (!isResident && recipientIban != null && !recipientIban.isEmpty()) {
                    String bankName = AppUtils.getBankNames().get(recipientIban);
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
            if (paymentType == TypeFaceActivity.ACTIVITY_KHARID || paymentType == TypeFaceActivity.ACTIVITY_KALABARG_KHARID) {
                cnvSlides.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint), linecount * (count), amountPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((Long.parseLong(transaction.getAmount()) + ""))) + " " + Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
            } else if (paymentType == TypeFaceActivity.ACTIVITY_MANDE) {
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
            } else if (paymentType == TypeFaceActivity.ACTIVITY_QABZ) {
                cnvSlides.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint), linecount * (count), amountPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((Long.parseLong(transaction.getAmount()) + "")))+" "+Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
            } else if (paymentType == TypeFaceActivity.ACTIVITY_CHARGE) {
                cnvSlides.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint), linecount * (count), amountPaint);
                cnvSlides.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((Long.parseLong(transaction.getAmount()) + "")))+" "+Application.getAppContext().getString(R.string.rial), 0, linecount * (count), amountPaint);
            }

            // The closing divider sits 1.1 lines below the last amount row. On SZZT devices, type
            // 1002 then moves back half a line and every other type moves forward half a line.
            count = (float) (count + 1f + 0.1);
            cnvSlides.drawLine(0, (linecount * count)-18, 400, (linecount * count)-18+2, dividerPaint);
            if(DeviceUtil.detectModel().equals(DeviceModel.SZZT)){
                if(paymentType == TypeFaceActivity.ACTIVITY_MANDE) {
                    count-=0.5;
                } else {
                    count+=0.5;
                }
            }
        }

        // Every type except 1002 gets half a line of bottom margin. This also applies when
        // isSuccess is false and the response section was skipped.
        if (paymentType != TypeFaceActivity.ACTIVITY_MANDE) {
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
            public void onError(int retVal, String message) {
                // The caller receives the printer's error code first. Printer-state handling then
                // matches the supervisor slip: a non-zero state keeps the flag set, state 3 marks
                // no paper, and then the bitmaps are recycled and the printer is stopped.
                resultCallback.onResult(retVal);
                int printerState = getPrintState();
                if (printerState != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }

                if (printerState == PRINTER_STATE_PAPER_NOT_EXIST)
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

    /**
     * Draws every row from the transaction and the passed fields, then prints. transactionType
     * selects the optional blocks, isSuccess adds the bordered amount section, and isResource
     * together with savaedPic changes the crop height. The outcome goes to listener through
     * onResult, with 0 on finish and the printer's error code on error.
     */
    public void doPrintTrToAmountNew(boolean isSuccess, boolean isResource, final Transaction transaction, final int transactionType
            , String track2data, String paymentId, String billId, String strToAccNo, String kalaBargCode, String chargeSerial, String chargeCode
            , String customerPhone, final Bitmap logo, final int providerCode, boolean savaedPic, IntCallback listener) {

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
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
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
        if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, customerPhone),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, customerPhone), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
        } else {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, customerPhone) + "/" + PosChecks.getResidenceStatus(isResource),
                    getRightAlignedX(PosChecks.getMenuTitle(transactionType, customerPhone) + "/" + PosChecks.getResidenceStatus(isResource), labelPaint),
                    LINE_HEIGHT * (lineCount + 1), labelPaint);
        }
        canvas.drawText(DateFormatter.formatDate(transaction.getDate()) + " - "
                +  FormatUtils.formatTime(transaction.getTime()), 0, LINE_HEIGHT * (lineCount + 1), valuePaint);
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
        if (transactionType == TypeFaceActivity.ACTIVITY_QABZ) {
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
        if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE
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
        if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE && customerPhone != null && isResource && providerCode != -1) {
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

        if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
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
                case TypeFaceActivity.ACTIVITY_KHARID:
                case TypeFaceActivity.ACTIVITY_KALABARG_KHARID:
                    canvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                            getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(realAmount + "")) + " " + Application.getAppContext().getString(R.string.rial), 0,
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    break;


                case TypeFaceActivity.ACTIVITY_QABZ:
                    canvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                            getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    // Long.parseLong normalises the amount before formatting: "000500" becomes
                    // "500". Non-numeric text throws NumberFormatException.
                    canvas.drawText(
                            FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmount()) + "")) + " "
                                    + Application.getAppContext().getString(R.string.rial), 0,
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    break;

                case TypeFaceActivity.ACTIVITY_CHARGE:
                    canvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                            getRightAlignedX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0,
                            LINE_HEIGHT * (lineCount + 1), amountPaint);
                    break;

                case TypeFaceActivity.ACTIVITY_MANDE:

                    // Type 1002 prints no amount. Instead it shows a centred caption, a rule, and
                    // then the real and removable balances parsed from the additional amounts.
                    Amounts balances = SipaMessageBuilder.parseAmounts(transaction.getAdditionalAmounts());

                    canvas.drawText(CardUtils.getResponseMessage(transaction.getResponseCode()),
                            centerX(CardUtils.getResponseMessage(transaction.getResponseCode()), amountPaint),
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

                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + balances.getAmount()))
                                    + " " + Application.getAppContext().getString(R.string.rial),
                            0, LINE_HEIGHT * (lineCount + 1), amountPaint);

                    // The 1.5 row step puts a blank half row between the two balance rows.
                    lineCount += (float) 1.5;

                    canvas.drawText(Application.getAppContext().getString(R.string.removable_balance),
                            getRightAlignedX(Application.getAppContext().getString(R.string.removable_balance), accentPaint),
                            LINE_HEIGHT * (lineCount + 1), accentPaint);

                    canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(balances.getBalance() + ""))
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
                if (state != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (state == PRINTER_STATE_PAPER_NOT_EXIST) {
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
        final Bitmap canvasBitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        canvasBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(canvasBitmap);
        // Row position in units of 23px; each row advances by 0.7 of a unit
        float currentY = 1.0F;
        // Store name goes at the right and store phone at the left on the first baseline, y =
        // 1.0*23 = 23px.
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1), getRightAlignedX(AppPreferences.getInstance().getStoryName(-1), labelPaint), currentY * LINE_HEIGHT, labelPaint);
        canvas.drawText( FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)),0, currentY * LINE_HEIGHT, labelPaint);
        // Each row adds 0.7 units (about 16px). Tracing the three header rows: 1.0 → 1.7 → 2.4 →
        // 3.1, with baselines at 23, 39.1 and 55.2px.
        currentY += 0.7;
        if(cardTransactionType == TypeFaceActivity.ACTIVITY_MANDE) {
            canvas.drawText(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber()), getRightAlignedX(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber()), labelPaint), currentY * LINE_HEIGHT, labelPaint);
        } else {
            canvas.drawText(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber())+ "/" +   PosChecks.getResidenceStatus(true), getRightAlignedX(PosChecks.getMenuTitle(cardTransactionType, record.getPhoneNumber())+ "/" +  PosChecks.getResidenceStatus(true), labelPaint), currentY * LINE_HEIGHT, labelPaint);
        }
        canvas.drawText( DateFormatter.formatDate(record.getDate()) + " - " + FormatUtils.formatTime(record.getTime()),0, currentY * LINE_HEIGHT, labelPaint);
        currentY += 0.7;
        String terminal = AppPreferences.getInstance().getTerminalId(-1);
        // An unset terminal id prints as "-", so the value column is never blank.
        if (terminal == null || terminal.isEmpty()) terminal = "-";
        String reference = record.getReferenceNumber();
        if (reference != null && !reference.isEmpty()) {
            canvas.drawText(Application.getAppContext().getString(R.string.refrence)+ "/" + Application.getAppContext().getString(R.string.terminal), getRightAlignedX(Application.getAppContext().getString(R.string.refrence)+ "/" + Application.getAppContext().getString(R.string.terminal), labelPaint), currentY * LINE_HEIGHT, labelPaint);
            // With a reference number, the value becomes "terminal/reference" under a combined
            // two-part label. Without one, only the terminal is printed, under the terminal label
            // alone.
            terminal += "/" + reference;
        } else
            canvas.drawText(Application.getAppContext().getString(R.string.terminal), getRightAlignedX(Application.getAppContext().getString(R.string.terminal), labelPaint), currentY * LINE_HEIGHT, labelPaint);
        canvas.drawText( FormatUtils.toPersianDigits(terminal),0, currentY * LINE_HEIGHT, valuePaint);
        currentY += 0.7;
        String pan = record.getCardNumber();

        if (pan != null && !pan.isEmpty()) {
            // The first six digits of the card number choose the bank name on the left. The number
            // itself is printed masked, never in full.
            String prefix = pan.substring(0, 6);
            canvas.drawText(CardUtils.getBankName(prefix), getRightAlignedX(CardUtils.getBankName(prefix), labelPaint), currentY * LINE_HEIGHT, labelPaint);

            canvas.drawText(CardUtils.maskCardNumber(pan),0, currentY * LINE_HEIGHT, valuePaint);
            currentY += 0.7;
        }
        // These three rows are skipped only for null. An empty string still uses up a 0.7 row.
        if (record.getFamilyName() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.family_name_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.family_name_qadir), labelPaint), currentY * LINE_HEIGHT, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getFamilyName()),0, currentY * LINE_HEIGHT, valuePaint);
            currentY += 0.7;
        }
        if (record.getQadirBillId() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.shenase_qabz_qadir), getRightAlignedX(Application.getAppContext().getString(R.string.shenase_qabz_qadir), labelPaint), currentY * LINE_HEIGHT, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getQadirBillId()),0, currentY * LINE_HEIGHT, valuePaint);
            currentY += 0.7;
        }
        if (record.getFundTrackingId() != null) {
            canvas.drawText(Application.getAppContext().getString(R.string.peygiri_sandogh), getRightAlignedX(Application.getAppContext().getString(R.string.peygiri_sandogh), labelPaint), currentY * LINE_HEIGHT, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getFundTrackingId()),0, currentY * LINE_HEIGHT, valuePaint);
            currentY += 0.7;
        }
        // Type 1004 always prints both bill id and payment id rows, whatever their values.
        if (cardTransactionType == TypeFaceActivity.ACTIVITY_QABZ) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":",     getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint), currentY * LINE_HEIGHT, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getBillId()),0, currentY * LINE_HEIGHT, valuePaint);
            currentY += 0.7;

            canvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":",     getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint), currentY * LINE_HEIGHT, labelPaint);

            canvas.drawText( FormatUtils.toPersianDigits(record.getPaymentId()),0, currentY * LINE_HEIGHT, valuePaint);
            currentY += 0.7;
        }


        if (cardTransactionType == TypeFaceActivity.ACTIVITY_CHARGE) {
            if (record.getChargeSerial() != null && record.getChargeCode() != null) {
                // The extra 0.7 advance before the serial leaves a blank gap of about 16px above
                // the charge rows.
                currentY += 0.7;
                canvas.drawText(Application.getAppContext().getString(R.string.charge_serial) + ":",     getRightAlignedX(Application.getAppContext().getString(R.string.charge_serial) + ":", labelPaint), currentY * LINE_HEIGHT, labelPaint);

                canvas.drawText( FormatUtils.toPersianDigits(record.getChargeSerial()),0, currentY * LINE_HEIGHT, valuePaint);
                currentY += 0.7;

                String operatorName = PosChecks.getOperatorName(operatorIndex);
                if (!operatorName.isEmpty()) {
                    canvas.drawText(Application.getAppContext().getString(R.string.charge_code)  + " " + operatorName + ":",    getRightAlignedX(Application.getAppContext().getString(R.string.charge_code)+ " " + operatorName + ":", labelPaint), currentY * LINE_HEIGHT, labelPaint);
                } else {
                    canvas.drawText(Application.getAppContext().getString(R.string.charge_code) + ":",    getRightAlignedX(Application.getAppContext().getString(R.string.charge_code)+ ":", labelPaint), currentY * LINE_HEIGHT, labelPaint);
                }
                canvas.drawText( FormatUtils.toPersianDigits(record.getChargeCode()),0, currentY * LINE_HEIGHT, valuePaint);
                currentY += 0.7;
            }
        }
        if (cardTransactionType == TypeFaceActivity.ACTIVITY_CHARGE) {
            // The phone/operator row needs both a phone number and an operatorIndex other than -1,
            // separately from the charge block above.
            if (record.getPhoneNumber() != null && operatorIndex != -1) {
                String operatorName = PosChecks.getOperatorName(operatorIndex);
                canvas.drawText(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator),     getRightAlignedX(Application.getAppContext().getString(R.string.phone_number) + "/" + Application.getAppContext().getString(R.string.operator), labelPaint), currentY * LINE_HEIGHT, labelPaint);

                canvas.drawText( FormatUtils.toPersianDigits(record.getPhoneNumber()) + "/" + operatorName,0, currentY * LINE_HEIGHT, valuePaint);
                currentY += 0.7;
            }
        }
        // TextUtils.isEmpty already treats null as empty, so the row appears only for a non-empty
        // bill number.
        if( record.getBillNumber() != null && !TextUtils.isEmpty(record.getBillNumber())){
            canvas.drawText(Application.getAppContext().getString(R.string.bill_no) + ":",getRightAlignedX(Application.getAppContext().getString(R.string.bill_no) + ":", labelPaint), currentY * LINE_HEIGHT, labelPaint);
            canvas.drawText( FormatUtils.toPersianDigits(record.getBillNumber()),0, currentY * LINE_HEIGHT, valuePaint);
            currentY += 0.7;
        }

        if(isSuccess){
            // The line runs from x=0 to 400 with a 2px downward slope. The canvas clips everything
            // past 384px, so it spans the full paper width, drawn 18px above the current baseline.
            canvas.drawLine(0, currentY * LINE_HEIGHT - 18, 400, currentY * LINE_HEIGHT - 18 + 2, amountPaint);
            currentY += 0.2;
            canvas.drawText(CardUtils.getResponseMessage(record.getResponseCode()), getRightAlignedX(CardUtils.getResponseMessage(record.getResponseCode()), amountPaint), currentY * LINE_HEIGHT, amountPaint);
            // Types outside 1001, 1013, 1002, 1004 and 1003 print the response message with no
            // amount.
            switch (cardTransactionType) {
                case TypeFaceActivity.ACTIVITY_KHARID:
                case TypeFaceActivity.ACTIVITY_KALABARG_KHARID:
                    // Parsing and re-stringifying removes leading zeros before grouping, for
                    // example "000150000" → 150000 → "150000", then the value is formatted, turned
                    // into Persian digits and followed by the rial label.
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * LINE_HEIGHT, amountPaint);
                    break;
                case TypeFaceActivity.ACTIVITY_MANDE:
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * LINE_HEIGHT, amountPaint);
                    break;
                case TypeFaceActivity.ACTIVITY_QABZ:
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * LINE_HEIGHT, amountPaint);
                    break;
                case TypeFaceActivity.ACTIVITY_CHARGE:
                    canvas.drawText( FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(record.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial),0, currentY * LINE_HEIGHT, amountPaint);
                    break;
            }
            // Example with no optional rows but a card number: currentY is 3.8 here. It goes 3.8 →
            // 4.0 for the message, then 5.0, 5.1 for the second divider, then 5.2 and 6.2. The
            // crop height is then (int)(6.2*23) = 142px.
            currentY += 1;

            currentY += 0.1;
            canvas.drawLine(0, currentY * LINE_HEIGHT - 20, 400, currentY * LINE_HEIGHT - 20 + 2, dividerPaint);
            currentY += 0.1;
            currentY += 1;
        }

        // Only the rows drawn so far are kept, so paper use follows content length rather than the
        // 2000px canvas.
        final Bitmap receiptBitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, canvasBitmap.getWidth(), (int) (currentY * LINE_HEIGHT));
        printer.addBitmap(receiptBitmap);
        // The flag is raised before printing starts and cleared only in onFinished. On error it is
        // raised again when the print state is non-zero.
        PersistenceFlags.setShaparakPrintEnabled(true);
        printer.startPrint(new PrintCallback() {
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
                // getPrintState is read after reporting retCode. State 3 also marks the printer
                // as out of paper in preferences.
                int printState = ReceiptPrinter.this.getPrintState();
                if (printState != PRINTER_STATE_READY) {
                    PersistenceFlags.setShaparakPrintEnabled(true);
                }
                if (printState == PRINTER_STATE_PAPER_NOT_EXIST) {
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

    public void printReport(int type, int appType, long startDate, long endDate, int status, String title, String subTitle) { printAsync(type, appType, startDate, endDate, status, title, subTitle); }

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
        final Bitmap canvasBitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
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
        if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()), getRightAlignedX(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()), labelPaint), y * lineHeight() + 0, labelPaint);
        } else {
            canvas.drawText(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()) + "/" + Application.getAppContext().getString(R.string.again_invoice), getRightAlignedX(PosChecks.getMenuTitle(transactionType, mPrintData.getPhoneNumber()) + "/" + Application.getAppContext().getString(R.string.again_invoice), labelPaint), y * lineHeight() + 0, labelPaint);
        }
        // Date and time share the title row at the left edge.
        canvas.drawText(DateFormatter.formatDate(mPrintData.getDate()) + " - " + FormatUtils.formatTime(mPrintData.getTime()), 0, y * lineHeight() + 0, labelPaint);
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
            String tedadiBank = AppUtils.getBankNames().get(iban);
            if (tedadiBank == null || tedadiBank.isEmpty()) {
                tedadiBank = Application.getAppContext().getString(R.string.iban);
            }
            canvas.drawText(tedadiBank, getInstance().getRightAlignedX(tedadiBank, labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(iban), 0, y * lineHeight() + 0, accentPaint); // Iban
            y += 0.7;
        }

        if (transactionType == TypeFaceActivity.ACTIVITY_KALABARG_KHARID) {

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
        if (transactionType == TypeFaceActivity.ACTIVITY_QABZ) {
            canvas.drawText(Application.getAppContext().getString(R.string.bill_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.bill_id) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getBillId()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
            canvas.drawText(Application.getAppContext().getString(R.string.payment_id) + ":", getRightAlignedX(Application.getAppContext().getString(R.string.payment_id) + ":", labelPaint), y * lineHeight() + 0, labelPaint);
            canvas.drawText(FormatUtils.toPersianDigits(mPrintData.getPaymentId()), 0, y * lineHeight() + 0, valuePaint);
            y += 0.7;
        }
        if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE && mPrintData.getPhoneNumber() != null) {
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
            if (transactionType == TypeFaceActivity.ACTIVITY_KHARID && mPrintData.getDiscountAmount() != null && !mPrintData.getDiscountAmount().isEmpty()) {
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
            if (transactionType == TypeFaceActivity.ACTIVITY_KHARID || transactionType == TypeFaceActivity.ACTIVITY_KALABARG_KHARID) {
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(mPrintData.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, amountPaint);
            } else if (transactionType == TypeFaceActivity.ACTIVITY_MANDE) {
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(mPrintData.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, amountPaint);
            } else if (transactionType == TypeFaceActivity.ACTIVITY_QABZ) {
                canvas.drawText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(mPrintData.getAmount()) + "")) + " " + Application.getAppContext().getString(R.string.rial), 0, y * lineHeight() + 0, amountPaint);
            } else if (transactionType == TypeFaceActivity.ACTIVITY_CHARGE) {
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
            public void onError(int code, String message) {
                // The caller receives the driver's error code before the bitmaps are recycled and
                // the printer stopped.
                callback.onResult(code);
                // getPrintState resets and queries the printer; any nonzero state, such as 3 for
                // no paper, sets the print flag again.
                if (getPrintState() != PRINTER_STATE_READY)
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
