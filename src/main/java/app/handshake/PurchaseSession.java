/*
 * Runs one purchase request against the card switch. The constructor builds the request text, arms
 * a timeout on a main-looper Handler and starts an asynchronous connect whose result arrives in
 * onConnectCompleted. That method keeps the socket, sets the reversal flags, writes the message
 * and installs callbacks that parse the reply, update the stored transaction row and report
 * through the TransactionCallback. The listener field is the shared completion state: each path
 * reports only while it is non-null and then nulls it, so the caller receives at most one
 * onGetData or onGetError, and those paths also cancel timeoutTask.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import callback.TransactionCallback;
import app.emv.tlv.Field55Data;
import exceptions.ConnectionException;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;
import logging.Logger;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import config.AppState;
import app.transactions.TransactionQueries;
import app.util.CounterUtils;
import ir.co.meldavo.pos.model.Application;
import sheba.Account;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class PurchaseSession {

    /**
     * Assigned only when onConnectCompleted accepts a connection, so it stays null while the
     * connect is pending.
     */
    private com.koushikdutta.async.AsyncSocket socket;

    private ArrayList<Account> accounts;
    private TransactionCallback listener;
    private Handler handler;
    private boolean finished ;
    private String extraData = null;
    /**
     * Set to true once a connection is accepted; timeoutTask uses it to tell a reply that never
     * came (ResponseTimeoutException) from a connect that never finished (ConnectException).
     */
    private boolean socketConnected;
    private String host;
    private int port;
    private String amount;
    private String pinBlock;
    private String track2;
    private String pan;
    private boolean reversalEnabled = false;
    /**
     * Used only as the fallback source for the masked PAN when neither the reply nor its
     * additional data supplies one.
     */
    private String lastFourDigits;
    /**
     * Guards onConnectCompleted so the message is written and the callbacks are installed at most
     * once.
     */
    private boolean handshakeStarted = false;
    /**
     * Starts as an empty string and keeps that value unless the switch type is 1; whatever it
     * holds is what gets written to the socket.
     */
    private String message;
    // Reports a timeout, or a failed connect, when the switch does not answer in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.logWithTag(PurchaseSession.this, "purchase time out, mIsSocketConnected : " + socketConnected + " , mISocketListener : " + listener, "KahrobaPurchase");
            // The listener is taken and nulled before either branch reports, so a reply or error
            // arriving later is ignored by the listener checks elsewhere.
            TransactionCallback current = takeListener();
            if (socketConnected) {
                if (socket != null)
                    socket.close();

                if (current != null) {

                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else {
                if (current != null) {
                    current.onGetError(new ConnectException(), "Socket connect exception");
                }
            }

            com.koushikdutta.async.AsyncServer.getDefault().stop();

        }

    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    /**
     * Posts the timeout before calling connect(), so the timeout also covers a connect that never
     * completes; msgType ends up in reversalEnabled and accounts is handed to the
     * message builder.
     */
    public PurchaseSession(String host, int port, String amount, String pinBlock, String track2, String pan, Field55Data field55, TransactionCallback listener, boolean msgType, String lastFourDigits, ArrayList<Account> accounts) {

            this.host = host;
            this.port = port;
            this.amount = amount;
            this.pinBlock = pinBlock;
            this.track2 = track2;
            this.pan = pan;
            this.listener = listener;
            handler = new Handler(Looper.getMainLooper());

            // The task runs on the main looper after AppPreferences.getTimeout(), and it can fire
            // while the connect or the read is still outstanding.
            handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
            reversalEnabled = msgType;
            this.accounts = accounts;
            this.lastFourDigits = lastFourDigits;
            // The row gets the amount, the track 2 and whether a PIN block was given
            TransactionQueries.startTransaction(Application.getAppContext(), "000000", amount, track2, null, null, null, null,
                    pinBlock == null || pinBlock.isEmpty() ? 1 : 2);
            message ="";
            // For switch type 0 or any other value no message is built here, so message stays
            // empty; with extraData still null at this point, the buildPurchase branch is the one
            // taken.
            if (AppPreferences.getInstance().getSwitchType() == 1) {
                if (this.extraData == null) {
                     message = SipaMessageBuilder.buildPurchase(amount,track2, pinBlock, pan, field55, accounts);
                } else {
                    message = SipaMessageBuilder.buildPurchaseWithData(amount, track2, pinBlock, extraData, accounts, false,null);
                }
            }
            Logger.info("***** ", "KahrobaPurchase mMessage is :" +message);
            connect();

    }

    /**
     * If the listener is already gone, for example because the timeout fired first, a late socket
     * is just closed; a connect error is reported once; otherwise the exchange continues.
     */
    private void onConnectCompleted(Exception ex, com.koushikdutta.async.AsyncSocket socket) {
        Logger.logWithTag(this, "handleConnectCompleted ", "KahrobaPurchase");
        if (listener == null) {
            if (socket != null) {
                socket.close();
            }
        } else if (ex != null) {
            Logger.info(this, "[Purchase 2] " + ex.getMessage());
            ex.printStackTrace();
            if (listener != null) {
                listener.onGetError(ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
        } else {
            Logger.logWithTag(this, "handshake ", "KahrobaPurchase");
            if (listener == null) {
                if (socket != null) {
                    socket.close();
                }
            } else {
                Logger.debug(this, "purchase do handshake");
                if (this.handshakeStarted) {
                    return;
                }
                this.handshakeStarted = true;
                this.socket = socket;
                socketConnected = true;
                // A null socket with no exception is reported as a ConnectionException and the
                // method returns before anything is written.
                if (socket == null) {
                    if (listener != null) {
                        listener.onGetError(new ConnectionException(), "");
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                        return;
                    }
                }

                Logger.logWithTag(this, "set need reversal and reversal print true ", "KahrobaPurchase");
                if (listener != null) {
                    // Both flags are raised before the request is written and this class never
                    // clears them, so they stay set whether or not a reply arrives.
                    PersistenceFlags.setReversalNeeded(true);
                    PersistenceFlags.setReversalPrintNeeded(true);
                }

                // The callback given here only reports failures; a successful write is logged and
                // the result is left to the reply callback or the timeout.
                com.koushikdutta.async.Util.writeAll(socket, FormatUtils.toBytes(message), new com.koushikdutta.async.callback.CompletedCallback() {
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
                        } else {
                            Logger.logWithTag(PurchaseSession.this, "purchase Successfully wrote mMessage ", "KahrobaPurchase");
                            System.out.println("[Purchase] Successfully wrote mMessage");
                        }
                    }
                });
                // The callback installed here parses the reply once bb has brought the length
                // header's count of bytes; it cancels the timeout first so a slow parse cannot
                // also produce a timeout report.
                socket.setDataCallback(new com.koushikdutta.async.callback.DataCallback() {
                    final com.koushikdutta.async.ByteBufferList received = new com.koushikdutta.async.ByteBufferList();

                    @Override
                    public void onDataAvailable(com.koushikdutta.async.DataEmitter emitter, com.koushikdutta.async.ByteBufferList bb) {
                        if (!FormatUtils.isWholeFrame(received, bb))
                            return;
                        handler.removeCallbacks(timeoutTask);
                        if (listener == null) {
                            return;
                        }
                        Transaction transaction;
                        try {
                            String messageString = FormatUtils.fromBytes(bb.getAllByteArray());
                            System.out.println("[KahrobaPurchase] Received Message " + messageString);
                            // Switch type 0 parses as Iso8583, type 1 is validated and parsed by
                            // SipaMessageBuilder, and any other type yields a null transaction.
                            if (AppPreferences.getInstance().getSwitchType() == 0) {
                                transaction = Iso8583Messages.parseMessage(messageString);
                            } else if (AppPreferences.getInstance().getSwitchType() != 1) {
                                transaction = null;
                            } else if (SipaMessageBuilder.isValidResponse(messageString)) {
                                transaction = SipaMessageBuilder.parseResponse(messageString);
                                // The parsed reply carries no PAN of its own here, so the card
                                // number from the constructor is copied onto it.
                                transaction.pan = pan;

                                Logger.debug(PurchaseSession.this, "time stamp is : " + 0L);

                            } else {
                                 Logger.debug(PurchaseSession.this, "Message Response Is Not Valid");
                                Logger.logWithTag(PurchaseSession.this, "Message Response Is Not Valid", "KahrobaPurchase");
                                TransactionCallback current = takeListener();
                                if (current != null) {
                                    handler.removeCallbacks(timeoutTask);
                                    current.onGetError(new InvalidMessageException(), "message is not valid");
                                }
                                // This return is inside the try, so the finally block still closes
                                // the socket.
                                return;
                            }

                            if (transaction != null) {
                                // The masked PAN is cleared unless the response code equals "00"
                                // and the card number has at least 16 characters; a non-empty
                                // maskedPan from the additional data then takes precedence.
                                if (!(transaction.getResponseCode().equalsIgnoreCase("00") && transaction.getCardNumber().length() >= 16)) {
                                    transaction.maskedPan = "";
                                }

                                MerchantData merchantData = SipaMessageBuilder.parseAdditionalData(transaction.getAdditionalData());


                                if (merchantData != null) {
                                    if (merchantData.maskedPan != null && !merchantData.maskedPan.isEmpty()) {
                                        transaction.maskedPan = merchantData.maskedPan;
                                    }
                                }

                                // Last resort when still empty: with lastFourDigits "1234" the
                                // result is "***-***-***-1234"; with null or empty digits
                                // maskedPan stays empty.
                                if ((transaction.maskedPan == null || transaction.maskedPan.isEmpty()) && lastFourDigits != null && !lastFourDigits.isEmpty()) {
                                    transaction.maskedPan = "***-***-***-" + lastFourDigits;
                                }
                            }


                            Logger.logWithTag(PurchaseSession.this, "purchase response code : " + transaction.getResponseCode() + " rrn : " + transaction.getRrn(), "KahrobaPurchase");
                            // Counters are reset for every reply that gets this far, before the
                            // listener is checked.
                            CounterUtils.resetAll();
                            Logger.info(this, "purchase response code is: " + transaction.getResponseCode() + " rnn is:" + transaction.getRrn());

                            if (listener != null) {
                                Logger.info(this,"purchase response code is: "+transaction.getResponseCode().equalsIgnoreCase("76"));
                                handler.removeCallbacks(timeoutTask);
                                AppPreferences.getInstance().setRnn(transaction.getRrn());
                                String field62 = null;
                                if (transaction.hasField62()) {
                                  field62 =  transaction.getField62();
                                }
                                // A response code of "76" leaves the stored transaction row
                                // untouched; every other code updates the row given by
                                // getLastTransactionId with the RRN, "R", "199", field 62 and the
                                // reply's date and time.
                                if (transaction.getResponseCode().equalsIgnoreCase("76")){

                                }else {
                                    TransactionQueries.updateResponseWithDiscount(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId(), transaction.getRrn(), null, null, null, "R", "199", field62 ,transaction.getDate(),transaction.getTime());
                                }
                                TransactionCallback current = takeListener();
                                if (current != null)
                                    current.onGetData(transaction);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(this, "cant parse data received by socket in purchase request.  error mMessage: " + e.getMessage());
                            TransactionCallback current = takeListener();
                            if (current != null) {
                                handler.removeCallbacks(timeoutTask);
                                current.onGetError(e, e.getMessage());
                            }
                        }finally {
                            // Runs on every path through the try, including parse failures and the
                            // invalid-response return, so the socket is closed once a reply has
                            // been handled.
                            socket.close();
                        }
                    }
                });



                // On an error the timeout is cancelled even when the listener is already gone, so
                // no timeout report follows.
                socket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback() {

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

                // Besides reporting, a ResponseTimeoutException here marks the last transaction row
                // with "R" and "191" and no RRN.
                socket.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback() {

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
                            if (ex instanceof ResponseTimeoutException) {
                                TransactionQueries.updateResponseWithDiscount(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId(), null, null,null, null, "R", "191", null,null,null);
                            }
                        } else {
                            System.out.println("[Purchase] Successfully end connection");
                            Logger.logWithTag(PurchaseSession.this, "purchase Successfully end connection", "KahrobaPurchase");
                        }
                    }
                });
            }
        }
    }


    /**
     * The connect callback forwards straight to onConnectCompleted, so all result handling lives
     * there.
     */
    private void connect() {

        Logger.logWithTag(this, "setup", "KahrobaPurchase");
        com.koushikdutta.async.AsyncServer.getDefault().connectSocket(new InetSocketAddress(this.host, this.port), new com.koushikdutta.async.callback.ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, com.koushikdutta.async.AsyncSocket socket) {
                PurchaseSession.this.onConnectCompleted(ex, socket);
            }
        });
        // Moves the shared AppState flags from pending to started only if a connect was pending;
        // otherwise they are left as they are.
        if (AppState.connectPending) {
            AppState.connectPending = false;
            AppState.connectStarted = true;
        }
    }
}
