/*
 * Sends a query request to the switch and passes the parsed reply, or one error, to a
 * TransactionCallback. The constructor posts a main-looper timeout, builds the request and
 * connects. handleConnection stores the socket, writes the request and installs the data, close
 * and end callbacks. A request is built only for switch type 1, while a reply is parsed in either
 * format. The listener field is a one-shot flag shared by the timeout and all socket callbacks:
 * whichever reports first clears it, and the rest see null and stay silent.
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
import app.transactions.TransactionQueries;

import ir.co.meldavo.pos.model.Application;

import java.net.ConnectException;
import java.net.InetSocketAddress;

public class QueryClient {

    private int port;
    private String host, billId, paymentId;
    private String message;
    /**
     * Guards handleConnection so a second onConnected for this client is ignored once the first
     * has stored a socket.
     */
    private boolean connected = false;
    private AsyncSocket socket;
    /**
     * Cleared after the first report; null afterwards means the query is finished.
     */
    private TransactionCallback listener;

    /**
     * Created on the main looper when the instance is built, so the timeout runs on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tells the two failures apart by socket state. An open socket is closed and reported as
     * ResponseTimeoutException. Otherwise a connect failure is reported. The shared AsyncServer is
     * reset afterwards either way.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (socket != null && socket.isOpen())
            {
                socket.close();
                TransactionCallback current = takeListener();
                if (current != null)
                {
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }
            else
            {
                TransactionCallback current = takeListener();
                if (current != null)
                {
                    current.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            AsyncServer.getDefault().stop();
        }
    };

    public QueryClient(String host, int port, String billId, String paymentId, TransactionCallback listener) {
        this.host = host;
        this.port = port;
        this.billId = billId;
        this.paymentId = paymentId;
        this.listener = listener;

        // Posted before the message is built and the connection started, so the delay in
        // milliseconds bounds the whole exchange.
        handler.postDelayed(timeoutRunnable, AppPreferences.getInstance().getTimeout());

        // switch type 0 is S2M, 1 is SIPA; only SIPA has a query message
        int switchType=AppPreferences.getInstance().getSwitchType();
        message=null;
        if (switchType==1)
            message=SipaMessageBuilder.buildQueryRequest(billId, paymentId);

        Log.e("***** ", "Qabz Query mMessage is :" + message);

        Log.e("***** ", "Qabz Query mMessage length is :" + (message == null ? 0 : message.length()));

        // Started last, after message is set, because handleConnection writes it straight away.
        if (message != null)
            connect();
    }

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket socket) {

                handleConnection(ex,socket);


            }
        });


    }

    private void handleConnection(Exception ex, final AsyncSocket socket){
        // A connection that arrives after the timeout has reported is closed and dropped.
        if (listener == null)
        {
            if (socket != null)
                socket.close();
            return;
        }
        if (ex != null)
        {
            ex.printStackTrace();
            TransactionCallback current = takeListener();
            if (current != null)
            {
                current.onGetError(ex, ex.getMessage());
                // Removing the timeout keeps it from resetting AsyncServer after this error was
                // delivered.
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }
        if (connected)
            return;
        connected = true;
        QueryClient.this.socket = socket;
        // A null socket with no exception is still reported, as ConnectionException with an empty
        // message.
        if (socket == null)
        {
            TransactionCallback current = takeListener();
            if (current != null)
            {
                current.onGetError(new ConnectionException(), "");
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }

        // Failures while writing are reported here; the reply itself goes to the data callback.
        Util.writeAll(socket, FormatUtils.stringToBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null)
                {
                    ex.printStackTrace();
                    TransactionCallback current = takeListener();
                    if (current != null)
                    {
                        current.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    return;
                }
                System.out.println("[Qabz Query] Successfully wrote mMessage");
            }
        });

        // Treats the first whole frame (by its length header) as the complete reply: it is parsed,
        // the socket closed, and the transaction handed to the listener.
        socket.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;

                // Once the reply is whole, cancelled before anything else so the timeout cannot
                // fire while the reply is parsed.
                handler.removeCallbacks(timeoutRunnable);

                if (listener == null) {
                    return;
                }

                String message = FormatUtils.bytesToString(dataEvent.getAllByteArray());
                Logger.debug("Qabz Query Received", message);
                Transaction transaction=null;

                int switchType=AppPreferences.getInstance().getSwitchType();
                // Unlike the request, the reply is parsed for both switch types, and SIPA replies
                // are parsed without an isValid check.
                if(switchType==0)
                    transaction= Iso8583Messages.parseResponse(message);

                else if (switchType==1)
                {
                    transaction=SipaMessageBuilder.parseResponse(message);
                }

                System.out.println("[Qabz Query] Received Message " + message);
                Log.e("****", "qabz query response code is: " + transaction.getResponseCode()+ " rnn is:"+transaction.getRrn());

                // Closed once the reply is parsed, since this client sends nothing more on it; the
                // timeout is cancelled again before the listener is told.
                socket.close();
                handler.removeCallbacks(timeoutRunnable);
                TransactionCallback current = takeListener();
                if (current != null)
                {
                    current.onGetData(transaction);
                }
            }
        });
        // Close errors reach the listener only if no result or error was delivered before.
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null)
                {
                    ex.printStackTrace();
                    TransactionCallback current = takeListener();
                    if (current != null)
                    {
                        current.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    return;
                }
                System.out.println("[Qabz Query] Successfully closed connection");
            }
        });
        // An end error is reported if nothing has been reported yet. A ResponseTimeoutException also
        // marks the record under the stored last transaction id with the values below.
        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null)
                {
                    ex.printStackTrace();
                    TransactionCallback current = takeListener();
                    if (current != null)
                    {
                        current.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    if (ex instanceof ResponseTimeoutException) {
                        TransactionQueries.updateResponseWithDiscount(
                                Application.getAppContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                null,
                                null,
                                null,
                                null,
                                "R",
                                "191",
                                null,
                                null,
                                null
                        );
                    }
                    return;
                }
                System.out.println("[Qabz Query] Successfully end connection");
            }
        });
    }
}
