/*
 * Stand-in for the terminal's thermal printer driver. Each printed bitmap is written as a PNG file
 * into the folder named by the system property pos.printer.dir (default target/printed), and the
 * listener then hears onFinished. Running out of paper is setPaperOut(true): from then on a print
 * writes nothing and reports onFailed with code 3, and getStatus returns 3, until
 * setPaperOut(false) puts a new roll in.
 */
package app.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.image.BitmapItem;
import app.image.ImageInfo;

public class PrinterDriver {

    public interface Callback {
        void onReady();

        void onFinished();

        void onFailed(int code, String msg);
    }

    private static volatile boolean paperOut;
    private static int printedCount;
    private Callback listener;

    public PrinterDriver(Context context) {
    }

    public static void setPaperOut(boolean out) {
        paperOut = out;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void print(ImageInfo image) {
        Callback callback = listener;
        if (paperOut) {
            if (callback != null) callback.onFailed(3, "out of paper");
            return;
        }
        Bitmap bitmap = ((BitmapItem) image).getBitmap();
        File dir = new File(System.getProperty("pos.printer.dir", "target/printed"));
        dir.mkdirs();
        File file = new File(dir, "receipt-" + System.currentTimeMillis() + "-" + nextNumber() + ".png");
        // Written under another name first, so a printed receipt only shows once it is whole
        File partial = new File(dir, file.getName() + ".part");
        try (OutputStream out = new FileOutputStream(partial)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            if (callback != null) callback.onFailed(4, e.getMessage());
            return;
        }
        if (!partial.renameTo(file)) {
            if (callback != null) callback.onFailed(4, "could not write " + file);
            return;
        }
        if (callback != null) callback.onFinished();
    }

    private static synchronized int nextNumber() {
        return ++printedCount;
    }

    /**
     * Stops reporting to the listener set last; a new setListener call reports again.
     */
    public void cancel() {
        listener = null;
    }

    public int getStatus() {
        return paperOut ? 3 : 0;
    }

    public void release() {
        listener = null;
    }
}
