/*
 * Forwards printing, listener setup, cancel, status and release one-to-one to a BitmapPrinter
 * built from the given Context, and adds no state or logic of its own.
 */
package app.device;

import android.content.Context;
import android.graphics.Bitmap;

import app.printer.PrintCallback;

public class PrinterFacade {
    BitmapPrinter printer;

    public PrinterFacade(Context context) {

        printer = new BitmapPrinter(context);
    }

    public void printBitmap(Bitmap image) {

        printer.printBitmap(image);
    }

    public void setListener(PrintCallback listener) {

        printer.setListener(listener);
    }

    public void cancel() {

        printer.cancel();
    }

    public int getStatus() {

        return printer.getStatus();
    }

    public void release() {

        printer.release();
    }
}
