/*
 * Sends a split purchase (a card amount plus an already paid part) as a Sipa message, and reports
 * the parsed reply or one error through a TransactionCallback. The constructor arms a main-looper
 * timeout, opens a transaction record, builds the message and connects. onConnectCompleted then
 * marks a reversal as needed, writes the message and installs data, close and end callbacks. The
 * listener field is the state these paths share: each report clears it, mostly through
 * takeListener, and most paths check it first so that later events add no second report. The reply
 * is parsed by the configured switch type, and the transaction record is updated from it.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.util.CounterUtils;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.transactions.TransactionQueries;
import logging.Logger;

import callback.TransactionCallback;

import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

import ir.co.meldavo.pos.model.Application;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import sheba.Account;

import products.ProductItem;

public class KalaBargPurchaseRequest {
    private String host;
    private int port;
    /**
     * Cleared once a result or error has been reported; a null value tells later callbacks that
     * the request is over.
     */
    private TransactionCallback listener;
    private String trackingId = null;
    private ArrayList<Account> accounts;
    private String track2;
    private String amount;
    private String pinBlock;
    private boolean forceRetry = false;
    private String message;
    /**
     * Set by the first good connect completion, so a repeated completion does not write the
     * message a second time.
     */
    private boolean isHandshakeDone = false;
    private boolean isReversalPending = false;
    /**
     * Read by timeoutTask to choose between reporting a connect error and reporting a response
     * timeout.
     */
    private boolean isSocketConnected = false;
    /**
     * Stored only after a connect completes without error; timeoutTask closes it if it is still
     * set.
     */
    private AsyncSocket connection;
    /**
     * Bound to the main looper, so timeoutTask runs on the main thread rather than in the socket
     * callbacks.
     */
    private Handler handler;

    public KalaBargPurchaseRequest(final String host, final int port, String amount, String kalabargCode, String paidAmount,
                            String pinBlock, String track2, final TransactionCallback listener,
                            final boolean forceRetry, final ArrayList<ProductItem> products, ArrayList<Account> accounts) {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.pinBlock = pinBlock;
        this.track2 = track2;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // Armed first, before the record and the message are built, so the timeout also covers a
        // connect that never completes.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        this.forceRetry = forceRetry;
        this.accounts = accounts;
        // The card pays the amount less the credit paid (paidAmount, zero-padded)
        TransactionQueries.startTransaction(Application.getAppContext(), "690002", "" + (Long.parseLong(amount) - Long.parseLong(paidAmount)),
                track2, null, null, null, "" + Long.parseLong(paidAmount), null);
        // In the record opened above, amount "100000" with paidAmount "030000" gives a card amount
        // of "70000" and a paid part of "30000". A non-numeric string throws NumberFormatException
        // out of the constructor after the timeout is already armed.
        message = "";
        // kalabargCode and products are used only here and are not kept in fields; the request
        // always uses the Sipa builder, while the reply is parsed by switch type.
        message = SipaMessageBuilder.buildSplitPurchase(amount, kalabargCode, paidAmount, track2, pinBlock,
                this.accounts, products);
        Logger.debug("***** ", "Purchase mMessage is :" + message);
        // Returns at once; everything after this happens in the connect callback.
        connect();
    }

    private void connect() {
        Logger.trace(this, "setup", "SKBPurchase");
        // connect to the server
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket socketConnection) {
                KalaBargPurchaseRequest.this.onConnectCompleted(ex, socketConnection);
            }
        });
    }

    /**
     * The guards run in order: a finished request closes a late socket, a connect error is
     * reported, and isHandshakeDone lets only the first good completion go on.
     */
    private void onConnectCompleted(Exception error, AsyncSocket result) {
        Logger.trace(this, "handleConnectCompleted ", "SKBPurchase");
        if (listener == null) {
            if (result != null) {
                result.close();
            }
            return;
        }
        if (error != null) {
            Logger.debug(this, "[Purchase 2] " + error.getMessage());
            error.printStackTrace();
            if (listener != null) {
                listener.onGetError(error, error.getMessage());
                listener = null;
                // disable watchdog timer
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        Logger.info(this, "purchase do handshake");
        // perform handshake
        if (isHandshakeDone) {
            return;
        }
        // Set before the null check, so a null socket also blocks any later completion.
        isHandshakeDone = true;
        connection = result;
        // From here a timeout is treated as a silent server instead of a failed connect.
        isSocketConnected = true;
        if (connection == null && listener != null) {
            listener.onGetError(new ConnectionException(), "");
            listener = null;
            // disable watchdog timer
            handler.removeCallbacks(timeoutTask);
            return;
        }
        //handshake passed


        Logger.trace(this, "set need reversal and reversal print true ", "SKBPurchase");
        if (listener != null) {
            // The reversal and reversal-print flags are raised before the message is written, and
            // this class never lowers them, so they stay set whether or not a reply arrives.
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
        }

        // The write is asynchronous; a failure reports the error and ends the request, while
        // success only logs.
        Util.writeAll(connection, FormatUtils.stringToBytes(message),
                new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        if (e != null) {
                            Logger.debug(this, "[Purchase] " + e.getMessage());
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onGetError(e, e.getMessage());
                                listener = null;
                                // disable watchdog timer
                                handler.removeCallbacks(timeoutTask);
                            }
                            return;
                        }
                        Logger.trace(KalaBargPurchaseRequest.this, "purchase Successfully wrote mMessage ", "SKBPurchase");
                        System.out.println("[Purchase] Successfully wrote mMessage");
                    }
                });

        // receive the response
        connection.setDataCallback(new DataCallback() {
            // Holds data across events; isWholeFrame decides when a full reply is in, and until
            // then each event is ignored.
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;
                // disable watchdog timer
                handler.removeCallbacks(timeoutTask);
                // The timeout is already cancelled even when listener is gone, so a late reply
                // cannot lead to a timeout report.
                if (listener == null) {
                    return;
                }
                try {
                    String receivedMessage = FormatUtils.bytesToString(dataEvent.getAllByteArray());
                    System.out.println("[Purchase] Received Message " + receivedMessage);
                    Transaction transaction = null;
                    int switchType = AppPreferences.getInstance().getSwitchType();
                    // Any switch type other than 0 or 1 leaves transaction null; its first use
                    // below throws into the catch, which reports that exception.
                    if (switchType == 0) {
                        transaction = Iso8583Messages.parseMessage(receivedMessage);
                    } else if (switchType == 1) {
                        if (SipaMessageBuilder.verifyMessage(receivedMessage)) {
                            transaction = SipaMessageBuilder.parseMessageAlt(receivedMessage);
                        } else {
                            Logger.info(KalaBargPurchaseRequest.this, "Message Response Is Not Valid");
                            Logger.trace(KalaBargPurchaseRequest.this, "Message Response Is Not Valid", "SKBPurchase");
                            // The finally block still closes the socket when this branch returns.
                            TransactionCallback current = takeListener();
                            if (current != null) {
                                // disable watchdog timer
                                handler.removeCallbacks(timeoutTask);
                                current.onGetError(new InvalidMessageException(),
                                        "message is not valid");
                            }
                            return;
                        }
                        // Only Sipa replies get the stored terminal id.
                        transaction.terminalId = AppPreferences.getInstance().getTerminalId(-1);
                        long timeStamp = 0;
                        Logger.info(KalaBargPurchaseRequest.this, "time stamp is : " + timeStamp);
                    }

                    final Transaction tra = transaction;
                    Logger.trace(KalaBargPurchaseRequest.this, "purchase response code : " + transaction.getResponseCode()
                            + " rrn : " + transaction.getRrn(), "SKBPurchase");
                    // Runs for every parsed reply, before listener is checked.
                    CounterUtils.resetAll();
                    Logger.debug(this, "purchase response code is: " + tra.getResponseCode() + " rnn is:" + tra.getRrn());
                    if (listener != null) {
                        // disable watchdog timer
                        handler.removeCallbacks(timeoutTask);
                        // The RRN is saved in preferences and written, with the reply's date and
                        // time, into the record of the last started transaction before the caller
                        // receives the result.
                        AppPreferences.getInstance().setRnn(tra.getRrn());
                        TransactionQueries.updateResponseWithDiscount(Application.getAppContext(),
                                AppPreferences.getInstance().getLastTransactionId(), tra.getRrn(), null, null, null, "R", "199",
                                null, tra.getDate(), tra.getTime());
                        TransactionCallback current = takeListener();
                        if (current != null)
                            current.onGetData(tra);
                    }
                } catch (Exception e) {
                    // Parse errors and errors from the record update land here and are reported
                    // once, through takeListener.
                    e.printStackTrace();
                    Logger.error(this,
                            "cant parse data received by socket in purchase request.  error mMessage: "
                                    + e.getMessage());
                    TransactionCallback current = takeListener();
                    if (current != null) {
                        // disable watchdog timer
                        handler.removeCallbacks(timeoutTask);
                        current.onGetError(e, e.getMessage());
                    }
                } finally {
                    // Runs on every path past the whole-frame check, so the socket is closed after
                    // one reply, whether it was good or bad.
                    connection.close();
                }
            }
        });

        // on connection close
        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                // A close that carries an exception reports it and clears listener; a clean close
                // only prints.
                if (e != null) {
                    e.printStackTrace();
                    listener.onGetError(e, e.getMessage());
                    listener = null;
                    // disable watchdog timer
                    handler.removeCallbacks(timeoutTask);
                    return;
                }
                System.out.println("[Purchase] Successfully closed connection");
            }
        });

        // on connection end callback
        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                if (e != null) {
                    e.printStackTrace();
                    Logger.debug(this, "[Purchase 5] " + e.getMessage());
                    if (listener != null) {
                        listener.onGetError(e, e.getMessage());
                        listener = null;
                        // disable watchdog timer
                        handler.removeCallbacks(timeoutTask);
                    }
                    // The record is marked with this code whether or not listener was still set.
                    if (e instanceof ResponseTimeoutException) {
                        TransactionQueries.updateResponseWithDiscount(Application.getAppContext(),
                                AppPreferences.getInstance().getLastTransactionId(), null, null, null, null, "R",
                                "191", null, null, null);
                    }
                    return;
                }
                System.out.println("[Purchase] Successfully end connection");
                Logger.trace(KalaBargPurchaseRequest.this, "purchase Successfully end connection", "SKBPurchase");
            }
        });
    }

    /**
     * Runs only if no other path cancelled it first. It takes the listener, so a result arriving
     * at the same moment cannot also be reported.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.trace(KalaBargPurchaseRequest.this,
                    "purchase time out, mIsSocketConnected : " + isSocketConnected
                    + " , mISocketListener : " + listener, "SKBPurchase");
            TransactionCallback current = takeListener();
            // Before a successful connect the error is reported as a connect failure; after it,
            // the socket is closed and the wait is reported as a response timeout.
            if (!isSocketConnected) {
                if (current != null) {
                    current.onGetError(new ConnectException(), "Socket connect exception");
                }
            } else {
                // connected but no response in time
                if (connection != null) {
                    connection.close();
                }
                if (current != null) {
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }
            // Stops the shared default AsyncServer on either branch.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Synchronized read-and-clear: only one caller gets the listener, and the others get null and
     * report nothing.
     */
    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

}
