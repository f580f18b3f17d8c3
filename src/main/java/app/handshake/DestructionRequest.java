/*
 * Sends a destruction message to the switch and delivers the parsed reply, or a single error, to a
 * TransactionCallback. The constructor arms a main-looper timeout, builds the message for the
 * configured switch type and connects. handleConnection writes the message and installs the data,
 * close and end callbacks. listener is cleared after every report, so the timeout, late connects
 * and later socket events find nothing to notify. No terminal or merchant data is passed in: each
 * switch type's buildDestructionMessage takes no arguments.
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

public class DestructionRequest {
    private Handler handler;
    private String host;
    private int port;
    private TransactionCallback listener;
    private AsyncSocket connection;
    private boolean handled = false;
    /**
     * The outgoing text; it is set on switch types 0 and 1 and stays null otherwise.
     */
    private String message;

    // Reports a timeout or a failed connect if no response arrived in time
    Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            AsyncServer.getDefault().post(new Runnable() {
                @Override
                public void run() {
                    // Picks the error from the socket's state. A stored socket that is still open means
                    // the server did not answer, so ResponseTimeoutException is reported. No socket, or
                    // one already closed, is reported as ConnectException.
                    if (connection != null && connection.isOpen()){
                        connection.close();
                        if (listener != null){
                            listener.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                            listener = null;
                        }
                    }
                    else if(listener != null) {
                        listener.onGetError(new ConnectException(), "Socket connect exception");
                        listener = null;
                    }
                    // Closes this request's own socket, whichever error was sent.
                    if (connection != null)
                        connection.close();
                }
            });
        }
    };

    public DestructionRequest(String host, int port, TransactionCallback listener){
        Logger.debug("", "do request destruction");
        this.host = host;
        this.port = port;
        this.listener = listener;

        this.handler = new Handler(Looper.getMainLooper());
        // Armed before connecting, so a hanging connect is also cut off after the configured
        // delay.
        this.handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        message = null;

        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            Logger.debug(this, "do s2m request destruction");
            message = Iso8583Messages.buildDestructionMessage();
        } else if (switchType == 1) {
            Logger.debug(this, "do sipa request destruction");
            message = SipaMessageBuilder.buildDestructionMessage();
        }

        Logger.error("***** ", "Destruction message is :" + message);

        connect();
    }

    /**
     * A null listener means the request already finished, so a late socket is closed. Connect
     * errors are reported next, and handled blocks repeated completions. Only then is the socket
     * stored, which lets the timeout tell a silent server from a failed connect.
     */
    private void handleConnection(Exception ex, AsyncSocket connection) {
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

        // A completion with neither an exception nor a socket is reported as a ConnectionException
        // with an empty message.
        if (connection == null && listener != null){
            listener.onGetError(new ConnectionException(), "");
            listener = null;
            this.handler.removeCallbacks(timeoutTask);
            return;
        }

        // The write result only matters on failure; success leaves the timeout running until the
        // whole reply arrives.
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
                    connection.close();
                } else {
                    System.out.println("[DESTRUCTION] Successfully wrote mMessage");
                }
            }
        });

        // Data events are gathered until the length header's count of bytes has arrived; that
        // frame is parsed as the whole reply. Neither switch type validates the frame here; the
        // decoded text goes straight to the parser. Later events return early because listener is
        // cleared.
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
                } else if (switchType == 1) {
                    response = SipaMessageBuilder.parseResponse(message);
                }
                Logger.error("****n Received", message);
                Logger.debug("", "destruction response code : " + response.getResponseCode());
                // The socket is closed and the timeout cancelled again before the listener
                // receives the reply.
                connection.close();
                handler.removeCallbacks(timeoutTask);

                if (listener != null) {
                    listener.onGetData(response);
                    listener = null;
                }

                System.out.println("[DESTRUCTION] Successfully Received Message<"+ message + ">");
            }
        });

        // Closed and end callbacks report only when they carry an exception and listener is still
        // set.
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
                    System.out.println("[DESTRUCTION] Successfully closed connection");
                }
            }
        });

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
                    System.out.println("[DESTRUCTION] Successfully end connection");
                }
            }
        });

    }

    /**
     * Both outcomes of the connect go to handleConnection.
     */
    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port),  new ConnectCallback() {

            @Override
            public void onConnectCompleted(Exception exception, AsyncSocket connection) {
                handleConnection(exception, connection);
            }
        });
    }
}
