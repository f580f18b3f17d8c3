/*
 * Sends a roll request to the switch and passes the parsed reply, or one error, to a
 * TransactionCallback. The constructor starts a main-looper timeout, builds the request and begins
 * connecting. handleConnection stores the socket, writes the bytes and installs the data, close
 * and end callbacks. A roll request is built, and its reply parsed, for both switch types. The
 * listener field is shared by the timeout and every callback and is nulled after the first report,
 * so later events are ignored.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import callback.TransactionCallback;
import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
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

public class RollClient {

    private int port;
    private String host;
    private String message;
    /**
     * Set by the first successful onConnected; any repeat returns before writing.
     */
    private boolean connected = false;
    /**
     * One-shot: nulled after the first result or error is delivered.
     */
    private TransactionCallback listener;
    private AsyncSocket socket;

    /**
     * Created in the constructor, on the main looper, just before the timeout is posted on it.
     */
    private Handler handler;
    /**
     * An open socket is closed and reported as a timeout with ResponseTimeoutException; otherwise a
     * connect failure is reported. AsyncServer is reset afterwards in both cases.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (socket != null && socket.isOpen())
            {
                socket.close();
                TransactionCallback l = takeListener();
                if (l != null)
                {
                    l.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }
            else
            {
                TransactionCallback l = takeListener();
                if (l != null)
                {
                    l.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            AsyncServer.getDefault().stop();
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback l = listener;
        listener = null;
        return l;
    }

    public RollClient(final String host, final int port, final TransactionCallback listener) {
        Logger.info("", "do request roll");
        this.host = host;
        this.port = port;
        this.listener = listener;

        handler = new Handler(Looper.getMainLooper());

        // Posted before connect so the stored delay, in milliseconds, covers the whole exchange.
        handler.postDelayed(timeoutRunnable, AppPreferences.getInstance().getTimeout());

        // switch type 0 is S2M, 1 is SIPA
        int switchType=AppPreferences.getInstance().getSwitchType();
        message=null;
        if(switchType==0)
        {
            Logger.info(RollClient.this, "do s2m request roll");
            message=Iso8583Messages.buildRollRequest();
        }
        else if (switchType==1)
        {
            Logger.info(RollClient.this, "do sipa request roll");
            message=SipaMessageBuilder.buildRollRequest();
        }

        Logger.debug("***** ", "Roll message is :" + message);

        // Started after message is set, since handleConnection writes it as soon as the socket
        // arrives.
        connect();
    }

    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket socket) {
                handleConnection(ex, socket);

            }
        });
    }

    private void handleConnection(Exception ex, final AsyncSocket socket)
    {


        // The timeout has already reported, so a connection arriving now is closed and dropped.
        if (listener == null) {
            if (socket != null)
                socket.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            TransactionCallback l = takeListener();
            if (l != null) {
                l.onGetError(ex, ex.getMessage());
                // Cancelling keeps the timeout from resetting AsyncServer after this error was
                // reported.
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }
        // Stops a repeated onConnected from writing the request a second time.
        if (connected)
            return;
        connected = true;
        RollClient.this.socket = socket;
        // No exception but no socket is still a failure, reported as ConnectionException with an
        // empty message.
        if (socket == null) {
            TransactionCallback l = takeListener();
            if (l != null) {
                l.onGetError(new ConnectionException(), "");
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }

        // Only a failed write is reported; the reply is handled by the data callback.
        Util.writeAll(socket, FormatUtils.stringToBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    TransactionCallback l = takeListener();
                    if (l != null) {
                        l.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    socket.close();
                    return;
                }
                System.out.println("[ROLL] Successfully wrote mMessage");
            }
        });
        // Once the length header's count of bytes has arrived, that frame is taken as the full
        // reply: parsed, socket closed, timeout cancelled, then handed to the listener.
        socket.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;
                // Cancelled before parsing so the timeout cannot fire a second report meanwhile.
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
                    transaction=SipaMessageBuilder.parseResponse(message);
                }

                Logger.debug("****n Received", message);
                Logger.info("", "roll response code : " + transaction.getResponseCode());
                socket.close();
                handler.removeCallbacks(timeoutRunnable);
                TransactionCallback l = takeListener();
                if (l != null) {
                    l.onGetData(transaction);
                }
                // Printed after the listener has been given the result, so this log line comes
                // last.
                System.out.println("[ROLL] Successfully Received Message<" + message + ">");
            }
        });
        // Close errors reach the listener only if nothing was reported before; a clean close only
        // logs.
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    TransactionCallback l = takeListener();
                    if (l != null) {
                        l.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    return;
                }
                System.out.println("[ROLL] Successfully closed connection");
            }
        });
        // End errors are reported while the listener is still set; a clean end just logs.
        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    TransactionCallback l = takeListener();
                    if (l != null) {
                        l.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    return;
                }
                System.out.println("[ROLL] Successfully end connection");

            }
        });
    }
}
