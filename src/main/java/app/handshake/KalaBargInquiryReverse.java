/*
 * Sends one advice message over a fresh TCP connection from the shared AsyncServer, waits for a
 * single reply, and hands the parsed Transaction to the TransactionCallback. The constructor arms
 * a main-looper timeout, builds the message and starts the connect. onConnectCompleted then writes
 * the message and installs the data, close and end callbacks. The listener field is the one-shot
 * guard shared by all of them: every path that reports a result or an error nulls it, so any later
 * callback, the timeout included, finds it null and stays silent.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import exceptions.ResponseTimeoutException;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

import app.prefs.AppPreferences;

import callback.TransactionCallback;
import exceptions.ConnectionException;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

import logging.Logger;

public class KalaBargInquiryReverse {
    /**
     * Fixed for the object's lifetime.
     */
    private final String host;
    private final int port;
    private final String amount;


    private AsyncSocket socket;
    private String message;
    private TransactionCallback listener;
    /**
     * Set on the first successful connect completion so that a second completion cannot write the
     * message or install callbacks again.
     */
    private boolean handshakeStarted = false;

    private final Handler handler;
    /**
     * Set once a connection is accepted; the timeout uses it to choose between a time-out error,
     * which also closes the socket, and a connect error.
     */
    private boolean socketConnected = false;
    // Reports a timeout or a failed connect if no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(KalaBargInquiryReverse.this, "kalabarg time out, mIsSocketConnected : " + socketConnected + " , mISocketListener : " + listener,"SKalaBarg");
            TransactionCallback current = takeListener();
            if (socketConnected) {
                if (socket != null)
                    socket.close();
                if (current != null) {
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else {
                if (current != null) {
                    current.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            // Runs on both branches, even when the listener was already null.
            AsyncServer.getDefault().stop();
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    public KalaBargInquiryReverse(String host, int port, String amount, String track2, String stan, TransactionCallback listener) {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.listener = listener;
        // Bound to the main looper, so timeoutTask always runs on the main thread whatever thread
        // builds this object.
        handler = new Handler(Looper.getMainLooper());
        // The timer is armed before connecting so that a connect that never completes is still
        // reported; the delay is read once, here.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        message = "";

            // Built only from amount, track2 and stan; the last two are not kept as
            // fields.
            message = SipaMessageBuilder.buildAdviceMessage(amount, track2, stan);

        Logger.info("***** ", "KalaBarg Inquiry Reverse mMessage is :" + message);

        // Called last because the connect completion reads listener, message and handler, which
        // must already be set.
        connect();
    }

    /**
     * Receives either an exception or a connection from AsyncServer. A null listener means the
     * request already ended, for example by timeout, so a late connection is closed and ignored.
     */
    private void onConnectCompleted(Exception exception, AsyncSocket connection) {
        Logger.log(this, "handleConnectCompleted ", "KalaBargInquiryReverse");
        if (listener == null) {
            if (connection != null)
                connection.close();

            return;
        }

        // A connect failure is reported once, and the timer is cancelled so it cannot report a
        // second error.
        if (exception != null) {
            Logger.info(this, "[Purchase 2] " + exception.getMessage());
            exception.printStackTrace();
            if (listener != null) {
                listener.onGetError(exception, exception.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
        } else {
            Logger.debug(this, "purchase do handshake");
            if (handshakeStarted)
                return;

            handshakeStarted = true;
            socket = connection;
            socketConnected = true;
            // A null connection without an exception is reported as a ConnectionException with an
            // empty message.
            if (connection == null) {
                if (listener != null) {
                    listener.onGetError(new ConnectionException(), "");
                    listener = null;
                    handler.removeCallbacks(timeoutTask);
                    return;
                }
            }
            // The write is asynchronous; its callback only reports failures, and the reply itself
            // arrives through the data callback set below.
            Util.writeAll(connection, FormatUtils.encode(message), new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if (ex != null) {
                        Logger.info(this, "[Purchase] " + ex.getMessage());
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onGetError(ex, ex.getMessage());
                            listener = null;
                            handler.removeCallbacks(timeoutTask);
                        }

                        return;
                    }

                    Logger.log(KalaBargInquiryReverse.this, "purchase Successfully wrote mMessage ", "KalaBargInquiryReverse");
                    System.out.println("[Purchase] Successfully wrote mMessage");
                }
            });

            connection.setDataCallback(new DataCallback() {
                final ByteBufferList received = new ByteBufferList();

                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                    if (!FormatUtils.isWholeFrame(received, bb))
                        return;
                    // A whole reply cancels the timer first, even when the listener is already
                    // null, so a late reply never also triggers a timeout report.
                    handler.removeCallbacks(timeoutTask);
                    Transaction receivedMessage = null;

                    if (listener == null)
                        return;

                    try {
                        String responseMessage = FormatUtils.decode(bb.getAllByteArray());
                        System.out.println("[KalaBargInquiryReverse] Received Message " + responseMessage);

                        // The parser is chosen from the switch type read when the reply arrives: 0
                        // uses Iso8583Messages, 1 uses the Sipa response parser and stamps the
                        // terminal id setting on the result as its terminalId.
                        switch (AppPreferences.getInstance().getSwitchType()) {
                            case 0:
                                receivedMessage = Iso8583Messages.parseMessage(responseMessage);
                                break;

                            case 1:

                                receivedMessage = SipaMessageBuilder.parseMessageResponse(responseMessage);
                                receivedMessage.terminalId = AppPreferences.getInstance().getTerminalId(-1);

                                Logger.debug(KalaBargInquiryReverse.this, "time stamp is : " + 0L);

                                break;
                        }



                        Logger.log(KalaBargInquiryReverse.this, "KalaBargInquiryReverse response code : " + receivedMessage.getResponseCode() + " rrn : " + receivedMessage.getRrn(), "SKalaBarg");
                        Logger.info(this, "KalaBargInquiryReverse response code is: " + receivedMessage.getResponseCode() + " rnn is:" + receivedMessage.getRrn());

                        if (listener != null) {
                            handler.removeCallbacks(timeoutTask);
                            // The reply's RRN is saved in AppPreferences before the listener is
                            // called, so the listener already sees it stored.
                            AppPreferences.getInstance().setRnn(receivedMessage.getRrn());

                            TransactionCallback current = takeListener();
                            if (current != null)
                                current.onGetData(receivedMessage);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(this, "cant parse data received by socket in kalabarg request.  error mMessage: " + e.getMessage());
                        TransactionCallback current = takeListener();
                        if (current != null) {
                            handler.removeCallbacks(timeoutTask);
                            current.onGetError(e, e.getMessage());
                        }
                    } finally {
                        // The socket is closed after the first reply whether parsing succeeded or
                        // failed, so the connection serves only this one exchange.
                        socket.close();
                    }

                }
            });

            connection.setClosedCallback(e -> onSocketClosed(e));

            // The end callback reports only errors; a clean end is just logged.
            connection.setEndCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if (ex != null) {
                        ex.printStackTrace();
                        Logger.info(this, "[Kalabarg 5] " + ex.getMessage());
                        if (listener != null) {
                            listener.onGetError(ex, ex.getMessage());
                            listener = null;
                            handler.removeCallbacks(timeoutTask);
                        }
                        return;
                    }

                    System.out.println("[Kalabarg] Successfully end connection");
                    Logger.log(KalaBargInquiryReverse.this, "kalabarg Successfully end connection", "SKalaBarg");
                }
            });

        }
    }

    /**
     * If a close error arrives while the request is still waiting, it is reported as the failure.
     * A close after a reply was delivered finds the listener null and does nothing.
     */
    private void onSocketClosed(Exception ex) {
        if (listener == null)
            return;

        if (ex != null) {
            ex.printStackTrace();
            listener.onGetError(ex, ex.getMessage());
            listener = null;
            handler.removeCallbacks(timeoutTask);
            return;

        }

        System.out.println("[Kalabarg] Successfully closed connection");
    }

    private void connect() {
        Logger.log(this, "setup", "KalaBargInquiryReverse");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), (e, socket) -> onConnectCompleted(e, socket));
    }

}
