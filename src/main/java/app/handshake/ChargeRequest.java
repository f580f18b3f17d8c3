/*
 * Sends one card charge to the switch, records the outcome on the last stored transaction, and
 * reports it once through a TransactionCallback. The flow matches the other request classes. The
 * constructor arms a main-looper timeout, builds the message and connects; handleConnection writes
 * it and wires the socket callbacks, clearing listener after any report. Unlike the others, this
 * class flags a reversal as needed before sending. On a reply it may decrypt a contract number,
 * resets counters, updates the transaction row through TransactionQueries and saves the RRN in
 * AppPreferences.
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
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.transactions.TransactionQueries;
import app.util.CounterUtils;

import ir.co.meldavo.pos.model.Application;

import crypto.DesDecryptor;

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

public class ChargeRequest {
    private Handler handler;
    private String host;
    private int port;
    private String track2;
    private String amount;
    private String pinBlock;
    private String operatorCode;
    /**
     * When present, the phone number is sent in the charge message and stored on the transaction row;
     * when null, the contract number taken from the reply is stored instead.
     */
    private String phoneNumber;
    private TransactionCallback listener;
    private AsyncSocket connection;
    /**
     * Only the first connect completion is processed; later ones return early.
     */
    private boolean handled = false;
    private String message;
    /**
     * Set when the socket is obtained, so the timeout reports ResponseTimeoutException rather
     * than ConnectException.
     */
    private boolean connected = false;

    // Reports a timeout or a failed connect if no response arrived in time
    Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            if (connected){
                if (connection != null)
                    connection.close();
                TransactionCallback current = takeListener();
                if (current != null){
                    current.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }
            else {
                TransactionCallback current = takeListener();
                if (current != null)
                    current.onGetError(new ConnectException(), "Socket connect exception");
            }
            // Stops the shared default AsyncServer on every timeout, whichever error was reported.
            AsyncServer.getDefault().stop();
        }
    };

    private synchronized TransactionCallback takeListener() {
        TransactionCallback current = listener;
        listener = null;
        return current;
    }

    public ChargeRequest(String host, int port, String amount, String pinBlock, String track2, String operatorCode, String phoneNumber, TransactionCallback listener) {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.pinBlock = pinBlock;
        this.track2 = track2;
        this.operatorCode = operatorCode;
        this.phoneNumber = phoneNumber;
        this.listener = listener;

        this.handler = new Handler(Looper.getMainLooper());
        // Armed before the switch type is checked, so the type 0 path still ends after the
        // configured delay. connected stays false on that path, so the listener receives
        // ConnectException.
        this.handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());

        message = null;

        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            // Charge is not sent on this switch; only the timeout reports back
            return;
        } else if (switchType == 1) {
            // The same phoneNumber passed here is kept in the field, which later decides which
            // transaction update runs.
            TransactionQueries.startTransaction(Application.getAppContext(), "180000", amount, track2, null, null, null, null, null);
            message = SipaMessageBuilder.buildChargeMessage(this.track2, amount, pinBlock, operatorCode, phoneNumber, false);
        }

        Log.e("***** ", "Charge mMessage is :" + message);
        Log.e("***** ", "Charge mMessage length is :" + message.length());

        connect();
    }

    /**
     * Checks run in a fixed order: a finished request closes a late socket, then connect errors
     * are reported, then handled blocks repeats. Only then are the socket and connected set and
     * the charge sent.
     */
    private void handleConnection(Exception ex, final AsyncSocket connection) {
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

        // A completion with neither an exception nor a socket becomes a ConnectionException with
        // an empty message.
        if (connection == null && listener != null){
            listener.onGetError(new ConnectionException(), "");
            listener = null;
            this.handler.removeCallbacks(timeoutTask);
            return;
        }

        // Both flags are set after a socket exists but before the charge is written, so any charge
        // that reaches the network leaves a reversal, and its printout, flagged as needed. Nothing
        // in this class clears either flag, not even after a successful reply.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setReversalPrintNeeded(true);

        // The write is asynchronous. A write failure ends the request through the listener;
        // success only logs, and the timeout keeps running until the whole reply arrives.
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
                    System.out.println("[Charge] Successfully wrote mMessage");
                }
            }
        });

        // Data events are gathered until the length header's count of bytes has arrived. From
        // there, everything after the timeout is cancelled runs inside try/finally. The finally
        // closes the socket on every path, including the early returns for a null listener or an
        // invalid frame. The catch turns any failure in parsing, decryption or the database update
        // into a single onGetError.
        connection.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEvent) {
                if (!FormatUtils.isWholeFrame(received, dataEvent))
                    return;
                try {
                    handler.removeCallbacks(timeoutTask);
                    if (listener == null)
                        return;

                    String message = FormatUtils.toText(dataEvent.getAllByteArray());

                    Log.e("****n Charge Received", message);
                    System.out.println("[Charge] Received Message " + message);

                    Transaction response = null;
                    MerchantData data = null;
                    int switchType = AppPreferences.getInstance().getSwitchType();
                    if (switchType == 0) {
                        response = Iso8583Messages.parseResponse(message);
                    } else if (switchType == 1) {
                        if(SipaMessageBuilder.isValidMessage(message)) {
                            response = SipaMessageBuilder.parseResponse(message);
                            // The terminal's id is attached to the parsed reply so the
                            // listener receives it with the result.
                            response.terminalId = AppPreferences.getInstance().getTerminalId(-1);
                            // MerchantData comes from the reply's additional data and supplies the
                            // serial and the encrypted contract number used below. It stays null
                            // on switch type 0.
                            data = SipaMessageBuilder.parseMerchantData(response.getAdditionalData());
                        } else {
                            if (listener != null) {
                                handler.removeCallbacks(timeoutTask);
                                listener.onGetError(new InvalidMessageException(), "message is not valid");
                                listener = null;
                            }
                            return;
                        }
                    }

                    Log.e("****", "Charge response code is: " + response.getResponseCode() + " rnn is:" + response.getRrn());

                    String contractNumber = null;

                    // Without a phone number the contract number comes encrypted in the response
                    if (phoneNumber == null &&
                            data != null &&
                            data.encryptedContractNumber != null) {
                        // Decrypted with the key from getDpKey(), then passed through
                        // FormatUtils.toReadable before it is stored.
                        contractNumber = DesDecryptor.decrypt(data.encryptedContractNumber, AppPreferences.getInstance().getDpKey());
                        contractNumber = FormatUtils.toReadable(contractNumber);
                    }
                    // Runs for every parsed reply, whatever its response code, and before the
                    // listener check below.
                    CounterUtils.resetAll();

                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        // Both branches write the same status and code literals, plus the RRN and
                        // the response date and time, to the row named by getLastTransactionId().
                        // The branch without a phone number adds the MerchantData serial and the
                        // decrypted contract number; the other branch adds the phone number.
                        if (phoneNumber == null) {
                            TransactionQueries.updateRsStatusAndResponseCode(
                                    Application.getAppContext(),
                                    AppPreferences.getInstance().getLastTransactionId(),
                                    response.getRrn(),
                                    data != null ? data.serial : null,
                                    "R",
                                    "199",
                                    contractNumber,
                                    response.getResponseDate(),
                                    response.getResponseTime());
                        } else {
                            TransactionQueries.updateRrnAndResponse(
                                    Application.getAppContext(),
                                    AppPreferences.getInstance().getLastTransactionId(),
                                    response.getRrn(),
                                    "R",
                                    "199",
                                    phoneNumber,
                                    response.getResponseDate(),
                                    response.getResponseTime());
                        }
                        // The RRN is saved before the listener is told, so it is already stored
                        // when onGetData runs.
                        AppPreferences.getInstance().setRnn(response.getRrn());
                        TransactionCallback current = takeListener();
                        if (current != null)
                            current.onGetData(response);
                    }
                } catch (Exception e) {
                    // A failure that happens after onGetData already cleared listener is swallowed
                    // here without a report.
                    TransactionCallback current = takeListener();
                    if (current != null) {
                        handler.removeCallbacks(timeoutTask);
                        current.onGetError(e, e.getMessage());
                        handler.removeCallbacks(timeoutTask);
                    }
                } finally {
                    // Closing also fires the closed callback; with listener already cleared, that
                    // callback adds no second report.
                    connection.close();
                }
            }
        });

        // Reports a close carrying an exception only while the request is still waiting; a clean
        // close just logs.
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
                    System.out.println("[Charge] Successfully closed connection");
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
                    // An end with ResponseTimeoutException also marks the last transaction row
                    // with a different code literal and nulls for the reply fields. This runs
                    // whether or not the listener was still waiting.
                    if(ex instanceof ResponseTimeoutException) {
                        TransactionQueries.updateResponseWithDiscount(Application.getAppContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                null,
                                null,
                                null,
                                null,
                                "R",
                                "191",
                                null,
                                null,
                                null );
                    }
                } else {
                    System.out.println("[Charge] Successfully end connection");
                }
            }
        });
    }

    /**
     * Both outcomes of the connect are routed to handleConnection.
     */
    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(this.host, this.port),  new ConnectCallback() {

            @Override
            public void onConnectCompleted(Exception exception, AsyncSocket connection) {
                handleConnection(exception, connection);
            }
        });
    }

}
