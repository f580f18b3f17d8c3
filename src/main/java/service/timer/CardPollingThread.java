/*
 * Polls an ICC card reader on its own thread and reports each attempt to a Handler. It sends
 * message 0 when a detected card answers the selected command with "9000", 1 when the card answers
 * otherwise, and 2 when no card is detected. The reader is opened in the constructor, and the loop
 * waits about 200 ms before and 500 ms after each attempt. It ends by itself after the first
 * accepted card, or when setRunning(false) is called.
 */
package service.timer;

import android.os.Handler;

import cardreader.IccCardReader;

import logging.Logger;

import app.payment.CardProtocol;

public class CardPollingThread extends Thread {

    private Handler handler;
    private IccCardReader cardReader;
    /**
     * Only this flag ends the loop; interrupted sleeps are swallowed, so interrupt() alone does
     * not stop the thread.
     */
    private volatile boolean running = true;
    // 0, 1 or 2: selects which check runs on the detected card
    private int cardType = 0;

    public CardPollingThread(Handler handler, int cardType,
                             IccCardReader cardReader) {
        this.handler = handler;
        this.cardReader = cardReader;
        cardReader.open();
        this.cardType = cardType;
    }



    public void setRunning(boolean running) {
        this.running = running;
    }

    public void run() {
        super.run();

        while (running) {
            try {
                sleep(200);
            } catch (Exception ex) {

            }
            Logger.log("", "isRunning");
            if (cardReader.detect() == 0) {
                Logger.log("", "detect ok");

                // A failed reset sends no message and skips the trailing 500 ms wait, so the next
                // attempt comes after only 200 ms.
                if (cardReader.reset() == -1) {
                    Logger.logError(this, " IC Card reset faile.......\n");
                    continue;
                }

                String response = "";
                // For a cardType outside 0 to 2, no command is sent and accepted stays true, so
                // any card that resets is accepted.
                boolean accepted = true;

                if (this.cardType == 0) {
                    response = CardProtocol.selectApplication(cardReader);
                    accepted = response.equalsIgnoreCase("9000");
                } else if (this.cardType == 1) {
                    response = CardProtocol.selectKeyFileStatus(cardReader);
                    accepted = response.equalsIgnoreCase("9000");
                } else if (this.cardType == 2) {
                    response = CardProtocol.selectKeyFileData(cardReader);
                    accepted = response.equalsIgnoreCase("9000");
                }

                if (accepted) {
                    this.handler
                            .sendEmptyMessage(0);
                    try {
                        sleep(500);
                    } catch (Exception ex) {

                    }
                    // continue returns to the loop test, which now fails, so the thread ends after
                    // sending 0.
                    running = false;
                    continue;
                }
                // a rejected card keeps the polling going
                this.handler
                        .sendEmptyMessage(1);

            } else {
                this.handler.sendEmptyMessage(2);
            }
            try {
                sleep(500);
            } catch (Exception ex) {

            }

        }

    }

}
