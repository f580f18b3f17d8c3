/*
 * Sends one sign-on or key-setup request to a host and port, then hands the parsed reply, or an
 * error, to a TransactionCallback. The constructor reads the switch type from AppPreferences,
 * builds the matching request, posts timeoutTask on a main-thread Handler and then connects.
 * connect hands the socket to sendConfiguration, which frames and writes the request and installs
 * the data, close and end callbacks. The callback field holds the single outcome: every path that
 * reports clears it, so later paths find it null and stay silent. The reply path and timeoutTask
 * take it through the synchronized takeCallback.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import callback.TransactionCallback;

import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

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

import device.info.DeviceUtil;

import logging.Logger;

import app.prefs.AppPreferences;

public class ConfigurationClient {
    private String host;
    private int port;

    private AsyncSocket connection;

    private Handler handler;
    /**
     * Set on the first successful connect completion, so a repeated completion cannot send the
     * request twice.
     */
    private boolean handshakeStarted = false;
    private TransactionCallback callback;
    /**
     * Built once in the constructor; it stays null when the switch type is neither 0 nor 1.
     */
    private String message;

    public ConfigurationClient(String host, int port, TransactionCallback listener) {
        Logger.info("", "do Configuration");
        this.host = host;
        this.port = port;
        this.callback = listener;
        handler = new Handler(Looper.getMainLooper());
        // The timeout starts counting before the connect is issued, so it bounds connect, write
        // and reply together. timeoutTask is already set here because instance field initializers
        // run before the constructor body.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        int switchType = AppPreferences.getInstance().getSwitchType();
        message = null;


        if (switchType == 0) {
            Logger.info(this, "do s2m configuration");
            message = new Iso8583Messages().buildSignOn();
        } else if (switchType == 1) {
            Logger.info(this, "do sipa configuration");
            // For switch type 1 the request depends on DeviceUtil.isDisabled(): a logon when true,
            // a key request otherwise.
            if (DeviceUtil.isDisabled()) {
                message = SipaMessageBuilder.buildLogonMessage();
            } else {
                message = SipaMessageBuilder.buildKeyRequest();
            }
        }
        Logger.debug("***** ", "Configuration mMessage is :" + message);
        connect();
    }

    private void sendConfiguration(Exception ex, final AsyncSocket connection) {
        // A null callback means an outcome was already reported, for example by timeoutTask firing
        // before the connect completed, so the late socket is only closed.
        if (callback == null) {
            if (connection != null) connection.close();
            return;
        }
        // On a connect failure the error is reported once, the slot is cleared and the pending
        // timeout is cancelled so it cannot report a second error.
        if (ex != null) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onGetError(ex, ex.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (handshakeStarted) return;
        handshakeStarted = true;
        this.connection = connection;
        // A completion with neither an exception nor a socket is reported as a ConnectionException
        // with an empty message.
        if (connection == null && callback != null) {
            callback.onGetError(new ConnectionException(), "");
            callback = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }
        byte[] data = FormatUtils.frame(message);
        // A write error is reported once; a successful write only logs, because the outcome waits
        // for the reply or the timeout.
        Util.writeAll(connection, data, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {

                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onGetError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Configuration] Successfully wrote mMessage");
            }
        });

        connection.setDataCallback(new DataCallback() {
            // This buffer belongs to this callback object, so whatever isWholeFrame keeps in it
            // persists between chunks of the same connection.
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList event) {
                // Returning early leaves the timeout armed while the frame is still incomplete.
                if (!FormatUtils.isWholeFrame(received, event))
                    return;
                handler.removeCallbacks(timeoutTask);

                if (callback == null) return;
                // The bytes of the current event are hex-encoded and parsed by the parser for the
                // switch type, which is read again here; tr stays null for any other type.
                String message = FormatUtils.bytesToHex(event.getAllByteArray());
                int switchType = AppPreferences.getInstance().getSwitchType();
                Transaction tr = null;

                if (switchType == 0) {
                    tr = Iso8583Messages.parseMessage(message);
                } else if (switchType == 1) {
                    tr = SipaMessageBuilder.parseMessage(message);
                }

                Logger.debug("****n Received", message + " configuration Response Code=" + tr.getResponseCode());
                Logger.info("", "configuration response code : " + tr.getResponseCode());

                // The socket is closed before the listener runs.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                // Because takeCallback clears the slot under the lock, cb is null if timeoutTask
                // took it first, and nothing is delivered twice.
                TransactionCallback cb = takeCallback();
                if (cb != null) {
                    cb.onGetData(tr);
                }
                System.out.println("[Configuration] Successfully Received Message<" + message + ">");
            }
        });

        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                // The close callback and the end callback report only on an exception and only
                // while the slot is still filled.
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onGetError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Configuration] Successfully closed connection");
            }
        });

        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onGetError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Configuration] Successfully end connection");
            }
        });
    }

    // reports a timeout or a failed connect when no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            // An open socket means the connect worked but no reply came, reported as
            // ResponseTimeoutException. Otherwise, including a connection still null because
            // sendConfiguration never stored it, a ConnectException is reported.
            if (connection != null && connection.isOpen()) {
                connection.close();
                TransactionCallback cb = takeCallback();
                if (cb != null) {
                    cb.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else {
                TransactionCallback cb = takeCallback();
                if (cb != null) {
                    cb.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            // Stops the shared default AsyncServer that every connect in these clients goes
            // through.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Reads and clears the slot in one locked step, so only one caller of takeCallback receives
     * the listener.
     */
    private synchronized TransactionCallback takeCallback() {
        TransactionCallback cb = callback;
        callback = null;
        return cb;
    }

    private void connect() {
        // The connect runs asynchronously on the default AsyncServer; success and failure both
        // arrive in sendConfiguration.
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                sendConfiguration(ex, conn);
            }
        });
    }
}
