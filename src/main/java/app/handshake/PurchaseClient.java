/*
 * Sends one purchase request to the switch over a new socket and reports the outcome exactly once
 * through a TransactionCallback. The constructor arms a main-looper timeout, builds the request in
 * the S2M or SIPA format chosen by the stored switch type, and starts connecting. handleConnection
 * then writes the request and installs the data, close and end callbacks on the socket. The
 * listener field is the one-shot gate they all share: every path that reports clears it, and every
 * later path checks it first. So the timeout, a connect error, a write error or the response can
 * each win, but only the first is delivered.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import callback.TransactionCallback;
import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import app.transactions.TransactionQueries;
import app.util.CounterUtils;

import ir.co.meldavo.pos.model.Application;

import java.net.ConnectException;
import java.net.InetSocketAddress;

public class PurchaseClient {

    private int port;
    /**
     * track2, billId and paymentId are passed unchanged into the request builder.
     */
    private String host, amount, pinBlock, track2, billId, paymentId;
    /**
     * The encoded request, built once in the constructor and turned into bytes only when the
     * socket is ready.
     */
    private String message;
    // timedOut turns true once a socket has been obtained, so the timeout then closes it
    private boolean connected=false, timedOut=false;
    /**
     * Set once in the constructor and nulled after the first report; a null listener means the
     * exchange is over and later events are ignored.
     */
    private TransactionCallback listener;
    /**
     * Stays null until handleConnection receives a socket, so the timeout has nothing to close
     * before then.
     */
    private AsyncSocket socket;

    /**
     * Bound to the main looper, so timeoutRunnable runs on the main thread whichever thread builds
     * the client.
     */
    private Handler handler;


    public PurchaseClient(final String host, final int port, final String amount, final String pinBlock, final String track2, final String billId,final String paymentId, final TransactionCallback listener) {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.pinBlock = pinBlock;
        this.track2=track2;
        this.billId=billId;
        this.paymentId=paymentId;
        this.listener = listener;
        TransactionQueries.startTransaction(Application.getAppContext(), "170000", amount, track2, billId, paymentId, null, null, null);

        handler = new Handler(Looper.getMainLooper());

        // Armed before connecting so the delay, in milliseconds, covers connect, write and
        // response together; with a stored timeout of 30000 the error fires 30 s after
        // construction unless a handler path removes it first.
        handler.postDelayed(timeoutRunnable, AppPreferences.getInstance().getTimeout());

        // switch type 0 is S2M, 1 is SIPA
        int switchType=AppPreferences.getInstance().getSwitchType();
        // Only switch types 0 and 1 produce a request; it is built before connect() so
        // handleConnection can write it straight away.
        message=null;
        if(switchType==0)
            message = Iso8583Messages.buildRequest(this.track2, amount, pinBlock, billId,paymentId, false);

        else if (switchType==1)
            message=SipaMessageBuilder.buildRequest(this.track2, amount, pinBlock, billId,paymentId, false);

        Log.e("***** ", "Qabz mMessage length is :" + message.length());
        // Connecting last means every field the callbacks read is already set when onConnected
        // arrives.
        connect();
    }

    /**
     * Runs once unless cancelled. Before handleConnection gets past its error check, it reports a
     * connect failure. After that, it closes any stored socket and reports a timeout as
     * ResponseTimeoutException. The shared AsyncServer is reset in both cases.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            // Clearing the listener here makes a response or connection that arrives after the
            // timeout fall into the listener == null branches.
            TransactionCallback current = takeListener();
            if (timedOut)
            {
                if (socket!=null) {
                    socket.close();
                }
                if (current != null) {
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }
            else
            {
                if (current != null) {
                    current.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            AsyncServer.getDefault().stop();
            return;
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    /**
     * Opens a new connection through the shared AsyncServer; success or failure arrives in
     * handleConnection.
     */
    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket socket) {

                handleConnection(ex,socket);
            }
        });
    }

    /**
     * Check order matters: a late connection after the timeout is closed and dropped. Then a
     * connect error is reported. Only after both is the socket stored and the request sent.
     */
    private void handleConnection(Exception ex, final AsyncSocket socket){
        // A cleared listener means the timeout already reported; closing the late socket keeps it
        // from staying open with no reader.
        if (listener == null) {
            if (socket != null)
                socket.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onGetError(ex, ex.getMessage());
                listener = null;
                // Cancelling the timeout stops it from later resetting AsyncServer after this
                // error has already been reported.
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }
        connected = true;
        PurchaseClient.this.socket = socket;
        // From here on the timeout treats the exchange as a read timeout rather than a connect
        // failure, even if socket turns out to be null below.
        timedOut = true;
        if (socket == null) {
            if (listener != null) {
                listener.onGetError(new ConnectionException(), "");
                listener = null;
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }

        // Both flags are raised before the request bytes are written, so they are already set if
        // the write, the response or the timeout fails; nothing in this class clears them.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);
        // Only a failed write is reported; success just logs, and the reply is handled by the data
        // callback installed below.
        Util.writeAll(socket, FormatUtils.stringToBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    return;
                }
                System.out.println("[Qabz] Successfully wrote mMessage");
            }
        });

        // Data events are gathered until the length header's count of bytes has arrived, and that
        // frame is parsed as the full response. The finally block then closes the socket, whatever
        // the outcome.
        socket.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;

                try {
                    // Cancelled first so the timeout cannot fire a second report while the reply
                    // is parsed.
                    handler.removeCallbacks(timeoutRunnable);
                    if (listener == null) {
                        return;
                    }

                    String message = FormatUtils.bytesToString(dataEvent.getAllByteArray());
                    Transaction transaction=null;

                    int switchType=AppPreferences.getInstance().getSwitchType();
                    if(switchType==0)
                        transaction= Iso8583Messages.parseResponse(message);

                    else if (switchType==1)
                    {
                        // SIPA replies are validated before parsing; an invalid one is reported as
                        // InvalidMessageException, and finally still closes the socket.
                        if(!SipaMessageBuilder.isValid(message))
                        {
                            TransactionCallback current = takeListener();
                            if (current != null) {
                                handler.removeCallbacks(timeoutRunnable);
                                current.onGetError(new InvalidMessageException(), "message is not valid");
                                handler.removeCallbacks(timeoutRunnable);
                            }
                            return;
                        }
                        transaction=SipaMessageBuilder.parseResponse(message);
                        // The parsed SIPA transaction gets the terminal's id, overwriting
                        // whatever the parser set.
                        transaction.terminalId=AppPreferences.getInstance().getTerminalId(-1);
                    }

                    Log.e("****n Qabz Received", "message length is: " + message.length());

                    System.out.println("[Qabz] Received Message, length " + message.length());
                    Log.e("****", "qabz response code is: " + transaction.getResponseCode()+ " rnn is:"+transaction.getRrn());
                    // Counters are reset as soon as a response parses, before the listener is
                    // checked.
                    CounterUtils.resetAll();
                    if (listener != null)
                    {
                        handler.removeCallbacks(timeoutRunnable);
                        // The reply RRN is saved in preferences. It is also written, with the
                        // reply's date and time, onto the record under the stored last
                        // transaction id, all before the caller hears of success.
                        AppPreferences.getInstance().setRnn(transaction.getRrn());
                        TransactionQueries.updateRsStatusAndResponseCode(
                                Application.getAppContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                transaction.getRrn(),
                                null,
                                "R",
                                "199",
                                null,
                                transaction.getDate(),
                                transaction.getTransactionTime()
                        );
                        TransactionCallback current = takeListener();
                        if (current != null)
                            current.onGetData(transaction);
                    }
                } catch (Exception ex) {
                    // Any exception from parsing, validation or the database update is reported
                    // here instead of escaping the socket callback.
                    TransactionCallback current = takeListener();
                    if (current != null) {
                        handler.removeCallbacks(timeoutRunnable);
                        current.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }finally {
                    // Uses the field rather than the parameter; both name the socket stored in
                    // handleConnection before this callback was installed.
                    PurchaseClient.this.socket.close();
                }
            }
        });
        // A close with an error is reported only if nothing has been reported yet; a clean close
        // just logs.
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    return;
                }
                System.out.println("[Qabz] Successfully closed connection");
            }
        });
        // An end error is reported if the listener is still set. A ResponseTimeoutException also marks
        // the last transaction record with the status values below, whether or not the listener
        // was still set.
        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    if (ex instanceof ResponseTimeoutException) {
                        TransactionQueries.updateResponseWithDiscount(
                                Application.getAppContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                null,
                                null,
                                null,
                                null,
                                "R",
                                "191",
                                null,
                                null,
                                null
                        );
                    }
                    return;
                }
                System.out.println("[Qabz] Successfully end connection");
            }
        });
    }

}
