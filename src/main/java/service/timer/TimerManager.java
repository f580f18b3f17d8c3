/*
 * Retries pending post-transaction work on a backoff schedule. start creates a java.util.Timer
 * that runs CheckTask after one minute. Each run handles at most one job chosen by
 * PersistenceFlags, in the order advice, reversal print, transaction print, reversal, and skips
 * them all while Application.isServiceRunning() is true; it then schedules itself again with a
 * doubled delay. Network jobs run through AsyncTask and report to adviceCallback or
 * reversalCallback. On a final response, the callback clears the flags, sends a broadcast and
 * calls stop to end the cycle.
 */
package service.timer;

import android.content.Intent;
import android.os.AsyncTask;

import network.NetworkUtils;

import transaction.AdviceData;
import callback.TransactionCallback;

import app.handshake.AdviceRequest;
import app.handshake.ReversalClient;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;

import ir.co.meldavo.pos.model.Application;

import app.print.IntCallback;
import app.print.ReceiptPrinter;

import app.util.CounterUtils;

import app.persistence.PersistenceFlags;

import app.prefs.AppPreferences;

import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;

import app.billing.DataUtils;

import logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * مدیریت زمان سرویس برگشت
 */
public class TimerManager {

    /**
     * Replaced with a new Timer by start and by every CheckTask run; stop cancels whichever one it
     * currently holds.
     */
    private Timer timer = new Timer();
    /**
     * Set by stop and cleared by start; while set, CheckTask does not schedule another check.
     */
    private boolean stopped;
    /**
     * Milliseconds until the next check; start resets it to one minute.
     */
    private int delay = 1 * 60 * 1000;

    /**
     * Created lazily by getInstance, with no synchronization.
     */
    private static TimerManager instance;

    private TimerManager() {
    }

    /**
     * چاپ
     */
    private void doPrintTransaction() {
        // The query is keyed by the last transaction id stored in AppPreferences; if it returns
        // null, nothing is printed and the flag stays set.
        TransactionRecord lastTransaction = TransactionQueries.findFirstByProcessCode(
                ir.co.meldavo.pos.model.Application.getAppContext(),
                AppPreferences.getInstance().getLastTransactionId());
        if (lastTransaction == null) {
            return;
        }
        IntCallback intCallback;
        final ReceiptPrinter receiptPrinter;
        // For menu id 1003 with receipt data present, the pending print flag is cleared whatever
        // status the printer reports. For every other transaction it is cleared only on status 0,
        // so a failed print is retried on a later check.
        if (CardUtils.getTransactionMenuId(lastTransaction.getProcessCode()) == 1003
                && lastTransaction.getReceiptData() != null) {
            receiptPrinter = ReceiptPrinter.getInstance();
            intCallback = new IntCallback() {

                @Override
                public void onResult(int status) {
                    PersistenceFlags.setTransactionPrintNeeded(false);
                }
            };
        } else {
            receiptPrinter = ReceiptPrinter
                    .getInstance();
            intCallback = new IntCallback() {

                @Override
                public void onResult(int status) {
                    if (status == 0) {
                        PersistenceFlags.setTransactionPrintNeeded(false);
                    }
                }
            };
        }

        receiptPrinter.printTransaction(lastTransaction, null, -1,
                intCallback);
    }

    public static TimerManager getInstance() {

        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public synchronized void stop() {
        stopped = true;
        if (timer != null) {
            timer.cancel();
        }

    }

    public synchronized void start() {
        Logger.log(this, "timer manager start");
        stopped = false;
        delay = 1 * 60 * 1000;
        timer = new Timer();
        timer.schedule(new CheckTask(), delay);
    }

    private class CheckTask extends TimerTask {

        /**
         * اجرای کار زمانی
         */
        @Override
        public void run() {

            // Advice is sent only when there is a connection; without one, the else-if chain falls
            // through to the print and reversal checks.
            if (PersistenceFlags.isAdviceNeeded() && !Application.isServiceRunning()

                    && NetworkUtils.isConnected(Application.getAppContext())) {
                Logger.log(this, "do advice");
                Logger.logWithTag(TimerManager.this, "timer manager do advice", "TimerManager");
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        AdviceData adviceData = null;
                        try {
                            // If building AdviceData throws JSONException, the trace is printed
                            // and no request is sent; the advice flag stays set for the next
                            // check.
                            adviceData = new AdviceData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (adviceData != null) {
                            new AdviceRequest(
                                    AppPreferences.getInstance()
                                            .getIpAddress(-1), AppPreferences
                                    .getInstance().getIpPort(-1),
                                    adviceData.getMessage(),
                                    AppPreferences.getInstance().getRnn(),
                                    "",
                                    DataUtils.encode(adviceData
                                            .getExtraData()),
                                    adviceCallback);
                        }
                        return null;
                    }
                }.execute();

            } else if (PersistenceFlags.isReversalPrintNeeded() && !Application.isServiceRunning()) {
                Logger.logWithTag(TimerManager.this, "timer manager do print reversal", "TimerManager");
                // The reversal receipt is printed only while the printer state is 0; otherwise
                // this check does nothing and the flag stays set.
                if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                    ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                        @Override
                        public void onResult(int status) {
                            if (status == 0) {
                                // The counter increment and the flag reset happen only on status
                                // 0, so failed prints are retried.
                                CounterUtils.incrementS0();
                                PersistenceFlags.setReversalPrintNeeded(false);
                            }
                        }
                    });
                }
            } else if (PersistenceFlags.isTransactionPrintNeeded() && !Application.isServiceRunning()) {
                Logger.logWithTag(TimerManager.this, "timer manager do print transaction", "TimerManager");
                doPrintTransaction();
            } else if (PersistenceFlags.isReversalNeeded() && !Application.isServiceRunning()

                    && NetworkUtils.isConnected(Application.getAppContext())) {
                Logger.log(this, "do reversal");
                Logger.logWithTag(TimerManager.this, "timer manager do reversal", "TimerManager");
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        new ReversalClient(
                                AppPreferences.getInstance()
                                        .getIpAddress(-1), AppPreferences
                                .getInstance().getIpPort(-1),
                                reversalCallback);

                        return null;
                    }
                }.execute();

            }

            // The delay doubles after each run until it reaches 3,840,000 ms, so checks come after
            // 1, 2, 4, 8, 16 and 32 minutes and then every 64 minutes.
            if (delay < 3840000) {
                delay = delay * 2;
            }
            // The next check is scheduled even while the network job started above is still in
            // flight.
            synchronized (TimerManager.this) {
                if (!stopped) {
                    timer = new Timer();
                    timer.schedule(new CheckTask(), delay);
                }
            }
        }
    }

    private TransactionCallback reversalCallback = new TransactionCallback() {

        @Override
        public void onGetError(Exception err, String ips) {
            // Errors are only logged; the flags stay set, so the next check tries again.
            Logger.logWithTag(TimerManager.this, "reversal onGetError " + ips, "TimerManager");

        }

        @Override
        public void onGetData(Transaction tr) {
            Logger.logWithTag(TimerManager.this, "reversal onGetData", "TimerManager");
            // A pending response code leaves all flags as they are, so the reversal is retried on
            // the next check.
            if (!CardUtils.isPendingResponse(tr
                    .getResponseCode())) {
                // reset persistence flag
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setAdviceNeeded(false);
                Intent reversalBroadCastIntent = new Intent(
                        "ir.co.meldavo.reversal");
                Application.getAppContext()
                        .sendBroadcast(reversalBroadCastIntent);
                // Cancels the Timer currently held, which normally carries the check already
                // scheduled by run, ending the retry cycle until start is called again.
                stop();
            }

        }
    };

    private TransactionCallback adviceCallback = new TransactionCallback() {

        @Override
        public void onGetError(Exception err, String ips) {
            Logger.logWithTag(TimerManager.this, "advice onGetError " + ips, "TimerManager");

        }

        @Override
        public void onGetData(Transaction tr) {
            Logger.logWithTag(TimerManager.this, "advice onGetData", "TimerManager");

            if (!CardUtils.isPendingResponse(tr
                    .getResponseCode())) {
                // reset persistence flag
                PersistenceFlags.setAdviceNeeded(false);
                // A final advice response also clears the reversal and reversal print flags, so
                // neither the reversal nor its receipt is attempted on later checks.
                PersistenceFlags.setReversalNeeded(false);
                PersistenceFlags.setReversalPrintNeeded(false);
                Intent reversalBroadCastIntent = new Intent(
                        "ir.co.meldavo.reversal");
                Application.getAppContext()
                        .sendBroadcast(reversalBroadCastIntent);
                stop();
            }

        }
    };

}
