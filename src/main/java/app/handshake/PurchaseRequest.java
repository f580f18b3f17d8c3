/*
 * Sends one purchase request and reports its parsed result, or an error, to a TransactionCallback
 * exactly once. Either constructor starts a main-thread timeout, builds the message for the
 * configured protocol (with or without a token) and calls connect(), which passes the result of
 * AsyncServer.getDefault().connectSocket to onConnectCompleted. That method sets the reversal flags, writes the message through
 * Util.writeAll, and registers callbacks for incoming data, which record the RRN and update the last
 * transaction row before onGetData, and for errors. listener is cleared after any report, and
 * socketConnected decides which error the timeout reports.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.FormatUtils;
import app.bankcard.Transaction;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.transactions.TransactionQueries;
import app.util.CounterUtils;

import callback.TransactionCallback;

import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

import ir.co.meldavo.pos.model.Application;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import config.AppState;

import sheba.Account;

import logging.Logger;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class PurchaseRequest {

    private String host;
    private int port;
    private String amount;
    private String pinBlock;
    private String track2;
    private String message;
    /**
     * Set to null after the first report; every callback checks it so the caller hears at most
     * once.
     */
    private TransactionCallback listener;
    private String extraData = null;
    private Handler handler;
    private boolean needsReversal = false;
    /**
     * Lets only the first successful onConnectCompleted write the message.
     */
    private boolean handshakeSent = false;
    private AsyncSocket connection;
    private boolean printRequired = false;
    private ArrayList<Account> items;
    /**
     * Becomes true once onConnectCompleted accepts a connection; timeoutTask reads this flag
     * instead of asking the AsyncSocket whether it is open.
     */
    private boolean socketConnected = false;

    /**
     * If still pending after getTimeout() milliseconds: with a connection, the AsyncSocket is closed and
     * ResponseTimeoutException is reported; before one, ConnectException is reported; AsyncServer.getDefault().stop() is
     * called either way.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.trace(PurchaseRequest.this, "purchase time out, "+ "mIsSocketConnected : " + socketConnected + " , mISocketListener : " + listener, "SPurchase");
            TransactionCallback current = takeListener();
            if(socketConnected){
                if(connection != null)
                    connection.close();
                if (current != null) {
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }else{
                if(current != null){
                    current.onGetError(new java.net.ConnectException(), "Socket connect exception");
                }
            }
            AsyncServer.getDefault().stop();
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }


    /**
     * Token form: a non-null token selects the token purchase builders, and invoiceNo is passed
     * through for protocol 1.
     */
    public PurchaseRequest(String host, int port,
                           String amount, String pinBlock,
                           String track2, TransactionCallback req,
                           String token, boolean needReversal, ArrayList<Account> items, String invoiceNo) {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.pinBlock = pinBlock;
        this.track2 = track2;
        this.listener = req;
        handler = new Handler(Looper.getMainLooper());
        // Scheduled before the message is built, so the timeout also covers the connect wait.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        extraData = token;
        this.needsReversal = needReversal;
        this.items = items;
        TransactionQueries.startTransaction(Application.getAppContext(), "000000", amount, track2, null, token, invoiceNo, null, null);


        // Starts empty, so a protocol other than 0 or 1 sends an empty message.

        message = "";

        // protocol 0 is s2m, 1 is sipa
        int protocol = AppPreferences.getInstance().getProtocol();
        if (protocol == 0) {
            if(extraData == null) {
                message = Iso8583Messages.buildPurchaseMessage(amount, track2, pinBlock, this.items);
            }
            else {
                message = Iso8583Messages.buildTokenPurchaseMessage(amount, track2, pinBlock, extraData, this.items);
            }
        } else if(protocol == 1){


            if(extraData == null) {
                message = SipaMessageBuilder.buildPurchaseMessage(this.amount, this.track2, this.pinBlock, this.items, false, invoiceNo );
            }
            else {
                message = SipaMessageBuilder.buildTokenPurchaseMessage(this.amount, this.track2, this.pinBlock, extraData, this.items, false,invoiceNo);
            }
        }

        Logger.info("***** ", "Purchase mMessage is :" + message);



        connect();
    }

    /**
     * Form without a token: extraData keeps its null initial value, so the plain purchase builders
     * are always chosen here.
     */
    public PurchaseRequest(String host, int port,
                           String amount, String pinBlock,
                           String track2, TransactionCallback req, boolean needReversal, ArrayList<Account> items, String invoiceNumber) {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.pinBlock = pinBlock;
        this.track2 = track2;
        this.listener = req;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        this.needsReversal = needReversal;
        this.items = items;
        TransactionQueries.startTransaction(Application.getAppContext(), "000000", amount, track2, null, null, invoiceNumber, null, null);

        message = "";

        // protocol 0 is s2m, 1 is sipa
        int protocol = AppPreferences.getInstance().getProtocol();
        if (protocol == 0) {
            if(extraData == null) {
                message = Iso8583Messages.buildPurchaseMessage(amount, track2, pinBlock, this.items);
            }
            else {
                message = Iso8583Messages.buildTokenPurchaseMessage(amount, track2, pinBlock, extraData, this.items);
            }
        } else if(protocol == 1){

            if(extraData == null) {
                message = SipaMessageBuilder.buildPurchaseMessage(this.amount, this.track2, this.pinBlock, this.items, false, invoiceNumber);
            }
            else {
                message = SipaMessageBuilder.buildTokenPurchaseMessage(this.amount, this.track2, this.pinBlock, extraData, this.items, false, invoiceNumber);
            }
        }

        Logger.info("***** ", "Purchase mMessage is :" + message);

        connect();
    }

    /**
     * Called with the result of AsyncServer.getDefault().connectSocket; a null listener means a report already went out (for
     * example a timeout), so a late AsyncSocket is closed.
     */
    private void onConnectCompleted(Exception ex, AsyncSocket emitter) {

        Logger.trace(this, "handleConnectCompleted ", "SPurchase");
        if (listener == null) {
            if (emitter != null) {
                emitter.close();
            }
            return;
        }
        // A connect failure is reported once and the timer removed so it does not add a second
        // error.
        if (ex != null) {
            Logger.info(this,"[Purchase 2] " + ex.getMessage());
            ex.printStackTrace();
            if(listener != null) {
                listener.onGetError(ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        Logger.trace(this, "handshake ", "SPurchase");
        if(listener == null){
            if (emitter != null) {
                emitter.close();
            }
            return;
        }
        Logger.debug(this,"purchase do handshake");

        if(handshakeSent){
            return;
        }
        handshakeSent = true;
        connection = emitter;
        // Set before the null check below, so a later timeout treats even a null AsyncSocket as connected
        // and reports a timeout.
        socketConnected = true;
        // A null AsyncSocket with no exception is reported as ConnectionException with empty text.
        if (emitter == null && listener != null) {
            listener.onGetError(new ConnectionException(), "");
            listener = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }

        Logger.trace(this, "set need reversal and reversal print true ", "SPurchase");
        // Both flags are set before the message is written, and this class never clears them, so
        // they stay set whatever the outcome of the exchange.
        if (listener != null) {
            PersistenceFlags.setReversalNeeded(true);
            PersistenceFlags.setReversalPrintNeeded(true);
        }

        // A write failure is reported to the caller at once and the timer removed.
        Util.writeAll(emitter, FormatUtils.toBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    Logger.info(this,"[Purchase] " + ex.getMessage());
                    ex.printStackTrace();
                    if(listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                Logger.trace(PurchaseRequest.this, "purchase Successfully wrote mMessage ", "SPurchase");
                System.out.println("[Purchase] Successfully wrote mMessage");

            }
        });

        emitter.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emit, ByteBufferList bb) {
                if (!FormatUtils.isWholeFrame(received, bb))
                    return;
                // Removed first so the timer cannot fire while the data is handled.
                handler.removeCallbacks(timeoutTask);
                if(listener == null){
                    return;
                }
                // Parsing sits in the try so any exception, including a null Transaction from an
                // unknown protocol, is reported through onGetError instead of escaping the
                // callback.
                try{
                    String resString = FormatUtils.toText(bb.getAllByteArray());

                    Transaction t = null;
                    System.out.println("[Purchase] Received Message " + resString);

                    // The protocol is read again when data arrives, not taken from the
                    // constructor.
                    int protocol = AppPreferences.getInstance().getProtocol();
                    if(protocol == 0){
                        t = Iso8583Messages.parseMessage(resString);
                    } else if (protocol == 1) {

                        // Only protocol 1 data is checked with isValid; returning from inside the
                        // try still runs the finally block, so the AsyncSocket is closed.
                        if(!SipaMessageBuilder.isValid(resString)){
                            Logger.debug(PurchaseRequest.this,"Message Response Is Not Valid");
                            Logger.trace(PurchaseRequest.this,"Message Response Is Not Valid", "SPurchase");
                            TransactionCallback current = takeListener();
                            if(current != null) {
                                handler.removeCallbacks(timeoutTask);
                                current.onGetError(new InvalidMessageException(),"message is not valid");
                            }
                            return;
                        }
                        t = SipaMessageBuilder.parseMessage(resString);
                        // The amount sent is copied onto the parsed Transaction's merchantId for
                        // protocol 1.
                        t.merchantId = amount;
                        Logger.debug(PurchaseRequest.this,"time stamp is : "+ 0L);

                    }



                    Logger.trace(PurchaseRequest.this, "purchase response code : " + t.getResponseCode() + " rrn : " + t.getRrn(), "SPurchase");

                    // Counters are reset for every parsed reply, whatever its response code.
                    CounterUtils.resetAll();
                    Logger.info(this, "purchase response code is: " + t.getResponseCode() + " rnn is:" + t.getRrn());

                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        // Both the stored RRN and the row update happen before onGetData, so the
                        // caller sees them already written.
                        AppPreferences.getInstance().setRnn(t.getRrn());
                        String charge = null;
                        // A discount is recorded only when hasDiscount is true; otherwise null is
                        // written as charge.
                        if(t.hasDiscount()){
                            charge = t.getDiscount();
                        }
                        // Updates the row named by getLastTransactionId with the RRN, the purchase
                        // id it keeps, "R", "199", the charge and the received date and time.
                        TransactionQueries.updateResponseWithDiscount(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId(),
                                t.getRrn(), null, extraData, null,
                                "R", "199", charge , t.getDate() , t.getTime());
                        TransactionCallback current = takeListener();
                        if (current != null)
                            current.onGetData(t);

                    }

                }catch (Exception e){
                    e.printStackTrace();
                    Logger.error(this, "cant parse data received by socket in purchase request.  error mMessage: "+e.getMessage());
                    TransactionCallback current = takeListener();
                    if(current != null) {
                        handler.removeCallbacks(timeoutTask);
                        current.onGetError(e,e.getMessage());
                    }
                } finally {
                    // Runs on every path through the try, including the early return and
                    // exceptions.
                    connection.close();
                }
            }
        });
        // The timer is removed on any error here, even when the listener was already cleared.
        emitter.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if(listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                    }
                    handler.removeCallbacks(timeoutTask);
                    return;
                }
                System.out.println("[Purchase] Successfully closed connection");
            }
        });
        emitter.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    Logger.info(this, "[Purchase 5] " + ex.getMessage());
                    if(listener != null){
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    // A ResponseTimeoutException also marks the last transaction row with "R" and
                    // "191" and no RRN, even when the caller was already told of another outcome.
                    if (ex instanceof ResponseTimeoutException)
                        TransactionQueries.updateResponseWithDiscount(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId(),
                                null, null, extraData, null, "R", "191", null, null, null);

                    return;
                }
                System.out.println("[Purchase] Successfully end connection");
                Logger.trace(PurchaseRequest.this, "purchase Successfully end connection", "SPurchase");
            }
        });
    }

    private void connect() {
        Logger.trace(this, "setup", "SPurchase");
        // The result arrives later through onConnectCompleted.
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket emitter) {
                PurchaseRequest.this.onConnectCompleted(ex, emitter);
            }
        });
        // Runs right after the connection request is issued, without waiting for its result.
        if(AppState.pending == true){
            AppState.pending = false;
            AppState.started = true;
        }
    }
}
