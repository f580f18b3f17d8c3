/*
 * Requests a balance over a fresh TCP connection from the shared AsyncServer and delivers one
 * parsed Transaction to the TransactionCallback. The constructor arms a main-looper timeout,
 * builds the message (switch type 1 only) and starts the connect. onConnectCompleted writes the
 * message and installs data, close and end callbacks. On a reply, the data callback verifies and
 * parses it, derives the display value in maskedPan, bumps a counter, stores the RRN and reports.
 * The listener field is the one-shot guard across all paths: whichever path reports first nulls
 * it, and every later path, the timeout included, checks it and stays silent.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import exceptions.ResponseTimeoutException;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

import app.emv.tlv.Field55Data;

import app.prefs.AppPreferences;

import app.util.CounterUtils;

import config.AppState;

import sheba.Account;

import callback.TransactionCallback;
import exceptions.ConnectionException;
import exceptions.InvalidMessageException;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import logging.Logger;

public class KahrobaBalanceRequest {
    private String host;
    private int port;
    private String track2;
    private String terminalId;
    private String pan;
    private String pinBlock;
    /**
     * Assigned from the constructor; the reply handling decides reversal from the parsed
     * Transaction instead.
     */
    private boolean needReversal = false;
    private boolean printReversal = false;

    private AsyncSocket socket;
    private String message;
    /**
     * Nulled by whichever path reports first; every other path checks it before calling.
     */
    private TransactionCallback listener;
    /**
     * Becomes true on the first successful connect completion, so a repeated completion cannot
     * write or wire callbacks twice.
     */
    private boolean handshakeStarted = false;

    private Handler handler;
    /**
     * Becomes true once a connection is accepted; the timeout uses it to choose between a time-out
     * error, which also closes the socket, and a connect error.
     */
    private boolean socketConnected = false;
    // Reports a timeout or a failed connect if no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(KahrobaBalanceRequest.this, "purchase time out, mIsSocketConnected : " + socketConnected + " , mISocketListener : " + listener,"KahrobaBalance");
            synchronized (KahrobaBalanceRequest.this) {
            if (socketConnected) {
                if (socket != null)
                    socket.close();
                if (listener != null) {
                    listener.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                    listener = null;
                }
            } else {
                if (listener != null) {
                    listener.onGetError(new ConnectException(), "Socket connect exception");
                    listener = null;
                }
            }
            }
            // Runs on both branches, even if a result was already delivered and the listener is
            // null.
            AsyncServer.getDefault().stop();
        }
    };
    /**
     * Used only as a fallback for maskedPan when the reply gives neither a usable PAN nor a
     * merchant name.
     */
    private String lastFourDigits;
    private ArrayList<Account> transactions;

    public KahrobaBalanceRequest(String host, int port, String pinBlock, String track2, String pan, Field55Data field55Data, TransactionCallback listener, boolean needReversal, String lastFourDigits, ArrayList<Account> transactions) {
        this.host = host;
        this.port = port;
        this.pinBlock = pinBlock;
        this.track2 = track2;
        this.pan = pan;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // The timer is armed before connecting so that a connect that never completes is still
        // reported; the delay is read once, here.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        this.needReversal = needReversal;
        this.transactions = transactions;
        this.lastFourDigits = lastFourDigits;
        message = "";

            // Only switch type 1 has a builder here; for any other type the message stays the
            // empty string set above.
            switch (AppPreferences.getInstance().getSwitchType()){

                case 1:
                    message = SipaMessageBuilder.buildKahrobaBalance(track2, pinBlock, pan, field55Data);
                    break;
            }



        Logger.info("***** ", "KahrobaBalance mMessage length is :" + message.length());

        // Called last because the connect completion reads listener, message and handler, which
        // must already be set.
        connect();
    }

    /**
     * Receives either an exception or a connection. A null listener means the request already
     * ended, for example by timeout, so a late connection is closed and dropped.
     */
    private void onConnectCompleted(Exception exception, AsyncSocket connection) {
        Logger.log(this, "handleConnectCompleted ", "KahrobaBalance");
        if (listener == null) {
            if (connection != null)
                connection.close();

            return;
        }

        if (exception != null) {
            Logger.info(this, "[Purchase 2] " + exception.getMessage());
            exception.printStackTrace();
            if (listener != null) {
                listener.onGetError(exception, exception.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
        } else {
            Logger.log(this, "handshake ", "KahrobaBalance");
            if(listener == null){
                if(connection != null)
                    connection.close();
                return;
            }

            Logger.debug(this, "purchase do handshake");
            if (handshakeStarted)
                return;

            handshakeStarted = true;
            socket = connection;
            socketConnected = true;
            // A null connection without an exception is reported as a ConnectionException with an
            // empty message.
            if (connection == null) {
                if (listener != null) {
                    listener.onGetError(new ConnectionException(), "");
                    listener = null;
                    handler.removeCallbacks(timeoutTask);
                    return;
                }
            }

            Logger.log(this,"set need reversal and reversal print true ","KahrobaBalance");

            // The write is asynchronous; its callback only reports failures, and the reply is
            // handled by the data callback below.
            Util.writeAll(connection, FormatUtils.encode(message), new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if (ex != null) {
                        Logger.info(this, "[Purchase] " + ex.getMessage());
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onGetError(ex, ex.getMessage());
                            listener = null;
                            handler.removeCallbacks(timeoutTask);
                        }

                        return;
                    }

                    Logger.log(KahrobaBalanceRequest.this,"purchase Successfully wrote mMessage ","KahrobaBalance");
                    System.out.println("[Purchase] Successfully wrote mMessage");
                }
            });

            connection.setDataCallback(new DataCallback() {
                final ByteBufferList received = new ByteBufferList();

                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                    if (!FormatUtils.isWholeFrame(received, bb))
                        return;
                    // A whole reply cancels the timer first, even with no listener, so a late
                    // reply cannot also produce a timeout report.
                    handler.removeCallbacks(timeoutTask);
                    Transaction receivedMessage = null;

                    if (listener == null)
                        return;

                    synchronized (KahrobaBalanceRequest.this) {
                    try {
                        String responseMessage = FormatUtils.decode(bb.getAllByteArray());
                        System.out.println("[KahrobaBalance] Received Message " + responseMessage);

                        switch (AppPreferences.getInstance().getSwitchType()) {
                            case 0:
                                receivedMessage = Iso8583Messages.parseMessage(responseMessage);
                                break;

                            case 1:
                                // A type 1 reply must pass verifyMessage before it is parsed. On
                                // failure the return still runs the finally block, so the socket
                                // is closed.
                                if (!SipaMessageBuilder.verifyMessage(responseMessage)) {
                                    Logger.debug(KahrobaBalanceRequest.this, "Message Response Is Not Valid");
                                    Logger.log(KahrobaBalanceRequest.this, "Message Response Is Not Valid","KahrobaBalance");
                                    if (listener != null) {
                                        handler.removeCallbacks(timeoutTask);
                                        listener.onGetError(new InvalidMessageException(), "message is not valid");
                                        listener = null;
                                    }
                                    return;
                                }


                                receivedMessage = SipaMessageBuilder.parseMessage(responseMessage);
                                if (terminalId != null)
                                    receivedMessage.terminalId = terminalId;

                                Logger.debug(KahrobaBalanceRequest.this, "time stamp is : " + 0L);

                                break;
                        }

                        if(receivedMessage != null){
                            // The parsed masking is cleared unless the response code is "00" and
                            // the PAN has at least 16 characters.
                            if(!receivedMessage.getResponseCode().equalsIgnoreCase("00") || receivedMessage.getPan().length() < 16){
                                receivedMessage.maskedPan = "";
                            }


                            // A non-empty merchant name from the field 55 TLV data replaces
                            // maskedPan whatever the response code.
                            MerchantData merchantData = SipaMessageBuilder.parseTlvFields(receivedMessage.getField55());
                            if(merchantData != null && merchantData.merchantName != null && !merchantData.merchantName.isEmpty()){
                                receivedMessage.maskedPan = merchantData.merchantName;
                            }

                            // If maskedPan is still empty, the card's last four digits are used as
                            // the display value. For example, a non-"00" reply with no merchant
                            // name and lastFourDigits "1234" yields "***-***-***-1234".
                            if((receivedMessage.maskedPan == null || receivedMessage.maskedPan.isEmpty()) && lastFourDigits != null && !lastFourDigits.isEmpty()){
                                receivedMessage.maskedPan = "***-***-***-" + lastFourDigits;
                            }



                        }
                        Logger.log(KahrobaBalanceRequest.this, "purchase response code : " + receivedMessage.getResponseCode() + " rrn : " + receivedMessage.getRrn(), "KahrobaBalance");
                        // The print counters are reset for every reply that parses, before the
                        // listener check and whatever the response code.
                        CounterUtils.resetAll();
                        Logger.info(this, "purchase response code is: " + receivedMessage.getResponseCode() + " rnn is:" + receivedMessage.getRrn());

                        if (listener != null) {
                            Logger.info(this, "purchase response code is: "+ receivedMessage.getResponseCode().equalsIgnoreCase("76"));
                            handler.removeCallbacks(timeoutTask);
                            // The RRN is stored before the listener is called, so the listener
                            // sees it already saved.
                            AppPreferences.getInstance().setRnn(receivedMessage.getRrn());
                            // When the parsed Transaction reports that it needs a reversal, its
                            // reversal print runs before the data is delivered.
                            if (receivedMessage.needsReversal())
                                receivedMessage.printReversal();

                            (receivedMessage.getResponseCode().equalsIgnoreCase("76")? listener: listener).onGetData(receivedMessage);
                            listener = null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(this, "cant parse data received by socket in purchase request.  error mMessage: " + e.getMessage());
                        if (listener != null) {
                            handler.removeCallbacks(timeoutTask);
                            listener.onGetError(e, e.getMessage());
                            listener = null;
                        }
                    } finally {
                        // The socket is closed after the first reply on every outcome, so the
                        // connection serves only this exchange.
                        socket.close();
                    }
                    }

                }
            });

            // Unlike the end callback, a close error cancels the timer even when the listener is
            // already null.
            connection.setClosedCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if (ex != null) {
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onGetError(ex, ex.getMessage());
                            listener = null;
                        }
                        handler.removeCallbacks(timeoutTask);
                        return;

                    }

                    System.out.println("[Purchase] Successfully closed connection");
                }
            });

            // Only an end error is reported; a clean end is just logged.
            connection.setEndCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    if (ex != null) {
                        ex.printStackTrace();
                        Logger.info(this, "[Purchase 5] " + ex.getMessage());
                        if (listener != null) {
                            listener.onGetError(ex, ex.getMessage());
                            listener = null;
                            handler.removeCallbacks(timeoutTask);
                        }
                        return;
                    }

                    System.out.println("[Purchase] Successfully end connection");
                    Logger.log(KahrobaBalanceRequest.this,"purchase Successfully end connection","KahrobaBalance");
                }
            });

        }
    }

    private void connect() {
        Logger.log(this, "setup", "KahrobaBalance");
        // The anonymous callback must call KahrobaBalanceRequest.this explicitly, because its own
        // method has the same name and a bare call would recurse.
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception exception, AsyncSocket connection) {
                KahrobaBalanceRequest.this.onConnectCompleted(exception, connection);
            }
        });

        // Runs right after the connect is started, on the calling thread and whatever the
        // connection outcome, turning a pending print flag into a print request.
        if (AppState.pendingPrint) {
            AppState.pendingPrint = false;
            AppState.printRequested = true;
        }
    }
}
