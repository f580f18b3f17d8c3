/*
 * Prints a Bitmap through a PrinterDriver by wrapping it in a BitmapItem, and forwards cancel,
 * status and release to the same driver. Driver events reach the caller's PrintCallback through an
 * inner adapter that setListener installs. The adapter relays onReady, onFinished and onFailed,
 * with the code and message unchanged.
 */
package app.device;

import android.content.Context;
import android.graphics.Bitmap;

import app.image.BitmapItem;
import app.printer.PrintCallback;
import app.printer.PrinterDriver;

public class BitmapPrinter {
    private PrinterDriver printer;
    private PrintCallback listener;

    public BitmapPrinter(Context context)
    {
        printer = new PrinterDriver(context);
    }

    public void printBitmap(Bitmap bitmap)
    {
        printer.print(new BitmapItem(bitmap));
    }

    public void setListener(PrintCallback listener)
    {
        this.listener = listener;
        // The adapter keeps its own reference to the listener, so events go to the PrintCallback
        // given in this call.
        printer.setListener(new PrinterCallbackAdapter(listener));
    }

    public void cancel()
    {
        printer.cancel();
    }

    public int getStatus()
    {
        return printer.getStatus();
    }

    public void release()
    {
        printer.release();
    }

    private class PrinterCallbackAdapter implements PrinterDriver.Callback
    {
        private PrintCallback listener;

        private PrinterCallbackAdapter(PrintCallback listener)
        {
            this.listener = listener;
        }

        @Override
        public void onReady() {

            listener.onReady();
        }

        @Override
        public void onFinished() {

            listener.onFinished();
        }

        @Override
        public void onFailed(int code, String msg) {

            listener.onFailed(code, msg);
        }
    }
}
