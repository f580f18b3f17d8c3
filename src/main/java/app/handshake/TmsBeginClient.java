/*
 * Sends a TMS begin request built by TmsMessages and hands the parsed ServerResponse, or an error,
 * to a ResultListener. The constructor arms a main-thread timeout read from AppPreferences and
 * connects. sendTmsBegin writes the request with a two-byte length header, and its data callback
 * strips that header, unwraps and parses the reply, closes the socket and delivers the result. The
 * callback field is cleared by every path that reports, so later paths find it null and report
 * nothing.
 */
package app.handshake;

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

import app.ui.ProgressDialogManager;

public class TmsBeginClient {
    private String host;
    private int port;
    private ResultListener callback;
    private AsyncSocket connection;
    private Handler handler;

    public TmsBeginClient(String host, int port, ResultListener callback) {
        this.host = host;
        this.port = port;
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
        // The timeout covers connect, write and reply together; timeoutTask is already set because
        // field initializers run before the constructor body.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        connect();
    }

    private void sendTmsBegin(Exception ex, final AsyncSocket connection) {


        // A null callback means the timeout already reported, so a late socket is only closed.
        if (callback == null) {
            if (connection != null) connection.close();
            return;
        }
        // A connect error is reported once, the timeout is cancelled and the progress dialog is
        // dismissed.
        if (ex != null) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onError(ex, ex.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            ProgressDialogManager.getInstance().dismiss();
            return;
        }

        // Stored so timeoutTask can tell a missing reply (open socket) from a connect that never
        // completed.
        this.connection = connection;
        String message = TmsMessages.buildTmsBegin(false);
        Logger.debug("***** ", "message for TmsBegin is:" + message + " - ");
        // The first two bytes of the encoded request are not payload; they are overwritten with
        // the header.
        byte[] data = message.getBytes();
        // the first two bytes carry the header: the payload length, high byte first
        data[0] = (byte) ((data.length - 2) >> 8);
        // For a 300-byte array the payload is 298 = 0x012A, giving 0x01 then 0x2A. Each cast keeps
        // only the low 8 bits, so the header can hold payloads up to 65535 bytes.
        data[1] = (byte) (data.length - 2);
        // A write error dismisses the dialog and reports once; a successful write only logs while
        // the reply or timeout is awaited.
        Util.writeAll(connection, data, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {

                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[TmsBegin] Successfully wrote message");
            }
        });

        connection.setDataCallback(new DataCallback() {
            // Belongs to this callback object, so whatever isWholeFrame keeps in it persists
            // between chunks.
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList event) {
                if (!FormatUtils.isWholeFrame(received, event))
                    return;
                handler.removeCallbacks(timeoutTask);

                if (callback == null) {
                    return;
                }
                // substring(4) drops the four hex digits of the 2-byte length header before
                // unwrap.
                String message = FormatUtils.bytesToHex(event.getAllByteArray()).substring(4);
                message = FormatUtils.unwrap(message);

                Logger.debug("Received", "Received TmsBegin : " + message);
                ServerResponse tr = TmsMessages.parseResponse(message);
                Logger.info("", "message response : " + tr.getResponseCode());
                Logger.info("", "versions : " + tr.getVersionA() + " - " + tr.getVersionB());
                // The socket is closed before delivery; takeCallback then ensures a timeout that
                // already took the slot suppresses this result.
                connection.close();
                handler.removeCallbacks(timeoutTask);

                ResultListener cb = takeCallback();
                if (cb != null) {
                    cb.onResponse(tr);
                }
            }
        });

        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {

                // The close callback and the end callback report only on an exception and only
                // while the slot is still filled.
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[TmsBegin] Successfully closed connection");
            }
        });

        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    ProgressDialogManager.getInstance().dismiss();
                    return;
                }
                System.out.println("[TmsBegin] Successfully end connection");

            }
        });
    }

    // reports a timeout when no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The slot is taken first, so even with no listener left the socket is still closed
            // and the server stopped. Both branches use the same message and differ only in the
            // exception type.
            ResultListener cb = takeCallback();
            if (connection != null && connection.isOpen()) {
                connection.close();
                if (cb != null) {
                    cb.onError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else {
                if (cb != null) {
                    cb.onError(new ConnectException(), "Socket Time out exception");
                }
            }
            // Stops the shared default AsyncServer used by every connect in these clients.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Reads and clears the slot in one locked step, so only one caller receives the listener.
     */
    private synchronized ResultListener takeCallback() {
        ResultListener cb = callback;
        callback = null;
        return cb;
    }

    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                sendTmsBegin(ex, conn);
            }
        });
    }
}
