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
import android.text.TextPaint;
import android.widget.TextView;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;
import app.billing.PosChecks;
import app.logging.Logger;
import app.persistence.PersistenceFlags;
import app.platform.BuildInfo;
import app.prefs.AppPreferences;
import app.printer.PrintCallback;
import app.printer.PrintQueue;
import app.transactions.TransactionRecord;
import device.info.DeviceModel;
import device.info.DeviceUtil;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import java.util.Arrays;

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
        int totalHeight = 2000;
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
        if (tranId == 1003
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

        if ((tranId == 1004 ||
                tranId == 1001 ||
                tranId == 1003) && !isSign) {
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
            public void onError(int arg0, String arg1) {
                // State 3 sets the no-paper preference. A later end or blank slip that finishes in
                // state 0 counts a roll and clears that preference.
                int state = getPrintState();

                PersistenceFlags.setShaparakPrintEnabled(true);

                if (state == 3) {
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

        int totalHeight = 2000;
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
        if (tranId == 1003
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
            public void onError(int arg0, String arg1) {
                final int stateInner = getPrintState();
                // The print flag is set again only when the state read after the error is nonzero.
                if (stateInner != 0) {
                    PersistenceFlags.setShaparakPrintEnabled(true);

                }

                if (stateInner == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(false);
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
        if (BuildInfo.isGalaxyS2() || BuildInfo.isP10Build()) {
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
                if (stateInner == 0) {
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
            public void onError(int arg0, String arg1) {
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
                if (stateInner == 0) {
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
            public void onError(int arg0, String arg1) {
                // The print flag is left set, since it is cleared only in onFinish.
                finalBitmap.recycle();

                stopPrinter();
            }
        });
    }
}
