/*
 * Job queue of the receipt printer, over the terminal printer behind PrinterFacade. A print method
 * resets it, adds the bitmaps of one slip and starts it with a PrintCallback. The bitmaps then go
 * to the printer one after another; after the last one the callback hears onSuccess, onFinish and
 * onFinished, and if one fails it hears onError with the printer's code and message and the rest
 * are dropped. getState reports the printer as its callers read it: 0 ready, 1 busy (a job or a
 * report task is running), 2 too hot, 3 out of paper, 4 no printer.
 */
package app.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import app.device.PrinterFacade;

public class PrintQueue {
    private final PrinterFacade printer;
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private volatile boolean printing;
    private volatile boolean taskRunning;

    public PrintQueue(Context context) {
        printer = new PrinterFacade(context);
    }

    /**
     * Drops the bitmaps added since the last print call.
     */
    public void reset() {
        bitmaps.clear();
    }

    public void stop() {
        bitmaps.clear();
        printer.cancel();
    }

    public void addBitmap(Bitmap bitmap) {
        bitmaps.add(bitmap);
    }

    public void add(Bitmap bitmap) { addBitmap(bitmap); }

    /**
     * Prints the bitmaps added so far, in the order they were added; the queue is empty again
     * for the next job as soon as this is called.
     */
    public void print(PrintCallback callback) {
        List<Bitmap> job = new ArrayList<>(bitmaps);
        bitmaps.clear();
        printing = true;
        callback.onStart();
        printNext(job, 0, callback);
    }

    public void start(PrintCallback callback) { print(callback); }

    public void startPrint(PrintCallback callback) { print(callback); }

    private void printNext(final List<Bitmap> job, final int index, final PrintCallback callback) {
        if (index == job.size()) {
            printing = false;
            callback.onSuccess();
            callback.onFinish();
            callback.onFinished();
            return;
        }
        printer.setListener(new PrintCallback() {
            @Override
            public void onFinished() {
                printNext(job, index + 1, callback);
            }

            @Override
            public void onFailed(int code, String message) {
                printing = false;
                callback.onError(code, message);
            }
        });
        printer.printBitmap(job.get(index));
    }

    public int getState() {
        int state = printer.getStatus();
        if (state == 0 && (printing || taskRunning)) {
            return 1;
        }
        return state;
    }

    /**
     * A report task (ReportPrintTask) calls this before it starts drawing, and onTaskFinished when
     * its job has ended, so the printer reads as busy meanwhile.
     */
    public void onTaskStarted() {
        taskRunning = true;
    }

    public void onTaskFinished() {
        taskRunning = false;
    }
}
