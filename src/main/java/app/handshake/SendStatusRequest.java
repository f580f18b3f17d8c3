/*
 * Sends the terminal's status report (TmsMessages.buildStatus, with the last known location) to
 * the TMS and reports the parsed reply, or an error, to a ResultListener exactly once. Works as
 * TmsBeginClient does: a main-looper timeout armed before connecting, one write with the length
 * written over the message's first two characters, the reply read once the bytes its length
 * header counts have arrived.
 */
package app.handshake;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import transaction.ResultListener;

import exceptions.ResponseTimeoutException;

import app.bankcard.FormatUtils;
import app.bankcard.ServerResponse;
import app.bankcard.TmsMessages;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import logging.Logger;

import app.prefs.AppPreferences;

/**
 * One instance serves one request. The constructor starts the work and nothing resets it, so a
 * second status report needs a new object.
 */
public class SendStatusRequest {
    private String host;
    private int port;
    private Location location;
    /**
     * Also serves as the done flag. Whichever path reports a reply or an error sets it to null,
     * and each later path checks it first, so the listener is not called a second time.
     */
    private ResultListener callback;
    /**
     * Stays null until a connect succeeds. timeoutTask reads it to tell a connect that never
     * finished apart from a reply that never came.
     */
    private AsyncSocket connection;
    private Handler handler;

    public SendStatusRequest(String host, int port, Location location, ResultListener callback) {
        this.host = host;
        this.port = port;
        this.location = location;
        this.callback = callback;
        // The handler is bound to the main looper, so timeoutTask runs on the UI thread while the
        // socket callbacks run on AsyncServer's thread. That is why callback is taken and cleared
        // under a lock in the reply and timeout paths.
        handler = new Handler(Looper.getMainLooper());
        // The timeout is armed before connecting, so a connect that hangs is bounded by the same
        // delay, which postDelayed reads in milliseconds.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        connect();
    }

    private void sendStatus(Exception ex, final AsyncSocket connection) {
        // A null callback here means the timeout fired before the connect finished. The late
        // socket is closed and nothing more is reported.
        if (callback == null) {
            if (connection != null) connection.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            callback.onError(ex, ex.getMessage());
            callback = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }

        this.connection = connection;
        String message = TmsMessages.buildStatus(location);
        Logger.debug("***** ", "message for send status is:" + message + " - ");
        byte[] data = message.getBytes();
        // the first two bytes carry the header: the payload length, high byte first
        data[0] = (byte) ((data.length - 2) >> 8);
        data[1] = (byte) (data.length - 2);
        Util.writeAll(connection, data, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    connection.close();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                }
            }
        });

        connection.setDataCallback(new DataCallback() {
            // This buffer is created once per connection and passed to FormatUtils.isWholeFrame on
            // each chunk along with the new event; the callback returns early until that call
            // answers true.
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList event) {
                if (!FormatUtils.isWholeFrame(received, event))
                    return;
                // The timeout is cancelled before anything else, so it cannot report over a reply
                // that has already arrived.
                handler.removeCallbacks(timeoutTask);
                if (callback == null) {
                    return;
                }
                // The bytes become a hex string, so substring(4) drops four hex digits, which are
                // the two-byte length header, before unwrap and parse.
                String message = FormatUtils.unwrap(FormatUtils.bytesToHex(event.getAllByteArray()).substring(4));
                Logger.debug("Received", "Received send status : " + message);
                ServerResponse response = TmsMessages.parseResponse(message);
                connection.close();
                ResultListener listener;
                // This uses the same take-and-clear as timeoutTask under the same lock, so only
                // one of the two paths obtains the listener.
                synchronized (SendStatusRequest.this) {
                    listener = callback;
                    callback = null;
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        });

        // Only a close with an error is reported. A clean close leaves the request open for the
        // reply or the timeout to settle.
        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null && callback != null) {
                    callback.onError(ex, ex.getMessage());
                    callback = null;
                    handler.removeCallbacks(timeoutTask);
                }
            }
        });

        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null && callback != null) {
                    callback.onError(ex, ex.getMessage());
                    callback = null;
                    handler.removeCallbacks(timeoutTask);
                }
            }
        });
    }

    // reports a timeout, or a failed connect, when no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ResultListener listener;
            synchronized (SendStatusRequest.this) {
                listener = callback;
                callback = null;
            }
            // An open connection means the connect worked but no reply came, which is a timeout.
            // Otherwise the connect never completed. Closing here fires the closed callback, but
            // it finds callback already null.
            if (connection != null && connection.isOpen()) {
                connection.close();
                if (listener != null) {
                    listener.onError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else if (listener != null) {
                listener.onError(new ConnectException(), "Socket connect exception");
            }
        }
    };

    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                sendStatus(ex, conn);
            }
        });
    }
}
