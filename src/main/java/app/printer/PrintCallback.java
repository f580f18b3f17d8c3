/*
 * Events of a print job. Every method does nothing unless overridden, so each caller overrides
 * only the events it handles. PrintQueue reports onStart when a job begins, then onSuccess,
 * onFinish and onFinished in that order once every bitmap has printed, or onError with the
 * printer's code and message when one fails. PrinterFacade reports the driver's onReady,
 * onFinished and onFailed for each single bitmap.
 */
package app.printer;

public abstract class PrintCallback {

    public void onStart() {
    }

    public void onProgress() {
    }

    public void onPageDone() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }

    public void onFinished() {
    }

    public void onError(int code, String message) {
    }

    public void onReady() {
    }

    public void onFailed(int code, String message) {
    }

    public void retry() {
    }
}
