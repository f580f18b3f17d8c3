/*
 * Polls a magnetic stripe reader on a background thread and turns each card swipe into one
 * callback on a CardReaderListener. open() opens the reader and starts the thread. run() then
 * checks detect() every 400 ms while the running flag is set, reads the track bytes and hands them
 * to dispatchResult. dispatchResult strips ';' and walks an ordered chain of device, network and
 * pending-work checks before reporting the card. pauseDetect, resumeDetect and close share the
 * running flag through lock, and ResultListener.onFinish closes every outcome except a null read
 * and a successful card read.
 */
package cardreader;

import android.os.Bundle;
import android.os.Message;

import app.billing.PosChecks;
import app.device.MagStripeReader;
import app.persistence.PersistenceFlags;
import cardreader.CardReaderListener;
import ir.co.meldavo.pos.model.Application;
import logging.Logger;
import network.NetworkUtils;

public class CardReaderThread extends Thread {

    private final int activeState = 1;
    private final int idleState = 0;

    private MagStripeReader reader;
    /**
     * Cleared by pauseDetect at each card read and by close; once false, run() leaves its loop at
     * the next check, so resumeDetect has to set it again before the 400 ms sleep ends for polling
     * to continue.
     */
    private boolean running = true;

    private final Object lock = new Object();

    private CardReaderListener callback;
    /**
     * Passed unchanged to getTrackData on every read; static, so every instance shares it.
     */
    private static int readMode = 2;
    private ResultListener listener;

    public CardReaderThread(CardReaderListener cb, ResultListener listener) {
        reader = new MagStripeReader();
        this.callback = cb;
        this.listener = listener;
    }

    /**
     * Converts the raw track to text first, then reports exactly one outcome: a null read goes to
     * onErrorProblemReaderCardData without onFinish; otherwise the first failing check wins in
     * this order: device not ready, no network, pending advice, pending transaction print, pending
     * reversal print, pending reversal, and only then the card itself.
     */
    private void dispatchResult(byte[] data) {
        String cardTrackHex = decodeData(data);
        if (data == null) {
            callback.onErrorProblemReaderCardData();
        } else {
            if (!PosChecks.isReadyForCharge()) {
                callback.onErrorDeviceIsDeActive();
            } else if (!NetworkUtils.isConnected(Application.getAppContext())) {
                callback.onErrorNoInternet();
            } else if (PersistenceFlags.isAdviceNeeded()) {
                callback.onNeedAdvice(cardTrackHex);

            } else if (PersistenceFlags.isTransactionPrintNeeded()) {
                callback.onNeedTransactionPrint();
            } else if (PersistenceFlags.isReversalPrintNeeded()) {
                callback.onNeedReversalPrint(cardTrackHex);
            } else if (PersistenceFlags.isReversalNeeded()) {
                callback.onNeedReversal(cardTrackHex);
            } else {
                // A track long enough for isValidPayload to return false goes to onCardRead and
                // returns early, skipping onFinish; for example a 32-character track starting
                // "502938" passes, while a 32-character track with any other start needs 33 and
                // falls to the error below.
                if (!isValidPayload(cardTrackHex)) {
                    callback.onCardRead(cardTrackHex);
                    return;

                }
                callback.onErrorProblemReaderCardData();
            }
            // Runs after every non-null outcome except onCardRead, including the length error
            // above.
            listener.onFinish();
        }

    }

    // Returns true when the data is missing or shorter than a full card track.
    private boolean isValidPayload(String cardTrackHex) {
        if (cardTrackHex == null)
            return true;
        if (cardTrackHex.isEmpty())
            return true;

        // Tracks beginning with this prefix need only 32 characters instead of 33 to count as
        // complete.
        if (cardTrackHex.startsWith("502938")) {
            if (cardTrackHex.length() >= 32) return false;
        } else if (cardTrackHex.length() >= 33) return false;


        return true;
    }


    /**
     * Returns null for null input, and dispatchResult still branches on the original bytes; the
     * bytes are read with the platform default charset and every ';' is removed wherever it
     * appears.
     */
    private String decodeData(byte[] data) {
        if (data == null)
            return null;


        String s = new String(data);
        s = s.replace(";", "");
        return s;

    }


    /**
     * Stops polling before releasing the reader; always returns -1.
     */
    public int close() {
        Logger.debug(this.getName(), "CardReaderService close");

        pauseDetect();
        reader.close();
        return -1;

    }

    /**
     * Calls Thread.start, so it can succeed only once per instance; a second call throws
     * IllegalThreadStateException. Always returns -1.
     */
    public int open() {
        Logger.debug(this, "CardReaderService Open");
        reader.open();

        start();

        return -1;
    }

    public void resumeDetect() {
        synchronized (lock) {
            running = true;
        }

    }


    public void pauseDetect() {
        synchronized (lock) {
            running = false;
        }

    }

    /**
     * Holds this object's monitor for the thread's whole life, so any other synchronized call on
     * this object blocks until run returns.
     */
    @Override
    public synchronized void run() {
        Logger.debug(this, "CardReaderService Run");
        super.run();
        while (running) {
            // A result of 0 means a card was detected; any other value just waits for the next
            // poll.
            if (reader.detect() == 0) {
                Logger.debug(this, "CardReaderService=detect");
                Logger.debug(this, "mPosMagCardReader=" + (reader == null ? "null" : "not null"));
                if (reader != null) {
                    try {
                        // Clears running before reading, so the loop stops after this iteration
                        // unless resumeDetect is called.
                        pauseDetect();
                        byte[] result = reader.getTrackData(readMode);
                        Message message = new Message();
                        dispatchResult(result);
                        if (result != null) {
                            message.what = 0;
                            Bundle b = new Bundle();
                            b.putByteArray("Data", result);
                            message.setData(b);
                        } else {
                            message.what = 1;
                            Bundle b = new Bundle();
                            b.putByteArray("Data", new byte[0]);
                            message.setData(b);
                        }
                    } catch (Exception e) {
                        // A failure during read or dispatch is only logged; running stays false,
                        // so polling does not resume by itself.
                        e.printStackTrace();
                        Logger.error(CardReaderThread.class, e.getMessage());
                    }
                } else
                    reader = new MagStripeReader();
            }
            try {
                // Sets the 400 ms polling interval; an interrupt is printed and ignored rather
                // than ending the loop.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
