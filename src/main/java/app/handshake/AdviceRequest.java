/*
 * Sends one advice message for a batch and reports the parsed result, or an error, to a
 * TransactionCallback exactly once. The constructor starts a main-thread timeout, builds the
 * message for the configured protocol and calls connect(), whose AsyncServer.getDefault().connectSocket result goes to
 * onConnectCompleted. That method writes the message through Util.writeAll and registers callbacks for
 * incoming data and for errors; incoming data is parsed, checked first with isValid for the
 * non-zero protocol. All paths share listener, cleared after each report, and the pending
 * timeoutTask.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.prefs.AppPreferences;

import callback.TransactionCallback;

import exceptions.InvalidMessageException;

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

import exceptions.ResponseTimeoutException;

public class AdviceRequest {
    private String host;
    private int port;
    private TransactionCallback listener;
    private String stan;
    private String amount;
    private String rrn;
    private String message;
    private int adviceCode;
    private Handler handler;
    private boolean handshakeSent = false;
    private AsyncSocket connection;

    /**
     * amount, rrn, stan and adviceCode feed only the message built here.
     */
    public AdviceRequest(String host, int port, String amount, String rrn, String stan, int adviceCode, TransactionCallback req) {
        this.host = host;
        this.port = port;
        this.listener = req;
        this.amount = amount;
        this.rrn = rrn;
        this.stan = stan;
        this.adviceCode = adviceCode;
        handler = new Handler(Looper.getMainLooper());
        // timeoutTask is declared below, but field initializers run before the constructor body,
        // so it is already set when posted.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        // protocol 0 is s2m, 1 is sipa
        int protocol = AppPreferences.getInstance().getProtocol();
        message = null;
        if (protocol == 0) {
            // amount is passed as both of the builder's first two arguments, for either
            // protocol.
            message = Iso8583Messages.buildAdviceMessage(amount, amount, rrn, stan, adviceCode);
        } else if(protocol == 1){
            message = SipaMessageBuilder.buildAdviceMessage(amount, amount, rrn, stan, adviceCode);
        }

        Logger.info(this,"advice mMessage is:" +message+" and length is:"+message.length());


        connect();
    }

    /**
     * Fires only if still pending after getTimeout() milliseconds: an open AsyncSocket is closed and
     * reported as ResponseTimeoutException, otherwise ConnectException is reported; AsyncServer.getDefault().stop() is
     * called in both cases.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.trace(AdviceRequest.this, "purchase time out :  , mISocketListener : " + listener, "SAdvice");
            TransactionCallback current = takeListener();
            if(connection != null && connection.isOpen()){
                connection.close();
                if (current != null) {
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }else{
                if(current != null){
                    current.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            AsyncServer.getDefault().stop();
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    /**
     * A null listener means the caller has already been told of an outcome, so a late AsyncSocket is
     * closed and ignored.
     */
    private void onConnectCompleted(Exception ex, AsyncSocket emitter) {
        Logger.trace(this, "handleConnectCompleted", "SAdvice");
        if (listener == null)  {
            if (emitter != null) {
                emitter.close();
            }
            return;
        }
        // A connect failure is reported once and the timer removed so it does not report again.
        if (ex != null) {
            ex.printStackTrace();
            if(listener != null) {
                listener.onGetError(ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        // Only the first successful call writes the message.
        if(handshakeSent){
            return;
        }
        handshakeSent = true;
        connection = emitter;

        // A write failure is reported at once and the timer removed.
        Util.writeAll(emitter, FormatUtils.toBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if(listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Advice] Successfully wrote mMessage");
                Logger.trace(AdviceRequest.this, "[Advice] Successfully wrote mMessage", "SAdvice");
            }
        });

        emitter.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                if (!FormatUtils.isWholeFrame(received, bb))
                    return;
                // Removed before the listener check, so it is cancelled even when the data arrives
                // after another report.
                handler.removeCallbacks(timeoutTask);
                if(listener == null){
                    return;
                }
                String resString = FormatUtils.toText(bb.getAllByteArray());
                Transaction t = null;
                // Protocol 0 data is parsed directly; any other value goes through isValid, and
                // invalid data is reported as InvalidMessageException.
                if(AppPreferences.getInstance().getProtocol() == 0) {
                    t = Iso8583Messages.parseMessage(resString);
                } else {
                    if(SipaMessageBuilder.isValid(resString)){
                        t = SipaMessageBuilder.parseMessage(resString);
                    }else {
                        TransactionCallback current = takeListener();
                        if (current != null) {
                            Logger.trace(AdviceRequest.this, "advice message not valid", "SAdvice");
                            handler.removeCallbacks(timeoutTask);
                            current.onGetError(new InvalidMessageException(), "message is not valid");
                        }
                        connection.close();
                        return;
                    }

                }

                System.out.println("[Advice] Received Message " + resString);
                Logger.info("****n Received Advice","rnn is "+t.getRrn()+" responsecode="+t.getResponseCode());
                Logger.trace(AdviceRequest.this, "advice response code: " + t.getResponseCode(), "SAdvice");

                // The AsyncSocket is closed before onGetData, and the timer removal is repeated before
                // delivering.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                TransactionCallback current = takeListener();
                if (current != null) {
                    current.onGetData(t);
                }
            }
        });
        // Errors here reach the caller only if nothing else has reported yet.
        emitter.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if(listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Advice] Successfully closed connection");
            }
        });
        // Errors here are reported like those above; without an error it only logs.
        emitter.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if(listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Advice] Successfully end connection");
                Logger.trace(AdviceRequest.this, "[Advice] Successfully end connection", "SAdvice");
            }
        });
    }

    private void connect() {
        Logger.trace(this, "setup", "SAdvice");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket emitter) {
                AdviceRequest.this.onConnectCompleted(ex, emitter);
            }
        });
    }
}
