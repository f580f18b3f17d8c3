/*
 * Sends a reversal request built by the S2M or SIPA builder, chosen by the stored switch type. It
 * returns the parsed reply or a single error through a TransactionCallback. The constructor arms a
 * main-looper timeout and connects; handleConnection writes the request and sets data, close and
 * end callbacks on the new socket. These all share the listener field as a one-shot gate, clearing
 * it after reporting. Most also cancel the timeout so it does not later reset AsyncServer. Trace
 * logging tagged SReversal follows each step.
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
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;
import logging.Logger;
import app.prefs.AppPreferences;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.net.ConnectException;
import java.net.InetSocketAddress;

public class ReversalClient {

    private int port;
    private String host;
    private String message;
    /**
     * Set on the first successful onConnected; later calls return without writing again.
     */
    private boolean connected = false;
    private AsyncSocket socket;
    /**
     * Nulled after the first report, which is how the timeout and every callback know the reversal
     * is finished.
     */
    private TransactionCallback listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When the socket is open, it closes it and reports a read timeout as ResponseTimeoutException;
     * otherwise it reports a connect failure. The shared AsyncServer is reset in both branches.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.trace(ReversalClient.this, "purchase time out :  , mISocketListener : " + String.valueOf(listener)
                    , "SReversal");
            TransactionCallback current = takeListener();
            if (socket != null && socket.isOpen()) {
                socket.close();
                if (current != null) {
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else if (current != null) {
                current.onGetError(new ConnectException(), "Socket connect exception");
            }
            AsyncServer.getDefault().stop();
        }
    };

    public ReversalClient(String host, int port, TransactionCallback listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;

        // Posted first so the delay, in milliseconds from preferences, bounds connect, write and
        // reply together.
        handler.postDelayed(timeoutRunnable, AppPreferences.getInstance().getTimeout());

        message = null;
        // switch type 0 is S2M, 1 is SIPA
        int switchType = AppPreferences.getInstance().getSwitchType();
        // Neither builder takes anything from this client; the host and port are the only request
        // inputs it holds.
        if (switchType == 0)
            message = Iso8583Messages.buildReversalRequest();
        else if (switchType == 1)
            message = SipaMessageBuilder.buildReversalRequest();
        Logger.debug(ReversalClient.this, "reversal mMessage length is:" + message.length());
        // Connect starts only after message is set, because the write happens as soon as the
        // connection succeeds.
        connect();
    }

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    private void connect() {
        Logger.trace(ReversalClient.this, "setup", "SReversal");

        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket socket) {

                handleConnection(ex, socket);
            }
        });
    }

    /**
     * Check order: drop a late connection after the timeout, report a connect error, ignore a
     * repeated callback, then store the socket and send.
     */
    private void handleConnection(Exception ex, final AsyncSocket socket) {
        Logger.trace(ReversalClient.this, "handleConnectCompleted", "SReversal");
        // A null listener means the timeout reported first; the late socket is closed so it is not
        // left open.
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
                // Cancelling here stops the timeout from resetting AsyncServer after this error
                // is already delivered.
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }
        if (connected)
            return;
        connected = true;
        ReversalClient.this.socket = socket;
        // Only a failed write is reported; success logs and waits for the data callback.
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
                System.out.println("[Reversal] Successfully wrote mMessage");
                Logger.trace(ReversalClient.this, "[Reversal] Successfully wrote mMessage", "SReversal");

            }
        });

        // Data events are gathered until the length header's count of bytes has arrived; that
        // frame is taken as the whole reply and parsed in the format of the stored switch type.
        socket.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;

                // Cancelled first so the timeout cannot report while the reply is being parsed.
                handler.removeCallbacks(timeoutRunnable);

                if (listener == null) {
                    return;
                }

                String message = FormatUtils.bytesToString(dataEvent.getAllByteArray());
                Log.e("****n Reversal Received", "message length is: " + message.length());
                Transaction transaction = null;

                int switchType = AppPreferences.getInstance().getSwitchType();
                if (switchType == 0)
                    transaction = Iso8583Messages.parseResponse(message);
                else if (switchType == 1) {
                    // SIPA replies must pass isValid before parsing; an invalid one is reported as
                    // InvalidMessageException and ends this callback.
                    if (SipaMessageBuilder.isValid(message))
                        transaction = SipaMessageBuilder.parseResponse(message);
                    else {
                        Logger.trace(ReversalClient.this, "[Reversal] message not valid", "SReversal");

                        TransactionCallback current = takeListener();
                        socket.close();
                        if (current != null) {
                            handler.removeCallbacks(timeoutRunnable);
                            current.onGetError(new InvalidMessageException(), "message is not valid");
                            handler.removeCallbacks(timeoutRunnable);
                        }
                        return;
                    }
                }

                Log.e("****n Reversal Received", "Response code is: " + transaction.getResponseCode());
                System.out.println("[Reversal] Received Message, length " + message.length());
                Logger.trace(ReversalClient.this, "[Reversal] response code : " + transaction.getResponseCode(), "SReversal");

                // The socket is closed and the timeout cancelled again before the listener
                // receives the transaction.
                socket.close();
                handler.removeCallbacks(timeoutRunnable);
                TransactionCallback current = takeListener();
                if (current != null) {
                    current.onGetData(transaction);
                }
            }
        });
        // A close error is reported only if no result has gone out yet; a clean close only logs.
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
                System.out.println("[Reversal] Successfully closed connection");
            }
        });
        // End errors are reported only while the listener is still set; a clean end is logged and
        // traced.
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
                    return;
                }
                System.out.println("[Reversal] Successfully end connection");
                Logger.trace(ReversalClient.this, "[Reversal] Successfully end connection", "SReversal");
            }
        });
    }

}
