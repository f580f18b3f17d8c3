/*
 * Sends an advice message built from terminal, merchant, card and trace data, and reports the
 * parsed advice reply, or one error, through a TransactionCallback. As in the other request
 * classes, the constructor arms a main-looper timeout, builds the message and connects.
 * handleConnection writes the message and installs data, close and end callbacks, clearing
 * listener after any report so nothing is reported twice. Most steps are also traced through
 * Logger.trace under the "SAdvice" tag.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import callback.TransactionCallback;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.prefs.AppPreferences;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import logging.Logger;

import java.net.ConnectException;
import java.net.InetSocketAddress;

public class KalaBargAdviceRequest {
    private Handler handler;
    private String host;
    private int port;
    private TransactionCallback listener;
    private AsyncSocket connection;
    /**
     * Only the first connect completion writes the message and installs callbacks.
     */
    private boolean handled = false;
    private String message;
    private String amount;
    private String rrn;
    private String stan;
    /**
     * Passed unchanged to whichever builder the switch type selects; it is read only in the
     * constructor.
     */
    private int adviceCode;

    // Reports a timeout or a failed connect if no response arrived in time
    Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            Logger.trace(KalaBargAdviceRequest.this, "purchase time out : " + " , mISocketListener : " + String.valueOf(listener), "SAdvice");
            // An open stored socket means the server stayed silent, so ResponseTimeoutException
            // is reported. No socket, or a closed one, is reported as ConnectException.
            TransactionCallback current = takeListener();
            if (connection != null && connection.isOpen()){
                connection.close();
                if (current != null){
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }
            else if(current != null) {
                current.onGetError(new ConnectException(), "Socket connect exception");
            }
            // Stops the shared default AsyncServer, whichever error was reported.
            AsyncServer.getDefault().stop();
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    /**
     * paidAmount and track2 are used only by the Sipa builder and are not kept in fields.
     */
    public KalaBargAdviceRequest(String host, int port, String amount, String paidAmount, String track2, String rrn, String stan, int adviceCode, TransactionCallback listener){
        this.host = host;
        this.port = port;
        this.listener = listener;
        this.amount = amount;
        this.rrn = rrn;
        this.stan = stan;
        this.adviceCode = adviceCode;

        this.handler = new Handler(Looper.getMainLooper());
        // Armed before the message is built or the connect starts, so it covers a hanging connect
        // as well as a silent server.
        this.handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        message = null;

        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            message = Iso8583Messages.buildAdviceMessage(this.amount, this.amount, this.rrn, this.stan, this.adviceCode);
        } else if (switchType == 1) {
            message = SipaMessageBuilder.buildAdviceMessage(this.amount, paidAmount, track2, this.rrn, this.stan, this.adviceCode);
        }

        Logger.error(this, "xxx advice mMessage is:" + message + " and length is:" + message.length());

        connect();
    }

    /**
     * A null listener means the request already ended, so a late socket is closed. Next, connect
     * errors are reported, and handled blocks a repeated completion. Only the first good
     * completion stores the socket and sends the message.
     */
    private void handleConnection(Exception ex, AsyncSocket connection) {
        Logger.trace(this, "handleConnectCompleted", "SAdvice");
        if (listener == null) {
            if(connection != null)
                connection.close();
            return;
        }

        if (ex != null){
            ex.printStackTrace();
            if (listener != null) {
                listener.onGetError(ex, ex.getMessage());
                listener = null;
                this.handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (this.handled)
            return;
        this.handled = true;
        this.connection = connection;

        // Asynchronous write; a failure ends the request through the listener, and success only
        // logs and traces.
        Util.writeAll(connection, FormatUtils.toBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else {
                    System.out.println("[Advice] Successfully wrote mMessage");
                    Logger.trace(KalaBargAdviceRequest.this, "[Advice] Successfully wrote mMessage", "SAdvice");
                }
            }
        });

        // The timeout is cancelled as soon as the length header's count of bytes has arrived.
        // That frame is treated as the whole reply, and later events return early once listener
        // is cleared.
        connection.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;

                String message = FormatUtils.toText(dataEvent.getAllByteArray());

                Transaction response = null;
                int switchType = AppPreferences.getInstance().getSwitchType();
                if (switchType == 0) {
                    response = Iso8583Messages.parseResponse(message);
                } else {
                    if(SipaMessageBuilder.isValidMessage(message)) {
                        response = SipaMessageBuilder.parseAdviceResponse(message);
                    } else {
                        TransactionCallback current = takeListener();
                        if (current != null) {
                            Logger.trace(KalaBargAdviceRequest.this, "advice message not valid", "SAdvice");
                            handler.removeCallbacks(timeoutTask);
                            current.onGetError(new InvalidMessageException(), "message is not valid");
                        }
                        connection.close();
                        return;
                    }
                }
                System.out.println("[Advice] Received Message " + message);

                Logger.error("****n Received Advice", "rnn is " + response.getRrn() + " responsecode=" + response.getResponseCode());
                Logger.trace(KalaBargAdviceRequest.this, "advice response code: " + response.getResponseCode(), "SAdvice");

                // The socket is closed before the listener receives the reply; the resulting
                // closed callback adds no second report.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                TransactionCallback current = takeListener();
                if (current != null) {
                    current.onGetData(response);
                }
            }
        });


        // Reports a close carrying an exception only while listener is still set; a clean close
        // just logs.
        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else {
                    System.out.println("[Advice] Successfully closed connection");
                }
            }
        });

        // Same rule for the end callback; a clean end is also traced.
        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else {
                    System.out.println("[Advice] Successfully end connection");
                    Logger.trace(KalaBargAdviceRequest.this, "[Advice] Successfully end connection", "SAdvice");
                }
            }
        });
    }

    /**
     * Both outcomes of the connect are routed to handleConnection.
     */
    private void connect() {
        Logger.trace(this, "setup", "SAdvice");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port),  new ConnectCallback() {

            @Override
            public void onConnectCompleted(Exception exception, AsyncSocket connection) {
                handleConnection(exception, connection);
            }
        });
    }
}
