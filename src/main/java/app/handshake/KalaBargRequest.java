/*
 * Sends one product authorization request over a TCP socket on the default AsyncServer and hands
 * the parsed reply to a TransactionCallback. The constructor starts a main-thread watchdog, builds
 * the message and connects. onConnectCompleted then writes the message and installs data, close
 * and end callbacks. Those callbacks and the watchdog share the listener field. Each one that
 * reports clears it, so the caller hears at most once from those paths. Unlike the purchase flow,
 * no transaction row, reversal flag or counter is touched here.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.prefs.AppPreferences;
import logging.Logger;

import callback.TransactionCallback;

import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

import products.ProductItem;

/**
 * Each instance drives a single request from its constructor.
 */
public class KalaBargRequest {
    private final String host;
    private final int port;
    private final String amount;
    private TransactionCallback listener;
    private boolean isHandshakeDone = false;
    private boolean isSocketConnected = false;
    private AsyncSocket connection;
    private final Handler handler;
    private String message;

    /**
     * track2 and items are used only to build message and are not kept in fields.
     */
    public KalaBargRequest(final String host, final int port, String amount, String track2,  final ArrayList<ProductItem> items, final TransactionCallback listener) {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // The watchdog is posted before connecting, so its timeout spans connecting, writing and
        // waiting for the reply.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        this.message = "";
        // Always built with SipaMessageBuilder, whatever the switch type, and it replaces the
        // empty string set just before.
        message = SipaMessageBuilder.buildAuthorizationRequest(amount, track2, items);
        Logger.debug("***** ", "KalaBarg mMessage is :" + message);
        connect();
    }

    private void connect() {
        Logger.trace(this, "setup", "SPurchase");
        // connect to the server
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), this::onConnectCompleted);
    }

    /**
     * Either reports the connect error or sets up the socket and sends message. A completion that
     * arrives after the listener was cleared only closes the late socket.
     */
    private void onConnectCompleted(Exception error, AsyncSocket result) {
        Logger.trace(this, "handleConnectCompleted ", "SPurchase");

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

        // A repeated completion is ignored once the first one has set up the socket.
        if (isHandshakeDone) {
            return;
        }
        isHandshakeDone = true;
        connection = result;
        // Marked connected before the null check. A null result is still reported here, and the
        // listener is cleared before the watchdog could report it.
        isSocketConnected = true;
        if (connection == null && listener != null) {
            listener.onGetError(new ConnectionException(), "");
            listener = null;
            // disable watchdog timer
            handler.removeCallbacks(timeoutTask);
            return;
        }
        //handshake passed


        Util.writeAll(connection, FormatUtils.stringToBytes(message),
                new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        // Only a failed write is reported. A successful write just logs and leaves
                        // the watchdog running until a reply arrives.
                        if (e != null) {
                            Logger.debug(this, "[Purchase] " + e.getMessage());
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onGetError(e, e.getMessage());
                                listener = null;
                                handler.removeCallbacks(timeoutTask);
                            }
                            return;
                        }
                        Logger.trace(KalaBargRequest.this, "purchase Successfully wrote mMessage ", "SKalaBarg");
                        System.out.println("[Purchase] Successfully wrote mMessage");
                    }
                });

        // receive the response
        connection.setDataCallback(new DataCallback() {
            // Persists across every chunk on this connection. Nothing below runs until
            // FormatUtils.isWholeFrame returns true for it and the new data.
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;
                // disable watchdog timer
                handler.removeCallbacks(timeoutTask);
                if (listener == null) {
                    return;
                }
                try {
                    // Decodes the bytes held in dataEvent, not in received.
                    String receivedMessage = FormatUtils.bytesToString(dataEvent.getAllByteArray());
                    System.out.println("[Kalabarg] Received Message " + receivedMessage);
                    Transaction transaction = null;
                    int switchType = AppPreferences.getInstance().getSwitchType();
                    // The request is always Sipa, but the reply is parsed by the configured switch
                    // type. With type 1 it is verified first and parsed with parseMessageAlt.
                    if (switchType == 0) {
                        transaction = Iso8583Messages.parseMessage(receivedMessage);
                    } else if (switchType == 1) {
                        if (SipaMessageBuilder.verifyMessage(receivedMessage)) {
                            transaction = SipaMessageBuilder.parseMessageAlt(receivedMessage);
                        } else {
                            Logger.info(KalaBargRequest.this, "Message Response Is Not Valid");
                            Logger.trace(KalaBargRequest.this, "Message Response Is Not Valid", "SKalaBarg");
                            TransactionCallback current = takeListener();
                            if (current != null) {
                                // disable watchdog timer
                                handler.removeCallbacks(timeoutTask);
                                current.onGetError(new InvalidMessageException(),
                                        "message is not valid");
                            }
                            return;
                        }
                        // The terminal id from preferences, with -1 as the fallback passed to
                        // getTerminalId, replaces the value from a parsed Sipa reply.
                        transaction.terminalId = AppPreferences.getInstance().getTerminalId(-1);
                        long timeStamp = 0;
                        Logger.info(KalaBargRequest.this, "time stamp is : " + timeStamp);
                    }

                    // For a switch type other than 0 or 1, transaction is still null here. The
                    // next line throws, and the catch block reports that as an error.
                    final Transaction tra = transaction;
                    Logger.trace(KalaBargRequest.this, "purchase response code : " + transaction.getResponseCode()
                            + " rrn : " + transaction.getRrn(), "SKalaBarg");
                    Logger.debug(this, "kalabarg response code is: " + tra.getResponseCode() + " rnn is:" + tra.getRrn());
                    if (listener != null) {
                        // disable watchdog timer
                        handler.removeCallbacks(timeoutTask);
                        // The reply's RRN is stored in preferences before the caller is handed the
                        // transaction.
                        AppPreferences.getInstance().setRnn(tra.getRrn());

                        TransactionCallback current = takeListener();
                        if (current != null)
                            current.onGetData(tra);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(this,
                            "cant parse data received by socket in kalabarg request.  error mMessage: "
                                    + e.getMessage());
                    TransactionCallback current = takeListener();
                    if (current != null) {
                        // disable watchdog timer
                        handler.removeCallbacks(timeoutTask);
                        current.onGetError(e, e.getMessage());
                    }
                } finally {
                    // The socket is closed after every whole frame, so only one reply is read per
                    // request.
                    connection.close();
                }
            }
        });

        // on connection close
        connection.setClosedCallback(this::onConnectionClosed);

        // on connection end callback
        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                if (e != null) {
                    e.printStackTrace();
                    Logger.debug(this, "[Kalabarg 5] " + e.getMessage());
                    if (listener != null) {
                        listener.onGetError(e, e.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Kalabarg] Successfully end connection");
                Logger.trace(KalaBargRequest.this, "kalabarg Successfully end connection", "SKalaBarg");


            }
        });
    }

    /**
     * Reports only a close that carries an exception, and only if no other path has answered yet.
     */
    private void onConnectionClosed(Exception e) {
        if (listener == null) {
            return;
        }

        if (e != null) {
            e.printStackTrace();
            listener.onGetError(e, e.getMessage());
            listener = null;
            // disable watchdog timer
            handler.removeCallbacks(timeoutTask);
        } else {
            System.out.println("[Kalabarg] Successfully closed connection");
        }
    }

    /**
     * If the socket never connected, the caller gets a ConnectException. Otherwise the socket is
     * closed and a ResponseTimeoutException is reported.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.trace(KalaBargRequest.this,
                    "kalabarg time out, mIsSocketConnected : " + isSocketConnected
                    + " , mISocketListener : " + listener, "SKalaBarg");
            // The listener is taken before branching, so a reply handled at the same moment
            // through takeListener cannot also reach the caller.
            TransactionCallback current = takeListener();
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
            // This stops the shared default AsyncServer, which ends every connection on it, not
            // only this one.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Atomically reads and clears the listener under this object's lock, so only one of the
     * takeListener callers gets a non-null callback.
     */
    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }
}
