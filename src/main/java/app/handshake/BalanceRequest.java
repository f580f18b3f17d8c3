/*
 * Sends one balance inquiry to the switch over a TCP socket and reports exactly one outcome to a
 * TransactionCallback. The constructor arms a timeout on the main looper, builds the request for
 * the configured switch type and starts the connect. handleConnection then writes the request and
 * registers data, close and end callbacks on the socket. Every path that reports also clears
 * listener, so listener doubles as the "still waiting" flag: once it is null, later callbacks, the
 * timeout and late connects do nothing except close the socket. Each report other than the
 * timeout's own also removes the pending timeout.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import callback.TransactionCallback;
import exceptions.ConnectionException;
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

import java.net.ConnectException;
import java.net.InetSocketAddress;

public class BalanceRequest {
    private Handler handler;
    private String host;
    private int port;
    private String track2;
    private String pinBlock;
    /**
     * One-shot receiver of the result; it is set to null right after onGetData or onGetError, so a
     * second report can never reach it.
     */
    private TransactionCallback listener;
    private AsyncSocket connection;
    /**
     * Guards against a second connect completion; only the first one stores the socket, writes the
     * request and installs callbacks.
     */
    private boolean handled = false;
    private String message;
    /**
     * Set once a socket is in hand, so the timeout can tell a silent server (timeout error) from a
     * connect that never finished (connect error).
     */
    private boolean connected = false;

    // Reports a timeout or a failed connect if no response arrived in time
    Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            TransactionCallback current = takeListener();
            if (connected){
                if (connection != null)
                    connection.close();
                if (current != null){
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }
            else if(current != null) {
                current.onGetError(new ConnectException(), "Socket connect exception");
            }
            // Stops the shared default AsyncServer, the same instance connect() uses. It does this
            // whichever branch ran, even when listener was already null.
            AsyncServer.getDefault().stop();
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    public BalanceRequest(String host, int port, String pinBlock, String track2, TransactionCallback listener){
        this.host = host;
        this.port = port;
        this.pinBlock = pinBlock;
        this.track2 = track2;
        this.listener = listener;

        this.handler = new Handler(Looper.getMainLooper());
        // The timeout is armed before the message is built or the socket opened, so it also covers
        // a connect that hangs. postDelayed takes the delay from getTimeout() in milliseconds.
        this.handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        message = null;

        // Type 0 builds the request with Iso8583Messages and type 1 with SipaMessageBuilder. The
        // same setting is read again to pick the parser when the reply arrives.
        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            message = Iso8583Messages.buildAuthRequest(track2, pinBlock);
        } else if (switchType == 1) {
            message = SipaMessageBuilder.buildInquiryRequest(this.track2, this.pinBlock);
        }

        Log.e("***** ", "Balance mMessage is :" + message);
        Log.e("***** ", "Balance mMessage length is :" + message.length());

        // connect() returns at once; the outcome arrives later through handleConnection.
        connect();
    }

    /**
     * Order matters here. A null listener means the request already finished, usually by timeout,
     * so a socket that connects late is just closed. Next, connect errors are reported, and
     * handled stops a repeated completion. Only after that is the socket stored and connected set,
     * so a timeout from this point reports ResponseTimeoutException.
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
        connected = true;

        // A completion with neither an exception nor a socket is still reported, as a
        // ConnectionException with an empty message.
        if (connection == null && listener != null){
            listener.onGetError(new ConnectionException(), "");
            listener = null;
            this.handler.removeCallbacks(timeoutTask);
            return;
        }

        // The write is asynchronous. A failure is reported through the listener; success only logs
        // and leaves the timeout running until the whole reply comes.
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
                    System.out.println("[Balance] Successfully wrote mMessage");
                }
            }
        });

        // Data events are gathered until the length header's count of bytes has arrived, and that
        // frame is parsed as a whole response. The timeout is cancelled first so it cannot fire
        // during parsing. After the first report listener is null, so any later event returns
        // without reading.
        connection.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;

                // This local shadows the message field; the stored request text is left as it was.
                String message = FormatUtils.toText(dataEvent.getAllByteArray());

                Transaction response = null;
                int switchType = AppPreferences.getInstance().getSwitchType();
                if (switchType == 0) {
                    response = Iso8583Messages.parseResponse(message);
                } else if (switchType == 1) {
                    // Only the Sipa path validates before parsing. An invalid frame ends the
                    // request with InvalidMessageException.
                    if(SipaMessageBuilder.isValidMessage(message)) {
                        response = SipaMessageBuilder.parseResponse(message);
                    } else {
                        TransactionCallback current = takeListener();
                        if (current != null) {
                            handler.removeCallbacks(timeoutTask);
                            current.onGetError(new InvalidMessageException(), "message is not valid");
                            handler.removeCallbacks(timeoutTask);
                        }
                        connection.close();
                        return;
                    }
                }

                System.out.println("[Balance] Received Message " + message);

                Log.e("****", "Balance response code is: " + response.getResponseCode() + " rnn is:" + response.getRrn() + " mande is :" + response.getBalance());

                // The socket is closed before the result is delivered. The closed callback this
                // fires finds listener either still set with no exception, or already cleared, so
                // it adds no second report.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                TransactionCallback current = takeListener();
                if (current != null) {
                    handler.removeCallbacks(timeoutTask);
                    current.onGetData(response);
                }
            }
        });

        // Closed and end callbacks report only when they carry an exception and listener is still
        // set; otherwise they just log.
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
                    System.out.println("[Balance] Successfully closed connection");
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
                    System.out.println("[Balance] Successfully end connection");
                }
            }
        });

    }

    /**
     * Both success and failure of the connect go to handleConnection, which sorts them out.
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
